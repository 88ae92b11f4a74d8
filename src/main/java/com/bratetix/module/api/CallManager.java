/*
 * Controls one ModuleService for the whole app: it starts and binds the service with call settings
 * packed as Intent extras, stops and unbinds it, and relays the service's messages to listener
 * handlers. The service gets a Messenger wrapping a main-looper Handler. Each incoming message
 * goes by its what code to the handler in callbacks: code 1 for the ServiceListener, code 2 for
 * the CallListener. Messages that arrive before binding completes are copied into a queue and sent
 * again once connected. Stopping clears every listener, so setCallListener must be called again
 * after each stop.
 */
package com.bratetix.module.api;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.gateway.TaskRunner;
import app.net.util.PreferenceContext;

import com.bratetix.module.ModuleBinder;
import com.bratetix.module.ModuleService;
import com.bratetix.module.callcontrol.CallActionHandler;
import com.bratetix.module.callcontrol.ConnectionStateHandler;
import com.bratetix.module.callcontrol.EventHandler;
import com.bratetix.module.notification2.PushMessage;
import com.bratetix.module.notification.NotificationHelper;
import com.bratetix.vipcomelit.VipComelitSession;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CallManager {
    /**
     * Shared by every start and stop. startCall, stopCall and the push starts return right after
     * handing it their work, so their result never shows whether that work succeeded.
     */
    private final static TaskRunner executor = new TaskRunner();
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static CallManager instance = null;


    private Context appContext;
    private ModuleBinder service;
    /**
     * True only from onServiceConnected until a disconnect or stopCall. It decides whether
     * messages are dispatched or queued and whether sendCommand queries the service.
     */
    private boolean bound;

    /**
     * Passed to the service as the messenger extra, so its messages land in handler.handleMessage.
     */
    private Messenger messenger;


    /**
     * Holds the most recent start intent; stopCall stops the service with this same intent.
     */
    private Intent serviceIntent;
    /**
     * When non-null, both start paths forward it as the externalPendingCallIntent extra.
     */
    private Intent externalIntent;

    /**
     * Keyed by Message.what. A message with any other code is dropped, even while unbound. Guarded
     * by this object's monitor.
     */
    private HashMap<Integer, EventHandler> callbacks;
    private ServiceListener serviceListener;
    private CallListener callListener;


    /**
     * Copies of messages that arrived while unbound, replayed in arrival order by
     * onServiceConnected.
     */
    private ConcurrentLinkedQueue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only succeeds when the binder is a ModuleBinder, which holds for a service
            // bound inside the same process.
            service = (ModuleBinder) iBinder;
            bound = true;
            // Each queued copy goes back through the messenger to handler, which now sees bound as
            // true and dispatches it, so the replay keeps the original order.
            while (pendingMessages.size() > 0) {
                Message m = pendingMessages.poll();
                try {
                    messenger.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            bound = false;
            // A lost connection runs the full stop path, so the ServiceListener gets onDisconnect
            // and all listeners are cleared.
            stopCall();
        }
    };

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Uses the same monitor as the synchronized listener setters, so a handler is never
            // replaced partway through a dispatch.
            synchronized (CallManager.this) {
                if (callbacks.containsKey(msg.what)) {
                    if (bound) {
                        callbacks.get(msg.what).handle(msg.obj);
                    } else
                        pendingMessages.offer(Message.obtain(msg));
                }
            }
        }
    };

    private void startService(String hostname, int port, String actCode, ServiceListener listener,
                              String firebaseToken, boolean withUi,boolean enableSwDecode,
                              int alertTime, int connctTimeForExt, int connctTimeForInt, int closeTime,
                              AudioSettings audioSettings, String preferredNetworkInterface) {

        // The Firebase token is saved to preferences under firebase.token rather than passed as an
        // extra.
        PreferenceContext preferences = new PreferenceContext(appContext);
        preferences.setPreference("firebase.token", firebaseToken);
        serviceIntent = new Intent(appContext, ModuleService.class);
        serviceIntent.putExtra("act_code", actCode);
        serviceIntent.putExtra("hostname", hostname);
        serviceIntent.putExtra("port", port);
        serviceIntent.putExtra("messenger", messenger);
        serviceIntent.putExtra("preferredNetworkInterface", preferredNetworkInterface);
        serviceIntent.putExtra("withUI", withUi);
        serviceIntent.putExtra("enableSwDecode", enableSwDecode);
        serviceIntent.putExtra("alert_time", alertTime);
        serviceIntent.putExtra("connection_time_for_ext", connctTimeForExt);
        serviceIntent.putExtra("connection_time_for_int", connctTimeForInt);
        serviceIntent.putExtra("close_time", closeTime);
        // AudioSettings travels inside a nested Bundle whose class loader is the one that loaded
        // AudioSettings, so the receiving side can unparcel it. With null settings the
        // audio_settings_bundle extra is left out.
        if (audioSettings != null) {
            Bundle bundle = new Bundle();
            bundle.setClassLoader(AudioSettings.class.getClassLoader());
            bundle.putParcelable("audio_settings", audioSettings);
            serviceIntent.putExtra("audio_settings_bundle", bundle);
        }
        if (externalIntent != null)
            serviceIntent.putExtra("externalPendingCallIntent", externalIntent);

        // Must run before the start. The handler drops a message whose code has no handler instead
        // of queuing it, so code 1 has to be registered first.
        setServiceListener(listener);

        // From Android 8.0 a background start must use startForegroundService, and the started
        // service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            appContext.startForegroundService(serviceIntent);
        else
            appContext.startService(serviceIntent);
        // Flags 0 means binding does not create the service; the connection completes once the
        // service started above is running.
        appContext.bindService(serviceIntent, serviceConnection, 0);
    }

    private void reset() {
        // Drops listeners, handlers and queued messages, so anything still queued is lost and both
        // listeners must be set again before the next call.
        callListener = null;
        serviceListener = null;
        if (callbacks != null)
            callbacks.clear();
        pendingMessages.clear();
    }

    /**
     * Runs once, from getInstance; the messenger must wrap handler before any start hands it to
     * the service.
     */
    private CallManager(Context context) {
        appContext = context;
        service = null;
        bound = false;

        messenger = new Messenger(handler);
        callbacks = new HashMap();
        // The session engine is initialized once here, when the singleton is first created.
        VipComelitSession.initEngine(context);
    }

    public static synchronized CallManager getInstance(Context context) {
        // Storing the application context rather than the caller's keeps this long-lived singleton
        // from holding an Activity.
        if (instance == null)
            instance = new CallManager(context.getApplicationContext());
        return instance;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8.0 getRunningServices reports only the caller's own services, which is
        // enough to find ModuleService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
        // Removing and re-adding replaces any earlier ConnectionStateHandler, so only the latest
        // listener receives code 1 messages.
        this.callbacks.remove(1);
        this.callbacks.put(1, new ConnectionStateHandler(this.serviceListener));
    }

    public void setWithUi(boolean withUI) {
        // Sets ModuleService's static field, not the withUI intent extra that the start paths
        // send.
        ModuleService.withUi = withUI;
    }

    public CallResult sendCommand(String action) {
        if (bound) {
            // Maps the status: -1 gives GENERIC_ERROR, any other negative value gives
            // NOT_CONECTED_YET_ERROR, and 0 gives DONE. A positive value such as 2 falls through
            // to GENERIC_ERROR, the same answer as when no service is bound.
            int result = service.checkVipStatus(action);
            if (result == -1)
                return CallResult.GENERIC_ERROR;
            else
            if (result < 0)
                return CallResult.NOT_CONECTED_YET_ERROR;
            else
            if (result == 0)
                return CallResult.DONE;
        }
        return CallResult.GENERIC_ERROR;
    }

    public CallResult startCall(CallParams callParams) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                startService(callParams.hostname, callParams.port, callParams.actCode, callParams.listener,
                        callParams.firebaseToken, callParams.withUi ,callParams.enableSwDecode, callParams.alertTime
                 , callParams.connectionTimeForExt, callParams.connectionTimeForInt, callParams.closeTime,callParams.audioSettings, callParams.preferredNetworkInterface);
            }
        });
        // DONE only means the start was handed to the executor.
        return CallResult.DONE;
    }

    public CallResult stopCall() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unbinds while the service runs or is still bound, and stops it only while it
                // still runs. The listener is told it stopped either way.
                boolean running = isServiceRunning(ModuleService.class);
                if (running || bound) {
                    appContext.unbindService(serviceConnection);
                    bound = false;
                }
                if (running)
                    appContext.stopService(serviceIntent);
                // The listener hears onDisconnect before reset clears it, and holding the monitor
                // keeps the handler from dispatching in between.
                synchronized (CallManager.this) {
                    if (serviceListener != null)
                        serviceListener.onDisconnect();

                    reset();
                }
            }
        });
        return CallResult.DONE;
    }

    public VideoController getCallController() {
        // Null until onServiceConnected has set service, and null again after a disconnect.
        return service == null ? null : service.getVipInfo();
    }

/**
 * Returns the call log entries of the bound service, or null when no service is bound.
 *
 */
    public LinkedList<DeviceEntry> getCallHistory() {
        return service == null ? null : service.getLogEntries();
    }

    /**
     * Starts with the call UI; the variant below differs only in passing false for withUI.
     */
    public void startCallFromPush(RemoteMessage remoteMessage, ServiceListener listener, boolean enableSwDecode) {
        executor.execute(new Runnable() {
            public void run() {
                startServiceFromPush(remoteMessage, true, listener, enableSwDecode);
            }
        });
    }
    public void startCallFromPushWithoutUi(RemoteMessage remoteMessage, ServiceListener listener, boolean enableSwDecode) {
        executor.execute(new Runnable() {
            public void run() {
                startServiceFromPush(remoteMessage, false, listener, enableSwDecode);
            }
        });
    }

    private void startServiceFromPush(RemoteMessage remoteMessage, boolean withUI,
                                      ServiceListener listener, boolean enableSwDecode) {
        // A push with no data is ignored: no intent is built, no listener changes and no service
        // starts.
        if (remoteMessage.getData().size() > 0) {
            PushMessage push = new PushMessage(remoteMessage.getData());
            serviceIntent = new Intent(appContext, ModuleService.class);
            // Push starts send connection data and a profile ID taken from the message instead of
            // host, port and activation code. They carry no audio settings or timing values.
            serviceIntent.putExtra("conndata", push.getConnection());
            serviceIntent.putExtra("profileID", push.getProfileId());
            serviceIntent.putExtra("messenger", messenger);
            serviceIntent.putExtra("frompush", true);
            serviceIntent.putExtra("withUI", withUI);
            serviceIntent.putExtra("enableSwDecode", enableSwDecode);
            if (externalIntent != null)
                serviceIntent.putExtra("externalPendingCallIntent", externalIntent);
            setServiceListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                appContext.startForegroundService(serviceIntent);
            else
                appContext.startService(serviceIntent);
            appContext.bindService(serviceIntent, serviceConnection, 0);
        }
    }

    public void release() {
        // Does nothing while no service is bound.
        if (service != null) service.dismissPendingCall();
    }

    /**
     * From API 29 an incoming call reaches the user through the full-screen call notification;
     * its channel is registered here, before the first call arrives.
     */
    public void prepareForAndroidQ() {
        // Notification channels exist only from Android 8.0, so earlier versions skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            new NotificationHelper(appContext).createChannel(true);
    }

    public synchronized void setCallListener(CallListener callListener) {
        this.callListener = callListener;
        // Replaces any earlier CallActionHandler. Call it again after each stopCall, since reset
        // removes code 2.
        this.callbacks.remove(2);
        this.callbacks.put(2, new CallActionHandler(this.callListener));
    }
}
