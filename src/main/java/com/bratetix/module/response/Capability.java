/*
 * Features a device can advertise in its device-info reply.
 */
package com.bratetix.module.response;

public enum Capability {
    ENCRYPTION,
    USER_ADMIN_CH,
    USER_AUTH_CH,
    CONFIG_CH,
    FAST_ACT_CH
}
