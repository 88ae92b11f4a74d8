/*
 * Turns a string map from a push payload into a profile id and, when a "data" JSON string is
 * present, a SessionData filled from its "connection-info" array. Direct entries set addresses and
 * ports according to their scope. P2p entries copy their mqtt, turn and stun sub-objects into
 * device id, call id, locale, token, credentials and a server list. Each JSON string is parsed in
 * its own try block, and a JSONException is printed and swallowed. A fault therefore stops only
 * the rest of that block, and callers read the results through getConnection and getProfileId.
 */
package com.bratetix.module.notification2;

import com.bratetix.module.session.Credentials;
import com.bratetix.module.session.SessionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Serializable {
    /**
     * Taken from the "profile-id" entry; null when the map has no such key.
     */
    private String profileId;
    /**
     * Null unless the map holds a non-empty "data" string; once created, it is kept even if
     * parsing fails partway, holding whatever was set before the error.
     */
    private SessionData connection;

    public SessionData getConnection() {
        return connection;
    }
    public String getProfileId() {
        return profileId;
    }

    public void setConnected(boolean b) {
    }

    public PushMessage(Map<String, String> data) {
        profileId = data.get("profile-id");
        String sound = data.get("sound");
        String event = data.get("event");
        String to = data.get("to");

        String notification2 = data.get("notification");
        String body, title, soundDetails;
        // The notification JSON is parsed on its own, so a malformed string is printed and skipped
        // without affecting the data parsing below.
        if (notification2 != null && !notification2.equals("")) {
            try {
                JSONObject notification2Details = new JSONObject(notification2);
                soundDetails = notification2Details.optString("sound");
                title = notification2Details.optString("title");
                body = notification2Details.optString("body");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String data2 = data.get("data");
        String callId;
        if (data2 != null && !data2.equals("")) {
            // Created before parsing, so a later JSONException still leaves a non-null connection
            // that may be only partly filled.
            connection = new SessionData();
            try {
                JSONObject dataDetails = new JSONObject(data2);

                // A missing or non-array "connection-info" throws here, so no entry is applied and
                // call-id is not read.
                JSONArray connectionInfo = dataDetails.getJSONArray("connection-info");
                for (int i = 0; i < connectionInfo.length(); i++) {
                    JSONObject connectionDetails = connectionInfo.getJSONObject(i);

                    // Entries are applied in array order. get throws when "type" is absent, or
                    // "scope" on a direct entry, and that aborts all later entries; any other type
                    // value is skipped.
                    if (connectionDetails.get("type").equals("direct")) {
                        if (connectionDetails.get("scope").equals("public")) {
                            // Public fields go to server name, remote TCP port and remote UDP port;
                            // private ones go to host, port and backup port. A later entry of the
                            // same scope overwrites an earlier one, and optInt yields 0 for a
                            // non-numeric value.
                            if (connectionDetails.has("ip"))
                                connection.setServerName(connectionDetails.optString("ip"));
                            if (connectionDetails.has("tcp-port"))
                                connection.setRemoteTcpPort(connectionDetails.optInt("tcp-port"));
                            if (connectionDetails.has("udp-port"))
                                connection.setRemoteUdpPort(connectionDetails.optInt("udp-port"));

                        } else if (connectionDetails.get("scope").equals("private")) {
                            if (connectionDetails.has("ip"))
                                connection.setHost(connectionDetails.optString("ip"));
                            if (connectionDetails.has("tcp-port"))
                                connection.setPort(connectionDetails.optInt("tcp-port"));
                            if (connectionDetails.has("udp-port"))
                                connection.setBackupPort(connectionDetails.optInt("udp-port"));
                        }
                    } else if (connectionDetails.get("type").equals("p2p")) {
                        // optJSONObject yields null for a missing or non-object key, so each of
                        // mqtt, turn and stun is handled only when present.
                        JSONObject mqttDetails = connectionDetails.optJSONObject("mqtt");
                        JSONObject stunDetails = connectionDetails.optJSONObject("stun");
                        JSONObject turnDetails = connectionDetails.optJSONObject("turn");

                        //mqtt
                        if (mqttDetails != null) {
                            // The mqtt role becomes the device id, base the call id and server the
                            // locale.
                            if (mqttDetails.has("role"))
                                connection.setDeviceId(mqttDetails.getString("role"));
                            if (mqttDetails.has("base"))
                                connection.setCallId(mqttDetails.getString("base"));

                            if (mqttDetails.has("server"))
                                connection.setLocale(mqttDetails.getString("server"));
                            if (mqttDetails.has("auth")) {
                                JSONObject authDetails = mqttDetails.getJSONObject("auth");
                                if (authDetails.has("credentials")) {
                                    // Once "credentials" exists, both username and credential must
                                    // be present or getString throws. The credential value is
                                    // stored as the password, and mqtt credentials become the
                                    // primary ones.
                                    Credentials credentials = new Credentials();
                                    JSONObject credentialsDetails = authDetails.getJSONObject("credentials");
                                    credentials.setUsername(credentialsDetails.getString("username"));
                                    credentials.setPassword(credentialsDetails.getString("credential"));
                                    connection.setPrimaryCredentials(credentials);
                                }
                            }
                        }

                        //turn
                        if (turnDetails != null) {
                            // The turn server is stored as the token, and turn credentials below
                            // become the fallback ones.
                            if (turnDetails.has("server"))
                                connection.setToken(turnDetails.getString("server"));
                            if (turnDetails.has("auth")) {
                                JSONObject authDetails = turnDetails.getJSONObject("auth");
                                if (authDetails.has("credentials")) {
                                    Credentials credentials = new Credentials();
                                    JSONObject credentialsDetails = authDetails.getJSONObject("credentials");
                                    credentials.setUsername(credentialsDetails.getString("username"));
                                    credentials.setPassword(credentialsDetails.getString("credential"));
                                    connection.setFallbackCredentials(credentials);
                                }
                            }
                        }

                        //stun
                        if (stunDetails != null) {
                            if (stunDetails.has("server")) {
                                // Only the first two stun servers are kept, in order. An array
                                // with fewer than two throws and ends parsing, and a later p2p
                                // entry replaces the list.
                                JSONArray serverDetails = stunDetails.getJSONArray("server");
                                ArrayList<String> servers = new ArrayList<> ();
                                servers.add(serverDetails.getString(0));
                                servers.add(serverDetails.getString(1));
                                connection.setUrls(servers);
                            }
                        }
                    }
                }
                if (dataDetails.has("call-id"))
                    callId = dataDetails.getString("call-id");

                this.setConnected(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
