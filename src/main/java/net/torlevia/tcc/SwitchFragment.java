/*
 * Shows the unit's switch devices and lets the user turn one or all of them on or off, refresh
 * one, and toggle its schedule days. Device rows live in a content provider. A background sync
 * service fills it, and its RESULT broadcast restarts a CursorLoader whose rows fill the spinner
 * and the on/off controls. Changes go to the REST API through Retrofit. Returned entities, and
 * records pushed on the unit's switch topic, are inserted back into the provider. onResume
 * registers the receiver, syncs and subscribes; onPause undoes each of these and drops delayed
 * handler work.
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
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;

import net.torlevia.tcc.adapter.ScheduleDayAdapter;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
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

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for the cursor loader that reads switch rows, for button clicks, for
 * spinner selection, for day toggles from ScheduleDayAdapter and for records pushed on the topic
 * subscription. The hosting activity must implement FragmentCallback, which onAttach enforces.
 */
public class SwitchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemSelectedListener, ScheduleDayAdapter.DayToggleListener, RecordListener {
    public static final String TAG = SwitchFragment.class.getName();
    /**
     * One dialog is held at a time. showProgress dismisses any earlier dialog before creating the
     * next, and dismissProgress nulls the field, so a second dismiss call does nothing.
     */
    ProgressDialog progressDialog;
    TextView switchOnButton;
    TextView switchOffButton;
    TextView allSwitchOnButton;
    TextView allSwitchOffButton;
    TextView refreshButton;
    TextView helpButton;
    ImageView switchIcon;
    ImageView switchStatusImage;
    ImageView dropDownImage;
    Spinner deviceSpinner;
    /**
     * Switch devices from the last non-empty loader result, in sorted order and matching the
     * spinner positions one to one; null until the first such load.
     */
    List<SmartThingsDevice> devices;
    ArrayAdapter spinnerAdapter;
    LinearLayout progressLayout;
    RecyclerView configGroupsView;
    List<SmartThingsScheduleConfigGroup> scheduleGroups;
    ScheduleDayAdapter configGroupAdapter;
    /**
     * SmartThings id of the switch to preselect. It starts as the "switchId" argument and is then
     * replaced by whichever device applySelectedDevice matches, so a later reload selects the
     * user's last choice again.
     */
    String smartThingsId;
    /**
     * Device the controls currently show, found by id in onLoadFinished or by name in
     * applySelectedDevice; the single-switch buttons, refreshDevice and onDayChanged all read its
     * id.
     */
    SmartThingsDevice selectedDevice;
    View rootView;
    FragmentCallback callback;
    /**
     * Created once by subscribeToTopic and then reused, so each resume subscribes and each pause
     * unsubscribes the same request object.
     */
    PendingRequest topicSubscription;
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * Carries message 100 and the 500 ms follow-ups posted by updateDevice; onPause clears its
     * whole queue.
     */
    WeakFragmentHandler handler = new WeakFragmentHandler(this);

    /**
     * The id is stored under "switchId", the key onCreate reads back into smartThingsId.
     */
    public static SwitchFragment newInstance(String smartThingsId) {

        SwitchFragment fragment = new SwitchFragment();
        Bundle args = new Bundle();
        args.putString("switchId", smartThingsId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it reachable. It acts only
     * while the fragment is still added to an activity, because the callback it calls belongs to
     * that activity.
     */
    static class WeakFragmentHandler extends Handler {
        private final WeakReference<SwitchFragment> fragment;

        WeakFragmentHandler(SwitchFragment fragment) {
            this.fragment = new WeakReference<SwitchFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SwitchFragment f = fragment.get();
            if (f != null && f.getActivity() != null && f.isAdded()) {
                switch (msg.what) {
                    // Sent by onLoadFinished when the provider holds no switch rows; the request
                    // page is opened through the activity callback, and the fragment's view stays
                    // invisible.
                    case 100:
                        f.callback.openSmartLives("https://www.residence-portal.example/portal/front/serving-requests/add");
                        break;
                }
            }
        }
    }

    /**
     * Fires on the sync service's RESULT action registered in onResume. The result code is only
     * logged, so a success and a failure both reload whatever the provider now holds.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            reloadDeviceList();
        }
    };

    /**
     * Brings the controls in line with the spinner's current item. With no current device, the
     * spinner is first put on position 0 with its listener detached around the call. Then every
     * device whose parsed data name equals the spinner item's text, ignoring case, is made
     * current; with several matches the last one wins.
     */
    private void applySelectedDevice() {
        Gson gson = new GsonBuilder().create();
        if (selectedDevice == null) {
            deviceSpinner.setOnItemSelectedListener(null);
            deviceSpinner.setSelection(0, false);
            deviceSpinner.setOnItemSelectedListener(this);
        }
        for (SmartThingsDevice device : devices) {
            // Device data is JSON stored as a string, so each row is parsed here to read its name
            // and status.
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
            if (deviceSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(deviceSpinner.getSelectedItem().toString())) {
                selectedDevice = device;
                smartThingsId = device.getSmartThingsId();
                // A match also saves the choice in AppPreferences under the switch type and tags
                // the status image with the row id.
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.SWITCH.toString(), selectedDevice.getSmartThingsId());
                switchStatusImage.setTag(device.getId());
                // Status "on" in any letter case enables the icon, shows the on image and leaves
                // only the off button active. Any other status, null included, shows the off state
                // with only the on button active.
                if ("on".equalsIgnoreCase(data.getStatus())) {
                    switchIcon.setEnabled(true);
                    switchStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    switchOnButton.setEnabled(false);
                    switchOffButton.setEnabled(true);
                } else {
                    switchIcon.setEnabled(false);
                    switchStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                    switchOnButton.setEnabled(true);
                    switchOffButton.setEnabled(false);
                }
            }
        }

        // Schedule groups come from the JSON column of the stored row. A list that is null, empty
        // or shorter than seven makes the server call in loadScheduleGroups; for example a stored
        // list of 5 goes to the server, while a list of 7 is sorted and shown at once.
        if (selectedDevice != null) {
            scheduleGroups = gson.fromJson(selectedDevice.getDeviceScheduleConfigGroupsJson(), new TypeToken<List<SmartThingsScheduleConfigGroup>>() {
            }.getType());
            if (CollectionUtils.isEmpty(scheduleGroups) || scheduleGroups.size() < 7) {
                loadScheduleGroups(selectedDevice.getId());
            } else {
                sortScheduleGroups(scheduleGroups);
                if (scheduleGroups != null && scheduleGroups.size() > 0) {
                    configGroupAdapter = new ScheduleDayAdapter(getContext(), scheduleGroups, this);
                    configGroupsView.setAdapter(configGroupAdapter);
                    configGroupAdapter.notifyDataSetChanged();
                }
            }
            // Every applied device also gets a refresh request, whose response is ignored.
            sendAutoRefresh();
        }
    }

    private void reloadDeviceList() {
        if (getActivity() == null) {
            return;
        }

        // reload the switch devices from the content provider
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Fire-and-forget refresh: no dialog, and neither callback does anything. It only needs a
     * current device and an attached activity.
     */
    private void sendAutoRefresh() {
        if (selectedDevice == null || getActivity() == null) {
            return;
        }
        DebugLog.logError("Switch Fragment ", "Sending auto refresh for " + selectedDevice);
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // The unit's condo id and unit id come from the stored profile, as in every API call in
        // this class.
        apiService.refreshSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
    }

    /**
     * With a null or empty device list the navigation is hidden; otherwise the header gets the
     * switches title, its header image and navigation item 1.
     */
    private void updateHeader() {
        if (CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.switches));
            callback.setNavigationVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * Builds the dialog on getActivity(), so it must run while the fragment is attached.
     */
    private void showProgress(String loadingMessage) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(loadingMessage);
        progressDialog.show();
    }

    /**
     * Each group first gets its sort order from its day of week through
     * DateUtils.getDayOfWeekOrder, then Collections.sort applies the groups' natural ordering. A
     * null or empty list is left untouched.
     */
    private void sortScheduleGroups(List<SmartThingsScheduleConfigGroup> scheduleGroups) {
        if (CollectionUtils.isNotEmpty(scheduleGroups)) {
            for (SmartThingsScheduleConfigGroup group : scheduleGroups) {
                group.setSortOrder(DateUtils.getDayOfWeekOrder(group.getDayOfWeek()));
            }
            Collections.sort(scheduleGroups);
        }
    }

    /**
     * The same status object is sent for every device, one request each and with no anchor view.
     * Every error, exception and failure path in updateDevice dismisses the shared dialog. Nothing
     * happens when the list is empty.
     */
    private void setAllSwitches(String newStatus) {
        JsonObject updateInput = new JsonObject();
        updateInput.addProperty("status", newStatus);
        if (CollectionUtils.isNotEmpty(devices)) {
            showProgress(getString(R.string.updating));
            for (SmartThingsDevice device : devices) {
                updateDevice(String.valueOf(device.getId()), updateInput, null);
            }
        }
    }

    /**
     * The change is sent as text inside the wrapper: status "on" for id "42" goes out with id "42"
     * and a data property holding the string {"status":"on"}, not a nested object. A given anchor
     * view is shown while the call runs and hidden by the delayed follow-ups or directly on
     * failure.
     */
    private void updateDevice(String id, JsonObject updateData, final View anchor) {
        if (anchor != null) {
            anchor.setVisibility(View.VISIBLE);
        }
        final Gson gson = new GsonBuilder().create();
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject updateInput = new JsonObject();
        updateInput.addProperty("id", id);
        updateInput.addProperty("data", updateData.toString());

        DebugLog.logDebug(TAG, "data : " + updateInput);
        apiService.updateSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), id, updateInput, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                        try {

                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            // On success the returned entity is written to the provider only after
                            // 500 ms on the handler, so a pause within that window drops the
                            // write, and onPause hides the progress view instead.
                            if (response.isSuccessful()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (anchor != null) {
                                            anchor.setVisibility(View.GONE);
                                        }
                                        SmartThingsDevice data = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                        // Copying id into _id makes Cupboard store the entity with
                                        // the device's id as its row id.
                                        data.set_id(data.getId());
                                        SmartThingsDeviceData device = gson.fromJson(data.getData(), SmartThingsDeviceData.class);
                                        DebugLog.logDebug(TAG, device.getDeviceType() + " " + device.getStatus());
                                        if (getActivity() != null) {
                                            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                                    CupboardFactory.cupboard()
                                                            .withEntity(SmartThingsDevice.class)
                                                            .toContentValues(data));
                                        }
                                    }
                                }, 500);
                            } else {
                                // The dialog is dismissed at once, while the anchor is hidden by
                                // the delayed follow-up. A 401 goes out as a local broadcast whose
                                // action is the text "401"; any other code shows the mapped error
                                // message.
                                final ApiError error = ErrorMapper.fromResponse(response);
                                dismissProgress();
                                if (401 == error.getCode()) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (anchor != null) {
                                                anchor.setVisibility(View.GONE);
                                            }
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                        }
                                    }, 500);
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (anchor != null) {
                                                    anchor.setVisibility(View.GONE);
                                                }
                                                if (getActivity() != null) {
                                                    callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok),
                                                            null, null, null);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 500);
                                }
                            }
                        } catch (Exception e) {
                            if (anchor != null) {
                                anchor.setVisibility(View.GONE);
                            }
                            dismissProgress();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (anchor != null) {
                            anchor.setVisibility(View.GONE);
                        }
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok),
                                    null, null, null);
                        }
                    }
                });
    }

    /**
     * Logs an analytics event named "smart_control_" plus the unit id, or just "smart_control_"
     * without a stored profile, then sends the change with progressLayout as the in-flight
     * indicator.
     */
    private void setSwitchStatus(String id, String newStatus) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject updateData = new JsonObject();
        updateData.addProperty("status", newStatus);
        callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId(): ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.SWITCH, "status"), newStatus);
        updateDevice(id, updateData, progressLayout);
    }

    private void dismissProgress() {
        DebugLog.logDebug(TAG, "dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A host that does not implement FragmentCallback fails here with a ClassCastException naming
     * the activity, at attach time instead of at its first callback use.
     */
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
    public void onResume() {
        super.onResume();
        DebugLog.logDebug(TAG, "lifeCycle : onResume");

        // The header depends on devices, which may still hold the previous load on a repeated
        // resume.
        updateHeader();
        // The receiver is registered before the sync is enqueued, so the RESULT broadcast of that
        // sync can reach resultReceiver; onPause unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, new IntentFilter(
                "net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        syncDevices();
        subscribeToTopic();
    }

    /**
     * Calls createSmartThingsScheduleConfigGroups for the device and stores the returned entity.
     * Its events and groups are serialized into their JSON columns first, because
     * applySelectedDevice reads the groups back from that column on the next load.
     */
    private void loadScheduleGroups(Long deviceId) {
        DebugLog.logDebug(TAG, "current : " + deviceId);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        apiService.createSmartThingsScheduleConfigGroups(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), String.valueOf(deviceId), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                SmartThingsDevice data = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                data.set_id(data.getId());
                                data.setDeviceEventsJson(gson.toJson(data.getDeviceEvents()));
                                data.setDeviceScheduleConfigGroupsJson(gson.toJson(data.getSmartThingsScheduleConfigGroups()));
                                getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                        CupboardFactory.cupboard()
                                                .withEntity(SmartThingsDevice.class)
                                                .toContentValues(data));

                                // The adapter is rebuilt from the response's list, not from the
                                // stored JSON; an empty list leaves the previous adapter in place.
                                scheduleGroups = data.getSmartThingsScheduleConfigGroups();
                                if (CollectionUtils.isNotEmpty(scheduleGroups)) {
                                    sortScheduleGroups(scheduleGroups);
                                    if (scheduleGroups != null && scheduleGroups.size() > 0) {
                                        configGroupAdapter = new ScheduleDayAdapter(getContext(), scheduleGroups, SwitchFragment.this);
                                        configGroupsView.setAdapter(configGroupAdapter);
                                        configGroupAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // A 401 becomes a local broadcast with action "401"; other errors
                                // show the mapped message in an error dialog.
                                ApiError error = ErrorMapper.fromResponse(response);
                                if (401 == error.getCode()) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                } else {
                                    callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok),
                                            null, null, null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        DebugLog.logDebug(TAG, t.getMessage());
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok),
                                    null, null, null);
                        }
                    }
                });
    }

    /**
     * The progress dialog is shown only when a stored profile exists. Completion comes back as the
     * RESULT broadcast that resultReceiver reloads on.
     */
    private void syncDevices() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            showProgress(getString(R.string.loading));
            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            // Condo id, unit id and view format travel as extras, so the service syncs the same
            // unit that the API calls here address.
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    /**
     * Needs a current device. Unlike sendAutoRefresh it shows the dialog, and on success it writes
     * the returned entity to the provider and restarts the loader, so the spinner and status
     * controls are rebuilt from the stored rows.
     */
    private void refreshDevice() {
        showProgress(getString(R.string.loading));
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        apiService.refreshSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Dismissed before the body is handled, so the dialog closes on success,
                        // error and exception alike.
                        dismissProgress();
                        try {
                            final Gson gson = new GsonBuilder().create();
                            DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));

                            if (response.isSuccessful()) {
                                SmartThingsDevice data = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                data.set_id(data.getId());
                                getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                        CupboardFactory.cupboard()
                                                .withEntity(SmartThingsDevice.class)
                                                .toContentValues(data));
                                reloadDeviceList();
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                if (401 == error.getCode()) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                } else {
                                    callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok),
                                            null, null, null);
                                }
                            }
                        } catch (Exception e) {
                            dismissProgress();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok),
                                    null, null, null);
                        }
                    }
                });
    }

    /**
     * Subscribes only when a profile is stored. The topic holds the unit id and the switch type,
     * e.g. unit 42 gives /topic/condo-units/42/deviceType/ followed by the switch type text.
     * Passing a numeric id through String.valueOf keeps MessageFormat from formatting it with
     * grouping separators, as in 12,345.
     */
    public void subscribeToTopic() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            if (topicSubscription == null) {
                String tag = String.format("sub-%s", SmartThingsDeviceType.SWITCH);
                String stompDeviceTopic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}",
                        String.valueOf(userProfile.getUnit().getId()), SmartThingsDeviceType.SWITCH);
                topicSubscription = new PendingRequest(tag, stompDeviceTopic, SwitchFragment.this);
            }
            // The request is handed to the activity on every call; records on it reach onRecord
            // because this fragment is its listener.
            callback.subscribe(topicSubscription);
        }
    }

    /**
     * Queries only rows whose deviceType column equals the switch type text, with no sort order;
     * onLoadFinished sorts in memory and filters again, ignoring case.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, "deviceType=?",
                new String[]{SmartThingsDeviceType.SWITCH.toString()}, null);
    }

    /**
     * Called by ScheduleDayAdapter after a day is toggled; only the group id and its new enabled
     * flag are sent. On success the response is only logged and a full device sync starts, which
     * shows the loading dialog again and ends in the RESULT broadcast and a loader reload.
     */
    @Override
    public void onDayChanged(final SmartThingsScheduleConfigGroup group) {
        showProgress(getString(R.string.updating));
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject updateInput = new JsonObject();
        updateInput.addProperty("id", group.getId());
        updateInput.addProperty("enabled", group.isEnabled());

        DebugLog.logDebug(TAG, "data : " + updateInput);
        apiService.updateSmartThingsScheduleConfigGroup(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), selectedDevice.getId(), group.getId(), updateInput, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        try {
                            final Gson gson = new GsonBuilder().create();

                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            if (response.isSuccessful()) {
                                DebugLog.logDebug(TAG, "result : " + String.valueOf(response.body()));
                                syncDevices();
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                if (401 == error.getCode()) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                } else {
                                    if (getActivity() != null) {
                                        callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok),
                                                null, null, null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok),
                                    null, null, null);
                        }
                    }
                });
    }

    /**
     * Only the device spinner is handled; the selections set in onLoadFinished and
     * applySelectedDevice have the listener detached around the call.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int id = adapterView.getId();
        switch (id) {
            case R.id.spSwitch:
                applySelectedDevice();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * An empty cursor dismisses the dialog and sends message 100, leaving the view invisible.
     * Otherwise Cupboard maps the rows, which are sorted by their natural ordering and filtered to
     * switches.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        DebugLog.logDebug(TAG, "onLoadFinished");
        if (!cursor.moveToFirst() || cursor.getCount() == 0) {
            dismissProgress();
            handler.sendEmptyMessage(100);
        } else {
            List<SmartThingsDevice> deviceList = CupboardFactory.cupboard()
                    .withCursor(cursor)
                    .iterate(SmartThingsDevice.class)
                    .list(false);

            Collections.sort(deviceList);
            // i counts switch devices only, so ind is the preselected device's spinner position.
            // With sorted rows [switch A, other B, switch C] and C's id preselected, devices
            // becomes [A, C] and ind is 1. No match leaves ind at 0 and selectedDevice unchanged.
            int i = 0, ind = 0;

            devices = new ArrayList<>();
            for (SmartThingsDevice device : deviceList) {
                if (SmartThingsDeviceType.SWITCH.toString().equalsIgnoreCase(device.getDeviceType())) {
                    devices.add(device);
                    if (device.getSmartThingsId().equalsIgnoreCase(smartThingsId)){
                        selectedDevice = device;
                        ind = i;
                    }
                    ++i;
                }
            }
            // The selection is set with the listener detached, and applySelectedDevice then runs
            // once directly.
            spinnerAdapter.clear();
            spinnerAdapter.addAll(devices);
            deviceSpinner.setOnItemSelectedListener(null);
            deviceSpinner.setSelection(ind, false);
            deviceSpinner.setOnItemSelectedListener(this);

            // The spinner and its drop-down arrow are active only when there is more than one
            // switch.
            deviceSpinner.setEnabled(devices.size() > 1);
            dropDownImage.setVisibility(devices.size() > 1 ? View.VISIBLE : View.GONE);
            applySelectedDevice();
            dismissProgress();
            updateHeader();
            // The view is shown only here, after a non-empty list has been bound.
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Empties the spinner when the loader's cursor is released.
        spinnerAdapter.clear();
    }

    /**
     * Pushed records arrive as device JSON. Each is given its id as _id like an API entity and
     * written to the provider; the nested data is parsed only for the log line. The write is
     * skipped once the fragment is detached.
     */
    @Override
    public void onRecord(Map<String, String> headers, String payload) {
        DebugLog.logDebug(TAG, "onMessage : " + payload);
        Gson gson = new GsonBuilder().create();
        SmartThingsDevice data = gson.fromJson(payload, SmartThingsDevice.class);
        data.set_id(data.getId());
        SmartThingsDeviceData device = gson.fromJson(data.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, device.getDeviceType() + " " + device.getStatus());
        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard()
                            .withEntity(SmartThingsDevice.class)
                            .toContentValues(data));
        }
    }

    @Override
    public void onClick(View view) {
        // The single-switch buttons act on selectedDevice. Help opens WebViewActivity with the
        // help title and URL from resources and a fade transition.
        switch (view.getId()) {
            case R.id.tvSwitchOn:
                setSwitchStatus(String.valueOf(selectedDevice.getId()), "on");
                break;
            case R.id.tvSwitchOff:
                setSwitchStatus(String.valueOf(selectedDevice.getId()), "off");
                break;
            case R.id.tvAllSwitchOn:
                setAllSwitches("on");
                break;
            case R.id.tvAllSwitchOff:
                setAllSwitches("off");
                break;
            case R.id.tvRefresh:
                refreshDevice();
                break;
            case R.id.btnHelp:
                DebugLog.logDebug(TAG, "help");
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.switch_help_url));
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "lifeCycle : onCreate");
        super.onCreate(savedInstanceState);
        // The argument set by newInstance; a sync starts here as well as on every resume.
        smartThingsId = getArguments().getString("switchId");
        syncDevices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "lifeCycle : onCreateView");
        rootView = inflater.inflate(R.layout.fragment_switch, container, false);
        // Starts invisible and becomes visible only when onLoadFinished binds a non-empty list.
        rootView.setVisibility(View.INVISIBLE);
        switchIcon = (ImageView)rootView.findViewById(R.id.icon_switch);
        switchStatusImage = (ImageView)rootView.findViewById(R.id.ivSwitchStatus);
        dropDownImage = (ImageView)rootView.findViewById(R.id.ivSwitchDropDown);
        switchOnButton = (TextView)rootView.findViewById(R.id.tvSwitchOn);
        switchOnButton.setOnClickListener(this);
        switchOffButton = (TextView)rootView.findViewById(R.id.tvSwitchOff);
        switchOffButton.setOnClickListener(this);
        deviceSpinner = (Spinner)rootView.findViewById(R.id.spSwitch);
        // Starts with an empty list that onLoadFinished clears and refills from each load.
        spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList<>());
        deviceSpinner.setAdapter(spinnerAdapter);
        deviceSpinner.setOnItemSelectedListener(this);

        configGroupsView = (RecyclerView)rootView.findViewById(R.id.lvConfigGroups);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        configGroupsView.setLayoutManager(layoutManager);

        allSwitchOnButton = (TextView)rootView.findViewById(R.id.tvAllSwitchOn);
        allSwitchOnButton.setOnClickListener(this);
        allSwitchOffButton = (TextView)rootView.findViewById(R.id.tvAllSwitchOff);
        allSwitchOffButton.setOnClickListener(this);
        refreshButton = (TextView)rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);
        progressLayout = (LinearLayout)rootView.findViewById(R.id.switchProgress);
        progressLayout.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener((this));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pending message and delayed runnable is dropped. This includes the 500 ms
        // follow-ups posted by updateDevice and message 100, so none of them run while paused. A
        // dropped success follow-up means that response is never written to the provider; the
        // progress view those follow-ups would hide is hidden here instead.
        handler.removeCallbacksAndMessages(null);
        progressLayout.setVisibility(View.GONE);
        // Reverses the receiver registration and topic subscription made in onResume, then closes
        // any open dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        callback.unsubscribe(topicSubscription);
        dismissProgress();
    }
}
