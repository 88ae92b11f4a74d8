/*
 * Login for a slot and channel. The channel must be 1-10 or 255; the slot must be 1-10, or only
 * 1-2 on channel 255. Slot and channel then become the hash zone and level.
 */
package com.bratetix.module.session.login;

public class SlotLogin extends Login {
    private int slot, channel;

    public int getChannel() { return channel; }
    public int getSlot() { return slot; }

    public boolean configure(String u, String c, int s, int ch) {
        if ((ch < 1 || ch > 10) && ch != 255)
            return false;
        // The channel, and below the slot, stay stored even if a later check fails.
        channel = ch;
        // channel 255 only allows slots 1-2
        if (ch == 255) {
            if (s < 1 || s > 2)
                return false;
        } else if (s < 1 || s > 10)
            return false;
        slot = s;

        if (!setCredentials(u, c, null))
            return false;

        if (!storeHash(s, ch))
            return false;
        return true;
    }
}
