/*
 * Drives proximity observation under Robolectric against a local ProximityCloudServer holding two
 * devices, and a LocationBeacons source on which each test places beacons. setUp enables
 * Bluetooth, resets the process-wide scan component, fixes ANDROID_ID, registers the devices and
 * publishes the cloud URL as a system property. tearDown stops the observation, then the server,
 * then clears the property. Callbacks append to contexts and errors, and the tests keep
 * advertising and pumping the main looper until enough callbacks or an error arrive.
 */
package app.proximity

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.provider.Settings
import app.bluetooth.inject.ScanComponentHolder
import app.proximity.di.ProximityServiceHolder
import com.estimote.proximity_sdk.api.ProximityObserver
import com.estimote.proximity_sdk.api.ProximityObserverBuilder
import com.estimote.proximity_sdk.api.a
import com.estimote.proximity_sdk.api.d_2
import com.estimote.proximity_sdk.api.e_2
import com.estimote.proximity_sdk.internals.exception.NoContextForGivenZonesException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.beacons.LocationBeacons
import stubs.proximitycloud.ProximityCloudServer

/**
 * Observes the "nearby access" zone as ProximityController does, against the cloud stand-in and
 * the beacon stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ProximityZoneTest {

    /**
     * door is registered under the tag the zone observes, while untagged is registered under a
     * different tag.
     */
    private val door = "0A1B2C3D4E5F60718293A4B5C6D7E8F9"
    private val untagged = "11111111111111111111111111111111"
    private val beacons = LocationBeacons()
    /**
     * Every callback appends one set, so the size counts callbacks and the last entry is the
     * latest state.
     */
    private val contexts = mutableListOf<Set<e_2>>()
    private val errors = mutableListOf<Throwable>()
    private lateinit var cloud: ProximityCloudServer
    private var handler: ProximityObserver.Handler? = null

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The scan component lives as long as the process, holding the first test's Bluetooth
        // adapter; each test here has a new one.
        ScanComponentHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e1b2d4a67")
        cloud = ProximityCloudServer.start("tcc-app", "secret")
        cloud.addDevice(door, "tcc-ios-8ga", mapOf("tcc/title" to "Lobby door"))
        cloud.addDevice(untagged, "other", mapOf("tcc/title" to "Car park"))
        // This is set only after the server starts, because its URL is not known before then.
        System.setProperty(ProximityServiceHolder.CLOUD_URL_PROPERTY, cloud.url())
    }

    @After
    fun tearDown() {
        // The handler is null when a test failed before observing, and the safe call skips
        // stopping in that case.
        handler?.stop()
        cloud.stop()
        System.clearProperty(ProximityServiceHolder.CLOUD_URL_PROPERTY)
    }

    private fun observe() {
        val observer = ProximityObserverBuilder(RuntimeEnvironment.getApplication(), a("tcc-app", "secret"))
            .onError { errors.add(it) }
            .withLowLatencyPowerMode()
            .build()
        val zone = d_2().a("tcc-ios-8ga").a()
        zone.b { contexts.add(it) }
        // The handler is kept so tearDown can stop the observation.
        handler = observer.startObserving(zone.a())
    }

    /** Advertises until the zone's callbacks have run [count] times (the scan starts off the main thread). */
    private fun advertiseUntil(count: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        // The loop stops early on an error, so the assertions below report it instead of waiting
        // out the 20 seconds.
        while (contexts.size < count && errors.isEmpty() && System.currentTimeMillis() < deadline) {
            beacons.advertise()
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(emptyList<Throwable>(), errors)
        // Checking the exact count means an extra callback fails the test as well as a missing
        // one.
        assertEquals(count, contexts.size)
    }

    @Test
    fun nearTaggedBeaconEntersWithAttachmentsAndMovingAwayExits() {
        beacons.place(door, 0.3).place(untagged, 0.3)
        observe()
        advertiseUntil(1)
        // single() fails unless exactly one context is present, so the untagged beacon at the same
        // distance must not appear.
        val inside = contexts.last().single()
        assertEquals(door, inside.a())
        assertEquals("tcc-ios-8ga", inside.tag)
        assertEquals("Lobby door", inside.b()["tcc/title"])

        // Moving the door beacon to 8.0 must produce a second callback whose set is empty.
        beacons.place(door, 8.0)
        advertiseUntil(2)
        assertTrue(contexts.last().isEmpty())
    }

    @Test
    fun beaconOnTheBorderDoesNotEnter() {
        beacons.place(door, 1.4)
        observe()
        var delivered = 0
        val deadline = System.currentTimeMillis() + 20_000
        while (delivered < 30 && System.currentTimeMillis() < deadline) {
            // Sums what each advertise call returns, until the total reaches at least 30.
            delivered += beacons.advertise()
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Requiring at least 30 shows that scanning really happened, so an empty contexts list is
        // meaningful. The message shows the count and any errors.
        assertTrue("delivered $delivered, errors $errors", delivered >= 30)
        assertEquals(emptyList<Set<e_2>>(), contexts)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun tagWithoutDevicesIsReported() {
        val observer = ProximityObserverBuilder(RuntimeEnvironment.getApplication(), a("tcc-app", "secret"))
            .onError { errors.add(it) }
            .build()
        handler = observer.startObserving(d_2().a("no-such-tag").a().a())
        val deadline = System.currentTimeMillis() + 20_000
        while (errors.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Observing a tag with no registered devices must yield exactly one error through onError,
        // of type NoContextForGivenZonesException.
        assertTrue(errors.single() is NoContextForGivenZonesException)
    }
}
