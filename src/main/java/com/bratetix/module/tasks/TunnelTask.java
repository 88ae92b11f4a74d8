/*
 * Opens a connection for a session by trying a local connection first, then a remote server, then
 * a peer-to-peer broker. It stops at the first attempt that returns a non-negative value. The
 * local and remote attempts return createViperSystem's value directly. The p2p attempt also
 * subscribes to the session's event hub and waits up to 15 seconds for a ConnectionEvent, and
 * keeps its value only if P2P_CONNECTION_READY arrives. call() returns -1 when session data is
 * missing or every attempt fails.
 */
package com.bratetix.module.tasks;

import android.content.Context;
import android.util.Log;

import com.bratetix.module.session.SessionData;
import com.bratetix.module.network.NetworkChecker;
import com.bratetix.module.utils.DeviceTypeUtils;
import com.bratetix.module.utils.SystemUtils;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.events.connection.ConnectionEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TunnelTask implements Callable<Integer> {
    private NetworkChecker networkChecker;
    private SessionData sessionData;
    private VipComelitSession vipSession;
    private Context context;
    private TunnelState state;
    private CountDownLatch ready;

    public TunnelTask(SessionData sessionData, VipComelitSession vipSession, NetworkChecker networkChecker, Context context) {
        this.sessionData = sessionData;
        this.vipSession = vipSession;
        this.networkChecker = networkChecker;
        this.context = context;
        // Starts as ERROR and is changed only by handleConnectionEvent during the p2p wait.
        this.state = TunnelState.ERROR;
    }

    /**
     * For example, local gives -1 because there is no host, and remote returns 5; p2p is then
     * skipped and 5 is returned.
     */
    private int connect() {
        Log.i("TASK-TUNNEL", "valid connection data, try to connect");

        int simulator = tryLocalConnection();
        if (simulator < 0) simulator = tryRemoteConnection();
        if (simulator < 0) simulator = tryP2pConnection();

        return simulator;
    }

    private int tryLocalConnection() {
        int result = -1;
        // A null or empty host, or no local network, returns -1 without calling the session.
        if (sessionData.getHost() != null && !sessionData.getHost().equalsIgnoreCase("") && networkChecker.isLocalNetworkAvailable()) {
            Log.i("TASK-TUNNEL", "try local connection");

            result = vipSession.createViperSystem(sessionData.getHost(), sessionData.getPort(), sessionData.getBackupPort(), 2);
        }

        return result;
    }

    private int tryRemoteConnection() {
        int result = -1;
        // Same rule as the local attempt, but it uses the server name and requires any network
        // rather than the local network.
        if (sessionData.getServerName() != null && !sessionData.getServerName().equalsIgnoreCase("") && networkChecker.isNetworkAvailable()) {
            Log.i("TASK-TUNNEL", "try remote connection");

            result = vipSession.createViperSystem(sessionData.getServerName(), sessionData.getRemoteTcpPort(), sessionData.getRemoteUdpPort(), 3);
        }

        return result;
    }

    private int tryP2pConnection() {
        int result = -1;
        if (DeviceTypeUtils.isConnectionDataValid(sessionData) && networkChecker.isNetworkAvailable()) {
            Log.i("TASK-TUNNEL", "try p2p connection");

            String caPath = null;
            // With call id "A" and display name "B", the private channel is "A/B", the public
            // channel is "A/0/B" and the ping topic is "A/B/0".
            String p2pPrivateChannel = sessionData.getCallId() + "/" + sessionData.getDisplayName();
            String p2pPublicChannel = sessionData.getCallId() + "/0/" + sessionData.getDisplayName();
            String p2pPingCmdTopic = sessionData.getCallId() + "/" + sessionData.getDisplayName() + "/0";

            // secure broker connections need the CA certificate
            if (sessionData.getLocale().startsWith("tls://") || sessionData.getLocale().startsWith("ssl://")) {
                caPath = SystemUtils.copyCertificate("ca.crt", context);
            }

            // A fresh latch is made before subscribing, so the event handler never counts down a
            // latch that an earlier attempt already used.
            ready = new CountDownLatch(1);
            vipSession.getEventHub().register(this);

            // Uses the first character of the device id and the first two URLs; getUrls() must
            // hold at least two entries, or get(1) throws IndexOutOfBoundsException.
            result = vipSession.createViperP2pSystem(sessionData.getDeviceId().charAt(0), p2pPrivateChannel, p2pPublicChannel, (String) sessionData.getUrls().get(0), (String) sessionData.getUrls().get(1), "", "", sessionData.getToken(), sessionData.getLocale(), p2pPingCmdTopic, "99-bWYyMzVtZjAwb25xYQ==", "", 0, caPath, 0);

            try {
                // The timeout result is ignored; only the state set by the event decides success.
                ready.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e1) {
                Log.i("TASK-TUNNEL", "p2p connection timed out, exit with error");
            }

            vipSession.getEventHub().unregister(this);
            // Unless the tunnel was reported open, -1 is returned even if createViperP2pSystem
            // returned a non-negative value.
            if (state == TunnelState.TUNNEL_OPENED)
                return result;
        }

        return -1;
    }


    @Override
    public Integer call() {
        Log.i("TASK-TUNNEL", "startPlayer viper tunnel task");

        if (sessionData == null) {
            Log.i("TASK-TUNNEL", "invalid connection data, exit with error");
            return -1;
        }

        return connect();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleConnectionEvent(ConnectionEvent event) {
        // Event types other than these two leave state unchanged but still open the latch, so the
        // wait ends with state still ERROR.
        switch (event.getType()) {
            case P2P_CONNECTION_READY:
                state = TunnelState.TUNNEL_OPENED;
                break;
            case CONNECTION_ERROR:
                state = TunnelState.ERROR;
                break;
        }

        ready.countDown();
    }

    private enum TunnelState {
        TUNNEL_OPENED,
        ERROR;
    }
}
