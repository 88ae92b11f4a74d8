package net.torlevia.tcc.model;

import java.io.Serializable;

/**
 * A smart door device that the app can unlock, as listed by getAvailableDevices. vendor "NOKE"
 * marks a padlock opened over Bluetooth; beaconId ties the device to a nearby beacon.
 */
public class DeviceInfo implements Serializable {

    private String beaconId;

    private Long id;

    private String macAddress;

    private String name;

    private String vendor;

    public DeviceInfo() {
    }

    public DeviceInfo(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public Long getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * The name, which the lock spinners show.
     */
    @Override
    public String toString() {
        return name;
    }
}
