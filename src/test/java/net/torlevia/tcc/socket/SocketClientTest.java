/*
 * Checks that SocketClient reports losing its server. It connects to a local device socket server,
 * the server is then stopped, and the client must report a failed or closed state. Each state
 * change is recorded in order through the callback passed to the client.
 */
package net.torlevia.tcc.socket;

import static net.torlevia.tcc.FragmentHostTest.await;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devicesocket.DeviceSocketServer;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    private DeviceSocketServer server;
    /**
     * Filled by the client's state callback.
     */
    private final List<Integer> states = new ArrayList<>();
    private SocketClient client;

    @Before
    public void setUp() throws Exception {
        server = DeviceSocketServer.start();
        // Set before the client is created, so the client can read the local server's URL from it.
        System.setProperty("tcc.socket.url", server.url());
        client = new SocketClient("wss://ws.condo.example/api/deviceSocket", null, false,
                states::add, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects before the server stops, and clears the property so later tests do not see
        // it.
        client.disconnect();
        server.stop();
        System.clearProperty("tcc.socket.url");
    }

    @Test
    public void aLostServerIsReportedSoTheHostReconnects() throws Exception {
        client.connect();
        await(() -> states.contains(SocketClient.STATE_CONNECTED));
        server.stop();
        // Either state counts, since a lost server may surface as a failure or as a closed
        // connection.
        await(() -> states.contains(SocketClient.STATE_FAILED) || states.contains(SocketClient.STATE_CLOSED));
    }
}
