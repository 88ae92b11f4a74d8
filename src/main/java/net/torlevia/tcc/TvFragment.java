/*
 * Shows the TV devices stored in the app's device table and lets the user switch power, step the
 * volume and pick a preset for the chosen one. A CursorLoader reads the TV rows into the device
 * spinner, and refreshSelectedDevice copies the chosen row's state into the buttons and the preset
 * spinner. Each control builds a small JSON change for updateDevice, which sends it to the REST
 * API and writes the returned device back into the same table. onResume registers for sync-service
 * results, starts a sync and subscribes to a socket topic whose records arrive in onRecord;
 * onPause undoes each of these.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Preset;
import net.torlevia.tcc.model.SmartThingsDevice;
import net.torlevia.tcc.model.SmartThingsDeviceData;
import net.torlevia.tcc.model.SmartThingsDeviceType;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.SmartThingsDeviceSyncService;
import net.torlevia.tcc.socket.PendingRequest;
import net.torlevia.tcc.socket.RecordListener;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.util.SpinnerItemAdapter;
import nl.qbusict.cupboard.CupboardFactory;

public class TvFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, RecordListener {

    public static final String TAG = TvFragment.class.getName();

    /**
     * Retrofit service used by updateDevice and refreshDevice for the condo and unit taken from
     * the stored user profile.
     */
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * Runs the 500 ms delayed results of updateDevice on the main thread; onPause clears
     * everything queued on it.
     */
    FragmentHandler handler = new FragmentHandler(this);
    /**
     * Host activity, set in onAttach; used for dialogs, analytics events, header state and socket
     * subscriptions.
     */
    FragmentCallback callback;
    /**
     * SmartThings id of the TV to select, matched case-insensitively in onLoadFinished and
     * replaced by refreshSelectedDevice with each selection.
     */
    String tvId;

    TextView refreshButton, helpButton, volumeText, powerOnButton, powerOffButton;
    ImageView tvIcon, volumeUpButton, volumeDownButton, statusIcon, dropDownIcon;
    LinearLayout progressLayout;
    Spinner tvSpinner, presetSpinner;
    /**
     * TV rows from the last non-empty load, in the spinner's order; null until the first one,
     * which updateHeader treats as empty.
     */
    List<SmartThingsDevice> devices;
    ArrayAdapter deviceAdapter, presetAdapter;
    ProgressDialog progressDialog;
    View rootView;
    /**
     * Device whose controls are shown and whose id every command targets; set from the spinner's
     * current item.
     */
    SmartThingsDevice selectedDevice;

    /**
     * Reloads the devices when the sync service reports a result
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code only feeds the log line; the devices are reloaded whatever the sync
            // reported, and the missing-extra default is RESULT_CANCELED.
            int result = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            DebugLog.logDebug(TAG, "on receive : " + result);

            restartLoader();
        }
    };

    /**
     * Stores the TV id under the "tvId" argument, which onCreate reads back; a fragment built with
     * the bare constructor has no arguments for it to read.
     */
    public static TvFragment newInstance(String id) {
        TvFragment fragment = new TvFragment();
        Bundle args = new Bundle();
        args.putString("tvId", id);
        fragment.setArguments(args);
        return fragment;
    }

    public TvFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; getArguments() is dereferenced without a
        // check.
        tvId = getArguments().getString("tvId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tv, container, false);
        // Stays invisible until onLoadFinished sees at least one row; with no TV rows in the table
        // the screen is never shown.
        rootView.setVisibility(View.INVISIBLE);

        tvIcon = (ImageView) rootView.findViewById(R.id.icon_tv);
        statusIcon = (ImageView) rootView.findViewById(R.id.ivTvStatus);
        dropDownIcon = (ImageView) rootView.findViewById(R.id.ivTvDropDown);
        powerOnButton = (TextView) rootView.findViewById(R.id.tvTvOn);
        powerOnButton.setOnClickListener(this);
        powerOffButton = (TextView) rootView.findViewById(R.id.tvTvOff);
        powerOffButton.setOnClickListener(this);
        volumeText = (TextView) rootView.findViewById(R.id.tvVol);
        volumeUpButton = (ImageView) rootView.findViewById(R.id.ivVolUp);
        volumeUpButton.setOnClickListener(this);
        volumeDownButton = (ImageView) rootView.findViewById(R.id.ivVolDown);
        volumeDownButton.setOnClickListener(this);

        tvSpinner = (Spinner) rootView.findViewById(R.id.spTv);
        // Filled from onLoadFinished; the spinner shows each device through the adapter's default
        // text for the object.
        deviceAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, new ArrayList<>());
        tvSpinner.setAdapter(deviceAdapter);
        // Selections made by code elsewhere detach this listener first, so only a user's choice
        // reaches onItemSelected.
        tvSpinner.setOnItemSelectedListener(this);

        presetSpinner = (Spinner) rootView.findViewById(R.id.spPreset);
        presetAdapter = new SpinnerItemAdapter(getActivity(), new ArrayList<>());
        // No listener is attached here; refreshSelectedDevice attaches it after filling the
        // presets, so preset events only follow a loaded device.
        presetSpinner.setAdapter(presetAdapter);

        refreshButton = (TextView) rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.tvProgress);
        progressLayout.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FragmentCallback; any other activity fails at attach time
            // with the rethrown message.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Gson gson = new GsonBuilder().create();

        switch (viewId) {
            case R.id.tvTvOn:
                if (selectedDevice != null) {
                    // Only the status property is sent, so the TV's volume level is left out of
                    // the request.
                    sendCommand(String.valueOf(selectedDevice.getId()), "on", null);
                }
                break;
            case R.id.tvTvOff:
                if (selectedDevice != null) {
                    sendCommand(String.valueOf(selectedDevice.getId()), "off", null);
                }
                break;
            case R.id.ivVolUp:
                if (selectedDevice != null) {
                    // The current level is read from the device's stored JSON, cast to int and
                    // raised by 5, capped at 100; for example 97 becomes min(100, 102) = 100.
                    SmartThingsDeviceData deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);
                    sendCommand(String.valueOf(selectedDevice.getId()), null, Math.min(100, (int) deviceData.getLevel() + 5));
                }
                break;
            case R.id.ivVolDown:
                if (selectedDevice != null) {
                    SmartThingsDeviceData deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);
                    // Lowered by 5 and floored at 0; for example 3 becomes max(0, -2) = 0, and 40
                    // becomes 35.
                    sendCommand(String.valueOf(selectedDevice.getId()), null, Math.max(0, (int) deviceData.getLevel() - 5));
                }
                break;
            case R.id.tvRefresh:
                refreshDevice();
                break;
            case R.id.btnHelp:
                DebugLog.logDebug(TAG, "help");
                // Opens the help page in WebViewActivity with the title and URL passed as extras,
                // with a fade in place of the default transition.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.tv_help_url));
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spTv:
                refreshSelectedDevice();
                break;
            case R.id.spPreset:
                DebugLog.logDebug(TAG, "onItemSelected : " + position);
                UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
                Gson gson = new GsonBuilder().create();
                JsonObject data = new JsonObject();
                JsonArray presets = new JsonArray();

                // Marks the chosen preset as selected and sends only that one inside "presets", as
                // {"presets":[preset]}.
                Preset preset = (Preset) presetSpinner.getSelectedItem();
                preset.setSelected(true);
                presets.add(gson.toJsonTree(preset));

                data.add("presets", presets);

                // The event category is smart_control_ followed by the unit id, or just
                // smart_control_ without a profile; the action joins the TV type's string form and
                // "presets", labelled with the preset's name.
                callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.TV, "presets"), preset.getLabel());

                // Requires selectedDevice; the preset spinner only gains its listener once
                // refreshSelectedDevice has set one.
                updateDevice(String.valueOf(selectedDevice.getId()), data, progressLayout);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending delayed results from updateDevice. If the fragment pauses within the
        // 500 ms window, those results are never applied; their progress view is hidden here.
        handler.removeCallbacksAndMessages(null);
        progressLayout.setVisibility(View.GONE);
        dismissProgress();
        // Paired with the registration in onResume; the subscription object itself is kept so the
        // next resume reuses it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        callback.unsubscribe(subscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume devices is still null, so the navigation is hidden until a load
        // fills the list.
        updateHeader();
        // Registered before startDeviceSync enqueues the work, so a result broadcast from that
        // sync arrives after the receiver is in place.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));
        startDeviceSync();
        subscribeToTopic();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows whose deviceType equals the TV type's string form; onLoadFinished filters
        // again, case-insensitively.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, "deviceType=?", new String[] {SmartThingsDeviceType.TV.toString()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor only dismisses the loading dialog; the view keeps its current visibility
        // and spinner entries.
        if (!data.moveToFirst() || data.getCount() == 0) {
            dismissProgress();
            handler.sendEmptyMessage(100);
        } else {
            // Reads every row as a SmartThingsDevice and sorts them by that class's natural order,
            // so the spinner order comes from the comparator, not the query.
            List<SmartThingsDevice> deviceList = CupboardFactory.cupboard().withCursor(data).iterate(SmartThingsDevice.class).list(false);
            Collections.sort(deviceList);

            devices = new ArrayList<>();
            int selectPos = 0, idx = 0;
            for (SmartThingsDevice device: deviceList) {
                if (SmartThingsDeviceType.TV.toString().equalsIgnoreCase(device.getDeviceType())) {
                    devices.add(device);

                    // The row whose SmartThingsId matches tvId sets the start position; for TVs A,
                    // B and C with tvId matching B, selectPos becomes 1. With no match the
                    // position stays 0.
                    if (device.getSmartThingsId().equalsIgnoreCase(tvId)) {
                        selectedDevice = device;
                        selectPos = idx;
                    }

                    idx++;
                }
            }

            deviceAdapter.clear();
            deviceAdapter.addAll(devices);
            // The listener is removed around setSelection so the programmatic choice does not fire
            // onItemSelected; refreshSelectedDevice is called directly instead.
            tvSpinner.setOnItemSelectedListener(null);
            tvSpinner.setSelection(selectPos, false);
            tvSpinner.setOnItemSelectedListener(this);
            // With a single TV the spinner is disabled and its drop-down arrow hidden, since there
            // is nothing to switch to.
            tvSpinner.setEnabled(devices.size() > 1);
            dropDownIcon.setVisibility(devices.size() > 1 ? View.VISIBLE : View.GONE);
            refreshSelectedDevice();

            // Closes the dialog opened by startDeviceSync or refreshDevice once the fresh rows are
            // shown.
            dismissProgress();
            updateHeader();

            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the adapter is cleared; devices and selectedDevice keep their last values.
        deviceAdapter.clear();
    }

    @Override
    public void onRecord(Map<String, String> header, String payload) {
        DebugLog.logDebug(TAG, "onMessage : " + payload);

        Gson gson = new GsonBuilder().create();

        // The payload is one device JSON. Its id is copied into _id, the key Cupboard writes for
        // the row, and its presets are serialized into presetsJson, which refreshSelectedDevice
        // reads back.
        SmartThingsDevice device = gson.fromJson(payload, SmartThingsDevice.class);
        device.set_id(device.getId());
        SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
        deviceData.setPresetsJson(gson.toJson(deviceData.getPresets()));
        device.setData(gson.toJson(deviceData));

        // Writes to the table the loader reads only while attached; records arriving after detach
        // are dropped.
        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a queued message does not keep it reachable.
     * handleMessage acts only while the fragment is attached to an activity.
     */
    static class FragmentHandler extends Handler {
        private final WeakReference<TvFragment> fragmentRef;

        FragmentHandler(TvFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TvFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {
                switch (msg.what) {
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Sends one change for device id. The body is {"id": id, "data": data as a JSON string}; for a
     * power-on it becomes {"id":"42","data":"{\"status\":\"on\"}"}. Requires a stored profile,
     * since the condo and unit ids come from it. Every outcome hides progress after 500 ms via
     * handler, so onPause can drop it.
     */
    private void updateDevice(String id, JsonObject data, View progress) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        Gson gson = new GsonBuilder().create();
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        JsonObject entity = new JsonObject();
        entity.addProperty("id", id);
        entity.addProperty("data", data.toString());

        DebugLog.logDebug(TAG, "data : " + entity);

        Long condoId = userProfile.getUnit().getCondoId();
        Long unitId = userProfile.getUnit().getId();
        Call<JsonObject> call = apiService.updateSmartThingsDevice(condoId, unitId, id, entity, ViewFormat.EXTPUB.toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    DebugLog.logDebug(TAG, "result code: " + response.code());

                    if (response.isSuccessful()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progress != null) {
                                    progress.setVisibility(View.GONE);
                                }

                                // The response's "entity" is normalized as in onRecord (_id
                                // copied, presets to presetsJson) before being written back, which
                                // refreshes the spinner through the loader.
                                SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                                device.set_id(device.getId());

                                SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
                                data.setPresetsJson(gson.toJson(data.getPresets()));
                                device.setData(gson.toJson(data));

                                if (getActivity() != null) {
                                    getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                                }
                            }
                        }, 500);

                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);

                        // A 401 is passed on as a local broadcast whose action is the code itself,
                        // "401", rather than an alert.
                        if (401 == apiError.getCode()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progress != null) {
                                        progress.setVisibility(View.GONE);
                                    }

                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                                }
                            }, 500);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }

                                        if (getActivity() != null) {
                                            // Any other API error is shown as an alert carrying
                                            // the message parsed by ErrorMapper.
                                            callback.showAlertDialog(getString(R.string.error), apiError.getMessage(), false, getString(R.string.ok), null, null, null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }

                    }
                } catch (Exception e) {
                    // A failure while handling the response hides the progress view and the dialog
                    // straight away, without the 500 ms delay.
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }

                    dismissProgress();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures skip the delay too and show the generic network error if still
                // attached.
                if (progress != null) {
                    progress.setVisibility(View.GONE);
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
     * Builds data from only the arguments given: a non-empty status and a non-null level each add
     * one property and one analytics event. Volume up from 40 sends {"level":45} with event label
     * "45"; power off sends {"status":"off"}.
     */
    private void sendCommand(String id, String status, Integer level) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
            data.addProperty("status", status);

            callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.TV, "status"), status);
        }

        if (level != null) {
            data.addProperty("level", level);

            callback.logEvent(MessageFormat.format("smart_control_{0}", userProfile != null ? userProfile.getUnit().getId() : ""), MessageFormat.format("{0}_{1}", SmartThingsDeviceType.TV, "level"), "" + level);
        }

        updateDevice(id, data, progressLayout);
    }

    /**
     * Safe to call repeatedly; clearing the field makes a second call a no-op.
     */
    private void dismissProgress() {
        DebugLog.logDebug(TAG, "dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startDeviceSync() {
        // The dialog is shown only when a stored profile exists. Without one, no sync is started.
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            showProgress(getString(R.string.loading));
            // The service gets condo, unit and view format as extras; its result comes back
            // through resultReceiver, whose reload leads to onLoadFinished closing the dialog.
            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    /**
     * Requires selectedDevice and a stored profile. Asks the API to refresh this one device,
     * stores the returned entity and reloads the spinner.
     */
    private void refreshDevice() {
        showProgress(getString(R.string.loading));

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        Call<JsonObject> call = apiService.refreshSmartThingsDevice(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The dialog is closed as soon as any response arrives, before its body is
                // handled.
                dismissProgress();

                try {
                    Gson gson = new GsonBuilder().create();

                    DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + response.body());

                    if (response.isSuccessful()) {
                        // Same normalization as in onRecord and updateDevice before the row is
                        // stored.
                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                        device.set_id(device.getId());

                        SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
                        data.setPresetsJson(gson.toJson(data.getPresets()));
                        device.setData(gson.toJson(data));

                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));

                        restartLoader();
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);

                        if (401 == apiError.getCode()) {
                            // As in updateDevice, the code itself becomes the broadcast action.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            // Other API errors are shown as an alert carrying ErrorMapper's
                            // message.
                            callback.showAlertDialog(getString(R.string.alert), apiError.getMessage(), false, getString(R.string.ok), null, null, null);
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
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * Pushes the spinner's current device into the controls and the preset spinner, and makes it
     * the remembered TV.
     */
    private void refreshSelectedDevice() {
        Gson gson = new GsonBuilder().create();

        // Without a selection the spinner is quietly moved to position 0, so the first device is
        // used whenever there is one.
        if (selectedDevice == null) {
            tvSpinner.setOnItemSelectedListener(null);
            tvSpinner.setSelection(0, false);
            tvSpinner.setOnItemSelectedListener(this);
        }

        // Null when the adapter is empty, in which case none of the controls below change.
        selectedDevice = (SmartThingsDevice) tvSpinner.getSelectedItem();

        if (selectedDevice != null) {
            // Keeping tvId in step means the next load reselects this device; AppPreferences
            // stores the same id under the TV type.
            tvId = selectedDevice.getSmartThingsId();

            SmartThingsDeviceData deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);

            AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.TV.toString(), selectedDevice.getSmartThingsId());

            statusIcon.setTag(selectedDevice.getId());

            volumeText.setText(getString(R.string.percent, (int) deviceData.getLevel()));
            // Level bounds: at 100 only down is enabled, at 0 only up; the status block below
            // recomputes both.
            if (deviceData.getLevel() >= 100) {
                volumeUpButton.setEnabled(false);
                volumeDownButton.setEnabled(true);
            } else if (deviceData.getLevel() <= 0) {
                volumeUpButton.setEnabled(true);
                volumeDownButton.setEnabled(false);
            } else {
                volumeUpButton.setEnabled(true);
                volumeDownButton.setEnabled(true);
            }

            // This runs after the volume bounds. When on, the volume bounds apply. When off, both
            // volume buttons are disabled.
            if ("on".equalsIgnoreCase(deviceData.getStatus())) {
                tvIcon.setEnabled(true);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));

                powerOnButton.setEnabled(false);
                powerOffButton.setEnabled(true);
                volumeUpButton.setEnabled(deviceData.getLevel() < 100);
                volumeDownButton.setEnabled(deviceData.getLevel() > 0);
            } else {
                tvIcon.setEnabled(false);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));

                powerOnButton.setEnabled(true);
                powerOffButton.setEnabled(false);
                volumeUpButton.setEnabled(false);
                volumeDownButton.setEnabled(false);
            }

            List<Preset> presets = new ArrayList<>();

            // An empty or missing presetsJson leaves an empty list, so the preset spinner is
            // cleared.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(deviceData.getPresetsJson())) {
                presets = gson.fromJson(deviceData.getPresetsJson(), new TypeToken<ArrayList<Preset>>() {
                }.getType());
            }

            int selectedPos = 0;
            // The last preset flagged selected wins; flags [false, true, true] give position 2,
            // and no flag gives 0.
            for (int i = 0; i < presets.size(); i++) {
                if (presets.get(i).isSelected()) {
                    selectedPos = i;
                }
            }

            presetAdapter.clear();
            presetAdapter.addAll(presets);
            // As for the device spinner, the listener is attached only after setSelection, so
            // filling the list sends no preset update.
            presetSpinner.setOnItemSelectedListener(null);
            presetSpinner.setSelection(selectedPos, false);
            presetSpinner.setOnItemSelectedListener(this);
        }
    }

    /**
     * Does nothing once detached. Uses loader id 0 with this fragment as callbacks; LoaderManager
     * reuses an existing loader with that id.
     */
    private void restartLoader() {
        if (getActivity() == null) {
            return;
        }

        getLoaderManager().initLoader(0, null, this);
    }

    private void updateHeader() {
        // A null or empty device list hides the navigation only; otherwise the TV title, header
        // image and navigation item 1 are set.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.smart_tv));
            callback.setNavigationVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    private void showProgress(String msg) {
        // Any open dialog is closed first, so progressDialog refers to at most one dialog.
        dismissProgress();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Created once by subscribeToTopic and kept across pauses; onPause hands it to unsubscribe and
     * the next resume subscribes it again.
     */
    PendingRequest subscription;

    /**
     * Without a stored profile nothing is subscribed.
     */
    public void subscribeToTopic() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            if (subscription == null) {
                // String.valueOf keeps MessageFormat from grouping the unit id, so 12345 stays
                // 12345 rather than 12,345. Records on this topic are delivered to onRecord, since
                // this fragment is the listener.
                String topic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(userProfile.getUnit().getId()), SmartThingsDeviceType.TV);
                subscription = new PendingRequest("sub-" + SmartThingsDeviceType.TV, topic, this);
            }

            callback.subscribe(subscription);
        }
    }
}
