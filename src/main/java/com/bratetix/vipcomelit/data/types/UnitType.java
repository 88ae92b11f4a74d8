package com.bratetix.vipcomelit.data.types;

/**
 * Device type of a unit created on the engine; the ordinal follows UnitKind (INT_UNIT is 1).
 */
public enum UnitType {
    EXTUNIT,
    INTUNIT
}
