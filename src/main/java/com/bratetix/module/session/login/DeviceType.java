/*
 * Fixed set of device kinds, with NONE marking the absence of a kind.
 */
package com.bratetix.module.session.login;

public enum DeviceType {
    ACTUATOR,
    CPS,
    EXTERNAL_UNIT,
    INTERNAL_UNIT,
    OPENDOOR,
    PALIP,
    RTSP_CAMERA,
    NONE
}
