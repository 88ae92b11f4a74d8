/*
 * Shows the unit's blind devices from a local content provider and lets the user pick one, open or
 * close it or all of them, toggle its weekly schedule days and refresh it from the server. On
 * resume it registers a local broadcast receiver, starts the background sync service and
 * subscribes to a socket topic; a sync result restarts the cursor loader, and each finished load
 * rebuilds the device list and spinner and then binds the selected device to the views. Server
 * responses from updates and socket records are written into the provider as device rows and do
 * not touch the views themselves. The callbacks share devices, selectedDevice, blindId,
 * scheduleConfigGroups and the single progressDialog.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

public class BlindFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, ScheduleDayAdapter.DayToggleListener, RecordListener {
    public static final String TAG = BlindFragment.class.getName();

    /**
     * One Retrofit service per fragment instance, used by every server call below.
     */
    APIService apiService = ApiClient.create(APIService.class);
    ImageView iconView;
    LinearLayout progressLayout;
    /**
     * The id of the device to preselect: read from the arguments in onCreate, then overwritten
     * each time a device is bound, so the next load keeps the last bound device selected.
     */
    String blindId;
    TextView onButton;
    TextView offButton;
    TextView allOnButton;
    TextView allOffButton;
    /**
     * Only blind-type devices from the last finished load; null before the first load, which
     * updateActionBar treats the same as an empty list.
     */
    List<SmartThingsDevice> devices;
    SmartThingsDevice selectedDevice;
    RecyclerView configGroupsList;
    /**
     * Schedule groups of the bound device, replaced either from its stored JSON or from the
     * createScheduleGroups response.
     */
    List<SmartThingsScheduleConfigGroup> scheduleConfigGroups;
    ScheduleDayAdapter configGroupAdapter;
    ArrayAdapter spinnerAdapter;
    TextView refreshButton;
    TextView helpButton;
    ImageView statusImage;
    ImageView dropDownImage;
    /**
     * At most one dialog is referenced at a time: showProgress dismisses the old one before
     * creating a new one.
     */
    ProgressDialog progressDialog;
    /**
     * Carries the 500 ms delayed runnables from updateDevice and the no-devices message; onPause
     * clears everything queued on it.
     */
    RefreshHandler handler = new RefreshHandler(this);
    Spinner blindSpinner;
    View rootView;
    FragmentCallback callback;
    /**
     * Built lazily once and reused, so the object passed to unsubscribe in onPause is the same one
     * passed to subscribe.
     */
    PendingRequest topicSubscription;

    /**
     * Holds the fragment only through a weak reference, and drops any message that arrives once
     * the fragment is gone, has no activity or is not added.
     */
    static class RefreshHandler extends Handler {
        private final WeakReference<BlindFragment> fragmentRef;

        RefreshHandler(BlindFragment fragment) {
            fragmentRef  = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final BlindFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }

            // Only message 100 has an action; any other code is ignored.
            switch (msg.what) {
                // No blinds found: open the service request page
                case 100:
                    String url = "https://condo.example/front/serving-requests/add";
                    // The URL is handed unchanged to the host activity through the callback.
                    fragment.callback.openSmartLives(url);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts to every sync result the same way: resultCode is only logged, and the device list is
     * reloaded whether or not the sync succeeded.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int resultCode = intent.getIntExtra("resultCode", 0);

            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            loadDevices();
        }
    };

    /**
     * Binds whatever the spinner currently shows, not the field: the field is overwritten from the
     * spinner selection first. When no device is bound yet, position 0 is chosen with the listener
     * removed for the duration of setSelection, and the binding below happens directly instead of
     * through onItemSelected.
     */
    private void bindSelectedDevice() {

        Gson gson = new GsonBuilder().create();

        if (selectedDevice == null) {
            blindSpinner.setOnItemSelectedListener(null);
            blindSpinner.setSelection(0, false);
            blindSpinner.setOnItemSelectedListener(this);
        }

        // For example, after a load that selected position 2, selectedDevice becomes the third
        // blind in the list.
        selectedDevice = (SmartThingsDevice) blindSpinner.getSelectedItem();

        if (selectedDevice != null) {

            // Keeping blindId in step makes the next onLoadFinished pick this same device again.
            blindId = selectedDevice.getSmartThingsId();

            // The device keeps its state as a JSON string; it is parsed here to read the status.
            SmartThingsDeviceData data = gson.fromJson(selectedDevice.getData(), SmartThingsDeviceData.class);

            // Records the chosen id with AppPreferences under the blinds type name.
            AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.BLINDS.toString(), selectedDevice.getSmartThingsId());

            statusImage.setTag(selectedDevice.getId());

            // Status "on" in any letter case shows the raised curtain, disables On and enables
            // Off; any other value, including a null status, takes the lowered branch.
            if ("on".equalsIgnoreCase(data.getStatus())) {
                iconView.setEnabled(true);
                statusImage.setImageDrawable(getResources().getDrawable(R.drawable.curtain_up));
                onButton.setEnabled(false);
                offButton.setEnabled(true);
            } else {
                iconView.setEnabled(false);
                statusImage.setImageDrawable(getResources().getDrawable(R.drawable.curtain_down));
                onButton.setEnabled(true);
                offButton.setEnabled(false);
            }

            // The schedule groups are also stored as a JSON string on the device row.
            this.scheduleConfigGroups = gson.fromJson(selectedDevice.getDeviceScheduleConfigGroupsJson(), new TypeToken<List<SmartThingsScheduleConfigGroup>>() {
            }.getType());

            // Stored groups are shown only when there are at least seven; with fewer, none or
            // null, the server is asked to create them and the response fills the list instead.
            // For example, 7 stored groups are sorted and shown, while 3 lead to
            // createScheduleGroups.
            if (!org.apache.commons.collections4.CollectionUtils.isEmpty(this.scheduleConfigGroups) && this.scheduleConfigGroups.size() >= 7) {
                sortScheduleGroups(this.scheduleConfigGroups);

                if (this.scheduleConfigGroups != null && this.scheduleConfigGroups.size() > 0) {
                    configGroupAdapter = new ScheduleDayAdapter(getContext(), this.scheduleConfigGroups, this);

                    configGroupsList.setAdapter(configGroupAdapter);

                    configGroupAdapter.notifyDataSetChanged();
                }
            } else {
                // Takes the local row id, not the device's own id string.
                createScheduleGroups(selectedDevice.getId());
            }

            // Every bind also sends a refresh request for the device.
            refreshDevice();
        }
    }

    /**
     * Restarting loader 0 drops the previous query and runs a new one, so onLoadFinished runs
     * again with fresh rows. The activity check matters because the receiver and server callbacks
     * can fire after the fragment is detached.
     */
    private void loadDevices() {

        if (getActivity() == null) {
            return;
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Sends a refresh request and ignores both outcomes; nothing here stores the response or
     * changes a view. Unlike refreshDeviceFromServer it shows no dialog and does nothing when no
     * device is bound or the fragment is detached.
     */
    private void refreshDevice() {

        if (selectedDevice != null && getActivity() != null) {

            DebugLog.logError("blind Fragment ", "Sending auto refresh for " + selectedDevice);

            UserProfile profile = SecurePrefs.getUserProfile(getActivity());

            apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                    String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {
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
     * With no devices only the navigation is hidden and the title and header are left as they are;
     * otherwise the blinds title, header image and navigation item 1 are set.
     */
    private void updateActionBar() {

        if (org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);

            callback.setTitle(getString(R.string.blinds));
            callback.setNavigationVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * Any dialog already open is dismissed first, so repeated calls never stack dialogs.
     */
    private void showProgress(String s) {

        dismissProgress();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(s);
        progressDialog.show();
    }

    /**
     * Refreshes each group's sortOrder from its day of week with DateUtils.getSortOrder, then
     * sorts the list in place with the groups' own compareTo. An empty or null list is left
     * untouched.
     */
    private void sortScheduleGroups(List<SmartThingsScheduleConfigGroup> smartThingsScheduleConfigGroups) {

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(smartThingsScheduleConfigGroups)) {
            for (SmartThingsScheduleConfigGroup configGroup : smartThingsScheduleConfigGroups) {
                configGroup.setSortOrder(DateUtils.getSortOrder(configGroup.getDayOfWeek()));
            }
            Collections.sort(smartThingsScheduleConfigGroups);
        }
    }

    /**
     * One status payload is reused for every device, and each device gets its own update call with
     * no inline progress view, so only the dialog shows progress. The event is logged even when
     * there are no devices, in which case no request and no dialog follow. On success updateDevice
     * does not dismiss the dialog; it closes on an error or failure, on the next finished load, or
     * on pause.
     */
    private void setAllBlinds(String param) {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject data = new JsonObject();

        data.addProperty("status", param);

        // The event name carries the unit id, so each unit logs under its own name.
        callback.logEvent(MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.BLINDS, "status"), param);

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(devices)) {

            showProgress(getString(R.string.updating));

            for (SmartThingsDevice device : devices) {
                updateDevice(String.valueOf(device.getId()), data, null);
            }
        }
    }

    /**
     * Updates one device and shows the inline progress layout instead of the dialog.
     */
    private void setBlindStatus(String id, String param) {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject data = new JsonObject();

        data.addProperty("status", param);

        callback.logEvent(MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.BLINDS, "status"), param);

        updateDevice(id, data, progressLayout);
    }

    /**
     * Sends an update for one device. The status object is nested as a string, not as an object:
     * for "on" and id 12 the body is {"id":"12","data":"{\"status\":\"on\"}"}. progressView may be
     * null, as it is when updating all blinds.
     */
    private void updateDevice(String id, JsonObject data, final View progressView) {

        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }

        final Gson gson = new GsonBuilder().create();

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject smartObj = new JsonObject();
        smartObj.addProperty("id", id);
        smartObj.addProperty("data", data.toString());

        DebugLog.logDebug(TAG, "data : " + smartObj);

        // The id goes both in the request path and in the body.
        apiService.updateSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                id, smartObj, ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {

                    DebugLog.logDebug(TAG, "result code: " + response.code());

                    if (response.isSuccessful()) {

                        // Successful handling waits 500 ms on the handler before hiding the inline
                        // progress and storing the returned device.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (progressView != null) {
                                    progressView.setVisibility(View.GONE);
                                }

                                // The response's "entity" object is the whole updated device.
                                SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);

                                // Cupboard keys rows by the _id field, so copying the server id
                                // into it makes the row id match the device id.
                                device.set_id(device.getId());

                                SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

                                DebugLog.logDebug(TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());

                                // The runnable runs half a second later, when the fragment may
                                // already be detached.
                                if (getActivity() != null) {
                                    getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                            CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
                                }
                            }
                        }, 500);
                    } else {

                        final ApiError error = ErrorMapper.fromResponse(response);

                        // The dialog closes right away on an error, while the inline progress view
                        // waits the same 500 ms as the success path.
                        dismissProgress();

                        // The broadcast action is the code as text, "401".
                        if (401 == error.getCode()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (progressView != null) {
                                        progressView.setVisibility(View.GONE);
                                    }

                                    // Unauthorized
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                                }
                            }, 500);
                        } else {

                            // Any other error code is shown as an alert with the message from
                            // ErrorMapper; a failure while showing it is only printed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (progressView != null) {
                                            progressView.setVisibility(View.GONE);
                                        }

                                        callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    }
                } catch (Exception e) {
                    // Catches failures while handling the response here, including a null body or
                    // a failing ErrorMapper. Exceptions from the posted runnables happen later on
                    // the handler and are not caught by this block.
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }

                    dismissProgress();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures, such as no network, hide both kinds of progress and show a
                // general network error while attached.
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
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
     * Safe to call repeatedly: the field is cleared, so a second call finds nothing to dismiss.
     */
    private void dismissProgress() {

        DebugLog.logDebug(TAG, "dismissProgress");

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks the server to create the schedule groups for the device with this local id. The
     * response is the whole device, which is stored and whose groups are shown at once, with no
     * seven-group check and no delay.
     */
    private void createScheduleGroups(Long current) {

        DebugLog.logDebug(TAG, "current : " + current);

        final Gson gson = new GsonBuilder().create();

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        apiService.createSmartThingsScheduleConfigGroups(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                String.valueOf(current), ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    final Gson gson = new GsonBuilder().create();
                    if (response.isSuccessful()) {

                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);

                        device.set_id(device.getId());

                        // Both lists are serialized back into the JSON-string columns, because
                        // bindSelectedDevice reads the groups from that string on later binds.
                        device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));
                        device.setDeviceScheduleConfigGroupsJson(gson.toJson(device.getSmartThingsScheduleConfigGroups()));

                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));

                        // Unlike the stored-JSON path, any non-empty list returned here is shown.
                        scheduleConfigGroups = device.getSmartThingsScheduleConfigGroups();

                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(scheduleConfigGroups)) {
                            sortScheduleGroups(scheduleConfigGroups);

                            if (scheduleConfigGroups != null && scheduleConfigGroups.size() > 0) {
                                configGroupAdapter = new ScheduleDayAdapter(getContext(), scheduleConfigGroups, BlindFragment.this);

                                configGroupsList.setAdapter(configGroupAdapter);

                                configGroupAdapter.notifyDataSetChanged();
                            }
                        }

                    } else {

                        ApiError error = ErrorMapper.fromResponse(response);

                        // A 401 is broadcast as action "401", as in updateDevice but without the
                        // delay; other errors show an alert.
                        if (401 == error.getCode()) {
                            // Unauthorized
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            callback.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failure is logged and, while attached, shown as a network error.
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
     * Does nothing without a stored profile. Otherwise it shows the loading dialog and queues the
     * sync work with the unit's ids and view format. The receiver registered in onResume listens
     * on the result action, and the dialog closes when the following load finishes.
     */
    private void syncDevices() {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        if (profile != null) {
            showProgress(getString(R.string.loading));
            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    /**
     * The only way shown to set the "blindId" argument, which onCreate reads without checking for
     * null arguments.
     */
    public static BlindFragment newInstance(String blindId) {

        BlindFragment fragment = new BlindFragment();

        Bundle args = new Bundle();
        args.putString("blindId", blindId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A user-requested refresh: unlike refreshDevice it stores the returned device and reloads the
     * list. It needs a bound device, since selectedDevice is dereferenced without a check.
     */
    private void refreshDeviceFromServer() {

        showProgress(getString(R.string.loading));

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                String.valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // The dialog closes as soon as any response arrives, before the body is examined.
                dismissProgress();

                try {
                    final Gson gson = new GsonBuilder().create();

                    // On an error response the body is null, so "null" is logged after the code.
                    DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));

                    if (response.isSuccessful()) {
                        SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);

                        device.set_id(device.getId());

                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));

                        // Reloading runs onLoadFinished, which rebinds the views with the stored
                        // row.
                        loadDevices();
                    } else {

                        final ApiError error = ErrorMapper.fromResponse(response);

                        if (401 == error.getCode()) {
                            // Unauthorized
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
     * Subscribes to the socket topic for blind changes in this unit; without a profile nothing is
     * subscribed.
     */
    public void subscribeToDeviceTopic() {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        if (profile != null) {

            if (topicSubscription == null) {
                // The unit id is turned into a string first because MessageFormat groups numeric
                // arguments, so 1234 would become "1,234" in the topic path. For unit 42 the topic
                // is /topic/condo-units/42/deviceType/ followed by the blinds type.
                String topic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(profile.getUnit().getId()), SmartThingsDeviceType.BLINDS);
                // The request id is "sub-" plus the blinds type, and this fragment receives the
                // records through onRecord.
                topicSubscription = new PendingRequest("sub-" + SmartThingsDeviceType.BLINDS, topic, this);
            }

            callback.subscribe(topicSubscription);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the fragment has to be created through newInstance.
        this.blindId = getArguments().getString("blindId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root stays invisible until a load finds at least one blind; with none it is never
        // shown and the service request page opens instead.
        rootView = inflater.inflate(R.layout.fragment_blind, container, false);

        rootView.setVisibility(View.INVISIBLE);

        iconView = (ImageView) rootView.findViewById(R.id.icon_blind);

        statusImage = (ImageView) rootView.findViewById(R.id.ivBlindStatus);

        dropDownImage = (ImageView) rootView.findViewById(R.id.ivBlindDropDown);

        onButton = (TextView) rootView.findViewById(R.id.tvBlindOn);

        onButton.setOnClickListener(this);

        offButton = (TextView) rootView.findViewById(R.id.tvBlindOff);

        offButton.setOnClickListener(this);

        blindSpinner = (Spinner) rootView.findViewById(R.id.spBlind);

        // Starts empty and is filled on each finished load; ArrayAdapter displays each device
        // through its toString.
        spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());

        blindSpinner.setAdapter(spinnerAdapter);

        blindSpinner.setOnItemSelectedListener(this);

        configGroupsList = (RecyclerView) rootView.findViewById(R.id.lvConfigGroups);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        configGroupsList.setLayoutManager(layoutManager);

        allOnButton = (TextView) rootView.findViewById(R.id.tvAllBlindOn);

        allOnButton.setOnClickListener(this);

        allOffButton = (TextView) rootView.findViewById(R.id.tvAllBlindOff);

        allOffButton.setOnClickListener(this);

        refreshButton = (TextView) rootView.findViewById(R.id.tvRefresh);

        refreshButton.setOnClickListener(this);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.blindProgress);

        // The listener makes the overlay consume taps; onClick has no case for it, so a tap behind
        // the progress does nothing.
        progressLayout.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);

        helpButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * Called by the schedule adapter when the user toggles a day. Only the group id and its
     * enabled flag are sent, and a success triggers a full device sync instead of storing the
     * response, so the list updates after the sync and reload. A device must be bound.
     */
    @Override
    public void onDayChanged(SmartThingsScheduleConfigGroup item) {
        showProgress(getString(R.string.updating));

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonObject data = new JsonObject();

        data.addProperty("id", item.getId());
        data.addProperty("enabled", item.isEnabled());

        DebugLog.logDebug(TAG, "data : " + data);

        apiService.updateSmartThingsScheduleConfigGroup(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                selectedDevice.getId(), item.getId(), data, ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Closes the "updating" dialog; on success syncDevices then opens a "loading" one.
                dismissProgress();

                try {
                    final Gson gson = new GsonBuilder().create();

                    DebugLog.logDebug(TAG, "result code: " + response.code());

                    if (response.isSuccessful()) {

                        DebugLog.logDebug(TAG, "result : " + String.valueOf(response.body()));

                        syncDevices();
                    } else {

                        final ApiError error = ErrorMapper.fromResponse(response);

                        if (401 == error.getCode()) {
                            // Unauthorized
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            // Unlike the other error paths, this alert is shown only while the
                            // fragment is attached.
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
     * Each socket record body is a full device in JSON. It is stored the same way as an update
     * response, with _id set from the id, but straight away and without touching the views.
     */
    @Override
    public void onRecord(Map<String, String> headers, String body) {
        DebugLog.logDebug(TAG, "onMessage : " + body);

        Gson gson = new GsonBuilder().create();

        SmartThingsDevice device = gson.fromJson(body, SmartThingsDevice.class);

        device.set_id(device.getId());

        SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

        DebugLog.logDebug(TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());

        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
        }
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
        // The On and Off buttons need a bound device, since selectedDevice is used without a
        // check. The status strings "on" and "off" are the same values bindSelectedDevice compares
        // against.
        switch (view.getId()) {
            case R.id.tvBlindOff: {
                setBlindStatus(String.valueOf(selectedDevice.getId()), "off");
                break;
            }
            case R.id.tvBlindOn: {
                setBlindStatus(String.valueOf(selectedDevice.getId()), "on");
                break;
            }
            case R.id.tvAllBlindOff: {
                setAllBlinds("off");
                break;
            }
            case R.id.tvAllBlindOn: {
                setAllBlinds("on");
                break;
            }
            case R.id.tvRefresh: {
                refreshDeviceFromServer();
                break;
            }
            case R.id.btnHelp: {
                DebugLog.logDebug(TAG, "help");

                // Opens the blind help page in the app's web view activity with a fade transition.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);

                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.blind_help_url));
                startActivity(intent);

                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the blind spinner is handled here; a pick there rebinds the views to the chosen
        // device.
        if (parent.getId() == R.id.spBlind) {
            bindSelectedDevice();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The provider query already filters on the blinds type; onLoadFinished checks the type
        // again, ignoring case.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, "deviceType=?", new String[]{SmartThingsDeviceType.BLINDS.toString()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // For an empty cursor moveToFirst is false, which sends the no-devices message.
        if (data.moveToFirst() && data.getCount() != 0) {

            List dataItems = CupboardFactory.cupboard().withCursor(data).iterate(SmartThingsDevice.class)
                    .list(false);

            // Sorts with the devices' own compareTo before positions are counted, so the spinner
            // order and the selected index agree.
            Collections.sort(dataItems);

            int count = 0;
            int position = 0;

            this.devices = new ArrayList<>();

            for (SmartThingsDevice device : (List<SmartThingsDevice>) dataItems) {
                if (SmartThingsDeviceType.BLINDS.toString().equalsIgnoreCase(device.getDeviceType())) {
                    this.devices.add(device);

                    // position is the index among blinds only, and a later match replaces an
                    // earlier one. For example, with blinds A, B and C and blindId matching C,
                    // position is 2; with no match it stays 0 and selectedDevice keeps its
                    // previous value.
                    if (device.getSmartThingsId().equalsIgnoreCase(this.blindId)) {
                        position = count;
                        this.selectedDevice = device;
                    }
                    count++;
                }
            }

            spinnerAdapter.clear();
            spinnerAdapter.addAll(this.devices);

            // The listener is removed while the selection is set, and the binding is done directly
            // below.
            blindSpinner.setOnItemSelectedListener(null);
            blindSpinner.setSelection(position, false);
            blindSpinner.setOnItemSelectedListener(this);
            // Choosing is possible only with more than one blind: with one, the spinner is
            // disabled and the drop-down arrow is hidden.
            blindSpinner.setEnabled(this.devices.size() > 1);

            dropDownImage.setVisibility(this.devices.size() > 1 ? View.VISIBLE : View.GONE);

            // Binding reads the spinner selection just set.
            bindSelectedDevice();

            dismissProgress();

            updateActionBar();

            rootView.setVisibility(View.VISIBLE);
        } else {
            dismissProgress();

            // Goes through the handler so the page opens only if the fragment is still attached
            // when the message runs.
            handler.sendEmptyMessage(100);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the spinner when the loader's data is released.
        spinnerAdapter.clear();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This drops every pending delayed runnable from updateDevice, so a response still waiting
        // out its 500 ms when the fragment pauses is never written; its progress view is hidden
        // here instead.
        handler.removeCallbacksAndMessages(null);

        // Hides the inline progress whose delayed hide was just removed from the handler.
        progressLayout.setVisibility(View.GONE);

        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

        // Uses the same subscription object built in subscribeToDeviceTopic.
        callback.unsubscribe(topicSubscription);
        dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the devices from the previous load; before any load the navigation is hidden.
        updateActionBar();

        // Register to receive sync results.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        // The receiver is registered before the sync starts, so the result of this sync cannot
        // arrive while nothing is listening.
        syncDevices();
        subscribeToDeviceTopic();
    }
}
