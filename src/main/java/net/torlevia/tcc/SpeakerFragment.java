/*
 * Shows the unit's music-player devices and lets the user switch them between playing and paused,
 * step the volume, pick a preset, refresh a device or open help. onResume registers for sync
 * results, starts a background sync and subscribes to a push topic for the device type. Each sync
 * result restarts a CursorLoader, and onLoadFinished fills the speaker spinner from the local
 * content provider. updateDeviceUi then draws the selected device's volume, play state and
 * presets. User actions send Retrofit calls, and the device returned by the server or pushed as a
 * record is normalised the same way and written back into the provider. onPause reverses the
 * resume steps and drops any delayed work still queued on the handler.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;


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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;
import com.google.gson.reflect.TypeToken;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SpeakerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemSelectedListener, RecordListener {

    public static final String TAG = SpeakerFragment.class.getName();

    APIService apiService = ApiClient.create(APIService.class);

    TextView helpButton;
    TextView onButton;
    TextView offButton;
    TextView volumeText;
    TextView refreshButton;
    ImageView speakerIcon;
    ImageView dropDownIcon;
    ImageView statusIcon;
    ImageView volUpButton;
    ImageView volDownButton;
    Spinner speakerSpinner;
    Spinner presetSpinner;
    ArrayAdapter speakerAdapter;
    ArrayAdapter presetAdapter;
    ProgressDialog progressDialog;
    LinearLayout progressBar;
    View rootView;

    /**
     * SmartThings id of the device to preselect. It starts from the "speakerId" argument, and
     * updateDeviceUi overwrites it on every selection so that later reloads keep the user's
     * choice.
     */
    String speakerId;
    FragmentCallback callback;

    /**
     * Built once in subscribe and reused on every resume; the same object is passed to both
     * callback.subscribe and callback.unsubscribe.
     */
    PendingRequest subscription;

    /**
     * Holds only the music-player rows from the last non-empty load. It is null before that load,
     * which updateCallbacks treats as empty.
     */
    List<SmartThingsDevice> devices;
    /**
     * The device whose state the controls show and act on; the click handlers and refreshDevice
     * take its database id from here.
     */
    SmartThingsDevice selectedDevice;

    /**
     * A Handler made without a Looper argument binds to the looper of the thread that builds the
     * fragment. It delays response handling by 500 ms, and onPause clears everything still queued
     * on it.
     */
    SpeakerHandler handler = new SpeakerHandler(this);

    /**
     * Holds the fragment through a WeakReference so that queued messages do not keep a detached
     * fragment reachable.
     */
    static class SpeakerHandler extends Handler {
        private final WeakReference<SpeakerFragment> fragmentRef;

        SpeakerHandler(SpeakerFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SpeakerFragment fragment = fragmentRef.get();
            // Ignores the message if the fragment has been collected, has no activity or is no
            // longer added.
            if (fragment == null || fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
        }
    }

    // Reloads the device list whenever the sync service reports a result.
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The code is only logged: any result, including the RESULT_CANCELED default when the
            // extra is absent, leads to a reload.
            int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);

            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            reloadLoader();

        }
    };

    /**
     * Builds a partial data object holding only the fields given and logs one analytics event per
     * field before sending it. For example, the on button sends {"status":"playing"}, and
     * volume-up from 40 sends {"level":45}.
     */
    private void setPlayerState(String deviceId, String status, Integer level) {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject data = new JsonObject();

        if(org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {

            data.addProperty("status", status);

            // The event category is "smart_control_" followed by the unit id, or just
            // "smart_control_" when no profile is stored. The action is the player type's string
            // form joined to "status".
            callback.logEvent(MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.MUSIC_PLAYER, "status"), status);
        }

        // Only a null level leaves the volume alone; a level of 0 is still sent.
        if (level != null) {

            data.addProperty("level", level);

            callback.logEvent(MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.MUSIC_PLAYER, "level"), level + "");

        }

        updateDevice(deviceId, data, progressBar);

    }

    /**
     * The call is asynchronous. Every response branch posts its work on the handler with a 500 ms
     * delay, so if onPause runs first that work is dropped, and onPause hides the overlay itself
     * instead.
     */
    private void updateDevice(String deviceId,  JsonObject data, final View progressView) {

        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        final Gson gson = new GsonBuilder().create();

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject body = new JsonObject();

        body.addProperty("id", deviceId);
        // The data goes in as a JSON string, not a nested object, for example
        // "data":"{\"level\":45}".
        body.addProperty("data", data.toString());

        DebugLog.logDebug(TAG, "data : " + body);

        Call<JsonObject> call = apiService.updateSmartThingsDevice(profile.getUnit().getCondoId(),
                profile.getUnit().getId(), deviceId, body, ViewFormat.EXTPUB.toString());

        call.enqueue(new Callback<JsonObject>() {

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        try {

                            DebugLog.logDebug(TAG, "result code: " + response.code());

                            if (response.isSuccessful()) {

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (progressView != null) {
                                            progressView.setVisibility(View.GONE);
                                        }

                                        // Normalises the returned entity the same way
                                        // refreshDevice and onRecord do. It copies id into _id
                                        // (Cupboard's row key), parses the data string, copies the
                                        // presets list into presetsJson, which updateDeviceUi
                                        // reads, and serialises the data back into the entity.
                                        SmartThingsDevice entity = gson.fromJson(response.body().getAsJsonObject("entity"),
                                                SmartThingsDevice.class);

                                        entity.set_id(entity.getId());

                                        SmartThingsDeviceData deviceData = gson.fromJson(entity.getData(), SmartThingsDeviceData.class);

                                        deviceData.setPresetsJson(gson.toJson(deviceData.getPresets()));

                                        entity.setData(gson.toJson(deviceData));

                                        // The delayed runnable can run after the fragment has lost
                                        // its activity, so the provider write is skipped in that
                                        // case.
                                        if(getActivity() != null) {
                                            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(entity));
                                        }

                                    }
                                }, 500);

                            } else {

                                // Turns the unsuccessful response into an ApiError carrying a code
                                // and a message.
                                final ApiError error = ErrorMapper.fromResponse(response);

                                // A 401 is not shown here. It is sent as a local broadcast whose
                                // action is the string "401", for whichever receiver handles
                                // expired sessions.
                                if (401 == error.getCode()) {

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressView != null) {
                                                progressView.setVisibility(View.GONE);
                                            }
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                        }
                                    }, 500);

                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Catches any exception thrown while building or
                                            // showing the alert, so it does not propagate out of
                                            // the posted runnable.
                                            try {

                                                if (progressView != null) {
                                                    progressView.setVisibility(View.GONE);
                                                }

                                                if(getActivity() != null) {
                                                    callback.showAlertDialog(getString(R.string.error), error.getMessage(), false,
                                                            getString(R.string.ok), null, null, null);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 500);
                                }
                            }

                        } catch (Exception e) {

                            // Reached if handling the response throws, for example while mapping
                            // the error. The overlay and any dialog are closed at once, without
                            // the 500 ms delay.
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                            }

                            dismissProgress();

                            e.printStackTrace();

                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }

                        dismissProgress();

                        DebugLog.logDebug(TAG, t.getMessage());

                        if(getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                                    getString(R.string.ok), null, null, null);
                        }

                    }
                });

    }

    /**
     * Nulls the field after dismissing, so repeated calls do nothing and showProgress can always
     * start a fresh dialog.
     */
    private void dismissProgress() {
        DebugLog.logDebug(TAG, "dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the loading dialog, then queues background sync work for the unit. The dialog is
     * closed when the service's result broadcast restarts the loader and onLoadFinished runs.
     */
    private void syncDevices() {

        showProgress(getString(R.string.loading));

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        if(profile != null) {

            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);

            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    /**
     * The id stored here is read back in onCreate. An id that matches no stored device leaves the
     * first speaker selected.
     */
    public static SpeakerFragment newInstance(String deviceId) {

        SpeakerFragment fragment = new SpeakerFragment();
        Bundle args = new Bundle();
        args.putString("speakerId", deviceId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Asks the server to refresh the selected device, stores the returned entity and then restarts
     * the loader straight away, without the handler delay that updateDevice uses.
     */
    private void refreshDevice() {

        showProgress(getString(R.string.loading));

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        Call<JsonObject> call = apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(),
                profile.getUnit().getId(), String.valueOf(selectedDevice.getId()),
                ViewFormat.EXTPUB.toString());

        call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        dismissProgress();

                        try {

                            Gson gson = new GsonBuilder().create();

                            DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + response.body());

                            if (response.isSuccessful()) {

                                SmartThingsDevice entity = gson.fromJson(response.body().getAsJsonObject("entity"),
                                        SmartThingsDevice.class);

                                entity.set_id(entity.getId());

                                SmartThingsDeviceData data = gson.fromJson(entity.getData(), SmartThingsDeviceData.class);

                                data.setPresetsJson(gson.toJson(data.getPresets()));

                                entity.setData(gson.toJson(data));

                                getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                        CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(entity));

                                // Restarting the loader makes onLoadFinished rebuild the spinner
                                // and controls from the row just stored.
                                reloadLoader();

                            } else {

                                final ApiError error = ErrorMapper.fromResponse(response);

                                // A 401 is broadcast as in updateDevice; any other error is shown
                                // under the "alert" title rather than "error".
                                if(401 == error.getCode()) {

                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));

                                } else {

                                    callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                            getString(R.string.ok), null, null, null);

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

                        if(getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                                    getString(R.string.ok), null, null, null);
                        }
                    }
                });

    }

    /**
     * Reads the current speaker spinner item, saves the choice and draws its state. When no device
     * was matched, the spinner is first moved to position 0 with its listener removed, so the move
     * does not call back into this method.
     */
    private void updateDeviceUi() {

        Gson gson = new GsonBuilder().create();

        if (selectedDevice == null) {
            speakerSpinner.setOnItemSelectedListener(null);
            speakerSpinner.setSelection(0, false);
            speakerSpinner.setOnItemSelectedListener(this);
        }

        selectedDevice = (SmartThingsDevice) speakerSpinner.getSelectedItem();

        if (selectedDevice != null) {

            // Keeping speakerId in step lets the next onLoadFinished reselect this device.
            speakerId = selectedDevice.getSmartThingsId();

            // Saves the chosen device under the player type's key.
            AppPreferences.setSelected(getActivity(),
                    SmartThingsDeviceType.MUSIC_PLAYER.toString(), selectedDevice.getSmartThingsId());

            // The status icon's tag carries the device's database id.
            statusIcon.setTag(selectedDevice.getId());

            SmartThingsDeviceData data = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);

            // Set volume
            volumeText.setText(getString(R.string.percent, (int) data.getLevel()));

            // At 100 or more only volume-down is enabled, at 0 or less only volume-up is enabled,
            // and between them both are enabled.
            if (data.getLevel() >= 100) {
                volUpButton.setEnabled(false);
                volDownButton.setEnabled(true);

            } else if (data.getLevel() <= 0) {
                volUpButton.setEnabled(true);
                volDownButton.setEnabled(false);

            } else {
                volUpButton.setEnabled(true);
                volDownButton.setEnabled(true);
            }

            // Set status

            if ("playing".equalsIgnoreCase(data.getStatus())) {
                speakerIcon.setEnabled(true);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                onButton.setEnabled(false);
                offButton.setEnabled(true);
            } else {
                speakerIcon.setEnabled(false);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                onButton.setEnabled(true);
                offButton.setEnabled(false);
            }

            List<Preset> presets = new ArrayList<>();

            // A null or empty presetsJson leaves an empty list, which clears the preset spinner.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(data.getPresetsJson())) {
                presets = gson.fromJson(data.getPresetsJson(), new TypeToken<ArrayList<Preset>>() {
                }.getType());
            }

            int presetIndex = 0;

            // If several presets are flagged, the last one wins; if none is flagged, index 0 is
            // used.
            for (int i = 0; i < presets.size(); i++) {

                Preset preset = presets.get(i);

                if (preset.isSelected()) {
                    presetIndex = i;
                }
            }

            presetAdapter.clear();
            presetAdapter.addAll(presets);
            // The listener is removed so that this programmatic selection does not send a preset
            // update to the server.
            presetSpinner.setOnItemSelectedListener(null);
            presetSpinner.setSelection(presetIndex, false);
            presetSpinner.setOnItemSelectedListener(this);

        }
    }

    /**
     * Skipped while detached. restartLoader drops the previous query and runs it again, and the
     * result arrives in onLoadFinished.
     */
    private void reloadLoader () {
        if(getActivity() == null) {
            return;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Hides the navigation until at least one device has loaded. It runs on resume, using the
     * devices from the previous load if any, and again after each load.
     */
    private void updateCallbacks() {

        if(org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);
            return;
        }

        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.speakers));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
        callback.setNavigationItem(1);
    }

    /**
     * The host activity must implement FragmentCallback; otherwise attaching fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View view) {

        Gson gson = new GsonBuilder().create();

        switch (view.getId()) {

            case R.id.tvSpeakerOn:

                if (selectedDevice != null) {
                    // Player commands send the device's database id, not its SmartThings id.
                    setPlayerState(String.valueOf(selectedDevice.getId()), "playing", null);
                }

                break;

            case R.id.tvSpeakerOff:

                if (selectedDevice != null) {
                    setPlayerState(String.valueOf(selectedDevice.getId()),
                            "paused", null);
                }

                break;

            case R.id.tvRefresh:

                refreshDevice();

                break;

            case R.id.ivVolUp:

                if (selectedDevice != null) {
                    SmartThingsDeviceData deviceData = gson.fromJson(selectedDevice.getData(),
                            SmartThingsDeviceData.class);
                    // The volume moves in steps of 5, clamped to 0–100: 97 becomes min(100, 102) =
                    // 100, and 3 becomes max(0, -2) = 0. Each step starts from the level last
                    // stored for the device.
                    setPlayerState(String.valueOf(selectedDevice.getId()), null,
                            Math.min(100, (int) deviceData.getLevel() + 5));
                }

                break;

            case R.id.ivVolDown:

                if (selectedDevice != null) {
                    SmartThingsDeviceData deviceData = gson.fromJson(selectedDevice.getData(),
                            SmartThingsDeviceData.class);
                    setPlayerState(String.valueOf(selectedDevice.getId()), null,
                            Math.max(0, (int) deviceData.getLevel() - 5));
                }

                break;

            case R.id.btnHelp:

                DebugLog.logDebug(TAG, "help");

                // Opens the help page in a web view, passing a title and URL from string
                // resources, with a fade transition.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.speaker_help_url));
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                break;

            default:
                break;
        }


    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

        // Queries the provider for rows whose deviceType equals the player type; onLoadFinished
        // filters the results again, ignoring case.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
                "deviceType=?",
                new String[]{SmartThingsDeviceType.MUSIC_PLAYER.toString()}, null);

    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Get the speaker ID
        Bundle args = getArguments();
        // Expects the arguments that newInstance sets; without them getArguments() returns null.
        speakerId = args.getString("speakerId");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.fragment_speaker, container, false);
        // The layout stays invisible until a load returns at least one device, so loading and
        // empty states never show the controls.
        rootView.setVisibility(View.INVISIBLE);

        speakerIcon = (ImageView) rootView.findViewById(R.id.icon_speaker);
        statusIcon = (ImageView) rootView.findViewById(R.id.ivSpeakerStatus);
        dropDownIcon = (ImageView) rootView.findViewById(R.id.ivSpeakerDropDown);

        onButton = (TextView) rootView.findViewById(R.id.tvSpeakerOn);
        onButton.setOnClickListener(this);

        offButton = (TextView) rootView.findViewById(R.id.tvSpeakerOff);
        offButton.setOnClickListener(this);

        volumeText = (TextView) rootView.findViewById(R.id.tvVol);
        volUpButton = (ImageView) rootView.findViewById(R.id.ivVolUp);
        volUpButton.setOnClickListener(this);

        volDownButton = (ImageView) rootView.findViewById(R.id.ivVolDown);
        volDownButton.setOnClickListener(this);

        // Speaker selection spinner
        speakerSpinner = (Spinner) rootView.findViewById(R.id.spSpeaker);
        // onLoadFinished fills this adapter with device objects, and the plain ArrayAdapter shows
        // each one through its toString().
        speakerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                new ArrayList<String>());
        speakerSpinner.setAdapter(speakerAdapter);

        // Preset spinner uses the custom adapter
        presetSpinner = (Spinner) rootView.findViewById(R.id.spPreset);
        // Holds Preset items; updateDeviceUi replaces its contents for each selected device.
        presetAdapter = new SpinnerItemAdapter(getActivity(),
                new ArrayList<>());
        presetSpinner.setAdapter(presetAdapter);

        refreshButton = (TextView) rootView.findViewById(R.id.tvRefresh);
        refreshButton.setOnClickListener(this);

        progressBar = (LinearLayout) rootView.findViewById(R.id.speakerProgress);
        // Taps on the overlay reach onClick, where they fall to the default case, so they are
        // absorbed without any action.
        progressBar.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        return rootView;

    }

    /**
     * A speaker choice only redraws the controls. A preset choice sends just that preset, flagged
     * as selected, for example {"presets":[{…,"selected":true}]}.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view,
                               int i, long l) {

        switch (adapterView.getId()) {

            case R.id.spSpeaker:

                updateDeviceUi();

                break;

            case R.id.spPreset:

                DebugLog.logDebug(TAG, "onItemSelected : " + i);

                Gson gson = new GsonBuilder().create();

                JsonObject data = new JsonObject();

                JsonArray presets = new JsonArray();

                Preset preset = (Preset) presetSpinner.getSelectedItem();

                preset.setSelected(true);

                presets.add(gson.toJsonTree(preset));

                data.add("presets", presets);

                updateDevice(String.valueOf(selectedDevice.getId()), data, progressBar);

                break;

            default:
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Undoes onResume. Removing the handler's queued runnables cancels delayed response handling;
     * the receiver, topic subscription, overlay and dialog are then released.
     */
    @Override
    public void onPause() {

        super.onPause();

        handler.removeCallbacksAndMessages(null);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);

        callback.unsubscribe(subscription);
        dismissProgress();

    }

    /**
     * The receiver is registered before syncDevices so that the sync service's result broadcast is
     * not missed.
     */
    @Override
    public void onResume() {

        super.onResume();

        updateCallbacks();

        // Listen for sync results
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        // Sync every time
        syncDevices();

        subscribe();

    }

    /**
     * Empties the spinner because the loader's cursor is being released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        speakerAdapter.clear();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // An empty cursor makes moveToFirst() false. The layout then stays invisible and message
        // 100 goes to the handler, which only checks that the fragment is still attached.
        if (data.moveToFirst() && data.getCount() != 0) {

            List<SmartThingsDevice> optionsArray = CupboardFactory.cupboard().withCursor(data)
                    .iterate(SmartThingsDevice.class).list(false);

            // Sorts by SmartThingsDevice's natural ordering.
            Collections.sort(optionsArray);

            devices = new ArrayList<>();

            int selectedPosition = 0;
            int pos = 0;

            for (SmartThingsDevice device : optionsArray) {

                // pos is counted only over music players, so selectedPosition matches the index in
                // devices and in the adapter.
                if (SmartThingsDeviceType.MUSIC_PLAYER.toString()
                        .equalsIgnoreCase(device.getDeviceType())) {

                    devices.add(device);

                    // With no match, selectedPosition stays 0 and selectedDevice keeps its earlier
                    // value; updateDeviceUi then reads position 0 from the spinner.
                    if(device.getSmartThingsId().equalsIgnoreCase(speakerId)) {
                        selectedPosition = pos;
                        selectedDevice = device;
                    }

                    pos++;
                }
            }

            speakerAdapter.clear();
            speakerAdapter.addAll(devices);
            speakerSpinner.setOnItemSelectedListener(null);
            speakerSpinner.setSelection(selectedPosition, false);
            speakerSpinner.setOnItemSelectedListener(this);


            // The spinner and its drop-down arrow are active only when there is more than one
            // device.
            speakerSpinner.setEnabled(devices.size() > 1);
            dropDownIcon.setVisibility(devices.size() > 1 ? View.VISIBLE : View.GONE);

            updateDeviceUi();
            dismissProgress();
            updateCallbacks();

            rootView.setVisibility(View.VISIBLE);

        } else {
            dismissProgress();
            handler.sendEmptyMessage(100);
        }

    }

    /**
     * Closes any earlier dialog first, so at most one progress dialog is open at a time.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Subscribes to the unit's push topic for music players. The subscription is created once, and
     * each later resume passes that same object to callback.subscribe again.
     */
    public void subscribe() {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        if(profile != null) {
            // Subscribe to device type

            if(subscription == null) {

                // String.valueOf keeps MessageFormat from grouping the number, so unit 1234 gives
                // ".../condo-units/1234/..." rather than "1,234".
                String destination = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}",
                        String.valueOf(profile.getUnit().getId()), SmartThingsDeviceType.MUSIC_PLAYER);

                // The subscription id is "sub-" followed by the player type's string form.
                subscription = new PendingRequest("sub-" + SmartThingsDeviceType.MUSIC_PLAYER,
                        destination, this);
            }

            callback.subscribe(subscription);
        }

    }

    /**
     * Decodes a pushed device, normalises it as updateDevice does and writes it to the provider.
     * The UI is not touched here, and the write is skipped when the fragment has no activity.
     */
    @Override
    public void onRecord(Map<String, String> headers, String data) {

        DebugLog.logDebug(TAG, "onMessage : " + data);

        Gson gson = new GsonBuilder().create();

        SmartThingsDevice entity = gson.fromJson(data, SmartThingsDevice.class);

        entity.set_id(entity.getId());

        SmartThingsDeviceData deviceData = gson.fromJson(entity.getData(), SmartThingsDeviceData.class);

        deviceData.setPresetsJson(gson.toJson(deviceData.getPresets()));

        entity.setData(gson.toJson(deviceData));

        if(getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(entity));
        }
    }

}
