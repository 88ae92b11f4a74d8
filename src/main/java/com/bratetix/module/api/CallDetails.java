/*
 * Serializable value holder pairing a name with a CallDirection and an enabled flag; the fields
 * are final and set once by the constructor, with no null checks.
 */
package com.bratetix.module.api;

import app.gateway.types.CallDirection;

import java.io.Serializable;

public final class CallDetails implements Serializable {
    private final String name;
    private final CallDirection route;
    private final boolean enabled;

    public CallDetails(String name, CallDirection route, boolean enabled)
    {
        this.name = name;
        this.route = route;
        this.enabled = enabled;
    }

    public CallDirection getRoute() {
        return route;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
