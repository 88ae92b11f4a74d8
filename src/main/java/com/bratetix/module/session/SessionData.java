/*
 * Collects the parameters of one session: identity, server address and ports, locale, token,
 * primary and fallback authentication types and credentials, and a list of URLs. Each field is
 * reached through a plain getter and setter that do no validation. The getters return the stored
 * list and Credentials objects themselves, so changes made through them show up in this object.
 * Serialisation depends on Credentials, AuthType and ArrayList being serialisable as well.
 */
package com.bratetix.module.session;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the parameter related to the session
 * together with fallback authentication types and credentials.
 * <strong>Access to this data is NOT thread safe</strong>
 */
public class SessionData implements Serializable {

  private String userName;
  private String displayName;
  private String host;
  private int port;
  private int backupPort;
  private String serverName;
  private int remoteTcpPort;
  private int remoteUdpPort;
  private String deviceId;
  private String callId;
  private String locale;
  private String token;
  /**
   * Nothing here sorts or removes duplicates, so the types keep whatever order the caller stored.
   */
  private ArrayList<AuthType> authTypes;
  private ArrayList<AuthType> fallbackAuthTypes;
  private Credentials primaryCredentials;
  private Credentials fallbackCredentials;
  private ArrayList<String> urls;

  /**
   * Strings start empty, ints at -1 and lists empty, so -1 marks an unset port, backup port,
   * remote TCP port or remote UDP port; only the two credential fields start null.
   */
  public SessionData() {
    userName = "";
    displayName = "";
    host = "";
    port = -1;
    backupPort = -1;
    serverName = "";
    remoteTcpPort = -1;
    remoteUdpPort = -1;
    deviceId = "";
    callId = "";
    locale = "";
    token = "";
    authTypes = new ArrayList<>();
    primaryCredentials = null;
    urls = new ArrayList<>();
    fallbackAuthTypes = new ArrayList<>();
    fallbackCredentials = null;
  }

  public String getUserName() {
    return userName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getBackupPort() {
    return backupPort;
  }

  /**
   * Returns the stored list, not a copy, so adding to it changes this session's types.
   */
  public ArrayList<AuthType> getAuthTypes() {
    return authTypes;
  }

  public String getCallId() {
    return callId;
  }

  public Credentials getPrimaryCredentials() {
    return primaryCredentials;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getLocale() {
    return locale;
  }

  public String getServerName() {
    return serverName;
  }

  public int getRemoteTcpPort() {
    return remoteTcpPort;
  }

  public int getRemoteUdpPort() {
    return remoteUdpPort;
  }

  public ArrayList<String> getUrls() {
    return urls;
  }

  public ArrayList<AuthType> getFallbackAuthTypes() {
    return fallbackAuthTypes;
  }

  public Credentials getFallbackCredentials() {
    return fallbackCredentials;
  }

  public void setDeviceId(String id) {
    deviceId = id;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public void setServerName(String name) {
    serverName = name;
  }

  public void setRemoteTcpPort(int port) {
    remoteTcpPort = port;
  }

  public void setRemoteUdpPort(int port) {
    remoteUdpPort = port;
  }

  /**
   * Stores the caller's list reference; passing null replaces the empty default, and getUrls then
   * returns null.
   */
  public void setUrls(ArrayList<String> urls) {
    this.urls = urls;
  }

  public void setFallbackAuthTypes(ArrayList<AuthType> fallbackAuthTypes) {
    this.fallbackAuthTypes = fallbackAuthTypes;
  }

  /**
   * Fallback credentials stay null unless set here, so readers must handle null.
   */
  public void setFallbackCredentials(Credentials fallbackCredentials) {
    this.fallbackCredentials = fallbackCredentials;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * Starts as an empty string and becomes null only if a caller sets null.
   */
  public String getToken() {
    return token;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String toString() {
    // Covers only host, port, server name, remote TCP port, user name and display name, on three
    // lines. A fresh instance prints a space and -1, then a space and -1, then a lone space, each
    // followed by a newline, because its strings are empty and its ports are -1.
    String result = host + " " + port + "\n" + serverName + " " + remoteTcpPort + "\n";
    result += userName + " " + displayName + "\n";
    return result;
  }

  public void setHost(String host) {
    this.host = host;
  }

  /**
   * Does no range check, so -1 can be set again to mark the port as unset.
   */
  public void setPort(int port) {
    this.port = port;
  }

  public void setBackupPort(int backupPort) {
    this.backupPort = backupPort;
  }

  public void setAuthTypes(ArrayList<AuthType> authTypes) {
    this.authTypes = authTypes;
  }

  public void setCallId(String callId) {
    this.callId = callId;
  }

  public void setPrimaryCredentials(Credentials primaryCredentials) {
    this.primaryCredentials = primaryCredentials;
  }
}
