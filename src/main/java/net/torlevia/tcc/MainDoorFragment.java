/*
 * Displays the unit's lock device: its locked state, battery level and an event log for today or
 * yesterday, with actions to lock, unlock, refresh and open help. On each resume it registers a
 * local receiver, starts a background sync and subscribes to a socket topic for the unit's lock
 * devices. Each sync broadcast restarts a CursorLoader over the content provider, and the first
 * matching row becomes device and is drawn. Lock, unlock and refresh responses and socket records
 * are parsed with Gson and drawn through the same bindDevice path. onPause undoes the receiver,
 * subscription and dialog.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.adapter.DeviceEventAdapter;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsDevice;
import net.torlevia.tcc.model.SmartThingsDeviceData;
import net.torlevia.tcc.model.SmartThingsDeviceEvent;
import net.torlevia.tcc.model.SmartThingsDeviceType;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.SmartThingsDeviceSyncService;
import net.torlevia.tcc.socket.PendingRequest;
import net.torlevia.tcc.socket.RecordListener;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.AppFont;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import nl.qbusict.cupboard.CupboardFactory;

public class MainDoorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        RecordListener {
    public static final String TAG = MainDoorFragment.class.getName();
    TextView unlockText, refreshText, helpText, lockText;
    RecyclerView logList;
    ProgressBar batteryProgress;
    RadioGroup logGroup;
    RadioButton todayRadio, yesterdayRadio;
    /**
     * Holds the events of the last bound device, sorted newest first by bindDevice; the radio
     * group filters this list by day. It stays null until the first bind.
     */
    List<SmartThingsDeviceEvent> deviceEvents;
    APIService apiService = ApiClient.create(APIService.class);
    LinearLayout mainDoorProgress;
    ImageView lockIcon, lockStatusImage;
    View rootView;
    ProgressDialog progressDialog;
    FragmentCallback callback;
    DeviceEventAdapter logAdapter;
    /**
     * Set only from the loader cursor in onLoadFinished; refreshDevice reads its id and
     * updateHeader hides navigation while it is null. Lock, refresh and socket responses are drawn
     * through bindDevice but never stored here.
     */
    SmartThingsDevice device;
    /**
     * Built once on the first subscribe and reused, so onPause unsubscribes the same request
     * object that onResume subscribed.
     */
    private PendingRequest subscription;

    /**
     * Truncated from the clock again before each use, so a fragment kept alive past midnight
     * moves on to the new day. The yesterday date is likewise recomputed from the clock on each
     * use.
     */
    Date today = DateUtils.truncateToDay(new Date());

    /**
     * Receives the message onLoadFinished sends when no lock device is stored; the weak reference
     * keeps a pending message from holding a destroyed fragment alive.
     */
    DoorCallbackHandler handler = new DoorCallbackHandler(this);

    /**
     * The Local Resultreceiver for receiving data from SmartThingsDeviceSyncService
     */

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is only logged; any broadcast, whatever its code, reloads the device
            // from the provider.
            int result = intent.getIntExtra("resultCode", 0);

            DebugLog.logDebug(TAG, "on receive : " + result);

            loadEvents();

        }
    };

    static class DoorCallbackHandler extends Handler {

        private final WeakReference<MainDoorFragment> fragmentRef;

        DoorCallbackHandler(MainDoorFragment f) {
            fragmentRef = new WeakReference<MainDoorFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            MainDoorFragment self = fragmentRef.get();
            // A message can be handled after the fragment is detached; calling the host then would
            // reach a missing activity, so the message is dropped.
            if (self == null || self.getActivity() == null || !self.isAdded()) {
                return;
            }

            // 100 is the code onLoadFinished sends when the provider holds no lock device; the
            // host is then asked to open a fixed page through openSmartLives.
            if (msg.what == 100) {
                self.callback.openSmartLives("https://residences.example/app/front/serving-requests/add");
            }
        }
    }

    /**
     * prepare header
     */

    private void updateHeader() {

        // Navigation stays hidden until a lock device is loaded; onResume calls this before any
        // load, and onLoadFinished calls it again once device is set.
        if (device == null) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            //set header
            callback.setTitle(getString(R.string.main_door));
            callback.setBackVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * show progress dialog
     * @param message
     */

    private void showProgress(String message) {

        // Dismissing first keeps at most one dialog open, since syncDevices and refreshDevice both
        // call this and the earlier reference would otherwise be overwritten.
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();

    }

    private void updateLockStatus(String deviceId, final String status) {
        // Lock and unlock show this inline progress view instead of the dialog; each response path
        // below hides it again.
        mainDoorProgress.setVisibility(View.VISIBLE);

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        // Logs an analytics event named after the unit id, for example smart_control_42, or
        // smart_control_ with no profile, keyed by the lock type followed by _status, with the
        // requested status as value.
        callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId() : ""),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.LOCK, "status"), status);

        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("status", status);

        JsonObject dataRequestObj = new JsonObject();
        dataRequestObj.addProperty("id", deviceId);
        // The status is nested as JSON text, not as an object: the body becomes {"id": deviceId,
        // "data": "{\"status\":\"locked\"}"}.
        dataRequestObj.addProperty("data", dataObj.toString());

        DebugLog.logDebug(TAG, "data : " + dataRequestObj);

        apiService.updateSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), deviceId, dataRequestObj, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        mainDoorProgress.setVisibility(View.GONE);
                        try {
                            Gson gson = new GsonBuilder().create();

                            DebugLog.logDebug(TAG, "result code: " + String.valueOf(response.body()));

                            if (response.isSuccessful()) {
                                SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                // Events are serialized back into the events JSON field because
                                // bindDevice reads events only from that field.
                                device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));

                                bindDevice(device);

                            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == response.code()) {

                                String errorMessage = response.errorBody().string();
                                DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorMessage);
                                // A 401 is broadcast locally with the action "401" for whichever
                                // receiver handles it; no dialog is shown here.
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)));
                            } else {
                                String errorMessage = response.errorBody().string();

                                DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorMessage);

                                // Other error bodies are read as a flat map of strings and the
                                // first value becomes the alert text, or no text when the map is
                                // empty; a body that is not such a map lands in the catch block
                                // and shows the generic network error.
                                Map<String, String> errors = gson.fromJson(errorMessage, new TypeToken<Map<String, String>>() {
                                }.getType());
                                callback.showAlertDialog(getString(R.string.error), errors.isEmpty() ? null : errors.values().iterator().next(), false, getString(R.string.ok), null, null, null);

                            }

                        } catch (Exception e) {
                            mainDoorProgress.setVisibility(View.GONE);
                            e.printStackTrace();
                            if (getActivity() != null) {
                                callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        mainDoorProgress.setVisibility(View.GONE);
                        DebugLog.logDebug(TAG, t.getMessage());

                        // The callback can arrive after the fragment is detached, when getString
                        // would throw, so the alert is skipped.
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                        }
                    }
                });
    }

    /**
     * dismiss progress
     */

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void syncDevices() {
        // The dialog is dismissed by onLoadFinished once the sync broadcast triggers a reload, or
        // by onPause; with no stored profile no sync starts and the dialog stays until onPause.
        showProgress(getString(R.string.loading));
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {

            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    /**
     * Creates a new instance of this fragment
     *
     * @return MainDoorFragment
     */

    public static MainDoorFragment newInstance() {
        MainDoorFragment fragment = new MainDoorFragment();
        return fragment;
    }


    private void refreshDevice() {
        showProgress(getString(R.string.loading));
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // The id comes from the field set in onLoadFinished; the Refresh button sits in the root
        // view, which stays invisible and so cannot be tapped until that load has set it.
        apiService.refreshSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), String.valueOf(device.getId()), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        try {
                            Gson gson = new GsonBuilder().create();
                            DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));
                            if (response.isSuccessful()) {

                                SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));

                                bindDevice(device);

                            } else {

                                // ErrorMapper turns the error response into a code and message;
                                // the 401 check here uses that mapped code rather than the HTTP
                                // status directly.
                                ApiError error = ErrorMapper.fromResponse(response);
                                if (HttpURLConnection.HTTP_UNAUTHORIZED == error.getCode()) {
                                    // For refresh, the action of the unauthorized broadcast is the
                                    // code as text, "401".
                                    LocalBroadcastManager.getInstance(MainDoorFragment.this.getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                } else {
                                    callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, null, null);
                                }
                            }

                        } catch (Exception e) {
                            dismissProgress();
                            e.printStackTrace();
                            if (getActivity() != null) {
                                callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());

                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                        }
                    }
                });
    }

    /**
     * Show events of specified date
     *
     * @param filterDate
     */

    private void filterEventsByDate(final Date filterDate) {

        // A null or empty list changes nothing on screen, so the adapter and visibility from the
        // previous filter remain.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deviceEvents)) {

            // Sorts newest first by event date; bindDevice sorts too, but the radio listener calls
            // this method directly.
            Collections.sort(deviceEvents, new Comparator<SmartThingsDeviceEvent>() {
                @Override
                public int compare(SmartThingsDeviceEvent o1, SmartThingsDeviceEvent o2) {
                    return o2.getEventDate().compareTo(o1.getEventDate());
                }
            });

            // CollectionUtils.select gathers the events whose timestamp DateUtils.isSameDay places
            // on the day of filterDate; the cast relies on the returned collection being a List.
            List<SmartThingsDeviceEvent> filteredEvents = (List<SmartThingsDeviceEvent>) org.apache.commons.collections4.CollectionUtils.select(deviceEvents, new org.apache.commons.collections4.Predicate<SmartThingsDeviceEvent>() {
                @Override
                public boolean evaluate(SmartThingsDeviceEvent item) {
                    return net.torlevia.tcc.util.DateUtils.isSameDay(filterDate, new Date(item.getEventDate()));
                }
            });

            // Each filter change builds a fresh adapter that replaces the old one; with no
            // matching event the list is hidden instead.
            if (filteredEvents != null && filteredEvents.size() > 0) {
                logAdapter = new DeviceEventAdapter(getContext(), filteredEvents, new ActionCallback() {
                    @Override
                    public void onAction(String action, Object model, int position) {

                    }
                });

                logList.setAdapter(logAdapter);
                logList.setVisibility(View.VISIBLE);
                logList.setVisibility(View.VISIBLE);
            } else {
                logList.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Bind data values to UI
     *
     * @param mainDoorSmartDevice
     */

    private void bindDevice(final SmartThingsDevice mainDoorSmartDevice) {
        Gson gson = new GsonBuilder().create();

        // The device's data field holds JSON text, parsed here for its status and battery values.
        SmartThingsDeviceData smartLockDeviceData = gson.fromJson(mainDoorSmartDevice.getData(), SmartThingsDeviceData.class);

        // Only a lock-type device updates the status widgets; any other type still has its events
        // handled below.
        if (SmartThingsDeviceType.LOCK.toString().equalsIgnoreCase(mainDoorSmartDevice.getDeviceType())) {

            // The device id is kept as the image's tag; onClick reads it back as the id for lock
            // and unlock requests.
            lockStatusImage.setTag(mainDoorSmartDevice.getId());
            batteryProgress.setProgress(smartLockDeviceData.getBattery());

            // A status equal to "locked", ignoring case, enables the lock icon and the Unlock
            // action; any other status, null included, enables Lock instead, so only the action
            // that changes the state is offered.
            if ("locked".equalsIgnoreCase(smartLockDeviceData.getStatus())) {
                lockIcon.setEnabled(true);
                lockStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                lockText.setEnabled(false);
                unlockText.setEnabled(true);
            } else {
                lockIcon.setEnabled(false);
                lockStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                lockText.setEnabled(true);
                unlockText.setEnabled(false);

            }
        }

        final Type deviceEventsType = new TypeToken<List<SmartThingsDeviceEvent>>() {
        }.getType();

        // Events come from the JSON field rather than getDeviceEvents, which is why every caller
        // fills that field first; a null field yields null, replaced just below with an empty
        // list.
        deviceEvents = gson.fromJson(mainDoorSmartDevice.getDeviceEventsJson(), deviceEventsType);
        if (deviceEvents == null) {
            deviceEvents = new ArrayList<SmartThingsDeviceEvent>();
        }

        Collections.sort(deviceEvents, new Comparator<SmartThingsDeviceEvent>() {
            @Override
            public int compare(SmartThingsDeviceEvent o1, SmartThingsDeviceEvent o2) {
                return o2.getEventDate().compareTo(o1.getEventDate());
            }
        });

        DebugLog.logDebug(TAG, mainDoorSmartDevice.getDeviceType() + " : device events : " + deviceEvents.size() + " " + mainDoorSmartDevice.getDeviceEventsJson());

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deviceEvents)) {

            DebugLog.logDebug(TAG, "checked id : " + logGroup.getCheckedRadioButtonId() + " " + R.id.rbToday);

            // Filtering follows whichever radio is checked, so a rebind from a socket record or
            // response keeps the day the user picked.
            if (logGroup.getCheckedRadioButtonId() == R.id.rbToday) {
                today = DateUtils.truncateToDay(new Date());
                filterEventsByDate(today);
            } else {
                // Yesterday is the current time moved back one calendar day, with its time of day
                // kept.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);

                filterEventsByDate(cal.getTime());
            }

        }

    }


    private void loadEvents() {
        // A sync broadcast can arrive once the fragment is detached; without an activity there is
        // no loader manager to use.
        if (getActivity() == null) return;
        // restartLoader drops any earlier load so the provider is queried afresh after each sync;
        // id 0 is the only loader this fragment starts.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void subscribe() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {

            if (subscription == null) {
                // For a unit id of 42 the topic is /topic/condo-units/42/deviceType/ followed by
                // the lock type; String.valueOf keeps MessageFormat from adding digit grouping to
                // a numeric id.
                String topic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(userProfile.getUnit().getId()), SmartThingsDeviceType.LOCK);
                subscription = new PendingRequest("sub-" + SmartThingsDeviceType.LOCK, topic, this);
            }

            // The host owns the socket connection; this fragment only hands it the request and
            // receives records through onRecord.
            callback.subscribe(subscription);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects every stored device whose deviceType column equals the lock type; onLoadFinished
        // reads only the first row.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                null, "deviceType=?", new String[]{SmartThingsDeviceType.LOCK.toString()}, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor means no lock device is stored for the unit, which leads to the handler
        // message below.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {

            // Cupboard maps the cursor's current row onto a device object, which becomes the
            // fragment's device.
            device = CupboardFactory.cupboard().withCursor(cursor).get(SmartThingsDevice.class);

            bindDevice(device);
            dismissProgress();
            updateHeader();
            // The root view was inflated invisible, so the screen first appears only once a device
            // is bound.
            rootView.setVisibility(View.VISIBLE);
        } else {
            dismissProgress();
            // Going through the handler runs the host call on a later pass of the message loop,
            // after checking the fragment is still attached.
            handler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRecord(Map<String, String> headers, final String message) {
        DebugLog.logDebug(TAG, "onMessage : " + message);

        final Gson gson = new GsonBuilder().create();

        // Records that arrive while the fragment is detached are dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SmartThingsDevice mainDoorDevice = gson.fromJson(message, SmartThingsDevice.class);
                    DebugLog.logDebug(TAG, " events : " + mainDoorDevice.getDeviceEvents());
                    mainDoorDevice.setDeviceEventsJson(gson.toJson(mainDoorDevice.getDeviceEvents()));

                    bindDevice(mainDoorDevice);
                }
            });

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvLock:
                updateLockStatus(String.valueOf(lockStatusImage.getTag()), "locked");
                break;
            case R.id.tvUnlock:
                updateLockStatus(lockStatusImage.getTag().toString(), "unlocked");
                break;
            case R.id.tvRefresh:
                refreshDevice();
                break;
            case R.id.btnHelp:

                DebugLog.logDebug(TAG, "help");
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.lock_help_url));
                startActivity(intent);
                // Must follow startActivity directly to apply the fade to that activity switch.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final TextView unitNoView = (TextView) getActivity().findViewById(R.id.tvUnitno);


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main_door, container, false);

        rootView.setVisibility(View.INVISIBLE);

        lockIcon = (ImageView) rootView.findViewById(R.id.icon_lock);
        lockStatusImage = (ImageView) rootView.findViewById(R.id.ivLockStatus);

        lockText = (TextView) rootView.findViewById(R.id.tvLock);
        lockText.setOnClickListener(this);

        unlockText = (TextView) rootView.findViewById(R.id.tvUnlock);
        unlockText.setOnClickListener(this);

        refreshText = (TextView) rootView.findViewById(R.id.tvRefresh);
        refreshText.setOnClickListener(this);

        batteryProgress = (ProgressBar) rootView.findViewById(R.id.battery_status);
        mainDoorProgress = (LinearLayout) rootView.findViewById(R.id.mainDoorProgress);
        // The listener makes the progress overlay clickable; onClick ignores its id, so taps on it
        // are consumed instead of reaching the buttons beneath.
        mainDoorProgress.setOnClickListener(this);

        helpText = (TextView) rootView.findViewById(R.id.btnHelp);
        helpText.setOnClickListener(this);

        logList = (RecyclerView) rootView.findViewById(R.id.lvLog);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        logList.setLayoutManager(layoutManager);
        logList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        logGroup = (RadioGroup) rootView.findViewById(R.id.rgLog);

        todayRadio = (RadioButton) rootView.findViewById(R.id.rbToday);
        todayRadio.setTypeface(Typeface.createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));

        yesterdayRadio = (RadioButton) rootView.findViewById(R.id.rbYesterday);
        yesterdayRadio.setTypeface(Typeface.createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));

        logGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                DebugLog.logDebug(TAG, "onCheckedChanged : " + deviceEvents);

                switch (i) {
                    case R.id.rbToday:
                        // The date is recomputed from the clock, so a screen kept open past
                        // midnight filters by the new day.
                        today = DateUtils.truncateToDay(new Date());
                        filterEventsByDate(today);
                        break;
                    case R.id.rbYesterday:
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -1);

                        filterEventsByDate(cal.getTime());

                        break;
                }
            }
        });

        // Selects Today as the starting filter, so bindDevice's first pass shows today's events.
        logGroup.check(R.id.rbToday);


        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering the receiver and the socket subscription keeps sync results and records
        // from rebinding views while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);

        callback.unsubscribe(subscription);

        dismissProgress();
    }

    @Override
    public void onResume() {

        super.onResume();

        updateHeader();

        // The receiver is registered before syncDevices starts the sync, so the result broadcast
        // of that sync cannot arrive unheard.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        syncDevices();
        // Subscribes on each resume with the same request object, matching the unsubscribe in
        // onPause.
        subscribe();

    }


}
