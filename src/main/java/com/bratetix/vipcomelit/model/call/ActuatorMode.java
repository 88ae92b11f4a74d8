package com.bratetix.vipcomelit.model.call;

/**
 * How an actuator output is driven; the ordinal is the mode the engine takes.
 */
public enum ActuatorMode {
    AUTO
}
