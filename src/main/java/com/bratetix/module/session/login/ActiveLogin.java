/*
 * Login that validates user and code with no index, then hashes with zone and level -1 and the
 * active flag as the secure marker.
 */
package com.bratetix.module.session.login;

public class ActiveLogin extends Login {
    private boolean active;

    public boolean isActive() { return active; }

    public boolean configure(String u, String c, boolean a) {
        if (!setCredentials(u, c, null))
            return false;
        if (!storeHashFlagged(-1, -1, a))
            return false;
        active = a;
        return true;
    }
}
