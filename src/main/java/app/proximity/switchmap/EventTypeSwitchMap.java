package app.proximity.switchmap;

import app.proximity.zone.ZoneTransition;

/** Switch table mapping {@link ZoneTransition} constants to case indices. */
public final class EventTypeSwitchMap {
    /**
     * Indexed by ZoneTransition ordinal. Constants other than ENTERED and EXITED stay 0, so they
     * take the default branch.
     */
    public static final int[] $SwitchMap$app$sdk$proximity$core$monitoring$event$TransitionType = new int[ZoneTransition.values().length];

    static {
        $SwitchMap$app$sdk$proximity$core$monitoring$event$TransitionType[ZoneTransition.ENTERED.ordinal()] = 1;
        $SwitchMap$app$sdk$proximity$core$monitoring$event$TransitionType[ZoneTransition.EXITED.ordinal()] = 2;
    }
}
