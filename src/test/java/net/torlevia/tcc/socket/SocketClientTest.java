package net.torlevia.tcc.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devicesocket.DeviceSocketServer;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    private static final String TOPIC = "/topic/condo-units/7/deviceType/AIRCON";

    private DeviceSocketServer server;
    private final List<Integer> states = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private SocketClient client;

    @Before
    public void setUp() throws Exception {
        server = DeviceSocketServer.start();
        System.setProperty("tcc.socket.url", server.url());
        client = new SocketClient("wss://ws.condo.example/api/deviceSocket", null, false,
                states::add, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        server.stop();
        System.clearProperty("tcc.socket.url");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void subscribedScreenGetsDeviceUpdatesUntilItUnsubscribes() throws Exception {
        client.connect();
        client.sendRequest(new PendingRequest("sub-AIRCON", TOPIC, new RecordListener() {
            @Override
            public void onRecord(Map<String, String> properties, String body) {
                bodies.add(properties.get("subscription") + " " + body);
            }
        }));
        await(() -> server.subscriberCount(TOPIC) == 1);
        assertEquals(List.of(SocketClient.STATE_CONNECTING, SocketClient.STATE_CONNECTED), states);

        server.publishDevice(7, "AIRCON", "{\"id\":3,\"status\":\"on\"}");
        await(() -> bodies.size() == 1);
        assertEquals("sub-AIRCON {\"id\":3,\"status\":\"on\"}", bodies.get(0));

        client.unsubscribe("sub-AIRCON");
        await(() -> server.subscriberCount(TOPIC) == 0);
        assertEquals(0, server.publishDevice(7, "AIRCON", "{\"id\":3}"));
    }

    @Test
    public void aLostServerIsReportedSoTheHostReconnects() throws Exception {
        client.connect();
        await(() -> states.contains(SocketClient.STATE_CONNECTED));
        server.stop();
        await(() -> states.contains(SocketClient.STATE_FAILED) || states.contains(SocketClient.STATE_CLOSED));
    }
}
