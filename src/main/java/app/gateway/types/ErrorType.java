/*
 * Error kinds: a connection failure or an expired timeout.
 */
package app.gateway.types;

public enum ErrorType {
    CONNECTION_ERROR,
    TIMEOUT_EXPIRED
}
