/*
 * Shows one day's on/off routine for a device as a list of schedule entries and sends edits, the
 * group's enabled flag and a copy request to the server through Retrofit. onCreate and every
 * onResume start a sync service for the group. The sync service's result broadcast reaches
 * resultReceiver, which restarts the cursor loader. onLoadFinished turns the provider rows into
 * entries, and showScheduleConfigs pads them to six defaults, sorts them and binds them to
 * RoutineAdapter. Confirm posts the entries, then offers to copy the routine. The toggle posts the
 * group's enabled flag and rolls it back on network failure. All steps share the single
 * progressDialog field and the scheduleGroup, whose id keys every request and query.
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
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import net.torlevia.tcc.adapter.RoutineAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsScheduleConfig;
import net.torlevia.tcc.model.SmartThingsScheduleConfigGroup;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.SmartThingsScheduleConfigSyncService;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own listener for the confirm and cancel buttons, the cover view and the
 * toggle, and its own loader callback for provider reads.
 */
public class RoutineScheduleFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = RoutineScheduleFragment.class.getName();

    TextView dayTitle;
    TextView confirmButton;
    TextView cancelButton;
    RecyclerView routineList;
    ToggleButton routineToggle;
    TextView coverUpView;
    TextView notesView;

    /**
     * Holds the padded, sorted list that showScheduleConfigs bound to the adapter. It stays null
     * until the first load finishes, and saveSchedules reads it and changes its entries.
     */
    List<SmartThingsScheduleConfig> scheduleConfigs;
    RoutineAdapter adapter;
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * The host activity, cast in onAttach. Dialogs, navigation and header changes all go through
     * it.
     */
    FragmentCallback callback;
    /**
     * Comes from the arguments in onCreate and is replaced by the server's copy after a successful
     * enable update. Its id selects the provider rows and fills the group part of every request
     * path.
     */
    SmartThingsScheduleConfigGroup scheduleGroup;

    /**
     * Holds the fragment only weakly. onPause clears any queued messages.
     */
    WeakFragmentHandler handler = new WeakFragmentHandler(this);

    /**
     * At most one dialog exists at a time, because showProgress dismisses the current one before
     * creating the next.
     */
    private ProgressDialog progressDialog;

    /**
     * Visibility follows scheduleGroup.isEnabled(): the cover is shown over the list while the
     * group is disabled and hidden while it is enabled. Callers therefore set the flag on
     * scheduleGroup before calling.
     */
    private void updateCoverVisibility(boolean enabled) {
        if (scheduleGroup.isEnabled()) {
            coverUpView.setVisibility(View.GONE);
        } else {
            coverUpView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends only the group id and its enabled flag. A response of any status goes to
     * handleGroupResponse. A transport failure undoes the change that onCheckedChanged already
     * made locally.
     */
    private void updateGroupEnabled(SmartThingsScheduleConfigGroup configGroup) {
        UserProfile userProfile;
        showProgress(getString(R.string.updating));
        userProfile = SecurePrefs.getUserProfile(getActivity());

        JsonObject data = new JsonObject();
        data.addProperty("id", configGroup.getId());
        data.addProperty("enabled", configGroup.isEnabled());

        DebugLog.logDebug(TAG, "data : " + data);

        // The condo and unit ids come from the stored user profile and the device id from the
        // fragment arguments. A missing profile would throw here before any request is made.
        apiService.updateSmartThingsScheduleConfigGroup(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
                getArguments().getLong("deviceId"), configGroup.getId(), data, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissProgress();
                        handleGroupResponse(response);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                        // onCheckedChanged set the flag to the new value before this request, so
                        // negating it restores the old state. For example, the user switches off,
                        // the flag becomes false, the request fails, and the flag returns to true.
                        scheduleGroup.setEnabled(!scheduleGroup.isEnabled());
                        // The callback can arrive after the fragment has left its activity. The
                        // view and dialog work is skipped then, but the flag has already been
                        // rolled back.
                        if (getActivity() != null) {
                            // The listener is detached so that setChecked does not re-enter
                            // onCheckedChanged and post the flag again. It is reattached right
                            // after.
                            routineToggle.setOnCheckedChangeListener(null);
                            routineToggle.setChecked(scheduleGroup.isEnabled());
                            routineToggle.setOnCheckedChangeListener(RoutineScheduleFragment.this);
                            updateCoverVisibility(scheduleGroup.isEnabled());
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                                    getString(R.string.ok), null, null, null);
                        }
                    }
                });
    }

    /**
     * Asks the server to copy this group's entries for the same device. It runs from the Yes
     * action of the dialog that follows a successful save.
     */
    private void copyScheduleConfigs() {
        showProgress(getString(R.string.updating));

        final Gson gson = new GsonBuilder().create();

        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        final JsonObject data = new JsonObject();
        data.addProperty("viewFormat", ViewFormat.EXTPUB.toString());

        apiService.copySmartThingsScheduleConfigs(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
                String.valueOf(getArguments().getLong("deviceId")), scheduleGroup.getId(), ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            dismissProgress();
                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            if (response.isSuccessful()) {
                                DebugLog.logDebug(TAG, "result : " + response.body().toString());
                                callback.goBack();

                                // This dialog has only a positive button, and its action navigates
                                // back as well.
                                callback.showAlertDialog(getString(R.string.aircon_routine), getString(R.string.same_routine_applied), false,
                                        getString(R.string.yes), null, new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.goBack();
                                    }
                                }, null);
                            } else if (401 == response.code()) {
                                // On 401 no dialog is shown. The error body is logged, and a local
                                // broadcast is sent whose action is the text "401".
                                String message = response.errorBody().string();
                                DebugLog.logDebug(TAG, "error result : " + response.code() + " " + message);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(401)));
                            } else {
                                String message = response.errorBody().string();
                                DebugLog.logDebug(TAG, "error result : " + response.code() + " " + message);
                                // The error body is read as a flat map of strings and the first
                                // value becomes the dialog message. An empty map gives a null
                                // message. A body that is not such a JSON object throws and lands
                                // in the catch below.
                                Map<String, String> errors = gson.fromJson(message, new TypeToken<Map<String, String>>() {
                                }.getType());

                                callback.showAlertDialog(getString(R.string.error), errors.isEmpty() ? null : errors.values().iterator().next(), false,
                                        getString(R.string.ok), null, null, null);
                            }
                        } catch (Exception ex) {
                            // Catches failures such as reading the error body or parsing it. The
                            // stack trace is printed, and the dialog is dismissed again in case
                            // the exception came before the first dismiss.
                            ex.printStackTrace();
                            dismissProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                    }
                });
    }

    /**
     * Registered only between onResume and onPause. The result code is logged but not checked, so
     * every sync result reloads the list from the provider.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contex, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            reloadSchedules();
        }
    };

    /**
     * The four values are stored in the argument bundle that onCreate, onCreateView, onResume and
     * the requests read. deviceId is unboxed by putLong, so a null id throws a
     * NullPointerException here.
     */
    public static RoutineScheduleFragment newInstance(String title, String deviceType, Long deviceId, SmartThingsScheduleConfigGroup scheduleConfigGroup) {
        RoutineScheduleFragment fragment = new RoutineScheduleFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putLong("deviceId", deviceId);
        bundle.putString("deviceType", deviceType);
        bundle.putSerializable("scheduleConfigGroup", scheduleConfigGroup);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Builds a timestamp for today at the given hour, with minutes and seconds set to zero;
     * milliseconds keep the current clock value. For example, hour 15 with action "off" gives
     * scheduleOff equal to today's 15:00 in epoch milliseconds and scheduleOn null. An action
     * other than on or off leaves both fields null.
     */
    private SmartThingsScheduleConfig createScheduleConfig(String scheduleGroupDay, int hourOfDay, String action) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        SmartThingsScheduleConfig scheduleConfig = new SmartThingsScheduleConfig();
        scheduleConfig.setDayOfWeek(scheduleGroupDay);
        if ("on".equalsIgnoreCase(action)) {
            scheduleConfig.setScheduleOn(calendar.getTime().getTime());
            scheduleConfig.setScheduleOff(null);
        } else if ("off".equalsIgnoreCase(action)) {
            scheduleConfig.setScheduleOff(calendar.getTime().getTime());
            scheduleConfig.setScheduleOn(null);
        } else {
            scheduleConfig.setScheduleOn(null);
            scheduleConfig.setScheduleOff(null);
        }

        return scheduleConfig;
    }

    /**
     * Clearing the field makes repeated calls harmless, since a second call finds null and does
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * onResponse has already dismissed the dialog, so the dismiss here finds nothing to close.
     * Success replaces the local group with the response, and the other branches mirror those in
     * copyScheduleConfigs.
     */
    private void handleGroupResponse(Response<JsonObject> response) {
        dismissProgress();
        try {
            Gson gson = new GsonBuilder().create();
            DebugLog.logDebug(TAG, "result code: " + response.code());
            if (response.isSuccessful()) {
                DebugLog.logDebug(TAG, "result : " + response.body());

                // The body's "entity" member becomes the new scheduleGroup, so later requests and
                // queries use the server's copy of the group.
                scheduleGroup = gson.fromJson(response.body().get("entity"), SmartThingsScheduleConfigGroup.class);
                DebugLog.logDebug(TAG, "scheduleConfigGroup id : " + scheduleGroup.getId());
                // Detaching the listener lets the toggle match the server's value without posting
                // another update.
                routineToggle.setOnCheckedChangeListener(null);
                routineToggle.setChecked(scheduleGroup.isEnabled());
                routineToggle.setOnCheckedChangeListener(this);
            } else if (401 == response.code()) {
                String message = response.errorBody().string();
                DebugLog.logDebug(TAG, "error result : " + response.code() + " " + message);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(401)));
            } else {
                String message = response.errorBody().string();
                DebugLog.logDebug(TAG, "error result : " + response.code() + " " + message);
                Map<String, String> errors = gson.fromJson(message, new TypeToken<Map<String, String>>() {
                }.getType());

                callback.showAlertDialog(getString(R.string.error), errors.isEmpty() ? null : errors.values().iterator().next(), false,
                        getString(R.string.ok), null, null, null);
            }
        } catch (Exception ex) {
            // Any exception is only printed. No dialog is shown and the toggle keeps its current
            // state.
            ex.printStackTrace();
        }
    }

    /**
     * Needs an attached activity to build the dialog. It is called at the start of every request
     * and of every sync.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The list passed in is changed in place by padding and sorting, and then it is stored and
     * bound.
     */
    private void showScheduleConfigs(List<SmartThingsScheduleConfig> scheduleConfigs) {
        final Gson gson = new GsonBuilder().create();

        DebugLog.logDebug(TAG, "scheduleConfigs = " + scheduleConfigs.size());

        // Fill up to six default on/off slots
        if (scheduleConfigs.size() < 6) {
            // The loop starts at the current size, so only the missing positions are filled, and
            // each index has a fixed default: 0 is 09:00 on, 1 is 15:00 off, 2 is 17:00 on, 3 is
            // 20:00 off, 4 is 22:00 on and 5 is 06:00 off. For example, four loaded entries get
            // only the 22:00 on and 06:00 off defaults, whatever their own times are.
            for (int i = scheduleConfigs.size(); i < 6; i++) {
                switch (i) {
                    case 0 :
                        SmartThingsScheduleConfig scheduleConfig = createScheduleConfig(scheduleGroup.getDayOfWeek(), 9, "on");
                        scheduleConfigs.add(scheduleConfig);
                        break;
                    case 1 :
                        scheduleConfig = createScheduleConfig(scheduleGroup.getDayOfWeek(), 15, "off");
                        scheduleConfigs.add(scheduleConfig);
                        break;
                    case 2 :
                        scheduleConfig = createScheduleConfig(scheduleGroup.getDayOfWeek(), 17, "on");
                        scheduleConfigs.add(scheduleConfig);
                        break;
                    case 3 :
                        scheduleConfig = createScheduleConfig(scheduleGroup.getDayOfWeek(), 20, "off");
                        scheduleConfigs.add(scheduleConfig);
                        break;
                    case 4 :
                        scheduleConfig = createScheduleConfig(scheduleGroup.getDayOfWeek(), 22, "on");
                        scheduleConfigs.add(scheduleConfig);
                        break;
                    case 5 :
                        scheduleConfig = createScheduleConfig(scheduleGroup.getDayOfWeek(), 6, "off");
                        scheduleConfigs.add(scheduleConfig);
                        break;
                }
            }
        }

        // Entries are ordered by their on time, or their off time when no on time is set; entries
        // with neither come last.
        Collections.sort(scheduleConfigs, new Comparator<SmartThingsScheduleConfig>() {
            @Override
            public int compare(SmartThingsScheduleConfig first, SmartThingsScheduleConfig second) {
                    // The defaults all carry today's date, so among them the 06:00 off entry sorts
                    // first and the 22:00 on entry last.
                    Long firstTime = first.getScheduleOn() != null ? first.getScheduleOn() : first.getScheduleOff();
                    Long secondTime = second.getScheduleOn() != null ? second.getScheduleOn() : second.getScheduleOff();
                    if (secondTime != null && firstTime != null) {
                      return firstTime.compareTo(secondTime);
                    }
                    if (firstTime != null) return -1;
                    if (secondTime != null) return 1;
                    return 0;
                }
            });

            // The field now points at the same list the adapter shows, so saveSchedules sends
            // exactly what is displayed.
            this.scheduleConfigs = scheduleConfigs;

            // After padding the list holds at least six entries, so every load builds and binds a
            // new adapter.
            if (scheduleConfigs != null && scheduleConfigs.size() > 0) {
                adapter = new RoutineAdapter(getContext(), scheduleConfigs, null);
                routineList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
    }

    /**
     * Because the reference is weak, a queued message does not keep a finished fragment in memory.
     * A message that arrives after the fragment is gone or detached is ignored.
     */
    static class WeakFragmentHandler extends Handler {
        private final WeakReference<RoutineScheduleFragment> fragmentRef;

        WeakFragmentHandler(RoutineScheduleFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            RoutineScheduleFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.getActivity() == null || !fragment.isAdded()) return;

            int what = msg.what;
        }
    }

    /**
     * Nothing is started when no profile is stored. Otherwise the loading dialog stays up until
     * onLoadFinished dismisses it. The intent carries the condo, unit, device and group ids and
     * the view format under string keys.
     */
    private void startSyncService() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            showProgress(getString(R.string.loading));
            Intent msgIntent = new Intent(getActivity(), SmartThingsScheduleConfigSyncService.class);
            msgIntent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            msgIntent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            msgIntent.putExtra("net.torlevia.keppelapp.SMART_THINGS_DEVICE_ID", getArguments().getLong("deviceId"));
            msgIntent.putExtra("net.torlevia.keppelapp.SMART_THINGS_SCHEDULE_GRP_ID", scheduleGroup.getId());
            msgIntent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsScheduleConfigSyncService.startSync(getContext(), msgIntent);
        }
    }

/************** override methods **********************/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement FragmentCallback. Otherwise attach fails with a
        // ClassCastException that names the activity.
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group must be read before startSyncService, which uses its id.
        scheduleGroup = (SmartThingsScheduleConfigGroup) getArguments().getSerializable("scheduleConfigGroup");
        startSyncService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_smart_things_schedule_config, container, false);

        dayTitle = (TextView) v.findViewById(R.id.day_section_title);
        // The day name has its first letter capitalised, so "monday" is shown as "Monday".
        dayTitle.setText(org.apache.commons.lang3.StringUtils.capitalize(scheduleGroup.getDayOfWeek()));

        confirmButton = (TextView) v.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        cancelButton = (TextView) v.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        routineList = (RecyclerView) v.findViewById(R.id.lvRoutine);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        routineList.setLayoutManager(linearLayoutManager);
        routineList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        routineToggle = (ToggleButton) v.findViewById(R.id.btnRoutine);
        // The checked state is set before the listener is attached, so the initial value does not
        // post an update.
        routineToggle.setChecked(scheduleGroup.isEnabled());
        routineToggle.setOnCheckedChangeListener(this);

        coverUpView = (TextView) v.findViewById(R.id.tvCoverUp);
        // Having a click listener makes the cover clickable, so while it is visible it takes taps
        // that would otherwise reach the list. onClick has no case for it, so the tap does
        // nothing.
        coverUpView.setOnClickListener(this);
        updateCoverVisibility(scheduleGroup.isEnabled());

        notesView = (TextView) v.findViewById(R.id.tvNotes);
        // "device" is used when the argument is null or empty, and the chosen text fills the
        // routine note format.
        String deviceType = "device";
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(getArguments().getString("deviceType"))) {
            deviceType = getArguments().getString("deviceType");
        }
        notesView.setText(getString(R.string.routine_note, deviceType));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);

        // The title argument is used when it is not empty, and the routine string otherwise.
        String title = getString(R.string.routine);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(getArguments().getString("title"))) {
            title = getArguments().getString("title");
        }
        callback.setTitle(title);
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
        callback.setNavigationItem(1);

        // The receiver is registered before the sync starts, so a quick result still reaches it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, new IntentFilter("net.torlevia.keppelapp.SmartThingsScheduleConfigSyncService.RESULT"));

        // A sync runs on every resume, so the list is refreshed from the server after returning to
        // this screen.
        startSyncService();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is removed while paused, so results that arrive during the pause are
        // dropped. The sync started in the next onResume reloads the list.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }

    /***************** OnClickListener *********************/
    @Override
    public void onClick(View v) {
        // Cancel pops the back stack at once and discards unsaved edits. Confirm posts the list as
        // it stands.
        switch (v.getId()) {
            case R.id.btnConfirm:
                saveSchedules();
                break;
            case R.id.btnCancel:
                getFragmentManager().popBackStackImmediate();
                break;
        }
    }

    /**
     * Only entries with a scheduleTime are sent, and each becomes an on or off entry according to
     * its action. For example, action "off" with time T sets scheduleOff to T and clears
     * scheduleOn. An action other than on or off leaves the entry's fields unchanged. The entries
     * are changed in place, so the shown list keeps the converted values.
     */
    public void saveSchedules() {
        showProgress(getString(R.string.updating));

        final Gson gson = new GsonBuilder().create();

        final JsonArray data = new JsonArray();
        // CollectionUtils.isNotEmpty accepts null, so saving before the first load sends an empty
        // array.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(scheduleConfigs)) {
            for (SmartThingsScheduleConfig scheduleConfig : scheduleConfigs) {
                if (scheduleConfig.getScheduleTime() != null) {
                    if ("on".equalsIgnoreCase(scheduleConfig.getAction())) {
                        scheduleConfig.setScheduleOn(scheduleConfig.getScheduleTime());
                        scheduleConfig.setScheduleOff(null);
                    } else if ("off".equalsIgnoreCase(scheduleConfig.getAction())) {
                        scheduleConfig.setScheduleOff(scheduleConfig.getScheduleTime());
                        scheduleConfig.setScheduleOn(null);
                    }

                    data.add(gson.toJsonTree(scheduleConfig));
                }
            }
        }
        final UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        final JsonObject linkPair = new JsonObject();

        DebugLog.logDebug(TAG, "data array : " + data);

        apiService.saveSmartThingsScheduleConfigs(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
                String.valueOf(getArguments().getLong("deviceId")), scheduleGroup.getId(), data, ViewFormat.EXTPUB.toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            dismissProgress();
                            DebugLog.logDebug(TAG, "result code: " + response.code());
                            if (response.isSuccessful()) {
                                DebugLog.logDebug(TAG, "result : " + response.body().toString());

                                if (getActivity() != null) {
                                    // After a successful save, Yes goes on to copyScheduleConfigs
                                    // and No navigates back.
                                    callback.showAlertDialog(getString(R.string.aircon_routine), getString(R.string.aircon_routine_comfirm_msg), false,
                                            getString(R.string.yes), getString(R.string.no), new Runnable() {
                                        @Override
                                        public void run() {
                                            copyScheduleConfigs();
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.goBack();
                                        }
                                    });
                                }
                            } else {
                                // ErrorMapper turns the failed response into a code and a message.
                                // A 401 sends the same "401" broadcast as the other handlers, and
                                // any other code shows the message.
                                ApiError apiError = ErrorMapper.fromResponse(response);

                                if (getActivity() != null) {
                                    if (401 == apiError.getCode()) {
                                        // As in the other 401 handlers, the action is the code as text.
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                                    } else {
                                        callback.showAlertDialog(getString(R.string.alert), apiError.getMessage(), false,
                                                getString(R.string.ok), null, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                }, null);
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            // The dialog was already dismissed at the top of the try, so an
                            // exception here only prints its trace.
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // On a transport failure the entries keep the on/off values set above, and
                        // a generic network error is shown if the fragment is still attached.
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());

                        if (getActivity() != null) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                                    getString(R.string.ok), null, null, null);
                        }
                    }
                });
    }

/************** loader methods **************************/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the provider rows for this group only. No projection or sort order is given,
        // because showScheduleConfigs does the ordering.
        String where = "scheduleConfigGroupId=?";
        String[] selectionArgs = {String.valueOf(scheduleGroup.getId())};
        String orderBy = null;

        return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_SCHEDULE_CONFIG_URI, null, where, selectionArgs, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Closes the loading dialog that startSyncService opened.
        dismissProgress();
        // An empty cursor gives an empty list, and that list is padded to the six default entries.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
        List<SmartThingsScheduleConfig> scheduleConfigs = CupboardFactory.cupboard().withCursor(cursor).iterate(SmartThingsScheduleConfig.class).list(false);
        showScheduleConfigs(scheduleConfigs);
        } else {
            showScheduleConfigs(new ArrayList<SmartThingsScheduleConfig>());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.btnRoutine:
                scheduleGroup.setEnabled(isChecked);
                updateGroupEnabled(scheduleGroup);
                // The cover visibility is updated from the flag that was just set, without waiting
                // for the server.
                updateCoverVisibility(isChecked);
                break;
        }
    }

    /**
     * restartLoader drops any earlier loader under id 0 and runs a fresh query. It is the only
     * place a loader is started, so the list first appears when a sync result arrives. It does
     * nothing once the fragment has no activity.
     */
    public void reloadSchedules() {
        if (getActivity() == null) return;

        getLoaderManager().restartLoader(0, null, this);
    }
}
