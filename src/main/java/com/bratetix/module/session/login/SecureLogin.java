/*
 * Login with an optional index of 0-15; the secure flag goes into the hash with zone and level -1
 * and is stored only on success.
 */
package com.bratetix.module.session.login;

public class SecureLogin extends Login {
    private boolean secure;

    public boolean isSecure() { return secure; }

    public boolean configure(String u, String c, String i, boolean s) {
        if (!setCredentials(u, c, i))
            return false;
        if (!storeHashFlagged(-1, -1, s))
            return false;
        secure = s;
        return true;
    }
}
