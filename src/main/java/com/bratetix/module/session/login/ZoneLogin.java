/*
 * Login whose index is limited to 0-3 and whose hash is built as part of setting credentials.
 */
package com.bratetix.module.session.login;

public class ZoneLogin extends Login {

    @Override
    public boolean setCredentials(String username, String code, String index) {
        // This narrower 0-3 check runs before the base class's 0-15 check, so an index such as 7
        // is rejected here.
        if (index != null) {
            for (char c : index.toCharArray())
                if (!Character.isDigit(c))
                    return false;
            try {
                if (Integer.parseInt(index) < 0 || Integer.parseInt(index) > 3)
                    return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (!super.setCredentials(username, code, index))
            return false;
        // Stores the hash right away with zone and level -1, so a successful call leaves the hash
        // set.
        if (!storeHash(-1, -1))
            return false;
        return true;
    }
}
