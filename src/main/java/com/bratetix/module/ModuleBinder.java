/*
 * Binder handed out by the service's onBind, letting a bound client call straight into the wrapped
 * ModuleService; each method only forwards to that service's fields or methods.
 */
package com.bratetix.module;

import android.os.Binder;

import com.bratetix.module.api.DeviceEntry;
import com.bratetix.module.api.VideoController;
import com.bratetix.module.vip.CallManager;

import java.util.LinkedList;

public class ModuleBinder extends Binder {

    private ModuleService serv;

    public ModuleBinder(ModuleService service) {
        super();
        this.serv = service;
    }

    public VideoController getVipInfo() {
        return serv.getVipInfo();
    }

    public LinkedList<DeviceEntry> getLogEntries() {
        return serv.dataStore.listExternalUnits();
    }

    /**
     * Passes false, so the ringtone is not stopped here while the pending call activity is started
     * and the notification reset.
     */
    public void dismissPendingCall(){
        serv.notifyPendingCall(false);
    }

    /**
     * Returns -1 when no VIP system manager or no session exists yet, otherwise whatever the
     * session's startCall reports for the address.
     */
    public int checkVipStatus(String address) {
        int status = -1;
        if(serv.vipSystemManager != null) {
            CallManager cm = serv.vipSystemManager.getSession();
            if (cm != null) {
                status = cm.startCall(address);
            }
        }
        return status;
    }

}
