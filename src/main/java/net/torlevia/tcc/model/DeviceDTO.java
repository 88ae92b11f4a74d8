/*
 * Wraps one DevicesInfo as entity; @Ignore keeps Cupboard from treating it as a column.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Ignore;

public class DeviceDTO implements Serializable {

    @Ignore
    private DevicesInfo entity;

    public DevicesInfo getEntity() {
        return entity;
    }

    public void setEntity(DevicesInfo entity) {
        this.entity = entity;
    }
}
