/*
 * Keeps the stored device configuration in step with the server. A user-configuration change
 * notification sends a new GetConfigurationRequest (source UCFG) through the request handler. Each
 * ConfigResponse with code 200 replaces every stored category, and a ConfigResult carrying the
 * response code is posted for every response. The constructor does not subscribe, so register must
 * be called before any of these events arrive.
 */
package com.bratetix.module.vip;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.notification3.Notification2;
import com.bratetix.module.v.request.GetConfigurationRequest;
import com.bratetix.module.response.ConfigResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;

import app.gateway.EventHub;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigManager {

    private RequestHandler configStore;
    private VipDatabase settings;
    private EventHub eventBus;

    public ConfigManager(RequestHandler configStore, VipDatabase settings, EventHub eventBus) {
        this.settings = settings;
        this.configStore = configStore;
        this.eventBus = eventBus;
    }

    public void register() {
        eventBus.register(this);
    }

    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Handles change in configuration from a remote server
     *
     * @param cfgResponse the new config fetched from remote
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void handleConfigResponse(ConfigResponse cfgResponse) {
        // Any code other than 200 leaves the stored data untouched but still posts a ConfigResult.
        // The method is synchronized because ASYNC delivery may run two responses on separate
        // threads, and their delete and save phases must not interleave.
        if (cfgResponse.getResponseCode() == 200) {
            // Every category is cleared before any is saved, so readers running at the same time
            // can see an empty configuration until the saves finish.
            settings.deleteActuators();
            settings.deleteAdditionalActuators();
            settings.deleteCps();
            settings.deleteExternalUnits();
            settings.deleteInternalUnits();
            settings.deleteOpendoors();
            settings.deleteOpendoorActions();
            settings.deletePalips();
            settings.deleteRtspCameras();
            settings.deleteConnectionData();

            settings.saveActuators(cfgResponse.getActuators());
            settings.saveAdditionalActuator(cfgResponse.getAdditionalActuator());
            settings.saveCps(cfgResponse.getSwitchboards());
            settings.saveExternalUnits(cfgResponse.getEntrances());
            settings.saveInternalUnits(cfgResponse.getApartments());
            settings.saveOpendoors(cfgResponse.getOpenDoors());
            settings.saveOpendoorActions(cfgResponse.getOpenDoorActions());
            settings.savePalips(cfgResponse.getCameras());
            settings.saveRtspCameras(cfgResponse.getRtspCameras());
            settings.saveConnectionData(cfgResponse.getViperConfig());
        }

        ConfigResult result = new ConfigResult(cfgResponse.getResponseCode());
        eventBus.post(result);
    }

    /**
     * Handles updates in user configuration by requesting it again
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleUserCfgChangedNotif(Notification2 notification) {
        // Always asks for the user configuration, using the protocol version from the
        // notification. Stored data only changes once a ConfigResponse reaches
        // handleConfigResponse.
        ConfigSource configSource = ConfigSource.UCFG;

        GetConfigurationRequest request = new GetConfigurationRequest(notification.getProtocolVersion(),
                configSource);

        configStore.send(request);
    }

    /**
     * Signals that a configuration response was handled, carrying its response code
     */
    public class ConfigResult {

        /**
         * The response code that was handled; 200 is the only value for which the stored data was
         * replaced.
         */
        private int statusCode;

        public ConfigResult(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

    }

}
