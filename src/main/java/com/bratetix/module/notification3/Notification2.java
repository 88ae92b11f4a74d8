/*
 * Wraps raw notification text in an object, returning it only when the base parser accepts the
 * text as a notification; otherwise the factory returns null.
 */
package com.bratetix.module.notification3;

public class Notification2 extends NotificationParser {

    public Notification2(int protocolVersion) {
        super(protocolVersion);
    }

    public static Notification2 parse(String rawNotification, int version) {
        Notification2 notification = new Notification2(version);
        if (!notification.isValid(rawNotification)) {
            return null;
        }
        return notification;
    }

    public boolean isValid(String rawNotification) {
        return super.parseNotification(rawNotification) != null;
    }
}
