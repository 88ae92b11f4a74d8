/*
 * Base for callback-style proximity scan builders. Fluent calls store a power mode and the packet
 * and error callbacks in mutable fields. start() turns those fields into settings via the
 * subclass's settingsFactory and passes everything, with a duration, to PacketScanRunner,
 * returning its ScanStopper. The builder keeps its state after start, so calling start again calls
 * startScan again with the same configuration.
 */
package app.scan.launcher

import app.bluetooth.scan.PacketCombiner
import app.bluetooth.scan.ProximityManager
import app.scan.pipeline.PacketScanRunner
import app.scan.pipeline.ScanStopper
import app.scan.settings.ScanSettings2
import java.util.concurrent.TimeUnit

abstract class ScanLauncher<SETTINGS_TYPE, PACKET_TYPE,
LAUNCHER : ScanLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>>(scanUseCase: PacketScanRunner<in SETTINGS_TYPE, out PACKET_TYPE>) :
        ProximityManager.ScanBuilder<PACKET_TYPE>
{

    /**
     * Forwarded unchanged to startScan together with durationUnit. It starts at 0, measured in
     * SECONDS.
     */
    private var duration: Long = 0
    private val useCase: PacketScanRunner<SETTINGS_TYPE, PACKET_TYPE> = scanUseCase
    /**
     * Both callbacks default to no-ops, so start works even if onPacket or onError was never
     * called. In that case packets or errors are simply dropped.
     */
    private var errorCallback: (Throwable) -> (Unit) = {}
    private var packetCallback: (PACKET_TYPE) -> (Unit) = {}

    var powerMode: ScanSettings2.PowerMode = ScanSettings2.PowerMode.BALANCED
        private set

    private var durationUnit: TimeUnit = TimeUnit.SECONDS
    abstract val settingsFactory: (LAUNCHER) -> SETTINGS_TYPE

    override fun onError(callback: (Throwable) -> Unit): ProximityManager.ScanBuilder<PACKET_TYPE>
    {
        setErrorCallback(callback)
        return this
    }

    override fun withPacketTag(): ProximityManager.ScanBuilder<PACKET_TYPE>
    {
        setLowPowerMode()
        return this
    }

    override fun onPacket(callback: (PACKET_TYPE) -> Unit): ProximityManager.ScanBuilder<PACKET_TYPE>
    {
        setPacketCallback(callback)
        return this
    }

    override fun withRssi(): ProximityManager.ScanBuilder<PACKET_TYPE>
    {
        setLowLatencyMode()
        return this
    }

    override fun withDistance(): ProximityManager.ScanBuilder<PACKET_TYPE>
    {
        setBalancedMode()
        return this
    }

    /**
     * Settings are built here rather than in the setters, so mode calls must come before start.
     * The cast assumes LAUNCHER is the subclass itself.
     */
    override fun start(): ScanStopper =
        useCase.startScan(
                duration,
                durationUnit,
                settingsFactory(this as LAUNCHER),
                packetCallback,
                errorCallback
        )

    open fun setBalancedMode(): ScanLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        powerMode = ScanSettings2.PowerMode.BALANCED
        return this
    }

    open fun setLowLatencyMode(): ScanLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        powerMode = ScanSettings2.PowerMode.LOW_LATENCY
        return this
    }

    open fun setLowPowerMode(): ScanLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        powerMode = ScanSettings2.PowerMode.LOW_POWER
        return this
    }

    open fun setPacketCallback(onPacketFound: (PACKET_TYPE) -> Unit): ScanLauncher<SETTINGS_TYPE,
            PACKET_TYPE, LAUNCHER>
    {
        packetCallback = onPacketFound
        return this
    }

    open fun setErrorCallback(onErrorOccurred: (Throwable) -> Unit): ScanLauncher<SETTINGS_TYPE,
            PACKET_TYPE, LAUNCHER>
    {
        errorCallback = onErrorOccurred
        return this
    }
}
