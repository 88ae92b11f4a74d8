/*
 * Chain step that registers the app for push notifications over the PUSH channel. Once the channel
 * is open it sends a PushInfoRequest built from the stored Firebase token, the package name, the
 * connection's user and display names and the selected global id. A push-info ack with code 200
 * proceeds. Any other code, or a failed channel open, fails with CHAIN_ERROR.
 */
package com.bratetix.module.chain;

import android.content.Context;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.request.KeyPair;
import com.bratetix.module.response.AckResponse;
import com.bratetix.module.session.SessionData;
import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.v.request.PushInfoRequest;
import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

import app.gateway.EventHub;
import app.net.util.PreferenceContext;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PushStep extends ChainStep {

    /**
     * Read again from preferences each time a request is built, with an empty default when the
     * preference is absent.
     */
    private String firebaseToken;
    private Context context;

    public PushStep(int requestId,
                    Context context,
                    VipDatabase session,
                    RequestHandler sender,
                    EventHub dispatcher)
    {
        super(requestId, session, sender, dispatcher);
        this.context = context;
    }


    @Override
    public void process() {
        super.process();
        int resPending = this.sender.requestOpen(requestId, ConfigSource.PUSH);
        // otherwise wait for handleViperOpenChannelResponse
        if(resPending == 0) {
            sendPushRequest();
        }
    }

    protected void sendPushRequest() {
        SessionData sessionData = session.loadConnectionData();
        // Without connection data nothing is sent, and the step waits for another event to end it.
        if(sessionData!=null) {
            this.firebaseToken = new PreferenceContext(this.context).getPreference("firebase.token", "");
            long dsn = this.session.getSelectedGlobalId();
            // A negative global id sends nothing. An id of 0 or above is sent as text, for example
            // id 7 becomes "7".
            if(dsn>-1) {
                // Concatenating with an empty string turns a null display name into the text null.
                PushInfoRequest req =
                        new PushInfoRequest(requestId, ConfigSource.PUSH, firebaseToken, context.getPackageName(), sessionData.getUserName(), ""+sessionData.getDisplayName(), dsn+"");
                sender.send(req);
            }

        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handlePushResponse(final AckResponse ackResponse) {
        // Acks of other types, such as the access ack that AuthStep handles, are ignored.
        if(ackResponse.getConnection().getType().equalsIgnoreCase("push-info")) {
            if (ackResponse.getResponseCode() == 200) {
                proceed();
            } else {
                fail(StepResult.CHAIN_ERROR);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleViperOpenChannelResponse(final KeyPair keyPair) {
        if(keyPair.getKey()== ConfigSource.PUSH) {
            if(keyPair.getSecret() == SessionNonce.OK) {
                sendPushRequest();
            } else {
                fail(StepResult.CHAIN_ERROR);
            }
        }

    }
}
