/*
 * Holds two identical tables that map the f_2 constants LOW_LATENCY, BALANCED and LOW_POWER to 1,
 * 2 and 3 by ordinal. Constants not listed stay 0.
 */
package app.proximity.scan;

import com.estimote.proximity_sdk.api.f_2;

/** Two switch tables mapping {@link f_2} constants to case indices. */
public final class ScanModeSwitchMapCompat {
    public static final int[] $SwitchMap$com$estimote$proximity_sdk$api$f_2 = new int[f_2.values().length];
    public static final int[] $SwitchMap$com$estimote$proximity_sdk$api$f_2$;

    static {
        $SwitchMap$com$estimote$proximity_sdk$api$f_2[f_2.LOW_LATENCY.ordinal()] = 1;
        $SwitchMap$com$estimote$proximity_sdk$api$f_2[f_2.BALANCED.ordinal()] = 2;
        $SwitchMap$com$estimote$proximity_sdk$api$f_2[f_2.LOW_POWER.ordinal()] = 3;
        // The second table is created inside the static block, after the first is filled, and
        // receives the same three entries.
        $SwitchMap$com$estimote$proximity_sdk$api$f_2$ = new int[f_2.values().length];
        $SwitchMap$com$estimote$proximity_sdk$api$f_2$[f_2.LOW_LATENCY.ordinal()] = 1;
        $SwitchMap$com$estimote$proximity_sdk$api$f_2$[f_2.BALANCED.ordinal()] = 2;
        $SwitchMap$com$estimote$proximity_sdk$api$f_2$[f_2.LOW_POWER.ordinal()] = 3;
    }
}
