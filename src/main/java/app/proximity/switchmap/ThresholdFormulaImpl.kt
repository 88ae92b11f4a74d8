/*
 * Derives both thresholds from one base distance: base 5.0 gives exit 4.0 and enter 10.0, so the
 * enter threshold is 2.5 times the exit one.
 */
package app.proximity.switchmap

import app.proximity.zones.ThresholdFormula

class ThresholdFormulaImpl(baseDistance: Double): ThresholdFormula {

    private val scaledUp = baseDistance * 2
    private val scaledDown = baseDistance * 0.8

    override val exitThreshold: Double
        get() = scaledDown
    override val enterThreshold: Double
        get() = scaledUp
}
