/*
 * Holds database connection settings: a URL, a port, SSL and auto-connect flags, and username,
 * password, token and salt strings. The five strings have setters, while ssl, autoConnect and port
 * can only be given through the full constructor.
 */
package com.bratetix.module.database.model;

public class DatabaseSettings {
    private String url;
    private String username;
    private String token;
    private String salt;
    private String password;
    private boolean ssl;
    private boolean autoConnect;
    private int port;


    public String getUrl() {
        return url;
    }
    public String getUsername() {
        return username;
    }
    public int getPort() {
        return port;
    }
    public String getToken() {
        return token;
    }
    public String getSalt() {
        return salt;
    }
    public String getPassword() {
        return password;
    }
    public boolean isSsl() {
        return ssl;
    }
    public boolean isAutoConnect() {
        return autoConnect;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public void setSalt(String salt) {
        this.salt = salt;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    /**
     * The argument order differs from the field order, with ssl first and port last, so positional
     * calls need care.
     */
    public DatabaseSettings(boolean ssl, String url, boolean autoConnect, String username, String password, String token, int unused, String salt, int port){
        this.ssl = ssl;
        this.url = url;
        this.autoConnect = autoConnect;
        this.username = username;
        this.password = password;
        this.token = token;
        this.salt = salt;
        this.port = port;
    }

    /**
     * Leaves every string null, both flags false and port 0, and port cannot be changed
     * afterwards.
     */
    public DatabaseSettings() {

    }
}
