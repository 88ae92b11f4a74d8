/*
 * Asks the VIP unit manager to connect, then blocks up to 15 seconds for a RegistrationState event
 * on the event hub. Returns that state, or VIP_ERROR if none arrives in time.
 * handleVipUnitConnectionEvent stores the state and opens the one-count latch that call() waits
 * on.
 */
package com.bratetix.module.tasks;

import android.util.Log;

import com.bratetix.module.vip.VipUnitManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.gateway.EventHub;

public class VipUnitTask implements Callable<VipUnitManager.RegistrationState> {
    private VipUnitManager vipUnit;
    private VipUnitManager.RegistrationState result;
    private EventHub taskListener;
    private CountDownLatch ready;

    public VipUnitTask(VipUnitManager vipUnit, EventHub taskListener) {
        this.vipUnit = vipUnit;
        this.result = VipUnitManager.RegistrationState.VIP_ERROR;
        this.taskListener = taskListener;
        this.ready = new CountDownLatch(1);
    }

    @Override
    public VipUnitManager.RegistrationState call() {
        // Subscribing before connect() ensures that a registration state posted immediately is
        // still received.
        taskListener.register(this);
        Log.i("TASK-VIP-UNIT", "create vip unit");
        vipUnit.connect();

        try {
            ready.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("TASK-VIP-UNIT", "vip unit creation timed out, exit with error");
        }

        taskListener.unregister(this);

        return result;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipUnitConnectionEvent(VipUnitManager.RegistrationState state) {
        // Any state posted before unsubscribe overwrites result, including after the latch has
        // already opened.
        result = state;
        ready.countDown();
    }
}
