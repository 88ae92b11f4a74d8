package net.torlevia.tcc.nokemobilelibrary;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the NOKE padlock library's lock handle (the library is served by no registry).
 * A connected lock hands out a fresh session id; it opens only for the unlock command its own key
 * makes from that session id (see unlockCommand), which the app gets from its server.
 */
public class NokeLock {

    /** Discovered and ready to connect. */
    public static final int STATUS_READY = 2;
    /** Not seen by a scan (yet). */
    public static final int STATUS_UNSEEN = 1;

    public static final int ERROR_INVALID_COMMAND = 261;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final String macAddress;
    private int status = STATUS_UNSEEN;
    private String sessionId;
    boolean connecting;
    boolean connected;
    NokeDeviceManagerService service;

    public NokeLock(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void newSession() {
        byte[] challenge = new byte[16];
        RANDOM.nextBytes(challenge);
        sessionId = hex(challenge);
    }

    /**
     * The command a lock with lockKey accepts for sessionId: hex HMAC-SHA256 of the session id.
     * The server stand-in that answers the app's unlock request makes it the same way.
     */
    public static String unlockCommand(String lockKey, String sessionId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(lockKey.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(sessionId.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the server's unlock command to the connected lock. */
    public void applyUnlockResult(String result) {
        if (service != null) {
            service.sendCommand(this, result);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
