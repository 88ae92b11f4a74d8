/*
 * Holds at most one RTSP unit handle for a stream and reports the outcome as an RtspEvent on the
 * session's hub. connect creates a unit, releases any previous one, stores the new handle, sets
 * its connected-phase time and posts RTSP_CONNECTED. A negative handle instead releases any
 * existing unit and posts ERROR. disconnect stops and removes the current unit and resets the
 * handle to -1, so repeated calls only log.
 */
package com.bratetix.module.vip;

import android.util.Log;

import com.bratetix.module.utils.Bounds;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.model.call.CallPhase;

public class RtspUnitManager {

    protected int streamId;

    // -1 means no RTSP unit is connected
    private int rtspHandle = -1;
    private VipComelitSession vipService;
    private Bounds config;

    public RtspUnitManager(int streamId, VipComelitSession vipService, Bounds bounds) {
        this.streamId = streamId;
        this.vipService = vipService;
        this.config = bounds;
    }

    private void postEvent(RtspEvent event) {
        vipService.getEventHub().post(event);
    }

    public void connect(int code) {
        // The new unit is created before the old one is released, so disconnect below acts on the
        // previous handle. For example, with handle 3 stored and a new handle of 5, unit 3 is
        // stopped and removed and 5 is kept.
        int handle = vipService.createRtspUnit(streamId, code);

        if (handle >= 0) {
            disconnect();
            this.rtspHandle = handle;
            // The connected-phase time parameter takes the left value of the Bounds given to the
            // constructor.
            vipService.setRtspCallTimeParam(streamId, handle, CallPhase.CONNECTED.ordinal(), config.left);
            postEvent(RtspEvent.RTSP_CONNECTED);
        } else {
            disconnect();
            postEvent(RtspEvent.ERROR);
        }
    }

    public void disconnect() {
        Log.i("RtspUnitManager", "request disconnect started");

        if (rtspHandle != -1) {
            // Stop comes before remove; both are skipped when no handle is held.
            vipService.stopRtspUnit(streamId, rtspHandle);
        }

        if (rtspHandle != -1) {
            vipService.removeRtspUnit(streamId, rtspHandle);
            rtspHandle = -1;
        } else {
            Log.i("RtspUnitManager", "Rtsp unit already disconnected");
        }

        Log.i("RtspUnitManager", "request disconnect completed");
    }

    public int getHandle() {
        return rtspHandle;
    }

    public enum RtspEvent {
        RTSP_CONNECTED,
        ERROR;
    }

}
