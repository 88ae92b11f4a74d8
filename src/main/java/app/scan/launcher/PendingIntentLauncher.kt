/*
 * Base for builders that start BLE scans which deliver results to a PendingIntent instead of
 * callbacks. Chained calls record a power mode, a callback mode and the intent. start() then asks
 * the subclass's settingsFactory to turn those fields into settings and hands them, with the
 * intent, to BleScanner.
 */
package app.scan.launcher

import android.app.PendingIntent
import app.bluetooth.scan.PacketCombiner
import app.bluetooth.scan.PacketScanner
import app.bluetooth.scan.Stoppable
import app.scan.pipeline.BleScanner
import app.scan.settings.ScanSettings2

/**
 * LAUNCHER must be the concrete subclass itself, because start casts this to LAUNCHER before
 * passing it to settingsFactory.
 */
abstract class PendingIntentLauncher<SETTINGS_TYPE : ScanSettings2, PACKET_TYPE,
LAUNCHER : PendingIntentLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>>(useCase: BleScanner<in SETTINGS_TYPE>) :
        PacketScanner.ScannerBuilder<PACKET_TYPE>
{
    private var pendingIntent: PendingIntent? = null
    abstract val settingsFactory: (LAUNCHER) -> SETTINGS_TYPE

    private val useCase: BleScanner<SETTINGS_TYPE> = useCase
    /**
     * Each power setter overwrites this, so the last one called before start wins. For example,
     * withRssi() then withDistance() leaves BALANCED.
     */
    var powerMode: ScanSettings2.PowerMode = ScanSettings2.PowerMode.BALANCED
        private set
    var matchMode: ScanSettings2.CallbackMode = ScanSettings2.CallbackMode.ALL_MATCH
        private set

    override fun withPacketTag(): PacketScanner.ScannerBuilder<PACKET_TYPE>
    {
        setLowPowerMode()
        return this
    }

    override fun setPendingIntent(intent: PendingIntent): PacketScanner.ScannerBuilder<PACKET_TYPE>
    {
        setPendingIntent2(intent)
        return this
    }


    override fun withRssi(): PacketScanner.ScannerBuilder<PACKET_TYPE>
    {
        setLowLatencyMode()
        return this
    }

    override fun withAllPackets(): PacketScanner.ScannerBuilder<PACKET_TYPE>
    {
        // This is the only place the callback mode changes from its ALL_MATCH default.
        matchMode = ScanSettings2.CallbackMode.FIRST_MATCH
        return this
    }

    override fun withDistance(): PacketScanner.ScannerBuilder<PACKET_TYPE>
    {
        setBalancedMode()
        return this
    }

    open fun setPendingIntent2(intent: PendingIntent): PendingIntentLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        pendingIntent = intent
        return this
    }

    open fun setBalancedMode(): PendingIntentLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        powerMode = ScanSettings2.PowerMode.BALANCED
        return this
    }

    open fun setLowLatencyMode(): PendingIntentLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        powerMode = ScanSettings2.PowerMode.LOW_LATENCY
        return this
    }

    open fun setLowPowerMode(): PendingIntentLauncher<SETTINGS_TYPE, PACKET_TYPE, LAUNCHER>
    {
        powerMode = ScanSettings2.PowerMode.LOW_POWER
        return this
    }

    override fun start(): Stoppable
    {
        // Without an intent, no scan is started and an anonymous Stoppable relying on the
        // interface's defaults is returned.
        return pendingIntent?.let { useCase.startScan(it, settingsFactory(this as LAUNCHER)) }
               ?: object : Stoppable {}
    }
}
