/*
 * Chain step that fetches the configuration over the UCFG channel. process registers the step and
 * opens the channel, then sends the configuration request either at once or after a successful
 * channel event. A ConfigResult with status 200 proceeds to the next step. Any other status, or a
 * failed channel open, fails with CHAIN_ERROR.
 */
package com.bratetix.module.chain;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.request.KeyPair;
import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.v.request.GetConfigurationRequest;
import com.bratetix.module.vip.ConfigManager.ConfigResult;
import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

import app.gateway.EventHub;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigStep extends ChainStep {

    public ConfigStep(int requestId,
                      VipDatabase session,
                      RequestHandler sender,
                      EventHub dispatcher)
    {
        super(requestId, session, sender, dispatcher);
    }


    @Override
    public void process() {
        super.process();
        // requestOpen returning zero means the channel can be used now; any other value defers
        // sending until the channel event arrives.
        int resPending = this.sender.requestOpen(requestId, ConfigSource.UCFG);
        // otherwise wait for handleViperOpenChannelResponse
        if(resPending == 0) {
            sendConfigRequest();
        }
    }

    protected void sendConfigRequest() {
        GetConfigurationRequest req =
                new GetConfigurationRequest(requestId, ConfigSource.UCFG);

        sender.send(req);
    }




    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleConfigWriteNotif(final ConfigResult configResult) {
        if(configResult.getStatusCode() == 200) {
            proceed();
        } else {
            fail(StepResult.CHAIN_ERROR);
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleViperOpenChannelResponse(final KeyPair keyPair) {
        if(keyPair.getKey()== ConfigSource.UCFG) {
            if(keyPair.getSecret() == SessionNonce.OK) {
                sendConfigRequest();
            } else {
                fail(StepResult.CHAIN_ERROR);
            }
        }

    }
}
