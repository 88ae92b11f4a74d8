package com.estimote.proximity_sdk.internals.proximity.cloud.model;

/**
 * A location a secure frame resolved to: a() device id, b() major, l() minor.
 */
public interface ResolvedEstimoteLocation {
    String a();

    int b();

    int getProtocolVersion();

    int l();
}
