/*
 * Distinguishes a peer address from a fixed address for a connection.
 */
package com.bratetix.module.session.login.connection;

public enum AddressType {
    PEER,
    FIXED_ADDR
}
