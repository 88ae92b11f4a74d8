/*
 * Carries a device's platform, token and notification service as three strings, with no
 * annotations or logic; the accessors only read and assign fields. CupboardSQLiteOpenHelper does
 * not register it, so it has no table.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class Device implements Serializable {

    private String devicePlatform;

    private String deviceToken;

    private String notificationService;

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getNotificationService() {
        return notificationService;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setNotificationService(String notificationService) {
        this.notificationService = notificationService;
    }
}
