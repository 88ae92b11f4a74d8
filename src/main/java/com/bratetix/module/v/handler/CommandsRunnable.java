/*
 * Polls the pending-request map it shares with RequestHandler on a background thread. Requests
 * that have waited longer than the timeout are resent, and once their retry count is spent they
 * are dropped with a TIMEOUT_EXPIRED event. Each pass is followed by a 500 ms sleep, and the loop
 * repeats until stop() clears the running flag.
 */
package com.bratetix.module.v.handler;

import android.util.Log;

import com.bratetix.module.request.PendingRequest;
import com.bratetix.module.request.RequestTimer;
import com.bratetix.vipcomelit.VipComelitSession;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandsRunnable implements Runnable {

    /**
     * With a retry count of 3, a request is resent at about 4, 8 and 12 seconds and reported as
     * expired at about 16 seconds. Each step may run up to one 500 ms sleep late.
     */
    private static int timeoutMillis = 4000;
    private VipComelitSession client;
    /**
     * The flag is volatile so that a stop() call from another thread is seen within one pass or
     * sleep.
     */
    private volatile boolean isRunning;
    private ConcurrentHashMap<Integer, PendingRequest> pendingRequests;

    public CommandsRunnable(ConcurrentHashMap<Integer, PendingRequest> pendingRequests, VipComelitSession client) {
        this.pendingRequests = pendingRequests;
        this.client = client;
        this.isRunning = true;
    }

    public void stop() {
        isRunning = false;
    }

    @Override
    public void run() {
        Log.i("COMMAND-RUN", "CommandsRunnable started");
        Iterator<Map.Entry<Integer, PendingRequest>> it;
        Map.Entry<Integer, PendingRequest> entry;
        PendingRequest eReq;

        while (isRunning) {
            // The ConcurrentHashMap iterator tolerates the sender and the reply handler adding or
            // removing entries while this loop walks it.
            it = pendingRequests.entrySet().iterator();

            while (it.hasNext() && isRunning) {
                entry = it.next();
                eReq = entry.getValue();
                if ((System.currentTimeMillis() - eReq.getTimestamp()) > timeoutMillis) {

                    // resend while retries remain, otherwise drop and report the timeout
                    if (eReq.getTimeout() > 0) {
                        client.sendViperOnChannel(
                                eReq.getSession().getChannelId(),
                                eReq.getSession().getConnection().getId(),
                                eReq.getSession().toJson());

                        // Each resend waits the full timeout again.
                        eReq.setTimeout(eReq.getTimeout() - 1);
                        eReq.setTimestamp(System.currentTimeMillis());

                    } else {

                        // The two-argument remove succeeds only if this exact entry is still
                        // mapped, so no timeout is posted for a request whose reply was matched in
                        // the meantime.
                        if (pendingRequests.remove(entry.getKey(), eReq)) {
                            client.getEventHub().post(new RequestTimer(RequestTimer.TimeoutReason.TIMEOUT_EXPIRED, eReq.getSession()));
                        }
                    }
                }
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("COMMAND-RUN", "CommandsRunnable exit");
    }
}
