package app.proximity.switchmap;

import app.sdk.proximity.core.monitoring.event.TransitionType;

/** Switch table mapping {@link TransitionType} constants to case indices. */
public final class EventTypeSwitchMap {
    /**
     * Indexed by TransitionType ordinal. Constants other than ENTERED and EXITED stay 0, so they
     * take the default branch.
     */
    public static final int[] $SwitchMap$app$sdk$proximity$core$monitoring$event$TransitionType = new int[TransitionType.values().length];

    static {
        $SwitchMap$app$sdk$proximity$core$monitoring$event$TransitionType[TransitionType.ENTERED.ordinal()] = 1;
        $SwitchMap$app$sdk$proximity$core$monitoring$event$TransitionType[TransitionType.EXITED.ordinal()] = 2;
    }
}
