/*
 * Mutable pair of an address string and a ready flag. The address is null and the flag false until
 * set.
 */
package com.bratetix.module.session.login.connection;

public class ConnectionState {
    private String address;
    private boolean ready;

    public String getAddress() { return address; }
    public boolean isReady() { return ready; }

    public void setReady(boolean ready) { this.ready = ready; }
    public void setAddress(String address) { this.address = address; }
}
