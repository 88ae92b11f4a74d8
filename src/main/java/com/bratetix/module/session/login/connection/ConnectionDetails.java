/*
 * Serializable holder of an address type, host and port with package-visible fields. The port is
 * 0, and type and host are null, until set.
 */
package com.bratetix.module.session.login.connection;

import java.io.Serializable;

public class ConnectionDetails implements Serializable {
    AddressType type;
    String host;
    int port;

    public AddressType getType() { return type; }
    public String getHost() { return host; }
    public int getPort() { return port; }

    public void setType(AddressType type) { this.type = type; }
    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
}
