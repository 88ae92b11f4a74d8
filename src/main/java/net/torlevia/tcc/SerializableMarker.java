/*
 * Empty Serializable class with no fields or methods of its own.
 */
package net.torlevia.tcc;

import java.io.Serializable;

public class SerializableMarker implements Serializable {
}
