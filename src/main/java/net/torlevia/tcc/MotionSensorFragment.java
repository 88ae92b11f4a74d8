/*
 * Shows one motion sensor at a time: its status, battery level and a log of events for today or
 * yesterday. On resume it registers a broadcast receiver, starts a background device sync and
 * subscribes through the host callback to a push topic for motion sensors. Sync results, loader
 * restarts and pushed records all lead to the loader re-querying the local content provider, and
 * onLoadFinished rebuilds the sensor list and spinner. updateSensorView then applies the selected
 * device's data to the views. The manual refresh button fetches one device and stores it in the
 * provider before reloading. When the provider has no devices, a handler message asks the host to
 * open a page instead.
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

import nl.qbusict.cupboard.CupboardFactory;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MotionSensorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MotionSensorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, RecordListener {
    /**
     * The class name is used as the tag for every debug and log line in this fragment.
     */
    public static final String LOG_TAG = MotionSensorFragment.class.getName();

    FragmentCallback callback;
    APIService api = ApiClient.create(APIService.class);

    ImageView statusIcon;
    ImageView dropDownIcon;
    TextView statusText;
    TextView refreshView;
    Spinner sensorSpinner;
    /**
     * Holds only motion-sensor rows from the latest load, in sorted order. The spinner adapter
     * shows the same devices.
     */
    List<SmartThingsDevice> sensors;
    /**
     * Holds the parsed, newest-first event list of the selected sensor. It is null until
     * updateSensorView parses one, and showEvents does nothing while it is null.
     */
    List<SmartThingsDeviceEvent> events;
    LinearLayout progressLayout;
    ProgressDialog progressDialog;
    TextView helpButton;
    ProgressBar batteryBar;
    RadioGroup logRadioGroup;
    RadioButton todayRadio;
    RadioButton yesterdayRadio;
    RecyclerView logList;
    DeviceEventAdapter logAdapter;
    ArrayAdapter spinnerAdapter;
    SmartThingsDevice selectedSensor;
    /**
     * Starts as the id passed to newInstance and is overwritten with the device id of whichever
     * sensor updateSensorView selects. Later loads therefore keep the user's choice.
     */
    String sensorId;

    View rootView;

    /**
     * The handler holds the fragment only weakly, so queued messages don't keep a detached
     * fragment alive.
     */
    ServingRequestHandler handler = new ServingRequestHandler(this);

    /**
     * Created once on the first subscribe and reused, so onPause unsubscribes the same request
     * object that onResume subscribed.
     */
    PendingRequest subscription;

    /**
     * Any earlier dialog is dismissed first, so at most one dialog is tracked in progressDialog at
     * a time.
     */
    private void showProgress(String msg) {
        dismissProgress();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * The field is nulled after dismissing, so repeated calls from onPause, the callbacks and
     * onLoadFinished are harmless.
     */
    private void dismissProgress() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * Receives the sync service's result broadcast, which is registered in onResume. resultCode is
     * only logged: success or failure both restart the loader so the view reflects whatever the
     * provider now holds.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int resultCode = intent.getIntExtra("resultCode", 0);

            DebugLog.logDebug(LOG_TAG,"on receive : " + resultCode);

            loadEvents();
        }
    };


    /**
     * Queues a background sync for the signed-in unit's devices. With no stored profile, nothing
     * is queued and the view shows only what is already in the provider.
     */
    private void startDeviceSync() {

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        if (profile != null) {
            // pull new changes
            Intent intent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), intent);
        }
    }

    public MotionSensorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param id
     * @return A new instance of fragment MotionSensorFragment.
     */
    public static MotionSensorFragment newInstance(String id) {
        // The id is stored in the arguments bundle so it survives fragment recreation. onCreate
        // reads it back under the same key.
        MotionSensorFragment fragment = new MotionSensorFragment();
        Bundle args = new Bundle();
        args.putString("motionSensorId", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches the current sensor from the server, writes it into the provider and then restarts
     * the loader so the view is rebuilt from stored data. selectedSensor must be non-null here.
     */
    private void refreshDevice() {

        showProgress(getString(R.string.loading));

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        api.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                String.valueOf(selectedSensor.getId()), ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();

                try {
                    Gson gson = new GsonBuilder().create();
                    DebugLog.logDebug(LOG_TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));
                    if (response.isSuccessful()) {
                        // The device is read from the "entity" member of the body. Its id is
                        // copied into _id, Cupboard's key field, so the stored row carries the
                        // server id.
                        SmartThingsDevice data = gson.fromJson(response.body().getAsJsonObject("entity"), SmartThingsDevice.class);
                        data.set_id(data.getId());
                        getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(data));
                        // The UI isn't updated from the response directly. The reload goes through
                        // the loader, like every other data path in this fragment.
                        loadEvents();

                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);

                        // A 401 is sent as a local broadcast whose action is the string "401", for
                        // whatever listens for it. Other errors show an alert with the mapped
                        // message.
                        if(401 == apiError.getCode()){
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        }else{
                            callback.showAlertDialog(getString(R.string.alert),
                            apiError.getMessage(), false, getString(R.string.ok), null, null, null);
                        }
                    }

                } catch (Exception e) {

                    // Parse or insert failures are logged and reported while an activity is present.
                    // The dialog is dismissed again, which has no effect if it is already gone.
                    dismissProgress();
                    e.printStackTrace();
                    // No alert is shown after the fragment has detached, since getString and the
                    // callback need an attached activity.
                    if (getActivity() != null) {
                        callback.showAlertDialog(getString(R.string.alert),
                        getString(R.string.general_network_error),
                        false, getString(R.string.ok), null, null, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();

                // Network failures are logged with the throwable's message and reported with a
                // generic alert, not the mapped error.
                DebugLog.logDebug(LOG_TAG, t.getMessage());

                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert),
                    getString(R.string.general_network_error),
                    false, getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * Filters the sorted events down to those on the same calendar day as dateElapsed and binds
     * them to the log list. Only the day of the given date matters: any time on it matches every
     * event of that day.
     */
    private void showEvents(Date dateElapsed){

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(events)) {

            // Newest first: events are compared by event date in reverse order.
            Collections.sort(events, new Comparator<SmartThingsDeviceEvent>() {
                @Override
                public int compare(SmartThingsDeviceEvent o1, SmartThingsDeviceEvent o2) {
                    return o2.getEventDate().compareTo(o1.getEventDate());
                }
            });

            List<SmartThingsDeviceEvent> elapsed = (List<SmartThingsDeviceEvent>) org.apache.commons.collections4.CollectionUtils
                    .select(events, new org.apache.commons.collections4.Predicate<SmartThingsDeviceEvent>() {

                        @Override
                        public boolean evaluate(SmartThingsDeviceEvent data) {

                            // The event's millisecond timestamp is turned into a Date. The Apache
                            // Commons isSameDay check then compares year and day of year in the
                            // default time zone.
                            return (org.apache.commons.lang3.time.DateUtils.isSameDay(dateElapsed, new Date(data.getEventDate())));
                        }
                    });

            DebugLog.logDebug(LOG_TAG, "events : " +  elapsed.size());

            // A day with no matching events hides the list rather than showing an empty adapter.
            if(elapsed != null && elapsed.size() > 0){
                // A new adapter is built on each call, with a no-op action callback, so row
                // actions do nothing here.
                logAdapter = new DeviceEventAdapter(getContext(), elapsed,
                new ActionCallback() {
                    @Override
                    public void onAction(String action, Object data, int position) {

                    }
                });

                logList.setAdapter(logAdapter);
                logAdapter.notifyDataSetChanged();
                logList.setVisibility(View.VISIBLE);

            }else{
                // The list also stays hidden, from updateSensorView, when the sensor has no event
                // JSON.
                logList.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Applies the spinner's current choice to the status views, then reparses and shows that
     * sensor's events for the checked day. It is called from onItemSelected and at the end of
     * onLoadFinished.
     */
    private void updateSensorView() {
        Gson gson = new GsonBuilder().create();

        // With nothing selected yet, the first entry is chosen. The listener is removed around
        // setSelection so this doesn't re-enter onItemSelected.
        if (selectedSensor == null) {
            sensorSpinner.setOnItemSelectedListener(null);
            sensorSpinner.setSelection(0, false);
            sensorSpinner.setOnItemSelectedListener(this);

        }

        for (SmartThingsDevice data : sensors) {
            SmartThingsDeviceData deviceData = gson.fromJson(data.getData(), SmartThingsDeviceData.class);
            // Each device's name in its data JSON is matched, ignoring case, against the text of
            // the spinner's selected item. The item's text comes from the device's toString
            // through ArrayAdapter.
            if (sensorSpinner.getSelectedItem() != null
                    && deviceData.getName().equalsIgnoreCase(sensorSpinner.getSelectedItem().toString())) {
                selectedSensor = data;

                // The choice is saved under the occupancy-sensor preference key and kept in
                // sensorId, so the next load selects the same device.
                AppPreferences.setSelected(getActivity(),
                        SmartThingsDeviceType.OC_SENSOR.toString(), selectedSensor.getSmartThingsId());

                sensorId = data.getSmartThingsId();

                // hook sensor id to status icon
                statusIcon.setTag(data.getId());

                // update view
                batteryBar.setProgress(deviceData.getBattery());
                // Only an "active" status, in any case, counts as motion. Any other value,
                // including null, shows the no-motion text and green icon.
                if ("active".equalsIgnoreCase(deviceData.getStatus())) {
                    statusText.setText(getString(R.string.motion_detected, ""));
                    statusText.setTextColor(getResources().getColor(R.color.status_red_color));
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.symbol_alert));

                } else {
                    statusText.setText(getString(R.string.motion_detected, "no"));
                    statusText.setTextColor(getResources().getColor(R.color.status_green_color));
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                }

                // A server refresh is requested for each matched device, and its response is
                // ignored.
                sendAutoRefresh();
            }
        }

        // events is cleared and the log hidden first. They are filled again only when the selected
        // sensor's event JSON passes this check.
        events = null;
        logList.setVisibility(View.GONE);
        if (selectedSensor != null && org.apache.commons.lang3.StringUtils.isNotEmpty(selectedSensor.getDeviceEventsJson())) {
            // The TypeToken supplies the generic List type that Gson needs to build
            // SmartThingsDeviceEvent elements.
            java.lang.reflect.Type elapsedType = new com.google.gson.reflect.TypeToken<List<SmartThingsDeviceEvent>>() {
            }.getType();
            events = gson.fromJson(
                    selectedSensor.getDeviceEventsJson(), elapsedType);
            // Gson returns null for JSON "null", so an empty list is used instead.
            if(events == null){
                events = new ArrayList<SmartThingsDeviceEvent>();
            }

            Collections.sort(events, new Comparator<SmartThingsDeviceEvent>() {
                @Override
                public int compare(SmartThingsDeviceEvent o1, SmartThingsDeviceEvent o2) {
                    return o2.getEventDate().compareTo(o1.getEventDate());
                }
            });

            DebugLog.logDebug(LOG_TAG,  selectedSensor.getDeviceType() + " : device events : " +  events.size() +" " + selectedSensor.getDeviceEventsJson());

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(events)) {

                DebugLog.logDebug(LOG_TAG, "checked id : " + logRadioGroup.getCheckedRadioButtonId() + " " + R.id.rbToday);
                // The radio group picks the day: today's start of day, or the same time one day
                // back.
                if(logRadioGroup.getCheckedRadioButtonId() == R.id.rbToday){

                    showEvents(DateUtils.startOfDay(new Date()));

                }else{
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -1);

                    showEvents(calendar.getTime());
                }

            }
        }
    }

    /**
     * Nothing is queried once the fragment has no activity. Otherwise restartLoader discards any
     * previous query, and onLoadFinished receives fresh rows.
     */
    private void loadEvents(){

        if(getActivity() == null)
            return;

        getLoaderManager().restartLoader(0, null, this);

    }

    /**
     * A fire-and-forget refresh of the selected sensor on the server. Both callbacks are empty, so
     * neither success nor failure changes the view.
     */
    private void sendAutoRefresh() {
        if (selectedSensor == null || getActivity() == null)
            return;

        DebugLog.logError("Motion sensor Fragment ", "Sending auto refresh for "+ selectedSensor);

        UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        api.refreshSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                String.valueOf(selectedSensor.getId()), ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                //nothing to do
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                //nothing to do
            }
        });
    }

    /**
     * Only message 100 does anything, and only while the fragment is still added to an activity.
     */
    static class ServingRequestHandler extends Handler {
        private final WeakReference<MotionSensorFragment> fragmentRef;

        ServingRequestHandler(MotionSensorFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MotionSensorFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {
                if (msg.what == 100) {
                    // The host is asked through openSmartLives to open a page for adding a serving
                    // request.
                    fragment.callback.openSmartLives("https://condo.example/front/serving-requests/add");
                }
            }
        }
    }

    /**
     * With no sensors the navigation is hidden. Otherwise the title, back button, header image and
     * navigation item 1 are set.
     */
    private void updateHeader() {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(sensors)) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.motionSensors));
            callback.setBackVisible(true);
            callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
            callback.setNavigationItem(1);
        }
    }

    /**
     * The topic embeds the unit id and the sensor type's string form. The id is converted with
     * String.valueOf first, so MessageFormat can't insert digit grouping: unit 1234 stays "1234"
     * instead of "1,234".
     */
    public void subscribeToUpdates(){
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if(profile != null){
            if(subscription == null) {
                String dest = MessageFormat.format("/topic/condo-units/{0}/deviceType/{1}", String.valueOf(profile.getUnit()
                                .getId()), SmartThingsDeviceType.MOTION_SENSOR);

                subscription = new PendingRequest("sub-" + SmartThingsDeviceType.MOTION_SENSOR, dest, this);
            }

            // The same subscription is handed to the host on every resume, including when one
            // already exists.
            callback.subscribe(subscription);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // Selects provider rows whose deviceType equals the motion-sensor type string.
        // onLoadFinished filters again, ignoring case.
        return new CursorLoader(getActivity(),
                KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, "deviceType=?",
                new String[]{SmartThingsDeviceType.MOTION_SENSOR.toString()}, null);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader's data goes away, the spinner entries are dropped so they don't refer to
        // a closed cursor.
        spinnerAdapter.clear();
    }

    /**
     * Handles a pushed record: it parses the device and its data JSON, then stores it in the
     * provider while the fragment is still attached. The views are not touched here.
     */
    @Override
    public void onRecord(Map<String, String> headers, String payload) {

        DebugLog.logDebug(LOG_TAG, "onMessage : " + payload);

        Gson gson = new GsonBuilder().create();

        SmartThingsDevice device = gson.fromJson(payload, SmartThingsDevice.class);
        // Copying the server id into _id gives the stored row the same key as rows written by
        // refreshDevice.
        device.set_id(device.getId());

        SmartThingsDeviceData sensorData = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

        DebugLog.logDebug(LOG_TAG, sensorData.getDeviceType() + " " + sensorData.getStatus());

        if(getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device));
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
    public void onClick(View view) {

        // Help opens a web view with the help URL string resource and a fade transition. Refresh
        // fetches the selected sensor. The progress layout is also registered with this listener,
        // but it has no case, so its clicks do nothing.
        int id = view.getId();

        switch (id){
            case R.id.btnHelp:
                DebugLog.logDebug(LOG_TAG, "help");
                Intent help = new Intent(getActivity(), WebViewActivity.class);
                help.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                help.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL",
                        getString(R.string.motion_sensor_help_url));
                startActivity(help);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            case R.id.tvRefresh:
                refreshDevice();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance. Without arguments, getArguments
        // returns null and this line throws.
        sensorId = getArguments().getString("motionSensorId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_motion_sensor, container, false);
        // The whole view stays invisible until onLoadFinished finds at least one device.
        rootView.setVisibility(View.INVISIBLE);

        ImageView motionSensorIcon = (ImageView) rootView.findViewById(R.id.icon_motion_sensor);

        statusIcon = (ImageView) rootView.findViewById(R.id.ivMotionSensorStatus);
        dropDownIcon = (ImageView) rootView.findViewById(R.id.ivMotionSensorDropDown);
        statusText = (TextView) rootView.findViewById(R.id.tvMotionSensorStatus);
        refreshView = (TextView) rootView.findViewById(R.id.tvRefresh);
        refreshView.setOnClickListener(this);
        batteryBar = (ProgressBar) rootView.findViewById(R.id.battery_status);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.motionSensorProgress);
        progressLayout.setOnClickListener(this);

        helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        // ArrayAdapter shows each device through its toString. updateSensorView compares that text
        // with the device's name.
        spinnerAdapter = new ArrayAdapter<SmartThingsDevice>(getActivity(),
                R.layout.spinner_item, new ArrayList<SmartThingsDevice>());
        sensorSpinner = (Spinner) rootView.findViewById(R.id.spMotionSensor);
        sensorSpinner.setAdapter(spinnerAdapter);
        sensorSpinner.setOnItemSelectedListener(this);

        logList = (RecyclerView) rootView.findViewById(R.id.lvLog);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        logList.setLayoutManager(llm);

        logRadioGroup = (RadioGroup) rootView.findViewById(R.id.rgLog);

        todayRadio = (RadioButton) rootView.findViewById(R.id.rbToday);
        todayRadio.setTypeface(
                Typeface.createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));

        yesterdayRadio = (RadioButton) rootView.findViewById(R.id.rbYesterday);
        yesterdayRadio.setTypeface(
                Typeface.createFromAsset(getContext().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));

        // Switching days re-filters the events already parsed for the current sensor, without
        // reloading.
        logRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {

                DebugLog.logDebug(LOG_TAG, "onCheckedChanged : " + events);

                switch (checkedId) {

                    case R.id.rbToday:
                        showEvents(DateUtils.startOfDay(new Date()));
                        break;

                    case R.id.rbYesterday:
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, -1);

                        showEvents(calendar.getTime());
                        break;
                }
            }
        });

        // Checking Today here fires the listener before any events are parsed. showEvents returns
        // early because events is still null.
        logRadioGroup.check(R.id.rbToday);

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Only the sensor spinner triggers a rebuild of the sensor views.
        if (adapterView.getId() == R.id.spMotionSensor) {
            updateSensorView();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration and subscription in onResume, so sync results and pushes are
        // ignored while paused. Any open dialog is dropped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        callback.unsubscribe(subscription);
        dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateHeader();

        // The receiver is registered before the sync is queued, so the service's result broadcast
        // can't arrive unheard.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));
        startDeviceSync();

        // subscribe for notifs
        subscribeToUpdates();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With at least one row, the list is rebuilt. With none, the handler is asked to open the
        // serving-request page.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {

            List<SmartThingsDevice> data = CupboardFactory.cupboard()
                    .withCursor(cursor).iterate(SmartThingsDevice.class).list(false);
            // counter advances only for motion-sensor rows, so selectedIndex is a position in
            // sensors. For rows [A motion, B other, C motion with the saved id], C gets index 1.
            int selectedIndex = 0;
            int counter = 0;

            Collections.sort(data);
            sensors = new ArrayList<>();
            for (SmartThingsDevice deviceData : data) {

                if (SmartThingsDeviceType.MOTION_SENSOR.toString().equalsIgnoreCase(deviceData.getDeviceType())) {
                    sensors.add(deviceData);

                    if (deviceData.getSmartThingsId().equalsIgnoreCase(sensorId)) {
                        selectedSensor = deviceData;
                        selectedIndex = counter;
                    }

                    counter++;
                }
            }

            spinnerAdapter.clear();
            Collections.sort(sensors);
            spinnerAdapter.addAll(sensors);

            // The listener is detached while the selection is set, and updateSensorView is called
            // once explicitly afterward.
            sensorSpinner.setOnItemSelectedListener(null);
            sensorSpinner.setSelection(selectedIndex, false);
            sensorSpinner.setOnItemSelectedListener(this);

            // With a single sensor, the spinner is disabled and the drop-down arrow hidden, since
            // there is nothing to choose.
            sensorSpinner.setEnabled(sensors.size() > 1);
            dropDownIcon.setVisibility((sensors.size() > 1) ? View.VISIBLE : View.GONE);

            updateSensorView();

            dismissProgress();
            updateHeader();
            // The root becomes visible only after the views have been filled from the loaded data.
            rootView.setVisibility(View.VISIBLE);

        }else{

            dismissProgress();
            // Message 100 is handled on the main looper. The handler checks again that the
            // fragment is still added before opening the page.
            handler.sendEmptyMessage(100);

        }
    }
}
