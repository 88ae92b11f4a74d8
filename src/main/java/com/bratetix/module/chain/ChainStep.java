/*
 * Base for one step of a request chain, linked to the following step through setNext. process
 * registers the step on the event bus so that its subscriber methods receive responses. proceed
 * starts the next step, or posts CHAIN_DONE after the last step, while fail posts an error result;
 * both then unregister the step.
 */
package com.bratetix.module.chain;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.request.RequestTimer;
import com.bratetix.module.v.handler.RequestHandler;

import app.gateway.EventHub;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ChainStep {

    protected VipDatabase session;
    protected RequestHandler sender;
    protected EventHub dispatcher;
    protected int requestId;
    protected ChainStep nextStep = null;

    public enum StepResult {
        CHAIN_DONE,
        CHAIN_ERROR,
        CHAIN_AUTH_ERROR
    }


    public ChainStep(int requestId,
                     VipDatabase session,
                     RequestHandler sender,
                     EventHub dispatcher) {
        this.requestId = requestId;
        this.session = session;
        this.sender = sender;
        this.dispatcher = dispatcher;
    }

    /**
     * A subclass that overrides this must call it, or the result is never posted and the step
     * stays registered.
     */
    protected void fail(StepResult result) {
        // 1. notify result
        dispatcher.post(result);
        // 2. unregister self
        dispatcher.unregister(this);
    }

    public void process() {
        this.dispatcher.register(this);
    }

    protected void proceed() {

        if(nextStep != null) {
            // The next step registers before this one unregisters, so the chain keeps a registered
            // subscriber across the hand-over.
            nextStep.process();
        } else {
            // report success
            dispatcher.post(StepResult.CHAIN_DONE);
        }
        // unregister itself
        this.dispatcher.unregister(this);
    }

    public void setNext(ChainStep nextStep) {
        this.nextStep = nextStep;
    }

    public void release() {
        this.dispatcher.unregister(this);
    }




    @Subscribe(threadMode=ThreadMode.ASYNC)
    public void handleCommandSendErrorResponse(final RequestTimer requestTimer) {
        fail(StepResult.CHAIN_ERROR);
    }



}
