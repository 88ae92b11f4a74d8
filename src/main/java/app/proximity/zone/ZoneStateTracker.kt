package app.proximity.zone

import app.proximity.zone.ZonePosition.BORDER
import app.proximity.zone.ZonePosition.INSIDE
import app.proximity.zone.ZonePosition.OUTSIDE
import app.proximity.zone.ZoneTransition.ENTERED
import app.proximity.zone.ZoneTransition.EXITED
import app.proximity.zone.ZoneTransition.NO_CHANGE

/**
 * Calculates entering and leaving proximity zones taking borders into account
 */
class ZoneStateTracker {
    /**
     * Both fields start OUTSIDE, so an INSIDE first reading counts as ENTERED.
     */
    private var currentState: ZonePosition = OUTSIDE
    private var lastSettledState: ZonePosition = OUTSIDE

    /**
     * lastSettledState only ever holds INSIDE or OUTSIDE, never BORDER.
     */
    private fun recordState(newState: ZonePosition) {
        // If the current state is a border, we don't want to replace the last settled state with it
        if (currentState != BORDER) {
            lastSettledState = currentState
        }

        currentState = newState
    }

    private fun computeTransition(newState: ZonePosition): ZoneTransition {
        if (newState == INSIDE && currentState == OUTSIDE) return ENTERED
        if (newState == OUTSIDE && currentState == INSIDE) return EXITED
        // Readings OUTSIDE, BORDER, BORDER, INSIDE give NO_CHANGE until the last one, which gives
        // ENTERED. INSIDE, BORDER, INSIDE gives no transition.
        if (newState == INSIDE && currentState == BORDER && lastSettledState == OUTSIDE) return ENTERED
        if (newState == OUTSIDE && currentState == BORDER && lastSettledState == INSIDE) return EXITED
        return NO_CHANGE
    }

    fun advance(newState: ZonePosition): ZoneTransition {
        // Must run before recordState, because it compares against the previous state.
        val transition = computeTransition(newState = newState)
        recordState(newState = newState)

        return transition
    }
}
