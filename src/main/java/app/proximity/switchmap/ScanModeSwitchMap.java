/*
 * Maps the f_2 constants LOW_LATENCY, BALANCED and LOW_POWER to 1, 2 and 3 by ordinal, the same
 * values as each table in ScanModeSwitchMapCompat. Other constants stay 0.
 */
package app.proximity.switchmap;

import com.estimote.proximity_sdk.api.f_2;

/** Switch table mapping {@link f_2} constants to case indices. */
public final class ScanModeSwitchMap {
    public static final int[] $SwitchMap$com$estimote$proximity_sdk$api$f_2 = new int[f_2.values().length];

    static {
        $SwitchMap$com$estimote$proximity_sdk$api$f_2[f_2.LOW_LATENCY.ordinal()] = 1;
        $SwitchMap$com$estimote$proximity_sdk$api$f_2[f_2.BALANCED.ordinal()] = 2;
        $SwitchMap$com$estimote$proximity_sdk$api$f_2[f_2.LOW_POWER.ordinal()] = 3;
    }
}
