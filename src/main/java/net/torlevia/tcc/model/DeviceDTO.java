package net.torlevia.tcc.model;

import java.io.Serializable;

import m.a.a.k.c_2;

/**
 * Wraps a single DevicesInfo under "entity", which is null until set.
 */
public class DeviceDTO implements Serializable {

    @c_2
    private DevicesInfo entity;

    public DevicesInfo getEntity() {
        return entity;
    }

    public void setEntity(DevicesInfo entity) {
        this.entity = entity;
    }
}
