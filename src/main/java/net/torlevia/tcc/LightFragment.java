/*
 * Shows and controls the unit's lights: color-control and dimmer-switch devices picked from a
 * spinner. On resume it registers for the sync service's result broadcast, asks that service to
 * sync devices, and subscribes to one socket topic per device type. Each sync result restarts a
 * cursor loader over the content provider. onLoadFinished fills the spinner and calls
 * updateDeviceViews, which draws the chosen device's status, level and color. Button and color
 * actions send update calls through the API. Those responses, and records pushed on the topics,
 * are written back into the same provider table, and onPause undoes the resume-time registrations.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.larswerkman.holocolorpicker.ColorPicker;


import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.adapter.HueColorAdapter;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsDevice;
import net.torlevia.tcc.model.SmartThingsDeviceData;
import net.torlevia.tcc.model.SmartThingsDeviceType;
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

/**
 * Acts as loader callback for the device cursor, click listener for every button, selection
 * listener for the light spinner, and record listener for the socket topics it subscribes to. The
 * host activity must implement FragmentCallback, which onAttach enforces.
 */
public class LightFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemSelectedListener, RecordListener {

    public static final String TAG = LightFragment.class.getName();

    ColorPicker colorPicker;
    RecyclerView colorRecycler;

    TextView refreshButton, lightOnButton, lightOffButton, brightnessText, hueBrightnessText, helpButton;

    ProgressDialog progressDialog;
    LinearLayout progressLayout;

    ImageView brightnessUpButton, brightnessDownButton, hueBrightnessUpButton, hueBrightnessDownButton, statusImage, dropDownImage, lightIcon;

    Spinner lightSpinner;
    ArrayAdapter spinnerAdapter;

    /**
     * Starts as the "lightId" argument. onLoadFinished compares it case-insensitively to pick the
     * first spinner position, and updateDeviceViews overwrites it with the shown device's id so
     * later reloads keep the current choice.
     */
    String lightSmartThingsId;

    RelativeLayout hueSection, brightnessSection;

    /**
     * Built afresh by each onLoadFinished as the sorted, type-filtered list; it is null before the
     * first load. The spinner adapter gets the same list in the same order, so a spinner position
     * equals an index here.
     */
    List<SmartThingsDevice> devices;
    /**
     * Set by onLoadFinished when an id matches and by updateDeviceViews when a device's name
     * matches the spinner label. The on/off and brightness click cases skip their work while it is
     * null.
     */
    SmartThingsDevice selectedDevice;

    /**
     * The host activity, cast in onAttach; used for header setup, dialogs, event logging and topic
     * subscribe/unsubscribe.
     */
    FragmentCallback callbacks;

    View rootView;

    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Carries both the 500 ms post-update work of updateDevice and the empty-list message from
     * onLoadFinished; onPause removes everything queued on it.
     */
    LightHandler handler = new LightHandler(this);

    /**
     * Holds the two topic requests made by subscribeTopics so onPause can unsubscribe the same
     * objects; each resume clears and refills the list instead of appending.
     */
    private List<PendingRequest> subscriptions;

    /**
     * Static, holding the fragment only through a WeakReference, so queued messages do not keep a
     * destroyed fragment alive.
     */
    static class LightHandler extends Handler {
        private final WeakReference<LightFragment> fragmentRef;

        LightHandler(LightFragment fragment) {
            fragmentRef = new WeakReference<LightFragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            final LightFragment fragment = fragmentRef.get();
            // A message that arrives after the fragment is collected, detached or removed is
            // dropped, since callbacks and getActivity would be unusable.
            if (fragment == null || fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
            switch (message.what) {
                case 100:
                    // no lights found: open the service request page
                    fragment.callbacks.openSmartLives("https://condo.example/app/front/serving-requests/add");
                    break;
            }
        }
    }

    /**
     * Registered in onResume for the sync service's result action. It reloads on any result code,
     * so a failed sync still redraws from whatever rows the provider already holds.
     */
    private BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            reloadDevices();
        }
    };

    public LightFragment() {
    }

    /**
     * Asks the server to refresh the chosen device and ignores the reply entirely, including
     * failures. Any new state therefore reaches this screen only by another path, such as onRecord
     * or a later reload. It returns early with no chosen device or when detached.
     */
    private void sendAutoRefresh() {
        if (selectedDevice == null || getActivity() == null) {
            return;
        }

        DebugLog.logError("Light Fragment ", "Sending auto refresh for " + selectedDevice);

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        Call<JsonObject> call = apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(),
                profile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Shows the navigation with the lights title, header image and navigation item 1 once at least
     * one device is loaded; with a null or empty list it hides the navigation. onResume calls it
     * before any load, and onLoadFinished calls it again.
     */
    private void configureHeader(){
        if (!org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callbacks.setNavigationVisible(true);
            callbacks.setTitle(getString(R.string.lightings));
            callbacks.setNavigationVisible(true);
            callbacks.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callbacks.setNavigationItem(1);
        } else {
            callbacks.setNavigationVisible(false);
        }
    }

    /**
     * Dismissing first keeps a single dialog reference; replacing the field without that would
     * leave the old dialog on screen with nothing able to close it.
     */
    private void showProgress(String message) {
        dismissProgress();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Posts one update and, if given, shows the inline progress view until the reply is handled.
     * On success, after 500 ms, the returned entity is stored in the provider. A 401 sends a local
     * broadcast whose action is "401"; other errors show an alert. The finally block closes the
     * progress dialog at once, before any delayed work runs.
     */
    private void updateDevice(final String id, JsonObject data, final View view) {

        if(view!=null){
            view.setVisibility(View.VISIBLE);
        }

        final Gson gson = new GsonBuilder().create();

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        final JsonObject object = new JsonObject();

        object.addProperty("id", id);
        // The command goes in as a JSON string, not a nested object: id "12" with {"level":55} is
        // sent as {"id":"12","data":"{\"level\":55}"}.
        object.addProperty("data", data.toString());

        DebugLog.logDebug(TAG, "data : " + object);

        Call<JsonObject> call = apiService.updateSmartThingsDevice(profile.getUnit().getCondoId(),
                profile.getUnit().getId(), id, object, ViewFormat.EXTPUB.toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    DebugLog.logDebug(TAG, "result code: " + response.code());

                    if (response.isSuccessful()) {

                        // The 500 ms delay runs on handler. onPause clears every pending callback
                        // on it, so a pause inside that window drops the write of the returned
                        // entity; onPause hides the inline progress view itself.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if(view!=null){
                                    view.setVisibility(View.GONE);
                                }

                                // The entity's data field is itself a JSON string, so it takes a
                                // second parse. set_id copies the server id into the _id field
                                // that cupboard maps to the row key.
                                JsonObject deviceJson = response.body().getAsJsonObject("entity");
                                SmartThingsDevice device = gson.fromJson(deviceJson, SmartThingsDevice.class);
                                device.set_id(device.getId());

                                // This parse feeds only the debug log line below.
                                SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
                                DebugLog.logDebug(TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());
                                if(getActivity()!=null) {
                                    getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                            CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                                }
                            }
                        }, 500);
                    } else {
                        final ApiError error = ErrorMapper.fromResponse(response);
                        // A 401 is not shown as an alert here; it is turned into a local broadcast
                        // named by the code for whatever listener handles expired sessions.
                        if (401 == error.getCode()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(view!=null){
                                        view.setVisibility(View.GONE);
                                    }
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                }
                            }, 500);

                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        if(view!=null){
                                            view.setVisibility(View.GONE);
                                        }

                                        // By the time the delayed alert runs the fragment may be
                                        // detached; this check keeps getString and callbacks from
                                        // running without a host.
                                        if(getActivity()!=null) {
                                            callbacks.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    }

                } catch (Exception e) {
                    if(view!=null){
                        view.setVisibility(View.GONE);
                    }
                    e.printStackTrace();
                }finally {
                    // Runs for every reply, including the error paths, so the dialog shown by
                    // color picks closes as soon as the server answers.
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure hides both progress indicators and shows the generic network
                // error, but only while attached.
                if(view!=null){
                    view.setVisibility(View.GONE);
                }
                dismissProgress();
                DebugLog.logDebug(TAG, t.getMessage());
                if(getActivity()!=null) {
                    callbacks.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });

    }

    /**
     * Builds a command holding only the fields given: a null or empty status or color, or a null
     * level, is left out. For example, level 55 alone gives {"level":55}. Each field also logs an
     * analytics event named after the unit, whose key joins the COLOR_CONTROL type with the field
     * name. isProcessView selects whether the inline progress layout is shown.
     */
    private void sendDeviceCommand(String id, String status, String color, Integer level, boolean isProcessView) {

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject data = new JsonObject();

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
            data.addProperty("status", status);

            // The null profile check guards only this event name; an empty unit part is used when
            // no profile is stored.
            callbacks.logEvent(MessageFormat.format("smart_control_{0}", (profile != null ? profile.getUnit().getId() : "")),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "status"), status);
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(color)) {
            data.addProperty("color", color);

            callbacks.logEvent(MessageFormat.format("smart_control_{0}", (profile != null ? profile.getUnit().getId() : "")),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "color"), color);
        }

        if (null != level) {
            data.addProperty("level", level);

            callbacks.logEvent(MessageFormat.format("smart_control_{0}", (profile != null ? profile.getUnit().getId() : "")),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "level"), level + "");
        }

        updateDevice(id, data, isProcessView ? progressLayout:null);
    }

    /**
     * Safe to call repeatedly: the field is cleared after dismissing, so a second call does
     * nothing.
     */
    private void dismissProgress(){
        DebugLog.logDebug(TAG, "dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the loading dialog and queues a device sync for the stored unit. The dialog stays up
     * until onLoadFinished, after the receiver's reload, or onPause closes it. With no stored
     * profile it closes the dialog and queues nothing.
     */
    private void requestDeviceSync() {
        showProgress(getString(R.string.loading));

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (null == profile) {
            dismissProgress();
            return;
        }

        Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
        intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
        intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
        intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
    }

    /**
     * onCreate reads the argument back under the same "lightId" key, so instances should be built
     * here for that argument to exist.
     */
    public static LightFragment newInstance(String id) {
        LightFragment fragment = new LightFragment();
        Bundle args = new Bundle();
        args.putString("lightId", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches the chosen device from the server, stores the returned entity in the provider and
     * restarts the loader so the screen redraws from it. It reads selectedDevice and the profile
     * directly, so it relies on a finished load and a stored profile.
     */
    private void refreshSelectedDevice() {
        showProgress(getString(R.string.loading));

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        Call<JsonObject> call = apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(),
                profile.getUnit().getId(), String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Closes the dialog before handling the body, so any alert that follows is not
                // shown under it.
                dismissProgress();
                try {
                    Gson gson = new GsonBuilder().create();

                    DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + response.body());

                    if (response.isSuccessful()) {

                        JsonObject deviceJson = response.body().getAsJsonObject("entity");
                        SmartThingsDevice device = gson.fromJson(deviceJson, SmartThingsDevice.class);
                        device.set_id(device.getId());

                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));

                        // The stored row reaches the views only through the loader, so the reload
                        // is what updates the screen.
                        reloadDevices();
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        if (401 == error.getCode()) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            callbacks.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, null, null);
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
                if(getActivity()!=null) {
                    callbacks.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * Finds the device whose data name equals, ignoring case, the spinner's selected item as text,
     * and draws its state. Every match in the list is drawn, so with repeated names the last one
     * wins. For the match it saves the choice in AppPreferences, sets status and on/off buttons,
     * shows the hue or plain brightness section by type, and asks for an auto refresh.
     */
    private void updateDeviceViews() {

        Gson gson = new GsonBuilder().create();

        // With no device chosen yet, position 0 is selected with the listener detached so this
        // call does not recurse through onItemSelected.
        if (null == selectedDevice) {
            lightSpinner.setOnItemSelectedListener(null);
            lightSpinner.setSelection(0, false);
            lightSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDevice device : devices) {
            SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

            if (lightSpinner.getSelectedItem() != null &&
                    deviceData.getName().equalsIgnoreCase(lightSpinner.getSelectedItem().toString())) {

                selectedDevice = device;
                lightSmartThingsId = device.getSmartThingsId();

                // Stored under the COLOR_CONTROL key for dimmer switches too, so both device types
                // share one saved choice.
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.COLOR_CONTROL.toString(), selectedDevice.getSmartThingsId());

                statusImage.setTag(device.getId());

                if ("on".equalsIgnoreCase(deviceData.getStatus())) {
                    lightIcon.setEnabled(true);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    lightOnButton.setEnabled(false);
                    lightOffButton.setEnabled(true);

                    // The hue disable layout is shown while the light is off and hidden while it
                    // is on.
                    rootView.findViewById(R.id.hueDisableLayout).setVisibility(View.GONE);
                } else {
                    lightIcon.setEnabled(false);
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                    lightOnButton.setEnabled(true);
                    lightOffButton.setEnabled(false);

                    rootView.findViewById(R.id.hueDisableLayout).setVisibility(View.VISIBLE);
                }

                if (SmartThingsDeviceType.COLOR_CONTROL.toString().equalsIgnoreCase(selectedDevice.getDeviceType())) {
                    hueSection.setVisibility(View.VISIBLE);
                    brightnessSection.setVisibility(View.GONE);

                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(deviceData.getColor())){
                        // The stored color is six hex digits with no '#'; "FF8800" becomes
                        // "#FF8800" before parsing.
                        colorPicker.setColor(Color.parseColor(MessageFormat.format("#{0}", deviceData.getColor())));
                    }
                    // The level is truncated to an int for display: 55.7 shows as 55 percent.
                    hueBrightnessText.setText(getString(R.string.percent, String.valueOf((int) deviceData.getLevel())));

                    // Up is disabled at 100 or above and down at 0 or below; between them both are
                    // enabled, which matches the 0–100 clamp used by the buttons in onClick.
                    if (deviceData.getLevel() >= 100) {
                        hueBrightnessUpButton.setEnabled(false);
                        hueBrightnessDownButton.setEnabled(true);
                    } else if (deviceData.getLevel() <= 0) {
                        hueBrightnessUpButton.setEnabled(true);
                        hueBrightnessDownButton.setEnabled(false);
                    } else {
                        hueBrightnessUpButton.setEnabled(true);
                        hueBrightnessDownButton.setEnabled(true);
                    }

                } else {
                    hueSection.setVisibility(View.GONE);
                    brightnessSection.setVisibility(View.VISIBLE);

                    brightnessText.setText(getString(R.string.percent, String.valueOf((int) deviceData.getLevel())));

                    if (deviceData.getLevel() >= 100) {
                        brightnessUpButton.setEnabled(false);
                        brightnessDownButton.setEnabled(true);
                    } else if (deviceData.getLevel() <= 0) {
                        brightnessUpButton.setEnabled(true);
                        brightnessDownButton.setEnabled(false);
                    } else {
                        brightnessUpButton.setEnabled(true);
                        brightnessDownButton.setEnabled(true);
                    }

                }

                // Fires on every redraw, including each one that follows a loader reload, so a
                // refresh request goes out each time views are drawn.
                sendAutoRefresh();

            }
        }
    }

    /**
     * restartLoader with id 0 drops the old cursor and queries again. It is skipped when detached
     * because the loader manager needs a host.
     */
    private void reloadDevices(){
        if(null == getActivity()){
            return;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Subscribes to one topic per device type for the unit: unit 42 gives
     * "/topic/condo-units/42/deviceType/" followed by the type name. The request ids are "sub-"
     * plus the type. The fragment is each request's listener, so pushed records arrive in
     * onRecord. Nothing is subscribed without a stored profile.
     */
    public void subscribeTopics() {

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (null != profile) {

            if (null != subscriptions) {
                subscriptions.clear();
            } else {
                subscriptions = new ArrayList<>();
            }

            String topic1 = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(profile.getUnit().getId()), SmartThingsDeviceType.COLOR_CONTROL);
            String topic2 = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(profile.getUnit().getId()), SmartThingsDeviceType.DIMMER_SWITCH);

            subscriptions.add(new PendingRequest("sub-" + SmartThingsDeviceType.COLOR_CONTROL, topic1, this));

            subscriptions.add(new PendingRequest("sub-" + SmartThingsDeviceType.DIMMER_SWITCH, topic2, this));

            for (PendingRequest item : subscriptions) {
                callbacks.subscribe(item);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects rows whose deviceType is one of the two type names; the selection is paired with
        // the two-element argument array that follows.
        return new CursorLoader(getActivity(),
                KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                null,
                "deviceType in (" +
                        DateUtils.placeholders(2) + ")", new String[]{SmartThingsDeviceType.COLOR_CONTROL.toString(),
                SmartThingsDeviceType.DIMMER_SWITCH.toString()}, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter's items came from the cursor being reset, so the spinner is emptied with it.
        spinnerAdapter.clear();
    }

    /**
     * Expects each payload to be one full device JSON. It stores the device the same way update
     * replies are stored, writing only while attached and not reloading here. The data parse feeds
     * only the log line.
     */
    @Override
    public void onRecord(Map <String, String> headers, String payload) {
        DebugLog.logDebug(TAG, "onMessage : " + payload);

        Gson gson = new GsonBuilder().create();

        SmartThingsDevice device = gson.fromJson(payload, SmartThingsDevice.class);
        device.set_id(device.getId());

        SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());
        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
        }
    }

    /**
     * Fails fast with a descriptive ClassCastException when the host activity does not implement
     * FragmentCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (FragmentCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * Brightness buttons step the stored level by 5 and clamp it to 0–100: 97 up gives min(100,
     * 102) = 100, and 3 down gives max(0, -2) = 0. The step is taken from the level held in
     * selectedDevice, so taps made before the next reload start from the same value. Plain
     * brightness buttons show the inline progress view; the hue ones show none.
     */
    @Override
    public void onClick(View view) {
        SmartThingsDeviceData deviceData;
        Gson gson = new GsonBuilder().create();

        switch (view.getId()) {
            case R.id.tvRefresh:
                refreshSelectedDevice();
                break;

            case R.id.tvLightOn:
                if (null != selectedDevice) {
                    sendDeviceCommand(String.valueOf(selectedDevice.getId()), "on", null, null, true);
                }
                break;

            case R.id.tvLightOff:
                if (null != selectedDevice) {
                    sendDeviceCommand(String.valueOf(selectedDevice.getId()), "off", null, null, true);
                }
                break;

            case R.id.ivBrightnessUp:
                if (null != selectedDevice) {
                    deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);
                    sendDeviceCommand(String.valueOf(selectedDevice.getId()), null, null, Math.min(100, (int) deviceData.getLevel() + 5), true);
                }
                break;

            case R.id.ivBrightnessDown:
                if (null != selectedDevice) {
                    deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);
                    sendDeviceCommand(String.valueOf(selectedDevice.getId()), null, null, Math.max(0, (int) deviceData.getLevel() - 5), true);
                }
                break;

            case R.id.ivHueBrightnessUp:
                if (null != selectedDevice) {
                    deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);
                    sendDeviceCommand(String.valueOf(selectedDevice.getId()), null, null, Math.min(100, (int) deviceData.getLevel() + 5), false);
                }
                break;

            case R.id.ivHueBrightnessDown:
                if (null != selectedDevice) {
                    deviceData = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);
                    sendDeviceCommand(String.valueOf(selectedDevice.getId()), null, null, Math.max(0, (int) deviceData.getLevel() - 5), false);
                }
                break;


            case R.id.btnHelp:
                DebugLog.logDebug(TAG, "help");

                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.light_help_url));
                startActivity(intent);
                // Replaces the default activity transition with a fade for the help page.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment was created without arguments, which is why newInstance sets
        // them.
        lightSmartThingsId = getArguments().getString("lightId");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view starts invisible and onLoadFinished reveals it only after a non-empty load, so
        // no half-filled controls are shown.
        rootView = inflater.inflate(R.layout.fragment_light, container,
                false);

        rootView.setVisibility(View.INVISIBLE);

        lightIcon = (ImageView) rootView.findViewById(R.id.icon_light);

        statusImage = (ImageView) rootView.findViewById(R.id.ivLightStatus);
        dropDownImage = (ImageView) rootView.findViewById(R.id.ivLightDropDown);

        lightOnButton = (TextView) rootView.findViewById(R.id.tvLightOn);
        lightOnButton.setOnClickListener(this);

        lightOffButton = (TextView) rootView.findViewById(R.id.tvLightOff);
        lightOffButton.setOnClickListener(this);

        brightnessText = (TextView) rootView.findViewById(R.id.tvBrightness);
        brightnessUpButton = (ImageView) rootView.findViewById(R.id.ivBrightnessUp);
        brightnessUpButton.setOnClickListener(this);

        brightnessDownButton = (ImageView) rootView.findViewById(R.id.ivBrightnessDown);
        brightnessDownButton.setOnClickListener(this);

        hueBrightnessText = (TextView) rootView.findViewById(R.id.tvHueBrightness);
        hueBrightnessUpButton = (ImageView) rootView.findViewById(R.id.ivHueBrightnessUp);
        hueBrightnessUpButton.setOnClickListener(this);

        hueBrightnessDownButton = (ImageView) rootView.findViewById(R.id.ivHueBrightnessDown);
        hueBrightnessDownButton.setOnClickListener(this);

        lightSpinner = (Spinner) rootView.findViewById(R.id.spLight);
        // Starts empty; onLoadFinished fills it. The adapter's text for each device is what
        // updateDeviceViews compares against device names.
        spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        lightSpinner.setAdapter(spinnerAdapter);
        lightSpinner.setOnItemSelectedListener(this);

        colorPicker = (ColorPicker) rootView.findViewById(R.id.colorPicker);
        colorRecycler = (RecyclerView) rootView.findViewById(R.id.lvColor);

        int[] ids = null;
        int[] colors = null;

        // Reads the icon resource ids and the matching colors from two typed arrays; a missing
        // color falls back to white. Each array is recycled after reading, as TypedArray requires.
        TypedArray array = getResources().obtainTypedArray(R.array.hue_colors_icons);
        ids = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {

            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();

        array = getResources().obtainTypedArray(R.array.hue_colors);
        colors = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {

            colors[i] = array.getColor(i, getResources().getColor(R.color.white));
        }
        array.recycle();

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        colorRecycler.setLayoutManager(layoutManager);

        // The color list adapter is set only when at least one icon exists; otherwise the list
        // keeps its layout visibility.
        if (ids.length > 0) {

            RecyclerView.Adapter<HueColorAdapter.HueViewHolder> hueColorAdapter =
                    new HueColorAdapter(getContext(), ids, colors, new ActionCallback() {
                        @Override
                        public void onAction(String action, Object data, int position) {
                            // The action string from the adapter is sent as the color value. This
                            // call relies on selectedDevice being set.
                            showProgress(getString(R.string.updating));
                            sendDeviceCommand(String.valueOf(selectedDevice.getId()), null, action, null, false);
                        }
                    });
            colorRecycler.setAdapter(hueColorAdapter);
            hueColorAdapter.notifyDataSetChanged();

            colorRecycler.setVisibility(View.VISIBLE);
        }

        colorPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                DebugLog.logDebug(TAG, "onColorSelected " + color + " = " + org.apache.commons.lang3.StringUtils.removeStart(Integer.toHexString(color), "ff"));
                // Drops the alpha byte and formats six upper-case hex digits, matching the stored
                // color format: 0xFF33CC99 becomes "33CC99".
                String colorValue = String.format("%06X", 0xFFFFFF & color);
                showProgress(getString(R.string.updating));
                sendDeviceCommand(String.valueOf(selectedDevice.getId()), null, colorValue, null, false);
            }
        });

        refreshButton = (TextView) rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.lightProgress);
        // Setting a click listener makes the progress overlay clickable, so taps on it stop there
        // rather than reaching controls beneath; onClick has no case for its id.
        progressLayout.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        hueSection = (RelativeLayout) rootView.findViewById(R.id.hue_section);
        brightnessSection = (RelativeLayout) rootView.findViewById(R.id.brightness_section);

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the light spinner is handled, though the check would let other adapter views share
        // this listener.
        if (parent.getId() == R.id.spLight) {
            updateDeviceViews();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Undoes onResume and also drops queued handler work: pending delayed writes, 401 broadcasts
     * or error alerts, and the empty-list message. It then hides the inline progress view,
     * unregisters the sync receiver, unsubscribes both topics and closes any dialog.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacksAndMessages(null);
        progressLayout.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceChangeReceiver);

        if (null != subscriptions) {
            for (PendingRequest request : subscriptions) {
                callbacks.unsubscribe(request);
            }
        }
        dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before any load on this resume, so it reflects the devices kept from an earlier
        // load, or hides navigation if none.
        configureHeader();

        // Registering before the sync is queued ensures the result broadcast cannot arrive before
        // a receiver exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceChangeReceiver, new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        // Sync runs on every resume, so returning to the screen re-fetches the unit's devices.
        requestDeviceSync();

        subscribeTopics();
    }

    @Override
    public void onLoadFinished(Loader <Cursor> loader, Cursor data) {
        // An empty result closes the dialog and posts message 100, which the handler turns into
        // the no-lights action; the view stays invisible.
        if (!data.moveToFirst() || data.getCount() == 0) {
            dismissProgress();
            handler.sendEmptyMessage(100);
            return;
        }

        List <SmartThingsDevice> lightDevices = CupboardFactory.cupboard()
                .withCursor(data)
                .iterate(SmartThingsDevice.class)
                .list(false);

        // Sorted with SmartThingsDevice's own ordering, which sets the spinner order and which
        // device sits at position 0.
        Collections.sort(lightDevices);

        devices = new ArrayList <>();

        int index = 0, selectedIndex = 0;

        // Re-checks the type case-insensitively and counts only kept devices in index. If the
        // saved id matches the third kept device, selectedIndex becomes 2; with no match it stays
        // 0.
        for (SmartThingsDevice device : lightDevices) {
            if (SmartThingsDeviceType.COLOR_CONTROL.toString().equalsIgnoreCase(device.getDeviceType()) ||
                    SmartThingsDeviceType.DIMMER_SWITCH.toString().equalsIgnoreCase(device.getDeviceType())) {

                devices.add(device);

                if (device.getSmartThingsId().equalsIgnoreCase(lightSmartThingsId)) {
                    selectedDevice = device;
                    selectedIndex = index;
                }
                index++;
            }
        }

        spinnerAdapter.clear();
        spinnerAdapter.addAll(devices);

        // The listener is detached around setSelection so the selection does not trigger
        // onItemSelected; updateDeviceViews is then called once directly below.
        lightSpinner.setOnItemSelectedListener(null);
        lightSpinner.setSelection(selectedIndex, false);
        lightSpinner.setOnItemSelectedListener(this);

        // With one device there is nothing to choose, so the spinner is disabled and its drop-down
        // arrow hidden.
        lightSpinner.setEnabled(devices.size() > 1);
        dropDownImage.setVisibility(devices.size() > 1 ? View.VISIBLE : View.GONE);

        updateDeviceViews();
        dismissProgress();

        configureHeader();

        // Revealed only at the end of a successful load, after the spinner and device views are
        // filled.
        rootView.setVisibility(View.VISIBLE);

    }
}
