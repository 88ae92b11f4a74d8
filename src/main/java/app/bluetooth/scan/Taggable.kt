/*
 * Marker interface with no members that types may implement.
 */
package app.bluetooth.scan

interface Taggable {
}
