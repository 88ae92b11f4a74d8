/*
 * Maps gateway UnitKind values to login DeviceType values and checks that a SessionData holds the
 * fields a session needs.
 */
package com.bratetix.module.utils;

import app.gateway.types.UnitKind;

import com.bratetix.module.session.SessionData;
import com.bratetix.module.session.login.DeviceType;

public class DeviceTypeUtils {

    public static DeviceType toDeviceType(UnitKind deviceType) {
        DeviceType type = DeviceType.NONE;

        // Any UnitKind not listed yields DeviceType.NONE. A null argument throws
        // NullPointerException from the switch.
        switch (deviceType) {
            case PORTER:
                type = DeviceType.EXTERNAL_UNIT;
                break;
            case CPS:
                type = DeviceType.CPS;
                break;
            case INT_UNIT:
                type = DeviceType.INTERNAL_UNIT;
                break;
            case CAMERA:
                type = DeviceType.PALIP;
                break;
            case IO:
                type = DeviceType.ACTUATOR;
                break;
        }

        return type;
    }

    /**
     * Valid only when the data, locale and call id are non-null, the device id is non-empty and
     * there are at least two URLs; one URL gives false.
     */
    public static boolean isConnectionDataValid(SessionData connectionData) {
        if (connectionData == null) {
            return false;
        }

        var locale = connectionData.getLocale();
        if (locale == null) {
            return false;
        }

        if (connectionData.getCallId() == null) {
            return false;
        }

        if (connectionData.getDeviceId() == null) {
            return false;
        }

        // A device id that is non-null but empty still fails.
        if (connectionData.getDeviceId().length() < 1) {
            return false;
        }

        if (connectionData.getUrls() == null) {
            return false;
        }

        if (connectionData.getUrls().size() < 2) {
            return false;
        }

        if (connectionData.getLocale() == null) {
            return false;
        }
        return true;
    }
}
