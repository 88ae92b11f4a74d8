/*
 * Outcome of CallManager requests; sendCommand maps service status codes onto these.
 */
package com.bratetix.module.api;

public enum CallResult {
    DONE,
    GENERIC_ERROR,
    NOT_CONECTED_YET_ERROR
}
