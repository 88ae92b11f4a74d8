package com.bratetix.module.api;

/**
 * CallManager wraps this as handler 1, and stopCall calls onServiceStopped directly.
 */
public interface ServiceListener {
    void onServiceReady();

    /**
     * Called when the service is stopped.
     */
    void onServiceStopped();

    /**
     * Called when a service fault is detected from the SDK.
     *
     * @param error The error details received by the SDK.
     */
    void onServiceError(ServiceError error);
}
