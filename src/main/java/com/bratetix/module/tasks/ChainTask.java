/*
 * Runs a four-step chain (info, auth, config, push) on the caller's thread and blocks up to 15
 * seconds for the chain's outcome, which arrives as a StepResult event on the event hub. call()
 * subscribes to the hub, starts the request handler and config manager, links the steps and starts
 * the first one. It then waits on a one-count latch that handleChainRes opens. On every path the
 * four steps are released and the subscription is removed before returning.
 */
package com.bratetix.module.tasks;

import android.content.Context;
import android.util.Log;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.vip.ConfigManager;
import com.bratetix.module.chain.AuthStep;
import com.bratetix.module.chain.ChainStep;
import com.bratetix.module.chain.ConfigStep;
import com.bratetix.module.chain.InfoStep;
import com.bratetix.module.chain.PushStep;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.gateway.EventHub;

public class ChainTask implements Callable<ChainStep.StepResult> {
    private Context context;
    private int connectionType;
    private VipDatabase connectionData;
    private ConfigManager unitManager;
    private RequestHandler mediaHandler;
    private EventHub taskListener;
    private CountDownLatch ready;
    private String address;
    private ChainStep.StepResult result;

    public ChainTask(int connectionType, VipDatabase connectionData, RequestHandler mediaHandler, ConfigManager unitManager, EventHub taskListener, String address, Context context) {
        this.connectionType = connectionType;
        this.connectionData = connectionData;
        this.mediaHandler = mediaHandler;
        this.unitManager = unitManager;
        this.taskListener = taskListener;
        this.address = address;
        this.context = context;
        this.ready = new CountDownLatch(1);
        // Returned unchanged if no StepResult event arrives before the wait ends.
        this.result = ChainStep.StepResult.CHAIN_ERROR;
    }

    @Override
    public ChainStep.StepResult call() {
        Log.i("CHAIN-TASK", "chain task startPlayer");
        // Subscribing before info.process() ensures that a result posted quickly is not missed.
        taskListener.register(this);
        mediaHandler.start2();
        unitManager.register();

        InfoStep info = new InfoStep(connectionType, connectionData, mediaHandler, taskListener);
        ChainStep auth = new AuthStep(connectionType, connectionData, mediaHandler, taskListener, address);
        ChainStep config = new ConfigStep(connectionType, connectionData, mediaHandler, taskListener);
        ChainStep push = new PushStep(connectionType, context, connectionData, mediaHandler, taskListener);

        info.setNext(auth);
        auth.setNext(config);
        config.setNext(push);

        // Only the first step is started here; the links set above give the order info, auth,
        // config, push.
        info.process();

        try {
            // A timeout is not treated as an error here: await just returns and the stored result,
            // by default CHAIN_ERROR, is returned.
            ready.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            taskListener.unregister(this);
            Log.i("CHAIN-TASK", "chain task end");
            info.release(); auth.release(); config.release(); push.release();
            return ChainStep.StepResult.CHAIN_ERROR;
        }

        //chain result received or wait timed out, release chain and unregister
        info.release(); auth.release(); config.release(); push.release();
        taskListener.unregister(this);
        Log.i("CHAIN-TASK", "chain task end");

        return result;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleChainRes(ChainStep.StepResult result) {
        this.result = result;
        ready.countDown();
    }
}
