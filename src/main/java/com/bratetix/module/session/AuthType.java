/*
 * Names the authentication kinds a session can use, with NONE as the result for text that matches
 * no other kind.
 */
package com.bratetix.module.session;

public enum AuthType {
  NONE,
  CREDENTIALS,
  CCS_TOKEN,
  CCS_DEVICE;


  /**
   * Matches case-insensitively against CREDENTIALS, CCS_TOKEN and CCS_DEVICE, so "ccs_token" gives
   * CCS_TOKEN; any other text yields NONE, and null throws NullPointerException.
   */
  public static AuthType fromString(final String who) {
    final AuthType ccs = CCS_DEVICE;
    final AuthType token = CCS_TOKEN;
    final AuthType plainCredentials = CREDENTIALS;

    if (who.equalsIgnoreCase(plainCredentials.toString())) {
      return plainCredentials;
    } else if (who.equalsIgnoreCase(token.toString())) {
      return token;
    } else if (who.equalsIgnoreCase(ccs.toString())) {
      return ccs;
    }

    return NONE;
  }
}
