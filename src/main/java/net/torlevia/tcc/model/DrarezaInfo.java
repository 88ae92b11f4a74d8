/*
 * A plain serializable bean with five String fields and an int id. Each field is read and written
 * only through its own getter and setter, with no checks and no copying. Until a setter runs, the
 * strings are null and id is 0, so code that reads before setting must allow for those defaults.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class DrarezaInfo implements Serializable{

    private String registeredNotificationService;
    private String installationId;
    private String deviceRegistrationId;
    private String devicePlatform;
    private String drarezaSessionId;

    /**
     * Unlike the other fields, id is a primitive int and cannot be null, so an unset id reads as 0
     * rather than as absent.
     */
    private int id;

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public String getDeviceRegistrationId() {
        return deviceRegistrationId;
    }


    public int getId() {
        return id;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getDrarezaSessionId() {
        return drarezaSessionId;
    }

    public String getRegisteredNotificationService() {
        return registeredNotificationService;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setDeviceRegistrationId(String deviceRegistrationId) {
        this.deviceRegistrationId = deviceRegistrationId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public void setDrarezaSessionId(String drarezaSessionId) {
        this.drarezaSessionId = drarezaSessionId;
    }

    public void setRegisteredNotificationService(String registeredNotificationService) {
        this.registeredNotificationService = registeredNotificationService;
    }
}
