/*
 * Login tied to a level from 1 to 3. The level is stored before credentials are checked and is
 * passed to the hash as its zone, with level -1.
 */
package com.bratetix.module.session.login;

public class LevelLogin extends Login {
    private int level;

    public int getLevel() { return level; }

    public boolean configure(String u, String c, int l) {
        if (l < 1 || l > 3)
            return false;
        level = l;
        if (!setCredentials(u, c, null))
            return false;
        if (!storeHash(l, -1))
            return false;
        return true;
    }
}
