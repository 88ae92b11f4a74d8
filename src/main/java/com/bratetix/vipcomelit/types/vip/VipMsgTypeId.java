/*
 * Message type codes 0 to 7 for VIP events, each constant holding its code explicitly.
 */
package com.bratetix.vipcomelit.types.vip;

public enum VipMsgTypeId {
    CALL_FSM_STATUS_CHANGE(0),
    CALL_EVENT(1),
    SUBUNIT_FSM_STATUS_CHANGE(2),
    OPEN_DOOR_EVENT(3),
    SET_OUTPUT_EVENT(4),
    CFP_EVENT(5),
    FIRE_ALERT_EVENT(6),
    SET_VIRT_INP_EVENT(7),
    INVALID_VALUE(-1);

    private final int code;

    VipMsgTypeId(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without a constant give INVALID_VALUE.
     */
    public static VipMsgTypeId fromCode(int code) {
        // Linear search by code: 5 gives CFP_EVENT, while 8 or -1 gives INVALID_VALUE.
        for (VipMsgTypeId val : values())
            if (val.getCode() == code)
                return val;
        return INVALID_VALUE;
    }
}
