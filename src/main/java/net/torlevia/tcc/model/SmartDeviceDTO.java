/*
 * Wraps one SmartDeviceInfo in a field named entity, which stays null until setEntity is called.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class SmartDeviceDTO implements Serializable {
    private SmartDeviceInfo entity;

    public SmartDeviceInfo getEntity() {
        return entity;
    }

    public void setEntity(SmartDeviceInfo entity) {
        this.entity = entity;
    }
}
