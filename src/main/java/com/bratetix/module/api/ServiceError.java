/*
 * Fault kinds reported through ServiceListener.onServiceError.
 */
package com.bratetix.module.api;

public enum ServiceError {
    GENERIC_ERROR,
    CONNECTION_ERROR,
    ACTIVATION_CODE_ERROR
}
