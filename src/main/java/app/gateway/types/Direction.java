/*
 * Two-valued direction, inbound or outbound.
 */
package app.gateway.types;

public enum  Direction {
    IN,
    OUT
}
