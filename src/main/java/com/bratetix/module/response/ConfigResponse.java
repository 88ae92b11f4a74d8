/*
 * Turns a configuration reply into client settings: server and peer-to-peer connection data in a
 * SessionData, plus address books of apartments, entrances, switchboards, cameras, RTSP cameras,
 * actuators and door openers. Each address-book map is keyed by its entry's hash. The static parse
 * creates the object and calls loadConfig, returning null when that fails. loadConfig has the base
 * class check the reply first, then reads each section in a fixed order. Door-open actions and the
 * additional actuator come last because they add entries to the door-opener and actuator maps
 * built before them.
 */
package com.bratetix.module.response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bratetix.module.session2.Session;
import com.bratetix.module.session.login.ActiveLogin;
import com.bratetix.module.session.login.LevelLogin;
import com.bratetix.module.session.login.SecureLogin;
import com.bratetix.module.session.login.SlotLogin;
import com.bratetix.module.session.login.StatusLogin;
import com.bratetix.module.session.login.ZoneLogin;
import com.bratetix.module.session.login.connection.AddressType;
import com.bratetix.module.session.login.connection.ConnectionDetails;
import com.bratetix.module.session.login.connection.ConnectionState;
import com.bratetix.module.session.rtsp.RtspSession;
import com.bratetix.module.v.request.Request;
import com.bratetix.module.session.AuthType;
import com.bratetix.module.session.Credentials;
import com.bratetix.module.session.SessionData;

public class ConfigResponse extends Response {

    /**
     * An entry whose configure or verify call returns false is left out. A later entry with the
     * same hash replaces an earlier one, so duplicates collapse to the last.
     */
    private HashMap<String, SecureLogin> apartments;
    private HashMap<String, StatusLogin> entrances;
    private HashMap<String, ZoneLogin> cameras;
    private HashMap<String, RtspSession> rtspCameras;
    private HashMap<String, ActiveLogin> switchboards;
    private HashMap<String, SlotLogin> actuators;
    private HashMap<String, LevelLogin> openDoors;
    /**
     * Null unless the reply has an opendoor-actions array; holds PEER actions carrying an output
     * index, or FIXED_ADDR actions naming a door-opener hash.
     */
    private ArrayList<ConnectionDetails> openDoorActions;
    /**
     * Null unless the reply has an additional-actuator object.
     */
    private ConnectionState additionalActuator;
    private SessionData viperConfig;

    protected ConfigResponse(Request connection, int messageId) {
        super(connection, messageId);
    }

    public static ConfigResponse parse(Request connection, int messageId, String rawResponse) {
        ConfigResponse response = new ConfigResponse(connection, messageId);
        // loadConfig returns false both when the base checks reject the reply and when a required
        // key is missing, so null covers both cases.
        if (!response.loadConfig(rawResponse)) {
            return null;
        }
        return response;
    }

    /**
     * Returns true only when the whole reply was read; after a failure, fields filled before the
     * missing key keep their values.
     */
    public boolean loadConfig(String rawResponse) {
        JSONObject response = super.parseResponse(rawResponse);
        if (response != null) {
            try {
                // A new SessionData is made on every call, so calling again discards settings from
                // an earlier call.
                viperConfig = new SessionData();

                // viper-server is optional, but once present all six keys are required; getString
                // and getInt throw JSONException on a missing key, which ends the parse with
                // false.
                JSONObject serverNode = response.optJSONObject("viper-server");
                if (serverNode != null) {
                    viperConfig.setHost(serverNode.getString("local-address"));
                    viperConfig.setPort(serverNode.getInt("local-tcp-port"));
                    // The local UDP port is stored as the backup port, while the remote TCP and
                    // UDP ports have their own setters.
                    viperConfig.setBackupPort(serverNode.getInt("local-udp-port"));
                    viperConfig.setServerName(serverNode.getString("remote-address"));
                    viperConfig.setRemoteTcpPort(serverNode.getInt("remote-tcp-port"));
                    viperConfig.setRemoteUdpPort(serverNode.getInt("remote-udp-port"));
                }

                // viper-p2p is optional; when present, its mqtt object and auth method array are
                // required, while turn and stun are optional.
                JSONObject p2p = response.optJSONObject("viper-p2p");
                if (p2p != null) {

                    //read the mqtt connection parameters
                    JSONObject mqttNode = p2p.getJSONObject("mqtt");
                    // The MQTT role, base and server values go into the device id, call id and
                    // locale fields respectively.
                    viperConfig.setDeviceId(mqttNode.getString("role"));
                    viperConfig.setCallId(mqttNode.getString("base"));
                    viperConfig.setLocale(mqttNode.getString("server"));
                    JSONObject mqttAuth = mqttNode.getJSONObject("auth");
                    JSONArray methods = mqttAuth.getJSONArray("method");
                    ArrayList<AuthType> authTypes = new ArrayList<>();
                    for (int i = 0; i < methods.length(); ++i) {
                        // Each method string is mapped through AuthType.fromString, and the list
                        // keeps the array's order.
                        authTypes.add(AuthType.fromString(methods.getString(i)));
                    }
                    viperConfig.setAuthTypes(authTypes);
                    // Credentials are read only when CREDENTIALS is among the methods; then the
                    // credentials object and both its keys are required, and the credential key
                    // supplies the password.
                    if (authTypes.contains(AuthType.CREDENTIALS)) {
                        JSONObject credentialsNode = mqttAuth.getJSONObject("credentials");
                        Credentials credentials = new Credentials();
                        credentials.setUsername(credentialsNode.getString("username"));
                        credentials.setPassword(credentialsNode.getString("credential"));
                        viperConfig.setPrimaryCredentials(credentials);
                    }

                    // has() followed by getJSONObject means a turn key holding a non-object value
                    // throws and fails the parse, unlike the optJSONObject checks used for other
                    // sections.
                    if (p2p.has("turn")) {

                        //read the turn server connection parameters
                        JSONObject turnNode = p2p.getJSONObject("turn");
                        // The TURN server string is stored in the token field; its auth is read
                        // like the MQTT auth but goes into the fallback fields.
                        viperConfig.setToken(turnNode.getString("server"));
                        JSONObject turnAuth = turnNode.getJSONObject("auth");
                        JSONArray turnMethods = turnAuth.getJSONArray("method");
                        ArrayList<AuthType> turnAuthTypes = new ArrayList<>();
                        for (int i = 0; i < turnMethods.length(); ++i) {
                            turnAuthTypes.add(AuthType.fromString(turnMethods.getString(i)));
                        }
                        viperConfig.setFallbackAuthTypes(turnAuthTypes);
                        if (turnAuthTypes.contains(AuthType.CREDENTIALS)) {
                            JSONObject credentialsNode = turnAuth.getJSONObject("credentials");
                            Credentials credentials = new Credentials();
                            credentials.setUsername(credentialsNode.getString("username"));
                            credentials.setPassword(credentialsNode.getString("credential"));
                            viperConfig.setFallbackCredentials(credentials);
                        }

                    }

                    // optJSONObject returns null for an absent or non-object stun value, which
                    // skips this block.
                    JSONObject stun = p2p.optJSONObject("stun");
                    if (stun != null) {
                        // Each server entry must be a string; the URL list follows the array's
                        // order.
                        JSONArray stunServers = stun.getJSONArray("server");
                        ArrayList<String> urls = new ArrayList<>();
                        for (int i = 0; i < stunServers.length(); ++i) {
                            urls.add(stunServers.getString(i));
                        }
                        viperConfig.setUrls(urls);
                    }

                }

                // vip and its user-parameters object are required in every reply, even when both
                // server sections are absent.
                JSONObject vip = response.getJSONObject("vip");
                // getBoolean throws when enabled is missing or not a boolean, failing the parse;
                // the same holds for forced below.
                boolean enabled = vip.getBoolean("enabled");
                String aptAddress = vip.getString("apt-address");
                // The apartment address and subaddress become the user name and display name.
                viperConfig.setUserName(aptAddress);
                String aptSubaddress = vip.getString("apt-subaddress");
                viperConfig.setDisplayName(aptSubaddress);

                JSONObject vipParameters = vip.getJSONObject("user-parameters");
                boolean forced = vipParameters.getBoolean("forced");

                // The apartment, entrance, switchboard, camera, actuator and door-opener books are
                // required arrays; an empty array gives an empty map.
                JSONArray aptAddressBook = vipParameters.getJSONArray("apt-address-book");
                apartments = new HashMap<>();
                for (int i = 0; i < aptAddressBook.length(); ++i) {
                    JSONObject login = aptAddressBook.getJSONObject(i);
                    SecureLogin secureLogin = new SecureLogin();
                    String name = login.getString("name");
                    String address = login.getString("apt-address");
                    // optString returns an empty string for an absent subaddress, and the next
                    // lines turn that into null before configure sees it.
                    String subaddress = login.optString("apt-subaddress");
                    boolean emergencyCalls = login.getBoolean("emergency-calls");
                    subaddress = subaddress.equalsIgnoreCase("") ? null : subaddress;
                    // Rejected entries are skipped without failing the parse.
                    if (secureLogin.configure(name, address, subaddress, emergencyCalls)) {
                        apartments.put(secureLogin.getHash(), secureLogin);
                    }
                }

                JSONArray entranceAddressBook = vipParameters.getJSONArray("entrance-address-book");
                entrances = new HashMap<>();
                for (int i = 0; i < entranceAddressBook.length(); ++i) {
                    JSONObject login = entranceAddressBook.getJSONObject(i);
                    StatusLogin statusLogin = new StatusLogin();
                    String name = login.getString("name");
                    String address = login.getString("apt-address");
                    // Entrances are checked with verify rather than configure, but only accepted
                    // entries are stored under their hash.
                    if (statusLogin.verify(name, address)) {
                        entrances.put(statusLogin.getHash(), statusLogin);
                    }
                }

                JSONArray switchboardAddressBook = vipParameters.getJSONArray("switchboard-address-book");
                switchboards = new HashMap<>();
                for (int i = 0; i < switchboardAddressBook.length(); ++i) {
                    JSONObject login = switchboardAddressBook.getJSONObject(i);
                    ActiveLogin activeLogin = new ActiveLogin();
                    String name = login.getString("name");
                    String address = login.getString("apt-address");
                    // emergency-calls is required here as for apartments; a missing flag fails the
                    // whole parse.
                    boolean emergencyCalls = login.getBoolean("emergency-calls");
                    if (activeLogin.configure(name, address, emergencyCalls)) {
                        switchboards.put(activeLogin.getHash(), activeLogin);
                    }
                }

                JSONArray cameraAddressBook = vipParameters.getJSONArray("camera-address-book");
                cameras = new HashMap<>();
                for (int i = 0; i < cameraAddressBook.length(); ++i) {
                    JSONObject login = cameraAddressBook.getJSONObject(i);
                    ZoneLogin zoneLogin = new ZoneLogin();
                    String name = login.getString("name");
                    String address = login.getString("apt-address");
                    String subaddress = login.optString("apt-subaddress");
                    // Same empty-to-null subaddress rule as the apartment book.
                    subaddress = subaddress.equalsIgnoreCase("") ? null : subaddress;
                    if (zoneLogin.setCredentials(name, address, subaddress)) {
                        cameras.put(zoneLogin.getHash(), zoneLogin);
                    }
                }

                // The RTSP book is optional: rtspCameras is still an empty map when it is absent,
                // whereas openDoorActions stays null.
                JSONArray rtspCameraAddressBook = vipParameters.optJSONArray("rtsp-camera-address-book");
                rtspCameras = new HashMap<>();
                if (rtspCameraAddressBook != null) {
                    for (int i = 0; i < rtspCameraAddressBook.length(); ++i) {
                        JSONObject login = rtspCameraAddressBook.getJSONObject(i);
                        String name = login.getString("name");
                        String url = login.getString("rtsp-url");
                        // An absent user or password becomes an empty string rather than failing
                        // the parse.
                        String rtspUser = login.optString("rtsp-user");
                        String rtspPassword = login.optString("rtsp-password");
                        // RTSP entries pass through no accept step, so every entry is stored; the
                        // map is used untyped because the variable has the Session type.
                        Session rtspCameraSession = new RtspSession(name, "", url, rtspUser, rtspPassword);
                        ((HashMap) rtspCameras).put(rtspCameraSession.getHash(), rtspCameraSession);
                    }
                }

                JSONArray actuatorAddressBook = vipParameters.getJSONArray("actuator-address-book");
                actuators = new HashMap<>();
                for (int i = 0; i < actuatorAddressBook.length(); ++i) {
                    JSONObject login = actuatorAddressBook.getJSONObject(i);
                    SlotLogin slotLogin = new SlotLogin();
                    String name = login.getString("name");
                    String address = login.getString("apt-address");
                    int moduleIndex = login.getInt("module-index");
                    int outputIndex = login.getInt("output-index");
                    // Output index is passed before module index, the reverse of the order in
                    // which the reply lists them.
                    if (slotLogin.configure(name, address, outputIndex, moduleIndex)) {
                        actuators.put(slotLogin.getHash(), slotLogin);
                    }
                }

                JSONArray openDoorAddressBook = vipParameters.getJSONArray("opendoor-address-book");
                openDoors = new HashMap<>();
                for (int i = 0; i < openDoorAddressBook.length(); ++i) {
                    JSONObject login = openDoorAddressBook.getJSONObject(i);
                    LevelLogin levelLogin = new LevelLogin();
                    String name = login.getString("name");
                    String address = login.getString("apt-address");
                    int outputIndex = login.getInt("output-index");
                    // Door openers need a name, address and output index; rejected ones are
                    // skipped.
                    if (levelLogin.configure(name, address, outputIndex)) {
                        openDoors.put(levelLogin.getHash(), levelLogin);
                    }
                }

                // Read after the door-opener book because fixed-address actions may add entries to
                // openDoors.
                JSONArray openDoorActionsNode = vipParameters.optJSONArray("opendoor-actions");
                if (openDoorActionsNode != null) {
                    openDoorActions = new ArrayList<>();
                    for (int i = 0; i < openDoorActionsNode.length(); ++i) {
                        JSONObject openDoorAction = openDoorActionsNode.getJSONObject(i);
                        // apt-address and output-index are required for every action, including
                        // PEER actions that do not use the address.
                        String action = openDoorAction.getString("action");
                        String address = openDoorAction.getString("apt-address");
                        int outputIndex = openDoorAction.getInt("output-index");
                        ConnectionDetails connectionDetails = new ConnectionDetails();
                        // An action equal to PEER's name, ignoring case, yields a PEER entry whose
                        // port is the output index.
                        if (action.equalsIgnoreCase(AddressType.PEER.toString())) {
                            connectionDetails.setType(AddressType.PEER);
                            connectionDetails.setPort(outputIndex);
                            openDoorActions.add(connectionDetails);
                        } else {
                            // Any other action string is treated as a fixed address, and a
                            // nameless door opener is built from the address and output index.
                            LevelLogin levelLogin = new LevelLogin();
                            if (levelLogin.configure("", address, outputIndex)) {
                                // If an opener with this hash already came from the address book,
                                // that entry is kept; otherwise the new one is added enabled.
                                // Either way the action refers to it by hash.
                                if (!openDoors.containsKey(levelLogin.getHash())) {
                                    levelLogin.setEnabled(true);
                                    openDoors.put(levelLogin.getHash(), levelLogin);
                                }
                                // The host field carries the door-opener hash, not a network
                                // address.
                                connectionDetails.setHost(levelLogin.getHash());
                                connectionDetails.setType(AddressType.FIXED_ADDR);
                                openDoorActions.add(connectionDetails);
                            }
                        }
                    }
                }

                // Optional; inside it, opt calls default missing keys to false, an empty string
                // and 0 instead of failing.
                JSONObject additionalActuatorNode = vipParameters.optJSONObject("additional-actuator");
                if (additionalActuatorNode != null) {
                    additionalActuator = new ConnectionState();
                    boolean ready = additionalActuatorNode.optBoolean("enabled");
                    additionalActuator.setReady(ready);
                    String address = additionalActuatorNode.optString("apt-address");
                    int moduleIndex = additionalActuatorNode.optInt("module-index");
                    int outputIndex = additionalActuatorNode.optInt("output-index");
                    SlotLogin slotLogin = new SlotLogin();
                    // Follows the same pattern as door actions: an actuator with an unseen hash is
                    // added enabled, and the state stores the hash.
                    if (slotLogin.configure("", address, outputIndex, moduleIndex)) {
                        if (!actuators.containsKey(slotLogin.getHash())) {
                            slotLogin.setEnabled(true);
                            actuators.put(slotLogin.getHash(), slotLogin);
                        }
                        // If configure rejects the values, the state keeps only its ready flag and
                        // gets no address.
                        additionalActuator.setAddress(slotLogin.getHash());
                    }
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Reached when the base class rejected the reply before any section was read.
        return false;
    }

    /**
     * Each address-book getter returns the live map, which is null until loadConfig has reached
     * that section.
     */
    public HashMap<String, SlotLogin> getActuators() {
        return actuators;
    }

    public ConnectionState getAdditionalActuator() {
        return additionalActuator;
    }

    public SessionData getViperConfig() {
        return viperConfig;
    }

    public HashMap<String, ActiveLogin> getSwitchboards() {
        return switchboards;
    }

    public HashMap<String, StatusLogin> getEntrances() {
        return entrances;
    }

    public HashMap<String, SecureLogin> getApartments() {
        return apartments;
    }

    /**
     * Null when the reply had no opendoor-actions array.
     */
    public ArrayList<ConnectionDetails> getOpenDoorActions() {
        return openDoorActions;
    }

    public HashMap<String, LevelLogin> getOpenDoors() {
        return openDoors;
    }

    public HashMap<String, ZoneLogin> getCameras() {
        return cameras;
    }

    public HashMap<String, RtspSession> getRtspCameras() {
        return rtspCameras;
    }
}
