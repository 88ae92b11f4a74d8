/*
 * Holds intercom settings read from JSON with Gson: a comm code, an enabled flag, and the vendor
 * name, host and port, with getters and setters only.
 */
package net.torlevia.tcc.model;

import com.google.gson.annotations.SerializedName;

public class IntercomInfo {

    @SerializedName("commCode")
    private String commCode;

    /**
     * Primitive int, so a missing id reads as 0 rather than null.
     */
    @SerializedName("id")
    private int id;

    /**
     * Mapped to the JSON key isEnabled; it is read with isEnabled(), written with setEnabled(),
     * and defaults to false.
     */
    @SerializedName("isEnabled")
    private boolean isEnabled;

    @SerializedName("vendor")
    private String vendor;

    @SerializedName("vendorHost")
    private String vendorHost;

    /**
     * Kept as a string, so converting it to a port number is left to the caller.
     */
    @SerializedName("vendorPort")
    private String vendorPort;

    public String getCommCode() {
        return commCode;
    }

    public int getId() {
        return id;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVendorHost() {
        return vendorHost;
    }

    public String getVendorPort() {
        return vendorPort;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setCommCode(String commCode) {
        this.commCode = commCode;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setVendorHost(String vendorHost) {
        this.vendorHost = vendorHost;
    }

    public void setVendorPort(String vendorPort) {
        this.vendorPort = vendorPort;
    }
}
