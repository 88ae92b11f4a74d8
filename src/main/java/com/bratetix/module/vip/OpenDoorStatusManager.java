/*
 * Mirrors door status reports into the database. The constructor registers on the hub at once, and
 * each ReceivedStatusEvent updates the external unit addressed by its owner with the status enum's
 * name. The systemId and lineId arguments are not kept. Delivery is ASYNC, so updates run off the
 * posting thread.
 */
package com.bratetix.module.vip;

import android.util.Log;

import com.bratetix.module.database.VipDatabase;
import com.bratetix.vipcomelit.events.status.ReceivedStatusEvent;

import app.gateway.EventHub;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OpenDoorStatusManager {

    private EventHub eventBus;
    private final VipDatabase repository;

    public OpenDoorStatusManager(int systemId, int lineId, VipDatabase repository, EventHub eventBus) {
        this.repository = repository;
        this.eventBus = eventBus;

        this.register();
    }

    public void register() {
        eventBus.register(this);
    }

    public void unregister() {
        eventBus.unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleOpenDoorEvent(ReceivedStatusEvent event) {
        Log.i("OpenDoorStatusManager", "received opendoor status from: "
                + event.getLogAddrOwner() + ", status: " + event.getStatus().name()
                + ", update database...");

        // The status is stored as the enum constant's name string, not its ordinal.
        repository.updateExternalUnitStatus(event.getLogAddrOwner(), event.getStatus().name());
    }

}
