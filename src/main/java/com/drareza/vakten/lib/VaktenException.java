package com.drareza.vakten.lib;

/**
 * Thrown by the Vakten library when an operation cannot be carried out.
 */
public class VaktenException extends Exception {

    public VaktenException(String message) {
        super(message);
    }
}
