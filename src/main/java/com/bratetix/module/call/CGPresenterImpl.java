/*
 * Runs the media and control side of one intercom or RTSP-camera call. Subscriber methods called
 * on event-hub threads update the shared capability, status, speaker and recording state. UI calls
 * such as answer, mute, record, open door and hang up go to the session and report their results
 * as CallCommand objects. resumeMedia builds the audio and video players through initMedia.
 * pauseMedia, the CLOSED status, hangUp on a non-RTSP call and a registration error tear them down
 * through releaseResources, so a resume after a pause builds fresh players.
 */
package com.bratetix.module.call;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceView;

import com.bratetix.module.ModuleService;
import com.bratetix.module.call2.CallAction;
import com.bratetix.module.call2.CallCommand;
import com.bratetix.module.call2.CallParams;
import com.bratetix.module.call2.CallStartInfo;
import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.api.AudioSettings;
import com.bratetix.module.api.VideoController;
import com.bratetix.module.api.VideoFrameListener;
import com.bratetix.module.session.login.DeviceType;
import com.bratetix.module.session.login.LevelLogin;
import com.bratetix.module.session.login.connection.ConnectionDetails;
import com.bratetix.module.utils.MemoUtils;
import com.bratetix.module.vip.VipUnitManager;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.events.call.CallEvent;
import com.bratetix.vipcomelit.events.connection.CapabilitiesEvent;
import com.bratetix.vipcomelit.events.connection.ChannelActionEvent;
import com.bratetix.vipcomelit.events.connection.ConnectionFailureEvent;
import com.bratetix.vipcomelit.events.connection.DisconnectCauseEvent;
import com.bratetix.vipcomelit.events.connection.PeerCallEvent;

import app.gateway.model.FsmMessage;
import app.gateway.model.StatefulUnit;
import app.gateway.types.ActionResult;
import app.gateway.types.CallDirection;
import app.gateway.types.ErrorType;
import app.gateway.types.GroupUnitType;
import app.gateway.types.DisconnectCause;
import app.gateway.types.StreamFlags;
import app.gateway.types.UnitKind;
import app.media.MediaController;
import app.media.audio.AudioPlayer;
import app.source.FrameSource;
import video.codec.EncodedFrame;
import video.codec.RenderListener;
import video.codec.StreamInfo;
import video.codec.StreamListener;
import video.codec.VideoPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter for one intercom call, identified by the address, subaddress and channel triple taken
 * from the call info. It registers on the session event hub and ignores events for other calls.
 * Everything it reports to the UI goes through EventProxy, which holds the events until markReady()
 * runs.
 */
public class CGPresenterImpl implements VideoController, StreamListener, RenderListener {

    private FrameSource frameSource;
    private ArrayList<ConnectionDetails> addressList;
    private ArrayList<LevelLogin> fixedAddresses;
    private AudioManager audioManager;
    /**
     * True while the session reports an active memo recording; toggleRecording chooses start or
     * stop from it, and the teardown paths stop a running recording before releasing players.
     */
    private boolean recording;
    /**
     * Guards initMedia so players are built once per resume; releaseResources resets it so the
     * next resume rebuilds them.
     */
    private boolean started;
    private String deviceId;
    private VideoFrameListener frameListener;
    private VideoPlayer videoPlayer;
    private int slotIndex;
    private Context context;
    private AudioPlayer audioController;
    private VipComelitSession vipManager;
    /**
     * Latest status message for this call, first the builder's call info, then the sticky
     * CallEvent taken in refreshCapabilities or a matching status event; refreshCapabilities
     * restarts video only when it is set.
     */
    private StatefulUnit lastCallInfo;
    /**
     * Call info from the builder, kept unchanged; its direction decides whether CONNECTED switches
     * the speaker on by itself.
     */
    private StatefulUnit callInfo;
    /**
     * GU_RTSP for RTSP cameras, otherwise GU_VIP; its code goes into the session's start and stop
     * recording calls.
     */
    private GroupUnitType gatewayType;
    /**
     * With subaddress and channel, copied from the call info in the constructor; matchesCall
     * compares every incoming event against this triple.
     */
    private int address;
    private int subaddress;
    private int channel;
    private DeviceType callType;
    /**
     * Last capability report for this call, null until one arrives; startVideo, sendCapabilities
     * and the CONNECTED branch read it.
     */
    private CapabilitiesEvent capabReport = null;
    private DisconnectCauseEvent releaseEvent = null;
    private ChannelActionEvent mediaReqEvent = null;
    private ConnectionFailureEvent errorEvent = null;
    private boolean muted;
    private MediaController mediaConfig;
    private AudioSettings audioSettings;
    /**
     * Desired speaker state, flipped by toggleAnswer and by the outgoing-call CONNECTED branch;
     * applySpeakerphone brings the audio player and speakerphone in line with it.
     */
    private boolean speakerOn = false;
    private EventProxy eventProxy;
    /**
     * File of the current memo, set when recording starts and cleared to null once a stop is
     * confirmed, so a later stop does not report the same file again.
     */
    private String recordPath;

    /**
     * The session writes its status into the one-element array; result 0 with status -1 leaves
     * recording true. Only a confirmed stop updates the memo duration in the database and reports
     * CALL_ACTION_STOP_REC with the file path.
     */
    private void stopRecording() {
        int[] recording = new int[1];
        int result = vipManager.stopRecording(this.address, this.gatewayType.getCode(), this.subaddress, this.channel, recording);
        // still recording unless the stop was confirmed
        this.recording = !(result >= 0 && recording[0] >= 0);
        if (recordPath != null && !this.recording) {
            VipDatabase vipDatabase = VipDatabase.getInstance(context);
            vipDatabase.updateMemoDuration(recordPath);
            eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_STOP_REC, this.recordPath));
            this.recordPath = null;
        }
    }

    /**
     * Synchronized with startVideo so event threads cannot start a player that is being stopped
     * here; clearing both players and started makes the next initMedia create new ones.
     */
    private synchronized void releaseResources() {
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer = null;
        }

        if (audioController != null) {
            // The audio player is only running while the speaker is on, so it is stopped only if
            // playing.
            if (audioController.isPlaying()) {
                audioController.stop();
            }
            audioController = null;
        }
        releaseMediaSession();
        started = false;
    }

    /**
     * Only TIMEOUT_EXPIRED is reported as a normal release; every other error type is reported as
     * CALL_ACTION_RELEASE_ERROR.
     */
    private void notifyError(ErrorType arg) {
        CallAction evt = CallAction.CALL_ACTION_RELEASE_ERROR;
        switch (arg) {
            case TIMEOUT_EXPIRED:
                evt = CallAction.CALL_ACTION_RELEASE_NORMAL;
                break;
            default:
                break;
        }
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, evt));
    }

    /**
     * Several causes share one action, for example USER_BUSY and SYSTEM_BUSY both give
     * CALL_ACTION_RELEASE_SYSTEM_BUSY; causes not listed fall back to CALL_ACTION_RELEASE_ERROR.
     */
    private void notifyRelease(DisconnectCause arg) {
        CallAction evt = CallAction.CALL_ACTION_RELEASE_ERROR;
        switch (arg) {
            case NORMAL:
            case UNKNOWN:
                evt = CallAction.CALL_ACTION_RELEASE_NORMAL;
                break;
            case REJECTED:
                evt = CallAction.CALL_ACTION_RELEASE_REJECTED;
                break;
            case DIVERTED:
                evt = CallAction.CALL_ACTION_RELEASE_DIVERTED;
                break;
            case DEVICE_NOT_EXIST:
            case USER_NOT_FOUND:
                evt = CallAction.CALL_ACTION_RELEASE_DEVICE_NOT_FOUND;
                break;
            case SYSTEM_BUSY:
            case USER_BUSY:
                evt = CallAction.CALL_ACTION_RELEASE_SYSTEM_BUSY;
                break;
            case NON_SELECTED:
                evt = CallAction.CALL_ACTION_RELEASE_NOT_SELECTED;
                break;
            default:
                break;
        }
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, evt));
    }

    /**
     * RTSP calls take this path instead of waiting for a capability report; startVideo plays here
     * because callType is RTSP_CAMERA, and the camera role is reported directly.
     */
    private void sendRtspCapabilities() {
        startVideo();
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_CAPAB_VIDEO));
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_CAPAB_ROLE_TYPE, UnitKind.CAMERA_RTSP));
    }

    /**
     * Takes the sticky call status and capability report left on the hub and removes them so they
     * are not handled again. A pending report goes through handleVipCapabReportEvt. Otherwise a
     * report stored before a pause restarts video on the newly built player.
     */
    private void refreshCapabilities() {
        StatefulUnit callInfo = vipManager.getEventHub().getStickyEvent(CallEvent.class);
        if (callInfo != null) {
            lastCallInfo = callInfo;
            vipManager.getEventHub().removeStickyEvent(callInfo);
        }

        CapabilitiesEvent capabReport = vipManager.getEventHub().getStickyEvent(CapabilitiesEvent.class);
        if (capabReport != null) {
            this.handleVipCapabReportEvt(capabReport);
        } else if (this.capabReport != null && lastCallInfo != null) {
            startVideo();
        }
    }

    private boolean matchesCall(FsmMessage arg) {
        return arg.getSystemId() == address && arg.getUnitId() == subaddress && arg.getFsmId() == channel;
    }

    /**
     * Expects capabReport to be set. The role is always reported, then one command each for audio
     * (either audio flag), door opening and video source.
     */
    private void sendCapabilities() {
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_CAPAB_ROLE_TYPE, capabReport.getRole()));

        if (capabReport.getCapabilities().contains(StreamFlags.AUDIO_DST) || capabReport.getCapabilities().contains(StreamFlags.AUDIO_SRC)) {
            eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_CAPAB_AUDIO));
        }

        if (capabReport.getCapabilities().contains(StreamFlags.OPENDOOR)) {
            eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_CAPAB_DOOR));
        }

        if (capabReport.getCapabilities().contains(StreamFlags.VIDEO_SRC)) {
            eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_CAPAB_VIDEO));
        }
    }


    /**
     * Players are built only when not started, but the capability step at the end runs on every
     * resume. Without audio settings the player uses its defaults. With software decoding the
     * video player also receives this presenter. The render listener is registered so onFirstFrame
     * reaches the UI.
     */
    private void initMedia() {
        if (!started) {
            if (audioController == null) {
                if (audioSettings != null) {
                    Log.d("CGPresenterImpl", "applying audio settings for call -> " + audioSettings.toString());
                    audioController = new AudioPlayer(mediaConfig, context, new app.media.audio.AudioSettings(audioSettings.isAndroidEchoCancellation(), audioSettings.isNoiseSuppressor(), audioSettings.getLimitAmplification()));
                } else {
                    audioController = new AudioPlayer(mediaConfig, context);
                }
            }
            if (videoPlayer == null) {
                if (ModuleService.swDecodeEnabled) {
                    videoPlayer = new VideoPlayer(mediaConfig, this);
                } else {
                    videoPlayer = new VideoPlayer(mediaConfig);
                }
                videoPlayer.setRenderListener(this);
            }
            started = true;
        }
        if (callType == DeviceType.RTSP_CAMERA) {
            sendRtspCapabilities();
        } else {
            refreshCapabilities();
        }
    }

    /**
     * Acts only when player and desired state differ: speakerOn true with a stopped player starts
     * it and turns the speakerphone on; with no audio player nothing happens.
     */
    private void applySpeakerphone() {
        if (audioController != null) {
            if (speakerOn && !audioController.isPlaying()) {
                audioController.start();
                audioManager.setSpeakerphoneOn(true);
            } else if (!speakerOn && audioController.isPlaying()) {
                audioController.stop();
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    /**
     * The file name is the memo prefix for this slot and device plus a yyyyMMdd_HHmmss timestamp
     * in the default locale and ".avi". The memo is saved to the database and
     * CALL_ACTION_START_REC reported only when the session confirms through both the result and
     * the array status.
     */
    private void startRecording() {
        if (!MemoUtils.memoDirExists(context, slotIndex)) {
            MemoUtils.ensureMemoDir(context, slotIndex);
        }
        int[] recording = new int[1];
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = format.format(new Date());
        recordPath = MemoUtils.getMemoFilePrefix(context, slotIndex, deviceId) + timestamp + ".avi";
        int result = vipManager.startRecording(this.address, this.gatewayType.getCode(), this.subaddress, this.channel, this.recordPath, recording);
        this.recording = result >= 0 && recording[0] >= 0;
        if (recordPath != null && this.recording) {
            VipDatabase database = VipDatabase.getInstance(context);
            database.saveMemo(deviceId, recordPath, timestamp);
            eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_START_REC));
        }
    }

    /**
     * Plays only when a player exists and either the report lists VIDEO_SRC or the call is an RTSP
     * camera; with no report yet a VIP call shows no video until handleVipCapabReportEvt calls
     * this again.
     */
    private synchronized void startVideo() {
        if (videoPlayer != null) {
            if ((capabReport != null && capabReport.getCapabilities().contains(StreamFlags.VIDEO_SRC)) || callType == DeviceType.RTSP_CAMERA) {
                videoPlayer.start();
            }
        }
    }

    public void releaseMediaSession() {
        if (frameSource != null) {
            frameSource.process();
            frameSource = null;
        }
    }

    /**
     * RTSP calls only ask the session to stop the stream. VIP calls first stop a running recording
     * so the memo is finished and recorded in the database before the players and the call are
     * released.
     */
    @Override
    public void hangUp() { //exit call
        if (callType == DeviceType.RTSP_CAMERA) {
            vipManager.stopRtspCall(address, subaddress, channel);
        } else {
            if (recording) {
                stopRecording();
            }
            releaseResources();
            vipManager.releaseVipCall(address, subaddress, channel);
        }
    }

    /**
     * Rebuilds players if needed and refreshes capabilities before telling the UI the call
     * resumed.
     */
    @Override
    public void resumeMedia() {
        initMedia();
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_RESUME));
    }

    /**
     * Forwards the encoded frame's data range and timestamp only when a listener has been set.
     */
    @Override
    public void onFrame(EncodedFrame encodedFrame) {
        if (frameListener != null)
            frameListener.onVideoFrame(encodedFrame.getData(), encodedFrame.getStart(), encodedFrame.getEnd(), encodedFrame.getTimestamp());
    }


    /**
     * Peer entries send an in-call open-door command with the peer's port. Fixed-address entries
     * send a command for each login whose hash equals the entry's host. CALL_ACTION_OPENDOOR is
     * reported however many commands were sent, even none.
     */
    @Override
    public void openDoor() {
        for (ConnectionDetails connectionDetails : this.addressList) {
            switch (connectionDetails.getType()) {
                case PEER:
                    vipManager.sendVipOpenDoorCmdOnCall(address, subaddress, channel, new int[]{connectionDetails.getPort()}, 1);
                    break;
                case FIXED_ADDR:
                    for (LevelLogin levelLogin : this.fixedAddresses) {
                        if (connectionDetails.getHost().equals(levelLogin.getHash())) {
                            vipManager.sendVipOpenDoorCmd(address, subaddress, levelLogin.getCode(), new int[]{levelLogin.getLevel()}, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_OPENDOOR));
    }

    /**
     * Has no effect before initMedia has created the video player.
     */
    @Override
    public void setSurface(SurfaceView surface) {
        if (videoPlayer != null) {
            videoPlayer.attachSurface(surface);
        }
    }

    @Override
    public void markReady() {
        if (eventProxy != null) {
            eventProxy.markReady();
        }
    }

    /**
     * Sends answer every time, then flips the speaker; the first call turns audio on, the second
     * turns it off.
     */
    @Override
    public void toggleAnswer() {
        vipManager.answerVipCall(this.address, this.subaddress, this.channel);
        speakerOn = !speakerOn;
        applySpeakerphone();
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_TOGGLE_ANSWER));
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        Log.i("CGPresenterImpl", "stream info --> " + streamInfo.toString());
    }

    /**
     * Sticky, so a status posted before registration still arrives. A matching event is removed
     * from the hub before its status is checked, so one with a null status is consumed without
     * effect.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void handleFsmStatusChange(StatefulUnit arg) {
        if (!matchesCall(arg)) {
            return;
        }

        vipManager.getEventHub().removeStickyEvent(arg);

        if (arg.getStatus() == null) {
            return;
        }
        lastCallInfo = arg;

        switch (arg.getStatus()) {
            case CONNECTED: {
                // Only an outgoing call whose report includes audio and whose role is not PORTER
                // switches the speaker by itself; CALL_ACTION_TOGGLE_ANSWER is reported only when
                // that made the speaker on.
                if (callInfo != null) {
                    if (callInfo.getDirection() == CallDirection.OUT) {
                        if (capabReport != null && capabReport.getCapabilities() != null) {
                            if (capabReport.getCapabilities().contains(StreamFlags.AUDIO_DST) || capabReport.getCapabilities().contains(StreamFlags.AUDIO_SRC)) {
                                if (capabReport.getRole() != UnitKind.PORTER) {
                                    speakerOn = !speakerOn;
                                    applySpeakerphone();
                                    if (speakerOn)
                                        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_TOGGLE_ANSWER));
                                }
                            }
                        }
                    }
                }
            }
            break;
            case CLOSED: {
                // Unregistering first stops further events from reaching this presenter while it
                // tears down.
                vipManager.getEventHub().unregister(CGPresenterImpl.this);
                if (recording) {
                    stopRecording();
                }
                releaseResources();
                eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_END));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Keeps the error and reports it as a release action through notifyError.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipCallErrorEVt(ConnectionFailureEvent arg) {
        if (!matchesCall(arg))
            return;
        errorEvent = arg;
        notifyError(arg.getResult());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipCallReleaseEvt(DisconnectCauseEvent arg) {
        if (!matchesCall(arg))
            return;
        releaseEvent = arg;
        notifyRelease(arg.getCause());
    }

    /**
     * Sticky, so a report posted before this presenter registered is still received. It is stored,
     * video starts if a player exists, the capabilities are reported, and the sticky copy is
     * removed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void handleVipCapabReportEvt(CapabilitiesEvent arg) {
        if (!matchesCall(arg))
            return;
        capabReport = arg;
        startVideo();
        sendCapabilities();
        vipManager.getEventHub().removeStickyEvent(arg);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipDivertedEVt(PeerCallEvent arg) {
        if (!matchesCall(arg))
            return;

        // The flag is true only when the peer action result is COMPLETED.
        boolean flag = arg.getActionResult().ordinal() == ActionResult.COMPLETED.ordinal();
        eventProxy.dispatch(new CallStartInfo(arg.getPeerLogAddrOwner(), arg.getPeerLogAddrUnit(), arg.getDirection(), flag));
    }

    /**
     * Reports the channel id and action id of a matching request as CallParams.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipMediaReqEvt(ChannelActionEvent arg) {
        if (!matchesCall(arg))
            return;
        mediaReqEvent = arg;
        eventProxy.dispatch(new CallParams(arg.getChannelId(), mediaReqEvent.getActionId()));
    }

    /**
     * Not filtered by call triple: a VIP_ERROR state tears down every registered presenter and
     * sends nothing to the UI.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipUnitManagerStatus(VipUnitManager.RegistrationState arg) {
        if (arg == VipUnitManager.RegistrationState.VIP_ERROR) {
            vipManager.getEventHub().unregister(this);
            if (recording) {
                stopRecording();
            }
            releaseResources();
        }
    }

    @Override
    public void toggleRecording() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    @Override
    public void onFirstFrame() {
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_FIRST_FRAME_EVENT));
    }

    /**
     * The flag flips even with no audio player; an existing player is enabled only while not
     * muted.
     */
    @Override
    public void toggleMute() {
        muted = !muted;
        if (audioController != null) {
            audioController.setEnabled(!muted);
        }

        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_TOGGLE_MUTE));
    }

    @Override
    public void requestVideo() {
        vipManager.requestVipVideo(this.address, this.subaddress, this.channel);
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_ACTION_REQUEST_VIDEO));
    }

    /**
     * Releases players and the media session; resumeMedia builds new ones.
     */
    @Override
    public void pauseMedia()
    {
        releaseResources();
        eventProxy.dispatch(new CallCommand(address, subaddress, channel, CallAction.CALL_PAUSE));
    }

    @Override
    public void setFrameListener(VideoFrameListener arg) {
        frameListener = arg;
    }

    /**
     * After this, dispatch and markReady drop everything, including events still held.
     */
    public void silenceEvents() {
        eventProxy.setShutDown(true);
    }

    /**
     * The builder's call info must be set, since the call triple is read from it. Registering on
     * the hub is the last step so sticky events delivered during registration find every field and
     * the event proxy ready.
     */
    private CGPresenterImpl(Builder builder) {
        this.callInfo = builder.callInfo;
        this.lastCallInfo = this.callInfo;
        this.deviceId = builder.deviceId;
        this.callType = builder.callType;
        this.slotIndex = builder.slotIndex;
        this.address = this.callInfo.getSystemId();
        this.subaddress = this.callInfo.getUnitId();
        this.channel = this.callInfo.getFsmId();
        this.gatewayType = this.callType == DeviceType.RTSP_CAMERA ? GroupUnitType.GU_RTSP : GroupUnitType.GU_VIP;
        this.audioManager = builder.audioManager;
        this.addressList = builder.peers;
        this.fixedAddresses = builder.fixedAddresses;
        this.context = builder.context;
        this.vipManager = builder.vipManager;
        this.mediaConfig = builder.mediaConfig;
        this.audioSettings = builder.audioSettings;
        this.muted = false;
        this.recording = false;
        this.started = false;
        this.recordPath = "";
        eventProxy = new EventProxy(this.vipManager.getEventHub());
        this.vipManager.getEventHub().register(this);
    }

    /**
     * Values are passed to the presenter unchecked; unset ones stay null or zero.
     */
    public static class Builder {
        private StatefulUnit callInfo;
        private DeviceType callType;
        private AudioManager audioManager;
        private VipComelitSession vipManager;
        private ArrayList<LevelLogin> fixedAddresses;
        private ArrayList<ConnectionDetails> peers;
        private String deviceId;
        private Context context;
        private int slotIndex;
        private MediaController mediaConfig;
        private AudioSettings audioSettings;

        public CGPresenterImpl build() {
            return new CGPresenterImpl(this);
        }

        public Builder(){
            //Nothing to do here...
        }

        public Builder setAudioManager(AudioManager arg) {
            this.audioManager = arg;
            return this;
        }

        public Builder setAudioSettings(AudioSettings arg) {
            this.audioSettings = arg;
            return this;
        }

        public Builder setMediaConfig(MediaController mediaConfig) {
            this.mediaConfig = mediaConfig;
            return this;
        }

        public Builder setContext(Context arg) {
            this.context = arg;
            return this;
        }

        public Builder setCallType(DeviceType arg) {
            this.callType = arg;
            return this;
        }

        public Builder setVipManager(VipComelitSession arg) {
            this.vipManager = arg;
            return this;
        }


        public Builder setCallInfo(StatefulUnit arg) {
            this.callInfo = arg;
            return this;
        }

        public Builder setSlotIndex(int arg) {
            this.slotIndex = arg;
            return this;
        }

        public Builder setPeers(ArrayList<ConnectionDetails> arg) {
            this.peers = arg;
            return this;
        }

        public Builder setFixedAddresses(ArrayList<LevelLogin> arg) {
            this.fixedAddresses = arg;
            return this;
        }

        public Builder setDeviceId(String arg) {
            this.deviceId = arg;
            return this;
        }

        public Builder setEnabled(boolean arg) {
            return this;
        }

    }
}
