/*
 * Holds the parsed details of one device: identifiers, connection fields such as hubId and
 * ipAddress, and state values such as battery, level, mode, status, temperature, channel and
 * track. SmartThingsDevice builds it from its JSON data string with Gson and uses name for
 * printing and ordering. deviceId and the presets list carry @Ignore, so Cupboard leaves them out
 * of storage, while presetsJson is the stored String beside the presets list.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class SmartThingsDeviceData implements Serializable {

    private String androidUrl;

    /**
     * battery and temperature are ints and level is a float, so each reads 0 when the JSON omits
     * it rather than null, and a missing value cannot be told apart from a real zero.
     */
    private int battery;

    private String channel;

    private String color;

    /**
     * Excluded from Cupboard storage but not from Gson, which does not read Cupboard annotations,
     * so it is still filled when the parsed JSON contains it.
     */
    @Ignore
    private Long deviceId;

    private String deviceType;

    private String hubId;

    /**
     * A String id, separate from the Long deviceId and from the Long ids on SmartThingsDevice.
     */
    private String id;

    private String ipAddress;

    private float level;

    private String mode;

    private String name;

    /**
     * Nothing here fills presets from presetsJson or the reverse, so callers must keep the two in
     * step.
     */
    @Ignore
    private List<Preset> presets;

    private String presetsJson;

    private String status;

    private int temperature;

    private String track;

    public String getAndroidUrl() {
        return androidUrl;
    }

    public int getBattery() {
        return battery;
    }

    public String getChannel() {
        return channel;
    }

    public String getColor() {
        return color;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getHubId() {
        return hubId;
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public float getLevel() {
        return level;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public List<Preset> getPresets() {
        return presets;
    }

    public String getPresetsJson() {
        return presetsJson;
    }

    public String getStatus() {
        return status;
    }

    public int getTemperature() {
        return temperature;
    }

    public String getTrack() {
        return track;
    }



    public void setAndroidUrl(String androidUrl) {
        this.androidUrl = androidUrl;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPresets(List<Preset> presets) {
        this.presets = presets;
    }

    public void setPresetsJson(String presetsJson) {
        this.presetsJson = presetsJson;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    /**
     * Returns name unchanged, so it yields null when no name was set.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
