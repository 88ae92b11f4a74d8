/*
 * Shows the lock devices stored in the content provider, lets the user pick one, lock or unlock
 * it, refresh it, and list its events for today or yesterday. On resume it registers a local
 * receiver for sync results, starts a background device sync and subscribes to a per-unit lock
 * topic. Sync results and successful lock or refresh calls all end in reloadDevices, which
 * restarts the cursor loader. onLoadFinished rebuilds the device list and spinner, then
 * updateSelectedDevice matches the spinner item to a device, sets icons and buttons, decodes its
 * event JSON and fills the log list. The host activity must implement FragmentCallback, which
 * supplies header, alert, analytics and subscription calls.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;


import java.lang.ref.WeakReference;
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
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Acts as its own loader callbacks, as click listener for the buttons and the progress overlay, as
 * spinner listener, and as record listener for messages pushed on the lock topic.
 */
public class LockFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, RecordListener {
    public static final String TAG = LockFragment.class.getName();

    /**
     * Bundle key for the id of the lock to preselect; newInstance writes it and onCreate copies it
     * into lockId.
     */
    private static final String ARG_LOCK_ID = "ARG_LOCK_ID";

    /**
     * Retrofit service used for the lock update call and both refresh calls; one instance per
     * fragment.
     */
    APIService apiService = ApiClient.create(APIService.class);

    ImageView lockIcon;
    ImageView statusImage;
    ProgressBar batteryBar;

    Spinner lockSpinner;
    ImageView dropDownIcon;
    RadioGroup logRadioGroup;
    RadioButton todayRadio;
    RadioButton yesterdayRadio;
    RecyclerView logRecyclerView;

    TextView lockButton;
    TextView unlockButton;
    TextView refreshButton;
    TextView helpButton;

    LinearLayout progressLayout;
    ProgressDialog progressDialog;

    /**
     * Rebuilt on every switch of the radio filter when the chosen day has events; cleared instead
     * of rebuilt when it has none.
     */
    DeviceEventAdapter logAdapter;
    /**
     * Lock devices from the last non-empty load, in spinner order; stays null until then, which
     * updateHeader uses to keep navigation hidden.
     */
    List<SmartThingsDevice> devices;
    /**
     * Events of the selected device, decoded from its stored JSON and sorted newest first; an
     * empty list when the JSON decodes to null.
     */
    List<SmartThingsDeviceEvent> events;
    ArrayAdapter spinnerAdapter;
    /**
     * Device whose data name matches the spinner's selected item; also set in onLoadFinished when
     * a device's id equals lockId.
     */
    SmartThingsDevice selectedDevice;
    /**
     * Id compared case-insensitively against each loaded device in onLoadFinished; starts from the
     * fragment argument and is overwritten whenever updateSelectedDevice matches a device.
     */
    String lockId;
    /**
     * Midnight of the current day. It is recomputed each time the today filter is applied.
     */
    Date today = DateUtils.startOfDay(new Date());

    /**
     * Inflated layout, kept invisible until a load returns at least one device.
     */
    View rootView;

    FragmentCallback callback;

    /**
     * Receives message 100 from onLoadFinished when the query finds no lock device.
     */
    WeakFragmentHandler handler = new WeakFragmentHandler(this);

    /**
     * Created on the first subscribeToTopic call and reused on later resumes, so subscribe and
     * unsubscribe always get the same request object.
     */
    private PendingRequest subscription;

    /**
     * Registered in onResume for the sync service's result action. The result code is only logged;
     * whatever its value, the devices are reloaded from the provider.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            reloadDevices();
        }
    };

    /**
     * The cast runs at attach time, so a host that does not implement FragmentCallback fails at
     * once instead of on the first callback use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            callback = (FragmentCallback)activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * Until devices is set, navigation is hidden; onResume calls this before any load, and
     * onLoadFinished calls it again once devices exist.
     */
    private void updateHeader() {
        if (null == devices) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.door_lock));
            callback.setBackVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * Any earlier dialog is dismissed first; otherwise its reference would be overwritten and it
     * would stay on screen with nothing left to dismiss it.
     */
    private void showProgress(String message) {
        dismissProgress();

        progressDialog = new ProgressDialog(LockFragment.this.getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Uses the inline progressLayout overlay rather than the dialog. The analytics call uses the
     * category "smart_control_" plus the unit id, or a bare "smart_control_" without a profile,
     * and the action is the LOCK type's string plus "_status", with the new status as value.
     */
    private void setLockState(String id, String newStatus) {
        progressLayout.setVisibility(View.VISIBLE);

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        callback.logEvent(MessageFormat.format("smart_control_{0}", (null != profile) ? profile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.LOCK, "status"), newStatus);

        // The status travels as a JSON string nested in "data", so for a lock request the body is
        // {"id": id, "data": "{\"status\":\"locked\"}"}.
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("status", newStatus);

        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("data", jsonData.toString());

        DebugLog.logDebug(TAG, "data : " + data);

        Call<JsonObject> setLockStatus = apiService.updateSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(), id, data, ViewFormat.EXTPUB.toString());
        setLockStatus.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The overlay is hidden before the response is parsed, so it closes on success and
                // on every error path.
                LockFragment.this.progressLayout.setVisibility(View.GONE);

                try {
                    Gson gson = new GsonBuilder().create();
                    DebugLog.logDebug(TAG, "result code: " + String.valueOf(response.body()));
                    if (response.isSuccessful()) {
                        // The device is read from the response's "entity" object. set_id copies
                        // the server id into the provider key, and the events are re-serialised
                        // into deviceEventsJson, the field updateSelectedDevice decodes.
                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                        device.set_id(device.getId());
                        device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));

                        // add to content provider
                        LockFragment.this.getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard()
                                        .withEntity(SmartThingsDevice.class)
                                        .toContentValues(device));

                        // The written row is picked up by restarting the loader rather than by
                        // updating the views directly.
                        reloadDevices();
                    } else {
                        String errorJson = response.errorBody().string();

                        // A 401 is announced as a local broadcast whose action is the text "401".
                        // Other codes parse the error body as a string-to-string map and show its
                        // first value, or a null message when the map is empty.
                        if (401 == response.code()) {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorJson);

                            Intent intent = new Intent();
                            intent.setAction(String.valueOf(401));
                            LocalBroadcastManager.getInstance(LockFragment.this.getActivity()).sendBroadcast(intent);
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorJson);

                            Map<String, String> errors = gson.fromJson(errorJson, new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType());
                            callback.showAlertDialog(getString(R.string.error), errors.isEmpty() ? null : errors.values().iterator().next(), false, getString(R.string.ok), null, null, null);
                        }
                    }
                } catch (Exception ex) {
                    // A parsing or insert failure still hides the progress overlay, and an alert
                    // is shown while the fragment is attached.
                    LockFragment.this.progressLayout.setVisibility(View.GONE);
                    ex.printStackTrace();
                    if (null != LockFragment.this.getActivity()) {
                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LockFragment.this.progressLayout.setVisibility(View.GONE);
                DebugLog.logDebug(TAG, t.getMessage());
                if (null != LockFragment.this.getActivity()) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });


    }

    private void dismissProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startDeviceSync() {
        showProgress(getString(R.string.loading));

        // load devices
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (null != profile) {
            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    public static LockFragment newInstance(String lockId) {
        LockFragment fragment = new LockFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOCK_ID, lockId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does nothing without a selected device. It shows the loading dialog, asks the server to
     * refresh the selected device, and on success stores and reloads it the same way setLockState
     * does; errors go through ErrorMapper instead of raw JSON parsing.
     */
    private void refreshDevice() {
        if (null == selectedDevice) return;

        showProgress(getString(R.string.loading));

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        Call<JsonObject> device = apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString());
        device.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                try {
                    Gson gson = new GsonBuilder().create();
                    DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));
                    if (response.isSuccessful()) {
                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                        device.set_id(device.getId());
                        device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));

                        LockFragment.this.getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard()
                                        .withEntity(SmartThingsDevice.class)
                                        .toContentValues(device));

                        reloadDevices();
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        // For a 401, the code itself becomes the broadcast action. Any
                        // other error code is shown in an alert.
                        if (401 == error.getCode()) {
                            Intent intent = new Intent();
                            intent.setAction(String.valueOf(error.getCode()));
                            LocalBroadcastManager.getInstance(LockFragment.this.getActivity()).sendBroadcast(intent);
                        } else {
                            callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, null, null);
                        }
                    }
                } catch (Exception ex) {
                    dismissProgress();
                    ex.printStackTrace();
                    if (null != LockFragment.this.getActivity()) {
                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                DebugLog.logDebug(TAG, t.getMessage());
                if (null != LockFragment.this.getActivity()) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * The parameter shadows the today field; the yesterday filter passes the current time moved
     * back one day, not a midnight. Events are sorted newest first (o2 against o1 gives descending
     * dates), then only those on the same day as the given date are kept.
     */
    private void showEvents(Date today) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(events)) {
            Collections.sort(events, new Comparator<SmartThingsDeviceEvent>() {
                @Override
                public int compare(SmartThingsDeviceEvent o1, SmartThingsDeviceEvent o2) {
                    return o2.getEventDate().compareTo(o1.getEventDate());
                }
            });

            List<SmartThingsDeviceEvent> filteredEvents = (List<SmartThingsDeviceEvent>) org.apache.commons.collections4.CollectionUtils.select(events, new org.apache.commons.collections4.Predicate<SmartThingsDeviceEvent>() {
                @Override
                public boolean evaluate(SmartThingsDeviceEvent event) {
                    Date date = new Date(event.getEventDate());

                    return net.torlevia.tcc.util.DateUtils.isSameDay(today, date);
                }
            });

            DebugLog.logDebug(TAG, "events : " + filteredEvents.size());
            // When some events match, a new adapter is built with a no-op action callback and
            // attached. When none match, an existing adapter is emptied so the previous day's list
            // does not stay visible.
            if (null != filteredEvents && filteredEvents.size() > 0) {
                logAdapter = new DeviceEventAdapter(getContext(), filteredEvents, new ActionCallback() {
                    @Override
                    public void onAction(String action, Object object, int position) {

                    }
                });

                logRecyclerView.setAdapter(logAdapter);

                logAdapter.notifyDataSetChanged();
            } else if (null != logAdapter) {
                logAdapter.setEvents(new ArrayList<SmartThingsDeviceEvent>());
                logAdapter.notifyDataSetChanged();
            }
        } else {
            if (null != logAdapter) {
                logAdapter.setEvents(new ArrayList<SmartThingsDeviceEvent>());
                logAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called after each load and on each spinner change. It matches the spinner's item to a
     * device, updates battery, icons and buttons, saves the choice in AppPreferences, refreshes
     * the event list for the checked day and then asks the server to refresh the device.
     */
    private void updateSelectedDevice() {
        Gson gson = new GsonBuilder().create();
        if (null == selectedDevice) {
            // reset to first item
            lockSpinner.setOnItemSelectedListener(null);
            lockSpinner.setSelection(0, false);

            lockSpinner.setOnItemSelectedListener(this);
        }

        // update lock button
        for (SmartThingsDevice device : devices) {
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
            String selectedItem = (lockSpinner.getSelectedItem() != null) ? lockSpinner.getSelectedItem().toString() : null;

            // Devices are matched by the name in their data JSON against the spinner item's text,
            // ignoring case; if names repeat, the last matching device in the list wins.
            if (null != selectedItem && (data.getName().equalsIgnoreCase(selectedItem))) {
                selectedDevice = device;
                lockId = device.getSmartThingsId();
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.LOCK.toString(), selectedDevice.getSmartThingsId());

                // The device id stored as the tag is what the lock and unlock buttons send to
                // setLockState.
                statusImage.setTag(device.getId());
                batteryBar.setProgress(data.getBattery());

                // Only a status of "locked", in any case, counts as locked; any other value,
                // including null, shows the unlocked state with only the lock button enabled.
                if ("locked".equalsIgnoreCase(data.getStatus())) {
                    lockIcon.setEnabled(true);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));

                    lockButton.setEnabled(false);
                    unlockButton.setEnabled(true);
                } else {
                    lockIcon.setEnabled(false);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));

                    lockButton.setEnabled(true);
                    unlockButton.setEnabled(false);
                }
            }
        }

        // update events
        if (null != selectedDevice) {

            List<SmartThingsDeviceEvent> deviceEvents = gson.fromJson(selectedDevice.getDeviceEventsJson(), new com.google.gson.reflect.TypeToken<List<SmartThingsDeviceEvent>>(){}.getType());
            events = deviceEvents;
            if (events == null) {
                events = new ArrayList<SmartThingsDeviceEvent>();
            }
            Collections.sort(events, new Comparator<SmartThingsDeviceEvent>() {
                @Override
                public int compare(SmartThingsDeviceEvent o1, SmartThingsDeviceEvent o2) {
                    return o2.getEventDate().compareTo(o1.getEventDate());
                }
            });

            DebugLog.logDebug(TAG, selectedDevice.getDeviceType() + " : device events : " + events.size() + " " + selectedDevice.getDeviceEventsJson());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(events)) {
                DebugLog.logDebug(TAG, "checked id : " + logRadioGroup.getCheckedRadioButtonId() + " " +  R.id.rbToday);
                // Reapplies the filter currently checked in the radio group, so a reload keeps
                // showing the day the user chose.
                if (logRadioGroup.getCheckedRadioButtonId() == R.id.rbToday) {
                    today = DateUtils.startOfDay(new Date());
                    showEvents(today);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    showEvents(cal.getTime());
                }
            } else {
                if (null != logAdapter) {
                    logAdapter.setEvents(new ArrayList<SmartThingsDeviceEvent>());
                    logAdapter.notifyDataSetChanged();
                }
            }

            sendAutoRefresh();
        }
    }

    /**
     * Restarting loader 0 reruns the query and drops the previous cursor's results; it is skipped
     * when the fragment is detached, since the loader needs an activity context.
     */
    private void reloadDevices() {
        // ensures phone activity isn't null
        if (getActivity() == null) return;

        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Fire-and-forget refresh request for the selected device; both the response and the failure
     * are ignored here. It runs after every updateSelectedDevice call that has a selected device.
     */
    private void sendAutoRefresh() {
        if (null != selectedDevice && getActivity() != null) {
            DebugLog.logError("LockFragments ", "Sending auto refresh for " + selectedDevice);
            UserProfile profile = SecurePrefs.getUserProfile(getActivity());

            Call<JsonObject> device = apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString());
            device.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Builds the topic from the unit id and the LOCK type's string, for example
     * "/topic/condo-units/42/deviceType/" followed by that string for unit 42, with request id
     * "sub-" plus the same type. Without a profile nothing is subscribed.
     */
    public void subscribeToTopic() {
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        if (profile != null) {
            if (subscription == null) {
                String topic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(profile.getUnit().getId()), SmartThingsDeviceType.LOCK);
                subscription = new PendingRequest("sub-" + SmartThingsDeviceType.LOCK, topic, this);
            }


            callback.subscribe(subscription);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                null,
                "deviceType=?",
                new String[] { SmartThingsDeviceType.LOCK.toString() },
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        DebugLog.logDebug(TAG, "onLoadFinished");
        // An empty cursor dismisses the loading dialog and posts message 100; the root view stays
        // invisible and the spinner keeps its old items.
        if (!data.moveToFirst() || data.getCount() == 0){
            // no devices avail
            dismissProgress();

            handler.sendEmptyMessage(100);

        } else {
            List<SmartThingsDevice> deviceList = CupboardFactory.cupboard()
                    .withCursor(data)
                    .iterate(SmartThingsDevice.class)
                    .list(false);

            // Sorted by the devices' natural ordering through a raw cast, so spinner order follows
            // that comparison.
            Collections.sort((List)deviceList);

            devices = new ArrayList<>();
            int index = 0;
            int selectedIndex = 0;
            for (SmartThingsDevice smartThingsDevice : deviceList) {
                // The type is checked again, ignoring case. index counts only kept devices, so
                // selectedIndex is a position in the spinner list. For example, if lockId matches
                // the second lock, selectedIndex is 1; with no match it stays 0.
                if (SmartThingsDeviceType.LOCK.toString().equalsIgnoreCase(smartThingsDevice.getDeviceType())) {
                    devices.add(smartThingsDevice);

                    if (smartThingsDevice.getSmartThingsId().equalsIgnoreCase(lockId)) {
                        selectedDevice = smartThingsDevice;
                        selectedIndex = index;
                    }

                    index++;
                }
            }

            spinnerAdapter.clear();
            spinnerAdapter.addAll(devices);

            // The listener is detached while the selection is set, so updateSelectedDevice runs
            // once explicitly below instead of also through onItemSelected.
            lockSpinner.setOnItemSelectedListener(null);
            lockSpinner.setSelection(selectedIndex, false);
            lockSpinner.setOnItemSelectedListener(this);

            // The picker is usable only with two or more locks; with a single lock it is disabled
            // and the drop-down icon is removed.
            lockSpinner.setEnabled(devices.size() > 1);
            dropDownIcon.setVisibility((devices.size() > 1) ? View.VISIBLE : View.GONE);

            updateSelectedDevice();
            dismissProgress();

            updateHeader();

            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRecord(Map<String, String> headers, String message) {
        DebugLog.logDebug(TAG, "onMessage : " + message);

        Gson gson = new GsonBuilder().create();
        SmartThingsDevice device = gson.fromJson(message, SmartThingsDevice.class);
        device.set_id(device.getId());
        device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));

        SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, data.getDeviceType() + " " + data.getStatus());

        if (null != getActivity()) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard()
                            .withEntity(SmartThingsDevice.class)
                            .toContentValues(device));
        }
    }

    @Override
    public void onClick(View v) {
        // progressLayout is also registered with this listener but has no case here; having a
        // listener makes the overlay consume taps, so controls beneath it cannot be pressed while
        // a lock request runs.
        switch (v.getId()) {
            case R.id.tvLock:
                setLockState(String.valueOf(statusImage.getTag()), "locked");
                break;

            case R.id.tvUnlock:
                setLockState(statusImage.getTag().toString(), "unlocked");
                break;

            case R.id.tvRefresh:
                refreshDevice();
                break;

            // Opens the help page in the app's web view activity, with title and address taken
            // from string resources and a fade transition.
            case R.id.btnHelp:
                DebugLog.logDebug(TAG, "help");
                // show help
                Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
                webViewIntent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                webViewIntent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.lock_help_url));
                startActivity(webViewIntent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lockId = getArguments().getString(ARG_LOCK_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView unitNumberLabel = getActivity().findViewById(R.id.tvUnitno);

        // Kept invisible until onLoadFinished finds at least one lock.
        rootView = inflater.inflate(R.layout.fragment_locks, container, false);
        rootView.setVisibility(View.INVISIBLE);

        dropDownIcon = rootView.findViewById(R.id.ivLockDropDown);
        lockSpinner = rootView.findViewById(R.id.spLocks);
        lockIcon = rootView.findViewById(R.id.icon_lock);
        statusImage = rootView.findViewById(R.id.ivLockStatus);

        lockButton = rootView.findViewById(R.id.tvLock);
        lockButton.setOnClickListener(this);

        unlockButton = rootView.findViewById(R.id.tvUnlock);
        unlockButton.setOnClickListener(this);

        refreshButton = rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);

        batteryBar = rootView.findViewById(R.id.battery_status);

        progressLayout = rootView.findViewById(R.id.mainDoorProgress);
        progressLayout.setOnClickListener(this);

        helpButton = rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        // Starts with an empty list; onLoadFinished clears and refills it on each non-empty load.
        spinnerAdapter = new ArrayAdapter<SmartThingsDevice>(getActivity(), R.layout.spinner_item, new ArrayList<SmartThingsDevice>());
        lockSpinner.setAdapter(spinnerAdapter);
        lockSpinner.setOnItemSelectedListener(this);

        logRecyclerView = rootView.findViewById(R.id.lvLog);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        logRecyclerView.setLayoutManager(linearLayoutManager);

        logRadioGroup = rootView.findViewById(R.id.rgLog);
        todayRadio = rootView.findViewById(R.id.rbToday);
        todayRadio.setTypeface(Typeface.createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        yesterdayRadio = rootView.findViewById(R.id.rbYesterday);
        yesterdayRadio.setTypeface(Typeface.createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        // Switching the filter only re-filters the events already decoded; it does not reload
        // devices.
        logRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                DebugLog.logDebug(TAG, "onCheckedChanged : " + events);
                switch (checkedId) {
                    case R.id.rbToday:
                        today = DateUtils.startOfDay(new Date());
                        showEvents(today);
                        break;

                    case R.id.rbYesterday:
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        showEvents(cal.getTime());
                        break;
                }
            }
        });
        // Checking Today after the listener is attached triggers onCheckedChanged at once; events
        // is still null then, so showEvents leaves the list empty until the first load.
        logRadioGroup.check(R.id.rbToday);

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spLocks:
                updateSelectedDevice();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        // unsubscribe
        callback.unsubscribe(subscription);
        dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateHeader();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        startDeviceSync();

        // subscribe for device notifications
        subscribeToTopic();
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive, and handles a message
     * only while the fragment is still added to an activity.
     */
    static class WeakFragmentHandler extends Handler {
        private final WeakReference<LockFragment> fragmentRef;

        WeakFragmentHandler(LockFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            final LockFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {
                // no lock devices found
                if (message.what == 100) {
                    fragment.callback.openSmartLives("https://residence.example/front/serving-requests/add");
                }
            }
        }
    }
}
