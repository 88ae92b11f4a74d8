/*
 * Chain step that authenticates with the device over the UAUT channel. process registers the step
 * on the event bus and opens the channel. Once the channel is usable, sendAuthRequest sends an
 * access request with the stored token, or an activation request with the user name when no token
 * is stored. A successful activation saves the returned token and then sends an access request,
 * and that request's ack decides whether the step proceeds or fails. On failure, a selected system
 * that never received a token or user name is deleted.
 */
package com.bratetix.module.chain;

import android.util.Log;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.database.model.DatabaseSettings;
import com.bratetix.module.request.KeyPair;
import com.bratetix.module.response.AckResponse;
import com.bratetix.module.response.LoginResponse;
import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.v.request.AccessRequest;
import com.bratetix.module.v.request.Request;
import com.bratetix.module.v.request.UserActivationRequest;
import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

import app.gateway.EventHub;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthStep extends ChainStep {

    /**
     * User name sent for activation and saved in the url field once activation succeeds.
     */
    private final String userName;
    private DatabaseSettings userData;

    public AuthStep(int requestId,
                    VipDatabase session,
                    RequestHandler sender,
                    EventHub dispatcher,
                    String userName)
    {
        super(requestId, session, sender, dispatcher);
        this.userName = userName;
    }

    @Override
    protected void fail(StepResult result) {
        // Reloaded so the check below sees anything activation has saved. A system whose url and
        // password are both null or empty, meaning activation never succeeded, is removed before
        // the failure is posted.
        this.userData = this.session.loadSelectedVipSystem();
        if (userData != null)
        {
            if (userData.getUrl() == null || userData.getUrl().isEmpty()){
                if (userData.getPassword() == null || userData.getPassword().isEmpty())
                    this.session.deleteGlobalSystem(this.session.getSelectedGlobalId());
            }
        }
        super.fail(result);
    }


    @Override
    public void process() {
        super.process();
        int resPending = this.sender.requestOpen(requestId, ConfigSource.UAUT);
        // otherwise wait for handleViperOpenChannelResponse
        if(resPending == 0) {
            sendAuthRequest();
        }
    }

    protected void sendAuthRequest() {
        this.userData = this.session.loadSelectedVipSystem();
        // With no selected system nothing is sent, and the step stays registered until another
        // event ends it.
        if(this.userData != null) {
            String token = userData.getPassword();

            Request accessRequest;
            if(token != null && !token.equalsIgnoreCase("")) {
                accessRequest =
                        new AccessRequest(requestId, ConfigSource.UAUT, token);
                Log.i("usertoken", "access request with stored token");

            } else {
                accessRequest =
                        new UserActivationRequest(requestId, ConfigSource.UAUT, this.userName);
                Log.i("usertoken", this.userName);

            }
            sender.send(accessRequest);
        }
    }




    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleUauthResponse(final AckResponse ackResponse) {
        // Other acks reach this method on the same bus, such as the push-info ack that PushStep
        // waits for, and are ignored here.
        if(ackResponse.getConnection().getType().equalsIgnoreCase("access")) {
            if (ackResponse.getResponseCode() == 200) {
                proceed();
            } else {
                fail(StepResult.CHAIN_AUTH_ERROR);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleViperActUsrResponse(final LoginResponse loginResponse) {
        if (loginResponse.getResponseCode() == 200){
            // The token goes into the password field, which sendAuthRequest reads next time, and
            // the user name into the url field, which keeps fail from deleting this system. The
            // ack of the access request sent below then comes back through handleUauthResponse.
            this.userData.setPassword(loginResponse.getToken());
            this.userData.setUrl(this.userName);
            this.session.updateVipSystem(userData);
            sender.send(new AccessRequest(requestId, ConfigSource.UAUT, loginResponse.getToken()));
        }
        else
            fail(StepResult.CHAIN_AUTH_ERROR);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleViperOpenChannelResponse(final KeyPair keyPair) {
        // Channel events for the other steps' channels are skipped.
        if(keyPair.getKey()== ConfigSource.UAUT) {
            if(keyPair.getSecret() == SessionNonce.OK) {
                sendAuthRequest();
            } else {
                fail(StepResult.CHAIN_ERROR);
            }
        }

    }
}
