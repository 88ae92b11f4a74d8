/*
 * Builds a ZoneStateMonitor for one identifier, giving each monitor its own distance calculator
 * and state tracker. All monitors share the exit timeout set at construction, and the formula's
 * two thresholds become a DistanceRange.
 */
package app.proximity.switchmap

import app.bluetooth.scan.IbeaconPacket
import app.proximity.zone.DistanceRange
import app.proximity.zone.ZoneStateTracker
import app.proximity.zones.MonitorFactory
import app.proximity.zones.ThresholdFormula
import app.proximity.zones.distance.FsplDistanceCalculator
import java.util.concurrent.TimeUnit

class MonitorFactoryImpl(
    private val exitTimeout: Long,
    private val exitTimeoutUnit: TimeUnit
) : MonitorFactory<String, IbeaconPacket> {

    override fun create(
        identifier: String,
        thresholdFormula: ThresholdFormula,
        onEnterAction: (String) -> Unit,
        onExitAction: (String) -> Unit,
        onErrorAction: (Throwable) -> Unit
    ): ZoneStateMonitor = ZoneStateMonitor(
        identifier,
        onEnterAction,
        onExitAction,
        onErrorAction,
        FsplDistanceCalculator(),
        DistanceRange(
            thresholdFormula.exitThreshold,
            thresholdFormula.enterThreshold
        ),
        ZoneStateTracker(),
        exitTimeout,
        exitTimeoutUnit
    )
}
