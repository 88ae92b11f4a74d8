/*
 * Maps each StateChange constant to a fixed case number by ordinal: ENTERED 1, EXITED 2,
 * INTERNAL_STATE_CHANGE 3, NO_CHANGE 4.
 */
package app.proximity.observer;

import app.sdk.proximity.core.observer.state.StateChange;

/** Switch table mapping {@link StateChange} constants to case indices. */
public final class ChangeTypeSwitchMap {
    /**
     * Sized from StateChange.values(), so any constant not assigned below keeps 0. A lookup reads
     * array[constant.ordinal()].
     */
    public static final int[] $SwitchMap$app$sdk$proximity$core$observer$state$StateChange = new int[StateChange.values().length];

    static {
        $SwitchMap$app$sdk$proximity$core$observer$state$StateChange[StateChange.ENTERED.ordinal()] = 1;
        $SwitchMap$app$sdk$proximity$core$observer$state$StateChange[StateChange.EXITED.ordinal()] = 2;
        $SwitchMap$app$sdk$proximity$core$observer$state$StateChange[StateChange.INTERNAL_STATE_CHANGE.ordinal()] = 3;
        $SwitchMap$app$sdk$proximity$core$observer$state$StateChange[StateChange.NO_CHANGE.ordinal()] = 4;
    }
}
