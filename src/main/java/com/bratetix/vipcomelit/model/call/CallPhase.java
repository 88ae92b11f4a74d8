package com.bratetix.vipcomelit.model.call;

/**
 * Phases of a call that take a time limit; the ordinal is the phase the engine takes.
 */
public enum CallPhase {
    ALERTED,
    OUT_INITIATED,
    CONNECTED,
    IC_CONNECTED,
    SL_CONNECTED,
    CLOSE,
    PROCEEDING
}
