/*
 * Shows the unit's smart devices as one collapsible section per device type, with a list of scenes
 * in a bottom sheet, and sends on/off, level and temperature commands for the selected device of
 * each type. Sync services started in onCreate and onResume fill the content provider. Their
 * result broadcasts restart one of two cursor loaders, and onLoadFinished sorts the device rows
 * into per-type lists. The update*List and refresh* methods then turn those lists into spinner
 * entries, status icons and enabled buttons. Commands go through sendDeviceUpdate, and its
 * response is written back to the provider, as is each live record from onRecord. The controlType
 * argument limits which sections are filled, and each section's last selection and expanded state
 * are kept in AppPreferences.
 */
package net.torlevia.tcc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.adapter.SceneAdapter;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsDevice;
import net.torlevia.tcc.model.SmartThingsDeviceData;
import net.torlevia.tcc.model.SmartThingsDeviceType;
import net.torlevia.tcc.model.SmartThingsScene;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.SmartThingsDeviceSyncService;
import net.torlevia.tcc.service.SmartThingsSceneSyncServcie;
import net.torlevia.tcc.socket.PendingRequest;
import net.torlevia.tcc.socket.RecordListener;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.AppEnums;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class SmartControlFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener, RecordListener {

    /**
     * Log tag built from the fully qualified class name; DebugLog and Log calls in this class use
     * it.
     */
    public static final String TAG = SmartControlFragment.class.getName();

    /**
     * Inflated in onCreateView and kept INVISIBLE until the device loader has filled the sections;
     * onLoadFinished sets it VISIBLE at the end of each device load and in its catch block.
     */
    View rootView;

    /**
     * Created only when the scene loader returns at least one row, so it stays null until then;
     * onLoaderReset checks for null before clearing it.
     */
    SceneAdapter sceneAdapter;

    //keep all request to network api
    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Built anew on each requestPermissions call from onResume; onRequestPermissionsResult
     * forwards to it, so that forward relies on requestPermissions having run at least once.
     */
    com.master.permissionhelper.PermissionHelper permissionHelper;

    /**
     * Starts false and becomes true the first time either denial callback opens the settings page;
     * as an instance field it starts over with each new fragment instance.
     */
    private boolean permissionSettingsShown;

    /**
     * Read from the "control" argument in onCreate. Blank means every section is filled; otherwise
     * only the section whose device type toString matches it, ignoring case, is updated by
     * onLoadFinished.
     */
    String controlType;

    /**
     * Read from the "showSceneControl" argument and passed to setBottomSheetVisible in
     * updateHeader.
     */
    boolean showSceneControl;

    /**
     * Holds at most one blocking dialog: showProgress dismisses the previous one first, and
     * dismissProgress sets this back to null.
     */
    ProgressDialog progressDialog;

    /**
     * Runs the delayed UI steps of API callbacks and handles message 100; onPause removes every
     * pending callback and message from it.
     */
    SmartControlHandler handler = new SmartControlHandler(this);

    /**
     * Created once, on the first subscribeDevices call that finds a user profile, then reused for
     * each resume's subscribe and each pause's unsubscribe.
     */
    private PendingRequest subscription;

    /**
     * Both scene views belong to sceneControlsView, the bottom-sheet content, not to rootView.
     */
    RecyclerView sceneList;
    TextView emptySceneText;

    /**
     * Lock section views; lockStatusIcon's tag holds the lock device id that the lock and unlock
     * clicks send.
     */
    TextView lockButton;
    TextView unlockButton;
    TextView doorDetailButton;
    LinearLayout maindoorSectionContent;
    RelativeLayout maindoorSection;
    View mainDoorProgress;
    ImageView lockIcon;
    ImageView lockStatusIcon;

    /**
     * Aircon section views; airconStatusIcon's tag holds the device id used by every aircon
     * command, and airconTempText's tag holds the displayed temperature.
     */
    TextView airconOnButton;
    TextView airconOffButton;
    TextView airconTempText;
    TextView airconTempUpButton;
    TextView airconTempDownButton;
    /**
     * Holds the aircon section's detail button (btnAirconDetail), assigned in onCreateView.
     */
    TextView contactSensorDetailButton;
    Spinner airconSpinner;
    RelativeLayout airconSection;
    LinearLayout airconSectionContent;
    ImageView airconStatusIcon;
    ImageView airconIcon;
    View airconProgress;

    /**
     * Light section views; the seek bar sends a brightness level when the user releases it.
     */
    SeekBar brightnessSeekBar;
    TextView lightOnButton;
    TextView lightOffButton;
    TextView lightDetailButton;
    Spinner lightSpinner;
    RelativeLayout lightSection;
    LinearLayout lightSectionContent;
    ImageView lightStatusIcon;
    ImageView lightDropDownIcon;
    View lightProgress;
    ImageView lightIcon;

    TextView heaterOnButton;
    TextView heaterOffButton;
    /**
     * Holds the heater section's detail button (btnHeaterDetail), assigned in onCreateView.
     */
    TextView speakerDetailButton;
    Spinner heaterSpinner;
    RelativeLayout heaterSection;
    LinearLayout heaterSectionContent;
    ImageView heaterStatusIcon;
    View heaterProgress;
    ImageView heaterIcon;

    TextView blindsOnButtonText;
    TextView blindsOffButton;
    /**
     * Holds the blinds section's detail button (btnBlindDetail), assigned in onCreateView.
     */
    TextView lightOnButtonText;
    Spinner blindsSpinner;
    RelativeLayout blindsSection;
    LinearLayout blindsSectionContent;
    ImageView blindsStatusIcon;
    View blindsProgress;
    ImageView blindsIcon;

    /**
     * Speaker section views; the seek bar sends a volume level when the user releases it.
     */
    SeekBar volumeSeekBar;
    TextView speakerOnButton;
    TextView speakerOffButton;
    TextView speakerDetailButton1;
    Spinner speakerSpinner;
    RelativeLayout speakerSection;
    LinearLayout speakerSectionContent;
    ImageView speakerDropDownIcon;
    ImageView speakerStatusIcon;
    View speakerProgress;
    ImageView speakerIcon;

    /**
     * Contact sensor views; this section shows status only and has no on/off buttons.
     */
    TextView contactSensorDetailButton1;
    TextView contactSensorStatusText;
    Spinner contactSensorSpinner;
    RelativeLayout contactSensorSection;
    LinearLayout contactSensorSectionContent;
    ImageView contactSensorDropDownIcon;
    ImageView contactSensorStatusIcon;
    View contactSensorProgress;

    /**
     * Motion sensor views; motionSensorIcon is assigned the ivMotionSensorStatus view in
     * onCreateView, and refreshMotionSensor changes its drawable.
     */
    TextView motionSensorDetailButton;
    TextView motionSensorStatusText;
    Spinner motionSensorSpinner;
    RelativeLayout motionSensorSection;
    LinearLayout motionSensorSectionContent;
    ImageView motionSensorDropDownIcon;
    ImageView motionSensorIcon;
    View motionSensorProgress;

    /**
     * Camera and storage sections only show a selection and a detail button, which launches
     * another app named in the device data.
     */
    TextView cameraDetailButton;
    Spinner cameraSpinner;
    RelativeLayout cameraSection;
    LinearLayout cameraSectionContent;
    ImageView cameraDropDownIcon;
    ImageView cameraStatusIcon;
    View cameraProgress;

    TextView storageDetailButton;
    Spinner storageSpinner;
    RelativeLayout storageSection;
    LinearLayout storageSectionContent;
    ImageView storageDropDownIcon;
    ImageView storageStatusIcon;
    View storageProgress;

    TextView switchOnButtonText;
    TextView switchOffButtonText;
    TextView switchDetailButton;
    Spinner switchSpinner;
    RelativeLayout switchSection;
    LinearLayout switchSectionContent;
    ImageView switchStatusIcon;
    ImageView switchIcon;
    View switchProgress;

    TextView tvOnButton;
    TextView tvOffButton;
    TextView tvDetailButton;
    Spinner tvSpinner;
    RelativeLayout tvSection;
    LinearLayout tvSectionContent;
    ImageView tvDropDownIcon;
    ImageView tvStatusIcon;
    ImageView tvIcon;
    View tvProgress;

    /**
     * Each toggle's text and right-hand drawable switch between expand and collapse in
     * collapseSection and expandSection.
     */
    TextView maindoorToggle;
    TextView airconToggle;
    TextView lightToggle;
    TextView heaterToggle;
    TextView blindsToggle;
    TextView speakerToggle;
    TextView contactSensorToggle;
    TextView motionSensorToggle;
    TextView cameraToggle;
    TextView storageToggle;
    TextView switchToggle;
    TextView tvToggle;

    TextView addButton;
    TextView helpButton;

    TextView sceneAddButton;
    TextView sceneHelpButton;

    View sceneControlsView;

    /**
     * Raw ArrayAdapters, so each spinner row shows the item's toString; several refresh methods
     * find the selected device by comparing that text with the device data's name.
     */
    ArrayAdapter airconAdapter;
    ArrayAdapter lightAdapter;
    ArrayAdapter heaterAdapter;
    ArrayAdapter blindsAdapter;
    ArrayAdapter speakerAdapter;
    ArrayAdapter contactSensorAdapter;
    ArrayAdapter motionSensorAdapter;
    ArrayAdapter cameraAdapter;
    ArrayAdapter storageAdapter;
    ArrayAdapter switchAdapter;
    ArrayAdapter tvAdapter;

    /**
     * Unlike the other lists, the aircon list holds parsed SmartThingsDeviceData, so aircon
     * selection and commands work from data objects whose deviceId was filled in onLoadFinished.
     */
    List<SmartThingsDeviceData> airconDevices;
    List<SmartThingsDevice> lightDevices;
    List<SmartThingsDevice> heaterDevices;
    List<SmartThingsDevice> blindsDevices;
    List<SmartThingsDevice> speakerDevices;
    List<SmartThingsDevice> contactSensorDevices;
    List<SmartThingsDevice> motionSensorDevices;
    List<SmartThingsDevice> storageDevices;
    List<SmartThingsDevice> cameraDevices;
    List<SmartThingsDevice> switchDevices;
    List<SmartThingsDevice> tvDevices;

    /**
     * The host activity, cast in onAttach; used for analytics, dialogs, navigation, the bottom
     * sheet and socket subscriptions.
     */
    FragmentCallback callback;

    /**
     * Holds the selected light device, set by updateLightList and refreshLight and read by the
     * light buttons, seek bar and detail button; the aircon selection is kept in
     * selectedAirconData.
     */
    SmartThingsDevice selectedAircon;
    SmartThingsDeviceData selectedAirconData;
    SmartThingsDevice selectedHeater;
    SmartThingsDevice selectedBlinds;
    SmartThingsDevice selectedSpeaker;
    SmartThingsDevice selectedMotionSensor;
    SmartThingsDevice selectedContactSensor;
    SmartThingsDevice selectedCamera;
    SmartThingsDevice selectedStorage;
    SmartThingsDevice selectedSwitch;
    SmartThingsDevice selectedTv;

    /**
     * Sends {"status": status} for a switch. It logs an analytics event named "smart_control_"
     * plus the unit id (empty without a profile), with key SWITCH's toString plus "_status". For
     * example, unit 42 and "on" give event "smart_control_42" with value "on". The switch
     * section's progress view shows while the request runs.
     */
    private void sendSwitchStatus(String id, String status) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
        callback.logEvent(MessageFormat.format("smart_control_{0}",condoId),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.SWITCH,"status"), status);
        sendDeviceUpdate(id, data, switchProgress);
    }

    /**
     * Same flow as sendSwitchStatus, for a TV, with the TV type in the analytics key and
     * tvProgress as the busy indicator.
     */
    private void sendTvStatus(String id, String status) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
        callback.logEvent(MessageFormat.format("smart_control_{0}",condoId),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.TV,"status"), status);
        sendDeviceUpdate(id, data, tvProgress);
    }

    /**
     * Hides the content and sets the toggle to the "expand" label with the up-and-down arrow;
     * toggleSection then stores the resulting GONE as the section's last state.
     */
    private void collapseSection(View sectionContent, TextView toggle) {
        sectionContent.setVisibility(View.GONE);
        toggle.setText(getString(R.string.expand));
        toggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.buttons_upanddown), null);
    }

    /**
     * Safe to call with no dialog open; clearing the field keeps a later call from dismissing the
     * same dialog twice.
     */
    private void dismissProgress() {
        DebugLog.logDebug(TAG, "dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the content and sets the toggle to the "collapse" label with the up arrow.
     */
    private void expandSection(View sectionContent, TextView toggle) {
        sectionContent.setVisibility(View.VISIBLE);
        toggle.setText(getString(R.string.collapse));
        toggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.buttons_up), null);
    }

    /**
     * Does nothing without a stored user profile. Otherwise it starts the scene sync and queues
     * the device sync, both with the unit's condo id and unit id, and the device sync also gets
     * the EXTPUB view format. The receiver registered in onResume listens for both services'
     * RESULT actions and restarts the matching loader. This runs from onCreate and again from
     * onResume, so the first display starts each sync twice.
     */
    private void startSyncServices() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            //smart things scene
            Intent sceneIntent = new Intent(getActivity(), SmartThingsSceneSyncServcie.class);
            sceneIntent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            sceneIntent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            SmartThingsSceneSyncServcie.startSync(getContext(), sceneIntent);

            //smart things devices
            Intent deviceIntent = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
            deviceIntent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            deviceIntent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            deviceIntent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), deviceIntent);
        }
    }

    /**
     * onCreate reads both arguments with getArguments() and no null check, so the fragment needs
     * to be created through this factory.
     */
    public static SmartControlFragment newInstance(String type, boolean showSceneControl) {
        SmartControlFragment fragment = new SmartControlFragment();

        Bundle args = new Bundle();
        args.putString("control", type);
        args.putBoolean("showSceneControl", showSceneControl);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With no aircon selected yet, the spinner is set to position 0, with the listener detached
     * during setSelection. The loop then finds the entry whose name matches the spinner's text,
     * ignoring case (the last match wins if names repeat). That entry becomes the selection, its
     * id is saved, and its device id goes into the status icon tag. Temperature buttons follow the
     * bounds: at 30 or above only down is enabled, at 18 or below only up, and at 24 both.
     */
    private void refreshAircon() {
        if (selectedAirconData == null) {
            airconSpinner.setOnItemSelectedListener(null);
            airconSpinner.setSelection(0, false);
            airconSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDeviceData data : airconDevices) {
            if (airconSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(airconSpinner.getSelectedItem().toString())) {
                selectedAirconData = data;
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.AIRCON.toString(), selectedAirconData.getId());
                airconStatusIcon.setTag(data.getDeviceId());

                if ("on".equalsIgnoreCase(data.getStatus())) {

                    airconIcon.setEnabled(true);
                    airconStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    airconOnButton.setEnabled(false);
                    airconOffButton.setEnabled(true);

                } else {
                    airconIcon.setEnabled(false);
                    airconStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));

                    airconOnButton.setEnabled(true);
                    airconOffButton.setEnabled(false);
                }
                airconTempText.setTag(data.getTemperature());
                airconTempText.setText(getString(R.string.degree_celsius, String.valueOf(data.getTemperature())));

                if (data.getTemperature() >= 30) {
                    airconTempUpButton.setEnabled(false);
                    airconTempDownButton.setEnabled(true);
                } else if (data.getTemperature() <= 18) {
                    airconTempUpButton.setEnabled(true);
                    airconTempDownButton.setEnabled(false);
                } else {
                    airconTempUpButton.setEnabled(true);
                    airconTempDownButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Reads the selection straight from the spinner, so nothing happens while the adapter is
     * empty. A status of "on", ignoring case, shows the raised-curtain icon and enables only the
     * off button. Any other status shows the lowered icon and enables only on. The saved
     * preference holds the device's smartThingsId, and the status icon tag holds its row id.
     */
    private void refreshBlinds() {
        Gson gson = new GsonBuilder()
                .create();
        selectedBlinds = (SmartThingsDevice) blindsSpinner.getSelectedItem();

        if (selectedBlinds != null) {
            SmartThingsDeviceData data = gson.fromJson(selectedBlinds.getData(), SmartThingsDeviceData.class);

            AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.BLINDS.toString(), selectedBlinds.getSmartThingsId());
            blindsStatusIcon.setTag(selectedBlinds.getId());

            if ("on".equalsIgnoreCase(data.getStatus())) {
                blindsIcon.setEnabled(true);
                blindsStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.curtain_up));
                blindsOnButtonText.setEnabled(false);
                blindsOffButton.setEnabled(true);

            } else {
                blindsIcon.setEnabled(false);
                blindsStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.curtain_down));
                blindsOnButtonText.setEnabled(true);
                blindsOffButton.setEnabled(false);
            }
        }
    }

    /**
     * A null or empty list hides the section. Otherwise the list is sorted in place by the device
     * type's own ordering, and the adapter is refilled. The spinner is moved to the index of the
     * saved smartThingsId. For example, sorted [A, B, C] with C saved gives position 2, and no
     * match keeps 0. The listener is detached during setSelection, and refreshBlinds then shows
     * the chosen device.
     */
    private void updateBlindsList(List<SmartThingsDevice> blindsDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(blindsDevices)) {
            blindsSection.setVisibility(View.GONE);
        } else {
            blindsSection.setVisibility(View.VISIBLE);

            blindsAdapter.clear();
            Collections.sort(blindsDevices);
            blindsAdapter.addAll(blindsDevices);

            int pos = 0;
            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.BLINDS.toString());
            DebugLog.logDebug(TAG, "selected blind : " + selected);
            int index = 0;
            for (SmartThingsDevice device : blindsDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedBlinds = device;
                    pos = index;
                }
                index++;
            }

            blindsSpinner.setOnItemSelectedListener(null);
            blindsSpinner.setSelection(pos, false);
            blindsSpinner.setOnItemSelectedListener(this);

            // select from spinner and display values
            refreshBlinds();
        }
    }

    /**
     * The camera section shows no status, so this only stores the selection and tags the status
     * icon with the row id.
     */
    private void refreshCamera() {
        selectedCamera = (SmartThingsDevice) cameraSpinner.getSelectedItem();
        if (selectedCamera != null) {
            AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.CAMERA.toString(), selectedCamera.getSmartThingsId());
            cameraStatusIcon.setTag(selectedCamera.getId());
        }
    }

    /**
     * An empty list hides the whole rootView as well as the section. When the fragment was opened
     * for cameras, message 100 is sent, and the handler then pops the back stack and opens the
     * portal page. In the all-sections mode, onLoadFinished makes rootView visible again later in
     * the same pass. With devices, the spinner and its dropdown arrow are enabled only for two or
     * more cameras.
     */
    private void updateCameraList(List<SmartThingsDevice> cameraDevices) {
        if(org.apache.commons.collections4.CollectionUtils.isEmpty(cameraDevices)) {
            rootView.setVisibility(View.GONE);
            cameraSection.setVisibility(View.GONE);
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(controlType)
                    && SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)) {
                handler.sendEmptyMessage(100);
            }
        } else {
            cameraSection.setVisibility(View.VISIBLE);

            cameraAdapter.clear();
            Collections.sort(cameraDevices);
            cameraAdapter.addAll(cameraDevices);

            int pos = 0;

            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.CAMERA.toString());
            DebugLog.logDebug(TAG, "selected camera : " + selected);
            int index = 0;
            for(SmartThingsDevice device : cameraDevices) {
                if(device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedCamera = device;
                    pos = index;
                }
                index++;
            }

            cameraSpinner.setOnItemSelectedListener(null);
            cameraSpinner.setSelection(pos, false);
            cameraSpinner.setOnItemSelectedListener(this);

            cameraSpinner.setEnabled(cameraDevices.size() > 1);
            cameraDropDownIcon.setVisibility(cameraDevices.size() > 1 ? View.VISIBLE : View.GONE);
            refreshCamera();

            // When opened for cameras, asks the host to scroll this section into view once it is
            // filled.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(controlType)
                    && SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)) {
                callback.scrollToView(cameraSection);
            }
        }
    }

    /**
     * Selection works like refreshHeater: reset to position 0 when nothing is selected, then match
     * by name. A status of "open", ignoring case, shows red text and the alert icon. Any other
     * status shows green text and the on icon, and both cases format the raw status into the
     * contactSensor_status string.
     */
    private void refreshContactSensor() {
        Gson gson = new GsonBuilder()
                .create();

        if (selectedContactSensor == null) {
            contactSensorSpinner.setOnItemSelectedListener(null);
            contactSensorSpinner.setSelection(0, false);
            contactSensorSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDevice device : contactSensorDevices) {

            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

            if (contactSensorSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(contactSensorSpinner.getSelectedItem().toString())) {
                selectedContactSensor = device;
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString(), selectedContactSensor.getSmartThingsId());
                contactSensorStatusIcon.setTag(device.getId());

                if ("open".equalsIgnoreCase(data.getStatus())) {
                    contactSensorStatusText.setText(getString(R.string.contactSensor_status, data.getStatus().toString()));
                    contactSensorStatusText.setTextColor(getResources().getColor(R.color.status_red_color));
                    contactSensorStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.symbol_alert));
                } else {
                    contactSensorStatusText.setText(getString(R.string.contactSensor_status, data.getStatus().toString()));
                    contactSensorStatusText.setTextColor(getResources().getColor(R.color.status_green_color));
                    contactSensorStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                }
            }
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList, saved under the OC_SENSOR key. The
     * spinner and dropdown arrow are enabled only when there is more than one sensor.
     */
    private void updateContactSensorList(List<SmartThingsDevice> contactSensorDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(contactSensorDevices)) {
            contactSensorSection.setVisibility(View.GONE);
        } else {
            contactSensorSection.setVisibility(View.VISIBLE);


            contactSensorAdapter.clear();
            Collections.sort(contactSensorDevices);
            contactSensorAdapter.addAll(contactSensorDevices);

            int pos = 0;

            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString());
            DebugLog.logDebug(TAG, "selected hotline sensor : " + selected);
            int index = 0;
            for (SmartThingsDevice device : contactSensorDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedContactSensor = device;
                    pos = index;
                }
                index++;
            }

            contactSensorSpinner.setOnItemSelectedListener(null);
            contactSensorSpinner.setSelection(pos, false);
            contactSensorSpinner.setOnItemSelectedListener(this);

            contactSensorSpinner.setEnabled(contactSensorDevices.size() > 1);
            contactSensorDropDownIcon.setVisibility(contactSensorDevices.size() > 1 ? View.VISIBLE : View.GONE);

            refreshContactSensor();
        }
    }

    /**
     * With no heater selected, the spinner is set to position 0 with the listener detached. The
     * matching device is found by comparing each device's parsed data name with the spinner text.
     * A status of "on" enables only the off button and shows the on icon; anything else enables
     * only on.
     */
    private void refreshHeater() {
        Gson gson = new GsonBuilder()
                .create();
        if (selectedHeater == null) {
            heaterSpinner.setOnItemSelectedListener(null);
            heaterSpinner.setSelection(0, false);
            heaterSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDevice device : heaterDevices) {
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

            if (heaterSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(heaterSpinner.getSelectedItem().toString())) {
                selectedHeater = device;
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString(), selectedHeater.getSmartThingsId());
                heaterStatusIcon.setTag(device.getId());

                if ("on".equalsIgnoreCase(data.getStatus())) {
                    heaterIcon.setEnabled(true);
                    heaterStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    heaterOnButton.setEnabled(false);
                    heaterOffButton.setEnabled(true);

                } else {
                    heaterIcon.setEnabled(false);
                    heaterStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                    heaterOnButton.setEnabled(true);
                    heaterOffButton.setEnabled(false);

                }
            }
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList, saved under the WATER_HEATER key. The
     * spinner's enabled state is not changed here, whatever the count.
     */
    private void updateHeaterList(List<SmartThingsDevice> heaterDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(heaterDevices)) {
            heaterSection.setVisibility(View.GONE);
        } else {
            heaterSection.setVisibility(View.VISIBLE);
            heaterAdapter.clear();
            Collections.sort(heaterDevices);
            heaterAdapter.addAll(heaterDevices);

            int pos = 0;
            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString());
            DebugLog.logDebug(TAG, "selected heater : " + selected);
            int index = 0;
            for (SmartThingsDevice device : heaterDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedHeater = device;
                    pos = index;
                }
                index++;
            }

            heaterSpinner.setOnItemSelectedListener(null);
            heaterSpinner.setSelection(pos, false);
            heaterSpinner.setOnItemSelectedListener(this);

            // select from spinner and display values
            refreshHeater();
        }
    }

    /**
     * The light selection is stored in selectedAircon and saved under the COLOR_CONTROL key, which
     * also covers DIMMER_SWITCH devices because both go into lightDevices. The brightness bar is
     * enabled only while the status is "on". Its progress is the data level cast to int, so a
     * level of 75.6 shows as 75.
     */
    private void refreshLight() {
        Gson gson = new GsonBuilder()
                .create();

        selectedAircon = (SmartThingsDevice) lightSpinner.getSelectedItem();
        if (selectedAircon != null) {
            AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.COLOR_CONTROL.toString(), selectedAircon.getSmartThingsId());
            lightStatusIcon.setTag(selectedAircon.getId());

            SmartThingsDeviceData data = gson.fromJson(selectedAircon.getData(), SmartThingsDeviceData.class);

            if ("on".equalsIgnoreCase(data.getStatus())) {

                lightIcon.setEnabled(true);
                lightStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                lightOnButton.setEnabled(false);
                lightOffButton.setEnabled(true);
                brightnessSeekBar.setEnabled(true);

            } else {
                lightIcon.setEnabled(false);
                lightStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
                lightOnButton.setEnabled(true);
                lightOffButton.setEnabled(false);
                brightnessSeekBar.setEnabled(false);
            }

            brightnessSeekBar.setProgress(data != null ? (int) data.getLevel() : 0);
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList for lights, saved under COLOR_CONTROL.
     * The spinner and arrow are enabled only for two or more lights.
     */
    private void updateLightList(List<SmartThingsDevice> lightDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(lightDevices)) {
            lightSection.setVisibility(View.GONE);
        } else {
            lightSection.setVisibility(View.VISIBLE);
            lightAdapter.clear();
            Collections.sort(lightDevices);
            lightAdapter.addAll(lightDevices);

            int pos = 0;
            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.COLOR_CONTROL.toString());
            DebugLog.logDebug(TAG, "selected heater : " + selected);
            int index = 0;
            for (SmartThingsDevice device : lightDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedAircon = device;
                    pos = index;
                }
                index++;
            }

            lightSpinner.setOnItemSelectedListener(null);
            lightSpinner.setSelection(pos, false);
            lightSpinner.setOnItemSelectedListener(this);

            lightSpinner.setEnabled(lightDevices.size() > 1);
            lightDropDownIcon.setVisibility(lightDevices.size() > 1 ? View.VISIBLE : View.GONE);
            // select from spinner and display values
            refreshLight();
        }
    }

    /**
     * Called once per LOCK row while the device cursor is read, so with several locks the last row
     * processed decides the display. A status of "locked", ignoring case, enables only unlock; any
     * other status enables only lock. The tag holds the device id that the lock and unlock clicks
     * send.
     */
    private void updateLock(SmartThingsDeviceData data) {
        maindoorSection.setVisibility(View.VISIBLE);
        lockStatusIcon.setTag(data.getDeviceId());

        if ("locked".equalsIgnoreCase(data.getStatus())) {
            lockIcon.setEnabled(true);
            lockStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
            lockButton.setEnabled(false);
            unlockButton.setEnabled(true);
        } else {
            lockIcon.setEnabled(false);
            lockStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
            unlockButton.setEnabled(false);
            lockButton.setEnabled(true);
        }
    }

    /**
     * Selection works like refreshHeater. A status of "active", ignoring case, formats
     * motion_detected with an empty argument in red with the alert icon. Any other status formats
     * it with "no" in green with the on icon.
     */
    private void refreshMotionSensor() {
        Gson gson = new GsonBuilder().create();

        if (selectedMotionSensor == null) {
            motionSensorSpinner.setOnItemSelectedListener(null);
            motionSensorSpinner.setSelection(0, false);
            motionSensorSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDevice device : motionSensorDevices) {

            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

            if (motionSensorSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(motionSensorSpinner.getSelectedItem().toString())) {
                selectedMotionSensor = device;
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString(), selectedMotionSensor.getSmartThingsId());
                contactSensorStatusIcon.setTag(device.getId());

                if ("active".equalsIgnoreCase(data.getStatus())) {
                    motionSensorStatusText.setText(getString(R.string.motion_detected, ""));
                    motionSensorStatusText.setTextColor(getResources().getColor(R.color.status_red_color));
                    motionSensorIcon.setImageDrawable(getResources().getDrawable(R.drawable.symbol_alert));
                } else {
                    motionSensorStatusText.setText(getString(R.string.motion_detected, ("no")));
                    motionSensorStatusText.setTextColor(getResources().getColor(R.color.status_green_color));
                    motionSensorIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                }
            }
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList, saved under MOTION_SENSOR. The spinner
     * and arrow are enabled only for two or more sensors.
     */
    private void updateMotionSensorList(List<SmartThingsDevice> motionSensorDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(motionSensorDevices)) {
            motionSensorSection.setVisibility(View.GONE);
        } else {
            motionSensorSection.setVisibility(View.VISIBLE);
            motionSensorAdapter.clear();
            Collections.sort(motionSensorDevices);
            motionSensorAdapter.addAll(motionSensorDevices);

            int pos = 0;

            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString());
            DebugLog.logDebug(TAG, "selected motion sensor : " + selected);
            int index = 0;
            for (SmartThingsDevice device : motionSensorDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedMotionSensor = device;
                    pos = index;
                }
                index++;
            }

            motionSensorSpinner.setOnItemSelectedListener(null);
            motionSensorSpinner.setSelection(pos, false);
            motionSensorSpinner.setOnItemSelectedListener(this);

            motionSensorSpinner.setEnabled(motionSensorDevices.size() > 1);
            motionSensorDropDownIcon.setVisibility(motionSensorDevices.size() > 1 ? View.VISIBLE : View.GONE);

            refreshMotionSensor();
        }
    }

    /**
     * Reads the selection from the spinner. A status of "playing", ignoring case, enables the off
     * button and the volume bar; any other status enables only on and disables the bar. The volume
     * bar shows the data level cast to int.
     */
    private void refreshSpeaker() {
        Gson gson = new GsonBuilder()
                .create();
        selectedSpeaker = (SmartThingsDevice) speakerSpinner.getSelectedItem();
        if (selectedSpeaker != null) {
            AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString(), selectedSpeaker.getSmartThingsId());
            SmartThingsDeviceData data = gson.fromJson(selectedSpeaker.getData(), SmartThingsDeviceData.class);
            speakerStatusIcon.setTag(selectedSpeaker.getId());

            if ("playing".equalsIgnoreCase(data.getStatus())) {

                speakerIcon.setEnabled(true);
                speakerStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                speakerOnButton.setEnabled(false);
                speakerOffButton.setEnabled(true);
                volumeSeekBar.setEnabled(true);

            } else {
                speakerIcon.setEnabled(false);
                speakerStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));

                speakerOnButton.setEnabled(true);
                speakerOffButton.setEnabled(false);
                volumeSeekBar.setEnabled(false);
            }

            volumeSeekBar.setProgress(data != null ? (int) data.getLevel() : 0);
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList, saved under MUSIC_PLAYER. The spinner
     * and arrow are enabled only for two or more speakers.
     */
    private void updateSpeakerList(List<SmartThingsDevice> speakerDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(speakerDevices)) {
            speakerSection.setVisibility(View.GONE);
        } else {
            speakerSection.setVisibility(View.VISIBLE);
            speakerAdapter.clear();
            Collections.sort(speakerDevices);
            speakerAdapter.addAll(speakerDevices);

            int pos = 0;

            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString());
            DebugLog.logDebug(TAG, "selected heater : " + selected);
            int index = 0;
            for (SmartThingsDevice device : speakerDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedSpeaker = device;
                    pos = index;
                }
                index++;
            }

            speakerSpinner.setOnItemSelectedListener(null);
            speakerSpinner.setSelection(pos, false);
            speakerSpinner.setOnItemSelectedListener(this);

            speakerSpinner.setEnabled(speakerDevices.size() > 1);
            speakerDropDownIcon.setVisibility(speakerDevices.size() > 1 ? View.VISIBLE : View.GONE);
            // select from spinner and display values
            refreshSpeaker();
        }
    }

    /**
     * Storage shows no status, so this only picks the selection by name, saves it under STORAGE
     * and tags the status icon.
     */
    private void refreshStorage() {
        Gson gson = new GsonBuilder()
                .create();

        if (selectedStorage == null) {
            storageSpinner.setOnItemSelectedListener(null);
            storageSpinner.setSelection(0, false);
            storageSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDevice device : storageDevices) {
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

            if (storageSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(storageSpinner.getSelectedItem().toString())) {
                selectedStorage = device;
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.STORAGE.toString(), selectedStorage.getSmartThingsId());
                storageStatusIcon.setTag(device.getId());
            }
        }
    }

    /**
     * Mirrors updateCameraList. An empty list hides rootView and the section, and it leaves the
     * screen through message 100 when opened for storage. Otherwise it fills the spinner, restores
     * the saved choice and scrolls to the section when opened for storage.
     */
    private void updateStorageList(List<SmartThingsDevice> storageDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(storageDevices)) {
            rootView.setVisibility(View.GONE);
            storageSection.setVisibility(View.GONE);
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(controlType)
                    && SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)) {
                handler.sendEmptyMessage(100);
            }
        } else {
            storageSection.setVisibility(View.VISIBLE);

            storageAdapter.clear();
            Collections.sort(storageDevices);
            storageAdapter.addAll(storageDevices);

            int pos = 0;
            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.STORAGE.toString());
            DebugLog.logDebug(TAG, "selected storage : " + selected);
            int index = 0;
            for (SmartThingsDevice device : storageDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedStorage = device;
                    pos = index;
                }
                index++;
            }

            storageSpinner.setOnItemSelectedListener(null);
            storageSpinner.setSelection(pos, false);
            storageSpinner.setOnItemSelectedListener(this);

            storageSpinner.setEnabled(storageDevices.size() > 1);
            storageDropDownIcon.setVisibility(storageDevices.size() > 1 ? View.VISIBLE : View.GONE);

            refreshStorage();

            if(org.apache.commons.lang3.StringUtils.isNotEmpty(controlType)
                    && SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)) {
                callback.scrollToView(storageSection);
            }
        }
    }

    /**
     * Same selection logic as refreshHeater. A status of "on" enables only the off button and
     * shows the on icon.
     */
    private void refreshSwitch() {
        Gson gson = new GsonBuilder()
                .create();

        if (selectedSwitch == null) {
            switchSpinner.setOnItemSelectedListener(null);
            switchSpinner.setSelection(0, false);
            switchSpinner.setOnItemSelectedListener(this);
        }

        for (SmartThingsDevice device : switchDevices) {
            SmartThingsDeviceData data = gson.fromJson(device.getData(), SmartThingsDeviceData.class);

            if (switchSpinner.getSelectedItem() != null && data.getName().equalsIgnoreCase(switchSpinner.getSelectedItem().toString())) {
                selectedSwitch = device;
                AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.SWITCH.toString(), selectedSwitch.getSmartThingsId());
                switchStatusIcon.setTag(device.getId());

                if ("on".equalsIgnoreCase(data.getStatus())) {
                    switchIcon.setEnabled(true);
                    switchStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
                    switchOnButtonText.setEnabled(false);
                    switchOffButtonText.setEnabled(true);

                } else {
                    switchIcon.setEnabled(false);
                    switchStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));

                    switchOnButtonText.setEnabled(true);
                    switchOffButtonText.setEnabled(false);
                }
            }
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList, saved under SWITCH; the spinner's
     * enabled state is left unchanged.
     */
    private void updateSwitchList(List<SmartThingsDevice> switchDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(switchDevices)) {
            switchSection.setVisibility(View.GONE);
        } else {
            switchSection.setVisibility(View.VISIBLE);
            switchAdapter.clear();
            Collections.sort(switchDevices);
            switchAdapter.addAll(switchDevices);

            int pos = 0;
            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.SWITCH.toString());
            DebugLog.logDebug(TAG, "selected heater : " + selected);
            int index = 0;
            for (SmartThingsDevice device : switchDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedSwitch = device;
                    pos = index;
                }
                index++;
            }

            switchSpinner.setOnItemSelectedListener(null);
            switchSpinner.setSelection(pos, false);
            switchSpinner.setOnItemSelectedListener(this);

            // select from spinner and display values
            refreshSwitch();
        }
    }

    /**
     * Unlike the other refresh methods, this one uses selectedTv without a null check after
     * reading the spinner. It therefore needs an item in the spinner; updateTvList calls it only
     * for a non-empty list. A status of "on" enables only the off button.
     */
    private void refreshTv() {
        Gson gson = new GsonBuilder().create();

        if (selectedTv == null) {
            tvSpinner.setOnItemSelectedListener(null);
            tvSpinner.setSelection(0, false);
            tvSpinner.setOnItemSelectedListener(this);
        }

        selectedTv = (SmartThingsDevice) tvSpinner.getSelectedItem();

        AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.TV.toString(), selectedTv.getSmartThingsId());
        tvStatusIcon.setTag(selectedTv.getId());

        SmartThingsDeviceData data = gson.fromJson(selectedTv.getData(), SmartThingsDeviceData.class);

        if ("on".equalsIgnoreCase(data.getStatus())) {
            tvIcon.setEnabled(true);
            tvStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
            tvOnButton.setEnabled(false);
            tvOffButton.setEnabled(true);
        } else {
            tvIcon.setEnabled(false);
            tvStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
            tvOnButton.setEnabled(true);
            tvOffButton.setEnabled(false);
        }
    }

    /**
     * Same restore-selection pattern as updateBlindsList, saved under TV. The spinner and arrow
     * are enabled only for two or more TVs.
     */
    private void updateTvList(List<SmartThingsDevice> tvDevices) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(tvDevices)) {
            tvSection.setVisibility(View.GONE);
        } else {
            tvSection.setVisibility(View.VISIBLE);
            tvAdapter.clear();
            Collections.sort(tvDevices);
            tvAdapter.addAll(tvDevices);

            int pos = 0;
            String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.TV.toString());
            DebugLog.logDebug(TAG, "selected tv : " + selected);
            int index = 0;
            for (SmartThingsDevice device : tvDevices) {
                if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
                    selectedTv = device;
                    pos = index;
                }
                index++;
            }

            tvSpinner.setOnItemSelectedListener(null);
            tvSpinner.setSelection(pos, false);
            tvSpinner.setOnItemSelectedListener(this);

            tvSpinner.setEnabled(tvDevices.size() > 1);
            tvDropDownIcon.setVisibility(tvDevices.size() > 1 ? View.VISIBLE : View.GONE);

            // select from spinner and display values
            refreshTv();
        }
    }

    /**
     * Replaced on every device load, so rows from an earlier cursor do not carry over into the
     * rebuilt sections.
     */
    private void initDeviceLists() {
        lightDevices = new ArrayList<>();
        airconDevices = new ArrayList<>();
        heaterDevices = new ArrayList<>();
        blindsDevices = new ArrayList<>();
        speakerDevices = new ArrayList<>();
        contactSensorDevices = new ArrayList<>();
        motionSensorDevices = new ArrayList<>();
        storageDevices = new ArrayList<>();
        cameraDevices = new ArrayList<>();
        switchDevices = new ArrayList<>();
        tvDevices = new ArrayList<>();
    }

    /**
     * Shows the blocking dialog and logs the scene name, then asks the server to run the scene for
     * the profile's condo and unit. The request reads the profile without a null check, so a
     * stored profile is needed. Retrofit delivers the callbacks on the main thread on Android.
     * Each outcome posts its UI work with a 500 ms delay, and onPause drops any such work still
     * pending.
     */
    private void runScene(SmartThingsScene scene) {
        showProgress(getString(R.string.updating));
        final Gson gson = new GsonBuilder()
                .create();

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        callback.logEvent(MessageFormat.format("smart_control_{0}", (userProfile != null ? userProfile.getUnit().getId() : "")),
                "scene_control", scene.getSceneName());

        apiService.runSmartThingsScene(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), scene.getId()).enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {

                    DebugLog.logDebug(TAG, "result code: " + response.code());
                    // On success the response entity is parsed into a scene only for a debug log;
                    // nothing is stored locally.
                    if (response.isSuccessful()) {

                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                dismissProgress();

                                JsonObject body = response.body();

                                final SmartThingsScene scene = gson.fromJson(body.getAsJsonObject("entity"), SmartThingsScene.class);

                                DebugLog.logDebug(TAG, scene.getSceneName());
                            }
                        }, 500);
                    } else {
                        final ApiError apiError = ErrorMapper.fromResponse(response);

                        // Here the HTTP status code is compared with the credential-expired and
                        // no-access codes. In either case, a local broadcast is sent whose action
                        // is the API error code as text, with the error message as an extra.
                        if (AppEnums.ResponseCode.ERROR_LOGIN_CREDENTIAL_EXPIRED1.getCode() == response.code() ||
                                AppEnums.ResponseCode.ERROR_NO_ACCESS_PERMISSION1.getCode() == response.code()) {

                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    dismissProgress();
                                    Intent intent = new Intent(String.valueOf(apiError.getCode()));
                                    intent.putExtra("message", apiError.getMessage());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            }, 500);

                        } else {
                            // Any other error shows the API message in an alert; the try block
                            // keeps a failure while showing it from escaping the posted runnable.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        dismissProgress();
                                        callback.showAlertDialog(getString(R.string.error), apiError.getMessage(),
                                                false, getString(R.string.ok), null, null, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    }
                } catch (final Exception e) {
                    // Covers failures such as an error body that ErrorMapper cannot handle, so the
                    // dialog still closes.
                    dismissProgress();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures close the dialog, and the alert is shown only while the
                // fragment is still attached.
                dismissProgress();
                DebugLog.logDebug(TAG, t.getMessage());
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error),
                            false, getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * Navigation is hidden only when the fragment was opened for cameras or storage and that list
     * is null or empty; those are the cases where message 100 leaves the screen. On the first
     * onResume the lists are still null, so for CAMERA, isEmpty(null) is true and navigation stays
     * hidden until the device load fills the list. Otherwise the header, nav item 1 and bottom
     * sheet are set up.
     */
    private void updateHeader() {
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(controlType)
                && ((SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)
                && org.apache.commons.collections4.CollectionUtils.isEmpty(cameraDevices))
                || (SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)
                && org.apache.commons.collections4.CollectionUtils.isEmpty(storageDevices)))) {
            callback.setNavigationVisible(false);
        } else {
            callback.setNavigationVisible(true);
            callback.setTitle(getString(R.string.smart_control));
            callback.setBackVisible(false);
            callback.setHeaderImage(R.drawable.smartcontrol_header);
            callback.setNavigationItem(1);
            callback.setBottomSheetVisible(true, showSceneControl);
        }
    }

    /**
     * Dismissing first keeps any older dialog from staying on screen with no reference left to
     * close it.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Flips the section and stores the resulting visibility, VISIBLE or GONE, under the given key.
     * onCreateView expands a section only when the stored value equals VISIBLE.
     */
    private void toggleSection(String control, View sectionContent, TextView toggle) {
        if (sectionContent.getVisibility() == View.VISIBLE) {
            collapseSection(sectionContent, toggle);

        } else {
            expandSection(sectionContent, toggle);
        }
        AppPreferences.setLastState(getActivity(), control, sectionContent.getVisibility());
    }

    /**
     * Status is added only when non-empty, and temperature only when not -1, which the callers use
     * to mean "none". For example, tapping up at 24 calls this with null and 25, giving
     * {"temperature": "25"} as a string, and "on" with -1 gives {"status": "on"}. Each field that
     * is added is logged as its own analytics event.
     */
    private void sendAirconCommand(String id, String status, int temperature) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
            data.addProperty("status", status);
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}", condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.AIRCON, "status"), status);
        }

        if (temperature > -1) {
            data.addProperty("temperature", String.valueOf(temperature));
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}", condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.AIRCON, "temperature"), String.valueOf(temperature));
        }

        sendDeviceUpdate(id, data, airconProgress);
    }

    /**
     * Sends {"status": status} for blinds, logs the BLINDS status event and uses blindsProgress as
     * the busy indicator.
     */
    private void sendBlindsStatus(String id, String status) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
        callback.logEvent(MessageFormat.format("smart_control_{0}",condoId),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.BLINDS, "status"), status);
        sendDeviceUpdate(id, data, blindsProgress);
    }

    /**
     * Shows the section's inline progress view, not the dialog, and wraps the command as a string
     * field. For example, id "7" with {"status": "on"} sends {"id": "7", "data":
     * "{\"status\":\"on\"}"}. The update goes to the profile's condo and unit with the EXTPUB view
     * format, so a stored profile is needed. Responses are handled after a 500 ms delay.
     */
    private void sendDeviceUpdate(final String id, JsonObject newData, final View progressView) {
        progressView.setVisibility(View.VISIBLE);

        final Gson gson = new GsonBuilder()
                .create();
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        final JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("data", newData.toString());

        DebugLog.logDebug(TAG, "data : " + data);
        apiService.updateSmartThingsDevice(
                userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), id, data, ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {

                    DebugLog.logDebug(TAG, "result code: " + response.code());
                    if (response.isSuccessful()) {

                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                progressView.setVisibility(View.GONE);

                                JsonObject body = response.body();

                                final SmartThingsDevice smartThingsDevice = gson.fromJson(body.getAsJsonObject("entity"), SmartThingsDevice.class);
                                // Cupboard keys rows on the _id field, so copying the server id
                                // there makes this insert target the row with that device id.
                                smartThingsDevice.set_id(smartThingsDevice.getId());

                                SmartThingsDeviceData data = gson.fromJson(smartThingsDevice.getData(), SmartThingsDeviceData.class);
                                DebugLog.logDebug(TAG, data.getDeviceType() + " " + data.getStatus());

                                // The provider write happens only while attached; the device
                                // loader sees the new state once it is restarted.
                                if (getActivity() != null) {
                                    getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                                            CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(smartThingsDevice));
                                }

                            }
                        }, 500);
                    } else {
                        final ApiError apiError = ErrorMapper.fromResponse(response);

                        // Unlike runScene, this compares the code inside the mapped ApiError with
                        // the credential-expired and no-access codes.
                        if (AppEnums.ResponseCode.ERROR_LOGIN_CREDENTIAL_EXPIRED1.getCode() == apiError.getCode() ||
                                AppEnums.ResponseCode.ERROR_NO_ACCESS_PERMISSION1.getCode() == apiError.getCode()) {

                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    progressView.setVisibility(View.GONE);
                                    Intent intent = new Intent(String.valueOf(apiError.getCode()));
                                    intent.putExtra("message", apiError.getMessage());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            }, 500);

                        } else {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        progressView.setVisibility(View.GONE);
                                        callback.showAlertDialog(getString(R.string.error), apiError.getMessage(), false, getString(R.string.ok), null,
                                                null, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    }
                } catch (final Exception e) {
                    // Hides only this section's progress view; other sections keep theirs.
                    progressView.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressView.setVisibility(View.GONE);
                DebugLog.logDebug(TAG, t.getMessage());
                if(getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                            getString(R.string.ok), null, null, null);
                }
            }
        });
    }

    /**
     * Sends {"status": status} for the water heater, logs the WATER_HEATER status event and uses
     * heaterProgress.
     */
    private void sendHeaterStatus(String id, String status) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
        callback.logEvent(MessageFormat.format("smart_control_{0}", condoId),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.WATER_HEATER, "status"), status);
        sendDeviceUpdate(id, data, heaterProgress);
    }

    /**
     * Status and color are added only when non-empty, and level only when not -1; each added field
     * is logged separately. Releasing the brightness bar at 60 calls this with null, null and 60,
     * giving {"level": 60} as a number.
     */
    private void sendLightCommand(String id, String status, String color, int level) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();

        if(org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
            data.addProperty("status", status);
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}",condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL,"status"), status);
        }

        if(org.apache.commons.lang3.StringUtils.isNotEmpty(color)) {
            data.addProperty("color", color);
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}",condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "color"), color);
        }

        if(level > -1) {
            data.addProperty("level", level);
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}", condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "level"), String.valueOf(level));
        }

        sendDeviceUpdate(id, data, lightProgress);
    }

    /**
     * Logs before building the body; the click handlers pass "locked" or "unlocked", and progress
     * shows on mainDoorProgress.
     */
    private void sendLockStatus(String id, String status) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        callback.logEvent(MessageFormat.format("smart_control_{0}",
                (userProfile != null ? userProfile.getUnit().getId() : "")),
                MessageFormat.format("{0}_{1}", SmartThingsDeviceType.LOCK,"status"), status);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        sendDeviceUpdate(id, data, mainDoorProgress);
    }

    /**
     * A null level means "no level". The buttons send "playing" or "paused" with null, and the
     * volume bar sends only the level, e.g. {"level": 40}.
     */
    private void sendSpeakerCommand(String id, String status, Integer level) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        JsonObject data = new JsonObject();

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
            data.addProperty("status", status);
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}",condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.MUSIC_PLAYER,"status"), status);
        }

        if(level != null) {
            data.addProperty("level", level);
            String condoId = userProfile != null ? String.valueOf(userProfile.getUnit().getId()) : "";
            callback.logEvent(MessageFormat.format("smart_control_{0}", condoId),
                    MessageFormat.format("{0}_{1}", SmartThingsDeviceType.MUSIC_PLAYER, "level"), String.valueOf(level));
        }

        sendDeviceUpdate(id, data, speakerProgress);
    }

    /**
     * The whole body is in one try block. Any exception is logged with its message, the loading
     * dialog is dismissed and the root view is shown.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        DebugLog.logDebug(TAG, "onLoadFinished");
        try{
            // The loader ids match onCreateLoader: 500 is the device table and 400 is the scene
            // table.
            switch (loader.getId()) {
                // device loader
                case 500: {
                    // An empty cursor makes moveToFirst return false. The empty-table branch below
                    // then closes the dialog and sends message 100.
                    if (data.moveToFirst() && data.getCount() != 0) {

                        QueryResultIterable list = CupboardFactory.cupboard().withCursor(data).iterate(SmartThingsDevice.class);

                        // Lists are reset before the rows are sorted by type. The saved aircon id
                        // is read now, so the loop can record where that aircon lands.
                        initDeviceLists();
                        String selectedAircon = AppPreferences.getSelected(getActivity(),
                                SmartThingsDeviceType.AIRCON.toString());
                        int aircon = 0;
                        Gson gson = new GsonBuilder()
                                .create();
                        Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            SmartThingsDevice smartThingsDevice = (SmartThingsDevice) iterator.next();

                            SmartThingsDeviceData smartThingsDeviceData = gson.fromJson(smartThingsDevice.getData(), SmartThingsDeviceData.class);
                            // Copies the row id into the data object, which is all the aircon list
                            // keeps, so aircon commands can still address the device.
                            smartThingsDeviceData.setDeviceId(smartThingsDevice.getId());
                            DebugLog.logDebug(TAG, smartThingsDeviceData.getDeviceType() + " " + smartThingsDeviceData.getStatus());

                            // valueOf throws for a type string with no enum constant. The outer
                            // catch then skips the rest of the rows and all section updates, but
                            // it still shows rootView.
                            switch (SmartThingsDeviceType.valueOf(smartThingsDevice.getDeviceType())) {
                                case COLOR_CONTROL:
                                case DIMMER_SWITCH:

                                    lightDevices.add(smartThingsDevice);

                                    break;

                                // Locks are not collected; each LOCK row updates the lock section
                                // right away, unless another type was requested.
                                case LOCK:
                                    if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                            || SmartThingsDeviceType.LOCK.toString().equalsIgnoreCase(controlType)) {
                                        updateLock(smartThingsDeviceData);
                                    }
                                    break;

                                case OC_SENSOR:
                                    contactSensorDevices.add(smartThingsDevice);
                                    break;

                                case MOTION_SENSOR:
                                    motionSensorDevices.add(smartThingsDevice);
                                    break;

                                case WATER_HEATER:
                                    heaterDevices.add(smartThingsDevice);
                                    break;

                                case BLINDS:
                                    blindsDevices.add(smartThingsDevice);
                                    break;

                                case MUSIC_PLAYER:
                                    speakerDevices.add(smartThingsDevice);
                                    break;

                                // If the third aircon read matches the saved id, aircon becomes 2.
                                // The aircon list is not sorted before it reaches the adapter, so
                                // this index still points at the same entry.
                                case AIRCON:
                                    airconDevices.add(smartThingsDeviceData);

                                    if (smartThingsDeviceData.getId().equalsIgnoreCase(selectedAircon)) {
                                        selectedAirconData = smartThingsDeviceData;
                                        aircon = airconDevices.size() - 1;
                                    }
                                    break;

                                case STORAGE:
                                    storageDevices.add(smartThingsDevice);
                                    break;

                                case CAMERA:
                                    cameraDevices.add(smartThingsDevice);
                                    break;

                                case SWITCH:
                                    switchDevices.add(smartThingsDevice);
                                    break;

                                case TV:
                                    tvDevices.add(smartThingsDevice);
                                    break;
                            }
                        }
                        //update ui
                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.AIRCON.toString().equalsIgnoreCase(controlType)) {
                            // Aircon has no update*List helper; this block fills the spinner in
                            // cursor order and restores the recorded index before refreshAircon
                            // reads it.
                            if (org.apache.commons.collections4.CollectionUtils.isEmpty(airconDevices)) {
                                airconSection.setVisibility(View.GONE);
                            } else {
                                airconSection.setVisibility(View.VISIBLE);

                                airconAdapter.clear();
                                airconAdapter.addAll(airconDevices);

                                airconSpinner.setOnItemSelectedListener(null);
                                airconSpinner.setSelection(aircon, false);
                                airconSpinner.setOnItemSelectedListener(SmartControlFragment.this);

                                // select from spinner and display values
                                refreshAircon();
                            }
                        }

                        // Only COLOR_CONTROL selects the light section, so a controlType of
                        // DIMMER_SWITCH fills no section here even though such devices are listed
                        // as lights.
                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.COLOR_CONTROL.toString().equalsIgnoreCase(controlType)) {
                            updateLightList(lightDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.WATER_HEATER.toString().equalsIgnoreCase(controlType)) {
                            updateHeaterList(heaterDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.BLINDS.toString().equalsIgnoreCase(controlType)) {
                            updateBlindsList(blindsDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.MUSIC_PLAYER.toString().equalsIgnoreCase(controlType)) {
                            updateSpeakerList(speakerDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.OC_SENSOR.toString().equalsIgnoreCase(controlType)) {
                            updateContactSensorList(contactSensorDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.MOTION_SENSOR.toString().equalsIgnoreCase(controlType)) {
                            updateMotionSensorList(motionSensorDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.SWITCH.toString().equalsIgnoreCase(controlType)) {
                            updateSwitchList(switchDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)) {
                            updateCameraList(cameraDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)) {
                            updateStorageList(storageDevices);
                        }

                        if(org.apache.commons.lang3.StringUtils.isBlank(controlType)
                                || SmartThingsDeviceType.TV.toString().equalsIgnoreCase(controlType)) {
                            updateTvList(tvDevices);
                        }

                        // Runs after every section update, so the header sees the filled camera
                        // and storage lists and the screen appears complete.
                        dismissProgress();

                        updateHeader();

                        rootView.setVisibility(View.VISIBLE);

                    } else {
                        // With no device rows at all, the fragment leaves the screen through the
                        // handler's message 100 path.
                        dismissProgress();
                        handler.sendEmptyMessage(100);
                    }
                }
                break;

                // scene loader
                case 400: {
                    DebugLog.logDebug(TAG, "SCENE_LOADER");

                    ArrayList<SmartThingsScene> arr = new ArrayList<>();

                    // For an empty cursor moveToFirst fails and isAfterLast is true, so the loop
                    // adds nothing and the empty-scene text is shown.
                    data.moveToFirst();

                    while (!data.isAfterLast()) {
                        SmartThingsScene item = CupboardFactory.cupboard().withCursor(data).get(SmartThingsScene.class);
                        arr.add(item);
                        data.moveToNext();
                    }

                    if (arr.size() > 0) {
                        // A new adapter is built on each scene load; any action from a row runs
                        // that row's scene, whatever the action string.
                        sceneAdapter = new SceneAdapter(getContext(), arr, new ActionCallback() {
                            @Override
                            public void onAction(String action, Object data, int position) {
                                runScene((SmartThingsScene) data);
                            }
                        });
                        sceneList.setAdapter(sceneAdapter);
                        sceneAdapter.notifyDataSetChanged();
                        sceneList.setVisibility(View.VISIBLE);
                        emptySceneText.setVisibility(View.GONE);
                    } else {
                        emptySceneText.setText(getString(R.string.no_scene_found));
                        emptySceneText.setVisibility(View.VISIBLE);
                        sceneList.setVisibility(View.GONE);
                    }

                    // Closes the dialog even if the device load has not finished yet.
                    dismissProgress();
                }
                break;
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e.getMessage());
            dismissProgress();
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Id 400 queries every scene row, ordered by sceneName descending. Id 500 queries every device
     * row with no selection or order, and any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 400:
                return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_SCENE_URI, null, null, null,
                        "sceneName DESC");
            case 500:
                return new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, null, null, null);
            default:
                return null;
        }
    }

    /**
     * Empties every spinner adapter and the scene adapter when the loader data goes away. The
     * per-type lists and selected devices keep their values until the next load.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        airconAdapter.clear();
        heaterAdapter.clear();
        lightAdapter.clear();
        blindsAdapter.clear();
        speakerAdapter.clear();
        cameraAdapter.clear();
        contactSensorAdapter.clear();
        motionSensorAdapter.clear();
        storageAdapter.clear();
        switchAdapter.clear();
        tvAdapter.clear();

        if(sceneAdapter != null) {
            sceneAdapter.setScenes(null);
        }
    }


    /**
     * Runs on every onResume with request code 100. Callbacks onPermissionDenied() and onPermissionDeniedBySystem() send the user to
     * the app settings page, only the first time either of them runs.
     */
    public void requestPermissions() {
        permissionHelper = new com.master.permissionhelper.PermissionHelper(this,
                // Permissions array
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },
                //Request Code
                100);
        permissionHelper.request(new com.master.permissionhelper.PermissionHelper.PermissionCallback() {
                    /**
                     * On individual permission granted
                     */
                    @Override
                    public void onIndividualPermissionGranted(String[] grantedPermission) {
                        // Only logs the granted permissions; the request itself is started by
                        // permissionHelper.request above.
                        Log.d(TAG, "onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]");
                    }

                    // When every permission is granted, nothing else is done.
                    @Override public void onPermissionGranted() {}

                    @Override public void onPermissionDenied() {
                        if (!permissionSettingsShown) {
                            permissionSettingsShown = true;
                            showPermissionSettings();
                        }
                    }

                    @Override public void onPermissionDeniedBySystem() {
                        if (!permissionSettingsShown) {
                            permissionSettingsShown = true;
                            showPermissionSettings();
                        }
                    }
                });
    }

    /**
     * Hands the result to the helper made by the last requestPermissions call, so the matching
     * callback below can run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Dispatches by view id. A section's header and its toggle both expand or collapse it. The
     * progress views are registered too but have no case, so clicks on them do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.maindoor_section:
            case R.id.tvToggleMainDoorSection:
                toggleSection(SmartThingsDeviceType.LOCK.toString(), maindoorSectionContent, maindoorToggle);
                break;

            // Replaces the container with the lock detail screen and adds it to the back stack, so
            // Back returns here; the other detail cases follow the same pattern.
            case R.id.btnDoorDetail: {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, MainDoorFragment.newInstance(), MainDoorFragment.class.toString());
                transaction.addToBackStack(MainDoorFragment.class.toString());
                transaction.commit();
            }
            break;

            case R.id.tvUnlock:
                // The tag was set by updateLock to the lock's device id; the status strings are
                // "unlocked" and "locked".
                sendLockStatus(lockStatusIcon.getTag().toString(), "unlocked");
                break;

            case R.id.tvLock:
                sendLockStatus(String.valueOf(lockStatusIcon.getTag()), "locked");
                break;

            case R.id.aircon_section:
            case R.id.tvToggleAirconSection:
                toggleSection(SmartThingsDeviceType.AIRCON.toString(), airconSectionContent, airconToggle);
                break;

            // Adds one degree to the cached temperature; refreshAircon disables this button at 30
            // or above, so tapping at 29 sends 30.
            case R.id.tvAcTempUp: {
                int temperature = selectedAirconData.getTemperature() + 1;
                sendAirconCommand(airconStatusIcon.getTag().toString(), null, temperature);
            }
            break;
            // Subtracts one degree; refreshAircon disables this button at 18 or below, so tapping
            // at 19 sends 18.
            case R.id.tvAcTempDown: {
                int temperature = selectedAirconData.getTemperature() - 1;
                sendAirconCommand(airconStatusIcon.getTag().toString(), null, temperature);
            }
            break;
            // -1 tells sendAirconCommand to leave temperature out, so only the status is sent.
            case R.id.tvAcOn:
                sendAirconCommand(airconStatusIcon.getTag().toString(), "on", -1);
                break;

            case R.id.tvAcOff:
                sendAirconCommand(airconStatusIcon.getTag().toString(), "off", -1);
                break;

            case R.id.light_section:
            case R.id.tvToggleLightSection:
                // Uses the DIMMER_SWITCH key, the same key onCreateView reads for the light
                // section's saved state.
                toggleSection(SmartThingsDeviceType.DIMMER_SWITCH.toString(), lightSectionContent, lightToggle);
                break;

            case R.id.tvLightOn:
                // The light commands use selectedAircon, which holds the selected light device.
                sendLightCommand(String.valueOf(selectedAircon.getId()), "on", null, -1);
                break;

            case R.id.tvLightOff:
                sendLightCommand(String.valueOf((selectedAircon.getId())), "off", null, -1);
                break;

            case R.id.btnHelp: {
                DebugLog.logDebug(TAG, "help");
                // Opens the general help page in WebViewActivity with a title and a URL from
                // string resources, using a fade transition.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
                intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.general_help_url));
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            break;

            case R.id.btnAdd: {
                if (getActivity() != null) {
                    // Opens a fixed portal page through the host; this is the same page that
                    // message 100 opens.
                    callback.openSmartLives("https://www.residence-portal.example/portal/front/serving-requests/add");
                }
            }
            break;

            case R.id.btnSceneAdd:
                if (getActivity() != null) {
                    callback.openHelp(getString(R.string.help), getString(R.string.add_scene_url));
                }
                break;

            case R.id.btnSceneHelp:
                if (getActivity() != null) {
                    callback.openHelp(getString(R.string.help), getString(R.string.scene_help_url));
                }
                break;

            case R.id.btnAirconDetail: {
                if (selectedAirconData != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The aircon detail screen receives the data id, while the other detail
                    // screens receive the device's smartThingsId.
                    transaction.replace(R.id.container, AirconFragment.newInstance(selectedAirconData.getId()), AirconFragment.class.toString());
                    transaction.addToBackStack(AirconFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.btnLightDetail: {
                if (selectedAircon != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, LightFragment.newInstance(selectedAircon.getSmartThingsId()), LightFragment.class.toString());
                    transaction.addToBackStack(LightFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.heater_section:
            case R.id.tvToggleHeaterSection:
                toggleSection(SmartThingsDeviceType.WATER_HEATER.toString(), heaterSectionContent, heaterToggle);
                break;

            case R.id.tvHeaterOn:
                // The heater buttons send the selected device's row id as text, with "on" or
                // "off".
                sendHeaterStatus(String.valueOf(selectedHeater.getId()), "on");
                break;

            case R.id.tvHeaterOff:
                sendHeaterStatus(String.valueOf(selectedHeater.getId()), "off");
                break;

            case R.id.btnHeaterDetail: {
                if (selectedHeater != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, HeaterFragment.newInstance(selectedHeater.getSmartThingsId()), HeaterFragment.class.toString());
                    transaction.addToBackStack(HeaterFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.blind_section:
            case R.id.tvToggleBlindSection:
                toggleSection(SmartThingsDeviceType.BLINDS.toString(), blindsSectionContent, blindsToggle);
                break;

            case R.id.tvBlindOn:
                sendBlindsStatus(String.valueOf(selectedBlinds.getId()), "on");
                break;

            case R.id.tvBlindOff:
                sendBlindsStatus(String.valueOf(selectedBlinds.getId()), "off");
                break;

            case R.id.btnBlindDetail: {
                if (selectedBlinds != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, BlindFragment.newInstance(selectedBlinds.getSmartThingsId()), BlindFragment.class.toString());
                    transaction.addToBackStack(BlindFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.speaker_section:
            case R.id.tvToggleSpeakerSection:
                toggleSection(SmartThingsDeviceType.MUSIC_PLAYER.toString(), speakerSectionContent, speakerToggle);
                break;

            case R.id.tvSpeakerOn:
                // Speaker play and pause send "playing" or "paused" with no level.
                sendSpeakerCommand(String.valueOf(selectedSpeaker.getId()), "playing", null);
                break;

            case R.id.tvSpeakerOff:
                sendSpeakerCommand(String.valueOf(selectedSpeaker.getId()), "paused", null);
                break;

            case R.id.btnSpeakerDetail: {
                if (selectedSpeaker != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, SpeakerFragment.newInstance(selectedSpeaker.getSmartThingsId()), SpeakerFragment.class.toString());
                    transaction.addToBackStack(SpeakerFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.contact_sensor_section:
            case R.id.tvToggleContactSensorSection:
                toggleSection(SmartThingsDeviceType.OC_SENSOR.toString(), contactSensorSectionContent, contactSensorToggle);
                break;

            case R.id.btnContactSensorDetail: {
                if (selectedContactSensor != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, ContactSensorFragment.newInstance(selectedContactSensor.getSmartThingsId()), ContactSensorFragment.class.toString());
                    transaction.addToBackStack(ContactSensorFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.motion_sensor_section:
            case R.id.tvToggleMotionSensorSection:
                toggleSection(SmartThingsDeviceType.MOTION_SENSOR.toString(), motionSensorSectionContent, motionSensorToggle);
                break;

            case R.id.btnMotionSensorDetail: {
                if (selectedMotionSensor != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, MotionSensorFragment.newInstance(selectedMotionSensor.getSmartThingsId()), MotionSensorFragment.class.toString());
                    transaction.addToBackStack(MotionSensorFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.camera_section:
            case R.id.tvToggleCameraSection:
                toggleSection(SmartThingsDeviceType.CAMERA.toString(), cameraSectionContent, cameraToggle);
                break;

            case R.id.btnCameraDetail:
                try {
                    // The camera's data JSON may carry an androidUrl. openApp treats it as a
                    // package name and either launches that app or opens its store page. If no
                    // activity can handle the intent, the error is logged and the click is
                    // ignored.
                    if(selectedCamera != null
                            && org.apache.commons.lang3.StringUtils.isNotEmpty(selectedCamera.getData())) {
                        SmartThingsDeviceData data = new GsonBuilder()
                                .create().fromJson(selectedCamera.getData(), SmartThingsDeviceData.class);
                        if(data != null
                                && org.apache.commons.lang3.StringUtils.isNotEmpty(data.getAndroidUrl())) {
                            openApp(getActivity(), data.getAndroidUrl());
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    DebugLog.logError(TAG, e.getMessage());
                }
                break;

            case R.id.storage_section:
            case R.id.tvToggleStorageSection:
                toggleSection(SmartThingsDeviceType.STORAGE.toString(), storageSectionContent, storageToggle);
                break;

            case R.id.btnStorageDetail:
                try {
                    // Same launch-by-package flow as the camera detail button, using the storage
                    // device's data.
                    if(selectedStorage != null
                            && org.apache.commons.lang3.StringUtils.isNotEmpty(selectedStorage.getData())) {
                        SmartThingsDeviceData data = new GsonBuilder()
                                .create().fromJson(selectedStorage.getData(), SmartThingsDeviceData.class);
                        if(data != null
                                && org.apache.commons.lang3.StringUtils.isNotEmpty(data.getAndroidUrl())) {
                            openApp(getActivity(), data.getAndroidUrl());
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    DebugLog.logError(TAG, e.getMessage());
                }
                break;

            case R.id.switch_section:
            case R.id.tvToggleSwitchSection:
                toggleSection(SmartThingsDeviceType.SWITCH.toString(), switchSectionContent, switchToggle);
                break;

            case R.id.tvSwitchOn:
                // The switch buttons send the selected switch's row id with "on" or "off".
                sendSwitchStatus(String.valueOf(selectedSwitch.getId()), "on");
                break;

            case R.id.tvSwitchOff:
                sendSwitchStatus(String.valueOf(selectedSwitch.getId()), "off");
                break;

            case R.id.btnSwitchDetail: {
                if (selectedSwitch != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, SwitchFragment.newInstance(selectedSwitch.getSmartThingsId()), SwitchFragment.class.toString());
                    transaction.addToBackStack(SwitchFragment.class.toString());
                    transaction.commit();
                }
            }
            break;

            case R.id.tv_section:
            case R.id.tvToggleTvSection:
                toggleSection(SmartThingsDeviceType.TV.toString(), tvSectionContent, tvToggle);
                break;

            case R.id.tvTvOn:
                // The TV buttons send the selected TV's row id with "on" or "off".
                sendTvStatus(String.valueOf(selectedTv.getId()), "on");
                break;

            case R.id.tvTvOff:
                sendTvStatus(String.valueOf(selectedTv.getId()), "off");
                break;

            case R.id.btnTvDetail: {
                if (selectedTv != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, TvFragment.newInstance(selectedTv.getSmartThingsId()), TvFragment.class.toString());
                    transaction.addToBackStack(TvFragment.class.toString());
                    transaction.commit();
                }
            }
            break;
        }
    }

    /**
     * Reads the arguments written by newInstance, gets the analytics instance used in onResume,
     * and shows the loading dialog before the first sync starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controlType = getArguments().getString("control");
        showSceneControl = getArguments().getBoolean("showSceneControl", false);
        analytics = FirebaseAnalytics.getInstance(getContext());
        //progress while loading
        showProgress(getString(R.string.loading));
        //sync services
        startSyncServices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TextView tvUnitNumber = getActivity().findViewById(R.id.tvUnitno);
        // The root starts INVISIBLE and becomes visible after the first device load.
        rootView = inflater.inflate(R.layout.fragment_smart_control, container, false);
        rootView.setVisibility(View.INVISIBLE);

        // The scene controls have their own inflated view that the host places in its bottom
        // sheet. The scene list, empty text and scene buttons are found there, not in rootView.
        sceneControlsView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scene_controls, null, false);
        callback.showBottomSheetContent(getString(R.string.scene_controls), sceneControlsView);

        sceneList = sceneControlsView.findViewById(R.id.lvScenes);
        emptySceneText = sceneControlsView.findViewById(R.id.tvEmpty);
        LinearLayoutManager gridLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        sceneList.setLayoutManager(gridLayoutManager);
        sceneAddButton = sceneControlsView.findViewById(R.id.btnSceneAdd);
        sceneAddButton.setOnClickListener(this);
        sceneHelpButton = sceneControlsView.findViewById(R.id.btnSceneHelp);
        sceneHelpButton.setOnClickListener(this);

        addButton = rootView.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
        helpButton = rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        maindoorSection = rootView.findViewById(R.id.maindoor_section);
        // The lock section stays hidden until updateLock handles a LOCK row.
        maindoorSection.setVisibility(View.GONE);
        maindoorSection.setOnClickListener(this);

        maindoorSectionContent = rootView.findViewById(R.id.maindoor_section_content);
        mainDoorProgress = rootView.findViewById(R.id.mainDoorProgress);
        mainDoorProgress.setOnClickListener(this);

        maindoorToggle = rootView.findViewById(R.id.tvToggleMainDoorSection);
        maindoorToggle.setOnClickListener(this);
        lockIcon = rootView.findViewById(R.id.icon_lock);
        lockStatusIcon = (ImageView) rootView.findViewById(R.id.ivLockStatus);
        lockButton = (TextView) rootView.findViewById(R.id.tvLock);
        lockButton.setOnClickListener(this);
        unlockButton = (TextView) rootView.findViewById(R.id.tvUnlock);
        unlockButton.setOnClickListener(this);
        doorDetailButton = rootView.findViewById(R.id.btnDoorDetail);
        doorDetailButton.setOnClickListener(this);

        // Anything other than a stored VISIBLE collapses the section, so a section opens expanded
        // only when the user last left it expanded; the same rule follows for each section below.
        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.LOCK.toString()) != View.VISIBLE) {
            // collapse lockToggle
            collapseSection(maindoorSectionContent, maindoorToggle);
        } else {
            //expand lockToggle
            expandSection(maindoorSectionContent, maindoorToggle);
        }

        airconSection = rootView.findViewById(R.id.aircon_section);
        // Aircon starts hidden and is shown by onLoadFinished only when aircon rows exist.
        airconSection.setVisibility(View.GONE);
        airconSection.setOnClickListener(this);
        airconSectionContent = rootView.findViewById(R.id.aircon_section_content);

        airconProgress = rootView.findViewById(R.id.airconProgress);
        airconProgress.setOnClickListener(this);
        airconToggle = rootView.findViewById(R.id.tvToggleAirconSection);
        airconToggle.setOnClickListener(this);
        airconIcon = rootView.findViewById(R.id.icon_aircon);
        airconStatusIcon = rootView.findViewById(R.id.ivAcStatus);
        airconTempText = rootView.findViewById(R.id.tvAcTemp);
        airconOnButton = rootView.findViewById(R.id.tvAcOn);
        airconOnButton.setOnClickListener(this);
        airconOffButton = rootView.findViewById(R.id.tvAcOff);
        airconOffButton.setOnClickListener(this);
        airconTempUpButton = rootView.findViewById(R.id.tvAcTempUp);
        airconTempUpButton.setOnClickListener(this);
        airconTempDownButton = rootView.findViewById(R.id.tvAcTempDown);
        airconTempDownButton.setOnClickListener(this);
        contactSensorDetailButton = rootView.findViewById(R.id.btnAirconDetail);
        contactSensorDetailButton.setOnClickListener(this);
        airconSpinner = rootView.findViewById(R.id.spAircon);
        // Starts empty; loads clear it and add the current devices.
        airconAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        airconSpinner.setAdapter(airconAdapter);
        airconSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.AIRCON.toString()) != View.VISIBLE) {
            // collapse airconToggle
            collapseSection(airconSectionContent, airconToggle);
        } else {
            //expand airconToggle
            expandSection(airconSectionContent, airconToggle);
        }

        lightSection = rootView.findViewById(R.id.light_section);
        lightSection.setOnClickListener(this);
        lightSectionContent = rootView.findViewById(R.id.light_section_content);

        lightProgress = rootView.findViewById(R.id.lightProgress);
        lightProgress.setOnClickListener(this);
        lightToggle = rootView.findViewById(R.id.tvToggleLightSection);
        lightToggle.setOnClickListener(this);
        lightIcon = rootView.findViewById(R.id.icon_light);
        lightStatusIcon = (ImageView) rootView.findViewById(R.id.ivLightStatus);
        lightOnButton = rootView.findViewById(R.id.tvLightOn);
        lightOnButton.setOnClickListener(this);
        lightOffButton = rootView.findViewById(R.id.tvLightOff);
        lightOffButton.setOnClickListener(this);

        lightDetailButton = rootView.findViewById(R.id.btnLightDetail);
        lightDetailButton.setOnClickListener(this);
        lightDropDownIcon = (ImageView) rootView.findViewById(R.id.ivLightDropDown);
        lightSpinner = (Spinner) rootView.findViewById(R.id.spLight);
        lightAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        lightSpinner.setAdapter(lightAdapter);
        lightSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.DIMMER_SWITCH.toString()) != View.VISIBLE) {
            // collapse lightToggle
            collapseSection(lightSectionContent, lightToggle);
        } else {
            //expand lightToggle
            expandSection(lightSectionContent, lightToggle);
        }

        brightnessSeekBar = rootView.findViewById(R.id.sbBrightness);
        brightnessSeekBar.setPadding(0, 0, 0, 0);
        // Only onStopTrackingTouch acts, so a drag sends one level request when the finger lifts,
        // not one per step.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the level for the light held in selectedAircon.
                sendLightCommand(String.valueOf(selectedAircon.getId()), null, null, seekBar.getProgress());
            }
        });


        heaterSection = rootView.findViewById(R.id.heater_section);
        heaterSection.setOnClickListener(this);
        heaterSectionContent = rootView.findViewById(R.id.heater_section_content);

        heaterProgress = rootView.findViewById(R.id.heaterProgress);
        heaterProgress.setOnClickListener(this);

        heaterToggle = rootView.findViewById(R.id.tvToggleHeaterSection);
        heaterToggle.setOnClickListener(this);
        heaterIcon = rootView.findViewById(R.id.icon_heater);
        heaterStatusIcon = (ImageView) rootView.findViewById(R.id.ivHeaterStatus);
        heaterOnButton = rootView.findViewById(R.id.tvHeaterOn);
        heaterOnButton.setOnClickListener(this);
        heaterOffButton = rootView.findViewById(R.id.tvHeaterOff);
        heaterOffButton.setOnClickListener(this);

        speakerDetailButton = rootView.findViewById(R.id.btnHeaterDetail);
        speakerDetailButton.setOnClickListener(this);
        heaterSpinner = (Spinner) rootView.findViewById(R.id.spHeater);
        heaterAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        heaterSpinner.setAdapter(heaterAdapter);
        heaterSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString()) != View.VISIBLE) {
            // collapse heaterToggle
            collapseSection(heaterSectionContent, heaterToggle);
        } else {
            //expand heaterToggle
            expandSection(heaterSectionContent, heaterToggle);
        }

        blindsSection = rootView.findViewById(R.id.blind_section);
        blindsSection.setOnClickListener(this);
        blindsSectionContent = rootView.findViewById(R.id.blind_section_content);

        blindsProgress = rootView.findViewById(R.id.blindProgress);
        blindsProgress.setOnClickListener(this);
        blindsToggle = rootView.findViewById(R.id.tvToggleBlindSection);
        blindsToggle.setOnClickListener(this);
        blindsIcon = rootView.findViewById(R.id.icon_blind);
        blindsStatusIcon = (ImageView) rootView.findViewById(R.id.ivBlindStatus);
        blindsOnButtonText = rootView.findViewById(R.id.tvBlindOn);
        blindsOnButtonText.setOnClickListener(this);
        blindsOffButton = rootView.findViewById(R.id.tvBlindOff);
        blindsOffButton.setOnClickListener(this);
        lightOnButtonText = rootView.findViewById(R.id.btnBlindDetail);
        lightOnButtonText.setOnClickListener(this);
        blindsSpinner = (Spinner) rootView.findViewById(R.id.spBlind);
        blindsAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        blindsSpinner.setAdapter(blindsAdapter);
        blindsSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.BLINDS.toString()) != View.VISIBLE) {
            // collapse blindsToggle
            collapseSection(blindsSectionContent, blindsToggle);
        } else {
            //expand blindsToggle
            expandSection(blindsSectionContent, blindsToggle);
        }

        speakerSection = rootView.findViewById(R.id.speaker_section);
        speakerSection.setOnClickListener(this);
        speakerSectionContent = rootView.findViewById(R.id.speaker_section_content);
        speakerProgress = rootView.findViewById(R.id.speakerProgress);
        speakerProgress.setOnClickListener(this);
        speakerToggle = rootView.findViewById(R.id.tvToggleSpeakerSection);
        speakerToggle.setOnClickListener(this);
        speakerIcon = rootView.findViewById(R.id.icon_speaker);
        speakerStatusIcon = (ImageView) rootView.findViewById(R.id.ivSpeakerStatus);
        speakerOnButton = rootView.findViewById(R.id.tvSpeakerOn);
        speakerOnButton.setOnClickListener(this);
        speakerOffButton = rootView.findViewById(R.id.tvSpeakerOff);
        speakerOffButton.setOnClickListener(this);
        speakerDetailButton1 = rootView.findViewById(R.id.btnSpeakerDetail);
        speakerDetailButton1.setOnClickListener(this);
        speakerDropDownIcon = (ImageView) rootView.findViewById(R.id.ivSpeakerDropDown);
        speakerSpinner = (Spinner) rootView.findViewById(R.id.spSpeaker);
        speakerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        speakerSpinner.setAdapter(speakerAdapter);
        speakerSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString()) != View.VISIBLE) {
            // collapse speakerToggle
            collapseSection(speakerSectionContent, speakerToggle);
        } else {
            //expand speakerToggle
            expandSection(speakerSectionContent, speakerToggle);
        }

        volumeSeekBar = rootView.findViewById(R.id.sbVolume);
        volumeSeekBar.setPadding(0, 0, 0, 0);
        // As with brightness, one volume request is sent on release for the selected speaker.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendSpeakerCommand(String.valueOf(selectedSpeaker.getId()), null, seekBar.getProgress());
            }
        });

        tvSection = rootView.findViewById(R.id.tv_section);
        tvSection.setOnClickListener(this);
        tvSectionContent = rootView.findViewById(R.id.tv_section_content);

        tvProgress = rootView.findViewById(R.id.tvProgress);
        tvProgress.setOnClickListener(this);
        tvToggle = rootView.findViewById(R.id.tvToggleTvSection);
        tvToggle.setOnClickListener(this);
        tvIcon = rootView.findViewById(R.id.icon_tv);
        tvStatusIcon = (ImageView) rootView.findViewById(R.id.ivTvStatus);
        tvOnButton = rootView.findViewById(R.id.tvTvOn);
        tvOnButton.setOnClickListener(this);
        tvOffButton = rootView.findViewById(R.id.tvTvOff);
        tvOffButton.setOnClickListener(this);

        tvDetailButton = rootView.findViewById(R.id.btnTvDetail);
        tvDetailButton.setOnClickListener(this);
        tvDropDownIcon = (ImageView) rootView.findViewById(R.id.ivTvDropDown);
        tvSpinner = (Spinner) rootView.findViewById(R.id.spTv);
        tvAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        tvSpinner.setAdapter(tvAdapter);
        tvSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.TV.toString()) != View.VISIBLE) {
            // collapse tvToggle
            collapseSection(tvSectionContent, tvToggle);
        } else {
            //expand tvToggle
            expandSection(tvSectionContent, tvToggle);
        }


        contactSensorSection = rootView.findViewById(R.id.contact_sensor_section);
        contactSensorSection.setOnClickListener(this);
        contactSensorSectionContent = rootView.findViewById(R.id.contact_sensor_section_content);

        contactSensorProgress = rootView.findViewById(R.id.contactSensorProgress);
        contactSensorProgress.setOnClickListener(this);
        contactSensorToggle = rootView.findViewById(R.id.tvToggleContactSensorSection);
        contactSensorToggle.setOnClickListener(this);
        ImageView contactSensorIcon = rootView.findViewById(R.id.icon_contact_sensor);
        contactSensorStatusIcon = (ImageView) rootView.findViewById(R.id.ivContactSensorStatus);
        contactSensorStatusText = (TextView) rootView.findViewById(R.id.tvContactSensorStatus);
        contactSensorAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        contactSensorDropDownIcon = (ImageView) rootView.findViewById(R.id.ivContactSensorDropDown);
        contactSensorSpinner = (Spinner) rootView.findViewById(R.id.spContactSensor);
        contactSensorSpinner.setAdapter(contactSensorAdapter);
        contactSensorSpinner.setOnItemSelectedListener(this);
        contactSensorDetailButton1 = rootView.findViewById(R.id.btnContactSensorDetail);
        contactSensorDetailButton1.setOnClickListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString()) != View.VISIBLE) {
            // collapse contactSensorToggle
            collapseSection(contactSensorSectionContent, contactSensorToggle);
        } else {
            //expand contactSensorToggle
            expandSection(contactSensorSectionContent, contactSensorToggle);
        }

        motionSensorSection = rootView.findViewById(R.id.motion_sensor_section);
        motionSensorSection.setOnClickListener(this);
        motionSensorSectionContent = rootView.findViewById(R.id.motion_sensor_section_content);

        motionSensorProgress = rootView.findViewById(R.id.motionSensorProgress);
        motionSensorProgress.setOnClickListener(this);
        motionSensorToggle = rootView.findViewById(R.id.tvToggleMotionSensorSection);
        motionSensorToggle.setOnClickListener(this);
        ImageView motionSensorIcon = rootView.findViewById(R.id.icon_motion_sensor);
        // The field motionSensorIcon is given the status image view, while the local variable
        // above holds the section icon.
        this.motionSensorIcon = (ImageView) rootView.findViewById(R.id.ivMotionSensorStatus);
        motionSensorStatusText = (TextView) rootView.findViewById(R.id.tvMotionSensorStatus);
        motionSensorAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        motionSensorDropDownIcon = (ImageView) rootView.findViewById(R.id.ivMotionSensorDropDown);
        motionSensorSpinner = (Spinner) rootView.findViewById(R.id.spMotionSensor);
        motionSensorSpinner.setAdapter(motionSensorAdapter);
        motionSensorSpinner.setOnItemSelectedListener(this);
        motionSensorDetailButton = rootView.findViewById(R.id.btnMotionSensorDetail);
        motionSensorDetailButton.setOnClickListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString()) != View.VISIBLE) {
            // collapse motionSensorToggle
            collapseSection(motionSensorSectionContent, motionSensorToggle);
        } else {
            //expand motionSensorToggle
            expandSection(motionSensorSectionContent, motionSensorToggle);
        }

        cameraSection = rootView.findViewById(R.id.camera_section);
        cameraSection.setOnClickListener(this);
        cameraSectionContent = rootView.findViewById(R.id.camera_section_content);
        cameraProgress = rootView.findViewById(R.id.cameraProgress);
        cameraProgress.setOnClickListener(this);
        cameraToggle = rootView.findViewById(R.id.tvToggleCameraSection);
        cameraToggle.setOnClickListener(this);
        ImageView cameraIcon = rootView.findViewById(R.id.icon_camera);
        cameraStatusIcon = (ImageView) rootView.findViewById(R.id.ivCameraStatus);
        cameraAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        cameraDropDownIcon = (ImageView) rootView.findViewById(R.id.ivCameraDropDown);
        cameraSpinner = (Spinner) rootView.findViewById(R.id.spCamera);
        cameraSpinner.setAdapter(cameraAdapter);
        cameraSpinner.setOnItemSelectedListener(this);
        cameraDetailButton = rootView.findViewById(R.id.btnCameraDetail);
        cameraDetailButton.setOnClickListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.CAMERA.toString()) != View.VISIBLE) {
            // collapse cameraToggle
            collapseSection(cameraSectionContent, cameraToggle);
        } else {
            //expand cameraToggle
            expandSection(cameraSectionContent, cameraToggle);
        }

        storageSection = rootView.findViewById(R.id.storage_section);
        storageSection.setOnClickListener(this);
        storageSectionContent = rootView.findViewById(R.id.storage_section_content);
        storageProgress = rootView.findViewById(R.id.storageProgress);
        storageProgress.setOnClickListener(this);
        storageToggle = rootView.findViewById(R.id.tvToggleStorageSection);
        storageToggle.setOnClickListener(this);
        ImageView storageIcon = rootView.findViewById(R.id.icon_storage);
        storageStatusIcon = (ImageView) rootView.findViewById(R.id.ivStorageStatus);
        storageAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        storageDropDownIcon = (ImageView) rootView.findViewById(R.id.ivStorageDropDown);
        storageSpinner = (Spinner) rootView.findViewById(R.id.spStorage);
        storageSpinner.setAdapter(storageAdapter);
        storageSpinner.setOnItemSelectedListener(this);
        storageDetailButton = rootView.findViewById(R.id.btnStorageDetail);
        storageDetailButton.setOnClickListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.STORAGE.toString()) != View.VISIBLE) {
            // collapse storageToggle
            collapseSection(storageSectionContent, storageToggle);
        } else {
            //expand storageToggle
            expandSection(storageSectionContent, storageToggle);
        }


        switchSection = rootView.findViewById(R.id.switch_section);
        switchSection.setOnClickListener(this);
        switchSectionContent = rootView.findViewById(R.id.switch_section_content);

        switchProgress = rootView.findViewById(R.id.switchProgress);
        switchProgress.setOnClickListener(this);

        switchToggle = rootView.findViewById(R.id.tvToggleSwitchSection);
        switchToggle.setOnClickListener(this);
        switchIcon = rootView.findViewById(R.id.icon_switch);
        switchStatusIcon = (ImageView) rootView.findViewById(R.id.ivSwitchStatus);
        switchOnButtonText = rootView.findViewById(R.id.tvSwitchOn);
        switchOnButtonText.setOnClickListener(this);
        switchOffButtonText = rootView.findViewById(R.id.tvSwitchOff);
        switchOffButtonText.setOnClickListener(this);

        switchDetailButton = rootView.findViewById(R.id.btnSwitchDetail);
        switchDetailButton.setOnClickListener(this);
        ImageView switchDropDownIcon = rootView.findViewById(R.id.ivSwitchDropDown);
        switchSpinner = (Spinner) rootView.findViewById(R.id.spSwitch);
        switchAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        switchSpinner.setAdapter(switchAdapter);
        switchSpinner.setOnItemSelectedListener(this);

        if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.SWITCH.toString()) != View.VISIBLE) {
            // collapse switchToggle
            collapseSection(switchSectionContent, switchToggle);
        } else {
            //expand switchToggle
            expandSection(switchSectionContent, switchToggle);
        }

        // The sections are hidden or filled later by onLoadFinished; here they only have
        // listeners, adapters and their saved collapse state.
        return rootView;
    }

    /**
     * Routes a user's spinner choice to the matching refresh method. Other spinner ids are
     * ignored, and programmatic selections are made with the listener detached.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getId()) {
            case R.id.spAircon:
                refreshAircon();
                break;

            case R.id.spLight:
                refreshLight();
                break;

            case R.id.spHeater:
                refreshHeater();
                break;

            case R.id.spBlind:
                refreshBlinds();
                break;

            case R.id.spSpeaker:
                refreshSpeaker();
                break;

            case R.id.spContactSensor:
                refreshContactSensor();
                break;

            case R.id.spMotionSensor:
                refreshMotionSensor();
                break;

            case R.id.spCamera:
                refreshCamera();
                break;

            case R.id.spStorage:
                refreshStorage();
                break;

            case R.id.spSwitch:
                refreshSwitch();
                break;


            case R.id.spTv:
                refreshTv();
                break;
        }
    }

    /**
     * Nothing to do; the sections keep showing the last selected device.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Clears pending delayed runnables and message 100 so none of them run after pause. It also
     * unregisters the receiver from both actions and hides the bottom sheet. Finally it
     * unsubscribes from live device records.
     */
    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logDebug(TAG, "onPause");
        handler.removeCallbacksAndMessages(null);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.syncResultReceiver);

        callback.setBottomSheetVisible(false, false);

        callback.unsubscribe(subscription);
    }

    /**
     * Sets the header from the current lists, which are still null on the first resume. The
     * receiver is registered before the syncs start, so their result broadcasts are not missed.
     * Then it shows loading, logs the screen, subscribes to live device records and asks for
     * permissions.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug(TAG, "onResume");

        updateHeader();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncResultReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncResultReceiver,
                new IntentFilter("net.torlevia.keppelapp.SmartThingsSceneSyncServcie.RESULT"));

        //progress while loading
        showProgress(getString(R.string.loading));
        //sync services
        startSyncServices();
        analytics.setCurrentScreen(getActivity(), getString(R.string.menu_smart_controls),
                SmartControlFragment.class.getSimpleName());

        subscribeDevices();
        requestPermissions();
    }

    /**
     * Shows a toast naming the permissions, then opens this app's system settings page in a new
     * task.
     */
    public void showPermissionSettings(){

        Toast.makeText(getContext(), "Please allow the application to access your location, read phone state and contacts and write external storage.", Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Broadcast receiver for sync results
     */
    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing resultCode extra defaults to the FAILURE code. The code is only logged,
            // and the matching loader is restarted whatever the result.
            int resultCode = intent.getIntExtra("resultCode",
                    AppEnums.ResponseCode.FAILURE.getCode());
            DebugLog.logDebug(TAG, "on receive - " + intent.getAction() + " : " + resultCode);

            if (intent.getAction().equals("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT")) {

                // Device sync results reload the device sections, and scene sync results reload
                // the scene list.
                restartLoader(500);

            } else if (intent.getAction().equals("net.torlevia.keppelapp.SmartThingsSceneSyncServcie.RESULT")) {

                restartLoader(400);
            }
        }
    };

    /**
     * Ignored while detached. Otherwise the loader runs a fresh query and onLoadFinished rebuilds
     * the sections from it.
     */
    public void restartLoader(int loaderId) {
        if (getActivity() == null)
            return;

        getLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * Each live record is a device JSON body. It is parsed, given its _id like sendDeviceUpdate's
     * response, and inserted into the device table while the fragment is attached.
     */
    @Override
    public void onRecord(Map<String, String> headers, String body) {
        DebugLog.logDebug(TAG, "onMessage : " + body);
        Gson gson = new GsonBuilder()
                .create();
        SmartThingsDevice smartThingsDevice = gson.fromJson(body, SmartThingsDevice.class);
        smartThingsDevice.set_id(smartThingsDevice.getId());

        SmartThingsDeviceData data = gson.fromJson(smartThingsDevice.getData(), SmartThingsDeviceData.class);
        DebugLog.logDebug(TAG, data.getDeviceType() + " " + data.getStatus());

        if (getActivity() != null) {
            getActivity().getContentResolver().insert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
                    CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(smartThingsDevice));
        }

    }

    /**
     * Launches the named package if it is installed. Otherwise it opens the store details page for
     * that package name with a view intent. If nothing handles that intent, startActivity throws
     * ActivityNotFoundException, which the camera and storage click cases catch.
     */
    public void openApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        DebugLog.logDebug(TAG, "packageName : " + packageName  + " " + launchIntent);
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }

    /**
     * Keeps the host as callback; a host that does not implement FragmentCallback fails here with
     * a message naming it.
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

    /**
     * Set in onCreate and used in onResume to record the screen name.
     */
    private FirebaseAnalytics analytics;

    /**
     * Without a profile nothing is subscribed. The topic path holds the unit id, e.g. unit 42
     * gives "/topic/condo-units/42/devices". The request object is built once and subscribed again
     * on every resume, with this fragment receiving records through onRecord.
     */
    public void subscribeDevices() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        if (userProfile != null) {
            if (subscription == null) {
                subscription = new PendingRequest("sub-ALL",
                        MessageFormat.format("/topic/condo-units/{0}/devices", String.valueOf(userProfile.getUnit().getId())), this);
            }

            callback.subscribe(this.subscription);
        }
    }

    /**
     * Static, holding the fragment only through a WeakReference, so queued messages do not keep a
     * finished fragment reachable. Messages are handled only while the fragment exists, has an
     * activity and is added.
     */
    static class SmartControlHandler extends Handler {

        private final WeakReference<SmartControlFragment> reference;

        SmartControlHandler(SmartControlFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SmartControlFragment fragment = reference.get();
            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {

                switch (msg.what) {
                    // Message 100 leaves the screen by popping the back stack and then opens the
                    // portal page through the host.
                    case 100:
                        fragment.getFragmentManager().popBackStack();
                        fragment.callback.openSmartLives("https://www.residence-portal.example/portal/front/serving-requests/add");
                        break;

                    // Message 200 starts both sync services again.
                    case 200: {
                        fragment.startSyncServices();
                    }
                    break;
                }
            }
        }
    }
}
