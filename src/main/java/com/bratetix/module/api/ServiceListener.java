package com.bratetix.module.api;

/**
 * CallManager wraps this as handler 1, and stopCall calls onDisconnect directly.
 */
public interface ServiceListener {
    void onConnected();

    /**
     * Called when the service is stopped.
     */
    void onDisconnect();

    /**
     * Called when a service fault is detected from the SDK.
     *
     * @param error The error details received by the SDK.
     */
    void onServiceError(ServiceError error);
}
