/*
 * Chain step that queries device info over the INFO channel and stores it in the selected VIP
 * system record. Once the channel is open it sends a ServerInfoRequest. A 200 reply updates the
 * selected system's settings or inserts new ones, first creating a global system when none is
 * selected, and then the step proceeds. Any other reply code, or a failed channel open, fails with
 * CHAIN_ERROR.
 */
package com.bratetix.module.chain;

import android.util.Log;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.database.model.DatabaseRecord;
import com.bratetix.module.database.model.DatabaseSettings;
import com.bratetix.module.request.KeyPair;
import com.bratetix.module.response.DeviceInfoResponse;
import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.v.request.ServerInfoRequest;
import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.gateway.EventHub;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfoStep extends ChainStep {

    public InfoStep(int requestId,
                    VipDatabase session,
                    RequestHandler sender,
                    EventHub dispatcher)
    {
        super(requestId, session, sender, dispatcher);
    }


    @Override
    public void process() {
        super.process();
        int resPending = this.sender.requestOpen(requestId, ConfigSource.INFO);
        // otherwise wait for handleViperOpenChannelResponse
        if(resPending == 0) {
            sendInfoRequest();
        }
    }

    protected void sendInfoRequest() {
        ServerInfoRequest req =
                new ServerInfoRequest(requestId, ConfigSource.INFO);

        sender.send(req);
    }



    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleInfoResponse(final DeviceInfoResponse deviceInfoResponse) {
        if (deviceInfoResponse.getResponseCode() == 200) {
            DatabaseSettings settings;
            // Stays false unless settings were loaded from the database, and it selects insert or
            // update below.
            boolean isUpdate = false;

            if (this.session.hasSelectedGlobalSystem()) {

                settings = this.session.loadSelectedVipSystem();
                if(settings == null) {
                    settings = new DatabaseSettings();
                    // New settings get a salt of VIP_ followed by today's date in yyyy-MM-dd form.
                    settings.setSalt("VIP_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                }
                else isUpdate = true;

            } else {
                // create global first
                DatabaseRecord sys =
                        new DatabaseRecord("GLOBAL_SYS_"+new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                // The new global record is named GLOBAL_SYS_ plus the date in the same form, and
                // it is inserted before the settings that are written below.
                session.insertGlobalSystem(sys);

                settings = new DatabaseSettings();
                settings.setSalt("VIP_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

            }

            // The reported model is stored in the token field and the reported version in the
            // username field.
            settings.setToken(deviceInfoResponse.getModel());
            settings.setUsername(deviceInfoResponse.getVersion());

            if(isUpdate) {
                this.session.updateVipSystem(settings);
            } else {
                this.session.insertVipSystem(settings);
                Log.d("","");
            }

            proceed();
        } else {
            fail(StepResult.CHAIN_ERROR);
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleViperOpenChannelResponse(final KeyPair keyPair) {
        // Skips channel events meant for other steps.
        if(keyPair.getKey()== ConfigSource.INFO) {
            if(keyPair.getSecret() == SessionNonce.OK) {
                sendInfoRequest();
            } else {
                fail(StepResult.CHAIN_ERROR);
            }
        }

    }

}
