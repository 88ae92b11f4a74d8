/*
 * Link side, receive or transmit.
 */
package app.gateway.types;

public enum GdLink {
    GD_RX,
    GD_TX
}
