/*
 * Keeps a username and password pair that can be serialised along with a session; both values stay
 * null until their setters run.
 */
package com.bratetix.module.session;

import java.io.Serializable;

/**
 * Holds a username and password pair
 */
public class Credentials implements Serializable {

  private String password;
  private String username;

  public String getPassword() {
    return password;
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public void setUsername(final String username) {
    this.username = username;
  }
}
