/*
 * Runs the beacon scan path end to end. Location beacons are placed at set distances and
 * advertise, and a scan started from ScanningPlugin's default trigger adds every packet it
 * receives to the packets list. The setup enables the Bluetooth adapter and clears the scan
 * singleton, so each test builds its scan graph again. The tests check the count and uuid of the
 * packets, the distance worked out from the last one, and that a removed beacon sends nothing
 * more.
 */
package app.scan

import android.bluetooth.BluetoothAdapter
import app.bluetooth.inject.ScanComponentHolder
import app.bluetooth.scan.IbeaconPacket
import app.di.injector.ScanningPlugin
import app.proximity.zones.distance.FsplDistanceCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.beacons.LocationBeacons

@RunWith(RobolectricTestRunner::class)
class BeaconScanTest {

    /**
     * Both ids are 32 hex digits. The second one is used only to show that other beacons keep
     * advertising.
     */
    private val door = "0A1B2C3D4E5F60718293A4B5C6D7E8F9"
    private val other = "11111111111111111111111111111111"
    private val beacons = LocationBeacons()
    /**
     * Filled by the onPacket callback and read after stop. A test may clear it partway to count
     * only later rounds.
     */
    private val packets = mutableListOf<IbeaconPacket>()

    @Before
    fun bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The scan graph is a process-wide singleton; each test has a new application and adapter.
        ScanComponentHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Any scan error throws an AssertionError from the callback, which fails the test.
     */
    private fun startScan() = ScanningPlugin(RuntimeEnvironment.getApplication()).getDefaultTrigger()
        .ibeaconBuilder.withRssi()
        .onPacket { packets.add(it) }
        .onError { throw AssertionError(it) }
        .start()

    @Test
    fun locationPacketIsRecognisedParsedAndRanged() {
        beacons.place(door, 2.0)
        val scan = startScan()
        // One placed beacon and five rounds of advertising give exactly five packets, as asserted
        // below.
        repeat(5) { beacons.advertise() }
        scan.stop()

        assertEquals(5, packets.size)
        val last = packets.last()
        assertEquals(door, last.uuid)
        // The txPower and minor fields of the packet go into the calculator. The result has to
        // land within 0.3 m of the 2.0 m placement.
        val metres = FsplDistanceCalculator().calculateDistance(last.txPower, last.minor)
        assertEquals(2.0, metres, 0.3)
    }

    @Test
    fun beaconThatGoesAwayIsDropped() {
        beacons.place(door, 1.0).place(other, 3.0)
        val scan = startScan()
        beacons.advertise()
        beacons.remove(door)
        // The list is cleared after the door beacon is removed, so only packets from the second
        // round are checked.
        packets.clear()
        beacons.advertise()
        scan.stop()

        assertTrue(packets.isNotEmpty())
        assertTrue(packets.none { it.uuid == door })
        // Once the scan has stopped, advertise is expected to report zero, even with the other
        // beacon still placed.
        assertEquals(0, beacons.advertise())
    }
}
