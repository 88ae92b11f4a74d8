/*
 * Shows the unit's water heaters from the local device content provider and lets the user pick
 * one, switch it or every heater on or off, toggle its per-day schedule groups and refresh it from
 * the server. On resume the fragment registers for the sync service's result broadcast, starts
 * that sync and subscribes to a socket topic. The sync result restarts the loader, and
 * onLoadFinished rebuilds the heater list, restores the selection from heaterId and hands off to
 * applySelectedDevice. Server replies and socket records are written back as device rows to the
 * same URI the loader queries, 401 errors are rebroadcast locally, and other errors are shown
 * through the host's FragmentCallback. onPause undoes the receiver, subscription, dialog and
 * queued handler work.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.adapter.ScheduleDayAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsDevice;
import net.torlevia.tcc.model.SmartThingsDeviceData;
import net.torlevia.tcc.model.SmartThingsDeviceType;
import net.torlevia.tcc.model.SmartThingsScheduleConfigGroup;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.SmartThingsDeviceSyncService;
import net.torlevia.tcc.socket.PendingRequest;
import net.torlevia.tcc.socket.RecordListener;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Acts as its own loader callback, click listener, spinner listener, schedule-day toggle listener
 * and socket record listener, so every UI and data event lands in a method of this class. The host
 * activity must implement FragmentCallback, which onAttach enforces.
 */
public class HeaterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, ScheduleDayAdapter.DayToggleListener, RecordListener {
    public static final String TAG = HeaterFragment.class.getName();

    /**
     * Single modal dialog slot: showProgress replaces whatever is here and dismissProgress clears
     * it to null, so at most one dialog is tracked at a time.
     */
    ProgressDialog progressDialog;

    TextView heaterOnButton;
    TextView heaterOffButton;

    TextView allHeatersOnButton;
    TextView allHeatersOffButton;
    TextView refreshButton;
    TextView helpButton;

    ImageView heaterIcon;
    ImageView heaterStatusImage;
    ImageView dropDownImage;

    Spinner heaterSpinner;

    /**
     * Water heaters from the last load, in sorted order and matching the spinner positions one to
     * one; null until onLoadFinished runs with at least one row.
     */
    List<SmartThingsDevice> devices;
    /**
     * Raw adapter holding device objects; the spinner shows each item's string form, which
     * applySelectedDevice compares against device names.
     */
    ArrayAdapter spinnerAdapter;
    LinearLayout progressLayout;
    RecyclerView configGroupsList;

    /**
     * Schedule groups of the selected heater, sorted in place before they are handed to the
     * adapter.
     */
    List<SmartThingsScheduleConfigGroup> scheduleGroups;


    ScheduleDayAdapter scheduleGroupAdapter;

    View rootView;


    /**
     * Every server call goes through this service as an enqueued asynchronous request, so its
     * callbacks can run after the fragment has detached; most of them check getActivity before
     * touching the UI.
     */
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * External id of the heater to select. It starts as the fragment argument, is overwritten by
     * applySelectedDevice with the chosen heater, and is read by onLoadFinished, so a reload keeps
     * the same heater selected.
     */
    String heaterId;

    /**
     * Heater currently shown. The on/off clicks, refresh and schedule updates all read its id, so
     * those paths need a prior load to have set it.
     */
    SmartThingsDevice selectedDevice;
    FragmentCallback callback;

    /**
     * Created once by subscribeHeaterTopic and reused, so onPause unsubscribes the same request
     * object that onResume subscribed.
     */
    private PendingRequest heaterTopicSubscription;

    /**
     * Carries both the 500 ms delayed UI runnables from sendDeviceUpdate and message 100; onPause
     * removes all of them.
     */
    HeaterHandler handler = new HeaterHandler(this);
    /**
     * Receives the sync service's result action registered in onResume. The result code is only
     * logged, so success and failure alike reload rows from the database.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            loadDevicesFromDb();
        }
    };

    /**
     * Holds the fragment only weakly, so a queued message cannot keep a detached fragment alive. A
     * message is dropped when the fragment is gone, has no activity or is not added.
     */
    static class HeaterHandler extends Handler {
        private final WeakReference<HeaterFragment> activityRef;

        HeaterHandler(HeaterFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HeaterFragment activity = activityRef.get();
            if (activity == null || activity.getActivity() == null || !activity.isAdded()) {
                return;
            }
            // Only what 100 is handled; onLoadFinished sends it when the query returns no rows.
            switch (msg.what) {
                case 100:
                    // No water heater found: open the service request page
                    activity.callback.openSmartLives("https://www.condo.example/front/serving-requests/add");
                    break;
            }
        }
    }

    /**
     * Resolves which heater the spinner shows and syncs the on/off widgets, the stored preference,
     * the schedule list and a background refresh to it. With no selection yet, the spinner is
     * silently moved to position 0 first. Matching compares each device's data name, ignoring
     * case, with the selected item's string form; if several match, the last one wins. Example:
     * with heaters named Kitchen and Bath and Bath selected, Bath's id becomes heaterId, and if
     * its status is on, the On button is disabled and Off is enabled.
     */
    private void applySelectedDevice() {
        Gson gson = new GsonBuilder().create();
        if (selectedDevice == null) {
            heaterSpinner.setOnItemSelectedListener(null);
            heaterSpinner.setSelection(0, false);
            heaterSpinner.setOnItemSelectedListener(this);
        }
        for (SmartThingsDevice device : devices) {
            // Device state lives in a JSON string column, so it is parsed for each device on every
            // call.
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
            if (heaterSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(heaterSpinner.getSelectedItem().toString())) {
                selectedDevice = device;
                heaterId = device.getSmartThingsId();
                // Persists the choice per device type, keyed by the water-heater type string.
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString(), selectedDevice.getSmartThingsId());
                // The status image is tagged with the local row id of the matching device.
                heaterStatusImage.setTag(device.getId());
                // Any status other than on, including null, is treated as off. The button for the
                // current state is disabled, so only the opposite action can be sent.
                if ("on".equalsIgnoreCase(data.getStatus())) {
                    heaterIcon.setEnabled(true);
                    heaterStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    heaterOnButton.setEnabled(false);
                    heaterOffButton.setEnabled(true);
                } else {
                    heaterIcon.setEnabled(false);
                    heaterStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                    heaterOnButton.setEnabled(true);
                    heaterOffButton.setEnabled(false);
                }
            }
        }
        if (selectedDevice != null) {
            // Groups are stored as a JSON array on the device row; Gson needs the TypeToken to
            // build a typed list.
            scheduleGroups = gson.fromJson(selectedDevice.getDeviceScheduleConfigGroupsJson(), new com.google.gson.reflect.TypeToken<List<SmartThingsScheduleConfigGroup>>() {
            }.getType());
            // Use the stored schedule groups only when there are at least 7 of them, otherwise have the server create them
            if (!org.apache.commons.collections4.CollectionUtils.isEmpty(scheduleGroups) && scheduleGroups.size() >= 7) {
                sortScheduleGroups(scheduleGroups);
                if (scheduleGroups != null && scheduleGroups.size() > 0) {
                    scheduleGroupAdapter = new ScheduleDayAdapter(this.getContext(), scheduleGroups, this);
                    configGroupsList.setAdapter(scheduleGroupAdapter);
                    scheduleGroupAdapter.notifyDataSetChanged();
                }
            } else {
                // Asks the server to create the groups. Its reply both fills the list and stores
                // the groups JSON on the row, so a later call can find them stored.
                fetchScheduleGroups(selectedDevice.getId());
            }
            // Runs for every selection, including the one made after each load.
            autoRefreshDevice();
        }
    }

    /**
     * Restarting loader 0 rereads the heater rows, and onLoadFinished then rebuilds the screen.
     * Does nothing once the fragment has no activity.
     */
    private void loadDevicesFromDb() {
        if (getActivity() == null) {
            return;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Fire-and-forget refresh request for the selected heater. The response and any failure are
     * both ignored, and nothing is written locally here. Returns early without a selection or an
     * activity.
     */
    private void autoRefreshDevice() {
        if (selectedDevice == null || getActivity() == null) {
            return;
        }
        DebugLog.logError("header Fragment ", "Sending auto refresh for " + selectedDevice);
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        apiService.refreshSmartThingsDevice(currentProfile.getUnit().getCondoId(), currentProfile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString()).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
            }
        });
    }


    /**
     * Hides the host navigation when there are no heaters, including before the first load while
     * devices is null. Otherwise it sets the title, back button and header image and selects
     * navigation item 1.
     */
    private void updateHeaderState() {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.water_heater));
            callback.setBackVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * Dismisses any current dialog first, so the field never loses track of one that is shown.
     */
    private void showProgress(String text) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Assigns each group a sort order from its day-of-week value, then sorts the list in place by
     * the groups' natural ordering. Null or empty input is left untouched.
     */
    private void sortScheduleGroups(List<SmartThingsScheduleConfigGroup> unsortedList){
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(unsortedList)) {
            for (SmartThingsScheduleConfigGroup device : unsortedList) {
                device.setSortOrder(DateUtils.getDayOfWeekOrder(device.getDayOfWeek()));
            }
            java.util.Collections.sort(unsortedList);
        }
    }

    /**
     * Sends one update per loaded heater with the same status body, each as a separate request. No
     * loading view is passed, so the modal dialog stands in for progress. The analytics event is
     * logged once even when there are no heaters. Example: with three heaters and status off,
     * three update calls run, and each one that fails dismisses the dialog and may show its own
     * alert.
     */
    private void setAllHeaters(String status) {
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject params = new JsonObject();
        params.addProperty("status", status);
        // The event name is smart_control_ followed by the unit id, or just smart_control_ without
        // a profile; the second argument joins the type string and the word status with an
        // underscore.
        this.callback.logEvent(MessageFormat.format("smart_control_{0}", currentProfile != null ? currentProfile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.WATER_HEATER, "status"), status);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(devices)) {
            showProgress(getString(R.string.updating));
            for (SmartThingsDevice device : devices) {
                sendDeviceUpdate(String.valueOf(device.getId()), params, null);
            }
        }
    }

    /**
     * Posts a device update and, on success, writes the device from the reply's entity field to
     * the provider after 500 ms. The body wraps params as a string under data: for id 7 and status
     * on, it holds id "7" and data set to the text {"status":"on"}. A given loadingView is shown
     * during the call and hidden in every outcome. Success does not dismiss the modal dialog; that
     * is left to onLoadFinished or onPause.
     */
    private void sendDeviceUpdate(final String id, final JsonObject params, final View loadingView) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final Gson gson = new GsonBuilder().create();
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("data", params.toString());
        DebugLog.logDebug(TAG, "data : " + obj);
        apiService.updateSmartThingsDevice(currentProfile.getUnit().getCondoId(), currentProfile.getUnit().getId(), id, obj, ViewFormat.EXTPUB.toString()).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {
                try {
                    DebugLog.logDebug(TAG, "result code: " + response.code());
                    if (response.isSuccessful()) {
                        // The success work is posted on the handler with a delay, so onPause can
                        // still cancel it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                // Copies the server id into the local _id field before the row is
                                // written.
                                device.set_id(device.getId());
                                // Parsed only for the debug log below.
                                SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
                                DebugLog.logDebug(TAG, data.getDeviceType() + " " + data.getStatus());
                                if (getActivity() != null) {
                                    getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                                }
                            }
                        }, 500);
                    } else {
                        // Error paths dismiss the modal dialog at once but hide the loading view
                        // only inside the delayed runnable.
                        final ApiError error = ErrorMapper.fromResponse(response);
                        dismissProgress();
                        if (401 == error.getCode()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                    // The broadcast action is the status code as text, "401".
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                }
                            }, 500);
                        } else {
                            // Other errors raise an alert only while the fragment is still
                            // attached; an exception from the dialog call is caught and printed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (loadingView != null) {
                                            loadingView.setVisibility(View.GONE);
                                        }
                                        if (getActivity() != null) {
                                            callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }

                    }
                } catch (Exception e) {
                    // Any exception, such as one from mapping the error body, hides both progress
                    // forms without an alert.
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    dismissProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                // Network failures hide both progress forms at once and show the generic network
                // alert if the fragment is still attached.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                dismissProgress();
                DebugLog.logDebug(TAG, t.getMessage());
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }

        });
    }

    /**
     * Logs the analytics event, then updates a single heater with the inline progress layout as
     * its loading view.
     */
    private void setHeaterStatus(String id, String s) {
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());

        JsonObject params = new JsonObject();
        params.addProperty("status", s);
        this.callback.logEvent(MessageFormat.format("smart_control_{0}", currentProfile != null ? currentProfile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.WATER_HEATER, "status"), s);

        sendDeviceUpdate(id, params, progressLayout);
    }


    /**
     * Repeat calls are harmless: a second call finds the field null and only logs.
     */
    private void dismissProgress() {
        DebugLog.logDebug(TAG, "dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks the server to create schedule groups for local device id current. It stores the
     * returned device with its events and groups serialized into their JSON columns, so
     * applySelectedDevice can read them back, and shows the sorted groups. A 401 is rebroadcast,
     * other errors raise an alert, and exceptions are only printed.
     */
    private void fetchScheduleGroups(Long current) {
        DebugLog.logDebug(TAG, "current : " + current);
        final Gson gson = new GsonBuilder().create();
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        apiService.createSmartThingsScheduleConfigGroups(currentProfile.getUnit().getCondoId(), currentProfile.getUnit().getId(), String.valueOf(current), ViewFormat.EXTPUB.toString()).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                try {
                    final Gson gson = new GsonBuilder().create();
                    if (response.isSuccessful()) {
                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                        device.set_id(device.getId());
                        // These two setters fill the text columns from the object fields that Gson
                        // parsed.
                        device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));
                        device.setDeviceScheduleConfigGroupsJson(gson.toJson(device.getSmartThingsScheduleConfigGroups()));
                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                        // Replaces the list field with the server's groups. The size check from
                        // applySelectedDevice is not applied here, so any non-empty list is shown.
                        scheduleGroups = device.getSmartThingsScheduleConfigGroups();
                         if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(scheduleGroups)) {
                            sortScheduleGroups(scheduleGroups);
                            if (scheduleGroups != null && scheduleGroups.size() > 0) {
                                scheduleGroupAdapter = new ScheduleDayAdapter(HeaterFragment.this.getContext(), scheduleGroups, HeaterFragment.this);
                                configGroupsList.setAdapter(scheduleGroupAdapter);
                                scheduleGroupAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        if (401 == error.getCode()) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                DebugLog.logDebug(TAG, t.getMessage());
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });

    }

    /**
     * Called on every resume and after each schedule change. The dialog shown here is closed by
     * onLoadFinished once synced rows load. With no profile no dialog is shown and no sync
     * starts.
     */
    private void startSyncService() {
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        if (currentProfile != null) {
            showProgress(getString(R.string.loading));
            // The condo id, unit id and view format travel as intent extras to the sync job.
            final Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", currentProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", currentProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    /**
     * Stores the initial heater id in the arguments, where onCreate reads it.
     */
    public static HeaterFragment newInstance(String heaterId) {
        HeaterFragment fragment = new HeaterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("heaterId", heaterId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * User-triggered refresh: shows the loading dialog, stores the returned device and restarts
     * the loader. Unlike autoRefreshDevice it reports errors. The dialog is dismissed on every
     * response before the body is inspected.
     */
    private void refreshDevice() {
        showProgress(getString(R.string.loading));
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        apiService.refreshSmartThingsDevice(currentProfile.getUnit().getCondoId(), currentProfile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString()).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                dismissProgress();
                try {
                    final Gson gson = new GsonBuilder().create();
                    DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + response.body());
                    if (response.isSuccessful()) {
                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                        device.set_id(device.getId());
                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                        loadDevicesFromDb();
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        if (401 == error.getCode()) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, null, null);

                        }
                    }
                } catch (Exception e) {
                    dismissProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                dismissProgress();
                DebugLog.logDebug(TAG, t.getMessage());
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * Subscribes through the host to the unit's water-heater topic, whose records arrive in
     * onRecord; without a profile nothing happens. Example: for unit id 42 the topic is
     * /topic/condo-units/42/deviceType/ followed by the water-heater type string. Passing the id
     * as a string makes MessageFormat insert it unchanged.
     */
    public void subscribeHeaterTopic() {
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        if (currentProfile != null) {
            if (heaterTopicSubscription == null) {
                final String topic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(currentProfile.getUnit().getId()), SmartThingsDeviceType.WATER_HEATER);
                heaterTopicSubscription = new PendingRequest("sub-" + SmartThingsDeviceType.WATER_HEATER, topic, this);
            }
            callback.subscribe(heaterTopicSubscription);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows whose deviceType column equals the water-heater type string, with no
        // projection or order; sorting is done in onLoadFinished.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, "deviceType=?", new String[]{SmartThingsDeviceType.WATER_HEATER.toString()}, null);
    }

    @Override
    public void onDayChanged(final SmartThingsScheduleConfigGroup schedule) {
        showProgress(getString(R.string.updating));
        UserProfile currentProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject obj = new JsonObject();
        obj.addProperty("id", schedule.getId());
        obj.addProperty("enabled", schedule.isEnabled());
        DebugLog.logDebug(TAG, "data : " + obj);
        apiService.updateSmartThingsScheduleConfigGroup(currentProfile.getUnit().getCondoId(), currentProfile.getUnit().getId(), selectedDevice.getId(), schedule.getId(), obj, ViewFormat.EXTPUB.toString()).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                dismissProgress();
                try {
                    final Gson gson = new GsonBuilder().create();
                    DebugLog.logDebug(TAG, "result code: " + response.code());
                    if (response.isSuccessful()) {
                        DebugLog.logDebug(TAG, "result : " + response.body());
                        startSyncService();
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        if (401 == error.getCode()) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            if (getActivity() != null) {
                                callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                dismissProgress();
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }

        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the spinner once the cursor goes away; devices and selectedDevice keep their
        // last values.
        spinnerAdapter.clear();
    }

    @Override
    public void onRecord(Map<String, String> messageHeaders, String payload) {
        DebugLog.logDebug(TAG, "onMessage : " + payload);
        final Gson gson = new GsonBuilder().create();
        SmartThingsDevice device = gson.fromJson(payload, SmartThingsDevice.class);
        device.set_id(device.getId());
        SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, data.getDeviceType() + " " + data.getStatus());

        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvHeaterOn:
                setHeaterStatus(String.valueOf(selectedDevice.getId()), "on");
                break;
            case R.id.tvHeaterOff:
                setHeaterStatus(String.valueOf(selectedDevice.getId()), "off");
                break;
            case R.id.tvAllHeaterOn:
                setAllHeaters("on");
                break;
            case R.id.tvAllHeaterOff:
                setAllHeaters("off");
                break;
            case R.id.tvRefresh:
                refreshDevice();
                break;
            case R.id.btnHelp:
                DebugLog.logDebug(TAG, "help");
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.heater_help_url));
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        heaterId = getArguments().getString("heaterId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout stays hidden until onLoadFinished finds at least one row.
        rootView = inflater.inflate(R.layout.fragment_heater, container, false);
        rootView.setVisibility(View.INVISIBLE);

        heaterIcon = (ImageView) rootView.findViewById(R.id.icon_heater);
        heaterStatusImage = (ImageView) rootView.findViewById(R.id.ivHeaterStatus);
        dropDownImage = (ImageView) rootView.findViewById(R.id.ivHeaterDropDown);

        heaterOnButton = (TextView) rootView.findViewById(R.id.tvHeaterOn);
        heaterOnButton.setOnClickListener(this);

        heaterOffButton = (TextView) rootView.findViewById(R.id.tvHeaterOff);
        heaterOffButton.setOnClickListener(this);

        heaterSpinner = (Spinner) rootView.findViewById(R.id.spHeater);
        // The adapter starts empty and is refilled with device objects on each load.
        spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        heaterSpinner.setAdapter(spinnerAdapter);
        heaterSpinner.setOnItemSelectedListener(this);

        configGroupsList = (RecyclerView) rootView.findViewById(R.id.lvConfigGroups);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        configGroupsList.setLayoutManager(llm);

        allHeatersOnButton = (TextView) rootView.findViewById(R.id.tvAllHeaterOn);
        allHeatersOnButton.setOnClickListener(this);


        allHeatersOffButton = (TextView) rootView.findViewById(R.id.tvAllHeaterOff);
        allHeatersOffButton.setOnClickListener(this);

        refreshButton = (TextView) rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.heaterProgress);
        // Registering a click listener makes the overlay clickable, although onClick has no branch
        // for it.
        progressLayout.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        switch (parent.getId()) {
            case R.id.spHeater:
                applySelectedDevice();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending delayed UI updates and any queued message 100 before the views go away.
        // The progress view those updates would hide is hidden here instead.
        handler.removeCallbacksAndMessages(null);
        progressLayout.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        // Receives the same object that was subscribed on resume; it is still null if no profile
        // was found then.
        callback.unsubscribe(heaterTopicSubscription);
        dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeaderState();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));
        startSyncService();
        subscribeHeaterTopic();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // moveToFirst is false on an empty cursor, so an empty result goes to the else branch.
        if (data.moveToFirst() && data.getCount() != 0) {
            List<SmartThingsDevice> unsortedDevices = CupboardFactory.cupboard().withCursor(data).iterate(SmartThingsDevice.class).list(false);
            java.util.Collections.sort(unsortedDevices);
            devices = new ArrayList<>();
            int counter = 0;
            int spinnerPosition = 0;
            for (SmartThingsDevice device : unsortedDevices) {
                if (SmartThingsDeviceType.WATER_HEATER.toString().equalsIgnoreCase(device.getDeviceType())) {
                    devices.add(device);
                    if (device.getSmartThingsId().equalsIgnoreCase(heaterId)) {
                        selectedDevice = device;
                        spinnerPosition = counter;
                    }
                    counter++;
                }
            }
            spinnerAdapter.clear();
            spinnerAdapter.addAll(devices);
            // The listener is detached while the selection is set in code; applySelectedDevice is
            // called directly below instead.
            heaterSpinner.setOnItemSelectedListener(null);
            heaterSpinner.setSelection(spinnerPosition, false);
            heaterSpinner.setOnItemSelectedListener(this);

            heaterSpinner.setEnabled(devices.size() > 1);
            dropDownImage.setVisibility(devices.size() > 1 ? View.VISIBLE : View.GONE);

            // The selection and widgets are applied first; only then is the dialog dismissed and
            // the header and root view shown.
            applySelectedDevice();
            dismissProgress();
            updateHeaderState();
            rootView.setVisibility(View.VISIBLE);
        } else {
            // With no rows, the dialog is closed and message 100 makes the handler open the
            // service request page through the host.
            dismissProgress();
            handler.sendEmptyMessage(100);
        }
    }
}
