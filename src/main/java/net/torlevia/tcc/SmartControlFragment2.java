/*
 * Shows a unit's smart devices in one section per device type, with on/off, level and temperature
 * controls, plus a bottom sheet that lists scenes the user can run. Data moves in a loop:
 * syncDevices starts the device and scene sync services, their RESULT broadcasts reach
 * resultReceiver, and that restarts a cursor loader. onLoadFinished then sorts the rows into
 * per-type lists and hands each list to its populate method, which restores the saved selection
 * and calls the matching update method to draw status. Each command goes through a send...Command
 * method into sendDeviceUpdate, and a successful response is written back into the device table,
 * as is each live record that onRecord receives. The host activity must implement
 * FragmentCallback, because onAttach casts it there and every later callback uses it.
 */
package net.torlevia.tcc;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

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
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

/**
 * The class is its own click, spinner, loader and live-record listener, so one onClick and one
 * onItemSelected switch on view ids to route every control on both the main view and the scene
 * sheet.
 */
public class SmartControlFragment2 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemSelectedListener, RecordListener {
	
	/**
	 * Loader ids passed to restartLoader and switched on in onCreateLoader and onLoadFinished; the
	 * two must stay distinct.
	 */
	private static final int 			DEVICE_LOADER = 300;
	private static final int 			SCENE_LOADER = 400;
	/**
	 * What-codes for ControlHandler messages: NO_DEVICE pops this screen and opens the service
	 * request page, and REFRESH_DEVICES reruns syncDevices.
	 */
	private static final int			NO_DEVICE = 100;
	private static final int 			REFRESH_DEVICES = 200;
	
	/**
	 * Log tag for every DebugLog call in this class, taken from the fully qualified class name.
	 */
	public static final String 			CLASS_TAG = SmartControlFragment2.class.getName();
	
	/**
	 * The scene list and its empty text live in sceneControlsView, not in rootView, and are found
	 * there in onCreateView.
	 */
	TextView							emptySceneText;
	RecyclerView						sceneList;
	SceneAdapter						sceneAdapter;
	RelativeLayout 						lockSection;
	Spinner 							lockSpinner;
	RelativeLayout 						airconSection;
	Spinner 							airconSpinner;
	RelativeLayout 						lightSection;
	Spinner 							lightSpinner;
	RelativeLayout 						heaterSection;
	Spinner 							heaterSpinner;
	RelativeLayout 						blindSection;
	Spinner 							blindSpinner;
	RelativeLayout 						speakerSection;
	Spinner 							speakerSpinner;
	RelativeLayout 						tvSection;
	Spinner 							tvSpinner;
	RelativeLayout 						contactSensorSection;
	RelativeLayout 						motionSensorSection;
	RelativeLayout 						cameraSection;
	RelativeLayout 						storageSection;
	RelativeLayout 						switchSection;
	
	LinearLayout 						airconProgress;
	TextView 							airconTempText;
	TextView 							airconOnButton;
	TextView 							airconOffButton;
	TextView 							airconTempUpButton;
	TextView 							airconTempDownButton;
	TextView 							airconDetailButton;
	
	LinearLayout 						contactSensorProgress;
	TextView 							contactSensorStatusText;
	Spinner 							contactSensorSpinner;
	TextView 							contactSensorDetailButton;
	
	LinearLayout 						motionSensorProgress;
	TextView 							motionSensorStatusText;
	Spinner 							motionSensorSpinner;
	TextView 							motionSensorDetailButton;
	
	LinearLayout 						cameraProgress;
	Spinner		 						cameraSpinner;
	TextView 							cameraDetailButton;
	
	LinearLayout 						storageProgress;
	Spinner 							storageSpinner;
	TextView 							storageDetailButton;
	
	LinearLayout 						lockProgress;
	TextView 							lockButton;
	TextView 							unlockButton;
	TextView 							doorDetailButton;
	
	LinearLayout 						speakerProgress;
	TextView 							speakerOnButton;
	TextView 							speakerOffButton;
	TextView 							speakerDetailButton;
	SeekBar 							volumeSeekBar;
	
	LinearLayout 						switchProgress;
	TextView 							switchOnButton;
	TextView 							switchOffButton;
	TextView 							switchDetailButton;
	Spinner 							switchSpinner;
	
	LinearLayout 						heaterProgress;
	TextView 							heaterOnButton;
	TextView 							heaterOffButton;
	TextView 							heaterDetailButton;
	
	LinearLayout 						blindProgress;
	TextView 							blindOnButton;
	TextView 							blindOffButton;
	TextView 							blindDetailButton;
	
	LinearLayout 						tvProgress;
	TextView 							tvOnButton;
	TextView 							tvOffButton;
	TextView 							tvDetailButton;
	
	LinearLayout 						lightProgress;
	TextView 							lightOnButton;
	TextView 							lightOffButton;
	TextView 							lightDetailButton;
	SeekBar 							brightnessSeekBar;
	
	/**
	 * The device each section currently shows. Populate and update methods set these from the
	 * spinner state, and the click handlers read their ids to build commands and to open detail
	 * screens.
	 */
	SmartThingsDevice					selectedLock;
	/**
	 * The aircon section holds parsed data objects, not device rows. Its id is the remembered
	 * selection key, and its device id is kept on airconStatusIcon's tag for commands.
	 */
	SmartThingsDeviceData 				selectedAircon;
	SmartThingsDevice 					selectedContactSensor;
	SmartThingsDevice 					selectedMotionSensor;
	SmartThingsDevice 					selectedCamera;
	SmartThingsDevice 					selectedStorage;
	SmartThingsDevice 					selectedSwitch;
	SmartThingsDevice 					selectedHeater;
	SmartThingsDevice 					selectedBlind;
	SmartThingsDevice 					selectedTv;
	SmartThingsDevice 					selectedLight;
	SmartThingsDevice 					selectedSpeaker;
	
	/**
	 * Covers the temperature controls while the selected aircon is off and is hidden while it is
	 * on; updateAircon switches it.
	 */
	RelativeLayout 						airconTempCover;
	/**
	 * One adapter per spinner. Each starts empty in onCreateView, is refilled by the section's
	 * populate step on every device load, and is cleared in onLoaderReset.
	 */
	ArrayAdapter 						lockAdapter;
	ArrayAdapter 						airconAdapter;
	ArrayAdapter 						contactSensorAdapter;
	ArrayAdapter 						motionSensorAdapter;
	ArrayAdapter 						cameraAdapter;
	ArrayAdapter 						storageAdapter;
	ArrayAdapter 						switchAdapter;
	ArrayAdapter 						heaterAdapter;
	ArrayAdapter						blindAdapter;
	ArrayAdapter						tvAdapter;
	ArrayAdapter						speakerAdapter;
	ArrayAdapter 						lightAdapter;
	
	LinearLayout 						lockContent;
	ImageView 							lockIcon;
	ImageView 							lockStatusIcon;
	ImageView 							lockDropDownIcon;
	
	LinearLayout 						airconContent;
	ImageView 							airconIcon;
	ImageView 							airconStatusIcon;
	
	LinearLayout 						lightContent;
	ImageView 							lightIcon;
	ImageView 							lightStatusIcon;
	ImageView 							lightDropDownIcon;
	
	LinearLayout 						heaterContent;
	ImageView 							heaterIcon;
	ImageView 							heaterStatusIcon;
	
	LinearLayout 						blindContent;
	ImageView 							blindIcon;
	ImageView 							blindStatusIcon;
	
	LinearLayout 						speakerContent;
	ImageView 							speakerIcon;
	ImageView 							speakerStatusIcon;
	ImageView 							speakerDropDownIcon;
	
	LinearLayout 						tvContent;
	ImageView 							tvIcon;
	ImageView 							tvStatusIcon;
	ImageView 							tvDropDownIcon;
	
	LinearLayout 						contactSensorContent;
	
	LinearLayout 						motionSensorContent;
	ImageView 							motionSensorStatusIcon;
	ImageView 							contactSensorStatusIcon;
	ImageView 							motionSensorDropDownIcon;
	ImageView 							contactSensorDropDownIcon;
	
	LinearLayout 						cameraContent;
	ImageView 							cameraStatusIcon;
	ImageView 							cameraDropDownIcon;
	
	LinearLayout 						storageContent;
	ImageView 							storageStatusIcon;
	ImageView 							storageDropDownIcon;
	
	LinearLayout 						switchContent;
	ImageView 							switchIcon;
	ImageView 							switchStatusIcon;
	
	/**
	 * Per-type buckets filled in onLoadFinished. They stay null until the first device load, and
	 * initDeviceLists replaces all of them on each load so rows from an earlier cursor are not
	 * kept.
	 */
	List<SmartThingsDevice> 			lockList;
	List<SmartThingsDeviceData> 		airconList;
	List<SmartThingsDevice> 			lightList;
	List<SmartThingsDevice> 			heaterList;
	List<SmartThingsDevice> 			blindList;
	List<SmartThingsDevice> 			speakerList;
	List<SmartThingsDevice> 			contactSensorList;
	List<SmartThingsDevice> 			motionSensorList;
	List<SmartThingsDevice> 			cameraList;
	List<SmartThingsDevice> 			storageList;
	List<SmartThingsDevice> 			switchList;
	List<SmartThingsDevice> 			tvList;
	
	/**
	 * rootView is the main device screen; sceneControlsView is a separate inflated view that the
	 * host shows in its bottom sheet.
	 */
	View								rootView;
	View								sceneControlsView;
	TextView 							helpButton;
	TextView 							addButton;
	TextView 							sceneHelpButton;
	
	TextView 							blindToggle;
	TextView 							lightToggle;
	TextView 							lockToggle;
	TextView 							cameraToggle;
	TextView 							heaterToggle;
	TextView 							tvToggle;
	TextView 							storageToggle;
	TextView 							contactSensorToggle;
	TextView 							motionSensorToggle;
	TextView 							airconToggle;
	TextView 							switchToggle;
	TextView 							speakerToggle;
	TextView 					        sceneAddButtonView;
	
	/**
	 * Retrofit service used for scene runs and device updates; both calls are enqueued and answer
	 * on callbacks.
	 */
	APIService							apiService;
	
	/**
	 * At most one dialog is kept, because showProgress dismisses any previous dialog before it
	 * creates a new one.
	 */
	ProgressDialog						progressDialog;
	/**
	 * The host activity, set in onAttach. It supplies titles, the bottom sheet, navigation,
	 * alerts, analytics events, help pages and the live subscription.
	 */
	FragmentCallback					fragmentCallback;
	
	/**
	 * Comes from the "control" argument. When blank, every section is filled; otherwise only the
	 * section whose type name matches ignoring case is filled, and camera or storage screens may
	 * redirect or scroll.
	 */
	String								controlType;
	boolean								sceneControlEnabled;
	
	/**
	 * Runs the delayed response runnables and the NO_DEVICE and REFRESH_DEVICES messages on the
	 * thread that created the fragment.
	 */
	ControlHandler						handler;
	/**
	 * Created by the first subscribeDevices call that finds a profile and reused afterwards, so
	 * subscribe in onResume and unsubscribe in onPause get the same object.
	 */
	private PendingRequest subscription;
	
	/**
	 * The fragment keeps a public no-argument constructor; its arguments arrive through
	 * newInstance. The API service and the handler are made here, so they exist before any
	 * lifecycle callback runs.
	 */
	public SmartControlFragment2() {
		this.apiService = ApiClient.create(APIService.class);
		handler = new ControlHandler(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tvUnitNo = (TextView) getActivity().findViewById(R.id.tvUnitno);

		// Inflated without attaching; the fragment manager adds the returned view to container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_smart_control2, container, false);
		// This title is replaced by refreshHeader, which onResume calls after this view exists.
		fragmentCallback.setTitle("scence");
		// The scene controls are inflated with no parent and handed to the host's bottom sheet, so
		// their views are looked up on sceneControlsView rather than rootView.
		sceneControlsView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scene_controls, null, false);
		fragmentCallback.showBottomSheetContent(getString(R.string.scene_controls), sceneControlsView);
		fragmentCallback.setHeaderImage(R.drawable.headerimage_smartcontrols);
		
		sceneList = (RecyclerView) sceneControlsView.findViewById(R.id.lvScenes);
		emptySceneText = (TextView) sceneControlsView.findViewById(R.id.tvEmpty);
		// A vertical list with the newest adapter set in onLoadFinished for SCENE_LOADER.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false);
		sceneList.setLayoutManager(linearLayoutManager);
		sceneAddButtonView = (TextView) sceneControlsView.findViewById(R.id.btnSceneAdd);
		sceneAddButtonView.setOnClickListener(this);
		sceneHelpButton = (TextView) sceneControlsView.findViewById(R.id.btnSceneHelp);
		sceneHelpButton.setOnClickListener(this);

		addButton = (TextView) rootView.findViewById(R.id.btnAdd);
		addButton.setOnClickListener(this);
		helpButton = (TextView) rootView.findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(this);
		
		// The lock section starts hidden and is only shown by populateLocks or updateLock.
		// Sections other than lock and aircon keep their layout visibility until their populate
		// method runs.
		lockSection = (RelativeLayout) rootView.findViewById(R.id.maindoor_section);
		lockSection.setVisibility(View.GONE);
		lockSection.setOnClickListener(this);
		lockContent = (LinearLayout) rootView.findViewById(R.id.maindoor_section_content);
		lockSpinner = (Spinner) rootView.findViewById(R.id.spLocks);
		lockDropDownIcon = (ImageView) rootView.findViewById(R.id.ivLockDropDown);
		lockProgress = (LinearLayout) rootView.findViewById(R.id.mainDoorProgress);
		// Giving the progress view a listener makes it clickable, so it takes the touches that
		// land on it; onClick has no case for its id and does nothing with them.
		lockProgress.setOnClickListener(this);
		lockToggle = (TextView) rootView.findViewById(R.id.tvToggleMainDoorSection);
		lockToggle.setOnClickListener(this);
		lockIcon = (ImageView) rootView.findViewById(R.id.icon_lock);
		lockStatusIcon = (ImageView) rootView.findViewById(R.id.ivLockStatus);
		lockButton = (TextView) rootView.findViewById(R.id.tvLock);
		lockButton.setOnClickListener(this);
		unlockButton = (TextView) rootView.findViewById(R.id.tvUnlock);
		unlockButton.setOnClickListener(this);
		doorDetailButton = (TextView) rootView.findViewById(R.id.btnDoorDetail);
		doorDetailButton.setOnClickListener(this);
		
		// Starts empty; populateLocks fills it after each device load, and the same adapter stays
		// bound to the spinner for the view's lifetime.
		lockAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		lockSpinner.setAdapter(lockAdapter);
		// Spinner changes reach onItemSelected, which calls updateLock for this spinner's id.
		lockSpinner.setOnItemSelectedListener(this);
		
		// Restores the expanded state that toggleSection saved under the LOCK type name. Any
		// stored value other than View.VISIBLE collapses the section.
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.LOCK.toString()) == View.VISIBLE) {
			expandSection(lockContent, lockToggle);
		}
		else {
			collapseSection(lockContent, lockToggle);
		}
		
		// The aircon section also starts hidden and is shown only by the aircon branch of
		// onLoadFinished when airconList is not empty.
		airconSection = (RelativeLayout) rootView.findViewById(R.id.aircon_section);
		airconSection.setVisibility(View.GONE);
		airconSection.setOnClickListener(this);
		airconContent = (LinearLayout) rootView.findViewById(R.id.aircon_section_content);
		airconProgress = (LinearLayout) rootView.findViewById(R.id.airconProgress);
		airconProgress.setOnClickListener(this);
		airconToggle = (TextView) rootView.findViewById(R.id.tvToggleAirconSection);
		airconToggle.setOnClickListener(this);
		airconIcon = (ImageView) rootView.findViewById(R.id.icon_aircon);
		airconStatusIcon = (ImageView) rootView.findViewById(R.id.ivAcStatus);
		airconTempText = (TextView) rootView.findViewById(R.id.tvAcTemp);
		airconOnButton = (TextView) rootView.findViewById(R.id.tvAcOn);
		airconOnButton.setOnClickListener(this);
		airconOffButton = (TextView) rootView.findViewById(R.id.tvAcOff);
		airconOffButton.setOnClickListener(this);
		airconTempUpButton = (TextView) rootView.findViewById(R.id.tvAcTempUp);
		airconTempUpButton.setOnClickListener(this);
		airconTempDownButton = (TextView) rootView.findViewById(R.id.tvAcTempDown);
		airconTempDownButton.setOnClickListener(this);
		airconDetailButton = (TextView) rootView.findViewById(R.id.btnAirconDetail);
		airconDetailButton.setOnClickListener(this);
		airconSpinner = (Spinner) rootView.findViewById(R.id.spAircon);
		
		// Holds SmartThingsDeviceData entries, unlike the other adapters, which hold device rows.
		airconAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList());
		airconSpinner.setAdapter(airconAdapter);
		airconSpinner.setOnItemSelectedListener(this);
		
		// Expanded state is keyed by the AIRCON type name, the same key toggleSection uses for
		// this section.
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.AIRCON.toString()) == View.VISIBLE) {
			expandSection(airconContent, airconToggle);
		}
		else {
			collapseSection(airconContent, airconToggle);
		}
		
		// The light section uses DIMMER_SWITCH as its key for the expanded state, but
		// COLOR_CONTROL for its remembered device and for the controlType filter.
		lightSection = (RelativeLayout) rootView.findViewById(R.id.light_section);
		lightSection.setOnClickListener(this);
		lightContent = (LinearLayout) rootView.findViewById(R.id.light_section_content);
		lightProgress = (LinearLayout) rootView.findViewById(R.id.lightProgress);
		lightProgress.setOnClickListener(this);
		lightToggle = (TextView) rootView.findViewById(R.id.tvToggleLightSection);
		lightToggle.setOnClickListener(this);
		lightIcon = (ImageView) rootView.findViewById(R.id.icon_light);
		lightStatusIcon = (ImageView) rootView.findViewById(R.id.ivLightStatus);
		lightOnButton = (TextView) rootView.findViewById(R.id.tvLightOn);
		lightOnButton.setOnClickListener(this);
		lightOffButton = (TextView) rootView.findViewById(R.id.tvLightOff);
		lightOffButton.setOnClickListener(this);
		lightDetailButton = (TextView) rootView.findViewById(R.id.btnLightDetail);
		lightDetailButton.setOnClickListener(this);
		lightDropDownIcon  = (ImageView) rootView.findViewById(R.id.ivLightDropDown);
		lightSpinner = (Spinner) rootView.findViewById(R.id.spLight);
		
		lightAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		lightSpinner.setAdapter(lightAdapter);
		lightSpinner.setOnItemSelectedListener(this);
		brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.sbBrightness);
		// Removes the default padding around the bar so the track uses the whole width of its
		// container.
		brightnessSeekBar.setPadding(0,0,0,0);
		// Only the release of the thumb sends a command, so a drag makes one request with the
		// final level instead of one per step.
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends level only, with null status and color. For example, releasing at 70 sends
				// the data {"level":70}.
				sendLightCommand(String.valueOf(selectedLight.getId()), null, null, seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		// Any value other than View.VISIBLE under the DIMMER_SWITCH key keeps the light section
		// collapsed.
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.DIMMER_SWITCH.toString()) == View.VISIBLE) {
			expandSection(lightContent, lightToggle);
		}
		else {
			collapseSection(lightContent, lightToggle);
		}
		
		// Heater section setup: on/off buttons, a detail button and a spinner, with the expanded
		// state keyed by WATER_HEATER.
		heaterSection = (RelativeLayout) rootView.findViewById(R.id.heater_section);
		heaterSection.setOnClickListener(this);
		heaterContent = (LinearLayout) rootView.findViewById(R.id.heater_section_content);
		heaterProgress = (LinearLayout) rootView.findViewById(R.id.heaterProgress);
		heaterProgress.setOnClickListener(this);
		heaterToggle = (TextView) rootView.findViewById(R.id.tvToggleHeaterSection);
		heaterToggle.setOnClickListener(this);
		heaterIcon = (ImageView) rootView.findViewById(R.id.icon_heater);
		heaterStatusIcon = (ImageView) rootView.findViewById(R.id.ivHeaterStatus);
		heaterOnButton = (TextView) rootView.findViewById(R.id.tvHeaterOn);
		heaterOnButton.setOnClickListener(this);
		heaterOffButton = (TextView) rootView.findViewById(R.id.tvHeaterOff);
		heaterOffButton.setOnClickListener(this);
		heaterDetailButton = (TextView) rootView.findViewById(R.id.btnHeaterDetail);
		heaterDetailButton.setOnClickListener(this);
		heaterSpinner = (Spinner) rootView.findViewById(R.id.spHeater);
		
		heaterAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		heaterSpinner.setAdapter(heaterAdapter);
		heaterSpinner.setOnItemSelectedListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString()) == View.VISIBLE) {
			expandSection(heaterContent, heaterToggle);
		}
		else {
			collapseSection(heaterContent, heaterToggle);
		}
		
		// Blind section setup. Its on/off buttons send "on" and "off", which updateBlind draws as
		// curtain up and down.
		blindSection = (RelativeLayout) rootView.findViewById(R.id.blind_section);
		blindSection.setOnClickListener(this);
		blindContent = (LinearLayout) rootView.findViewById(R.id.blind_section_content);
		blindProgress = (LinearLayout) rootView.findViewById(R.id.blindProgress);
		blindProgress.setOnClickListener(this);
		blindToggle = (TextView) rootView.findViewById(R.id.tvToggleBlindSection);
		blindToggle.setOnClickListener(this);
		blindIcon = (ImageView) rootView.findViewById(R.id.icon_blind);
		blindStatusIcon = (ImageView) rootView.findViewById(R.id.ivBlindStatus);
		blindOnButton = (TextView) rootView.findViewById(R.id.tvBlindOn);
		blindOnButton.setOnClickListener(this);
		blindOffButton = (TextView) rootView.findViewById(R.id.tvBlindOff);
		blindOffButton.setOnClickListener(this);
		blindDetailButton = (TextView) rootView.findViewById(R.id.btnBlindDetail);
		blindDetailButton.setOnClickListener(this);
		blindSpinner = (Spinner) rootView.findViewById(R.id.spBlind);
		
		blindAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		blindSpinner.setAdapter(blindAdapter);
		blindSpinner.setOnItemSelectedListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.BLINDS.toString()) == View.VISIBLE) {
			expandSection(blindContent, blindToggle);
		}
		else {
			collapseSection(blindContent, blindToggle);
		}
		
		// Speaker section setup. Its on/off buttons send "playing" and "paused", and a volume bar
		// sends levels.
		speakerSection = (RelativeLayout) rootView.findViewById(R.id.speaker_section);
		speakerSection.setOnClickListener(this);
		speakerContent = (LinearLayout) rootView.findViewById(R.id.speaker_section_content);
		speakerProgress = (LinearLayout) rootView.findViewById(R.id.speakerProgress);
		speakerProgress.setOnClickListener(this);
		speakerToggle = (TextView) rootView.findViewById(R.id.tvToggleSpeakerSection);
		speakerToggle.setOnClickListener(this);
		speakerIcon = (ImageView) rootView.findViewById(R.id.icon_speaker);
		speakerStatusIcon = (ImageView) rootView.findViewById(R.id.ivSpeakerStatus);
		speakerOnButton = (TextView) rootView.findViewById(R.id.tvSpeakerOn);
		speakerOnButton.setOnClickListener(this);
		speakerOffButton = (TextView) rootView.findViewById(R.id.tvSpeakerOff);
		speakerOffButton.setOnClickListener(this);
		speakerDetailButton = (TextView) rootView.findViewById(R.id.btnSpeakerDetail);
		speakerDetailButton.setOnClickListener(this);
		speakerDropDownIcon = (ImageView) rootView.findViewById(R.id.ivSpeakerDropDown);
		speakerSpinner = (Spinner) rootView.findViewById(R.id.spSpeaker);
		
		speakerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		speakerSpinner.setAdapter(speakerAdapter);
		speakerSpinner.setOnItemSelectedListener(this);
		volumeSeekBar = (SeekBar) rootView.findViewById(R.id.sbVolume);
		volumeSeekBar.setPadding(0,0,0,0);
		// Like the brightness bar, the volume bar sends one command when it is released.
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Level only, with null status. For example, releasing at 40 sends {"level":40}.
				sendSpeakerCommand(String.valueOf(selectedSpeaker.getId()), null, seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString()) == View.VISIBLE) {
			expandSection(speakerContent, speakerToggle);
		}
		else {
			collapseSection(speakerContent, speakerToggle);
		}
		
		// TV section setup, with on/off buttons, a detail button and a drop-down shown only when
		// there is more than one TV.
		tvSection = (RelativeLayout) rootView.findViewById(R.id.tv_section);
		tvSection.setOnClickListener(this);
		tvContent = (LinearLayout) rootView.findViewById(R.id.tv_section_content);

		// The aircon temperature cover is looked up here. updateAircon hides it while the aircon
		// is on and shows it while it is off.
		airconTempCover = (RelativeLayout) rootView.findViewById(R.id.coverAirconTempretureLayout);

		tvProgress = (LinearLayout) rootView.findViewById(R.id.tvProgress);
		tvProgress.setOnClickListener(this);
		tvToggle = (TextView) rootView.findViewById(R.id.tvToggleTvSection);
		tvToggle.setOnClickListener(this);
		tvIcon = (ImageView) rootView.findViewById(R.id.icon_tv);
		tvStatusIcon = (ImageView) rootView.findViewById(R.id.ivTvStatus);
		tvOnButton = (TextView) rootView.findViewById(R.id.tvTvOn);
		tvOnButton.setOnClickListener(this);
		tvOffButton = (TextView) rootView.findViewById(R.id.tvTvOff);
		tvOffButton.setOnClickListener(this);
		tvDetailButton = (TextView) rootView.findViewById(R.id.btnTvDetail);
		tvDetailButton.setOnClickListener(this);
		tvDropDownIcon = (ImageView) rootView.findViewById(R.id.ivTvDropDown);
		tvSpinner = (Spinner) rootView.findViewById(R.id.spTv);

		tvAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		tvSpinner.setAdapter(tvAdapter);
		tvSpinner.setOnItemSelectedListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.TV.toString()) == View.VISIBLE) {
			expandSection(tvContent, tvToggle);
		}
		else {
			collapseSection(tvContent, tvToggle);
		}
		
		// The sensor sections have no command buttons; they show a status text and an icon, plus a
		// detail button.
		contactSensorSection = (RelativeLayout) rootView.findViewById(R.id.contact_sensor_section);
		contactSensorSection.setOnClickListener(this);
		contactSensorContent = (LinearLayout) rootView.findViewById(R.id.contact_sensor_section_content);
		contactSensorProgress = (LinearLayout) rootView.findViewById(R.id.contactSensorProgress);
		contactSensorProgress.setOnClickListener(this);
		contactSensorToggle = (TextView) rootView.findViewById(R.id.tvToggleContactSensorSection);
		contactSensorToggle.setOnClickListener(this);
		ImageView contactSensorIcon = (ImageView) rootView.findViewById(R.id.icon_contact_sensor);
		contactSensorStatusIcon = (ImageView) rootView.findViewById(R.id.ivContactSensorStatus);
		contactSensorStatusText = (TextView) rootView.findViewById(R.id.tvContactSensorStatus);
		contactSensorAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		contactSensorDropDownIcon= (ImageView) rootView.findViewById(R.id.ivContactSensorDropDown);
		contactSensorSpinner = (Spinner) rootView.findViewById(R.id.spContactSensor);
		contactSensorSpinner.setAdapter(contactSensorAdapter);
		contactSensorSpinner.setOnItemSelectedListener(this);
		contactSensorDetailButton = (TextView) rootView.findViewById(R.id.btnContactSensorDetail);
		contactSensorDetailButton.setOnClickListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString()) == View.VISIBLE) {
			expandSection(contactSensorContent, contactSensorToggle);
		}
		else {
			collapseSection(contactSensorContent, contactSensorToggle);
		}
		
		// Motion sensor section, built like the contact sensor section, with its expanded state
		// under MOTION_SENSOR.
		motionSensorSection = (RelativeLayout) rootView.findViewById(R.id.motion_sensor_section);
		motionSensorSection.setOnClickListener(this);
		motionSensorContent = (LinearLayout) rootView.findViewById(R.id.motion_sensor_section_content);
		motionSensorProgress = (LinearLayout) rootView.findViewById(R.id.motionSensorProgress);
		motionSensorProgress.setOnClickListener(this);
		motionSensorToggle = (TextView) rootView.findViewById(R.id.tvToggleMotionSensorSection);
		motionSensorToggle.setOnClickListener(this);
		ImageView motionSensorIcon = (ImageView) rootView.findViewById(R.id.icon_motion_sensor);
		motionSensorStatusIcon = (ImageView) rootView.findViewById(R.id.ivMotionSensorStatus);
		motionSensorStatusText = (TextView) rootView.findViewById(R.id.tvMotionSensorStatus);
		motionSensorAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		motionSensorDropDownIcon = (ImageView) rootView.findViewById(R.id.ivMotionSensorDropDown);
		motionSensorSpinner = (Spinner) rootView.findViewById(R.id.spMotionSensor);
		motionSensorSpinner.setAdapter(motionSensorAdapter);
		motionSensorSpinner.setOnItemSelectedListener(this);
		motionSensorDetailButton = (TextView) rootView.findViewById(R.id.btnMotionSensorDetail);
		motionSensorDetailButton.setOnClickListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString()) == View.VISIBLE) {
			expandSection(motionSensorContent, motionSensorToggle);
		}
		else {
			collapseSection(motionSensorContent, motionSensorToggle);
		}
		
		// The camera and storage sections show no status; their detail buttons launch another app
		// named in the device data.
		cameraSection = (RelativeLayout) rootView.findViewById(R.id.camera_section);
		cameraSection.setOnClickListener(this);
		cameraContent = (LinearLayout) rootView.findViewById(R.id.camera_section_content);
		cameraProgress = (LinearLayout) rootView.findViewById(R.id.cameraProgress);
		cameraProgress.setOnClickListener(this);
		cameraToggle = (TextView) rootView.findViewById(R.id.tvToggleCameraSection);
		cameraToggle.setOnClickListener(this);
		ImageView cameraIcon = (ImageView) rootView.findViewById(R.id.icon_camera);
		cameraStatusIcon = (ImageView) rootView.findViewById(R.id.ivCameraStatus);
		cameraAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		cameraDropDownIcon = (ImageView) rootView.findViewById(R.id.ivCameraDropDown);
		cameraSpinner = (Spinner) rootView.findViewById(R.id.spCamera);
		cameraSpinner.setAdapter(cameraAdapter);
		cameraSpinner.setOnItemSelectedListener(this);
		cameraDetailButton = (TextView) rootView.findViewById(R.id.btnCameraDetail);
		cameraDetailButton.setOnClickListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.CAMERA.toString()) == View.VISIBLE) {
			expandSection(cameraContent, cameraToggle);
		}
		else {
			collapseSection(cameraContent, cameraToggle);
		}
		
		// Storage section, built like the camera section, with its expanded state under STORAGE.
		storageSection = (RelativeLayout) rootView.findViewById(R.id.storage_section);
		storageSection.setOnClickListener(this);
		storageContent = (LinearLayout) rootView.findViewById(R.id.storage_section_content);
		storageProgress = (LinearLayout) rootView.findViewById(R.id.storageProgress);
		storageProgress.setOnClickListener(this);
		storageToggle = (TextView) rootView.findViewById(R.id.tvToggleStorageSection);
		storageToggle.setOnClickListener(this);
		ImageView storageIcon = (ImageView) rootView.findViewById(R.id.icon_storage);
		storageStatusIcon = (ImageView) rootView.findViewById(R.id.ivStorageStatus);
		storageAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		storageDropDownIcon = (ImageView) rootView.findViewById(R.id.ivStorageDropDown);
		storageSpinner = (Spinner) rootView.findViewById(R.id.spStorage);
		storageSpinner.setAdapter(storageAdapter);
		storageSpinner.setOnItemSelectedListener(this);
		storageDetailButton = (TextView) rootView.findViewById(R.id.btnStorageDetail);
		storageDetailButton.setOnClickListener(this);
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.STORAGE.toString()) == View.VISIBLE) {
			expandSection(storageContent, storageToggle);
		}
		else {
			collapseSection(storageContent, storageToggle);
		}
		
		// Switch section setup. Its on/off buttons send "on" and "off" for the selected switch.
		switchSection = (RelativeLayout) rootView.findViewById(R.id.switch_section);
		switchSection.setOnClickListener(this);
		switchContent = (LinearLayout) rootView.findViewById(R.id.switch_section_content);
		switchProgress = (LinearLayout) rootView.findViewById(R.id.switchProgress);
		switchProgress.setOnClickListener(this);
		switchToggle = (TextView) rootView.findViewById(R.id.tvToggleSwitchSection);
		switchToggle.setOnClickListener(this);
		switchIcon = (ImageView) rootView.findViewById(R.id.icon_switch);
		switchStatusIcon = (ImageView) rootView.findViewById(R.id.ivSwitchStatus);
		switchOnButton = (TextView) rootView.findViewById(R.id.tvSwitchOn);
		switchOnButton.setOnClickListener(this);
		switchOffButton = (TextView) rootView.findViewById(R.id.tvSwitchOff);
		switchOffButton.setOnClickListener(this);
		switchDetailButton = (TextView) rootView.findViewById(R.id.btnSwitchDetail);
		switchDetailButton.setOnClickListener(this);
		ImageView switchdropdown = (ImageView) rootView.findViewById(R.id.ivSwitchDropDown);
		switchSpinner = (Spinner) rootView.findViewById(R.id.spSwitch);

		switchAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
				new ArrayList<>());
		switchSpinner.setAdapter(switchAdapter);
		switchSpinner.setOnItemSelectedListener(this);   
		
		if (AppPreferences.getLastState(getActivity(), SmartThingsDeviceType.SWITCH.toString()) == View.VISIBLE) {
			expandSection(switchContent, switchToggle);
		}
		else {
			collapseSection(switchContent, switchToggle);
		}
		
		// The view is returned with sections not yet filled; they fill after the first device load
		// reaches onLoadFinished.
		return rootView;
	}
	


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the bottom sheet content set in onCreateView, so the host stops showing
		// sceneControlsView once this view is gone.
		fragmentCallback.showBottomSheetContent(null, null);
	}

	/**
	 * Finds the aircon entry whose name matches the spinner's current text, ignoring case,
	 * remembers its id and draws its power and temperature state. When no aircon has been chosen
	 * yet, the spinner is first set to position 0 with its listener removed and then restored. If
	 * no entry matches, nothing is redrawn and selectedAircon keeps its old value.
	 */
	private void updateAircon() {
		if (selectedAircon == null) {
			airconSpinner.setOnItemSelectedListener(null);
			airconSpinner.setSelection(0, false);
			airconSpinner.setOnItemSelectedListener(this);
		}
		
		// The loop does not stop at the first match, so if two aircons share a name the later one
		// wins.
		for (SmartThingsDeviceData data : airconList) {
			if (airconSpinner.getSelectedItem() != null &&
					data.getName().equalsIgnoreCase(airconSpinner.getSelectedItem().toString())) {
				selectedAircon = data;
				// Stores the data id; onLoadFinished compares this same key to restore the aircon
				// spinner position on the next load.
				AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.AIRCON.toString(), selectedAircon.getId());
				// The tag carries the device id that the AC buttons in onClick send their commands
				// to.
				airconStatusIcon.setTag(data.getDeviceId());
				// Any status other than "on", null included, draws the off state, enables only the
				// On button and shows the cover over the temperature controls.
				if ("on".equalsIgnoreCase(data.getStatus())) {
					airconIcon.setEnabled(true);
					airconStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
					airconOnButton.setEnabled(false);
					airconOffButton.setEnabled(true);
					airconTempCover.setVisibility(View.GONE);
				}
				else {
					airconIcon.setEnabled(false);
					airconStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
					airconOnButton.setEnabled(true);
					airconOffButton.setEnabled(false);
					airconTempCover.setVisibility(View.VISIBLE);
				}

				// The tag keeps the raw temperature; the text shows it through the degree string
				// resource.
				airconTempText.setTag(data.getTemperature());
				airconTempText.setText(getString(R.string.degree_celsius, String.valueOf(data.getTemperature())));
				// temperature can only be set between 18 and 30 degrees
				if (data.getTemperature() >= 30) {
					// For example, 30 disables Up and keeps Down, 18 disables Down and keeps Up,
					// and 24 enables both.
					airconTempUpButton.setEnabled(false);
					airconTempDownButton.setEnabled(true);
				}
				else if (data.getTemperature() <= 18) {
					airconTempUpButton.setEnabled(true);
					airconTempDownButton.setEnabled(false);
				}
				else {
					airconTempUpButton.setEnabled(true);
					airconTempDownButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Reads the spinner's current item directly instead of matching names, remembers it and draws
	 * "on" as curtain up and any other status as curtain down.
	 */
	private void updateBlind() {
		Gson gson = new GsonBuilder().create();
		selectedBlind = (SmartThingsDevice) blindSpinner.getSelectedItem();
		if (selectedBlind != null) {
			SmartThingsDeviceData data = gson.fromJson(selectedBlind.getData(),
					SmartThingsDeviceData.class);
			// Saves getSmartThingsId, the same key populateBlinds matches to restore this choice
			// on the next load.
			AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.BLINDS.toString(), selectedBlind.getSmartThingsId());
			blindStatusIcon.setTag(selectedBlind.getId());
			if ("on".equalsIgnoreCase(data.getStatus())) {
				blindIcon.setEnabled(true);
				blindStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.curtain_up));
				blindOnButton.setEnabled(false);
				blindOffButton.setEnabled(true);
			}
			else {
				blindIcon.setEnabled(false);
				blindStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.curtain_down));
				blindOnButton.setEnabled(true);
				blindOffButton.setEnabled(false);
			}
		}
	}

	/**
	 * Only remembers the selected camera and tags its status icon with the row id; cameras show no
	 * status here.
	 */
	private void updateCamera() {
		selectedCamera = (SmartThingsDevice) cameraSpinner.getSelectedItem();
		if (selectedCamera != null) {
			AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.CAMERA.toString(), selectedCamera.getSmartThingsId());
			cameraStatusIcon.setTag(selectedCamera.getId());
		}
	}

	/**
	 * Parses every contact sensor's JSON data and picks the one whose name equals the spinner text
	 * ignoring case, then shows its open or closed state. When no sensor has been chosen yet, the
	 * spinner is reset to position 0 first, with its listener removed and then restored.
	 */
	private void updateContactSensor() {
		Gson gson = new GsonBuilder().create();
		if (selectedContactSensor == null) {
			contactSensorSpinner.setOnItemSelectedListener(null);
			contactSensorSpinner.setSelection(0, false);
			contactSensorSpinner.setOnItemSelectedListener(this);
		}
		
		for (SmartThingsDevice device : contactSensorList) {
			SmartThingsDeviceData data = gson.fromJson(device.getData(),
					SmartThingsDeviceData.class);
			if (contactSensorSpinner.getSelectedItem() != null &&
					data.getName().equalsIgnoreCase(contactSensorSpinner.getSelectedItem().toString())) {
				selectedContactSensor = device;
				AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString(), selectedContactSensor.getSmartThingsId());
				contactSensorStatusIcon.setTag(device.getId());
				
				// "open" in any case is shown in red with the alert symbol; everything else is
				// shown in green with the on icon.
				if ("open".equalsIgnoreCase(data.getStatus())) {
					contactSensorStatusText.setText(getString(R.string.contactSensor_status, data.getStatus()));
					contactSensorStatusText.setTextColor(getResources().getColor(R.color.status_red_color));
					contactSensorStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.symbol_alert));
				}
				else {
					// A null status reads as "closed". Any other value that is not "open" is shown
					// as given, still in green; for example "closed" stays "closed".
					if (data.getStatus() != null) {
						contactSensorStatusText.setText(getString(R.string.contactSensor_status, data.getStatus()));
					}
					else {
						contactSensorStatusText.setText(getString(R.string.contactSensor_status, "closed"));
					}
					contactSensorStatusText.setTextColor(getResources().getColor(R.color.status_green_color));
					contactSensorStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
				}
			}
		}
	}

	/**
	 * Works like updateContactSensor but for heaters: it matches the name against the spinner text
	 * and then draws the on or off state with matching buttons.
	 */
	private void updateHeater() {
		Gson gson = new GsonBuilder().create();
		if (selectedHeater == null) {
			heaterSpinner.setOnItemSelectedListener(null);
			heaterSpinner.setSelection(0, false);
			heaterSpinner.setOnItemSelectedListener(this);
		}
		
		for (SmartThingsDevice device : heaterList) {
			SmartThingsDeviceData data = gson.fromJson(device.getData(),
					SmartThingsDeviceData.class);
			if (heaterSpinner.getSelectedItem() != null &&
					data.getName().equalsIgnoreCase(heaterSpinner.getSelectedItem().toString())) {
				selectedHeater = device;
				AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString(), selectedHeater.getSmartThingsId());
				heaterStatusIcon.setTag(device.getId());
				// Only "on" (in any case) counts as on; the buttons are set so that only the
				// opposite action can be pressed.
				if ("on".equalsIgnoreCase(data.getStatus())) {
					heaterIcon.setEnabled(true);
					heaterStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
					heaterOnButton.setEnabled(false);
					heaterOffButton.setEnabled(true);
				}
				else {
					heaterIcon.setEnabled(false);
					heaterStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
					heaterOnButton.setEnabled(true);
					heaterOffButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Reads the spinner's current light, remembers it under the COLOR_CONTROL key and draws its
	 * power state and brightness.
	 */
	private void updateLight() {
		Gson gson = new GsonBuilder().create();
		selectedLight = (SmartThingsDevice) lightSpinner.getSelectedItem();
		if (selectedLight != null) {
			// One key covers both light types, because color and dimmer lights share one list and
			// one spinner.
			AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.COLOR_CONTROL.toString(), selectedLight.getSmartThingsId());
			lightStatusIcon.setTag(selectedLight.getId());
			SmartThingsDeviceData data = gson.fromJson(selectedLight.getData(),
					SmartThingsDeviceData.class);
			if ("on".equalsIgnoreCase(data.getStatus())) {
				lightIcon.setEnabled(true);
				lightStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
				lightOnButton.setEnabled(false);
				lightOffButton.setEnabled(true);
				// The brightness bar is usable only while the light is on; its position is still
				// updated from the data while it is off.
				brightnessSeekBar.setEnabled(true);
			}
			else {
				lightIcon.setEnabled(false);
				lightStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
				lightOnButton.setEnabled(true);
				lightOffButton.setEnabled(false);
				brightnessSeekBar.setEnabled(false);
			}
			
			// The level from the device data is cast to int to set the bar position.
			brightnessSeekBar.setProgress(data != null ? (int) data.getLevel() : 0);
		}
	}

	/**
	 * Reads the spinner's current lock, remembers it and draws its locked state. The section is
	 * also forced visible whenever a lock is selected.
	 */
	private void updateLock() {
		Gson gson = new GsonBuilder().create();
		selectedLock = (SmartThingsDevice) lockSpinner.getSelectedItem();
		if (selectedLock != null) {
			AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.LOCK.toString(), selectedLock.getSmartThingsId());
			lockSection.setVisibility(View.VISIBLE);
			lockStatusIcon.setTag(selectedLock.getId());
			SmartThingsDeviceData data = gson.fromJson(selectedLock.getData(),
					SmartThingsDeviceData.class);
			// "locked" lights the icon and enables only Unlock; any other status enables only
			// Lock.
			if ("locked".equalsIgnoreCase(data.getStatus())) {
				lockIcon.setEnabled(true);
				lockStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
				lockButton.setEnabled(false);
				unlockButton.setEnabled(true);
			}
			else {
				lockIcon.setEnabled(false);
				lockStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
				unlockButton.setEnabled(false);
				lockButton.setEnabled(true);
			}
		}
	}

	/**
	 * Matches the spinner text against each motion sensor's parsed name, ignoring case, and shows
	 * whether motion is detected. When no sensor has been chosen yet, the spinner is reset to
	 * position 0 first, with its listener removed and then restored.
	 */
	private void updateMotionSensor() {
		Gson gson = new GsonBuilder().create();
		if (selectedMotionSensor == null) {
			motionSensorSpinner.setOnItemSelectedListener(null);
			motionSensorSpinner.setSelection(0, false);
			motionSensorSpinner.setOnItemSelectedListener(this);
		}
		
		for (SmartThingsDevice device : motionSensorList) {
			SmartThingsDeviceData data = gson.fromJson(device.getData(),
					SmartThingsDeviceData.class);
			if (motionSensorSpinner.getSelectedItem() != null &&
					data.getName().equalsIgnoreCase(motionSensorSpinner.getSelectedItem().toString())) {
				selectedMotionSensor = device;
				AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString(), selectedMotionSensor.getSmartThingsId());
				motionSensorStatusIcon.setTag(device.getId());
				// "active" fills the status string with an empty word and shows red with the alert
				// symbol; any other status fills it with "no" and shows green.
				if ("active".equalsIgnoreCase(data.getStatus())) {
					motionSensorStatusText.setText(getString(R.string.motion_detected, ""));
					motionSensorStatusText.setTextColor(getResources().getColor(R.color.status_red_color));
					motionSensorStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.symbol_alert));
				}
				else {
					motionSensorStatusText.setText(getString(R.string.motion_detected, "no"));
					motionSensorStatusText.setTextColor(getResources().getColor(R.color.status_green_color));
					motionSensorStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
				}
			}
		}

	}

	/**
	 * Reads the spinner's current speaker, remembers it and draws play state and volume.
	 */
	private void updateSpeaker() {
		Gson gson = new GsonBuilder().create();
		selectedSpeaker = (SmartThingsDevice) speakerSpinner.getSelectedItem();
		if (selectedSpeaker != null) {
			AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString(), selectedSpeaker.getSmartThingsId());
			SmartThingsDeviceData data = gson.fromJson(selectedSpeaker.getData(),
					SmartThingsDeviceData.class);
			speakerStatusIcon.setTag(selectedSpeaker.getId());
			// Only "playing" counts as on; in that state only the Off button and the volume bar
			// are enabled.
			if ("playing".equalsIgnoreCase(data.getStatus())) {
				speakerIcon.setEnabled(true);
				speakerStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
				speakerOnButton.setEnabled(false);
				speakerOffButton.setEnabled(true);
				volumeSeekBar.setEnabled(true);
			}
			else {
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
	 * Matches the spinner text against each storage device's parsed name and only remembers the
	 * match and tags its icon; storage shows no status.
	 */
	private void updateStorage() {
		Gson gson = new GsonBuilder().create();
		if (selectedStorage == null) {
			storageSpinner.setOnItemSelectedListener(null);
			storageSpinner.setSelection(0, false);
			storageSpinner.setOnItemSelectedListener(this);
		}
		
		for (SmartThingsDevice device : storageList) {
			SmartThingsDeviceData data = gson.fromJson(device.getData(),
					SmartThingsDeviceData.class);
			if (storageSpinner.getSelectedItem() != null &&
					data.getName().equalsIgnoreCase(storageSpinner.getSelectedItem().toString())) {
				selectedStorage = device;
				AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.STORAGE.toString(), selectedStorage.getSmartThingsId());
				storageStatusIcon.setTag(device.getId());
			}
		}
	}

	/**
	 * Same name matching as updateHeater, for switches, drawing on/off with matching buttons.
	 */
	private void updateSwitch() {
		Gson gson = new GsonBuilder().create();
		if (selectedSwitch == null) {
			switchSpinner.setOnItemSelectedListener(null);
			switchSpinner.setSelection(0, false);
			switchSpinner.setOnItemSelectedListener(this);
		}
		
		for (SmartThingsDevice device : switchList) {
			SmartThingsDeviceData data = gson.fromJson(device.getData(),
					SmartThingsDeviceData.class);
			if (switchSpinner.getSelectedItem() != null &&
					data.getName().equalsIgnoreCase(switchSpinner.getSelectedItem().toString())) {
				selectedSwitch = device;
				AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.SWITCH.toString(), selectedSwitch.getSmartThingsId());
				switchStatusIcon.setTag(device.getId());
				if ("on".equalsIgnoreCase(data.getStatus())) {
					switchIcon.setEnabled(true);
					switchStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
					switchOnButton.setEnabled(false);
					switchOffButton.setEnabled(true);
				}
				else {
					switchIcon.setEnabled(false);
					switchStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
					switchOnButton.setEnabled(true);
					switchOffButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Reads the spinner's current TV after resetting to position 0 when none was chosen, remembers
	 * it and draws on/off. It is called from populateTvs after the adapter holds at least one TV,
	 * and from onItemSelected.
	 */
	private void updateTv() {
		Gson gson = new GsonBuilder().create();
		if (selectedTv == null) {
			tvSpinner.setOnItemSelectedListener(null);
			tvSpinner.setSelection(0, false);
			tvSpinner.setOnItemSelectedListener(this);
		}
		
		selectedTv = (SmartThingsDevice) tvSpinner.getSelectedItem();
		AppPreferences.setSelected(getActivity(), SmartThingsDeviceType.TV.toString(), selectedTv.getSmartThingsId());
		tvStatusIcon.setTag(selectedTv.getId());
		SmartThingsDeviceData data = gson.fromJson(selectedTv.getData(),
				SmartThingsDeviceData.class);
		if ("on".equalsIgnoreCase(data.getStatus())) {
			tvIcon.setEnabled(true);
			tvStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_on));
			tvOnButton.setEnabled(false);
			tvOffButton.setEnabled(true);
		}
		else {
			tvIcon.setEnabled(false);
			tvStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_off));
			tvOnButton.setEnabled(true);
			tvOffButton.setEnabled(false);
		}
	}

	/**
	 * An empty or null list hides the section. Otherwise the list is sorted, loaded into the
	 * adapter and the remembered id picks the spinner position. For example, sorted locks A, B, C
	 * with B's id saved give index 1; with no match the index stays 0 and the first lock is shown.
	 */
	private void populateLocks(List<SmartThingsDevice> locks) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(locks)) {
			lockSection.setVisibility(View.GONE);
		}
		else {
			lockSection.setVisibility(View.VISIBLE);
			lockAdapter.clear();
			// Sorting comes before the index search, so the index found matches the adapter order.
			// The caller's list, lockList, is sorted in place.
			Collections.sort(locks);
			lockAdapter.addAll(locks);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.LOCK.toString());
			DebugLog.logDebug(CLASS_TAG, "selected locks : " + selected);
			int index = 0;
			int locIndex = 0;
			// The loop does not stop at a match, so if two locks share an id (ignoring case) the
			// last one sets both selectedLock and the index.
			for (SmartThingsDevice device : locks) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedLock = device;
					locIndex = index;
				}
				index++;
			}
			// The listener is removed while the position is set and restored afterwards;
			// updateLock is then called directly to draw the chosen lock.
			lockSpinner.setOnItemSelectedListener(null);
			lockSpinner.setSelection(locIndex, false);
			lockSpinner.setOnItemSelectedListener(this);
			
			// With one lock there is nothing to choose, so the spinner is disabled and its
			// drop-down arrow hidden; with two or more both are enabled.
			lockSpinner.setEnabled(locks.size() > 1);
			lockDropDownIcon.setVisibility(locks.size() > 1 ? View.VISIBLE : View.GONE);
			updateLock();
		}
	}

	/**
	 * Same steps as populateLocks for the combined color and dimmer list, keyed by COLOR_CONTROL,
	 * ending in updateLight.
	 */
	private void populateLights(List<SmartThingsDevice> lights) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(lights)) {
			lightSection.setVisibility(View.GONE);
		}
		else {
			lightSection.setVisibility(View.VISIBLE);
			lightAdapter.clear();
			Collections.sort(lights);
			lightAdapter.addAll(lights);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.COLOR_CONTROL.toString());
			DebugLog.logDebug(CLASS_TAG, "selected heater : " + selected);
			int index = 0;
			int lightIndex = 0;
			for (SmartThingsDevice device : lights) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedLight = device;
					lightIndex = index;
				}
				index++;
			}
			lightSpinner.setOnItemSelectedListener(null);
			lightSpinner.setSelection(lightIndex, false);
			lightSpinner.setOnItemSelectedListener(this);
			
			lightSpinner.setEnabled(lights.size() > 1);
			lightDropDownIcon.setVisibility(lights.size() > 1 ? View.VISIBLE : View.GONE);
			updateLight();
		}
	}

	/**
	 * Same steps as populateLocks for heaters, but the spinner's enabled state is left unchanged,
	 * and the heater section has no drop-down icon field.
	 */
	private void populateHeaters(List<SmartThingsDevice> heaters) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(heaters)) {
			heaterSection.setVisibility(View.GONE);
		}
		else {
			heaterSection.setVisibility(View.VISIBLE);
			heaterAdapter.clear();
			Collections.sort(heaters);
			heaterAdapter.addAll(heaters);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.WATER_HEATER.toString());
			DebugLog.logDebug(CLASS_TAG, "selected heater : " + selected);
			int index = 0;
			int heatIndex = 0;
			for (SmartThingsDevice device : heaters) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedHeater = device;
					heatIndex = index;
				}
				index++;
			}
			heaterSpinner.setOnItemSelectedListener(null);
			heaterSpinner.setSelection(heatIndex, false);
			heaterSpinner.setOnItemSelectedListener(this);
			updateHeater();
		}
	}

	/**
	 * Same steps as populateHeaters for blinds, ending in updateBlind, which reads the spinner
	 * item directly.
	 */
	private void populateBlinds(List<SmartThingsDevice> blinds) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(blinds)) {
			blindSection.setVisibility(View.GONE);
		}
		else {
			blindSection.setVisibility(View.VISIBLE);
			blindAdapter.clear();
			Collections.sort(blinds);
			blindAdapter.addAll(blinds);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.BLINDS.toString());
			DebugLog.logDebug(CLASS_TAG, "selected blind : " + selected);
			int index = 0;
			int blindIndex = 0;
			for (SmartThingsDevice device : blinds) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedBlind = device;
					blindIndex = index;
				}
				index++;
			}
			blindSpinner.setOnItemSelectedListener(null);
			blindSpinner.setSelection(blindIndex, false);
			blindSpinner.setOnItemSelectedListener(this);
			updateBlind();
		}
	}

	/**
	 * Same steps as populateLocks for speakers, including disabling the spinner and hiding the
	 * arrow when only one speaker exists.
	 */
	private void populateSpeakers(List<SmartThingsDevice> speakers) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(speakers)) {
			speakerSection.setVisibility(View.GONE);
		}
		else {
			speakerSection.setVisibility(View.VISIBLE);
			speakerAdapter.clear();
			Collections.sort(speakers);
			speakerAdapter.addAll(speakers);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString());
			DebugLog.logDebug(CLASS_TAG, "selected heater : " + selected);
			int index = 0;
			int speakIndex = 0;
			for (SmartThingsDevice device : speakers) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedSpeaker = device;
					speakIndex = index;
				}
				index++;
			}
			speakerSpinner.setOnItemSelectedListener(null);
			speakerSpinner.setSelection(speakIndex, false);
			speakerSpinner.setOnItemSelectedListener(this);
			
			speakerSpinner.setEnabled(speakers.size() > 1);
			speakerDropDownIcon.setVisibility(speakers.size() > 1 ? View.VISIBLE : View.GONE);
			updateSpeaker();
		}
	}

	/**
	 * Same steps as populateLocks for TVs; the list is known to be non-empty by the time updateTv
	 * runs.
	 */
	private void populateTvs(List<SmartThingsDevice> tvs) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(tvs)) {
			tvSection.setVisibility(View.GONE);
		}
		else {
			tvSection.setVisibility(View.VISIBLE);
			tvAdapter.clear();
			Collections.sort(tvs);
			tvAdapter.addAll(tvs);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.TV.toString());
			DebugLog.logDebug(CLASS_TAG, "selected tv : " + selected);
			int index = 0;
			int tvIndex = 0;
			for (SmartThingsDevice device : tvs) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedTv = device;
					tvIndex = index;
				}
				index++;
			}
			tvSpinner.setOnItemSelectedListener(null);
			tvSpinner.setSelection(tvIndex, false);
			tvSpinner.setOnItemSelectedListener(this);
			
			tvSpinner.setEnabled(tvs.size() > 1);
			tvDropDownIcon.setVisibility(tvs.size() > 1 ? View.VISIBLE : View.GONE);
			updateTv();
		}
	}

	/**
	 * Same steps as populateLocks for contact sensors, keyed by OC_SENSOR.
	 */
	private void populateContactSensors(List<SmartThingsDevice> openCloseSensors) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(openCloseSensors)) {
			contactSensorSection.setVisibility(View.GONE);
		}
		else {
			contactSensorSection.setVisibility(View.VISIBLE);
			contactSensorAdapter.clear();
			Collections.sort(openCloseSensors);
			contactSensorAdapter.addAll(openCloseSensors);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.OC_SENSOR.toString());
			DebugLog.logDebug(CLASS_TAG, "selected hotline sensor : " + selected);
			int index = 0;
			int contactIndex = 0;
			for (SmartThingsDevice device : openCloseSensors) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedContactSensor = device;
					contactIndex = index;
				}
				index++;
			}
			contactSensorSpinner.setOnItemSelectedListener(null);
			contactSensorSpinner.setSelection(contactIndex, false);
			contactSensorSpinner.setOnItemSelectedListener(this);
			
			contactSensorSpinner.setEnabled(openCloseSensors.size() > 1);
			contactSensorDropDownIcon.setVisibility(openCloseSensors.size() > 1 ? View.VISIBLE : View.GONE);
			updateContactSensor();
		}
	}

	/**
	 * Same steps as populateLocks for motion sensors, keyed by MOTION_SENSOR.
	 */
	private void populateMotionSensors(List<SmartThingsDevice> motionSensors) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(motionSensors)) {
			motionSensorSection.setVisibility(View.GONE);
		}
		else {
			motionSensorSection.setVisibility(View.VISIBLE);
			motionSensorAdapter.clear();
			Collections.sort(motionSensors);
			motionSensorAdapter.addAll(motionSensors);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString());
			DebugLog.logDebug(CLASS_TAG, "selected motion sensor : " + selected);
			int index = 0;
			int motionIndex = 0;
			for (SmartThingsDevice device : motionSensors) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedMotionSensor = device;
					motionIndex = index;
				}
				index++;
			}
			motionSensorSpinner.setOnItemSelectedListener(null);
			motionSensorSpinner.setSelection(motionIndex, false);
			motionSensorSpinner.setOnItemSelectedListener(this);
			
			motionSensorSpinner.setEnabled(motionSensors.size() > 1);
			motionSensorDropDownIcon.setVisibility(motionSensors.size() > 1 ? View.VISIBLE : View.GONE);
			updateMotionSensor();
		}
	}

	/**
	 * Same steps as populateLocks for cameras, plus two extras for a screen opened only for
	 * cameras. An empty list then sends NO_DEVICE to the handler, and a non-empty list asks the
	 * host to scroll to the camera section.
	 */
	private void populateCameras(List<SmartThingsDevice> cameras) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(cameras)) {
			cameraSection.setVisibility(View.GONE);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(controlType) &&
					SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)) {
				// Sent as a message rather than acted on here, so the back stack is popped from
				// the handler after the load callback returns.
				handler.sendEmptyMessage(NO_DEVICE);
			}
		}
		else {
			cameraSection.setVisibility(View.VISIBLE);
			cameraAdapter.clear();
			Collections.sort(cameras);
			cameraAdapter.addAll(cameras);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.CAMERA.toString());
			DebugLog.logDebug(CLASS_TAG, "selected camera : " + selected);
			int index = 0;
			int cameraIndex = 0;
			for (SmartThingsDevice device : cameras) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedCamera = device;
					cameraIndex = index;
				}
				index++;
			}
			cameraSpinner.setOnItemSelectedListener(null);
			cameraSpinner.setSelection(cameraIndex, false);
			cameraSpinner.setOnItemSelectedListener(this);
			
			cameraSpinner.setEnabled(cameras.size() > 1);
			cameraDropDownIcon.setVisibility(cameras.size() > 1 ? View.VISIBLE : View.GONE);
			updateCamera();
			
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(controlType) &&
					SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)) {
				fragmentCallback.scrollToView(cameraSection);
			}
		}
	}

	/**
	 * Mirrors populateCameras for storage: a storage-only screen redirects through NO_DEVICE when
	 * empty and scrolls to the section otherwise.
	 */
	private void populateStorages(List<SmartThingsDevice> storages) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(storages)) {
			storageSection.setVisibility(View.GONE);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(controlType) &&
					SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)) {
				handler.sendEmptyMessage(NO_DEVICE);
			}
		}
		else {
			storageSection.setVisibility(View.VISIBLE);
			storageAdapter.clear();
			Collections.sort(storages);
			storageAdapter.addAll(storages);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.STORAGE.toString());
			DebugLog.logDebug(CLASS_TAG, "selected storage : " + selected);
			int index = 0;
			int storageIndex = 0;
			for (SmartThingsDevice device : storages) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedStorage = device;
					storageIndex = index;
				}
				index++;
			}
			storageSpinner.setOnItemSelectedListener(null);
			storageSpinner.setSelection(storageIndex, false);
			storageSpinner.setOnItemSelectedListener(this);
			
			storageSpinner.setEnabled(storages.size() > 1);
			storageDropDownIcon.setVisibility(storages.size() > 1 ? View.VISIBLE : View.GONE);
			updateStorage();
			
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(controlType) &&
					SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)) {
				fragmentCallback.scrollToView(storageSection);
			}
		}
	}

	/**
	 * Same steps as populateHeaters for switches, ending in updateSwitch.
	 */
	private void populateSwitches(List<SmartThingsDevice> switches) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(switches)) {
			switchSection.setVisibility(View.GONE);
		}
		else {
			switchSection.setVisibility(View.VISIBLE);
			switchAdapter.clear();
			Collections.sort(switches);
			switchAdapter.addAll(switches);
			String selected = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.SWITCH.toString());
			DebugLog.logDebug(CLASS_TAG, "selected heater : " + selected);
			int index = 0;
			int switchIndex = 0;
			for (SmartThingsDevice device : switches) {
				if (device.getSmartThingsId().equalsIgnoreCase(selected)) {
					selectedSwitch = device;
					switchIndex = index;
				}
				index++;
			}
			switchSpinner.setOnItemSelectedListener(null);
			switchSpinner.setSelection(switchIndex, false);
			switchSpinner.setOnItemSelectedListener(this);
			updateSwitch();
		}
	}

	/**
	 * A collapsed section shows the "expand" label with the up-and-down icon. Only the views
	 * change here; toggleSection is what saves the state.
	 */
	private void collapseSection(View content, TextView toggle) {
		content.setVisibility(View.GONE);
		toggle.setText(getString(R.string.expand));
		toggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.buttons_upanddown), null);
	}

	/**
	 * An expanded section shows the "collapse" label with the up icon on the toggle's right side.
	 */
	private void expandSection(View content, TextView toggle) {
		content.setVisibility(View.VISIBLE);
		toggle.setText(getString(R.string.collapse));
		toggle.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.buttons_up), null);
	}

	/**
	 * Makes twelve new empty lists, one per section, before each device load fills them.
	 */
	private void initDeviceLists() {
		cameraList = new ArrayList<>();
		lightList = new ArrayList<>();
		airconList = new ArrayList<>();
		heaterList = new ArrayList<>();
		blindList = new ArrayList<>();
		speakerList = new ArrayList<>();
		contactSensorList = new ArrayList<>();
		motionSensorList = new ArrayList<>();
		storageList = new ArrayList<>();
		switchList = new ArrayList<>();
		lockList = new ArrayList<>();
		tvList = new ArrayList<>();
	}

	/**
	 * Runs a scene on the server for the user's unit, with a modal progress dialog open until the
	 * result is handled. Success and error responses close the dialog in runnables posted 500 ms
	 * later on the handler; an exception or a network failure closes it at once.
	 */
	private void runScene(SmartThingsScene scene) {
		showProgress(getString(R.string.updating));
		Gson gson = new GsonBuilder().create();
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		// The analytics key includes the unit id, with an empty string in its place when there is
		// no profile; the scene name is the logged value.
		fragmentCallback.logEvent(
				MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
				"scene_control", scene.getSceneName());
		apiService.runSmartThingsScene(profile.getUnit().getCondoId(), profile.getUnit().getId(), scene.getId()).enqueue(
				new Callback<JsonObject>() {
					
					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
						try {
							DebugLog.logDebug(CLASS_TAG, "result code: " + response.code());
							
							if (response.isSuccessful()) {
								// Posted through handler, so onPause's removeCallbacksAndMessages
								// cancels any of these runnables that have not yet run.
								handler.postDelayed(new Runnable() {
									/* (non-Javadoc)
									 * @see java.lang.Runnable#run()
									 */
									@Override
									public void run() {
										dismissProgress();
										// The returned entity is parsed only for the debug log;
										// the screen does not change after a scene runs.
										SmartThingsScene scene = gson.fromJson(response.body().getAsJsonObject("entity"),
												SmartThingsScene.class);
										DebugLog.logDebug(CLASS_TAG, scene.getSceneName());
									}
								}, 500);
							}
							else {
								// Error responses are mapped into ApiError, whose code chooses
								// between the expired-session broadcast and an alert with its
								// message.
								final ApiError error = ErrorMapper.fromResponse(response);
								if (HttpURLConnection.HTTP_UNAUTHORIZED == error.getCode()) {
									// expired
									handler.postDelayed(new Runnable() {
										/* (non-Javadoc)
										 * @see java.lang.Runnable#run()
										 */
										@Override
										public void run() {
											dismissProgress();
											// The status code becomes the broadcast action; for
											// example 401 is sent as the action "401" to whatever
											// local receiver listens for it.
											LocalBroadcastManager.getInstance(
													getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
										}
									}, 500);
								}
								else {
									handler.postDelayed(new Runnable() {
										/* (non-Javadoc)
										 * @see java.lang.Runnable#run()
										 */
										@Override
										public void run() {
											try {
												dismissProgress();
												fragmentCallback.showAlertDialog(getString(R.string.error),
														error.getMessage(), false,
														getString(R.string.ok),
														null, null, null);
											}
											catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, 500);
								}
							}
						}
						catch (Exception e) {
							// An exception thrown while the response is handled closes the dialog
							// at once and is only printed.
							dismissProgress();
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(Call<JsonObject> call, Throwable t) {
						dismissProgress();
						DebugLog.logDebug(CLASS_TAG, t.getMessage());
						// The alert is shown only while the fragment is attached, because
						// getString and the host callback both need an activity.
						if (getActivity() != null) {
							fragmentCallback.showAlertDialog(getString(R.string.alert),
									getString(R.string.general_network_error), false,
									getString(R.string.ok),
									null, null, null);
						}
					}
				});
	}

	/**
	 * All command methods send through here. It shows the section's progress view, sends the
	 * partial state as a device update and, on success, stores the returned device in the device
	 * table. The command is nested as a string: data {"status":"on"} for device 42 becomes the
	 * body {"id":"42","data":"{\"status\":\"on\"}"}.
	 */
	private void sendDeviceUpdate(final String deviceId, final JsonObject data, final View progressView) {
		progressView.setVisibility(View.VISIBLE);
		final Gson gson = new GsonBuilder().create();
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject before = new JsonObject();
		before.addProperty("id", deviceId);
		before.addProperty("data", data.toString());
		DebugLog.logDebug(CLASS_TAG, "data : " + before);
		Log.e("unit id", "CondoCode"+profile.getUnit().getCondoCode() + " condoId="+profile.getUnit().getCondoId());
		// The unit's condo id, unit id, the device id and the EXTPUB view format go in the request
		// along with the body; the sync service is started with the same view format.
		apiService.updateSmartThingsDevice(profile.getUnit().getCondoId(), profile.getUnit().getId(), deviceId, before, ViewFormat.EXTPUB.toString()).enqueue(
				new Callback<JsonObject>() {
					
					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
						try {
							DebugLog.logDebug(CLASS_TAG, "result code: " + response.code());
							
							if (response.isSuccessful()) {
								handler.postDelayed(new Runnable() {
									/* (non-Javadoc)
									 * @see java.lang.Runnable#run()
									 */
									@Override
									public void run() {
										progressView.setVisibility(View.GONE);
										// set_id copies the server id into the _id field that
										// Cupboard uses as the row key, so the stored row carries
										// that id.
										SmartThingsDevice device = gson.fromJson(response.body().getAsJsonObject("entity"),
												SmartThingsDevice.class);
										device.set_id(device.getId());
										SmartThingsDeviceData data = gson.fromJson(device.getData(),
												SmartThingsDeviceData.class);
										DebugLog.logDebug(CLASS_TAG, data.getDeviceType() + " " + data.getStatus());
										// The content resolver is reached through the activity, so
										// the write is skipped once the fragment is detached.
										if (getActivity() != null) {
											getActivity().getContentResolver().insert(
													KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
													CupboardFactory.cupboard().withEntity(SmartThingsDevice.class)
													.toContentValues(device));
										}
									}
								}, 500);
							}
							else {
								final ApiError error = ErrorMapper.fromResponse(response);
								if (HttpURLConnection.HTTP_UNAUTHORIZED == error.getCode()) {
									// expired
									handler.postDelayed(new Runnable() {
										/* (non-Javadoc)
										 * @see java.lang.Runnable#run()
										 */
										@Override
										public void run() {
											// On an expired session only the progress view is
											// hidden before the broadcast; there is no alert.
											progressView.setVisibility(View.GONE);
											LocalBroadcastManager.getInstance(
													getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
										}
									}, 500);
								}
								else {
									handler.postDelayed(new Runnable() {
										/* (non-Javadoc)
										 * @see java.lang.Runnable#run()
										 */
										@Override
										public void run() {
											try {
												progressView.setVisibility(View.GONE);
												fragmentCallback.showAlertDialog(getString(R.string.error),
														error.getMessage(), false,
														getString(R.string.ok),
														null, null, null);
											}
											catch (Exception e) {
												e.printStackTrace();
											}
										}
									}, 500);
								}
							}
						}
						catch (Exception e) {
							// An exception while handling the response hides the progress view
							// right away instead of after the delay.
							progressView.setVisibility(View.GONE);
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(Call<JsonObject> call, Throwable t) {
						// A transport failure hides the progress view at once and shows the
						// general network error, without the 500 ms delay used for responses.
						progressView.setVisibility(View.GONE);
						DebugLog.logDebug(CLASS_TAG, t.getMessage());
						if (getActivity() != null) {
							fragmentCallback.showAlertDialog(getString(R.string.alert),
									getString(R.string.general_network_error), false,
									getString(R.string.ok),
									null, null, null);
						}
					}
				});
	}

	/**
	 * Hides the host navigation when the screen was opened for cameras or storage and that list is
	 * empty; otherwise it restores the smart-control header and shows the scene sheet.
	 * CollectionUtils.isEmpty treats null as empty, so before the first device load a camera-only
	 * screen hides navigation. && binds tighter than ||, so each type check pairs with its own
	 * list.
	 */
	private void refreshHeader() {
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(controlType) &&
				(SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType) &&
						org.apache.commons.collections4.CollectionUtils.isEmpty(cameraList) ||
						SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType) &&
								org.apache.commons.collections4.CollectionUtils.isEmpty(storageList))) {
			fragmentCallback.setNavigationVisible(false);
		}
		else {
			fragmentCallback.setNavigationVisible(true);
			fragmentCallback.setTitle(getString(R.string.smart_control));
			fragmentCallback.setBackVisible(false);
			fragmentCallback.setHeaderImage(R.drawable.headerimage_smartcontrols);
			fragmentCallback.setNavigationItem(1);
			// sceneControlEnabled comes from the "showSceneControl" argument and decides whether
			// the scene controls sheet opens expanded or collapsed to its bar.
			fragmentCallback.setBottomSheetVisible(true, sceneControlEnabled);
		}
	}
	
	/**
	 * Closes any open dialog first, so repeated calls from onCreate and onResume leave only the
	 * newest dialog on screen.
	 */
	private void showProgress(String message) {
		dismissProgress();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	/**
	 * Can be called any number of times; it clears the field, so a second call finds null and does
	 * nothing.
	 */
	private void dismissProgress() {
		DebugLog.logDebug(CLASS_TAG, "dismissProgress");
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Flips the section and then saves its new visibility under key. For example, collapsing
	 * stores View.GONE, and onCreateView expands a section only when it reads View.VISIBLE back.
	 */
	private void toggleSection(String key, View content, TextView toggle) {
		if (content.getVisibility() == View.VISIBLE) {
			collapseSection(content, toggle);
		}
		else {
			expandSection(content, toggle);
		}
		
		AppPreferences.setLastState(getActivity(), key, content.getVisibility());
	}

	/**
	 * The two argument keys here must match the ones onCreate reads; useScene becomes
	 * sceneControlEnabled.
	 */
	public static SmartControlFragment2 newInstance(String control, boolean useScene) {
		SmartControlFragment2 fragment = new SmartControlFragment2();
		Bundle args = new Bundle();
		args.putString("control", control);
		args.putBoolean("showSceneControl", useScene);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Holds the fragment only through a WeakReference, so messages waiting in the queue do not
	 * keep a destroyed fragment in memory.
	 */
	static class ControlHandler extends Handler {
		private final WeakReference<SmartControlFragment2> fragment;
		
		ControlHandler(SmartControlFragment2 fragment) {
			this.fragment = new WeakReference<SmartControlFragment2>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final SmartControlFragment2 fragmentRef = fragment.get();
			// Messages that arrive after the fragment is gone, detached or no longer added are
			// dropped without effect.
			if (fragmentRef != null && fragmentRef.getActivity() != null && fragmentRef.isAdded()) {
				switch (msg.what) {
				case NO_DEVICE:
					// nothing to control: leave this screen and open the service request page
					fragmentRef.getFragmentManager().popBackStack();
					fragmentRef.
						fragmentCallback.openSmartLives("https://www.residence-portal.example/front/serving-requests/add");
					break;
				// REFRESH_DEVICES reruns the sync; its result comes back through resultReceiver
				// like any other sync.
				case REFRESH_DEVICES:
					fragmentRef.syncDevices();
					break;
				}
			}
		}
	}
	
	/**
	 * Routes every click on the main view and the scene sheet by view id. Ids with no case, such
	 * as the progress views, do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A section's header and its toggle text share one case, so tapping either flips the
		// section and saves its state under that type's name.
		case R.id.light_section:
		case R.id.tvToggleLightSection:
			toggleSection(SmartThingsDeviceType.DIMMER_SWITCH.toString(), lightContent, lightToggle);
			break;
		case R.id.maindoor_section:
		case R.id.tvToggleMainDoorSection:
			toggleSection(SmartThingsDeviceType.LOCK.toString(), lockContent, lockToggle);
			break;
		case R.id.aircon_section:
		case R.id.tvToggleAirconSection:
			toggleSection(SmartThingsDeviceType.AIRCON.toString(), airconContent, airconToggle);
			break;
		case R.id.tv_section:
		case R.id.tvToggleTvSection:
			toggleSection(SmartThingsDeviceType.TV.toString(), tvContent, tvToggle);
			break;
		case R.id.contact_sensor_section:
		case R.id.tvToggleContactSensorSection:
			toggleSection(SmartThingsDeviceType.OC_SENSOR.toString(), contactSensorContent, contactSensorToggle);
			break;
		case R.id.motion_sensor_section:
		case R.id.tvToggleMotionSensorSection:
			toggleSection(SmartThingsDeviceType.MOTION_SENSOR.toString(), motionSensorContent, motionSensorToggle);
			break;
		case R.id.camera_section:
		case R.id.tvToggleCameraSection:
			toggleSection(SmartThingsDeviceType.CAMERA.toString(), cameraContent, cameraToggle);
			break;
		case R.id.switch_section:
		case R.id.tvToggleSwitchSection:
			toggleSection(SmartThingsDeviceType.SWITCH.toString(), switchContent, switchToggle);
			break;
		case R.id.storage_section:
		case R.id.tvToggleStorageSection:
			toggleSection(SmartThingsDeviceType.STORAGE.toString(), storageContent, storageToggle);
			break;
		case R.id.speaker_section:
		case R.id.tvToggleSpeakerSection:
			toggleSection(SmartThingsDeviceType.MUSIC_PLAYER.toString(), speakerContent, speakerToggle);
			break;
		case R.id.blind_section:
		case R.id.tvToggleBlindSection:
			toggleSection(SmartThingsDeviceType.BLINDS.toString(), blindContent, blindToggle);
			break;
		case R.id.heater_section:
		case R.id.tvToggleHeaterSection:
			toggleSection(SmartThingsDeviceType.WATER_HEATER.toString(), heaterContent, heaterToggle);
			break;
		case R.id.tvUnlock:
			// Lock commands send the target status, "unlocked" or "locked", for the selected
			// lock's row id.
			sendLockCommand(String.valueOf(selectedLock.getId()), "unlocked");
			break;
		case R.id.tvLock:
			sendLockCommand(String.valueOf(selectedLock.getId()), "locked");
			break;
		case R.id.tvSpeakerOn:
			// The speaker buttons send "playing" or "paused" with a null level, so only the status
			// goes out.
			sendSpeakerCommand(String.valueOf(selectedSpeaker.getId()), "playing", null);
			break;
		case R.id.tvSpeakerOff:
			sendSpeakerCommand(String.valueOf(selectedSpeaker.getId()), "paused", null);
			break;
		case R.id.tvAcOn:
			// AC commands use the device id that updateAircon put on airconStatusIcon's tag; -1
			// means no temperature field is sent.
			sendAirconCommand(airconStatusIcon.getTag().toString(), "on", -1);
			break;
		case R.id.tvAcOff:
			sendAirconCommand(airconStatusIcon.getTag().toString(), "off", -1);
			break;
		case R.id.tvAcTempUp:
			// The temperature buttons keep the current status and move by one degree, e.g. 24
			// sends 25 or 23; updateAircon disables them at 30 and 18.
			sendAirconCommand(airconStatusIcon.getTag().toString(), selectedAircon.getStatus(), selectedAircon.getTemperature() + 1);
			break;
		case R.id.tvAcTempDown:
			sendAirconCommand(airconStatusIcon.getTag().toString(), selectedAircon.getStatus(), selectedAircon.getTemperature() - 1);
			break;
		case R.id.tvLightOn:
			// The light buttons pass a null color and a level of -1, so only the status field is
			// sent.
			sendLightCommand(String.valueOf(selectedLight.getId()), "on", null, -1);
			break;
		case R.id.tvLightOff:
			sendLightCommand(String.valueOf(selectedLight.getId()), "off", null, -1);
			break;
		case R.id.tvSwitchOn:
			// Switch, TV, heater and blind buttons each send a plain "on" or "off" status for
			// their selected device's row id.
			sendSwitchCommand(String.valueOf(selectedSwitch.getId()), "on");
			break;
		case R.id.tvSwitchOff:
			sendSwitchCommand(String.valueOf(selectedSwitch.getId()), "off");
			break;
		case R.id.tvTvOn:
			sendTvCommand(String.valueOf(selectedTv.getId()), "on");
			break;
		case R.id.tvTvOff:
			sendTvCommand(String.valueOf(selectedTv.getId()), "off");
			break;
		case R.id.tvHeaterOn:
			sendHeaterCommand(String.valueOf(selectedHeater.getId()), "on");
			break;
		case R.id.tvHeaterOff:
			sendHeaterCommand(String.valueOf(selectedHeater.getId()), "off");
			break;
		case R.id.tvBlindOn:
			sendBlindCommand(String.valueOf(selectedBlind.getId()), "on");
			break;
		case R.id.tvBlindOff:
			sendBlindCommand(String.valueOf(selectedBlind.getId()), "off");
			break;
		// Each detail button puts a per-device screen in place of the container and adds it to the
		// back stack, so Back returns here. Nothing happens when that type has no selected device.
		case R.id.btnDoorDetail:
			if (selectedLock != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						LockFragment.newInstance(selectedLock.getSmartThingsId()),
						LockFragment.class.toString());
				ft.addToBackStack(LockFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnAirconDetail:
			if (selectedAircon != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The aircon screen receives the data id; the other detail screens receive the
				// device's getSmartThingsId value.
				ft.replace(R.id.container,
						AirconFragment.newInstance(selectedAircon.getId()),
						AirconFragment.class.toString());
				ft.addToBackStack(AirconFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnLightDetail:
			if (selectedLight != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						LightFragment.newInstance(selectedLight.getSmartThingsId()),
						LightFragment.class.toString());
				ft.addToBackStack(LightFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnTvDetail:
			if (selectedTv != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						TvFragment.newInstance(selectedTv.getSmartThingsId()),
						TvFragment.class.toString());
				ft.addToBackStack(TvFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnHeaterDetail:
			if (selectedHeater != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						HeaterFragment.newInstance(selectedHeater.getSmartThingsId()),
						HeaterFragment.class.toString());
				ft.addToBackStack(HeaterFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnSpeakerDetail:
			if (selectedSpeaker != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						SpeakerFragment.newInstance(selectedSpeaker.getSmartThingsId()),
						SpeakerFragment.class.toString());
				ft.addToBackStack(SpeakerFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnBlindDetail:
			if (selectedBlind != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						BlindFragment.newInstance(selectedBlind.getSmartThingsId()),
						BlindFragment.class.toString());
				ft.addToBackStack(BlindFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnSwitchDetail:
			if (selectedSwitch != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						SwitchFragment.newInstance(selectedSwitch.getSmartThingsId()),
						SwitchFragment.class.toString());
				ft.addToBackStack(SwitchFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnContactSensorDetail:
			if (selectedContactSensor != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						ContactSensorFragment.newInstance(selectedContactSensor.getSmartThingsId()),
						ContactSensorFragment.class.toString());
				ft.addToBackStack(ContactSensorFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnMotionSensorDetail:
			if (selectedMotionSensor != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.container,
						MotionSensorFragment.newInstance(selectedMotionSensor.getSmartThingsId()),
						MotionSensorFragment.class.toString());
				ft.addToBackStack(MotionSensorFragment.class.toString());
				ft.commit();
			}
			break;
		case R.id.btnSceneAdd:
			if (getActivity() != null) {
				// The add-scene button opens a help page whose address comes from a string
				// resource, and only while the fragment is attached.
				fragmentCallback.openHelp(getString(R.string.help), getString(R.string.add_scene_url));
			}
			break;
		case R.id.btnSceneHelp:
			if (getActivity() != null) {
				fragmentCallback.openHelp(getString(R.string.help), getString(R.string.scene_help_url));
			}
			break;
		// Storage and camera details launch another app, using the androidUrl from the device data
		// as a package name. An empty value does nothing, and an ActivityNotFoundException from
		// startActivity is logged, not shown.
		case R.id.btnStorageDetail:
			try {
				if (selectedStorage != null &&
						org.apache.commons.lang3.StringUtils.isNotEmpty(selectedStorage.getData())) {
					SmartThingsDeviceData data = new GsonBuilder().create().fromJson(selectedStorage.getData(),
							SmartThingsDeviceData.class);
					if (data != null && org.apache.commons.lang3.StringUtils.isNotEmpty(data.getAndroidUrl())) {
						openApp(getActivity(), data.getAndroidUrl());
					}
				}
			}
			catch (ActivityNotFoundException e) {
				DebugLog.logError(CLASS_TAG, e.getMessage());
			}
			break;
		case R.id.btnCameraDetail:
			try {
				if (selectedCamera != null &&
						org.apache.commons.lang3.StringUtils.isNotEmpty(selectedCamera.getData())) {
					SmartThingsDeviceData data = new GsonBuilder().create().fromJson(selectedCamera.getData(),
							SmartThingsDeviceData.class);
					if (data != null && org.apache.commons.lang3.StringUtils.isNotEmpty(data.getAndroidUrl())) {
						openApp(getActivity(), data.getAndroidUrl());
					}
				}
			}
			catch (ActivityNotFoundException e) {
				DebugLog.logError(CLASS_TAG, e.getMessage());
			}
			break;
		case R.id.btnHelp:
			DebugLog.logDebug(CLASS_TAG, "help");
			// Opens the general help page in WebViewActivity, passing the title and address under
			// its string extra keys, and then fades between screens.
			Intent intent = new Intent(getActivity(),
					WebViewActivity.class);
			intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.help));
			intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", getString(R.string.general_help_url));
			startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.btnAdd:
			// The add button opens the service request page through the host, and only while the
			// fragment is attached.
			if (getActivity() != null) {
				fragmentCallback.openSmartLives("https://www.residence-portal.example/front/serving-requests/add");
			}
			break;
		}
	}
	
	/**
	 * Reads the arguments set by newInstance, so the fragment must be built through it; a fragment
	 * with no arguments would fail at getArguments here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controlType = getArguments().getString("control");
		sceneControlEnabled = getArguments().getBoolean("showSceneControl", false);
		// The dialog opened here is closed by onLoadFinished once the first load arrives, or
		// replaced by the one onResume opens.
		this.showProgress(getString(R.string.loading));
		syncDevices();
	}
	
	/**
	 * Does nothing without a stored profile. Otherwise it queues the device sync and starts the
	 * scene sync for the user's condo and unit; their results arrive later as local broadcasts
	 * handled by resultReceiver.
	 */
	private void syncDevices() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if (profile != null) {
			Intent deviceService = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
			deviceService.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
			deviceService.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
			deviceService.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
			// The device sync goes through the service's enqueue method, while the scene sync uses
			// its own startSync; both receive the condo and unit ids as extras.
			SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), deviceService);
			
			Intent sceneService = new Intent(getActivity(), SmartThingsSceneSyncServcie.class);
			sceneService.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
			sceneService.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
			SmartThingsSceneSyncServcie.startSync(getContext(), sceneService);
		}
	}
	
	/**
	 * Calls the update method for whichever spinner changed; onNothingSelected leaves the current
	 * drawing in place.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
							   long id) {
		switch (parent.getId()) {
		case R.id.spLocks:
			updateLock();
			break;
		case R.id.spStorage:
			updateStorage();
			break;
		case R.id.spAircon:
			updateAircon();
			break;
		case R.id.spCamera:
			updateCamera();
			break;
		case R.id.spContactSensor:
			updateContactSensor();
			break;
		case R.id.spHeater:
			updateHeater();
			break;
		case R.id.spBlind:
			updateBlind();
			break;
		case R.id.spLight:
			updateLight();
			break;
		case R.id.spMotionSensor:
			updateMotionSensor();
			break;
		case R.id.spSpeaker:
			updateSpeaker();
			break;
		case R.id.spSwitch:
			updateSwitch();
			break;
		case R.id.spTv:
			updateTv();
			break;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// do nothing
	}
	
	/**
	 * Logs an analytics event named from the TV type and "status", with the status as its value,
	 * under the per-unit key, then sends {"status":status} with the TV progress view.
	 */
	private void sendTvCommand(String deviceId, String status) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		data.addProperty("status", status);
		fragmentCallback.logEvent(
				MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
				MessageFormat.format("{0}_{1}", SmartThingsDeviceType.TV, "status"), status);
		sendDeviceUpdate(deviceId, data, tvProgress);
	}
	
	/**
	 * Same shape as sendTvCommand for the water heater, showing the heater progress view during
	 * the request.
	 */
	private void sendHeaterCommand(String deviceId, String status) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		data.addProperty("status", status);
		fragmentCallback.logEvent(
				MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
				MessageFormat.format("{0}_{1}", SmartThingsDeviceType.WATER_HEATER, "status"), status);
		sendDeviceUpdate(deviceId, data, heaterProgress);
	}
	
	/**
	 * Logs the lock event, then sends {"status":"locked"} or {"status":"unlocked"} through
	 * sendDeviceUpdate with the lock progress view.
	 */
	private void sendLockCommand(String deviceId, String status) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		Log.e("value", "check"+profile.getUnit().getCondoId());
		fragmentCallback.logEvent(
				MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
				MessageFormat.format("{0}_{1}", SmartThingsDeviceType.LOCK, "status"), status);
		JsonObject data = new JsonObject();
		data.addProperty("status", status);
		sendDeviceUpdate(deviceId, data, lockProgress);
	}
	
	/**
	 * Builds only the fields it is given: a non-empty status, a non-null level, or both. The
	 * volume bar calls it as (id, null, 40) to send {"level":40}, and the buttons as (id,
	 * "paused", null) to send {"status":"paused"}. Each field sent also logs its own event.
	 */
	private void sendSpeakerCommand(String deviceId, String status, Integer level) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
			data.addProperty("status", status);
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.MUSIC_PLAYER, "status"), status);
		}
		if (level != null) {
			data.addProperty("level", level);
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.MUSIC_PLAYER, "level"), String.valueOf(level));
		}
		sendDeviceUpdate(deviceId, data, speakerProgress);
	}
	
	/**
	 * Same shape as sendTvCommand for switches, using the switch progress view.
	 */
	private void sendSwitchCommand(String deviceId, String status) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		data.addProperty("status", status);
		fragmentCallback.logEvent(
				MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
				MessageFormat.format("{0}_{1}", SmartThingsDeviceType.SWITCH, "status"), status);
		sendDeviceUpdate(deviceId, data, switchProgress);
	}
	
	/**
	 * A null or empty status and a temperature of -1 each leave out their field. A temperature of
	 * 0 or more is sent as a string, e.g. 25 becomes "25", unlike the numeric light and speaker
	 * levels.
	 */
	private void sendAirconCommand(String deviceId, String status, int temperature) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
			data.addProperty("status", status);
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.AIRCON, "status"), status);
		}
		if (temperature > -1) {
			data.addProperty("temperature", String.valueOf(temperature));
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.AIRCON, "temperature"), String.valueOf(temperature));
		}
		sendDeviceUpdate(deviceId, data, airconProgress);
	}
	
	/**
	 * Each of status, color and level is added only when present, with -1 meaning no level, and
	 * each one added logs a separate event under the COLOR_CONTROL type.
	 */
	private void sendLightCommand(String deviceId, String status, String color, int level) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(status)) {
			data.addProperty("status", status);
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "status"), status);
		}
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(color)) {
			data.addProperty("color", color);
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "color"), color);
		}
		if (level > -1) {
			data.addProperty("level", level);
			fragmentCallback.logEvent(
					MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
					MessageFormat.format("{0}_{1}", SmartThingsDeviceType.COLOR_CONTROL, "level"), String.valueOf(level));
		}
		sendDeviceUpdate(deviceId, data, lightProgress);
	}
	
	/**
	 * Same shape as sendTvCommand for blinds, using the blind progress view.
	 */
	private void sendBlindCommand(String deviceId, String status) {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		JsonObject data = new JsonObject();
		data.addProperty("status", status);
		fragmentCallback.logEvent(
				MessageFormat.format("smart_control_{0}", profile != null ? profile.getUnit().getId() : ""),
				MessageFormat.format("{0}_{1}", SmartThingsDeviceType.BLINDS, "status"), status);
		sendDeviceUpdate(deviceId, data, blindProgress);
	}
	
	/**
	 * Handles both loaders. Device rows are sorted into per-type lists and the allowed sections
	 * are filled; scene rows are loaded into a new scene adapter. Any exception stops the rest of
	 * the load and is only logged.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		DebugLog.logDebug(CLASS_TAG, "onLoadFinished");
		try {
			switch(loader.getId()) {
			case DEVICE_LOADER:
				// An empty device table counts as no devices at all, whatever controlType is: it
				// closes the dialog and sends NO_DEVICE, which leaves the screen.
				if (!data.moveToFirst() ||
						data.getCount() == 0) {
					dismissProgress();
					handler.sendEmptyMessage(NO_DEVICE);
				}
				else {
					// Cupboard iterates the cursor and turns each row into a SmartThingsDevice as
					// the loop advances.
					QueryResultIterable items = CupboardFactory.cupboard().withCursor(data).iterate(SmartThingsDevice.class);
					initDeviceLists();
					// The remembered aircon key is a data id, saved by updateAircon, and is
					// compared with each aircon entry's id below.
					final String selectedAirconId = AppPreferences.getSelected(getActivity(), SmartThingsDeviceType.AIRCON.toString());
					// idx counts only aircon rows, so aircIndex is a position in airconList; that
					// list goes into its adapter unsorted, so the order matches.
					int aircIndex = 0;
					int idx = 0;
					Gson gson = new GsonBuilder().create();
					Iterator iterator = items.iterator();
					while (iterator.hasNext()) {
						SmartThingsDevice device = (SmartThingsDevice) iterator.next();
						SmartThingsDeviceData deviceData = gson.fromJson(device.getData(),
								SmartThingsDeviceData.class);
						// Copies the row id into the parsed data, because the aircon section keeps
						// data objects; updateAircon later tags this id for commands.
						deviceData.setDeviceId(device.getId());
						DebugLog.logDebug(CLASS_TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());
						// valueOf throws IllegalArgumentException for a type name that is not an
						// enum constant. Such a row is skipped, and the other rows are still
						// sorted into their sections.
						SmartThingsDeviceType type;
						try {
							type = SmartThingsDeviceType.valueOf(device.getDeviceType());
						}
						catch (IllegalArgumentException e) {
							DebugLog.logError(CLASS_TAG, e.getMessage());
							continue;
						}
						switch(type) {
						// Color and dimmer lights share one list and one section.
						case COLOR_CONTROL:
						case DIMMER_SWITCH:
							lightList.add(device);
							break;
						case LOCK:
							lockList.add(device);
							break;
						case OC_SENSOR:
							contactSensorList.add(device);
							break;
						case MOTION_SENSOR:
							motionSensorList.add(device);
							break;
						case TV:
							tvList.add(device);
							break;
						case SWITCH:
							switchList.add(device);
							break;
						case BLINDS:
							blindList.add(device);
							break;
						case AIRCON:
							airconList.add(deviceData);
							// For example, if the remembered id matches the third aircon row,
							// aircIndex is 2; with no match it stays 0.
							if (deviceData.getId().equalsIgnoreCase(selectedAirconId)) {
								selectedAircon = deviceData;
								aircIndex = idx;
							}
							idx++;
							break;
						case CAMERA:
							cameraList.add(device);
							break;
						case MUSIC_PLAYER:
							speakerList.add(device);
							break;
						case WATER_HEATER:
							heaterList.add(device);
							break;
						case STORAGE:
							storageList.add(device);
							break;
						}
					}
					
					// Each section is filled only for a blank controlType or its own type name; a
					// section of another type keeps whatever visibility it already had.
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.LOCK.toString().equalsIgnoreCase(controlType)) {
						populateLocks(lockList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.AIRCON.toString().equalsIgnoreCase(controlType)) {
						// The aircon section is filled inline, with the same steps as a populate
						// method except that the list is not sorted.
						if (org.apache.commons.collections4.CollectionUtils.isEmpty(airconList)) {
							airconSection.setVisibility(View.GONE);
						}
						else {
							airconSection.setVisibility(View.VISIBLE);
							airconAdapter.clear();
							airconAdapter.addAll(airconList);
							airconSpinner.setOnItemSelectedListener(null);
							airconSpinner.setSelection(aircIndex, false);
							airconSpinner.setOnItemSelectedListener(this);
							updateAircon();
						}
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.COLOR_CONTROL.toString().equalsIgnoreCase(controlType)) {
						populateLights(lightList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.WATER_HEATER.toString().equalsIgnoreCase(controlType)) {
						populateHeaters(heaterList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.BLINDS.toString().equalsIgnoreCase(controlType)) {
						populateBlinds(blindList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.MUSIC_PLAYER.toString().equalsIgnoreCase(controlType)) {
						populateSpeakers(speakerList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.OC_SENSOR.toString().equalsIgnoreCase(controlType)) {
						populateContactSensors(contactSensorList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.MOTION_SENSOR.toString().equalsIgnoreCase(controlType)) {
						populateMotionSensors(motionSensorList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.SWITCH.toString().equalsIgnoreCase(controlType)) {
						populateSwitches(switchList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.CAMERA.toString().equalsIgnoreCase(controlType)) {
						populateCameras(cameraList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.STORAGE.toString().equalsIgnoreCase(controlType)) {
						populateStorages(storageList);
					}
					
					if (org.apache.commons.lang3.StringUtils.isBlank(controlType) ||
							SmartThingsDeviceType.TV.toString().equalsIgnoreCase(controlType)) {
						populateTvs(tvList);
					}
					// The dialog closes and the header is refreshed only after every allowed
					// section is filled; refreshHeader then sees the new camera and storage lists.
					dismissProgress();
					refreshHeader();
					rootView.setVisibility(View.VISIBLE);
				}
				break;
			// Scene rows arrive ordered by sceneName, descending, as requested in onCreateLoader.
			case SCENE_LOADER:
				DebugLog.logDebug(CLASS_TAG, "SCENE_LOADER");
				ArrayList<SmartThingsScene> scenes = new ArrayList<SmartThingsScene>();
				// On an empty cursor moveToFirst leaves it past the last row, so the loop never
				// runs and the empty text is shown.
				data.moveToFirst();
				while(!data.isAfterLast()) {
					SmartThingsScene scene = CupboardFactory.cupboard().withCursor(data)
							.get(SmartThingsScene.class);
					scenes.add(scene);
					data.moveToNext();
				}
				
				if (scenes.size() > 0) {
					// A new adapter is built on each load; tapping a scene passes the scene object
					// to runScene.
					sceneAdapter = new SceneAdapter(getContext(), scenes, new ActionCallback() {

						@Override
						public void onAction(String action, Object data, int position) {
							runScene((SmartThingsScene) data);
						}
					});
					sceneList.setAdapter(sceneAdapter);
					sceneAdapter.notifyDataSetChanged();
					sceneList.setVisibility(View.VISIBLE);
					emptySceneText.setVisibility(View.GONE);
				}
				else {
					emptySceneText.setText(getString(R.string.no_scene_found));
					emptySceneText.setVisibility(View.VISIBLE);
					sceneList.setVisibility(View.GONE);
				}
				dismissProgress();
				break;
			}
		}
		catch (Exception e) {
			// A failure such as unparsable device JSON skips the rest of this load, including its
			// dismissProgress call, and is only printed and logged.
			e.printStackTrace();
			DebugLog.logError(CLASS_TAG, e.getMessage());
		}
	}
	
	/**
	 * A null projection and selection read every column and row of the table. An id other than the
	 * two loader ids returns null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		switch(id) {
		case DEVICE_LOADER:
			loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, null,
					null, null);
			break;
		case SCENE_LOADER:
			loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_SCENE_URI, null, null,
					null, "sceneName DESC");
			break;
		}
		return loader;
	}
	
	/**
	 * Empties every device spinner so none shows rows from a cursor that is no longer valid; the
	 * scene list is not touched.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		lockAdapter.clear();
		airconAdapter.clear();
		heaterAdapter.clear();
		lightAdapter.clear();
		blindAdapter.clear();
		speakerAdapter.clear();
		cameraAdapter.clear();
		contactSensorAdapter.clear();
		motionSensorAdapter.clear();
		storageAdapter.clear();
		switchAdapter.clear();
		tvAdapter.clear();
	}
	
	/**
	 * restartLoader drops any loader with this id and builds a new one through onCreateLoader, so
	 * each sync result rereads the whole table. Nothing happens once the fragment is detached.
	 */
	public void reloadLoader(int loader) {
		if (getActivity() == null) {
			return;
		}
		getLoaderManager().restartLoader(loader, null, this);
	}
	
	public void openApp(Context context, String packageName) {
		// getLaunchIntentForPackage returns null when the package has no launchable activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		DebugLog.logDebug(CLASS_TAG, "packageName : " + packageName +" " + intent);
		if (intent == null) {
			// app not installed: open its store page instead
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
		}
		// The new-task flag is added in both cases before starting; a missing store app throws
		// ActivityNotFoundException, which the detail-button cases catch.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Handles one live device record from the subscription. The payload is the device JSON, which
	 * is parsed, keyed by its own id and inserted into the device table while the fragment is
	 * attached; headers are only passed through to the log.
	 */
	@Override
	public void onRecord(Map<String, String> headers, String payload) {
		DebugLog.logDebug(CLASS_TAG, "onMessage : " + payload);

		Gson gson = new GsonBuilder().create();
		SmartThingsDevice device = gson.fromJson(payload, SmartThingsDevice.class);
		// Makes Cupboard's _id the same as the server id, as sendDeviceUpdate does for its
		// responses.
		device.set_id(device.getId());
		SmartThingsDeviceData deviceData = gson.fromJson(device.getData(),
				SmartThingsDeviceData.class);
		DebugLog.logDebug(CLASS_TAG, deviceData.getDeviceType() + " " + deviceData.getStatus());
		if (getActivity() != null) {
			getActivity().getContentResolver().insert(
					KeppelAppProviderContract.SMART_THINGS_DEVICE_URI,
					CupboardFactory.cupboard().withEntity(SmartThingsDevice.class)
					.toContentValues(device));
		}
	}

	/**
	 * Subscribes to live device records for the user's unit. It does nothing without a profile,
	 * and otherwise passes the same PendingRequest to the host on every call.
	 */
	public void subscribeDevices() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if (profile != null) {
			if (subscription == null) {
				// The id is passed as a string so MessageFormat adds no locale grouping. The result
				// is a channel of the form /topic/condo-units/<id>/devices.
				String channel = MessageFormat.format("/topic/condo-units/{0}/devices", String.valueOf(profile.getUnit().getId()));
				// This fragment is the record listener for the request, so incoming records reach
				// onRecord.
				subscription = new PendingRequest("sub-ALL", channel, this);
			}
			fragmentCallback.subscribe(subscription);
		}
	}
	
	/**
	 * The order matters. The header is refreshed first, then the result receivers are registered
	 * before syncDevices starts, so a result sent back quickly still arrives. The subscription
	 * comes last.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DebugLog.logDebug(CLASS_TAG, "onResume");
		refreshHeader();
		// One receiver is registered under two filters, one per sync service; the single
		// unregisterReceiver call in onPause removes both.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
				new IntentFilter("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
				new IntentFilter("net.torlevia.keppelapp.SmartThingsSceneSyncServcie.RESULT"));
		
		TccApplication.getInstance().getAnalytics().setCurrentScreen(getActivity(), getString(R.string.menu_smart_controls),
				getString(R.string.menu_smart_controls));
		
		// A new loading dialog replaces any earlier one and stays open until onLoadFinished closes
		// it.
		this.showProgress(getString(R.string.loading));
		syncDevices();
		
		subscribeDevices();
	}
	
	/**
	 * Fails fast with a ClassCastException that names the activity when it does not implement
	 * FragmentCallback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentCallback = (FragmentCallback) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
		}
	}
	
	/**
	 * Undoes what onResume set up: pending handler work, the result receivers, the scene sheet and
	 * the live subscription.
	 */
	@Override
	public void onPause() {
		super.onPause();
		DebugLog.logDebug(CLASS_TAG, "onPause");
		// Drops pending NO_DEVICE messages and delayed response runnables; a response whose 500 ms
		// delay has not passed then never hides its progress view or stores its device.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
		// Hides the scene controls sheet this screen showed in refreshHeader, and drops the live
		// device subscription.
		fragmentCallback.setBottomSheetVisible(false, false);
		fragmentCallback.unsubscribe(subscription);
	}
	
	/**
	 * The two actions match the filters registered in onResume. resultCode is read only for the
	 * log, so every result, successful or not, reloads its loader.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int resultCode = intent.getIntExtra("resultCode", 0);
			DebugLog.logDebug(CLASS_TAG, "on receive - " + intent.getAction() + " : " + resultCode);
			if (intent.getAction().equals("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT")) {
				// A device sync result rereads the device table, which refills every allowed
				// section and restores each remembered selection.
				reloadLoader(DEVICE_LOADER);
			}
			else if (intent.getAction().equals("net.torlevia.keppelapp.SmartThingsSceneSyncServcie.RESULT")) {
				// A scene sync result rereads the scene table and rebuilds the scene list in the
				// bottom sheet.
				reloadLoader(SCENE_LOADER);
			}
		}
	};
}
