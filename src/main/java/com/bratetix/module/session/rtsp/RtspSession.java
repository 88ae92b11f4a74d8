/*
 * Session for an RTSP camera. It stores name, host, camera id, stream path and password, and sets
 * the inherited hash to a Base64 SHA-256 digest of "RTSP_" plus the camera id. The hash depends
 * only on the camera id, so two sessions for the same camera share it.
 */
package com.bratetix.module.session.rtsp;

import com.bratetix.module.session2.Session;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RtspSession extends Session {
    private String cameraId;
    private String password;
    private String host;
    private String streamPath;

    public RtspSession(String name, String host, String cameraId, String streamPath, String password) {
        this.name = name;
        this.host = host;
        this.cameraId = cameraId;
        this.streamPath = streamPath;
        this.password = password;

        // Example: camera id "cam1" gives "RTSP_cam1". A null id is concatenated as "RTSP_null".
        String hashString = "RTSP_" + cameraId;

        MessageDigest digest = null;
        try { digest = MessageDigest.getInstance("SHA-256");
            digest.update(hashString.getBytes());
            // Base64.DEFAULT uses the standard alphabet with a line terminator, unlike the
            // URL-safe, unwrapped form in Login.buildHash. If SHA-256 is unavailable, the hash
            // stays null.
            this.hash = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
    }

    public String getCameraId() { return cameraId; }
    public String getPassword() { return password; }
    public String getHost() { return host; }
    public String getStreamPath() { return streamPath; }
}
