/*
 * Runs the app's main screen as one activity. It swaps fragments into R.id.container, drives a
 * bottom navigation bar, a collapsing app bar and a bottom sheet, and reshapes that chrome from a
 * back-stack listener whenever the top fragment changes. At creation it takes one of two paths: a
 * stored non-guest profile with a trusted device goes through goHome and checkDrarezaSession,
 * which may show DrarezaAuthFragment whose onResult opens the home page; without them the session
 * is cleared and LoginFragment is shown. Beside navigation it runs three features that share
 * fields on this instance: intercom calls through the CallManager singleton, Noke lock unlocking
 * through a bound NokeDeviceManagerService plus a REST unlock call under a 50-second timeout, and
 * device-socket subscriptions that connectWebSocket resends on each new socket. Permission results
 * and one preference change come back to the activity as messages 702 and 900 on the
 * PermissionHandler.
 */
package net.torlevia.tcc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bratetix.module.api.CallManager;
import com.bratetix.module.api.CallParams;
import com.bratetix.module.api.DeviceEntry;
import com.bratetix.module.api.ServiceError;
import com.bratetix.module.api.ServiceListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import lib.keypasco.sdk.AuthResult;
import app.drareza.associate.DrarezaAuthFragment;
import com.master.permissionhelper.PermissionHelper;
import nl.qbusict.cupboard.CupboardFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.chooser.IntercomListDialog;
import net.torlevia.tcc.model.DeviceInfo;
import net.torlevia.tcc.model.DrarezaInfo;
import net.torlevia.tcc.model.IntercomInfo;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartDeviceDTO;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.news.NewsHostFragment;
import net.torlevia.tcc.nokemobilelibrary.NokeCallback;
import net.torlevia.tcc.nokemobilelibrary.NokeConfig;
import net.torlevia.tcc.nokemobilelibrary.NokeDeviceManagerService;
import net.torlevia.tcc.nokemobilelibrary.NokeLock;
import net.torlevia.tcc.service.PrimaryTrustedDeviceSyncService;
import net.torlevia.tcc.service.SmartThingsDeviceSyncService;
import net.torlevia.tcc.socket.PendingRequest;
import net.torlevia.tcc.socket.ProgressListener;
import net.torlevia.tcc.socket.SocketClient;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MessageDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements ServiceListener, View.OnClickListener,
        LoginFragment.LoginFragmentCallback, LifecycleObserver, FragmentCallback, AppBarLayout.OnOffsetChangedListener,
        ProgressListener, SharedPreferences.OnSharedPreferenceChangeListener,
        DrarezaAuthFragment.OnSessionRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Fully qualified class name, used as the log tag throughout.
     */
    private static final String TAG = MainActivity.class.getName();
    /**
     * Last value given to setNavigationVisible. While it is false, setHeaderImage and setTitle
     * hide the header image and title bar, so neither shows anything until the app bar has been
     * made visible.
     */
    private boolean appBarVisible;
    RelativeLayout bottomSheet;
    FrameLayout bottomSheetMain;
    FrameLayout bottomSheetContent;
    FrameLayout bottomControl;
    /**
     * Device picked by startNokeUnlock. bindNokeService reads its MAC address and unlockDevice its
     * id, so the Noke flow expects startNokeUnlock to have run first.
     */
    DeviceInfo device = null;
    SystemConfiguration systemConfiguration;
    /**
     * With unlockFailed, decides whether unlockTimeout still shows its alert. startNokeSession
     * resets both to false, and the timeout acts only while both stay false. A true value here
     * also stops onLockConnected from sending the session to the server.
     */
    boolean lockAborted = false;
    /**
     * Set once the lock reports an unlocked result or a status-0 discovery, so a timeout firing
     * afterwards stays silent.
     */
    boolean unlockFailed = false;

    private FirebaseAnalytics analytics;
    private ProgressDialog loadingDialog;
    FrameLayout dimLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Push message taken from the launching or new intent. While it is non-null, connectIntercom
     * answers that push instead of starting an outgoing connection, and selectIntercomDevice skips
     * device selection. connectIntercom clears it once the push has been handed to CallManager.
     */
    RemoteMessage fcmMessage = null;
    /**
     * One handler shared by the activity. The unlock timeout, the delayed socket reconnect, the
     * SocketClient and the 702/900 messages all go through it.
     */
    PermissionHandler handler = new PermissionHandler(this);
    /**
     * Filled by activateIntercom from the response's entity. fetchIntercomDeactivateCode reads its
     * id, code, host and port, so it may only run after an activation response has been parsed.
     */
    private IntercomInfo intercomInfo = null;
    /**
     * Passed to CallParams as the with-UI flag. For a push it also chooses between
     * startCallFromPush and the variant without UI. videoEnabled goes in as the software-decode
     * flag and is passed to both push variants.
     */
    private boolean audioEnabled = true;
    private boolean videoEnabled = false;
    private ProgressDialog connectingDialog = null;
    /**
     * Makes requestAudioPermission ask at most once. A Retry from the denial dialog clears it, and
     * onCreate resets it for a new instance.
     */
    private boolean permissionAsked = false;
    private ServiceListener intercomListener;
    /**
     * Set by a double tap on the app logo. The next onConnected then offers the call-history
     * device list; without it, selectIntercomDevice releases the connection at once.
     */
    private boolean pendingDeviceSelection;
    /**
     * PermissionHelper that is waiting for a result. onRequestPermissionsResult forwards every
     * result to it, and each of its callbacks clears the field. The audio request and the Noke
     * location request both use this field, so starting one replaces a pending other.
     */
    private PermissionHelper permissionRequest;
    APIService apiService = ApiClient.create(APIService.class);
    NestedScrollView scrollView;
    LinearLayout actionBar;
    ImageView homeButton;
    ImageView backButton;
    TextView notificationButton;
    TextView smartControlsButton;
    TextView myCondoButton;
    TextView smartLifeButton;
    TextView moreButton;
    View titleBar;
    TextView titleText;
    TextView bottomSheetTitle;
    TextView bottomControlText;
    ImageView headerImage;
    ImageView arrowIcon;
    /**
     * Socket requests keyed by their key, created lazily by subscribe. connectWebSocket resends
     * every entry on a new socket. onStop clears the map when a socket exists.
     */
    private Map<String, PendingRequest> subscriptions;
    private SocketClient webSocket;
    /**
     * Last progress value the socket reported while the activity was at least STARTED. Values 3
     * and 4 make subscribe open a new socket before sending, and make onProgress schedule a
     * reconnect.
     */
    private int networkState;

    /**
     * Local-broadcast receiver registered in onResume for the action "401" and removed in onPause.
     * It shows a non-cancelable login-required dialog, and both of its buttons run logout.
     */
    BroadcastReceiver unauthorizedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("401")) {
                showAlertDialog(getString(R.string.login_required), getString(R.string.msg_require_login),
                        false, getString(R.string.login), null, new Runnable() {
                            @Override
                            public void run() {
                                logout();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                logout();
                            }
                        });

            }
        }
    };
    View container;
    /**
     * Dialog last shown by showAlertDialog. It is dismissed before the next one, so that method
     * keeps at most one of its alerts on screen. showConfirmDialog uses its own local instance and
     * is not tracked here.
     */
    MessageDialogFragment dialogFragment = null;
    Toolbar toolbar;
    AppBarLayout appBar;
    CollapsingToolbarLayout collapsingToolbar;
    private ImageView appLogo;

    /**
     * Set when the bound service connects and cleared when it disconnects. The lock callbacks and
     * unlockTimeout call it directly, which assumes the binding is live.
     */
    private NokeDeviceManagerService nokeService = null;
    /**
     * Follows the lock through an unlock attempt. Discovery with status 2 connects, and a
     * connection sends the lock's session to the server through unlockDevice. Shutdown, disconnect
     * and error code 261 drop nokeLock and refresh the service.
     */
    private NokeCallback nokeCallback = new NokeCallback() {

        @Override
        public void onLockConnecting(NokeLock nl) {
            // The service reports a lock as connecting, and the connection is requested on the
            // spot.
            nokeService.connect(nl);
            DebugLog.logError("NOKE", "NOKE CONNECTING: " + nl.getMacAddress());
        }

        @Override
        public void onLockConnected(NokeLock nl) {
            // After a timeout or an aborted permission dialog lockAborted is true, so a late
            // connection is not sent to the server. The service is refreshed in both cases.
            if (!lockAborted) {
                // The lock answered in time, so the pending timeout is cancelled before the
                // session is used.
                handler.removeCallbacks(unlockTimeout);
                nokeLock = nl;

                if (nokeDialog != null && nokeDialog.isShowing()) {
                    nokeDialog.setMessage(getString(R.string.connected_lock));
                }

                // The server receives the lock's session id and answers with a result that
                // unlockDevice hands to nokeLock.
                unlockDevice(nl.getSessionId());
            }
            nokeService.refresh();
        }

        @Override
        public void onLockShutdown(NokeLock nl, Boolean locked, Boolean timeout) {
            nokeLock = null;
            nokeService.refresh();
            DebugLog.logError("NOKE", "NOKE SHUTDOWN: " + nl.getMacAddress() + " LOCKED: " + locked + " TIMEOUT: " + timeout);
        }

        @Override
        public void onLockUnlocked(NokeLock nl) {
            // Ends the attempt. The progress dialog closes, unlockFailed is set so the timeout
            // stays silent, lockAborted is reset for the next attempt, and the timeout is removed.
            nokeDialog.dismiss();
            unlockFailed = true;
            showAlertDialog(getString(R.string.alert),
                    getString(R.string.noke_alert_unlock), false,
                    getString(R.string.ok), null, null, null);
            lockAborted = false;
            nokeService.refresh();
            handler.removeCallbacks(unlockTimeout);

        }

        @Override
        public void onError(NokeLock nl, int errorCode, String message) {

            DebugLog.logError(TAG, "NOKE SERVICE ERROR " + errorCode + ": " + message);

            // Codes 301 and 261 get handling; any other code has only been logged above.
            switch (errorCode) {
                case 301:
                    // The location dialog is built only on M and later, where
                    // Activity.requestPermissions exists. It is posted to the main looper so the
                    // dialog is built on the UI thread, whichever thread delivered the error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void run() {

                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                                dialog.setTitle(getString(R.string.location_access_required));
                                dialog.setMessage(getString(R.string.location_permission_request_message));
                                // Pressing OK dismisses the dialog, so the dismiss listener below
                                // runs as well. Each close therefore ends the attempt and asks for
                                // coarse location with request code 1, which
                                // onRequestPermissionsResult passes to super and to any pending
                                // PermissionHelper.
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        di.dismiss();
                                        lockAborted = true;
                                        nokeDialog.dismiss();
                                    }
                                });
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                        lockAborted = true;
                                        nokeDialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                    break;
                case 261:
                    // Code 261 drops the lock, refreshes the service and closes the progress
                    // dialog before the alert is shown.
                    nokeLock = null;
                    nokeService.refresh();
                    nokeDialog.dismiss();
                    showAlertDialog(getString(R.string.alert),
                            "Invalid Noke Key", false,
                            getString(R.string.ok), null, null, null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLockSyncing(NokeLock nl) {
            DebugLog.logError("NOKE", "NOKE SYNCING: " + nl.getMacAddress());
        }

        @Override
        public void onLockDisconnected(NokeLock nl) {
            nokeLock = null;
            nokeService.refresh();
        }

        @Override
        public void onLockDiscovered(NokeLock nl) {
            // Status 2 starts a connection and updates the dialog text. Status 0 ends the attempt
            // with an error alert and cancels the timeout. Any other status is ignored.
            switch (nl.getStatus()) {
                case 2:
                    nokeService.connect(nl);

                    if (nokeDialog != null && nokeDialog.isShowing()) {
                        nokeDialog.setMessage(getString(R.string.connect_lock));
                    }
                    break;
                case 0:
                    unlockFailed = true;
                    handler.removeCallbacks(unlockTimeout);
                    nokeDialog.dismiss();
                    showAlertDialog(getString(R.string.alert),
                            getString(R.string.noke_error_unlock), false,
                            getString(R.string.ok), null, null, null);
                    break;
            }
        }

        @Override
        public void onProgressChanged(int progress) {
        }

        @Override
        public void onDataUploaded(int isDataUploaded, String message) {
            DebugLog.logDebug(TAG, "DATA UPLOADED: " + message);
            DebugLog.logDebug("NOKE", message);
        }
    };
    private NokeLock nokeLock;
    ProgressDialog nokeDialog;
    // Gives up waiting for the lock when neither an unlock nor an error arrived in time
    Runnable unlockTimeout = new Runnable() {
        @Override
        public void run() {

            // Acts only while neither a result (unlockFailed) nor an abort happened. lockAborted
            // is set first, so a connection arriving later skips unlockDevice.
            if (!unlockFailed && !lockAborted) {
                lockAborted = true;
                nokeLock = null;
                nokeService.refresh();
                nokeDialog.dismiss();
                showAlertDialog(getString(R.string.alert),
                        getString(R.string.noke_alert_timeout), false,
                        getString(R.string.ok), null, null, null);
            }
        }
    };

    /**
     * Asks for RECORD_AUDIO with request code 1111 through PermissionHelper, once per
     * permissionAsked cycle. A plain denial shows an alert whose Retry clears the flag and asks
     * again. The system-denial callback instead offers to open the app settings.
     */
    private void requestAudioPermission() {
        if (permissionAsked) {
            DebugLog.logError(TAG, "Permission already asked previously");
            return;
        }
        permissionAsked = true;

        permissionRequest = new PermissionHelper(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1111);

        permissionRequest.request(new PermissionHelper.PermissionCallback() {
            @Override
            public void onIndividualPermissionGranted(String[] permissionsGranted) {
                permissionRequest = null;
            }

            @Override
            public void onPermissionGranted() {
                permissionRequest = null;
            }

            @Override
            public void onPermissionDenied() {
                DebugLog.logDebug(TAG, "onPermissionDenied() called");
                permissionRequest = null;
                // Retry is passed in showAlertDialog's noText position, which that method binds to
                // the dialog's cancel listener, so pressing Retry runs onNo. OK has no action.
                showAlertDialog(getString(R.string.error), getString(R.string.permission_required_for_audio),
                        false, getString(R.string.ok), getString(R.string.reTry), null, new Runnable() {
                            @Override
                            public void run() {
                                permissionAsked = false;
                                requestAudioPermission();
                            }
                        });
            }

            @Override
            public void onPermissionDeniedBySystem() {
                DebugLog.logDebug(TAG, "onPermissionDeniedBySystem() called");
                permissionRequest = null;
                showAlertDialog(getString(R.string.error), getString(R.string.permission_required_for_audio),
                        false, getString(R.string.ok), getString(R.string.open_settings), null, new Runnable() {
                            @Override
                            public void run() {
                                DateUtils.openAppSettings(MainActivity.this);
                            }
                        });
            }
        });
    }

    /**
     * Only logs. It is reached from onResume for non-guest profiles and from message 900 after a
     * has_primary_device change.
     */
    private void showProfileUpdateAlert() {
        DebugLog.logDebug(TAG, "showProfileUpdateAlert ");
    }

    /**
     * Reuses a single ProgressDialog for every loading message. Callers dismiss loadingDialog
     * themselves, as the API callbacks below do.
     */
    private void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /**
     * Queues the trusted-device sync job with the condo, unit and account ids of the stored
     * profile; without a profile nothing is queued. The primary flag travels as the string "true",
     * not as a boolean extra.
     */
    private void startPrimaryDeviceSync() {
        UserProfile userProfile = SecurePrefs.getUserProfile(this);
        if (userProfile != null) {
            Intent request = new Intent(this, PrimaryTrustedDeviceSyncService.class);
            request.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            request.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            request.putExtra("net.torlevia.keppelapp.RESIDENT_ACC_ID", userProfile.getAuthentication().getId());
            request.putExtra("net.torlevia.keppelapp.IS_PRIMARY_DEVICE", Boolean.TRUE.toString());
            PrimaryTrustedDeviceSyncService.enqueuePrimaryTrustedDeviceSync(this, request);
        }
    }

    /**
     * Queues the device sync for the user's condo and unit with the EXTPUB view format, only when
     * a profile is stored.
     */
    private void startSmartThingsSync() {
        UserProfile userProfile = SecurePrefs.getUserProfile(this);
        if (userProfile != null) {
            Intent request = new Intent(this, SmartThingsDeviceSyncService.class);
            request.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            request.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            request.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(this, request);
        }
    }

    /**
     * Checks six permissions and collects a reason phrase for each one that fails, then requests
     * the missing ones with code 701. When there are reasons, the request waits behind an
     * explanation dialog and runs only from its OK button. Returns true only when nothing is
     * missing. False means a dialog or request is pending and the result arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        List<String> permissionNeeded = new ArrayList<String>();
        List<String> permissionNeedReasons = new ArrayList<String>();
        // permissionNeeded goes to each check, and its size later decides whether anything is
        // requested. The reason phrases are added here, one per failed check.
        if (!DateUtils.hasPermission(this, permissionNeeded, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionNeedReasons.add("access your location");
        }

        if (!DateUtils.hasPermission(this, permissionNeeded, Manifest.permission.READ_PHONE_STATE)) {
            permissionNeedReasons.add("read phone state");
        }

        if (!DateUtils.hasPermission(this, permissionNeeded, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionNeedReasons.add("and write external storage.");
        }

        if (!DateUtils.hasPermission(this, permissionNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionNeedReasons.add("and write external storage.");
        }

        if (!DateUtils.hasPermission(this, permissionNeeded, Manifest.permission.ACCESS_NETWORK_STATE)) {
            permissionNeedReasons.add("and access network state.");
        }

        if (!DateUtils.hasPermission(this, permissionNeeded, Manifest.permission.ACCESS_WIFI_STATE)) {
            permissionNeedReasons.add("and access wifi state.");
        }

        // Request code 701 ties this request to the first branch of onRequestPermissionsResult.
        if (permissionNeeded.size() > 0) {
            DebugLog.logDebug(TAG, "permissions " + permissionNeeded.size());
            final String[] permissions = permissionNeeded.toArray(new String[permissionNeeded.size()]);
            if (permissionNeedReasons.size() > 0) {
                // With location and phone state missing, the loop builds "You need to allow the
                // app to access your location, read phone state".
                String message = "You need to allow the app to " + permissionNeedReasons.get(0);
                for (int i = 1; i < permissionNeedReasons.size(); i++) {
                    message = message + ", " + permissionNeedReasons.get(i);
                }
                // The Cancel button has no action, so declining leaves the permissions unrequested
                // and the caller's false result stands.
                showAlertDialog(getString(R.string.alert), message, false, getString(R.string.ok),
                        getString(R.string.cancel), new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        permissions,
                                        701);
                            }
                        }, null);

            } else {
                ActivityCompat.requestPermissions(this,
                        permissions,
                        701);
            }

            return false;
        }
        return true;
    }

    /**
     * Counterpart of registerLifecycleObserver. onDestroy calls it so onMoveToBackground stops
     * firing for this instance.
     */
    private void unregisterLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * Opens a fresh device socket that reports progress to this activity through onProgress and
     * uses the shared handler. It then resends every stored subscription, so a reconnect brings
     * back all earlier requests. Nothing here closes an older socket; the webSocket field is
     * simply replaced.
     */
    private void connectWebSocket() {
        DebugLog.logDebug(TAG, "connectWebSocket...");
        webSocket = new SocketClient("wss://ws.condo.example/api/deviceSocket", null, true, this, handler);
        webSocket.connect();
        if (this.subscriptions != null) {
            Collection<PendingRequest> requests = this.subscriptions.values();
            for (PendingRequest request : requests) {
                DebugLog.logDebug(TAG, request.getKey());
                webSocket.sendRequest(request);
            }
        }
    }

    /**
     * Releases the CallManager singleton through the application context. It runs on destroy and
     * whenever the process moves to the background.
     */
    private void stopIntercomService() {
        CallManager manager = CallManager.getInstance(getApplicationContext());
        manager.release();
    }

    /**
     * Switches the main area by page number: 0 notifications, 1 smart controls for tenants, 2 my
     * condo, 3 SmartLivesActivity, 4 more, 5 home, 6 the intercom connection only. Fragment pages
     * hide the bottom control and sheet first. These transactions are not added to the back stack,
     * unlike the ones from the navigation buttons in onClick, so Back does not return to the page
     * before.
     */
    private void showPage(int page) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (page) {
            case 0:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomControl.setVisibility(View.GONE);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                setNavigationItem(0);

                FragmentTransaction notificationTransaction = fragmentManager.beginTransaction();
                notificationTransaction.replace(R.id.container, NotificationsFragment.newInstance(), NotificationsFragment.class.getName());

                notificationTransaction.commit();
                break;
            case 2:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomControl.setVisibility(View.GONE);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                FragmentTransaction mycondoTransaction = fragmentManager.beginTransaction();
                mycondoTransaction.replace(R.id.container, MyCondoFragment.newInstance(false), MyCondoFragment.class.getName());

                mycondoTransaction.commit();
                break;
            case 3:
                Intent activityIntent = new Intent(MainActivity.this, SmartLivesActivity.class);
                activityIntent.putExtra("menuIndex", 3);
                startActivity(activityIntent);
                break;
            case 4:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomControl.setVisibility(View.GONE);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                setNavigationItem(4);
                FragmentTransaction moreTransaction = fragmentManager.beginTransaction();
                moreTransaction.replace(R.id.container, MoreFragment.newInstance(), MoreFragment.class.getName());

                moreTransaction.commit();
                break;
            case 5:
                bottomControl.setVisibility(View.GONE);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, HomeFragment.newInstance(), HomeFragment.class.getName());

                transaction.commit();
                break;
            case 6:
                connectIfReady();
                break;
            case 1:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomControl.setVisibility(View.GONE);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                // A non-tenant gets an alert and the current fragment stays, with the bottom sheet
                // already hidden above.
                if (!isTenant()) {
                    showAlertDialog(getString(R.string.unauthorized),
                            getString(R.string.msg_no_permission), false, getString(R.string.ok), null, null, null);
                    return;
                }
                // Tenants also get an intercom connection attempt before the smart-control page
                // replaces the container.
                connectIfReady();
                setNavigationItem(1);
                FragmentTransaction bookingsTransaction = fragmentManager.beginTransaction();
                bookingsTransaction.replace(R.id.container, SmartControlFragment2.newInstance(null, false), SmartControlFragment2.class.getName());

                bookingsTransaction.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a call push: the parcelable extra "fcm_message" is kept in fcmMessage, notification
     * 911 is cancelled, and the window may show over the lock screen and turn the screen on.
     * Stored activation code, host and port are used directly; otherwise activateIntercom fetches
     * and stores them before connecting. The extra is then removed from getIntent(), so later
     * reads of the activity's intent no longer find it.
     */
    private void handleFcmIntent(Intent intent) {
        if (intent != null) {
            fcmMessage = intent.getParcelableExtra("fcm_message");

            if (fcmMessage != null) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(911);

                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                if (AppPreferences.getActivate(this) != null && AppPreferences.getHost(this) != null && AppPreferences.getPort(this) != null) {
                    // The port is stored as a string. Integer.parseInt throws
                    // NumberFormatException on a non-numeric value before connectIntercom is
                    // entered, and this method does not catch it.
                    connectIntercom(AppPreferences.getHost(this), Integer.parseInt(AppPreferences.getPort(this)), AppPreferences.getActivate(this));
                } else {
                    activateIntercom();
                }

            }
            getIntent().removeExtra("fcm_message");
        }
    }

    /**
     * Observes the process lifecycle rather than this activity's, so onMoveToBackground runs when
     * the whole app leaves the foreground, not each time this activity stops.
     */
    private void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Binds the lock service and, once it is connected, sets it up for the one lock in device. It
     * sets the key from preferences and this activity's callback, clears the lock list, adds the
     * device's MAC as the lock, and starts scanning with an 8000 ms timeout. The ServiceConnection
     * is anonymous and no reference to it is kept here.
     */
    private void bindNokeService() {
        Intent intent = new Intent(this, NokeDeviceManagerService.class);
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                NokeConfig.key = AppPreferences.getValue(MainActivity.this, "NOKE_MOBILE_KEY");
                nokeService = ((NokeDeviceManagerService.LocalBinder) service).getService(1);
                nokeService.setCallback(nokeCallback);
                // An array holding one MAC, so the loop adds a single lock whose name and address
                // are both that MAC.
                String[] macAddresses = {device.getMacAddress()};
                // Clears locks from earlier sessions, so the scan looks for this device alone.
                nokeService.resetLocks();
                for (String macAddress : macAddresses) {
                    String mac = macAddress;
                    NokeLock nl = new NokeLock(mac, mac);
                    nokeService.addLock(nl);
                }
                nokeService.startScan();
                nokeService.setScanTimeout(8000);

                // A false result is only logged. The progress dialog then stays until
                // unlockTimeout fires its alert after 50 s, since neither flag has been set.
                if (!nokeService.initialize()) {
                    DebugLog.logError(TAG, "Unable to initialize Bluetooth");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                nokeService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Second activation step. It posts an empty body for the intercom id held in intercomInfo and
     * this installation. On success it stores the commCode, vendor host and port in preferences
     * and connects with them, so later connectIfReady calls and pushes skip activation. An error
     * response or a failure shows its message as a toast; an exception in the success path is
     * caught and ignored.
     */
    private void fetchIntercomDeactivateCode() {
        UserProfile userProfile = SecurePrefs.getUserProfile(this);
        JsonObject requestBody = new JsonObject();

        apiService.getIntercomDeactivateCode(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
                Long.parseLong("" + intercomInfo.getId()), SecurePrefs.getInstallationId(MainActivity.this), requestBody)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                AppPreferences.setActivate(MainActivity.this, intercomInfo.getCommCode());
                                AppPreferences.setHost(MainActivity.this, intercomInfo.getVendorHost());
                                AppPreferences.setPort(MainActivity.this, intercomInfo.getVendorPort());
                                // The values are read back from preferences after being stored, so
                                // the connection uses exactly what later launches will use.
                                connectIntercom(AppPreferences.getHost(MainActivity.this), Integer.parseInt(AppPreferences.getPort(MainActivity.this)), AppPreferences.getActivate(MainActivity.this));
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable throwable) {
                        ApiError error = ErrorMapper.fromThrowable(throwable);
                        Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the lock's session id to the unlock endpoint for device in the user's condo. On
     * success the returned result is applied to the connected lock. If the lock went away
     * meanwhile (nokeLock null), if the response is an error, or if the call fails, the progress
     * dialog is closed and a toast is shown.
     */
    private void unlockDevice(String sessionId) {
        UserProfile userProfile = SecurePrefs.getUserProfile(this);

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("sessionId", sessionId);

        apiService.putUnlockDevice(userProfile.getUnit().getCondoId(), device.getId(), requestBody)
                .enqueue(new Callback<SmartDeviceDTO>() {
                    @Override
                    public void onResponse(Call<SmartDeviceDTO> call, Response<SmartDeviceDTO> response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                if (nokeLock != null) {
                                    // The result comes from the response entity. A missing body or
                                    // entity throws here and is caught below, which closes the
                                    // dialog.
                                    nokeLock.applyUnlockResult(response.body().getEntity().getResult());
                                } else {
                                    nokeDialog.dismiss();
                                    ApiError error = ErrorMapper.fromResponse(response);
                                    Toast.makeText(MainActivity.this, "Error in connecting lock.Please try again.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                nokeDialog.dismiss();
                            }
                        } catch (Exception e) {
                            nokeDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<SmartDeviceDTO> call, Throwable throwable) {
                        nokeDialog.dismiss();
                        ApiError error = ErrorMapper.fromThrowable(throwable);
                        Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sizes the bottom navigation bar to the theme's actionBarSize and pads the container by the
     * same height, so content is not covered by the bar. A guest gets a hidden, zero-height bar,
     * no padding and no home button. That path returns before the navigation buttons are bound, so
     * their fields are not set on it.
     */
    public void initViews() {
        actionBar = (LinearLayout) findViewById(R.id.action_bar);
        LinearLayout headerBar = (LinearLayout) findViewById(R.id.header_bar);
        TextView unitNoText = (TextView) findViewById(R.id.tvUnitno);
        homeButton = (ImageView) findViewById(R.id.ivHome);
        bottomSheet = (RelativeLayout) findViewById(R.id.bottomSheet);
        homeButton.setOnClickListener(this);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        // The attribute is resolved to a dimension resource and read in pixels. For example, 56dp
        // on a density-3 screen gives 168 px for both the bar height and the bottom padding.
        int actionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId);
        ViewGroup.LayoutParams layoutParams = actionBar.getLayoutParams();
        if (!SecurePrefs.hasNonGuestProfile(getApplicationContext())) {
            actionBar.setVisibility(View.GONE);
            layoutParams.height = 0;
            bottomSheet.setVisibility(View.GONE);
            actionBar.setLayoutParams(layoutParams);
            // container is bound in onCreate before the first initViews call, which both branches
            // rely on when they pad it.
            container.setPadding(0, 0, 0, 0);
            homeButton.setVisibility(View.GONE);
            return;
        }
        actionBar.setVisibility(View.VISIBLE);
        layoutParams.height = actionBarHeight;
        actionBar.setLayoutParams(layoutParams);
        container.setPadding(0, 0, 0, actionBarHeight);
        homeButton.setVisibility(View.VISIBLE);
        notificationButton = (TextView) findViewById(R.id.btnNotification);
        notificationButton.setOnClickListener(this);
        smartControlsButton = (TextView) findViewById(R.id.btnSmartControls);
        smartControlsButton.setOnClickListener(this);
        myCondoButton = (TextView) findViewById(R.id.btnMyCondo);
        myCondoButton.setOnClickListener(this);
        smartLifeButton = (TextView) findViewById(R.id.btnSmartLife);
        smartLifeButton.setOnClickListener(this);
        moreButton = (TextView) findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
    }

    /**
     * Marks one of the five navigation buttons selected and clears the rest: 0 notifications, 1
     * smart controls, 2 my condo, 3 smart life, 4 more; any other value clears all five. Item 0
     * also hides the bottom-sheet parts, and item 1 sets the smart-controls header image. It reads
     * the buttons bound on the non-guest path of initViews.
     */
    @Override
    public void setNavigationItem(int item) {
        switch (item) {
            case 0:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomControl.setVisibility(View.GONE);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                notificationButton.setSelected(true);
                myCondoButton.setSelected(false);
                smartLifeButton.setSelected(false);
                moreButton.setSelected(false);
                smartControlsButton.setSelected(false);
                break;
            case 1:
                notificationButton.setSelected(false);
                myCondoButton.setSelected(false);
                smartLifeButton.setSelected(false);
                moreButton.setSelected(false);
                setHeaderImage(R.drawable.headerimage_smartcontrols);
                smartControlsButton.setSelected(true);
                break;
            case 2:
                notificationButton.setSelected(false);
                myCondoButton.setSelected(true);
                smartLifeButton.setSelected(false);
                moreButton.setSelected(false);
                smartControlsButton.setSelected(false);
                break;
            case 3:
                notificationButton.setSelected(false);
                myCondoButton.setSelected(false);
                smartLifeButton.setSelected(true);
                moreButton.setSelected(false);
                smartControlsButton.setSelected(false);
                break;
            case 4:
                notificationButton.setSelected(false);
                myCondoButton.setSelected(false);
                smartLifeButton.setSelected(false);
                moreButton.setSelected(true);
                smartControlsButton.setSelected(false);
                break;
            default:
                notificationButton.setSelected(false);
                myCondoButton.setSelected(false);
                smartLifeButton.setSelected(false);
                moreButton.setSelected(false);
                smartControlsButton.setSelected(false);
                break;
        }
    }

    /**
     * Shows a MessageDialogFragment with yesText as the positive button. noText goes in the third
     * text position, and onNo is bound to the cancel listener; the second position is always null
     * here. Each listener dismisses the dialog before running its Runnable. A failure to show,
     * such as after the activity's state is saved, is logged instead of thrown.
     */
    @Override
    public void showAlertDialog(String title, String content, boolean cancelable, String yesText, String noText, final Runnable onYes, final Runnable onNo) {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        dialogFragment = MessageDialogFragment.newInstance(title, content, cancelable, yesText, null, noText);
        if (onYes != null) {
            dialogFragment.setYesListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onYes.run();
                }

            });
        }
        if (onNo != null) {
            dialogFragment.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onNo.run();
                }
            });
        }

        try {
            dialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Failed to show dialogFragment", e);
        }

    }

    /**
     * Copies the locally stored trusted device into the profile when the profile lacks one, and
     * saves it. It then runs the session check without forcing renewal; the home page itself
     * appears through checkDrarezaSession or onResult.
     */
    @Override
    public void goHome() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getApplicationContext());
        if (userProfile != null && SecurePrefs.getTrustedDevice(getApplicationContext()) != null
                && userProfile.getTrustedDevice() == null) {
            userProfile.setTrustedDevice(SecurePrefs.getTrustedDevice(getApplicationContext()));
            SecurePrefs.saveUserProfile(getApplicationContext(), userProfile);
        }

        checkDrarezaSession(false);
    }

    /**
     * Opens the URL in WebViewActivity under the given title, with a fade in place of the default
     * transition.
     */
    @Override
    public void openHelp(String title, String url) {
        DebugLog.logDebug(TAG, "help");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", title);
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", url);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * -1 means no image. The image also stays hidden while the app bar is hidden. Calls made
     * before onCreate binds headerImage are ignored.
     */
    @Override
    public void setHeaderImage(int imageId) {
        if (headerImage == null) {
            return;
        }
        if (!appBarVisible || imageId == -1) {
            headerImage.setVisibility(View.GONE);
        } else {
            headerImage.setVisibility(View.VISIBLE);
            headerImage.setImageDrawable(getResources().getDrawable(imageId));
        }
    }

    /**
     * Shows the title bar only when the app bar is visible and the title is non-empty. The
     * back-stack listener passes null to hide it.
     */
    @Override
    public void setTitle(String title) {
        if (titleBar != null && titleText != null) {
            if (!appBarVisible || !org.apache.commons.lang3.StringUtils.isNotEmpty(title)) {
                titleBar.setVisibility(View.GONE);
            } else {
                titleBar.setVisibility(View.VISIBLE);
                titleText.setText(title);
            }
        }
    }

    /**
     * Replaces every child of bottomSheetMain with the given view and sets the same title on the
     * expanded header and the collapsed control. It makes bottomSheet visible but leaves
     * bottomSheetMain's own visibility and the sheet state to onClick and setBottomSheetVisible. A
     * null view hides bottomSheetMain instead.
     */
    @Override
    public void showBottomSheetContent(String title, View view) {
        if (view != null) {
            int index = bottomSheetMain.indexOfChild(bottomSheetContent);
            bottomSheetMain.removeAllViews();
            View contentView = view;
            bottomSheetMain.addView(contentView);
            bottomSheetTitle.setText(title);
            bottomControlText.setText(title);
            bottomSheet.setVisibility(View.VISIBLE);
        } else {
            if (bottomSheetMain != null) {
                bottomSheetMain.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whatever the loader id, it queries the system-config provider for the row named
     * APP_CONTACT_MGT_OFFICE; onLoadFinished maps the resulting cursor.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, KeppelAppProviderContract.SYSTEM_CONFIG_URI, null, "name=?",
                new String[]{"APP_CONTACT_MGT_OFFICE"}, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Receives the outcome of DrarezaAuthFragment. SUCCESS records the associate check and shows
     * home. ERROR shows the SDK's message, or a restart hint when there is none. NOT_ASSOCIATED
     * sends the user to SecurityActivity with request code 1001 once all permissions are held, and
     * onActivityResult then chooses between home and login.
     */
    @Override
    public void onResult(AuthResult result, DrarezaInfo installation, com.jalletia.drareza.api.ApiError error) {
        DebugLog.logDebug(TAG, ".onDrarezaSessionRefreshEvt() " + result);

        // The session is marked renewed before the switch. The error, permission-error and
        // not-associated branches reset it to "" so checkDrarezaSession runs the check again next
        // time.
        AppPreferences.saveValue(this, "DRAREZA_SESSION_RENEWED", "true");
        switch (result) {
            case SUCCESS:
                SecurePrefs.setDrarezaAssociateCheck(true);
                if (!SecurePrefs.isDrarezaAssociateCheck()) {
                    SecurePrefs.setDrarezaAssociateCheck(true);
                }
                // A renewed session goes on to the home page, as checkDrarezaSession does for one
                // renewed before (the login path shows nothing else after the check).
                showPage(5);
                // initViews runs again so the navigation bar is shown and its buttons bound for
                // the now-checked profile.
                initViews();
                break;
            case ERROR:
                String message = "Unknown error!. Please restart app!";
                if (error != null) {
                    message = error.getMessage();
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                AppPreferences.saveValue(this, "DRAREZA_SESSION_RENEWED", "");
                break;
            case PERMISSION_ERROR:
                AppPreferences.saveValue(this, "DRAREZA_SESSION_RENEWED", "");
                checkPermissions();
                break;
            case NOT_ASSOCIATED:
                // A false result means a permission dialog or request is pending. The renewed flag
                // is cleared so the next check starts over, and an all-granted answer re-runs
                // checkDrarezaSession from onRequestPermissionsResult.
                if (checkPermissions()) {
                    Intent intent = new Intent(this, SecurityActivity.class);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    SecurePrefs.setDrarezaAssociateCheck(false);
                    // Request code 1001 is the one onActivityResult matches.
                    startActivityForResult(intent, 1001);
                } else {
                    AppPreferences.saveValue(this, "DRAREZA_SESSION_RENEWED", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Socket progress callback. Only while the activity is at least STARTED is the state stored.
     * States 3 and 4 schedule connectWebSocket after 3000 ms, which opens a new socket and resends
     * all subscriptions.
     */
    @Override
    public void onProgress(int progress) {
        DebugLog.logDebug(TAG, "ListenerWSNetwork-state : " + progress);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            networkState = progress;
            if (progress == 3 || progress == 4) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectWebSocket();
                    }
                }, 3000L);
            }
        }
    }

    @Override
    public void openSmartLives(String url) {
        Intent intent = new Intent(this, SmartLivesActivity.class);
        intent.putExtra("net.torlevia.tcc.SmartLivesActivity.ARG_URL", url);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Forgets the subscription by key and tells the socket to drop it; a null request or key is
     * ignored. It uses subscriptions and webSocket, which subscribe creates.
     */
    @Override
    public void unsubscribe(PendingRequest request) {
        if (request != null && request.getKey() != null) {
            subscriptions.remove(request.getKey());
            webSocket.unsubscribe(request.getKey());
        }
    }

    /**
     * Intercom error from CallManager. It switches to the UI thread, releases the call, shows the
     * error's enum name and closes the connecting dialog unless the activity is finishing.
     */
    @Override
    public void onServiceError(final ServiceError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                disconnectIntercom();
                showAlertDialog(getString(R.string.error), error.name(), false,
                        getString(R.string.ok), null, null, null);
                if (isFinishing() == false) {
                    connectingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onDisconnect() {
        DebugLog.logError(TAG, "onDisconnect");
    }

    /**
     * Shows or hides the collapsing app bar and attaches or removes the scrolling behaviour that
     * makes the content move with it. When shown, the bar expands without animation only if the
     * bottom sheet is collapsed, so an open sheet keeps it folded. appBarVisible is stored before
     * the null check, so setTitle and setHeaderImage follow it even without an app bar.
     */
    @Override
    public void setNavigationVisible(boolean visible) {
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        appBarVisible = visible;
        if (appBar == null) {
            return;
        }
        if (visible) {
            appBar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            collapsingToolbar.setVisibility(View.VISIBLE);
            collapsingToolbar.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT));
            ((CoordinatorLayout.LayoutParams) scrollView.getLayoutParams()).setBehavior(new AppBarLayout.ScrollingViewBehavior(scrollView.getContext(), null));

            appBar.setExpanded(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED, false);
        } else {
            appBar.setVisibility(View.GONE);
            collapsingToolbar.setVisibility(View.GONE);
            appBar.setExpanded(false);

            ((CoordinatorLayout.LayoutParams) scrollView.getLayoutParams()).setBehavior(null);
        }
        // The behaviour change takes effect only after the next layout pass, which this requests.
        scrollView.requestLayout();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
    }

    /**
     * Gives the content its scrolling behaviour back and makes the collapsing toolbar visible at
     * full width. Unlike setNavigationVisible, it changes neither the app bar's visibility nor its
     * expansion, and it requests no layout.
     */
    public void restoreAppBarBehavior() {
        collapsingToolbar.setVisibility(View.VISIBLE);
        collapsingToolbar.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT));
        CoordinatorLayout.LayoutParams p = ((CoordinatorLayout.LayoutParams) scrollView.getLayoutParams());
        p.setBehavior(new AppBarLayout.ScrollingViewBehavior(scrollView.getContext(), null));
    }

    /**
     * Turns taps into single or double clicks: a tap within 300 ms of the previous one counts as
     * double. The time is stored after every tap, so taps at 0, 200 and 400 ms give single,
     * double, double. A single click fires immediately, even when a second tap follows.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < 300)
                onDoubleClick(v);
            else
                onSingleClick(v);
            lastClickTime = clickTime;
        }

        public abstract void onDoubleClick(View v);

        public abstract void onSingleClick(View v);
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Opening shows the dim layer and the collapsed control. With gravityTop the sheet opens fully
     * and the app bar folds; otherwise the sheet stays collapsed and the bar expands. Closing
     * hides every sheet part and sets the peek height to 0, so no strip of the sheet stays
     * visible. Opening does not restore that peek height.
     */
    @Override
    public void setBottomSheetVisible(boolean visible, boolean gravityTop) {
        DebugLog.logError("Show", "show status" + visible);
        if (visible) {
            dimLayout.setVisibility(View.VISIBLE);
            bottomControl.setVisibility(View.VISIBLE);
            appBar.setExpanded(!gravityTop);
            bottomSheetBehavior.setState(gravityTop ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            DebugLog.logError("Hide", "show hide");
            dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            bottomControl.setVisibility(View.GONE);
            showBottomSheetContent(null, null);
            bottomSheetMain.setVisibility(View.GONE);
            bottomSheet.setVisibility(View.GONE);
            bottomSheetTitle.setVisibility(View.GONE);
            dimLayout.setVisibility(View.GONE);
            bottomSheetBehavior.setPeekHeight(0);
            bottomControl.setVisibility(View.GONE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Clears the stored session and starts this activity again as the root of a new, cleared task
     * without animation. This finishes every other activity in the task, and the new instance runs
     * through onCreate from the start.
     */
    public void logoutAndRestart() {
        SecurePrefs.clearSession(getApplicationContext());
        startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Runs once the intercom connects. If fcmMessage is still set, nothing is selected. Otherwise
     * a logo double tap's request is used up by offering the call history in IntercomListDialog:
     * "cancel" releases the connection and a pick sends that entry's code. Without such a request
     * the connection is released at once. The connecting dialog closes on every path unless the
     * activity is finishing.
     */
    public void selectIntercomDevice() {
        AppPreferences.saveValue(this, "COMELIT_SAVE", "true");
        if (fcmMessage == null) {
            if (pendingDeviceSelection == true) {
                pendingDeviceSelection = false;
                // devices is never reassigned, which lets the Runnable below capture it. An empty
                // or null history leads to the toast branch instead of the dialog.
                List<DeviceEntry> devices = CallManager.getInstance(this).getCallHistory();
                if (devices != null && devices.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IntercomListDialog dialog = new IntercomListDialog(MainActivity.this, devices, new OnItemActionListener() {
                                @Override
                                public void onItemAction(String action, int position, Object data) {
                                    if (action.equals("cancel")) {
                                        disconnectIntercom();
                                    } else {
                                        DeviceEntry model = (DeviceEntry) data;
                                        if (model != null && model.getCode() != null) {
                                            CallManager.getInstance(MainActivity.this).sendCommand(model.getCode());
                                        }
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "No Device to connect", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } else {
                disconnectIntercom();
            }
        }
        if (isFinishing() == false) {
            connectingDialog.dismiss();
        }
    }

    @Override
    public void onConnected() {
        selectIntercomDevice();
    }

    /**
     * False when no profile is stored, otherwise the profile's tenant-role check.
     */
    @Override
    public boolean isTenant() {
        UserProfile profile = SecurePrefs.getUserProfile(this);
        return profile != null && profile.hasTenantRole();
    }

    /**
     * Target of the smart-controls button after the profile refresh. With a trusted device and a
     * passed associate check, tenants get the smart-control page pushed on the back stack and
     * others an alert. Without those, the primary-device sync is queued and the page stays as it
     * was. It expects a stored profile.
     */
    public void openFirstPage() {
        bottomControl.setVisibility(View.VISIBLE);
        dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        bottomSheetMain.setVisibility(View.GONE);
        bottomSheet.setVisibility(View.GONE);
        bottomSheetTitle.setVisibility(View.GONE);

        UserProfile userProfile = SecurePrefs.getUserProfile(this.getApplicationContext());
        if (userProfile.getTrustedDevice() != null && SecurePrefs.isDrarezaAssociateCheck()) {
            if (!isTenant()) {
                showAlertDialog(getString(R.string.unauthorized),
                        getString(R.string.msg_no_permission), false, getString(R.string.ok), null, null, null);
                return;
            }

            setNavigationItem(1);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction bookingsTransaction = fragmentManager.beginTransaction();
            bookingsTransaction.replace(R.id.container, SmartControlFragment2.newInstance(null, false), SmartControlFragment2.class.getName());
            bookingsTransaction.addToBackStack(SmartControlFragment2.class.getName());
            bookingsTransaction.commit();
            return;
        }
        startPrimaryDeviceSync();

    }

    /**
     * INVISIBLE keeps the button's space in the layout while it is hidden, so the views beside it
     * do not move.
     */
    @Override
    public void setBackVisible(boolean visible) {
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reloads the profile from the server. If the server copy has no trusted device, the locally
     * stored one is added, then the profile is saved and openFirstPage runs. A network failure
     * opens the first page with the profile already stored. Without a stored profile no request is
     * made.
     */
    public void refreshUserData2() {
        if (SecurePrefs.getUserProfile(this) != null) {
            ApiClient.create(APIService.class).refreshUserData().enqueue(new Callback<UserProfile>() {
                @Override
                public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    UserProfile profile = response.body();

                    if (profile != null && SecurePrefs.getTrustedDevice(getApplicationContext()) != null
                            && profile.getTrustedDevice() == null) {
                        profile.setTrustedDevice(SecurePrefs.getTrustedDevice(getApplicationContext()));
                    }
                    SecurePrefs.saveUserProfile(getApplicationContext(), profile);
                    openFirstPage();
                }

                @Override
                public void onFailure(Call<UserProfile> call, Throwable t) {
                    DebugLog.logDebug(TAG, t.getMessage());
                    openFirstPage();
                }
            });
        }
    }

    /**
     * Shows a progress dialog, calls the logout endpoint and restarts through logoutAndRestart
     * whatever the outcome, so a failed call still ends the local session.
     */
    @Override
    public void logout() {
        showLoading(getString(R.string.logging_out));
        ApiClient.create(APIService.class).logout().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                logoutAndRestart();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logDebug(TAG, t.getMessage());
                logoutAndRestart();
            }
        });
    }

    /**
     * Three-button variant with its own local dialog, so it neither closes nor is closed by
     * showAlertDialog's tracked dialog. An exception from show is not caught here and reaches the
     * caller.
     */
    @Override
    public void showConfirmDialog(String title, String content, boolean cancelable, String yesText, String noText, String alternateText, final Runnable onYes, final Runnable onNo, Runnable onAlternate) {
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, content, cancelable, yesText, noText, alternateText);
        if (onYes != null) {
            dialogFragment.setYesListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onYes.run();
                }
            });
        }
        if (onNo != null) {
            // onNo goes with the no button (second text) and onAlternate with the cancel button
            // (third text).
            dialogFragment.setNoListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onNo.run();
                }

            });
        }
        if (onAlternate != null) {
            dialogFragment.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onAlternate.run();
                }
            });
        }
        dialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

    /**
     * Handles the return from SecurityActivity (1001). With RESULT_OK plus a stored non-guest
     * profile and trusted device it continues to goHome; with RESULT_OK but either missing, the
     * session is cleared and the login page replaces the container. Other codes and a cancelled
     * result do nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug(TAG, "onActivityResult = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (SecurePrefs.hasNonGuestProfile(
                    getApplicationContext()) && SecurePrefs.getTrustedDevice(getApplicationContext()) != null) {
                goHome();
            } else {
                SecurePrefs.clearSession(this);
                FragmentTransaction loginTransaction = getSupportFragmentManager().beginTransaction();
                loginTransaction.replace(R.id.container, LoginFragment.newInstance(),
                        LoginFragment.class.toString());
                loginTransaction.commit();
            }
        }
    }

    /**
     * Pops one back-stack entry when one exists, which makes the back-stack listener from onCreate
     * reshape the chrome. With an empty stack the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Navigation clicks push their fragment on the back stack, unlike showPage, so Back returns to
     * the previous page. Smart controls first refreshes the profile and opens its page from
     * openFirstPage; smart life opens a separate activity.
     */
    @Override
    public void onClick(View v) {
        DebugLog.logDebug(TAG, "onclick");
        switch (v.getId()) {
            case R.id.btnMyCondo:
                collapsingToolbar.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                setNavigationItem(2);

                FragmentTransaction mycondoTransaction = getSupportFragmentManager().beginTransaction();
                mycondoTransaction.replace(R.id.container, MyCondoFragment.newInstance(false), MyCondoFragment.class.getName());
                mycondoTransaction.addToBackStack(MyCondoFragment.class.getName());
                mycondoTransaction.commit();
                break;
            case R.id.btnNotification:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);
                setNavigationItem(0);
                FragmentTransaction notificationTransaction = getSupportFragmentManager().beginTransaction();
                notificationTransaction.replace(R.id.container, NotificationsFragment.newInstance(), NotificationsFragment.class.getName());
                notificationTransaction.addToBackStack(NotificationsFragment.class.getName());
                notificationTransaction.commit();
                break;
            case R.id.btnSmartLife:
                Intent intent = new Intent(MainActivity.this, SmartLivesActivity.class);
                intent.putExtra("menuIndex", 3);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.btnSmartControls:
                refreshUserData2();
                break;
            case R.id.btnMore:
                dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                bottomSheetMain.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                bottomSheetTitle.setVisibility(View.GONE);

                setNavigationItem(4);
                FragmentTransaction moreTransaction = getSupportFragmentManager().beginTransaction();
                moreTransaction.replace(R.id.container, MoreFragment.newInstance(), MoreFragment.class.getName());
                moreTransaction.addToBackStack(MoreFragment.class.getName());
                moreTransaction.commit();
                break;
            case R.id.ivHome:
                collapsingToolbar.setVisibility(View.GONE);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, HomeFragment.newInstance(), HomeFragment.class.getName());
                // Home is pushed with a null name; the entry still counts in onBackPressed.
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.bottomSheetTitle:
            case R.id.bottomControl:
                // Toggles the sheet. A collapsed sheet opens fully, folding the app bar and
                // swapping the collapsed control for the title. Any other state collapses it and
                // shows the control and dim layer again.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    appBar.setExpanded(false);
                    bottomSheetTitle.setVisibility(View.VISIBLE);
                    dimLayout.setVisibility(View.GONE);
                    bottomSheetMain.setVisibility(View.VISIBLE);
                    bottomSheet.setVisibility(View.VISIBLE);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    arrowIcon.setImageResource(R.drawable.arrow_down);
                    bottomControl.setVisibility(View.GONE);
                } else {
                    bottomSheetMain.setVisibility(View.GONE);
                    bottomControl.setVisibility(View.VISIBLE);
                    dimLayout.setVisibility(View.VISIBLE);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    arrowIcon.setImageResource(R.drawable.arrow_up);
                }
                break;
            case R.id.ivBack:
                // Falls through into default, which does nothing more.
                onBackPressed();
            default:
                break;
        }
    }

    /**
     * Order matters here. connectingDialog exists before handleFcmIntent, which may already start
     * a call that shows it. container is found before initViews pads it. The sheet views and
     * bottomSheetBehavior are bound before the back-stack listener and the page choice that use
     * them. arrowIcon is bound after the sheet callback is set, which works because that callback
     * runs only on later state changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerLifecycleObserver();
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage(getString(R.string.connecting));
        permissionAsked = false;
        this.setContentView(R.layout.activity_main);

        container = findViewById(R.id.container);
        appLogo = (ImageView) findViewById(R.id.iconAppLogo);
        LinearLayout blockViewLayout = (LinearLayout) findViewById(R.id.blockViewLayout);
        TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
        FirebaseApp.initializeApp(this);

        // A call push in the launch intent is answered before the rest of the screen is built.
        handleFcmIntent(getIntent());

        // Both sync jobs start for any non-guest profile, ahead of the session check.
        if (SecurePrefs.hasNonGuestProfile(
                getApplicationContext())) {
            startPrimaryDeviceSync();
            startSmartThingsSync();
        }

        analytics = TccApplication.getInstance().getAnalytics();
        // A double tap on the logo reports the unit number and activation code as a non-fatal
        // Crashlytics exception, then asks for the device list through connectIfReady and, once
        // connected, selectIntercomDevice.
        appLogo.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
                        "User Unit Number: " + SecurePrefs.getUserProfile(MainActivity.this).getUnit().getUnitNo() +
                                ", Activation Code: " + AppPreferences.getActivate(MainActivity.this)));
                pendingDeviceSelection = true;
                connectIfReady();
            }

            @Override
            public void onSingleClick(View v) {
            }
        });

        scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);

        // initViews runs before the app bar and toolbar are bound here; it touches only the
        // navigation bar, the sheet container and the content container.
        initViews();

        appBar = findViewById(R.id.appbar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.black));
        headerImage = (ImageView) findViewById(R.id.ivHeaderImage);
        titleBar = findViewById(R.id.titleBar);
        titleText = (TextView) findViewById(R.id.tvTitle);
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        toolbar = findViewById(R.id.anim_toolbar);

        //============================  Bottom Control ======================================
        dimLayout = findViewById(R.id.dimLayout);
        bottomSheet = findViewById(R.id.bottomSheet);
        bottomSheetMain = findViewById(R.id.bottomSheetMain);
        bottomSheetContent = findViewById(R.id.bottomSheetContent);
        bottomControl = findViewById(R.id.bottomControl);
        bottomSheetTitle = findViewById(R.id.tvBottomSheetTitle);
        bottomControlText = findViewById(R.id.tvBottomControl);
        // BottomSheetBehavior.from requires bottomSheet to be a direct child of a
        // CoordinatorLayout and throws IllegalArgumentException otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomControl.setVisibility(View.GONE);
        bottomSheet.setVisibility(View.GONE);
        bottomSheetMain.setVisibility(View.GONE);
        bottomSheetTitle.setVisibility(View.GONE);
        dimLayout.setVisibility(View.GONE);

        // Each back-stack change reshapes the chrome for the fragment now in the container. Home
        // and reset-password hide the app bar and its scrolling behaviour, my condo shows and
        // expands it, and news leaves everything as it is. The remaining pages get the app bar
        // behaviour back, and more, notifications and unknown pages also close the bottom sheet.
        // Replaces not added to the back stack, such as showPage's, do not reach this listener.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);

                if (current instanceof HomeFragment) {
                    appBar.setVisibility(View.GONE);
                    setNavigationVisible(false);
                    setTitle(null);
                    collapsingToolbar.setVisibility(View.GONE);
                    appBar.setExpanded(false);
                    ((CoordinatorLayout.LayoutParams) scrollView.getLayoutParams()).setBehavior(null);
                    scrollView.requestLayout();
                } else if (current instanceof MoreFragment) {
                    setBottomSheetVisible(false, false);
                    dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    bottomControl.setVisibility(View.GONE);
                    bottomSheetMain.setVisibility(View.GONE);
                    bottomSheet.setVisibility(View.GONE);
                    bottomSheetTitle.setVisibility(View.GONE);

                    restoreAppBarBehavior();
                } else if (current instanceof NotificationsFragment) {
                    setBottomSheetVisible(false, false);
                    showBottomSheetContent(null, null);
                    dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    bottomControl.setVisibility(View.GONE);
                    bottomSheetMain.setVisibility(View.GONE);
                    bottomSheet.setVisibility(View.GONE);
                    bottomSheetTitle.setVisibility(View.GONE);

                    restoreAppBarBehavior();
                } else if (current instanceof ResetPasswordFragment) {
                    DebugLog.logError("noti", "current");
                    appBar.setVisibility(View.GONE);
                    setNavigationVisible(false);
                    setTitle(null);
                    collapsingToolbar.setVisibility(View.GONE);
                    appBar.setExpanded(false);
                    ((CoordinatorLayout.LayoutParams) scrollView.getLayoutParams()).setBehavior(null);
                    scrollView.requestLayout();
                    setBottomSheetVisible(false, false);
                    showBottomSheetContent(null, null);
                    dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    bottomSheetMain.setVisibility(View.GONE);
                    bottomSheet.setVisibility(View.GONE);
                    bottomSheetTitle.setVisibility(View.GONE);
                    bottomControl.setVisibility(View.GONE);

                } else if (current instanceof MyCondoFragment) {
                    setNavigationVisible(true);
                    appBar.setExpanded(true);
                    collapsingToolbar.setVisibility(View.VISIBLE);
                    collapsingToolbar.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT));
                    CoordinatorLayout.LayoutParams p = ((CoordinatorLayout.LayoutParams) scrollView.getLayoutParams());
                    p.setBehavior(new AppBarLayout.ScrollingViewBehavior(scrollView.getContext(), null));
                } else {
                    // These pages keep the sheet as the fragment left it and only get the app bar
                    // behaviour back.
                    if (current instanceof BookFacilityFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof InvitationFragment) {
                        DebugLog.logError("check", "new page");
                        restoreAppBarBehavior();
                    } else if (current instanceof EventInviteFragment) {
                        DebugLog.logError("check in", "new page");
                        restoreAppBarBehavior();
                    } else if (current instanceof InvitesFragment) {
                        DebugLog.logError("check in", "new page");
                        restoreAppBarBehavior();
                    } else if (current instanceof VisitorsFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof VisitorEditFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof UsefulInfoFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof BulletinBoardFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof GuardHouseFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof ManagementOfficeFragment) {
                        restoreAppBarBehavior();
                    } else if (current instanceof NewsHostFragment) {
                        DebugLog.logInfo(TAG, "Switching to NewsHostFragment");
                    } else {
                        setBottomSheetVisible(false, false);
                        showBottomSheetContent(null, null);
                        dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        bottomControl.setVisibility(View.GONE);
                        bottomSheetMain.setVisibility(View.GONE);
                        bottomSheet.setVisibility(View.GONE);
                        bottomSheetTitle.setVisibility(View.GONE);

                        restoreAppBarBehavior();
                    }
                }
            }
        });

        // Keeps the dim layer and arrow in step with the sheet. Expanded folds the app bar and
        // dims the content behind it; collapsed clears and hides the dim layer. The start of a
        // drag immediately requests the expanded state.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                switch (newState) {

                    case BottomSheetBehavior.STATE_EXPANDED: {
                        DebugLog.logDebug(TAG, "STATE_EXPANDED");
                        appBar.setExpanded(false);
                        dimLayout.setBackgroundColor(getResources().getColor(R.color.transluent_black));
                        dimLayout.setVisibility(View.VISIBLE);
                        bottomControl.setVisibility(View.GONE);
                        dimLayout.setVisibility(View.VISIBLE);
                        arrowIcon.setImageResource(R.drawable.arrow_down);
                    }
                    break;

                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        dimLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        DebugLog.logDebug(TAG, "STATE_COLLAPSED");
                        dimLayout.setVisibility(View.GONE);

                        arrowIcon.setImageResource(R.drawable.arrow_up);

                    }
                    break;

                    case BottomSheetBehavior.STATE_DRAGGING:
                        DebugLog.logDebug(TAG, "STATE_DRAGGING");
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        break;
                }
            }
        });
        // R.id.bottomSheetTitle is a different view from the bottomSheetTitle field
        // (R.id.tvBottomSheetTitle). onClick treats it like bottomControl and toggles the sheet.
        findViewById(R.id.bottomSheetTitle).setOnClickListener(this);
        bottomControl.setOnClickListener(this);
        arrowIcon = findViewById(R.id.ivArrow);
        bottomSheet.setVisibility(View.GONE);
        bottomSheetMain.setVisibility(View.GONE);
        bottomSheetTitle.setVisibility(View.GONE);
        //============================  End of Bottom Control ===============================


        if (SecurePrefs.hasNonGuestProfile(
                getApplicationContext()) && SecurePrefs.getTrustedDevice(getApplicationContext()) != null) {
            // Once the session was renewed, goHome shows the home page itself through
            // checkDrarezaSession; otherwise it is shown here, behind the session check.
            boolean sessionRenewed = "true".equals(AppPreferences.getValue(this, "DRAREZA_SESSION_RENEWED"));
            goHome();
            if (!sessionRenewed) {
                initViews();
                showPage(5);
            }
        } else {
            // Without a non-guest profile and a trusted device, any stored session is cleared and
            // the login page fills the container.
            SecurePrefs.clearSession(this);
            FragmentTransaction loginTransaction = getSupportFragmentManager().beginTransaction();
            loginTransaction.replace(R.id.container, LoginFragment.newInstance(), LoginFragment.class.toString());
            loginTransaction.commit();
        }
    }

    /**
     * Removes the process observer and releases the intercom call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLifecycleObserver();
        stopIntercomService();
        DebugLog.logDebug(TAG, "onDestroy");
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP for the whole process, a short delay after the last
     * activity stops, and the intercom call is released then.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        DebugLog.logInfo(TAG, " app moved to background");
        this.stopIntercomService();
    }

    /**
     * An intent delivered to the existing instance goes through the same push handling as the
     * launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.logDebug(TAG, "onNewIntent");
        handleFcmIntent(intent);
    }

    /**
     * Undoes what onResume registers, so the 401 receiver, the preference listener and the offset
     * listener are active only while the activity is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(unauthorizedReceiver);
        SecurePrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        appBar.removeOnOffsetChangedListener(this);
    }

    /**
     * For 701 the four checked permissions start out granted and are overwritten by the actual
     * results, so a permission left out of the request counts as granted. Example: the retry from
     * message 702 asks for three permissions; if all three are granted, WRITE_EXTERNAL_STORAGE is
     * still treated as granted and the session check runs again. Any denial sends message 702.
     * Other codes go to super, and every result is also forwarded to a pending PermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebug(TAG, "onRequestPermissionsResult : " + requestCode);
        switch (requestCode) {
            case 701: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                    DebugLog.logDebug(TAG, permissions[i] + " " + grantResults[i]);
                }
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    checkDrarezaSession(false);
                } else {
                    // The retry dialog is built by the handler on message 702.
                    handler.sendEmptyMessage(702);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        PermissionHelper request = this.permissionRequest;
        if (request != null) {
            request.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers the listeners that onPause removes. For a non-guest profile it tries the intercom
     * connection on every resume, which connectIfReady then narrows to tenants.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SecurePrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
        appBar.addOnOffsetChangedListener(this);
        IntentFilter filter = new IntentFilter();
        // The action is the string "401", the same one unauthorizedReceiver compares
        // case-insensitively.
        filter.addAction(String.valueOf(401));
        LocalBroadcastManager.getInstance(this).registerReceiver(unauthorizedReceiver, filter);

        if (SecurePrefs.hasNonGuestProfile(
                getApplicationContext())) {
            showProfileUpdateAlert();
            connectIfReady();
        }

    }

    /**
     * Only a change of has_primary_device is acted on; it is passed on through the handler as
     * message 900.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        DebugLog.logDebug(TAG, "onSharedPreferenceChanged : " + key);
        if ("has_primary_device".equalsIgnoreCase(key)) {
            handler.sendEmptyMessage(900);
        }
    }

    /**
     * Closes the device socket and forgets its subscriptions when the activity stops; a later
     * subscribe finds no socket and opens a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (webSocket != null) {
            subscriptions.clear();
            webSocket.disconnect();
            webSocket = null;
        }
    }

    /**
     * Connects the intercom only for a tenant with a trusted device and a passed associate check.
     * When the stored activation code, host and port are all non-empty, it asks for the microphone
     * and connects at once. Otherwise activateIntercom fetches and stores them first; for example,
     * a stored host and code with an empty port still goes through activation.
     */
    public void connectIfReady() {
        UserProfile userProfile = SecurePrefs.getUserProfile(this);

        if (userProfile != null
                && SecurePrefs.isDrarezaAssociateCheck() && userProfile.getTrustedDevice() != null && isTenant()) {
            if (AppPreferences.getActivate(this) != null && !AppPreferences.getActivate(this).isEmpty()
                    && AppPreferences.getHost(this) != null && !AppPreferences.getHost(this).isEmpty() && AppPreferences.getPort(this) != null && !AppPreferences.getPort(this).isEmpty()) {
                requestAudioPermission();
                connectIntercom(AppPreferences.getHost(this), Integer.parseInt(AppPreferences.getPort(this)), AppPreferences.getActivate(this));
            } else {
                activateIntercom();
            }
        }
    }

    /**
     * Every call is logged as one analytics event named "event", with action and label as
     * parameters; category is not sent.
     */
    @Override
    public void logEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        analytics.logEvent("event", params);
    }

    /**
     * Starts an unlock attempt once the key is known. It binds the service, shows a non-cancelable
     * dialog asking the user to press the lock, resets both flags and arms the 50 000 ms timeout.
     * The flags are reset before the timeout is posted, so a finished earlier attempt does not
     * silence this one.
     */
    public void startNokeSession() {
        NokeConfig.key = AppPreferences.getValue(this, "NOKE_MOBILE_KEY");
        bindNokeService();
        nokeDialog = new ProgressDialog(this);
        nokeDialog.setMessage(getString(R.string.press_lock));
        nokeDialog.setCancelable(false);
        nokeDialog.show();
        unlockFailed = false;
        lockAborted = false;
        handler.postDelayed(unlockTimeout, 50000L);
    }

    /**
     * Entry point for opening a lock. It stores the device, asks for coarse location with request
     * code 100, and on a grant fetches the Noke key configuration, whose success starts the
     * session. A denial only shows a toast.
     */
    public void startNokeUnlock(DeviceInfo deviceInfo) {
        device = deviceInfo;
        permissionRequest = new PermissionHelper(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION}, 100);

        permissionRequest.request(new PermissionHelper.PermissionCallback() {
            @Override
            public void onIndividualPermissionGranted(String[] permissionsGranted) {
                fetchNokeKey("FACILITY_SMART_DEVICE_NOKE_MOBILE_KEY", 1);
                permissionRequest = null;
            }

            @Override
            public void onPermissionGranted() {
                fetchNokeKey("FACILITY_SMART_DEVICE_NOKE_MOBILE_KEY", 1);
                permissionRequest = null;
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(MainActivity.this, "Please set location permission to open NOKE lock", Toast.LENGTH_LONG).show();
                DebugLog.logDebug(TAG, "onPermissionDenied() called");
                permissionRequest = null;
            }

            @Override
            public void onPermissionDeniedBySystem() {
                Toast.makeText(MainActivity.this, "Please set location permission to open NOKE lock", Toast.LENGTH_LONG).show();
                DebugLog.logDebug(TAG, "onPermissionDeniedBySystem() called");
                permissionRequest = null;
            }
        });
    }

    /**
     * Waits 100 ms before reading the view's bottom, giving a pending layout time to finish. It
     * then scrolls to that value as the scroll Y, measured in the view's parent's coordinates; a
     * bottom of 800 gives scrollY 800.
     */
    @Override
    public void scrollToView(final View view) {
        DebugLog.logDebug(TAG, "scrollToView " + view + " " + scrollView);
        if (scrollView != null && view != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebug(TAG, "scrollY : " + view.getLeft());
                    scrollView.scrollTo(0, view.getBottom());
                }
            }, 100);

        }
    }

    /**
     * First activation step. It requests the unit's activation entity for this installation and
     * parses it into intercomInfo. Only when code, host and port are all non-empty does it
     * continue with fetchIntercomDeactivateCode, which stores them and connects. The microphone is
     * requested after any successful response, complete or not. An error response shows a fixed
     * activation-failed toast, and parsing exceptions are caught and ignored.
     */
    public void activateIntercom() {
        String installationId = SecurePrefs.getInstallationId(this);
        UserProfile userProfile = SecurePrefs.getUserProfile(this);

        apiService.getIntercomActivateCode(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), installationId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                JsonElement dataJson = response.body().get("entity");
                                intercomInfo = gson.fromJson(dataJson, IntercomInfo.class);
                                if (intercomInfo != null && intercomInfo.getCommCode() != null && !intercomInfo.getCommCode().isEmpty()
                                        && intercomInfo.getVendorHost() != null && !intercomInfo.getVendorHost().isEmpty() &&
                                        intercomInfo.getVendorPort() != null && !intercomInfo.getVendorPort().isEmpty()) {
                                    DebugLog.logError("Activate Code", "received");
                                    fetchIntercomDeactivateCode();
                                }
                                requestAudioPermission();
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                Toast.makeText(MainActivity.this, getString(R.string.comelit_failed_activation_code), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable throwable) {
                        ApiError error = ErrorMapper.fromThrowable(throwable);
                        Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds CallParams with this activity as listener, the Firebase token, and the audio and
     * video flags. Without a push it starts an outgoing connection and shows the connecting
     * dialog, which onConnected or onServiceError closes. With a push it answers through
     * startCallFromPush, or the variant without UI when audio is off, and then clears fcmMessage.
     * Any exception is only logged.
     */
    public void connectIntercom(String host, int port, String commActiveCode) {
        try {
            intercomListener = this;
            CallParams.CallParamsBuilder callParamsBuilder = new CallParams.CallParamsBuilder(host, port, commActiveCode);
            callParamsBuilder.setListener(intercomListener);
            callParamsBuilder.setFirebaseToken(FirebaseInstanceId.getInstance().getToken());
            callParamsBuilder.setWithUi(audioEnabled);
            callParamsBuilder.setEnableSwDecode(videoEnabled);

            CallParams params = callParamsBuilder.build();
            if (fcmMessage == null) {
                Log.e("ComeLit", "CONNECTFUNCTION");

                CallManager.getInstance(getApplicationContext()).startCall(params);
                if (isFinishing() == false) {
                    connectingDialog.show();
                }
                // On Android Q and later the manager is prepared once the call has been started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CallManager.getInstance(getApplicationContext()).prepareForAndroidQ();
                }
            } else {
                DebugLog.logInfo(TAG, "Connect to system for call");
                CallManager.getInstance(getApplicationContext()).setWithUi(true);
                if (audioEnabled) {
                    CallManager.getInstance(getApplicationContext()).startCallFromPush(fcmMessage, intercomListener, videoEnabled);

                } else {
                    CallManager.getInstance(getApplicationContext()).startCallFromPushWithoutUi(fcmMessage, intercomListener, videoEnabled);
                }
                fcmMessage = null;
            }
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Failed to start intercom", e);
        }
    }

    /**
     * Loads the named system configuration for the user's condo behind a loading dialog. When the
     * entity is the Noke key and its value is non-empty, the value is stored as NOKE_MOBILE_KEY.
     * startNokeSession runs on any successful response, so when nothing was stored, whatever that
     * preference already holds is used.
     */
    public void fetchNokeKey(String name, int id) {
        UserProfile pr = SecurePrefs.getUserProfile(getApplicationContext());
        if (pr != null) {
            showLoading(getString(R.string.loading));
            ApiClient.create(APIService.class).getSystemConfigViaKeyName(pr.getUnit().getCondoId(), name)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            DebugLog.logError(TAG, "result code: " + response.code());
                            try {
                                if (response.isSuccessful()) {
                                    JsonObject jsonResponse = response.body().get("entity").getAsJsonObject();
                                    Gson gson = new GsonBuilder().create();
                                    SystemConfiguration systemConfiguration = gson.fromJson(jsonResponse, SystemConfiguration.class);
                                    // Copies the server id into the _id field that Cupboard maps
                                    // entities by.
                                    systemConfiguration.set_id(systemConfiguration.getId());
                                    if ("FACILITY_SMART_DEVICE_NOKE_MOBILE_KEY".equalsIgnoreCase(systemConfiguration.getName()) &&
                                            org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfiguration.getValue())) {
                                        AppPreferences.setValue(TccApplication.getAppContext(), "NOKE_MOBILE_KEY", systemConfiguration.getValue());
                                    }
                                    startNokeSession();
                                } else {
                                    ApiError error = ErrorMapper.fromResponse(response);
                                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            DebugLog.logError(TAG, t.getMessage());
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Same release as stopIntercomService, but obtained through the activity context.
     */
    public void disconnectIntercom() {
        CallManager.getInstance(this).release();
    }

    /**
     * Stores the request by its key, replacing an earlier one with that key, then sends it. With
     * no socket, connectWebSocket opens one and sends every stored request, this one included.
     * With a socket whose last state was 3 or 4, a new socket replaces it before sending. Errors
     * are logged and the request stays stored for the next connect.
     */
    @Override
    public void subscribe(PendingRequest pendingRequest) {
        DebugLog.logDebug(TAG, "subscribe : " + pendingRequest.getToken());
        try {
            if (this.subscriptions == null) {
                this.subscriptions = new HashMap<>();
            }
            this.subscriptions.put(pendingRequest.getKey(), pendingRequest);
            if (this.webSocket == null) {
                connectWebSocket();
            } else {
                if (networkState == 3 || networkState == 4) {
                    webSocket = new SocketClient("wss://ws.condo.example/api/deviceSocket", null, true, this, handler);
                    webSocket.connect();
                }
                webSocket.sendRequest(pendingRequest);
            }
            DebugLog.logDebug(TAG, "subscriptions : " + subscriptions.size());
        } catch (Exception e) {
            DebugLog.logErrorException(TAG, "Failed to connect to websocket", e);
        }
    }

    /**
     * Maps the cursor to systemConfiguration and parses its value as a JSON object to read
     * contactNo. When no entity comes back the field is null and nothing is parsed; a value that
     * is not a JSON object makes getAsJsonObject throw.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.systemConfiguration = CupboardFactory.cupboard().withCursor(data)
                .get(SystemConfiguration.class);
        if (this.systemConfiguration != null) {
            Gson gson = new GsonBuilder().create();
            JsonObject jsonObj = gson.fromJson(this.systemConfiguration.getValue(),
                    JsonElement.class).getAsJsonObject();
            String mgtContactNo = jsonObj.get("contactNo").getAsString();
        }
    }

    /**
     * Gate for the home page. If a renewal was recorded, home is shown directly. A guest gets
     * nothing. Otherwise the Drareza SDK is initialised and DrarezaAuthFragment is shown, and its
     * onResult records the renewal and opens home. forceRenew is passed to that fragment.
     */
    public void checkDrarezaSession(boolean forceRenew) {
        if (AppPreferences.getValue(this, "DRAREZA_SESSION_RENEWED").equals("true")) {
            // showPage(5) runs before initViews, so the home fragment is queued first and the
            // navigation bar is set up afterwards.
            showPage(5);
            initViews();
            DebugLog.logDebug(TAG, "Drareza session had been refreshed previously.");
            return;
        }
        if (!SecurePrefs.hasNonGuestProfile(getApplicationContext())) {
            DebugLog.logDebug(TAG, "User is not logged in do not need to do");
            return;
        }
        ((TccApplication) getApplication()).initDrareza();
        DrarezaAuthFragment authFragment = DrarezaAuthFragment.newInstance();
        authFragment.setForceRenew(forceRenew);
        authFragment.show(getSupportFragmentManager(), DrarezaAuthFragment.class.getCanonicalName());
    }

    /**
     * Handler for the permission-denied and profile-update messages of the activity.
     */
    static class PermissionHandler extends Handler {

        /**
         * Holds the activity weakly; a message handled after the activity has been collected is
         * dropped by the null check below.
         */
        private final WeakReference<MainActivity> activityRef;

        PermissionHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            MainActivity activity = activityRef.get();
            if (null != activity) {
                switch (m.what) {
                    // Message 702 shows three buttons. Retry asks again for location, phone state
                    // and read storage with code 701. Open settings opens the app settings. The
                    // third button has no action.
                    case 702:
                        activity.showConfirmDialog(activity.getString(R.string.alert), activity.getString(R.string.security_permission_deny_msg),
                                false, activity.getString(R.string.reTry), activity.getString(R.string.open_settings),
                                activity.getString(R.string.sure), new Runnable() {
                                    @Override
                                    public void run() {
                                        // open request permission again
                                        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                701);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        DateUtils.openAppSettings(activity);
                                    }
                                }, null);
                        break;
                    // Message 900 comes from a has_primary_device preference change.
                    case 900:
                        activity.showProfileUpdateAlert();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
