/*
 * Checks that MainActivity, used only through its FragmentCallback interface, acts on what a
 * fragment asks of it: header title and buttons, starting the help and portal screens, and live
 * device updates through a socket subscription. Also holds the helpers CondoJobsTest relies on:
 * await and awaitInTime run the main looper until a condition holds or time runs out, and firstRow
 * lays out a list so its first row can be reached.
 */
package net.torlevia.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.torlevia.tcc.socket.PendingRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devicesocket.DeviceSocketServer;

/** What fragments ask of their host through FragmentCallback reaches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostTest {

    @Rule
    public final AppHost host = new AppHost();

    private MainActivity activity;
    /**
     * The same activity seen through the interface, so the tests call only what fragments can
     * call.
     */
    private FragmentCallback callback;

    @Before
    public void setUp() {
        activity = AppHost.start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        callback = activity;
    }

    @Test
    public void headerFollowsTheScreen() {
        // A sub-page's onResume sequence, as ConciergeFragment makes it.
        callback.setNavigationVisible(true);
        callback.setTitle("Concierge");
        callback.setBackVisible(true);

        assertEquals("Concierge", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivBack).getVisibility());

        // Hiding the back arrow makes it INVISIBLE, not GONE.
        callback.setBackVisible(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivBack).getVisibility());
    }

    @Test
    public void helpPagesAndPortalFormsOpenTheirScreens() {
        // Each getNextStartedActivity call takes the next started intent in turn, so the second
        // call below gets the portal's.
        callback.openHelp("Help", "https://help.example/aircon");
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("Help", help.getStringExtra(WebViewActivity.ARG_TITLE));
        assertEquals("https://help.example/aircon", help.getStringExtra(WebViewActivity.ARG_URL));

        callback.openSmartLives("https://portal.example/front/serving-requests/add");
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartLivesActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("https://portal.example/front/serving-requests/add",
                portal.getStringExtra(SmartLivesActivity.ARG_URL));
    }

    /** Runs the main looper until condition holds (5 s at most), for work done on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 5000 ms of real time; each round idles the main looper and sleeps 10 ms
        // so work on other threads can post its results.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs whatever the last posted results started before the condition is
        // asserted, so a timeout fails the test here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper, its clock following real time, until condition holds (10 s at most). */
    public static void awaitInTime(BooleanSupplier condition) throws InterruptedException {
        // Unlike await, each round moves the looper's clock forward 20 ms while 20 ms of real time
        // pass, so delayed posts run at about their due time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // No final idle here: the condition is asserted as it is when the loop ends.
        assertTrue(condition.getAsBoolean());
    }

    /** The first row of a list (null while it has none), laid out as the screen shows it. */
    public static View firstRow(RecyclerView list) {
        // Measure specs of 0 are UNSPECIFIED, and the fixed 1000×2000 layout lets the list bind
        // its visible rows; without a layout there are no view holders to find.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? null : row.itemView;
    }

    @Test
    public void deviceScreensGetLiveUpdatesThroughTheHost() throws Exception {
        DeviceSocketServer server = DeviceSocketServer.start();
        // The property is set before subscribing, so the connection goes to this server.
        System.setProperty("tcc.socket.url", server.url());
        try {
            String topic = "/topic/condo-units/7/deviceType/LOCK";
            List<String> bodies = new ArrayList<>();
            // The listener keeps every message body in order, so the test can count what has
            // arrived.
            PendingRequest request = new PendingRequest("sub-LOCK", topic, (properties, body) -> bodies.add(body));

            callback.subscribe(request);
            // The subscription is made asynchronously, so the test waits until the server sees one
            // subscriber before it publishes.
            await(() -> server.subscriberCount(topic) == 1);
            server.publishDevice(7, "LOCK", "{\"id\":12}");
            await(() -> bodies.size() == 1);
            assertEquals("{\"id\":12}", bodies.get(0));

            // After unsubscribing, the server must have no subscriber left on the topic.
            callback.unsubscribe(request);
            await(() -> server.subscriberCount(topic) == 0);
        } finally {
            // In finally, so the server is stopped and the property cleared even if an assertion
            // fails.
            server.stop();
            System.clearProperty("tcc.socket.url");
        }
    }
}
