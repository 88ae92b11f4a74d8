/*
 * Asks the RTSP unit manager to connect, then blocks up to 15 seconds for an RtspEvent posted on
 * the event hub. Returns the event received, or ERROR if none arrives in time.
 * handleRtspUnitConnectionEvent stores the event and opens the one-count latch that call() waits
 * on.
 */
package com.bratetix.module.tasks;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.bratetix.module.vip.RtspUnitManager;
import app.gateway.EventHub;

public class RtspUnitTask implements Callable<RtspUnitManager.RtspEvent> {
    private RtspUnitManager rtspUnit;
    private RtspUnitManager.RtspEvent result;
    private EventHub taskListener;
    private CountDownLatch ready;

    public RtspUnitTask(RtspUnitManager rtspUnit, EventHub taskListener) {
        this.rtspUnit = rtspUnit;
        this.result = RtspUnitManager.RtspEvent.ERROR;
        this.taskListener = taskListener;
        this.ready = new CountDownLatch(1);
    }

    @Override
    public RtspUnitManager.RtspEvent call() {
        // Subscribes before connecting so that an event posted straight away is still received.
        taskListener.register(this);
        Log.i("TASK-RTSP-UNIT", "create rtsp unit ");
        rtspUnit.connect(4);

        try {
            ready.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("TASK-RTSP-UNIT", "rtsp unit creation timed out, exit with error");
        }

        taskListener.unregister(this);

        return result;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleRtspUnitConnectionEvent(RtspUnitManager.RtspEvent event) {
        // A second event before unsubscribe overwrites result, although the latch is already open.
        result = event;
        ready.countDown();
    }
}
