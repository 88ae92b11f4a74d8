/*
 * Shows the status, battery level and a one-day event log for the user's contact sensors, with a
 * spinner to switch between them. onResume registers a local broadcast receiver, enqueues the
 * device sync service and subscribes to a socket topic. Sync results and successful manual
 * refreshes restart a cursor loader over the device content provider. onLoadFinished then rebuilds
 * the spinner, picks the device whose SmartThings id matches contactSensorId, and calls
 * updateDeviceView, which parses each device's JSON data and events into the views. Socket records
 * are written into the same provider, and when a load finds no rows a handler message opens the
 * service request page through the host callback.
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
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.adapter.DeviceEventAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;
import com.google.gson.reflect.TypeToken;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own loader, click, spinner-selection and socket record listener, so all these
 * callbacks work on the same fields; the host activity supplies header, alert and subscription
 * handling through FragmentCallback.
 */
public class ContactSensorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
    AdapterView.OnItemSelectedListener, RecordListener {


    /**
     * Retrofit service built once per fragment instance and shared by refreshDevice and
     * sendAutoRefresh.
     */
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * At most one dialog exists at a time: showProgress dismisses any earlier one first, and
     * dismissProgressDialog nulls the field so repeated dismiss calls do nothing.
     */
    ProgressDialog progressDialog;
    public static final String TAG = ContactSensorFragment.class.getName();
    /**
     * SmartThings id of the device to select; read from the arguments in onCreate, matched in
     * onLoadFinished to choose the spinner index, and overwritten by updateDeviceView when the
     * spinner picks another device.
     */
    String contactSensorId;
    /**
     * Set in onLoadFinished by id match and in updateDeviceView by name match; used as the target
     * of refresh calls and as the source of the event list.
     */
    SmartThingsDevice selectedDevice;

    TextView statusText, refreshView, helpView;
    ImageView statusIcon, dropDownIcon;
    Spinner deviceSpinner;
    ProgressBar batteryProgress;
    DeviceEventAdapter eventAdapter;
    RadioGroup logRadioGroup;
    RadioButton todayRadio, yesterdayRadio;

    /**
     * Events of selectedDevice, sorted newest first; reset to null on each updateDeviceView so a
     * previous device's events never remain.
     */
    List<SmartThingsDeviceEvent> deviceEvents;
    RecyclerView logRecyclerView;
    LinearLayout progressLayout;
    View rootView;
    FragmentCallback callback;
    /**
     * Raw adapter holding SmartThingsDevice objects; the spinner shows each one's toString, and
     * updateDeviceView matches that text case-insensitively against the name parsed from each
     * device's data.
     */
    ArrayAdapter spinnerAdapter;
    /**
     * Only devices whose type equals OC_SENSOR, in SmartThingsDevice's natural order; replaced
     * with a new list on each load that has rows.
     */
    List<SmartThingsDevice> devices;

    /**
     * Posts the no-devices message; the handler holds the fragment only weakly, so a queued
     * message does not keep it alive.
     */
    WeakHandler handler = new WeakHandler(this);

    /**
     * Registered in onResume for the sync service's result action; resultCode is only logged, so
     * the reload happens after success and failure alike, and a missing extra reads as 0.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            initLoader();
        }
    };

    /**
     * Needs an attached activity, since the dialog is built on getActivity().
     */
    private void showProgress(String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Enqueues a background sync of the unit's devices; with no stored profile it silently does
     * nothing. The result comes back through syncReceiver.
     */
    private void startSyncService() {
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null) {
            Intent syncServiceIntent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            syncServiceIntent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
            syncServiceIntent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            syncServiceIntent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), syncServiceIntent);
        }
    }

    /**
     * Puts the sensor id into the arguments so it survives fragment recreation; onCreate reads it
     * back under the same key.
     */
    public static ContactSensorFragment newInstance(String contactSensorId) {
        ContactSensorFragment fragment = new ContactSensorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("contactSensorId", contactSensorId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Asks the server to refresh selectedDevice, stores the returned "entity" in the provider and
     * reloads. Expects a stored profile and a non-null selectedDevice, as both are dereferenced
     * directly.
     */
    private void refreshDevice() {
        showProgress(getString(R.string.loading));
        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(), String
            .valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final Response<JsonObject> response) {
                dismissProgressDialog();
                try {
                    Gson gson = new GsonBuilder().create();
                    DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + response.body());
                    if (response.isSuccessful()) {
                        SmartThingsDevice newDevice = gson.fromJson(
                            response.body().getAsJsonObject("entity"),
                            SmartThingsDevice.class);
                        // Copies the server id into _id, the key Cupboard maps for the row, so
                        // every write for one device carries the same key.
                        newDevice.set_id(newDevice.getId());
                        getActivity().getContentResolver()
                            .insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(newDevice));
                        // Reloads so the spinner, status and log reflect the stored device.
                        initLoader();
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        // A 401 is broadcast locally with the code as the intent action.
                        // Every other error is shown as an alert.
                        if (401 == error.getCode()) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                getString(R.string.ok), null, null, null);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing or storing, such as a body without "entity" or a
                    // detached activity, ends in the generic network error alert if the activity
                    // is still attached.
                    dismissProgressDialog();
                    e.printStackTrace();
                    if (getActivity() != null) {
                        callback.showAlertDialog(getString(R.string.alert),
                            getString(R.string.general_network_error), false, getString(R.string.ok), null, null,
                            null);
                    }
                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {
                // Transport failures get the same generic alert, and only while attached, because
                // getString and the callback need the activity.
                dismissProgressDialog();
                DebugLog.logDebug(TAG, t.getMessage());
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert),
                        getString(R.string.general_network_error), false, getString(R.string.ok), null, null,
                        null);
                }
            }
        });
    }

    /**
     * Maps the spinner's selected text to a device by name, saves the choice, fills status and
     * battery, then rebuilds the event log. The loop does not break, so if two devices share a
     * name the last one stays selected and each match sends its own auto refresh.
     */
    private void updateDeviceView() {
        Gson gson = new GsonBuilder().create();
        // Nothing is selected yet, so position 0 is chosen with the listener detached; otherwise
        // setSelection would call onItemSelected and re-enter this method.
        if (selectedDevice == null) {
            deviceSpinner.setOnItemSelectedListener(null);
            deviceSpinner.setSelection(0, false);
            deviceSpinner.setOnItemSelectedListener(this);
        }
        for (SmartThingsDevice device : devices) {
            // A device's data is stored as a JSON string and parsed here per device.
            SmartThingsDeviceData deviceData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);
            if (deviceSpinner.getSelectedItem() != null && deviceData.getName().equalsIgnoreCase(deviceSpinner
                .getSelectedItem()
                .toString())) {
                selectedDevice = device;
                // Saves the chosen SmartThings id under the OC_SENSOR key.
                AppPreferences
                    .setSelected(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString(), selectedDevice
                        .getSmartThingsId());
                contactSensorId = device.getSmartThingsId();
                // The tag carries the numeric device id, not the SmartThings id.
                statusIcon.setTag(device.getId());
                batteryProgress.setProgress(deviceData.getBattery());
                // Only "open", in any case, gives red text and the alert icon; any other status,
                // including null, gives green. For example, status "Closed" shows the green on
                // icon with "Closed" in the text.
                if ("open".equalsIgnoreCase(deviceData.getStatus())) {
                    statusText
                        .setText(getString(R.string.contactSensor_status,
                            deviceData.getStatus() != null ? deviceData
                                .getStatus() : ""));
                    statusText.setTextColor(getResources().getColor(R.color.status_red_color));
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.symbol_alert));
                } else {
                    statusText.setText(getString(R.string.contactSensor_status, deviceData.getStatus() != null
                        ? deviceData
                        .getStatus() : ""));
                    statusText.setTextColor(getResources().getColor(R.color.status_green_color));
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                }
                // Sent after each matching device, with no dialog and no handling of the reply.
                sendAutoRefresh();
            }
        }
        // update event UI
        deviceEvents = null;
        // The old adapter is removed first, so a device without events JSON shows an empty log.
        logRecyclerView.setAdapter(null);
        if (selectedDevice != null && org.apache.commons.lang3.StringUtils
            .isNotEmpty(selectedDevice.getDeviceEventsJson())) {
            // A TypeToken is needed because the generic list type is erased at runtime.
            Type listType = new TypeToken<List<SmartThingsDeviceEvent>>() {}
                .getType();
            deviceEvents = gson.fromJson(selectedDevice.getDeviceEventsJson(), listType);
            // A JSON value of null parses to null, so an empty list keeps the code below safe.
            if (deviceEvents == null) {
                deviceEvents = new ArrayList<SmartThingsDeviceEvent>();
            }
            // Sorts newest first: for events dated 200 and 100, b.compareTo(a) places 200 before
            // 100.
            Collections.sort(deviceEvents, new Comparator<SmartThingsDeviceEvent>() {
                public int compare(SmartThingsDeviceEvent a, SmartThingsDeviceEvent b) {
                    return b.getEventDate().compareTo(a.getEventDate());
                }
            });
            DebugLog.logDebug(TAG,
                selectedDevice.getDeviceType() + " : device events : " + deviceEvents.size() + " " + selectedDevice
                    .getDeviceEventsJson());

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deviceEvents)) {
                DebugLog.logDebug(TAG, "checked id : " + logRadioGroup
                    .getCheckedRadioButtonId() + " " + R.id
                    .rbToday);
                // "Today" and "Yesterday" are both computed now, with the current time of day.
                if (logRadioGroup.getCheckedRadioButtonId() == R.id.rbToday) {
                    showEventsForDate(new Date());

                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    showEventsForDate(cal.getTime());
                }
            }
        }
    }

    /**
     * Keeps only events on the same calendar day as date, in the default time zone, and binds them
     * to a fresh adapter. When deviceEvents is null or empty it returns without touching the
     * current adapter.
     */
    private void showEventsForDate(final Date date) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(deviceEvents)) {
            Collections.sort(deviceEvents, new Comparator<SmartThingsDeviceEvent>() {
                public int compare(SmartThingsDeviceEvent a, SmartThingsDeviceEvent b) {
                    return b.getEventDate().compareTo(a.getEventDate());
                }
            });
            // select returns a new collection and leaves deviceEvents unchanged; the cast relies
            // on that collection being a List.
            List<SmartThingsDeviceEvent> events = (List<SmartThingsDeviceEvent>) org.apache.commons.collections4.CollectionUtils
                .select(deviceEvents,
                    new org.apache.commons.collections4.Predicate<SmartThingsDeviceEvent>() {
                        @Override
                        public boolean evaluate(final SmartThingsDeviceEvent smartThingsDeviceEvent) {
                            // Event dates are millisecond values. With date at 14:00 today, an
                            // event at 09:00 today is kept and one at 23:59 yesterday is dropped.
                            return org.apache.commons.lang3.time.DateUtils
                                .isSameDay(date, new Date(smartThingsDeviceEvent
                                    .getEventDate()));
                        }
                    });
            // When nothing is accepted, the adapter is replaced with an empty list.
            if (events != null) {
                // The action callback is empty, so actions from the list do nothing.
                eventAdapter = new DeviceEventAdapter(getContext(), events, new ActionCallback() {
                    @Override
                    public void onAction(final String message, final Object data, final int position) {

                    }
                });
                logRecyclerView.setAdapter(eventAdapter);
                eventAdapter.notifyDataSetChanged();
            }
            DebugLog.logDebug(TAG, "events : " + events.size());
        }
    }

    /**
     * Restarting rather than initialising makes an existing loader run its query again. The guard
     * covers broadcasts and network replies that arrive after the fragment is detached.
     */
    private void initLoader() {
        if (getActivity() == null) {
            return;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Sends the same request as refreshDevice, but both callbacks are empty, so neither the result
     * nor a failure reaches the UI or the provider.
     */
    private void sendAutoRefresh() {
        if (selectedDevice != null && getActivity() != null) {
            DebugLog.logError("Contact sensor Fragment ", "Sending auto refresh for " + selectedDevice);
            final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
            apiService.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(), String
                .valueOf(selectedDevice.getId()), ViewFormat.EXTPUB.toString()).enqueue(
                new Callback<JsonObject>() {
                    @Override
                    public void onResponse(final Call<JsonObject> call, final Response<JsonObject> response) {

                    }

                    @Override
                    public void onFailure(final Call<JsonObject> call, final Throwable t) {

                    }
                });
        }
    }

    /**
     * CollectionUtils.isEmpty also treats null as empty, so on resume before the first load the
     * navigation is hidden until onLoadFinished calls this again.
     */
    private void updateHeader() {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(devices)) {
            callback.setNavigationVisible(false);

        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.contactSensors));
            callback.setBackVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * Created once on the first subscribe with a stored profile, then reused across later resume
     * and pause pairs.
     */
    PendingRequest subscription;

    /**
     * Passes the subscription to the host on every resume with a stored profile. The unit id is
     * converted with String.valueOf so MessageFormat does not group its digits: id 12345 gives
     * ".../condo-units/12345/..." rather than "12,345".
     */
    public void subscribeToDevice() {
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null) {
            if (subscription == null) {
                String topic = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(profile.getUnit()
                        .getId()),
                    SmartThingsDeviceType.OC_SENSOR);
                subscription = new PendingRequest("sub-" + SmartThingsDeviceType.OC_SENSOR, topic, this);
            }
            callback.subscribe(subscription);
        }
    }

    /**
     * Queries all columns of rows whose deviceType equals the OC_SENSOR text, unsorted;
     * onLoadFinished sorts the rows and filters them again case-insensitively.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new CursorLoader(
            getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
            "deviceType=?", new String[]{SmartThingsDeviceType.OC_SENSOR.toString()}, null);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Only the spinner is emptied; devices and selectedDevice keep their last values.
        spinnerAdapter.clear();
    }

    /**
     * Parses a pushed device, gives it the same _id as in refreshDevice, and writes it to the
     * provider while attached. Unlike refreshDevice, it does not call initLoader.
     */
    @Override
    public void onRecord(final Map<String, String> headers, final String entity) {
        DebugLog.logDebug(TAG, "onMessage : " + entity);
        Gson gson = new GsonBuilder().create();
        SmartThingsDevice newDevice = gson.fromJson(entity, SmartThingsDevice.class);
        newDevice.set_id(newDevice.getId());
        // The parsed data is used only for the debug log.
        SmartThingsDeviceData deviceData = gson.fromJson(newDevice.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());

        if (getActivity() != null) {
            getActivity().getContentResolver()
                .insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(newDevice));
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(final View v) {
        // progressLayout also routes clicks here, but it matches no case, so its clicks are
        // consumed without action. The help case falls through to default, which only breaks.
        switch (v.getId()) {
            case R.id.tvRefresh:
                refreshDevice();
                break;
            case R.id.btnHelp:
                DebugLog.logDebug(TAG, "help");
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL",
                    getString(R.string.contact_sensor_help_url));
                startActivity(intent);

                // Replaces the default animation with a fade for the activity just started.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments that newInstance sets; without them getArguments() is null.
        contactSensorId = getArguments().getString("contactSensorId");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_contact_sensor, container, false);
        // Stays hidden until a load with devices makes it visible; if none are found it remains
        // hidden while the handler opens the request page.
        rootView.setVisibility(View.INVISIBLE);
        ImageView icon = rootView.findViewById(R.id.icon_contact_sensor);
        statusIcon = rootView.findViewById(R.id.ivContactSensorStatus);
        dropDownIcon = rootView.findViewById(R.id.ivContactSensorDropDown);
        statusText = rootView.findViewById(R.id.tvContactSensorStatus);
        refreshView = rootView.findViewById(R.id.tvRefresh);
        refreshView.setOnClickListener(this);
        batteryProgress = rootView.findViewById(R.id.battery_status);
        progressLayout = rootView.findViewById(R.id.contactSensorProgress);
        progressLayout.setOnClickListener(this);
        helpView = rootView.findViewById(R.id.btnHelp);
        helpView.setOnClickListener(this);

        // Starts empty and is filled in onLoadFinished.
        spinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        deviceSpinner = rootView.findViewById(R.id.spContactSensor);
        deviceSpinner.setAdapter(spinnerAdapter);
        deviceSpinner.setOnItemSelectedListener(this);
        logRecyclerView = rootView.findViewById(R.id.lvLog);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        logRecyclerView.setLayoutManager(layoutManager);
        logRecyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(getContext(), RecyclerView.VERTICAL));
        logRadioGroup = rootView.findViewById(R.id.rgLog);
        todayRadio = rootView.findViewById(R.id.rbToday);
        todayRadio.setTypeface(Typeface
            .createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        yesterdayRadio = rootView.findViewById(R.id.rbYesterday);
        yesterdayRadio.setTypeface(Typeface
            .createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        // Switching days filters the current deviceEvents again without reloading from the
        // provider.
        logRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                DebugLog.logDebug(TAG, "onCheckedChanged : " + deviceEvents);

                switch (checkedId) {
                    case R.id.rbToday:
                        showEventsForDate(new Date());
                        break;
                    case R.id.rbYesterday:
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -1);
                        showEventsForDate(cal.getTime());
                        break;
                }
            }
        });
        // If rbToday is not already checked, this triggers the listener above, which does nothing
        // while deviceEvents is still null.
        logRadioGroup.check(R.id.rbToday);
        return rootView;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Only the device spinner is handled; any selection rebuilds the whole device view.
        switch (parent.getId()) {
            case R.id.spContactSensor:
                updateDeviceView();
                break;
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume: the receiver is unregistered, the host unsubscribes, and any open
        // dialog is closed so it does not outlive the screen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        callback.unsubscribe(subscription);
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader();
        // The receiver is registered before the sync is enqueued, so the result broadcast cannot
        // arrive before anything is listening.
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(syncReceiver, new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));
        startSyncService();
        subscribeToDevice();

    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // An empty cursor fails moveToFirst and goes to the no-devices branch.
        if (data.moveToFirst() && data.getCount() != 0) {
            List<SmartThingsDevice> allDevices = CupboardFactory.cupboard()
                .withCursor(data)
                .iterate(SmartThingsDevice.class)
                .list(false);
            Collections.sort(allDevices);
            this.devices = new ArrayList<>();

            // counter rises only for OC_SENSOR devices, so selectedIndex is a position in devices
            // and the spinner. For example, sorted sensors A, B, C with contactSensorId equal to
            // B's id give index 1; with no match the index stays 0.
            int selectedIndex = 0;
            int counter = 0;
            for (SmartThingsDevice device : allDevices) {
                if (SmartThingsDeviceType.OC_SENSOR.toString().equalsIgnoreCase(device.getDeviceType())) {
                    this.devices.add(device);
                    if (device.getSmartThingsId().equalsIgnoreCase(contactSensorId)) {
                        selectedDevice = device;
                        selectedIndex = counter;
                    }
                    counter++;
                }
            }
            spinnerAdapter.clear();
            spinnerAdapter.addAll(devices);
            // Detaching the listener stops setSelection from calling updateDeviceView, which is
            // then called once explicitly below.
            deviceSpinner.setOnItemSelectedListener(null);
            deviceSpinner.setSelection(selectedIndex, false);
            deviceSpinner.setOnItemSelectedListener(this);
            // With a single sensor the spinner is disabled and the drop-down arrow is hidden; two
            // or more enable both.
            deviceSpinner.setEnabled(devices.size() > 1);
            dropDownIcon.setVisibility(devices.size() > 1 ? View.VISIBLE : View.GONE);
            updateDeviceView();
            dismissProgressDialog();
            updateHeader();
            rootView.setVisibility(View.VISIBLE);
        } else {
            dismissProgressDialog();
            // The no-devices action runs later through the handler, which first checks that the
            // fragment is still attached.
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Static so it holds no implicit reference to the fragment; it is created during field setup
     * and bound to that thread's looper.
     */
    static class WeakHandler extends Handler {

        private final WeakReference<ContactSensorFragment> fragmentRef;

        WeakHandler(ContactSensorFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactSensorFragment fragment = fragmentRef.get();
            // The message is dropped if the fragment has been collected, has lost its activity, or
            // is no longer added.
            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {
                switch (msg.what) {
                    // no devices found: open the service request page
                    case 100:
                        fragment.callback
                            .openSmartLives("https://www.condo-portal.example/front/serving-requests/add");
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
