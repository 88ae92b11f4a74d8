/*
 * Fifteen constants in a fixed order, from LOCK at ordinal 0 to FUNCTION_ROOM at ordinal 14.
 */
package net.torlevia.tcc.model;

public enum SmartThingsDeviceType {

    LOCK,
    AIRCON,
    COLOR_CONTROL,
    DIMMER_SWITCH,
    MUSIC_PLAYER,
    OC_SENSOR,
    SWITCH,
    MOTION_SENSOR,
    BLINDS,
    WATER_HEATER,
    CAMERA,
    STORAGE,
    TV,
    INTERCOM,
    FUNCTION_ROOM
}
