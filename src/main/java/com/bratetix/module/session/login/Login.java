/*
 * Base for code-based logins. setCredentials checks and normalises the user, code and optional
 * index, and storeHash or storeHashFlagged then digest those values into the inherited hash field.
 * setCredentials must run first, because the hash reads the stored code and index. Each subclass
 * adds its own zone, level and flag values and range checks.
 */
package com.bratetix.module.session.login;

import com.bratetix.module.session2.Session;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Login extends Session {
    protected String code, index;
    protected boolean enabled;

    /**
     * Example: stored code "00001234", null index, zone -1, level -1 and secure false give
     * "VIP_00001234NULL-1-1", which is hashed with SHA-256. Returns null if SHA-256 is
     * unavailable.
     */
    public static String buildHash(String code, String index, int zone, int level, boolean secure) {
        String ZONE = zone + "";
        String LEVEL = level + "";
        String S = "";

        if (secure)
            S = "true";

        String hashString = "VIP_" + code + ((index == null) ? "NULL" : index) + ZONE + LEVEL + S;

        MessageDigest digest = null;
        try { digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) { e.printStackTrace(); return null; }
        digest.update(hashString.getBytes());
        // URL-safe encoding without line wraps
        return Base64.encodeToString(digest.digest(), 10);
    }

    protected boolean storeHash(int zone, int level) {
        // Always passes false for the secure flag, so its hash matches storeHashFlagged called
        // with false.
        hash = buildHash(this.code, this.index, zone, level, false);
        return (hash != null);
    }

    protected boolean storeHashFlagged(int zone, int level, boolean S) {
        hash = buildHash(this.code, this.index, zone, level, S);
        return (hash != null);
    }

    public String getIndex() { return index; }
    public String getCode() { return code; }
    public boolean isEnabled() { return enabled; }

    protected boolean setCredentials(String username, String code, String index) {
        // The name is assigned before any check, so it stays set even when validation later
        // returns false.
        name = username;
        // A null code throws NullPointerException here. Codes longer than 8 characters are
        // rejected.
        if (code.length() > 8)
            return false;
        // left-pad the code with zeros to 8 characters
        code = ("00000000" + code).substring(code.length());
        for (char c : code.toCharArray())
            if (!Character.isLetterOrDigit(c))
                return false;

        // Uppercased only after the letter-or-digit check, so "abc" and "ABC" store and hash
        // alike.
        this.code = code.toUpperCase();
        if (index != null) {
            for (char c : index.toCharArray())
                if (!Character.isDigit(c))
                    return false;
            // Index must be 0-15. An empty or over-long digit string passes the loop and is
            // rejected when parseInt throws NumberFormatException.
            try {
                if (Integer.parseInt(index) < 0 || Integer.parseInt(index) > 15)
                    return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // The index is stored as given, without padding.
        this.index = index;
        return true;
    }

    public void setEnabled(boolean E) {
        enabled = E;
    }
}
