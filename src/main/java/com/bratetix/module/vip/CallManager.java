/*
 * Links the VIP session's call events to call presenters, call screens and follow-up events, and
 * turns outgoing requests by device name into calls or commands. The constructor registers this
 * object on the session's event hub, and dispose unregisters it, hangs up the current presenter
 * and interrupts the worker. Incoming CallEvent, CfpEvent and RtspStatus events each silence the
 * previous presenter and build a new CallMediaController and CGPresenterImpl. Each then posts
 * CallData, may start an activity and removes the sticky event so it is not replayed. The handlers
 * share activeCall, session and lastFsmId, and a CallHandler event sets transitionType, which only
 * the next activity launch uses.
 */
package com.bratetix.module.vip;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.bratetix.module.AnimResources;
import com.bratetix.module.ModuleService;
import com.bratetix.module.call.CGPresenterImpl;
import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.call2.CallData;
import com.bratetix.module.call2.CallHandler;
import com.bratetix.module.call2.CallNotification;
import com.bratetix.module.call2.CallRecord;
import com.bratetix.module.call2.CallSlot;
import com.bratetix.module.api.AudioSettings;
import com.bratetix.module.api.CallDetails;
import com.bratetix.module.api.DeviceEntry;
import com.bratetix.module.api.VideoController;
import com.bratetix.module.session2.Session;
import com.bratetix.module.session.login.ActiveLogin;
import com.bratetix.module.session.login.DeviceType;
import com.bratetix.module.session.login.LevelLogin;
import com.bratetix.module.session.login.Login;
import com.bratetix.module.session.login.SecureLogin;
import com.bratetix.module.session.login.SlotLogin;
import com.bratetix.module.session.rtsp.RtspSession;
import com.bratetix.module.ui.call.CallActivity;
import com.bratetix.module.ui.call.CfpActivity;
import com.bratetix.module.ui.call.TransitionStyle;
import com.bratetix.module.utils.DeviceTypeUtils;
import com.bratetix.module.utils.SystemUtils;
import com.bratetix.module.vip.access.ModuleAccess;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.events.call.CallEvent;
import com.bratetix.vipcomelit.events.cfp.CfpEvent;
import com.bratetix.vipcomelit.events.ooc.OocEvent;
import com.bratetix.vipcomelit.events.status.ReleaseEvent;
import com.bratetix.vipcomelit.model.call.ActuatorMode;
import com.bratetix.vipcomelit.model.call.CallFsmStatus;

import app.gateway.model.rtsp.RtspStatus;
import app.gateway.types.CallDirection;
import app.gateway.types.CallMode;
import app.gateway.types.ConnState;
import app.gateway.types.GroupUnitType;
import app.gateway.types.Priority;
import app.gateway.types.UnitKind;
import app.media.CallMediaController;
import app.media.audio.PlaybackThread;

import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallManager {

    /**
     * RTSP line id; -1 means startCall ignores RTSP camera requests and returns -1 for them.
     */
    private int rtspId;
    private CallMediaController session;
    private VipDatabase unitRepository;
    private VipComelitSession vipService;
    private Context context;

    /**
     * Presenter for the current call, replaced by every new call; the old one is silenced before
     * it is replaced, never hung up here except in dispose.
     */
    private CGPresenterImpl activeCall;

    /**
     * Fsm id of the last waiting CallEvent handled, starting at -1; a repeat event for the same
     * fsm reuses the current presenter instead of building a new one. Only the CallEvent handler
     * updates it.
     */
    private int lastFsmId;

    private int vipId;
    /**
     * Line id for VIP calls and commands; -1 makes every startCall return -1 before any lookup.
     */
    private int lineId;

    /**
     * Interrupted and cleared by stopWorker, which dispose also calls.
     */
    private PlaybackThread worker;
    /**
     * One-shot animation choice for the next call screen, reset to DEFAULT after each launch.
     */
    private TransitionStyle transitionType;


    CallManager(Context context, int vipId, int lineId, int rtspId, VipComelitSession vipService,
                VipDatabase unitRepository) {
        this.context = context;
        this.vipId = vipId;
        this.lineId = lineId;
        this.rtspId = rtspId;
        this.vipService = vipService;
        this.unitRepository = unitRepository;
        this.lastFsmId = -1;
        this.transitionType = TransitionStyle.DEFAULT;

        // Registering here delivers any sticky call, CFP and RTSP events already posted to the
        // sticky handlers below, so the manager can pick up a call that began before it existed.
        vipService.getEventHub().register(this);
    }

    /**
     * Resolves the stored device for a call by building a login hash from the event's label and
     * detail, once with the secure flag and once without. For an incoming wait (WAIT_IN) the
     * non-secure hash is tried first. Otherwise the secure hash is tried first, but only if a
     * pending message is PRIORITY_ALL. For example, pending [NONE, PRIORITY_ALL] on an outgoing
     * event looks up the secure hash and falls back to the non-secure one. Returns null when
     * neither hash matches.
     */
    private Session findCallUnit(CallEvent event) {
        Session unit = null;

        if (event.getStatus() == ConnState.WAIT_IN) {
            unit = unitRepository.loadDevice(
                    Login.buildHash(event.getLabel(), event.getDetail(), -1, -1, false));

            if (unit == null) {
                unit = unitRepository.loadDevice(
                        Login.buildHash(event.getLabel(), event.getDetail(), -1, -1, true));
            }
        } else {
            boolean isSecure = false;

            // Any single PRIORITY_ALL among the pending messages is enough; the loop does not stop
            // at the first match, but the result is the same.
            for (Priority priority : event.getPendingMessages()) {
                if (priority == Priority.PRIORITY_ALL) {
                    isSecure = true;
                }
            }

            if (isSecure) {
                unit = unitRepository.loadDevice(
                        Login.buildHash(event.getLabel(), event.getDetail(), -1, -1, true));
            }

            if (unit == null) {
                unit = unitRepository.loadDevice(
                        Login.buildHash(event.getLabel(), event.getDetail(), -1, -1, false));
            }
        }

        return unit;
    }

    /**
     * Returns true when the given id equals the event's fsm id. Because lastFsmId starts at -1,
     * the first event counts as new unless its own fsm id is -1.
     */
    private boolean isSameFsm(int deviceId, CallEvent event) {
        boolean result = false;

        if (deviceId == event.getFsmId()) {
            result = true;
            Log.i("CALL-MNG", "same fsm id, discard event");
        }

        return result;
    }

    private void startCallActivity(Intent intent) {
        // DEFAULT starts the activity without options; the two enter styles pass a custom slide
        // animation bundle.
        switch (this.transitionType) {
            case DEFAULT:
                context.startActivity(intent);
                break;

            case ENTER_LEFT: {
                Bundle bundle = ActivityOptions.makeCustomAnimation(context.getApplicationContext(),
                        AnimResources.anim_left_in, AnimResources.anim_left_out).toBundle();
                context.startActivity(intent, bundle);
                break;
            }

            case ENTER_RIGHT: {
                Bundle bundle = ActivityOptions.makeCustomAnimation(context.getApplicationContext(),
                        AnimResources.anim_right_in, AnimResources.anim_right_out).toBundle();
                context.startActivity(intent, bundle);
                break;
            }
        }

        // Resetting here makes a transition set by handleActivityTransitionChange apply to exactly
        // one launch.
        this.transitionType = TransitionStyle.DEFAULT;
    }


    /*
     *
     * PUBLIC CALL INTERFACE
     *
     */

    public int startCall(String deviceName) {
        // Returns -1 when no line is set, when a phone call is using audio for a voice or video
        // target, or when the device type has no case below. Otherwise it returns whatever the
        // session call returns.
        int result = -1;

        if (lineId == -1) {
            return result;
        }

        // Only audio or video targets are blocked during a phone call; actuator and open-door
        // commands still go through.
        switch (unitRepository.getDeviceType(deviceName)) {
            case EXTERNAL_UNIT:
            case INTERNAL_UNIT:
            case CPS:
            case PALIP:
            case RTSP_CAMERA:
                if (SystemUtils.isAudioInCall(context)) {
                    Log.w("CALL-MNG", "A Phone call is active");
                    return result;
                }
                break;
        }

        switch (unitRepository.getDeviceType(deviceName)) {

            case EXTERNAL_UNIT: {
                Login login = unitRepository.loadExternalUnit(deviceName);

                result = vipService.startVipOutgoingCall(vipId, lineId, login.getCode(),
                        login.getIndex(), CallMode.NORMAL.ordinal(), Priority.NONE.ordinal());

                break;
            }


            case INTERNAL_UNIT: {
                SecureLogin login = unitRepository.loadInternalUnit(deviceName);

                // Secure internal units are called with PRIORITY_ALL priority, which findCallUnit
                // later uses to prefer the secure hash.
                result = vipService.startVipOutgoingCall(vipId, lineId, login.getCode(), login.getIndex(),
                        CallMode.NORMAL.ordinal(),
                        login.isSecure() ? Priority.PRIORITY_ALL.ordinal() : Priority.NONE.ordinal());

                break;
            }

            case CPS: {
                ActiveLogin activeLogin = unitRepository.loadCps(deviceName);

                // A CPS marked active is called with PRIORITY_ALL; inactive ones use NONE.
                result = vipService.startVipOutgoingCall(vipId, lineId, activeLogin.getCode(),
                        activeLogin.getIndex(), CallMode.NORMAL.ordinal(),
                        activeLogin.isActive() ? Priority.PRIORITY_ALL.ordinal() : Priority.NONE.ordinal());

                break;
            }

            case PALIP: {
                Login login = unitRepository.loadPalip(deviceName);

                result = vipService.startVipOutgoingCall(vipId, lineId, login.getCode(), login.getIndex(),
                        CallMode.NORMAL.ordinal(), Priority.NONE.ordinal());

                break;
            }

            case RTSP_CAMERA:
                if (rtspId != -1) {
                    RtspSession rtspSession = unitRepository.loadRtspCamera(deviceName);
                    result = vipService.startRtspCall(vipId, rtspId, rtspSession.getCameraId(),
                            rtspSession.getStreamPath(), rtspSession.getPassword());
                }

                break;

            case ACTUATOR: {
                SlotLogin actuator = unitRepository.loadActuator(deviceName);
                result = vipService.sendVipActuatorCmd(vipId, lineId, actuator.getCode(), actuator.getChannel(),
                        actuator.getSlot(), ActuatorMode.AUTO.ordinal());
                break;
            }

            case OPENDOOR: {
                LevelLogin opendoor = unitRepository.loadOpendoor(deviceName);
                // A single level is sent, so the count passed is always 1.
                int[] levels = {opendoor.getLevel()};
                result = vipService.sendVipOpenDoorCmd(vipId, lineId, opendoor.getCode(), levels,
                        levels.length);
                break;
            }
        }

        return result;
    }

    public VideoController getActiveCall() {
        return activeCall;
    }

    /**
     * Unregistering first means no further hub events reach this manager while the active call is
     * hung up and the worker stopped.
     */
    public void dispose() {
        vipService.getEventHub().unregister(this);

        if (activeCall != null) {
            activeCall.hangUp();
        }

        stopWorker();
    }

    public void stopWorker() {
        // The field is cleared in finally even if interrupt throws, so a second call does nothing.
        if (worker != null) {
            try {
                worker.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                worker = null;
            }
        }
    }


    /*
     *
     * EVENT HANDLING
     *
     */

    @SuppressWarnings("unused")
    @Subscribe
    public void handleActivityTransitionChange(CallHandler changeEvent) {
        // Stores the style that startCallActivity uses for the next call screen only.
        transitionType = changeEvent.getCallView();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleCallBySwipe(ModuleAccess view) {
        // Swipe navigation picks the next or previous contact after the one currently shown,
        // wrapping at both ends, and calls it. Only PORTER (external units) and CAMERA (palips)
        // have lists; other repositories leave contacts null, and nothing is called.
        LinkedList<DeviceEntry> contacts = null;
        switch (view.getRepository()) {
            case PORTER:
                contacts = unitRepository.listExternalUnits();
                break;
            case CAMERA:
                contacts = unitRepository.listPalips();
                break;
            default:
                break;
        }

        DeviceEntry target = null;

        if (contacts != null) {
            for (DeviceEntry contact : contacts) {
                // A missing config or a code that matches no contact leaves target null, so no
                // call starts.
                if (view.getConfig() != null && contact.getCode().equals(view.getConfig().getCode())) {
                    int current = contacts.indexOf(contact);

                    // isReady chooses forward. For example, with [A, B, C] and current C, forward
                    // wraps to A; with current A, backward wraps to C.
                    if (view.isReady()) {
                        if (current == contacts.size() - 1) {
                            target = contacts.getFirst();
                        } else {
                            target = contacts.get(current + 1);
                        }
                    } else {
                        if (current == 0) {
                            target = contacts.getLast();
                        } else {
                            target = contacts.get(current - 1);
                        }
                    }

                    break;
                } else {
                    continue;
                }
            }
        }

        if (target != null) {
            startCall(target.getCode());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void handleCfpEvent(CfpEvent evt) {
        // Treats a CFP event as an incoming alerting call by building a CallEvent with fsm id 0
        // and direction IN. It does not check or update lastFsmId.
        String deviceId = evt.getLogAddrOwner();

        CallEvent event = new CallEvent(evt.getSystemId(), evt.getUnitId(), CallFsmStatus.IN_ALERTING, 0,
                evt.getLogAddrOwner(), evt.getLogAddrUnit(), UnitKind.CFP, CallMode.CFP,
                CallDirection.IN);


        if (activeCall != null) {
            // The previous presenter is silenced so that it stops reacting to events before the
            // new one takes over.
            activeCall.silenceEvents();
        }

        session = new CallMediaController(event.getSystemId(), GroupUnitType.GU_VIP,
                event.getUnitId(), event.getFsmId(), vipService);

        CGPresenterImpl.Builder builder = new CGPresenterImpl.Builder();
        builder.setEnabled(true);
        builder.setDeviceId(deviceId);
        builder.setCallInfo(event);
        builder.setSlotIndex(unitRepository.getSelectedGlobalId());
        builder.setAudioManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        builder.setPeers(unitRepository.listOpendoorActions());
        builder.setFixedAddresses(unitRepository.listOpendoors());
        builder.setContext(context.getApplicationContext());
        builder.setVipManager(vipService);
        builder.setMediaConfig(session);

        activeCall = builder.build();

        vipService.getEventHub().post(new CallData(event.getSystemId(), event.getUnitId(),
                event.getFsmId(), deviceId, event.getDirection(), event.getPendingMessages(), true));

        // The synthetic event's direction is always IN, so the CFP screen opens here only on API
        // levels below 29.
        if (ModuleService.withUi && (Build.VERSION.SDK_INT < 29 || event.getDirection() == CallDirection.OUT)) {
            Intent intent = new Intent(context, CfpActivity.class);
            intent.putExtra("callDescription", deviceId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Removing the sticky event stops it from being delivered again when a subscriber
        // registers later.
        vipService.getEventHub().removeStickyEvent(evt);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void handleFsmStatusChange(CallEvent event) {
        // Only the waiting states (WAIT_IN, WAIT_OUT) build or reuse a presenter; CLOSED posts a
        // CallSlot, and any other status is ignored and its sticky event is left in place.
        if (event.getStatus() == ConnState.WAIT_IN || event.getStatus() == ConnState.WAIT_OUT) {
            Session unit = findCallUnit(event);

            String number = event.getLabel();
            // When no stored device matches, the raw label is used as the name and the type is
            // derived from the event's role.
            String deviceId = unit != null ? unit.getName() : number;

            DeviceType callType = unit != null
                    ? unitRepository.getDeviceType(unit.getHash())
                    : DeviceTypeUtils.toDeviceType(event.getRole());

            boolean sameFsm = false;
            // A repeat event for the same fsm skips building a presenter and opening a screen, but
            // it still posts CallData with sameFsm set to true.
            if (isSameFsm(lastFsmId, event)) {
                sameFsm = true;
            } else {
                if (activeCall != null) {
                    activeCall.silenceEvents();
                }

                session = new CallMediaController(event.getSystemId(), GroupUnitType.GU_VIP,
                        event.getUnitId(), event.getFsmId(), vipService);

                AudioSettings audioSettings = unitRepository.loadAudioSettings();

                CGPresenterImpl.Builder builder = new CGPresenterImpl.Builder();

                builder.setCallInfo(event);
                builder.setDeviceId(deviceId);
                builder.setCallType(callType);
                builder.setSlotIndex(unitRepository.getSelectedGlobalId());
                builder.setAudioManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
                builder.setPeers(unitRepository.listOpendoorActions());
                builder.setFixedAddresses(unitRepository.listOpendoors());
                builder.setContext(context.getApplicationContext());
                builder.setVipManager(vipService);
                builder.setMediaConfig(session);
                builder.setAudioSettings(audioSettings);

                activeCall = builder.build();

                // On API level 29 and above, the call screen is opened only for outgoing calls;
                // incoming ones rely on the posted CallData.
                if (ModuleService.withUi && (Build.VERSION.SDK_INT < 29 || event.getDirection() == CallDirection.OUT)) {
                    Intent intent = new Intent(context, CallActivity.class);
                    intent.putExtra("com.bratetix.module.api.callInformation", new CallDetails(deviceId,
                            event.getDirection(), false));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startCallActivity(intent);
                }
            }

            vipService.getEventHub().post(new CallData(event.getSystemId(), event.getUnitId(),
                    event.getFsmId(), deviceId, event.getDirection(), event.getPendingMessages(), false,
                    sameFsm));
            // Updated after posting, so the CallData for this event is decided against the
            // previous fsm id.
            lastFsmId = event.getFsmId();

            vipService.getEventHub().removeStickyEvent(event);
        } else if (event.getStatus() == ConnState.CLOSED) {
            // Closing is announced as a CallSlot with the event's identifiers; this manager does
            // not clear activeCall itself.
            vipService.getEventHub().post(new CallSlot(event.getSystemId(), event.getUnitId(),
                    event.getFsmId(), event.getDirection()));
        }
    }

    /**
     * Repackages the release event's system, unit, owner and unit address and cause as a
     * CallRecord on the same hub.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleVipActuatorReleaseEvt(OocEvent event) {
        CallRecord callRecord = new CallRecord(event.getSystemId(), event.getUnitId(),
                event.getLogAddrOwner(), event.getLogAddrUnit(), event.getCause());
        vipService.getEventHub().post(callRecord);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void handleVipOpenDoorReleaseEvt(ReleaseEvent event) {
        // Same repackaging as the actuator release, but posted as a CallNotification.
        CallNotification notification = new CallNotification(event.getSystemId(), event.getUnitId(),
                event.getLogAddrOwner(), event.getLogAddrUnit(), event.getCause());
        vipService.getEventHub().post(notification);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void handleFsmStatusChange(RtspStatus event) {
        // A connected RTSP stream always gets a new GU_RTSP presenter with an empty device name
        // and the RTSP_CAMERA type; there is no check against lastFsmId here.
        if (event.getStatus() == ConnState.CONNECTED) {
            if (activeCall != null) {
                activeCall.silenceEvents();
            }

            session = new CallMediaController(event.getSystemId(), GroupUnitType.GU_RTSP,
                    event.getUnitId(), event.getFsmId(), vipService);

            CGPresenterImpl.Builder builder = new CGPresenterImpl.Builder();

            builder.setCallInfo(event);
            builder.setDeviceId("");
            builder.setCallType(DeviceType.RTSP_CAMERA);
            builder.setSlotIndex(unitRepository.getSelectedGlobalId());
            builder.setAudioManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            builder.setPeers(unitRepository.listOpendoorActions());
            builder.setFixedAddresses(unitRepository.listOpendoors());
            builder.setContext(context.getApplicationContext());
            builder.setVipManager(vipService);
            builder.setMediaConfig(session);

            activeCall = builder.build();

            vipService.getEventHub().post(new CallData(event.getSystemId(), event.getUnitId(),
                    event.getFsmId(), "", event.getDirection(), event.getPendingMessages(),
                    false));

            if (ModuleService.withUi && (Build.VERSION.SDK_INT < 29 || event.getDirection() == CallDirection.OUT)) {
                Intent intent = new Intent(context, CallActivity.class);
                intent.putExtra("com.bratetix.module.api.callInformation", new CallDetails("",
                        event.getDirection(), false));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startCallActivity(intent);
            }

            event.getFsmId();
            vipService.getEventHub().removeStickyEvent(event);
        } else if (event.getStatus() == ConnState.CLOSED) {
            vipService.getEventHub().post(new CallSlot(event.getSystemId(), event.getUnitId(),
                    event.getFsmId(), event.getDirection()));
        }
    }
}
