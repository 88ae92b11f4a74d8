/*
 * Picks and persists the SessionData a connection should use by reconciling the data passed in
 * with what VipDatabase stores. getConnectionParams chooses between given and stored data based on
 * whether a notification started it and whether the activation code is known, and writes to the
 * database where they differ. getConnectionData seeds default systems first, then creates or
 * replaces stored data from an address and user. After a write, callers get the record reloaded
 * from the database.
 */
package com.bratetix.module.utils;

import android.util.Log;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.database.model.DatabaseRecord;
import com.bratetix.module.database.model.DatabaseSettings;
import com.bratetix.module.session.SessionData;

public class ConnectionDataUtils {

    public static SessionData getConnectionParams(String activationCode, String displayName, SessionData givenConnectionData, boolean isFromNotification, VipDatabase vipDatabase) {

        // On the notification path, displayName must hold a numeric global system id, because
        // Integer.parseInt throws NumberFormatException otherwise. A null or unknown id returns
        // null.
        if (isFromNotification) {
            //push notification
            if (displayName == null || vipDatabase.loadGlobalSystem(Integer.parseInt(displayName)) == null) {
                //system not found
                return null;
            }

            if (givenConnectionData != null) {
                //if we have the connectionData, save it and proceed
                vipDatabase.updateConnectionData(givenConnectionData);
                Log.d("ConnectionDataUtils", "[getConnectionParams] Push, save params and proceed");


                // Returns the reloaded stored record rather than the argument, so callers see what
                // the database kept.
                return vipDatabase.loadConnectionData();
            }

            //get from database
            Log.d("ConnectionDataUtils", "[getConnectionParams] Push without connectionData, get savedConnectionData and proceed");
            // May return null when nothing has been saved yet.
            return vipDatabase.loadConnectionData();

        } else if (activationCode != null) {
            //use this only if activationCode is available
            if (vipDatabase.findGlobalSystem(activationCode, null, -1) == null) {
                //global system not found
                DatabaseRecord globalSystem = vipDatabase.findGlobalSystem(null, givenConnectionData.getServerName(), givenConnectionData.getRemoteTcpPort());
                if (globalSystem != null) {
                    DatabaseSettings vipSystem = vipDatabase.loadVipSystemByGlobalId(globalSystem.getVersion());
                    // The matched VIP system gets the new activation code and its password cleared
                    // before it is saved.
                    vipSystem.setUrl(activationCode);
                    vipSystem.setPassword(null);
                    vipDatabase.updateVipSystem(vipSystem);
                    SessionData connectionData = vipDatabase.loadConnectionData();
                    Log.d("ConnectionDataUtils", "[getConnectionParams] Activation Code Changed");

                    return connectionData;
                } else {
                    //clear items in global table
                    vipDatabase.deselectGlobalSystems();
                    Log.d("ConnectionDataUtils", "[getConnectionParams] New System");

                    return givenConnectionData;
                }
            } else {
                SessionData savedConnectionData = vipDatabase.loadConnectionData();
                if (savedConnectionData != null) {
                    // Both refer to the same system when server name (ignoring case) and remote
                    // TCP port match, or when host (ignoring case) and port match. For example,
                    // saved "Srv" on 64100 matches given "srv" on 64100.
                    if ((savedConnectionData.getServerName().equalsIgnoreCase(givenConnectionData.getServerName()) && savedConnectionData.getRemoteTcpPort() == givenConnectionData.getRemoteTcpPort()) ||
                            (savedConnectionData.getHost().equalsIgnoreCase(givenConnectionData.getHost()) && (savedConnectionData.getPort() == givenConnectionData.getPort()))
                            ) {
                        Log.d("ConnectionDataUtils", "[getConnectionParams] Proceed with DB params");

                        return savedConnectionData;
                    } else {
                        //update and proceed
                        Log.d("ConnectionDataUtils", "[getConnectionParams] update db params and proceed");

                        // A different system overwrites the stored data, and the fresh copy is
                        // returned.
                        vipDatabase.updateConnectionData(givenConnectionData);

                        return vipDatabase.loadConnectionData();
                    }
                }
            }
        }
        // Reached when activationCode is null, or when it is known but nothing is saved; the given
        // data is returned unchanged.
        Log.d("ConnectionDataUtils", "Return givenConnectionData and proceed");

        return givenConnectionData;
    }

    public static SessionData getConnectionData(String vipAddr, String user, VipDatabase vipDatabase) {

        // Creare se inesistenti:
        ensureGlobalSystems(vipDatabase);

        SessionData connectionData = vipDatabase.loadConnectionData();
        if(connectionData == null) {
            // Creare connection data per la prima volta
            storeConnectionData(vipAddr, user, vipDatabase);
            connectionData = vipDatabase.loadConnectionData();
        } else if( ! ( connectionData.getUserName().equals(vipAddr)   && connectionData.getDisplayName().equals(user) ) ) {
            // An empty vipAddr keeps the mismatched stored data instead of overwriting it.
            if(!vipAddr.equals("")) {
                storeConnectionData(vipAddr, user, vipDatabase);
                connectionData = vipDatabase.loadConnectionData();
            } else {
                Log.i("ConnectionDataUtils", "Use the old connection data, recover from crash");
            }
        } else {
            Log.i("ConnectionDataUtils", "Connection data up to date");
            connectionData = vipDatabase.loadConnectionData();
        }
        return connectionData;
    }

    private static void storeConnectionData(String vipAddr, String user, VipDatabase vipDatabase) {
        SessionData connectionData = new SessionData();
        connectionData.setServerName("");
        // A new record gets an empty server name and host, and 64100 in every port field.
        connectionData.setRemoteTcpPort(64100);
        connectionData.setRemoteUdpPort(64100);
        connectionData.setHost("");
        connectionData.setPort(64100);
        connectionData.setBackupPort(64100);
        Log.i("ConnectionDataUtils", "Store connection data for vipAddr: " + vipAddr + ", sub: " + user);

        // vipAddr is stored as the user name and user as the display name, which matches the
        // comparison in getConnectionData.
        connectionData.setUserName(vipAddr);
        connectionData.setDisplayName(user);
        vipDatabase.saveConnectionData(connectionData);
    }

    private static void ensureGlobalSystems(VipDatabase vipDatabase) {
        // Seeds the default global and VIP system only when readSelectedGlobalId returns -1. A count
        // of zero does not trigger it.
        if(vipDatabase.readSelectedGlobalId() == -1) {
            // Crea un sistema globale e un sistema vip associato
            Log.i("ConnectionDataUtils", "Create global and ViP systems");
            DatabaseRecord global = new DatabaseRecord("6803W");
            // The row id returned for the new global system links the VIP system to it.
            long globalId = vipDatabase.insertGlobalSystem(global);
            vipDatabase.insertVipSystem(new DatabaseSettings(true, "", true, "1.0", "", "MxDr", (int) globalId,"6803W-ViP", 0));
        } else {
            Log.i("ConnectionDataUtils", "Global and ViP system are present");
        }
    }

}
