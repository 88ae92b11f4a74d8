/*
 * Shows and controls air-conditioner devices for the signed-in user's unit. A cursor loader reads
 * aircon rows from a local content provider, fills a spinner with them, and binds the chosen
 * device's on/off state, temperature, mode and schedule groups to the view. User actions go to the
 * REST API through Retrofit. Successful replies are written back into the provider and the loader
 * is restarted, so the screen redraws from stored rows. onResume registers for the sync service's
 * result broadcast, starts a device sync and subscribes to a live topic whose records are also
 * stored; onPause undoes these and clears pending handler work.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;


import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.adapter.ScheduleConfigAdapter;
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
import net.torlevia.tcc.util.ActionCallback;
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
import nl.qbusict.cupboard.QueryResultIterable;
import com.google.gson.reflect.TypeToken;

public class AirconFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener, RecordListener {
    private final static String TAG = AirconFragment.class.getName();

    /**
     * Host activity, cast in onAttach. Header, dialog, navigation, analytics, help and
     * subscription calls all go through it, so it must be set before any of those paths run.
     */
    FragmentCallback callback;

    /**
     * Modal dialog shared by showProgress and hideProgress. showProgress dismisses any previous
     * dialog first, so at most one is open, and null means none is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Every request on this service is enqueued, so its callbacks arrive later and may find the
     * fragment already detached.
     */
    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Kept so onLoadFinished can reveal the screen once the first non-empty device set is bound;
     * onCreateView starts it invisible.
     */
    View rootView;

    /**
     * Aircon devices from the latest load, in spinner order. The field is null until the first
     * non-empty load finishes, and the all-on and all-off buttons iterate it.
     */
    List<SmartThingsDevice> devices;
    /**
     * Raw adapter holding the device objects themselves. The spinner shows each one through its
     * toString, and bindSelectedDevice matches that text against decoded device names.
     */
    ArrayAdapter spinnerAdapter;

    ImageView airconIcon;
    ImageView statusIcon;
    TextView acTemp;
    TextView onButton;
    TextView offButton;
    ImageView tempUpButton;
    ImageView tempDownButton;
    TextView refreshButton;
    Spinner deviceSpinner;
    TextView allOnButton;
    TextView allOffButton;
    RadioButton fanRadio;
    RadioButton dryRadio;
    RadioButton coolingRadio;
    RecyclerView scheduleList;
    LinearLayout progressLayout;
    TextView helpButton;

    /**
     * Posts delayed UI work and the no-device message. It holds the fragment only weakly, so
     * queued messages do not keep the fragment alive.
     */
    UiHandler handler = new UiHandler(this);

    /**
     * SmartThings id of the device to preselect. It starts as the newInstance argument and is
     * replaced whenever bindSelectedDevice matches a device, so a reload keeps the current choice.
     */
    String airconId;
    /**
     * The bound device row and its decoded data JSON. deviceData supplies the base value for the
     * temperature up and down buttons.
     */
    SmartThingsDevice selectedDevice;
    SmartThingsDeviceData deviceData;

    /**
     * Schedule groups of the bound device, sorted by day. The edit action in bindSelectedDevice
     * looks up groups by adapter position in this list.
     */
    List<SmartThingsScheduleConfigGroup> scheduleGroups;

    ScheduleConfigAdapter scheduleAdapter;

    /**
     * Live topic request built once in subscribeDevice and reused on each resume; onPause
     * unsubscribes it.
     */
    private PendingRequest subscription;

    /**
     * Registered in onResume for the sync service's result broadcast. Whatever the result code,
     * including the default 0 when the extra is missing, it restarts the loader so the screen
     * shows the rows the sync stored.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            reloadDevices();
        }
    };

    /**
     * Handles only message 100. The message is acted on only while the fragment exists, is added
     * and has an activity, so a late message is dropped. Runnables posted with postDelayed run
     * directly and skip this check.
     */
    static class UiHandler extends Handler {
        private final WeakReference<AirconFragment> fragmentRef;

        UiHandler(AirconFragment frag) {
            fragmentRef = new WeakReference<AirconFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            AirconFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {
                switch (msg.what) {
                    // No aircon devices found: open the service request form
                    case 100:
                        fragment.callback.openSmartLives("https://condo.example/front/serving-requests/add");
                        break;
                }
            }
        }
    }

    public AirconFragment() {

    }

    /**
     * Puts the device id to preselect into the argument bundle, which onCreate reads back. A null
     * id matches no row, so onLoadFinished falls back to the first device.
     */
    public static AirconFragment newInstance(String airconId) {
        AirconFragment fragment = new AirconFragment();
        Bundle args = new Bundle();
        args.putString("airconId", airconId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the server to refresh the selected device under a modal dialog, stores the returned
     * entity in the provider and restarts the loader. A 401 is rebroadcast locally with the code
     * as the action. Other errors become an alert dialog.
     */
    private void refreshDevice() {
        showProgress(getString(R.string.loading));
        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // Needs selectedDevice and a stored profile with a unit. Every request in this class sends
        // the EXTPUB view format.
        apiService.refreshSmartThingsDevice(userProfile.getUnit().getCondoId(),
                userProfile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        hideProgress();
                        try {
                            Gson gson = new GsonBuilder().create();
                            DebugLog.logDebug(TAG, "result code: " + response.code()
                                    + " : " + String.valueOf(response.body()));
                            if (response.isSuccessful()) {
                                // The device arrives wrapped under entity. Its own data field is a
                                // JSON string that is decoded a second time into
                                // SmartThingsDeviceData.
                                JsonObject entity = response.body().getAsJsonObject("entity");
                                SmartThingsDevice device = gson.fromJson(entity, SmartThingsDevice.class);
                                // Cupboard maps the _id field to the row key, so this makes the
                                // stored row's key equal to the server id.
                                device.set_id(device.getId());
                                SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
                                DebugLog.logDebug(TAG, data.getDeviceType() + " " + data.getStatus());
                                getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                        CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                                // The loader is restarted instead of binding this device directly,
                                // so the screen always draws from stored rows.
                                reloadDevices();
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                if (401 == error.getCode()) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                } else {
                                    callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, null, null);
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as a missing entity, is only printed; the
                            // dialog has already been hidden above.
                            hideProgress();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        hideProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                    }
                });
    }

    /**
     * When nothing is selected yet, the spinner is moved to position 0 with its listener detached,
     * so the move does not re-enter through onItemSelected. Each device's data is then decoded,
     * and the device whose name equals the selected item text, ignoring case, is bound; with no
     * match nothing changes. Binding sets the selection fields, saves the choice in preferences
     * under the aircon type, and updates icons, buttons, temperature, mode radios and schedules.
     * It then sends a silent refresh.
     */
    private void bindSelectedDevice() {
        Gson gson = new GsonBuilder().create();
        if (this.selectedDevice == null) {
            deviceSpinner.setOnItemSelectedListener(null);
            deviceSpinner.setSelection(0, false);
            deviceSpinner.setOnItemSelectedListener(this);
        }
        for (SmartThingsDevice device : devices) {
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
            if (deviceSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(deviceSpinner.getSelectedItem().toString())) {
                this.selectedDevice = device;
                this.airconId = device.getSmartThingsId();
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.AIRCON.toString(), this.selectedDevice.getSmartThingsId());
                this.deviceData = data;

                statusIcon.setTag(device.getId());

                // Only the status "on", in any case, counts as on; any other value shows the off
                // state. The button for the current state is disabled, so only the opposite
                // command can be sent.
                boolean isOn = "on".equalsIgnoreCase(data.getStatus());

                if (isOn) {
                    airconIcon.setEnabled(true);
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    onButton.setEnabled(false);
                    offButton.setEnabled(true);
                } else {
                    airconIcon.setEnabled(false);
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                    onButton.setEnabled(true);
                    offButton.setEnabled(false);
                }

                acTemp.setTag(data.getTemperature());
                acTemp.setText(getString(R.string.degree_celsius, "" + data.getTemperature()));

                // The arrows keep the temperature within 18 to 30. At 30 or above only down works,
                // and at 18 or below only up works. For example, 24 enables both arrows, and a
                // click at 29 sends 30, after which the next bind disables up.
                if (data.getTemperature() >= 30) {
                    tempUpButton.setEnabled(false);
                    tempDownButton.setEnabled(true);
                } else if (data.getTemperature() <= 18) {
                    tempUpButton.setEnabled(true);
                    tempDownButton.setEnabled(false);
                } else {
                    tempUpButton.setEnabled(true);
                    tempDownButton.setEnabled(true);
                }

                DebugLog.logDebug(TAG, "Mode : " + data.getMode());
                // Each radio is set with its listener detached, so restoring the stored mode does
                // not send a mode command back. An empty mode leaves the radios as they were. Both
                // "cool" and "cooling" check the cooling radio.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(data.getMode())) {
                    fanRadio.setOnCheckedChangeListener(null);
                    fanRadio.setChecked("fan".equalsIgnoreCase(data.getMode()));
                    fanRadio.setOnCheckedChangeListener(this);

                    dryRadio.setOnCheckedChangeListener(null);
                    dryRadio.setChecked("dry".equalsIgnoreCase(data.getMode()));
                    dryRadio.setOnCheckedChangeListener(this);

                    coolingRadio.setOnCheckedChangeListener(null);
                    coolingRadio.setChecked("cool".equalsIgnoreCase(data.getMode())
                            || "cooling".equalsIgnoreCase(data.getMode()));
                    coolingRadio.setOnCheckedChangeListener(this);
                }

                // Groups come from the device's stored JSON column. Fewer than seven groups, or
                // none, calls loadSchedules, which rebinds the list from the server reply;
                // otherwise the stored groups are sorted and shown.
                java.lang.reflect.Type listType = new TypeToken<List<SmartThingsScheduleConfigGroup>>(){}.getType();
                this.scheduleGroups = gson.fromJson(device.getDeviceScheduleConfigGroupsJson(), listType);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(this.scheduleGroups) || this.scheduleGroups.size() < 7) {
                    loadSchedules(this.selectedDevice.getId());
                } else {
                    sortScheduleGroups(this.scheduleGroups);
                    if (this.scheduleGroups != null && this.scheduleGroups.size() > 0) {
                        this.scheduleAdapter = new ScheduleConfigAdapter(getContext(), this.scheduleGroups,
                                new ActionCallback() {
                                    @Override
                                    public void onAction(String action, Object obj, int position) {
                                        if(action.equals("update")) {
                                            updateScheduleGroup((SmartThingsScheduleConfigGroup) obj);
                                        }
                                        else if(action.equals("edit")) {
                                            openScheduleEditor(scheduleGroups.get(position));
                                        }
                                    }
                                });
                        scheduleList.setAdapter(scheduleAdapter);
                        scheduleAdapter.notifyDataSetChanged();
                    }
                }
                // Runs on every bind, so the server gets a refresh request each time a device is
                // drawn.
                autoRefresh();
            }
        }
    }

    /**
     * Sends the same request as refreshDevice but shows no progress and ignores the reply. Nothing
     * here writes that reply to the provider.
     */
    private void autoRefresh() {
        if (this.selectedDevice != null) {
            if (getActivity() != null) {
                DebugLog.logError("Aircon Fragment ", "Sending auto refresh for " + this.selectedDevice);
                final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
                apiService.refreshSmartThingsDevice(userProfile.getUnit().getCondoId(),
                        userProfile.getUnit().getId(), String.valueOf(this.selectedDevice.getId()), ViewFormat.EXTPUB.toString())
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // Do nothing
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // Do nothing
                            }
                        });
            }
        }
    }

    /**
     * With no devices the navigation bar is hidden. Because onResume calls this before the first
     * load, while devices is still null, navigation stays hidden until onLoadFinished calls it
     * again with rows.
     */
    private void updateHeader() {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.aircon));
            callback.setBackVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * Dismissing first means repeated calls, such as all-on while a sync dialog is open, leave one
     * dialog instead of stacking them.
     */
    private void showProgress(String message) {
        hideProgress();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Fills each group's sort order from its day of week through DateUtils, then sorts the list in
     * place using the groups' own compareTo. The caller's list is reordered directly.
     */
    private void sortScheduleGroups(List<SmartThingsScheduleConfigGroup> scheduleGroups) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(scheduleGroups)) {
            for (SmartThingsScheduleConfigGroup scheduleGroup : scheduleGroups) {
                scheduleGroup.setSortOrder(DateUtils.getDaySortOrder(scheduleGroup.getDayOfWeek()));
            }
            Collections.sort(scheduleGroups);
        }
    }

    /**
     * Sends only the id and enabled flag for one group. On success it starts a device sync instead
     * of reading the reply, so the list redraws when the sync's result broadcast restarts the
     * loader. The sync opens its own dialog after this one is hidden.
     */
    private void updateScheduleGroup(final SmartThingsScheduleConfigGroup scheduleGroup) {
        showProgress(getString(R.string.updating));
        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        final JsonObject data = new JsonObject();
        data.addProperty("id", scheduleGroup.getId());
        data.addProperty("enabled", scheduleGroup.isEnabled());
        DebugLog.logDebug(TAG, "data : " + data);
        apiService.updateSmartThingsScheduleConfigGroup(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
                selectedDevice.getId(), scheduleGroup.getId(), data, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        hideProgress();
                        try {
                            Gson gson = new GsonBuilder().create();
                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            if (response.isSuccessful()) {
                                DebugLog.logDebug(TAG, "result : " + String.valueOf(response.body()));
                                syncDevices();
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);
                                if (401 == error.getCode()) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                } else {
                                    // The 401 case is rebroadcast locally; other codes show the
                                    // mapped message under the error title.
                                    callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        hideProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                        // The alert is skipped when the fragment has no activity, because
                        // getString would need one.
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                        }
                    }
                });
    }

    /**
     * Builds an update carrying only the fields given: status when non-empty, temperature when
     * above -1 (so 0 is sent), and mode when not blank. Each field is also logged through
     * callback.logEvent with a smart_control_ event name. This method uses the inline overlay, not
     * the dialog, so it can run while a dialog is open. For example, status "on" with -1 and null
     * sends the id plus data {"status":"on"}.
     */
    private void sendDeviceUpdate(String deviceId, String status, int temperature, String mode) {
        progressLayout.setVisibility(View.VISIBLE);

        Gson gson = new GsonBuilder().create();

        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        final JsonObject data = new JsonObject();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
            data.addProperty("status", status);
            callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId() : ""),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.AIRCON, "status"), status);
        }

        if (temperature > -1) {
            data.addProperty("temperature", String.valueOf(temperature));
            callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId() : ""),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.AIRCON, "temperature"), String.valueOf(temperature));
        }

        if(org.apache.commons.lang3.StringUtils.isNotBlank(mode)) {
            data.addProperty("mode", mode);
            callback.logEvent(MessageFormat.format("smart_control_{0}",
                    userProfile != null ? userProfile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}",
                    SmartThingsDeviceType.AIRCON, "mode"), mode);
        }

        // The fields are nested as a JSON string under data, matching how the device's data field
        // is decoded from a string elsewhere in this class.
        final JsonObject values = new JsonObject();
        values.addProperty("id", deviceId);
        values.addProperty("data", data.toString());

        DebugLog.logDebug(TAG, "data : " + values);
        apiService.updateSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
                deviceId, values, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                        try {
                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            if (response.isSuccessful()) {
                                // UI work after a successful update waits 500 ms on the handler.
                                // onPause clears the handler, so a pause inside that window drops
                                // the work, and onPause hides the progress overlay.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressLayout.setVisibility(View.GONE);
                                        // The stored reply restarts the loader, which rebinds the
                                        // whole screen from the provider.
                                        JsonObject entity = response.body().getAsJsonObject("entity");
                                        SmartThingsDevice device = gson.fromJson(entity, SmartThingsDevice.class);
                                        device.set_id(device.getId());
                                        SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
                                        DebugLog.logDebug(TAG, data.getDeviceType() + " " + device.getData());
                                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));

                                        reloadDevices();
                                    }
                                }, 500);
                            } else {
                                // The error is mapped before the delay, so the runnable needs only
                                // the mapped object. hideProgress here closes any open dialog,
                                // such as the all-on one, at once.
                                final ApiError error = ErrorMapper.fromResponse(response);
                                hideProgress();
                                if (401 == error.getCode()) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressLayout.setVisibility(View.GONE);
                                            // The 401 branch here broadcasts an action of "401",
                                            // as the other requests do.
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(401)));
                                        }
                                    }, 500);
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressLayout.setVisibility(View.GONE);
                                            callback.showAlertDialog(getString(R.string.error), error.getMessage(), false,
                                                    getString(R.string.ok), null, null, null);
                                        }
                                    }, 500);
                                }
                            }
                        } catch (Exception e) {
                            // A failure while handling the reply only hides the overlay.
                            progressLayout.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressLayout.setVisibility(View.GONE);
                        DebugLog.logDebug(TAG, t.getMessage());
                    }
                });
    }

    /**
     * Does nothing when no dialog is open. Nulling the field lets showProgress and later calls
     * tell that none is showing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Calls the create-schedule-groups endpoint for the given device id and treats the reply as a
     * full device. It stores the device, then sorts and shows the groups directly without
     * restarting the loader.
     */
    private void loadSchedules(final Long current) {
        DebugLog.logDebug(TAG, "current : " + current);
        Gson gson = new GsonBuilder().create();
        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        apiService.createSmartThingsScheduleConfigGroups(userProfile.getUnit().getCondoId(),
                userProfile.getUnit().getId(), String.valueOf(current), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            DebugLog.logDebug(TAG, "result code: " + String.valueOf(response.body()));
                            if (response.isSuccessful()) {
                                JsonObject entity = response.body().getAsJsonObject("entity");
                                SmartThingsDevice device = gson.fromJson(entity, SmartThingsDevice.class);
                                device.set_id(device.getId());
                                // The stored row keeps events and groups as JSON strings, and
                                // bindSelectedDevice reads the groups column back from there on
                                // later binds.
                                device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));
                                device.setDeviceScheduleConfigGroupsJson(gson.toJson(device.getSmartThingsScheduleConfigGroups()));
                                getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                        CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                                scheduleGroups = device.getSmartThingsScheduleConfigGroups();
                                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(scheduleGroups)) {
                                    sortScheduleGroups(scheduleGroups);
                                    if (scheduleGroups != null && scheduleGroups.size() > 0) {
                                        scheduleAdapter = new ScheduleConfigAdapter(getContext(), scheduleGroups,
                                                new ActionCallback() {
                                                    @Override
                                                    public void onAction(String action, Object obj, int position) {
                                                        // Unlike the adapter built in bindSelectedDevice,
                                                        // edit here passes the group object itself instead
                                                        // of looking it up by position.
                                                        if(action.equals("edit")) {
                                                            openScheduleEditor((SmartThingsScheduleConfigGroup) obj);
                                                        }
                                                        else if(action.equals("update")) {
                                                            updateScheduleGroup((SmartThingsScheduleConfigGroup) obj);
                                                        }
                                                    }
                                                });
                                        scheduleList.setAdapter(scheduleAdapter);
                                        scheduleAdapter.notifyDataSetChanged();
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
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        DebugLog.logDebug(TAG, t.getMessage());
                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                        }
                    }
                });
    }

    /**
     * The progress dialog is dismissed when the loader finishes after the sync broadcast arrives.
     * The dialog and the sync start only when a user profile is stored.
     */
    private void syncDevices() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            showProgress(getString(R.string.loading));
            Log.e("Current user id", "" + userProfile.getUnit().getCondoId());
            // The service receives the condo id, unit id and view format as extras and is queued
            // through its own enqueue helper. Its result broadcast is what resultReceiver waits
            // for.
            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.callback = (FragmentCallback) activity;
            this.callback.setNavigationVisible(true);
            this.callback.setTitle(getString(R.string.aircon));
            this.callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be built through newInstance; the
        // id itself may still be null.
        airconId = getArguments().getString("airconId");
    }

    /**
     * Replaces the container with the routine schedule editor for this device and group and adds
     * the change to the back stack, so pressing back returns here with a newly created view.
     */
    private void openScheduleEditor(SmartThingsScheduleConfigGroup scheduleGroup) {
        DebugLog.logDebug(TAG, "onEditScheduleConfigs : " + scheduleGroup.getDayOfWeek());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, RoutineScheduleFragment.newInstance(getString(R.string.aircon_routine),
                getString(R.string.aircon), this.selectedDevice.getId(), scheduleGroup), RoutineScheduleFragment.class.toString());
        transaction.addToBackStack(RoutineScheduleFragment.class.toString());
        transaction.commit();
    }

    /**
     * Inflates the layout hidden until the first non-empty load. Buttons and the overlay get click
     * listeners here. The mode radios do not: they get listeners only in bindSelectedDevice, and
     * only when the stored mode is non-empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView mUnitno = (TextView) this.getActivity().findViewById(R.id.tvUnitno);

        this.rootView = inflater.inflate(R.layout.fragment_aircon, container, false);
        this.rootView.setVisibility(View.INVISIBLE);

        airconIcon = (ImageView) rootView.findViewById(R.id.icon_aircon);

        statusIcon = (ImageView) rootView.findViewById(R.id.ivAcStatus);
        acTemp = (TextView) rootView.findViewById(R.id.tvAcTemp);

        onButton = rootView.findViewById(R.id.tvAcOn);
        onButton.setOnClickListener(this);

        allOnButton = rootView.findViewById(R.id.tvAllAcOn);
        allOnButton.setOnClickListener(this);

        allOffButton = rootView.findViewById(R.id.tvAllAcOff);
        allOffButton.setOnClickListener(this);

        offButton = rootView.findViewById(R.id.tvAcOff);
        offButton.setOnClickListener(this);

        tempUpButton = rootView.findViewById(R.id.ivAcTempUp);
        tempUpButton.setOnClickListener(this);

        tempDownButton = rootView.findViewById(R.id.ivAcTempDown);
        tempDownButton.setOnClickListener(this);

        refreshButton = rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);

        progressLayout = rootView.findViewById(R.id.airconProgress);
        // The overlay's click listener has no matching case in onClick, so taps on it while it
        // shows go no further.
        progressLayout.setOnClickListener(this);

        helpButton = rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        deviceSpinner = rootView.findViewById(R.id.spAircon);
        spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList<>());
        deviceSpinner.setAdapter(spinnerAdapter);

        fanRadio = rootView.findViewById(R.id.rbFan);

        dryRadio = rootView.findViewById(R.id.rbDry);

        coolingRadio = rootView.findViewById(R.id.rbCooling);

        scheduleList = rootView.findViewById(R.id.lvDays);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        scheduleList.setLayoutManager(llm);
        // The value 1 is DividerItemDecoration.VERTICAL, which draws lines between rows.
        scheduleList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(getContext(), 1));

        return rootView;
    }

    /**
     * restartLoader, unlike initLoader, forces a fresh query each time. The call is skipped when
     * detached, because network callbacks can arrive after onDetach.
     */
    public void reloadDevices() {
        if (getActivity() == null)
            return;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects provider rows whose deviceType column equals the aircon type name, with no sort
        // order.
        return new CursorLoader(getActivity(),
                KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                null,
                "deviceType=?",
                new String[]{SmartThingsDeviceType.AIRCON.toString()},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Gson gson = new GsonBuilder().create();
        if (data.moveToFirst() && data.getCount() != 0) {
            QueryResultIterable<SmartThingsDevice> smartThings = CupboardFactory.cupboard().withCursor(data).iterate(SmartThingsDevice.class);

            devices = new ArrayList<>();
            int selected = 0;
            int position = 0;
            for (SmartThingsDevice smartThing : smartThings) {
                if (SmartThingsDeviceType.AIRCON.toString().equalsIgnoreCase(smartThing.getDeviceType())) {
                    devices.add(smartThing);
                    if (smartThing.getSmartThingsId().equalsIgnoreCase(airconId)) {
                        selectedDevice = smartThing;
                        selected = position;
                    }
                    position++;
                }
            }

            // The adapter is refilled rather than replaced, so the spinner keeps the same adapter
            // object across loads.
            spinnerAdapter.clear();
            spinnerAdapter.addAll(devices);

            deviceSpinner.setOnItemSelectedListener(null);
            deviceSpinner.setSelection(selected, false);
            deviceSpinner.setOnItemSelectedListener(this);

            bindSelectedDevice();

            hideProgress();

            updateHeader();

            // The screen is revealed only after binding, so an unbound layout never shows.
            this.rootView.setVisibility(View.VISIBLE);

        } else {
            hideProgress();

            handler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spAircon) {
            DebugLog.logDebug(TAG, "onItemSelected");
            bindSelectedDevice();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DebugLog.logDebug(TAG, "onCheckedChanged");
        switch (buttonView.getId()) {
            case R.id.rbCooling:
                if (isChecked) {
                    fanRadio.setChecked(!isChecked);
                    dryRadio.setChecked(!isChecked);
                    sendDeviceUpdate(String.valueOf(selectedDevice.getId()), null, -1, "cool");
                }
                break;
            case R.id.rbFan:
                if (isChecked) {
                    dryRadio.setChecked(!isChecked);
                    coolingRadio.setChecked(!isChecked);
                    sendDeviceUpdate(String.valueOf(selectedDevice.getId()), null, -1, "fan");
                }
                break;
            case R.id.rbDry:
                if (isChecked) {
                    fanRadio.setChecked(!isChecked);
                    coolingRadio.setChecked(!isChecked);
                    sendDeviceUpdate(String.valueOf(selectedDevice.getId()), null, -1, "dry");
                }
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        DebugLog.logDebug(TAG, "onclick ");
        switch (view.getId()) {
            case R.id.tvAcOn:
                sendDeviceUpdate(String.valueOf(selectedDevice.getId()), "on", -1, null);
                break;
            case R.id.tvAllAcOn:
                // One request is sent per device. Each one toggles the shared progress overlay on
                // its own. The dialog shown here is dismissed when the device loader next
                // finishes, or on an error reply.
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(devices)) {
                    showProgress(getString(R.string.updating));
                    for (SmartThingsDevice device : devices) {
                        sendDeviceUpdate(String.valueOf(device.getId()), "on", -1, null);
                    }
                }
                break;
            case R.id.tvAllAcOff:
                // Same flow as all-on, sending status "off" to every listed device.
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(devices)) {
                    showProgress(getString(R.string.updating));
                    for (SmartThingsDevice device : devices) {
                        sendDeviceUpdate(String.valueOf(device.getId()), "off", -1, null);
                    }
                }
                break;
            case R.id.tvAcOff:
                sendDeviceUpdate(String.valueOf(selectedDevice.getId()), "off", -1, null);
                break;
            case R.id.ivAcTempUp:
                int temp = this.deviceData.getTemperature() + 1;
                DebugLog.logDebug(TAG, "onclick " + temp);
                sendDeviceUpdate(String.valueOf(selectedDevice.getId()), null, temp, null);
                break;
            case R.id.ivAcTempDown:
                temp = deviceData.getTemperature() - 1;
                DebugLog.logDebug(TAG, "onclick down " + temp);
                sendDeviceUpdate(String.valueOf(selectedDevice.getId()), null, temp, null);
                break;
            case R.id.tvRefresh:
                refreshDevice();
                break;
            case R.id.btnHelp:
                if (getActivity() != null) {
                    callback.openHelp(getString(R.string.help), getString(R.string.aircon_help_url));
                }
                break;
            case R.id.ivBack:
                // Replaces the container with the smart control screen without adding to the back
                // stack.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, SmartControlFragment.newInstance(null, false), SmartControlFragment.class.toString());
                transaction.commit();
                break;
        }
    }

    @Override
    public void onRecord(Map<String, String> keys, String data) {
        DebugLog.logDebug(TAG, "onMessage : " + data);
        Gson gson = new GsonBuilder().create();
        SmartThingsDevice device = gson.fromJson(data, SmartThingsDevice.class);
        device.set_id(device.getId());
        SmartThingsDeviceData airconData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, airconData.getDeviceType() + " " + device.getData());
        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
        }
    }

    public void subscribeDevice() {
        // Without a stored profile nothing is subscribed. String.valueOf keeps MessageFormat from
        // applying number formatting to the unit id in the topic path. The request gets the id
        // "sub-" plus the aircon type and is handed to the host on every call.
        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            if (this.subscription == null) {
                String dest = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(userProfile.getUnit().getId()),
                        SmartThingsDeviceType.AIRCON);
                this.subscription = new PendingRequest("sub-" + SmartThingsDeviceType.AIRCON, dest, this);
            }
            callback.subscribe(subscription);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateHeader();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));
        syncDevices();

        subscribeDevice();
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacksAndMessages(null);
        progressLayout.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);

        this.callback.unsubscribe(this.subscription);
        hideProgress();
    }
}
