/*
 * Foreground Android service that holds one VIP or system connection and relays its events to a
 * client Messenger. onStartCommand posts a notification, then connect queues a disconnect and a
 * connect task on the shared TaskRunner; the connect task reads the intent extras into fields,
 * stores timeouts and audio settings, registers this service on a new EventHub and builds a
 * VipSystemManager. EventBus handlers forward each event to the client with a numeric what code
 * and, for incoming calls on API 29 and above, start the ringtone, prepare a call activity intent
 * and switch the foreground notification. currentCall and pendingCallIntent are shared between
 * handlers, several of which are synchronized.
 */
package com.bratetix.module;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.gateway.EventHub;
import app.gateway.TaskRunner;
import app.gateway.model.SystemInfo;
import app.gateway.types.CallDirection;

import com.bratetix.module.api.AudioSettings;
import com.bratetix.module.api.CallDetails;
import com.bratetix.module.api.VideoController;
import com.bratetix.module.notification.NotificationHelper;
import com.bratetix.module.network.NetworkChecker;
import com.bratetix.module.ringtone.RingtonePlayer;
import com.bratetix.module.call2.CallCommand;
import com.bratetix.module.call2.CallData;
import com.bratetix.module.call2.CallNotification;
import com.bratetix.module.call2.CallParams;
import com.bratetix.module.call2.CallRecord;
import com.bratetix.module.call2.CallSlot;
import com.bratetix.module.call2.CallStartInfo;
import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.session.SessionData;
import com.bratetix.module.utils.Bounds;
import com.bratetix.module.utils.ConnectionDataUtils;
import com.bratetix.module.vip.CallManager;
import com.bratetix.module.vip.VipSystemManager;
import com.bratetix.module.ui.call.CallActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleService extends Service {

    /**
     * Applied to the ringtone player in onCreate, so it must be set before the service is created
     * to take effect.
     */
    public static Uri ringUri;
    /**
     * Computed once at class load; API level 29 is Android 10.
     */
    public static boolean android10Plus = Build.VERSION.SDK_INT >= 29;
    /**
     * Both flags are static and reset from the extras on every connect, so the latest start intent
     * decides their values for all readers.
     */
    public static boolean swDecodeEnabled = false;
    public static boolean withUi;

    /**
     * Static, so every service instance shares it; connect and disconnect both submit to it, which
     * queues a previous session's teardown ahead of the next connect task.
     */
    private final static TaskRunner sequentialExecutor = new TaskRunner();

    /**
     * The active id is used while currentCall is set and the idle id otherwise, so startForeground
     * switches between two notifications.
     */
    public static int activeNotificationId = 1992;
    public static int idleNotificationId = 1338;

    private RingtonePlayer audioRouter;

    private IBinder binder = new ModuleBinder(this);

    /**
     * Set only for an incoming, not yet active call; cleared by releaseCallResources on API 29+
     * and by notifyPendingCall.
     */
    private CallData currentCall;
    private Intent pendingCallIntent;
    private Intent externalPendingIntent;

    /**
     * Null when the last connect intent had no "messenger" extra; sendToClient then drops every
     * event.
     */
    private Messenger clientMessenger = null;

    private String vipAddress;
    private String subAddress;
    private String actCode = null;
    private String profileId = null;
    private String preferredInterface;
    private SessionData connectionData = null;
    private HashMap<String, String> settingsMap;
    private NetworkChecker phoneStateMonitor;

    /**
     * Package-private so ModuleBinder can reach it; replaced on each connect and nulled by
     * disconnect, so readers must check for null.
     */
    VipSystemManager vipSystemManager;

    private boolean fromPush;
    private NotificationHelper notificationHelper;
    private EventHub sessionHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Takes a pooled Message; when the client process is gone the RemoteException is only printed
     * and the event is lost.
     */
    private void sendToClient(Object obj, int what) {
        Message msg = Message.obtain();
        msg.obj = obj;
        msg.what = what;
        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key is checked on the extras bundle but the nested bundle is read from the intent, which
     * is the same extras; if no settings arrive, the builder's defaults are saved, so every
     * connect overwrites the stored audio settings.
     */
    private void applyAudioSettings(Intent intent, Bundle bundle) {
        AudioSettings settings = null;
        if (bundle.containsKey("audio_settings_bundle")) {
            Bundle audioSettingsBundle = intent.getBundleExtra("audio_settings_bundle");
            settings = audioSettingsBundle.getParcelable("audio_settings");
        }
        if (settings == null) settings = new AudioSettings.Builder().build();
        dataStore.saveAudioSettings(
            settings.getNativeEchoLevel(),
            settings.getNativeEchoDelay(),
            settings.isNativeEchoCancellation(),
            settings.isAndroidEchoCancellation(),
            settings.isNoiseSuppressor(),
            settings.getLimitAmplification(),
            settings.getGainMicrophone(),
            settings.getGainSpeaker()
        );
    }

    /**
     * Each value comes from the extras first, then from the stored Bounds, then from the default;
     * e.g. extras with only alert_time=30 and no stored Bounds give alert 30, ext 90, int 60,
     * close 5.
     */
    private void applyTimeouts(Bundle bundle){
        Bounds timeouts = dataStore.loadCallTime();
        final int defaultTimeout = 90;
        final int defaultAlertTime = 60;
        final int defaultConnectionExt = 90;
        final int defaultConnectionInt = 60;
        final int defaultCloseTime = 5;
        int alertTimeout = defaultAlertTime;
        int extTimeout = defaultConnectionExt;
        int intTimeout = defaultConnectionInt;
        int closeTimeout = defaultCloseTime;
        if (bundle.containsKey("alert_time")) alertTimeout = bundle.getInt("alert_time");
        else if (timeouts != null) alertTimeout = timeouts.left;
        if (bundle.containsKey("connection_time_for_ext")) extTimeout = bundle.getInt("connection_time_for_ext");
        else if (timeouts != null) extTimeout = timeouts.top;
        if (bundle.containsKey("connection_time_for_int")) intTimeout = bundle.getInt("connection_time_for_int");
        else if (timeouts != null) intTimeout = timeouts.width;
        if (bundle.containsKey("close_time")) closeTimeout = bundle.getInt("close_time");
        else if (timeouts != null) closeTimeout = timeouts.height;
        // defaultTimeout fills two slots no extra can override, and the last argument is always 0.
        dataStore.saveCallTime(alertTimeout, defaultTimeout, extTimeout, intTimeout, defaultTimeout, closeTimeout, 0);
    }

    private void connect(Intent intent) {
        // Queued first on the same executor, so the old session is torn down before the task below
        // runs.
        disconnect();
        sequentialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("ModuleService", "request connect in progress");
                // Opened before extraction because applyTimeouts and applyAudioSettings write
                // through dataStore.
                dataStore.open();
                extractConnectionData(intent);
                // A fresh hub per connect; registering the service is what routes hub events to
                // the @Subscribe handlers below.
                sessionHandler = new EventHub();
                sessionHandler.register(ModuleService.this);
                // VIP mode needs both addresses; they are fields and not cleared, so an earlier
                // VIP intent keeps this branch even when a later intent has no "isVip".
                if (vipAddress == null || subAddress == null) {
                    //System
                    try {
                        connectionData = ConnectionDataUtils.getConnectionParams(actCode, profileId, connectionData, fromPush, dataStore);
                        vipSystemManager = new VipSystemManager(ModuleService.this, phoneStateMonitor, dataStore,
                            connectionData, actCode, null, sessionHandler, true, preferredInterface);
                        // Waits up to 30 seconds; a timeout or any other failure is only logged
                        // and the created manager stays in place.
                        vipSystemManager.connect().get(30, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Log.i("ModuleService", "connect request timeout");
                    }
                } else {
                    //Vip
                    try {
                        connectionData = ConnectionDataUtils.getConnectionData(vipAddress, subAddress, dataStore);
                        vipSystemManager = new VipSystemManager(ModuleService.this, phoneStateMonitor, dataStore, connectionData, "", settingsMap, sessionHandler, false, preferredInterface);
                        vipSystemManager.connect().get(30, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Log.i("ModuleService", "connect request timeout");
                    }
                }
                Log.i("ModuleService", "request connect complete");
            }
        });
    }

    private void extractConnectionData(Intent intent) {
        // Assumes the intent carries extras; a null bundle would throw here inside the executor
        // task.
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("externalPendingCallIntent")) {
            setExternalPendingIntent((Intent) bundle.getParcelable("externalPendingCallIntent"));
        }

        if (bundle.containsKey("isVip")) {
            vipAddress = bundle.getString("vipaddress", "");
            subAddress = bundle.getString("subaddress", "");
            settingsMap = (HashMap<String, String>) bundle.getSerializable("settings");
        }
        if (bundle.containsKey("preferredNetworkInterface")) {
            preferredInterface = bundle.getString("preferredNetworkInterface", "");
        }
        // fromPush, swDecodeEnabled and withUi are reset to defaults each time, unlike the
        // address, code, profile and interface fields, which keep earlier values when a key is
        // missing.
        fromPush = false;
        if (bundle.containsKey("frompush")) fromPush = bundle.getBoolean("frompush", false);

        swDecodeEnabled = false;
        if (bundle.containsKey("enableSwDecode")) {
            ModuleService.swDecodeEnabled = bundle.getBoolean("enableSwDecode", false);
        }

        ModuleService.withUi = true;
        if (bundle.containsKey("withUI")) ModuleService.withUi = bundle.getBoolean("withUI", true);

        if (bundle.containsKey("act_code")) {
            actCode = bundle.getString("act_code");
        }

        if (bundle.containsKey("profileID")) {
            profileId = bundle.getString("profileID");
        }

        // From a push, the session data comes ready-made from "conndata" (or stays as before);
        // otherwise a new SessionData is built and the single "port" value fills all four port
        // settings.
        if (fromPush) {
            if (bundle.containsKey("conndata")) {
                connectionData = (SessionData) bundle.get("conndata");
            }
        } else {
            connectionData = new SessionData();
            if (bundle.containsKey("hostname")) {
                connectionData.setServerName(bundle.getString("hostname"));
                connectionData.setHost(bundle.getString("hostname"));
            }
            if (bundle.containsKey("port")) {
                connectionData.setPort(bundle.getInt("port"));
                connectionData.setBackupPort(bundle.getInt("port"));
                connectionData.setRemoteTcpPort(bundle.getInt("port"));
                connectionData.setRemoteUdpPort(bundle.getInt("port"));
            }
        }

        if (bundle.containsKey("messenger")) {
            clientMessenger = (Messenger) bundle.get("messenger");
        } else {
            clientMessenger = null;
        }
        // Runs after extraction so the database opened by the connect task is already available.
        applyTimeouts(bundle);
        applyAudioSettings(intent, bundle);
    }

    private void updateForegroundNotification() {
        // A non-null currentCall selects the active channel, notification and id; otherwise the
        // idle ones are used.
        boolean active = currentCall != null;
        // On API 26+ a notification must belong to a channel, so the channel is created before the
        // notification is built.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationHelper.createChannel(active);
        }
        Notification notification = notificationHelper.buildNotification(active);
        startForeground(active ? ModuleService.activeNotificationId : ModuleService.idleNotificationId, notification);
    }

    /**
     * On API 29+ this clears the call state; if the notification's pending intent was never
     * consumed it is cancelled and the whole service stops, otherwise only the notification
     * returns to idle. Below API 29 nothing happens.
     */
    private void releaseCallResources() {
        if (ModuleService.android10Plus) {
            audioRouter.stop();
        }

        if (Build.VERSION.SDK_INT >= 29) {
            currentCall = null;
            pendingCallIntent = null;
            if (notificationHelper.findPendingIntent() != null) {
                Log.i("ModuleService", "pending intent is still there, nobody consume it! stop service");
                notificationHelper.cancelPendingIntent();
                stopSelf();
            } else {
                Log.i("ModuleService", "pending intent was consumed, just update the notification");
                updateForegroundNotification();
            }
        }
    }

    public void setExternalPendingIntent(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, as
        // notifyPendingCall later does.
        if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        externalPendingIntent = intent;
    }

    // EventBus Event Handlers
    @Subscribe (threadMode = ThreadMode.ASYNC)
    public void handleAudioReadyEvent(CallParams callParams) {
        // The what codes 1 to 9 used across these handlers tell the client which event type
        // msg.obj holds.
        sendToClient(callParams, 5); // audio ready event to client
    }

    /**
     * The synchronized handlers all read or write currentCall and pendingCallIntent, so they run
     * one at a time.
     */
    @Subscribe (threadMode = ThreadMode.ASYNC)
    synchronized
    public void handleCallDivertedEvent(CallStartInfo call) {
        releaseCallResources();
        sendToClient(call, 4); // diverted call event to client
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    synchronized
    public void handleCallStartEvent(CallData call) {
        // An already active call is only forwarded with code 9; a not-yet-active one goes through
        // ringing setup first.
        if(call.active){
            sendToClient(call, 9); // active call event to client
        }
        else {

            // Only incoming calls become currentCall and ring; outgoing ones are just reported
            // with code 3.
            if (call.device == CallDirection.IN) {
                currentCall = call;

                if (ModuleService.android10Plus) {
                    audioRouter.start();
                }

                if (Build.VERSION.SDK_INT >= 29) {

                    // With a UI the built-in CallActivity is launched, otherwise the client's
                    // external intent, which may be null.
                    if (ModuleService.withUi) {
                        pendingCallIntent = new Intent(getApplicationContext(), CallActivity.class);
                        pendingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        pendingCallIntent = externalPendingIntent;
                    }

                    if (pendingCallIntent != null) {
                        CallDetails callDetails = new CallDetails(call.number, call.device, fromPush);
                        pendingCallIntent.putExtra("com.bratetix.module.api.callInformation", callDetails);
                    }

                    // A push-started service shows the caller number in the notification instead
                    // of launching the activity, and clears fromPush so later calls take the other
                    // path.
                    if (fromPush) {
                        fromPush = false;
                        NotificationHelper.contentText = call.number;
                        updateForegroundNotification();
                    } else {
                        // Without push and with UI, the activity is launched at once and the
                        // ringtone stopped.
                        if (ModuleService.withUi) notifyPendingCall(true);
                    }
                }
            }
            // Sent for every non-active call, incoming or outgoing.
            sendToClient(call, 3); // call start event to client
        }
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    synchronized
    public void handleCallStopEvent(CallSlot callSlot) {
        // Only a stop for the slot of the current incoming call releases resources; stops of other
        // calls are ignored.
        if (currentCall != null && currentCall.callId == callSlot.slot) {
            releaseCallResources();
       }
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    public void handleLibraryStatusCheck(SystemInfo status) {
        sendToClient(status, 8); // status check response to client
    }

    @Subscribe (threadMode = ThreadMode.ASYNC)
    synchronized
    public void handleLogUiEvent(CallCommand call) {
        // Read once into a local so the null check and channel comparison use the same object.
        CallData activeCall = currentCall;
        if (activeCall != null && activeCall.callId == call.channel) {
            // Any command on the current call's channel cancels the notification's pending intent,
            // so releaseCallResources then takes the non-stopping branch.
            notificationHelper.cancelPendingIntent();
        }
        // Answer and all release actions end ringing and clear call state; any other action is
        // only forwarded.
        switch (call.action) {
            case CALL_ACTION_TOGGLE_ANSWER:
            case CALL_ACTION_RELEASE_NORMAL:
            case CALL_ACTION_RELEASE_TIMEOUT:
            case CALL_ACTION_RELEASE_REJECTED:
            case CALL_ACTION_RELEASE_DIVERTED:
            case CALL_ACTION_RELEASE_DEVICE_NOT_FOUND:
            case CALL_ACTION_RELEASE_SYSTEM_BUSY:
            case CALL_ACTION_RELEASE_NOT_SELECTED:
            case CALL_ACTION_RELEASE_ERROR:
            case CALL_ACTION_RELEASE_BY_USER:
                releaseCallResources();
                break;
        }
        sendToClient(call, 2); // call control event to client
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleOpenDoorEvent(CallNotification callLog) {
        sendToClient(callLog, 7); // open door event to client
    }

    @Subscribe (threadMode = ThreadMode.ASYNC)
    public void handleVipActuatorEvent(CallRecord callRecord) {
        sendToClient(callRecord, 6); // vip actuator event to client
    }

    @Subscribe (threadMode = ThreadMode.ASYNC)
    public void handleVipSystemStatus(VipSystemManager.ConnectResult result) {
        sendToClient(result, 1); // connection result to client
    }

    /**
     * Package-private singleton read by ModuleBinder; opened by each connect task and closed by
     * each disconnect task.
     */
    VipDatabase dataStore;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this); // Initialize NotificationHelper
        audioRouter = new RingtonePlayer(this);
        // ringUri is read only here, so later changes have no effect on this instance.
        audioRouter.setRingtoneUri(ringUri);
        phoneStateMonitor = new NetworkChecker(this);
        audioRouter.register();
        phoneStateMonitor.start();
        dataStore = VipDatabase.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        audioRouter.unregister();
        phoneStateMonitor.stop();
        // Only queues teardown on the executor, so it finishes after onDestroy has returned.
        disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ModuleService", "Received intent");
        // The foreground notification is posted before connecting, since a started foreground
        // service must call startForeground promptly.
        updateForegroundNotification();
        connect(intent);
        // START_NOT_STICKY avoids a restart with a null intent, which connect could not read.
        return START_NOT_STICKY;
    }

    public void disconnect() {
        sequentialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("ModuleService", "request disconnect in progress ");
                if (ModuleService.android10Plus) {
                    audioRouter.stop();
                }

                if(sessionHandler != null) {
                    // Unregistered before the manager disconnects, so no events reach the handlers
                    // during teardown.
                    sessionHandler.unregister(ModuleService.this);
                }

                if (vipSystemManager != null) {
                    try {
                        // Waits at most 5 seconds; on timeout the manager is dropped anyway.
                        vipSystemManager.disconnect().get(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Log.i("ModuleService", "vip system manager disconnect timed out");
                    }
                    vipSystemManager = null;
                }
                // The hub is shut down only after the manager has disconnected or timed out, then
                // the database is closed last.
                if(sessionHandler != null) sessionHandler.shutdown();
                if(dataStore != null) dataStore.close();
                Log.i("ModuleService", "request disconnect complete");
            }
        });
    }

    /**
     * Returns null when no manager or no session exists.
     */
    public VideoController getVipInfo() {
        if (vipSystemManager != null) {
            CallManager session = vipSystemManager.getSession();
            if (session != null) {
                return session.getActiveCall();
            }
        }
        return null;
    }

    /**
     * Passing true also stops the ringtone on Android 10+; false leaves it playing.
     */
    public void notifyPendingCall(boolean stopRingtone) {

        if (ModuleService.android10Plus) {
            if (stopRingtone) audioRouter.stop();
        }

        // The notification's pending intent is cancelled because the activity is started directly
        // below.
        if (notificationHelper.findPendingIntent() != null) {
            notificationHelper.cancelPendingIntent();
        }

        if (pendingCallIntent != null) {
            startActivity(pendingCallIntent);
        }

        // Call state is cleared even when no intent was available, so the notification always
        // falls back to idle.
        pendingCallIntent = null;
        currentCall = null;
        Log.i("ModuleService", "notifyPendingCall the intent has been delivered,  update the notification");
        updateForegroundNotification();

    }

}
