/*
 * Builds the home dashboard: a strip of smart controls, a strip of community shortcuts, a banner
 * for the newest unacknowledged notification, and a lifestyle pager that advances on its own. A
 * tap on a smart control starts a numbered cursor loader. Its result becomes a message for
 * HomeHandler, which checks access and then swaps the matching detail fragment into the container;
 * other taps replace the container directly. Three sources feed the screen: content-provider
 * queries, a network call for available devices that rebuilds the smart control strip, and a
 * view-model observation of the stored integration settings that can rebuild the pager. onResume
 * registers the sync-result receiver, starts loaders and the 5-second pager timer, and onPause
 * removes all of these again.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.news.model.SphConfig;
import app.news.ui.NewsViewModel;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.api.Resource;
import net.torlevia.tcc.chooser.NearbyAccessDialog;
import net.torlevia.tcc.model.DeviceDTO;
import net.torlevia.tcc.model.DeviceInfo;
import net.torlevia.tcc.model.DevicesInfo;
import net.torlevia.tcc.model.FacilityBookingDeviceInfo;
import net.torlevia.tcc.model.FeedBack;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Notification;
import net.torlevia.tcc.model.SmartDeviceDTO;
import net.torlevia.tcc.model.SmartThingsDeviceType;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.news.NewsHostFragment;
import net.torlevia.tcc.viewmodel.SystemConfigViewModel;
import net.torlevia.tcc.service.NotificationSyncService;
import net.torlevia.tcc.service.ResidentSyncService;
import net.torlevia.tcc.service.SmartThingsDeviceSyncService;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.MyCoralsAdapter;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.util.SmartControlsAdapter;
import net.torlevia.tcc.views.DotIndicatorDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Needs a host activity that implements FragmentCallback, which it uses for dialogs, navigation
 * and titles. It is also the listener for both strip adapters (onModeChanged, onTabChanged), the
 * lifestyle adapter (onItemClick), view clicks and its own loaders.
 */
public class HomeFragment extends Fragment implements FeedBackCallback, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		LifestyleDashboardAdapter.OnDashboardClickListener {

	private final static String TAG = HomeFragment.class.getName();

	/**
	 * Set in onAttach from the host and used without null checks in onCreateView, onResume and the
	 * handler, so every dialog, title and navigation call depends on it.
	 */
	FragmentCallback callback;

	/**
	 * Shown only when loader 0 finds an unacknowledged notification, hidden otherwise; tapping it
	 * opens NotificationsFragment through onClick.
	 */
	FrameLayout notificationLayout;

	TextView notificationText;

	/**
	 * Taken from one of two label arrays chosen by the tenant flag in onCreateView; onTabChanged
	 * reads the label at the tapped position, so it must stay index-aligned with myCoralsAdapter.
	 */
	String[] myCoralsLabels;

	int[] myCoralsIcons;

	/**
	 * Replaced each time setupSmartControls runs and set to the same array the adapter was built
	 * with, so a position reported to onModeChanged always indexes the label the user saw.
	 */
	String[] controlLabels;

	RecyclerView smartControlsList;

	/**
	 * Paging arrows for the smart control strip; their visibility is recomputed from the first and
	 * last visible positions on every scroll or arrow tap.
	 */
	ImageView smartRightArrow;
	ImageView smartLeftArrow;

	RecyclerView myCoralsList;

	ImageView myCoralsLeftArrow;
	ImageView myCoralsRightArrow;

	/**
	 * Read by the scroll listener and arrow handlers to find the last valid position of the
	 * shortcut strip.
	 */
	RecyclerView.Adapter myCoralsAdapter;

	/**
	 * Latest unacknowledged notification read by loader 0; null when that query returns no row,
	 * which hides the banner.
	 */
	Notification notification;
	/**
	 * Parsed by loader 12 from the APP_CONTACT_SMART_HOME configuration; while it is null the
	 * call-for-assistance action of message 100 does nothing.
	 */
	String contactNo;

	/**
	 * The adapter and layout manager are read by handler message 201 to find the next page; the
	 * indicator is kept so it can be removed before the pager is rebuilt.
	 */
	private LifestyleDashboardAdapter lifeStyleAdapter;
	private LinearLayoutManager lifeStyleLayoutManager;
	private DotIndicatorDecoration lifeStyleIndicator;
	private RecyclerView lifeStyleViewPager;
	private FrameLayout lifeStyleLayoutView;

	/**
	 * Created in onViewCreated and used only to observe the integration configuration in
	 * observeIntegrationInfo.
	 */
	private SystemConfigViewModel viewModel;

	/**
	 * Takes no arguments, so no bundle is set; all state is loaded after attach, from preferences,
	 * loaders and the network.
	 */
	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	/**
	 * Fails fast with ClassCastException when the host does not implement FragmentCallback,
	 * instead of failing later on the first callback use.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			callback = (FragmentCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement FragmentCallback");
		}
	}

	/**
	 * The support Fragment calls this overload from onAttach(Context) when the host is an
	 * activity, so the same host can be assigned here a second time with the same cast check.
	 */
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Registered in onResume and unregistered in onPause. Each broadcast re-runs loader 0 so the
	 * banner shows the newest unacknowledged notification. The resultCode extra is only logged, so
	 * success and failure both cause a reload.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("resultCode", 0);
			DebugLog.logDebug(TAG, "on receive : " + status);
			loadSmartDevices(0);
		}
	};

	/**
	 * Finds the views, builds both horizontal strips and the lifestyle pager, and wires the arrow
	 * buttons. The smart control strip is first built from the fixed label array because
	 * devicesInfo is still null here; it is rebuilt once loadAvailableDevices succeeds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_home_2, container, false);

		// Hides the host's bottom sheet while the dashboard is shown; onResume repeats this when
		// the user comes back from another screen.
		callback.setBottomSheetVisible(false, false);

		FrameLayout headerLayout = (FrameLayout) view.findViewById(R.id.header_img_layout);
		lifeStyleLayoutView = (FrameLayout) view.findViewById(R.id.lifeStyleLayout);
		lifeStyleLayoutView.setOnClickListener(this);

		notificationLayout = (FrameLayout) view.findViewById(R.id.notification);
		notificationLayout.setOnClickListener(this);

		notificationText = (TextView) view.findViewById(R.id.tvNotification);
		TextView myControls = (TextView) view.findViewById(R.id.myControl);
		LinearLayout smartLayout = (LinearLayout) view.findViewById(R.id.layout_smart);

		smartControlsList = (RecyclerView) view.findViewById(R.id.rvSmartControls);
		smartLeftArrow = (ImageView) view.findViewById(R.id.ivLeft);
		smartRightArrow = (ImageView) view.findViewById(R.id.ivRight);
		// Must run after smartControlsList and both arrows are assigned, because
		// setupSmartControls attaches its listeners to them.
		setupSmartControls();

		myCoralsList = (RecyclerView) view.findViewById(R.id.rvMyCorals);
		myCoralsList.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		myCoralsList.setLayoutManager(layoutManager);

		// Centres the strip inside its parent; the cast requires the list's direct parent in the
		// layout to be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) myCoralsList.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER;

		// Tenants and non-tenants get different label and icon arrays. In each branch the
		// TypedArray is copied into an int array of resource ids, with 0 for any entry that is not
		// a resource, and recycled so its storage is returned.
		if (!callback.isTenant()) {
			myCoralsLabels = getResources().getStringArray(R.array.my_corals);
			TypedArray icons = getResources().obtainTypedArray(R.array.my_corals_icons);
			myCoralsIcons = new int[icons.length()];
			for (int i = 0; i < icons.length(); i++) {
				myCoralsIcons[i] = icons.getResourceId(i, 0);
			}
			icons.recycle();
			myCoralsAdapter = new MyCoralsAdapter(myCoralsLabels, myCoralsIcons, this);
			myCoralsList.setAdapter(myCoralsAdapter);
		} else {
			myCoralsLabels = getResources().getStringArray(R.array.my_corals_full_labels);
			TypedArray icons = getResources().obtainTypedArray(R.array.my_corals_full_icons);
			myCoralsIcons = new int[icons.length()];
			for (int i = 0; i < icons.length(); i++) {
				myCoralsIcons[i] = icons.getResourceId(i, 0);
			}
			icons.recycle();
			myCoralsAdapter = new MyCoralsAdapter(myCoralsLabels, myCoralsIcons, this);
			myCoralsList.setAdapter(myCoralsAdapter);
		}

		// Shows only the arrows that lead somewhere. With 10 items: first 0 hides left and shows
		// right; first 3 and last 9 hides right; first 3 and last 6 shows both. The arrow fields
		// are assigned below, and scrolls are reported only after this method has returned.
		myCoralsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// 1. Get the position of 1st visible list item
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// 2. Get the position of last visible list item
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

				if (firstVisibleItemPosition <= 0) {
					myCoralsLeftArrow.setVisibility(View.INVISIBLE);
					myCoralsRightArrow.setVisibility(View.VISIBLE);
				} else if (lastVisibleItemPosition >= (myCoralsAdapter.getItemCount() - 1)) {
					myCoralsRightArrow.setVisibility(View.INVISIBLE);
					myCoralsLeftArrow.setVisibility(View.VISIBLE);
				} else if (firstVisibleItemPosition > 0 && lastVisibleItemPosition < (myCoralsAdapter.getItemCount() - 1)) {
					myCoralsRightArrow.setVisibility(View.VISIBLE);
					myCoralsLeftArrow.setVisibility(View.VISIBLE);
				}
			}
		});

		// Jumps back by one visible page width. With first 5 and last 8 the offset is 5-(8-5)=2,
		// so the list scrolls to position 2. A negative offset is clamped to 0, and any offset of
		// 0 or less hides the left arrow.
		myCoralsLeftArrow = (ImageView) view.findViewById(R.id.ivMyCoralsLeft);
		myCoralsLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 1. Get the position of 1st visible list item
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// 2. Get the position of last visible list item
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

				// 3. Get scroll position
				int scrollOffset = firstVisibleItemPosition - (lastVisibleItemPosition - firstVisibleItemPosition);

				int scrollPosition = (scrollOffset < 0) ? 0 : scrollOffset;
				myCoralsList.scrollToPosition(scrollPosition);

				if (scrollOffset <= 0) {
					myCoralsLeftArrow.setVisibility(View.INVISIBLE);
					myCoralsRightArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > 0 && scrollOffset < (myCoralsAdapter.getItemCount() - 1)) {
					myCoralsRightArrow.setVisibility(View.VISIBLE);
					myCoralsLeftArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > (myCoralsAdapter.getItemCount() - 1)) {
					myCoralsRightArrow.setVisibility(View.INVISIBLE);
					myCoralsLeftArrow.setVisibility(View.VISIBLE);
				}
			}
		});
		// Jumps forward by one visible page width. With first 2 and last 5 the offset is
		// 5+(5-2)=8; in a list of 7 items the scroll is clamped to position 6. The arrows are then
		// set from the unclamped offset.
		myCoralsRightArrow = (ImageView) view.findViewById(R.id.ivMyCoralsRight);
		myCoralsRightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 1. Get the position of 1st visible list item
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// 2. Get the position of last visible list item
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

				// 3. Get scroll position
				int scrollOffset = lastVisibleItemPosition + (lastVisibleItemPosition - firstVisibleItemPosition);

				int scrollPosition = (scrollOffset > (myCoralsAdapter.getItemCount() - 1)) ? (myCoralsAdapter.getItemCount() - 1)
					: scrollOffset;
				myCoralsList.scrollToPosition(scrollPosition);
				if (scrollOffset <= 0) {
					myCoralsLeftArrow.setVisibility(View.INVISIBLE);
					myCoralsRightArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > 0 && scrollOffset < (myCoralsAdapter.getItemCount() - 1)) {
					myCoralsRightArrow.setVisibility(View.VISIBLE);
					myCoralsLeftArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > (myCoralsAdapter.getItemCount() - 1)) {
					myCoralsRightArrow.setVisibility(View.INVISIBLE);
					myCoralsLeftArrow.setVisibility(View.VISIBLE);
				}
			}
		});

		// Turns on the device's Bluetooth adapter when one exists and is off; getDefaultAdapter
		// returns null on hardware without Bluetooth, and that case is skipped.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}

		lifeStyleViewPager = (RecyclerView) view.findViewById(R.id.lifeStyleViewPager);
		this.lifeStyleLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		lifeStyleViewPager.setLayoutManager(lifeStyleLayoutManager);
		// PagerSnapHelper makes the horizontal list settle on one whole page at a time, which
		// message 201 relies on when it takes the first visible position as the current page.
		PagerSnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(lifeStyleViewPager);
		lifeStyleViewPager.setHasFixedSize(true);

		// Builds the pager from whatever integration configuration is already stored;
		// observeIntegrationInfo may rebuild it later.
		setupLifeStylePager();

		return view;
	}

	/**
	 * At most one dialog is held: showProgress replaces it, and dismissProgress clears the field
	 * so repeated dismissals are no-ops.
	 */
	ProgressDialog progressDialog;
	/**
	 * Retrofit service created once per fragment instance, when the field is initialised.
	 */
	APIService apiService = ApiClient.create(APIService.class);
	/**
	 * Entity from the last successful available-devices call. While null, the smart control strip
	 * holds only the fixed labels and onModeChanged cannot reach its device-name fallback.
	 */
	private DevicesInfo devicesInfo;

	/**
	 * Static handler that holds the fragment only through a weak reference, so queued messages
	 * such as the repeating 201 do not keep a destroyed fragment alive. Loader results arrive here
	 * as message codes. Each is acted on only while the fragment is still added to an activity, so
	 * messages delivered after detach are dropped.
	 */
	static class HomeHandler extends Handler {

		private final WeakReference<HomeFragment> fragment;

		HomeHandler(HomeFragment fragment) {
			this.fragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeFragment home = fragment.get();

			if (home != null && home.getActivity() != null && home.isAdded()) {
				switch (msg.what) {
					// Sent when a device query returns no rows. Shows a confirm dialog whose first
					// action pops the back stack and opens a request page through the host, and
					// whose second dials contactNo.
					case 100: {
						home.callback.showConfirmDialog("device not available", home.getString(R.string.device_not_available), false,
							home.getString(R.string.jalletia_store), home.getString(R.string.call_for_assistance),
							home.getString(R.string.cancel), () -> {
								home.getFragmentManager().popBackStack();
								home.callback.openSmartLives("https://www.residence-portal.example/site/front/serving-requests/add");
							}, () -> {
								home.dialPhone(home.contactNo);
							}, null);
					}
					break;
					// Sent by loader 15 when scenes exist. After the access check it selects
					// navigation item 1 and opens SmartControlFragment in its scene mode.
					case 114: {
						if (home.checkTrustedAccess()) {
							home.callback.setNavigationItem(1);

							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, SmartControlFragment.newInstance(null, true), SmartControlFragment.class.getName());
							transaction.addToBackStack(SmartControlFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					// Opens AirconFragment with the device id stored as selected for the intercom
					// type.
					case 115: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.INTERCOM.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, AirconFragment.newInstance(deviceId), AirconFragment.class.getName());
							transaction.addToBackStack(AirconFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					// Sent by loader 16 when function-room devices exist; it opens AirconFragment
					// for the function-room device last selected.
					case 116: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.FUNCTION_ROOM.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, AirconFragment.newInstance(deviceId), AirconFragment.class.getName());
							transaction.addToBackStack(AirconFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					// Sent by loader 1 when locks exist; LockFragment is opened without a device
					// id.
					case 101: {
						if (home.checkTrustedAccess()) {
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, LockFragment.newInstance(null), LockFragment.class.getName());
							transaction.addToBackStack(LockFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					// Cases 102 to 108 and 111 to 112 share one shape. After checkTrustedAccess
					// passes, they read the device id remembered for the type from AppPreferences
					// and replace the container with that type's screen. The transaction is added
					// to the back stack so Back returns to the dashboard. The id can be whatever
					// was stored last for the type.
					case 102: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.AIRCON.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, AirconFragment.newInstance(deviceId), AirconFragment.class.getName());
							transaction.addToBackStack(AirconFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 103: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.WATER_HEATER.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, HeaterFragment.newInstance(deviceId), HeaterFragment.class.getName());
							transaction.addToBackStack(HeaterFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 104: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.COLOR_CONTROL.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, LightFragment.newInstance(deviceId), LightFragment.class.getName());
							transaction.addToBackStack(LightFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 105: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.MUSIC_PLAYER.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, SpeakerFragment.newInstance(deviceId), SpeakerFragment.class.getName());
							transaction.addToBackStack(SpeakerFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 106: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.BLINDS.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, BlindFragment.newInstance(deviceId), BlindFragment.class.getName());
							transaction.addToBackStack(BlindFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 107: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.OC_SENSOR.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, ContactSensorFragment.newInstance(deviceId), ContactSensorFragment.class.getName());
							transaction.addToBackStack(ContactSensorFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 108: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.MOTION_SENSOR.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, MotionSensorFragment.newInstance(deviceId), MotionSensorFragment.class.getName());
							transaction.addToBackStack(MotionSensorFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					// Camera and storage have no dedicated screen; they open SmartControlFragment
					// filtered to that device type and not in scene mode.
					case 109: {
						if (home.checkTrustedAccess()) {
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, SmartControlFragment.newInstance(SmartThingsDeviceType.CAMERA.toString(),
								false), SmartControlFragment.class.getName());
							transaction.addToBackStack(SmartControlFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 110: {
						if (home.checkTrustedAccess()) {
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, SmartControlFragment.newInstance(SmartThingsDeviceType.STORAGE.toString(),
								false), SmartControlFragment.class.getName());
							transaction.addToBackStack(SmartControlFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 111: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.SWITCH.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, SwitchFragment.newInstance(deviceId), SwitchFragment.class.getName());
							transaction.addToBackStack(SwitchFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					case 112: {
						if (home.checkTrustedAccess()) {
							String deviceId = AppPreferences.getSelected(home.getActivity(), SmartThingsDeviceType.TV.toString());
							FragmentTransaction transaction = home.getFragmentManager().beginTransaction();
							transaction.replace(R.id.container, TvFragment.newInstance(deviceId), TvFragment.class.getName());
							transaction.addToBackStack(TvFragment.class.getName());
							transaction.commit();
						}
					}
					break;
					// Advances the lifestyle pager by one page and wraps around: with 3 pages and
					// page 2 visible, (2+1)%3 gives 0. When nothing is laid out,
					// findFirstVisibleItemPosition returns -1 and the pager goes to 0. The message
					// posts itself again every 5000 ms until onPause clears the queue.
					case 201: {
						// auto-advance the lifestyle pager and reschedule
						int count = home.lifeStyleAdapter.getItemCount();
						// Guards the modulo against an empty adapter; the next advance is still
						// scheduled.
						if (count > 0) {
							int firstVisible = home.lifeStyleLayoutManager.findFirstVisibleItemPosition();
							int scrollTo = (firstVisible + 1) % count;
							home.lifeStyleViewPager.scrollToPosition(scrollTo);
						}
						sendEmptyMessageDelayed(201, 5000);
					}
					break;
				}
			}
		}
	}

	/**
	 * Created together with the fragment. onPause removes all its pending messages, which stops
	 * the pager timer and drops any loader results not yet handled.
	 */
	HomeHandler handler = new HomeHandler(this);

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows a dialog only while the fragment is resumed; otherwise it just dismisses any existing
	 * one, so a call made while the screen is leaving never leaves a dialog on screen.
	 */
	private void showProgress(String msg) {
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			if (progressDialog != null) {
				dismissProgress();
			}
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(msg);
			progressDialog.show();
		} else {
			dismissProgress();
		}
	}

	/**
	 * Fetches the devices for the user's condo asynchronously and returns at once; without a unit
	 * in the profile it does nothing. On success the entity is kept in devicesInfo, saved as JSON
	 * under AVAILABLE_DEVICES_LIST, and the smart control strip is rebuilt. On an HTTP error the
	 * mapped message is shown as a toast.
	 */
	private void loadAvailableDevices() {
		UserProfile profile = SecurePrefs.getUserProfile(getContext());
		if (profile.getUnit() == null) {
			return;
		}
		// The dialog covers the request; both callbacks dismiss it before anything else.
		showProgress(getString(R.string.loading_api));

		JsonObject params = new JsonObject();

		Call<DeviceDTO> call = apiService.getAvailableDevices(profile.getUnit().getCondoId());
		call.enqueue(new Callback<DeviceDTO>() {
			@Override
			public void onResponse(Call<DeviceDTO> call, Response<DeviceDTO> response) {

				dismissProgress();

				// Exceptions thrown while handling the response body are logged, and the callback
				// returns normally.
				try {
					Gson gson = new GsonBuilder().create();
					if (response.isSuccessful()) {
						Log.e("11111", response.body().toString());
						devicesInfo = response.body().getEntity();
						AppPreferences.setValue(getContext(), "AVAILABLE_DEVICES_LIST",
							gson.toJson(devicesInfo).toString());

						setupSmartControls();
					} else {
						ApiError error = ErrorMapper.fromResponse(response);
						Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					DebugLog.logErrorException(TAG, "Failed to get available devices", ex);
				}
			}

			@Override
			public void onFailure(Call<DeviceDTO> call, Throwable t) {

				dismissProgress();
				// Failure toasts appear only while the fragment is resumed, so a request that
				// fails after the user has left the screen stays silent.
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError error = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Asks the server to unlock one device of the user's condo by its id, with a body carrying a
	 * sessionId property. Success is only logged; errors are shown as toasts the same way as in
	 * loadAvailableDevices.
	 */
	private void unlockDevice(DeviceInfo deviceInfo) {
		showProgress(getString(R.string.loading_api));
		UserProfile profile = SecurePrefs.getUserProfile(getContext());

		JsonObject params = new JsonObject();
		params.addProperty("sessionId", "-");

		Call<SmartDeviceDTO> call = apiService.putUnlockDevice(profile.getUnit().getCondoId(), deviceInfo.getId(), params);
		call.enqueue(new Callback<SmartDeviceDTO>() {
			@Override
			public void onResponse(Call<SmartDeviceDTO> call, Response<SmartDeviceDTO> response) {

				dismissProgress();

				try {
					if (response.isSuccessful()) {
						DebugLog.logDebug(TAG, "success unlock");
					} else {
						ApiError error = ErrorMapper.fromResponse(response);
						Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					DebugLog.logErrorException(TAG, "failed to unlock device", ex);
				}
			}

			@Override
			public void onFailure(Call<SmartDeviceDTO> call, Throwable t) {

				dismissProgress();
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError error = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Chooses the pages from the stored integration configuration. With no usable URL there is one
	 * banner and no dot indicator; with more than one publication there are three banners;
	 * otherwise two. Called from onCreateView, and again when observeIntegrationInfo sees the
	 * configuration appear or disappear.
	 */
	private void setupLifeStylePager() {
		String sphInfoStr = SecurePrefs.getSphConfiguration(getContext());

		// Removing the old indicator first keeps a second call from drawing two sets of dots, and
		// leaves none in the single-page case.
		if (lifeStyleIndicator != null) {
			lifeStyleViewPager.removeItemDecoration(lifeStyleIndicator);
		}

		SphConfig sphConfig = null;
		// Malformed JSON is logged and sphConfig stays null; Gson also returns null for a null
		// string, so both cases fall into the single-banner branch.
		try {
			sphConfig = new Gson().fromJson(sphInfoStr, SphConfig.class);
		} catch (JsonSyntaxException ex) {
			DebugLog.logErrorException(TAG, "Fail to parse integration info", ex);
		}

		if (sphConfig == null || sphConfig.getSphUrl() == null || sphConfig.getSphUrl().isEmpty()) {

			// Each icon entry pairs with the background at the same index, so the two arrays must
			// stay the same length.
			int[] lstBackground = {R.drawable.jalletia_2};
			int[] lstIcon = {R.drawable.jalletia_logo};

			lifeStyleAdapter = new LifestyleDashboardAdapter(this, lstBackground, lstIcon);
		} else if (sphConfig.getPublications().size() > 1) {

			int[] lstBackground = {R.drawable.jalletia_2, R.drawable.bt_banner, R.drawable.st_banner};
			int[] lstIcon = {R.drawable.jalletia_logo, 0, 0};

			lifeStyleAdapter = new LifestyleDashboardAdapter(this, lstBackground, lstIcon);

			lifeStyleIndicator = new DotIndicatorDecoration();
			lifeStyleViewPager.addItemDecoration(lifeStyleIndicator);
		} else {
			int[] lstBackground = {R.drawable.jalletia_2, R.drawable.bt_banner};
			int[] lstIcon = {R.drawable.jalletia_logo, 0};

			lifeStyleAdapter = new LifestyleDashboardAdapter(this, lstBackground, lstIcon);

			lifeStyleIndicator = new DotIndicatorDecoration();
			lifeStyleViewPager.addItemDecoration(lifeStyleIndicator);
		}
		lifeStyleViewPager.setAdapter(lifeStyleAdapter);
	}

	/**
	 * Returns true only when the profile has a trusted device, the stored associate check passes
	 * and the host reports isTenant. If either of the first two fails, it asks MainActivity to
	 * re-check its session and returns false. If only the tenant test fails, it shows an
	 * unauthorized alert and returns false. Callers skip their navigation on false.
	 */
	private boolean checkTrustedAccess() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());

		if (profile.getTrustedDevice() == null || !SecurePrefs.isDrarezaAssociateCheck()) {
			if (getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).checkDrarezaSession(true);
			}
			return false;
		} else {
			if (callback.isTenant()) {
				return true;
			} else {
				callback.showAlertDialog(getString(R.string.unauthorized), getString(R.string.msg_no_permission), false,
					getString(R.string.ok), null, null, null);
				return false;
			}
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in and does not place the call. A
	 * null number does nothing. If no app handles the intent, ActivityNotFoundException is caught
	 * and ignored.
	 */
	private void dialPhone(String phoneNumber) {
		if (phoneNumber == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Undoes onResume: clears every pending handler message, including the repeating 201,
	 * unregisters the receiver, and dismisses any progress dialog so none stays attached to a
	 * paused screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		DebugLog.logDebug(TAG, "onPause");
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
		dismissProgress();
	}

	/**
	 * Handles a tap on the smart control strip by comparing the tapped label with string
	 * resources. Non-tenants are stopped with an alert. Device types start the matching loader
	 * (door lock uses id 1, smart TV 13), whose result reaches HomeHandler through onLoadFinished.
	 * Labels that match no resource are looked up among the smartDevices names added by
	 * setupSmartControls.
	 */
	@Override
	public void onModeChanged(int position) {

		if (callback != null && !callback.isTenant()) {
			callback.showAlertDialog(getString(R.string.unauthorized), getString(R.string.msg_no_permission), false,
				getString(R.string.ok), null, null, null);
			return;
		}

		// Labels are compared by their text, so changing a string resource or the label array
		// changes which branch runs; the intercom label does nothing.
		if (controlLabels[position].equals(getResources().getString(R.string.control_intercom))) {
			// intercom has no action here
		} else if (controlLabels[position].equals(getResources().getString(R.string.control_bicyclerack))) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.container, ManageBicycleRackFragment.newInstance(), ManageBicycleRackFragment.class.getName());
			transaction.addToBackStack(ManageBicycleRackFragment.class.getName());
			transaction.commit();
		} else if (controlLabels[position].equals(getResources().getString(R.string.scene_controls))) {
			callback.setNavigationItem(1);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.container, SmartControlFragment2.newInstance(null, true), SmartControlFragment2.class.getName());
			transaction.addToBackStack(SmartControlFragment2.class.getName());
			transaction.commit();
		} else if (controlLabels[position].equals(getResources().getString(R.string.door_lock))) {
			loadSmartDevices(1);
		} else if (controlLabels[position].equals(getResources().getString(R.string.aircon))) {
			loadSmartDevices(2);
		} else if (controlLabels[position].equals(getResources().getString(R.string.lightings))) {
			loadSmartDevices(3);
		} else if (controlLabels[position].equals(getResources().getString(R.string.heater))) {
			loadSmartDevices(9);
		} else if (controlLabels[position].equals(getResources().getString(R.string.blinds))) {
			loadSmartDevices(8);
		} else if (controlLabels[position].equals(getResources().getString(R.string.speakers))) {
			loadSmartDevices(4);
		} else if (controlLabels[position].equals(getResources().getString(R.string.smart_tv))) {
			loadSmartDevices(13);
		} else if (controlLabels[position].equals(getResources().getString(R.string.contact_sensor))) {
			loadSmartDevices(5);
		} else if (controlLabels[position].equals(getResources().getString(R.string.motion_sensor))) {
			loadSmartDevices(7);
		} else if (controlLabels[position].equals(getResources().getString(R.string.camera))) {
			loadSmartDevices(10);
		} else if (controlLabels[position].equals(getResources().getString(R.string.personal_storage))) {
			loadSmartDevices(11);
		} else if (controlLabels[position].equals(getResources().getString(R.string.switches))) {
			loadSmartDevices(6);
		} else if (devicesInfo != null) {
			if (smartDevices != null && smartDevices.size() > 0)
			{
				boolean found = false;
				int j = 0;
				// The size check above makes the first get safe. The loop stops at the first name
				// that matches ignoring case, so with duplicate names only the first entry is
				// used.
				do {
					if (controlLabels[position].toLowerCase().equals(smartDevices.get(j).getName().toLowerCase())) {
						// -1 is the id setupSmartControls gives the synthetic Common Access Area
						// entry. Picking it gathers every facility device whose vendor differs
						// from the tested one, then all common and unit-block devices, and offers
						// them in NearbyAccessDialog. If nothing is gathered, no dialog appears.
						if (smartDevices.get(j).getId() == -1) {
							List<DeviceInfo> devices = new ArrayList<>();
							if (devicesInfo.getFacilityBookingList() != null && devicesInfo.getFacilityBookingList().size() > 0)
							{
								FacilityBookingDeviceInfo smartThingsFacility = devicesInfo.getFacilityBookingList().get(0);
								if (smartThingsFacility != null && smartThingsFacility.getFacility() != null && smartThingsFacility.getFacility().getSmartDevices() != null && smartThingsFacility.getFacility().getSmartDevices().size() > 0) {
									for (int i = 0; i < smartThingsFacility.getFacility().getSmartDevices().size(); i++) {
										if (!smartThingsFacility.getFacility().getSmartDevices().get(i).getVendor().equals("NOKE")) {
											devices.add(smartThingsFacility.getFacility().getSmartDevices().get(i));
										}
									}
								}
							}
							if (devicesInfo.getCommonSmartDeviceList() != null && devicesInfo.getCommonSmartDeviceList().size() > 0) {
								devices.addAll(devicesInfo.getCommonSmartDeviceList());
							}
							if (devicesInfo.getUnitBlockSmartDeviceList() != null && devicesInfo.getUnitBlockSmartDeviceList().size() > 0) {
								devices.addAll(devicesInfo.getUnitBlockSmartDeviceList());
							}

							if (devices.size() > 0)
							{
								NearbyAccessDialog nearbyAccessDialog = new NearbyAccessDialog(getContext(), devices, new OnItemActionListener() {
									@Override
									public void onItemAction(String actionId, int position, Object value) {

										// On a pick, users who have smart-home devices must pass
										// the same session and tenant checks as
										// checkTrustedAccess. Then devices of the tested vendor go
										// to the host's own unlock routine and the rest to
										// unlockDevice. A null value asks the user to choose a
										// lock.
										DeviceInfo deviceInfo = (DeviceInfo) value;

										UserProfile userProfile = SecurePrefs.getUserProfile(getContext());
										if (userProfile.hasSmartThingsDevice()) {
											if (!SecurePrefs.isDrarezaAssociateCheck() || userProfile.getTrustedDevice() == null) {
												if (getActivity() instanceof MainActivity) {
													((MainActivity)getActivity()).checkDrarezaSession(true);
												}
												return;
											} else {
												if (((MainActivity)getActivity()).isTenant()) {
													// continue
												} else
												{
													((MainActivity)getActivity()).showAlertDialog(getString(R.string.unauthorized), getString(R.string.msg_no_permission), false,
														getString(R.string.ok), null, null, null);
													return;
												}
											}
										}

										if (deviceInfo != null) {
											if (deviceInfo.getVendor().equals("NOKE")) {
												((MainActivity) getContext()).startNokeUnlock(deviceInfo);
											} else {
												unlockDevice(deviceInfo);
											}
										} else {
											((MainActivity)getContext()).showAlertDialog(getString(R.string.error), "Please select the lock you want to open", false,
												getString(R.string.ok), null, null, null);
										}
									}
								});
								nearbyAccessDialog.show();
							}

						} else {
							// A direct entry is unlocked through the host's routine only when its
							// vendor matches; every non-synthetic entry in smartDevices came from
							// that same vendor filter in setupSmartControls.
							if (smartDevices.get(j).getVendor().equals("NOKE")) {
								((MainActivity)getContext()).startNokeUnlock(smartDevices.get(j));
							}
						}
						// Set even when nothing was unlocked, so the search ends at the first
						// matching name.
						found = true;
					}
					j++;
				} while(j < smartDevices.size() && !found);
			}
		}
	}

	/**
	 * Handles a tap on the shortcut strip. The label at the position is matched ignoring case
	 * against string resources, and the matching screen replaces the container with a back-stack
	 * entry. Empty or null labels, and labels with no match, do nothing.
	 */
	@Override
	public void onTabChanged(int position) {

		String selectedLabel = myCoralsLabels[position];
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(selectedLabel)) {

			if (getString(R.string.laureate).equalsIgnoreCase(selectedLabel)) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, MyCondoFragment.newInstance(false), MyCondoFragment.class.getName());
				transaction.addToBackStack(MyCondoFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.book_facilities).equalsIgnoreCase(selectedLabel)) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, BookFacilityFragment.newInstance(), BookFacilityFragment.class.getName());
				transaction.addToBackStack(BookFacilityFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.new_invites).equalsIgnoreCase(selectedLabel)) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, SendInvitesFragment.newInstance(null, false), SendInvitesFragment.class.getName());
				transaction.addToBackStack(SendInvitesFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.daily_visitors).equalsIgnoreCase(selectedLabel)) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, VisitorsFragment.newInstance(), VisitorsFragment.class.getName());
				transaction.addToBackStack(VisitorsFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.circulars).equalsIgnoreCase(selectedLabel)) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, BulletinBoardFragment.newInstance(), BulletinBoardFragment.class.getName());
				transaction.addToBackStack(BulletinBoardFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.management_office).equalsIgnoreCase(selectedLabel)) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, ManagementOfficeFragment.newInstance(), ManagementOfficeFragment.class.getName());
				transaction.addToBackStack(ManagementOfficeFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.guard_house).equalsIgnoreCase(selectedLabel)) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, GuardHouseFragment.newInstance(), GuardHouseFragment.class.getName());
				transaction.addToBackStack(GuardHouseFragment.class.getName());
				transaction.commit();
			} else if (getString(R.string.useful_info).equalsIgnoreCase(selectedLabel)) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, UsefulInfoFragment.newInstance(), UsefulInfoFragment.class.getName());
				transaction.addToBackStack(UsefulInfoFragment.class.getName());
				transaction.commit();
			}
		}
	}

	/**
	 * Resets the host chrome (navigation hidden, no selected item, no title) and registers the
	 * sync-result receiver. It then starts loader 0 for the banner and loader 12 for the contact
	 * number, logs the screen to analytics, refreshes the available devices, and schedules the
	 * first pager advance after 5000 ms. onPause cancels the receiver and the handler work again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		callback.setNavigationVisible(false);
		callback.setNavigationItem(-1);
		callback.setBottomSheetVisible(false, false);
		callback.setTitle(null);
		// Only local broadcasts with exactly this action reach resultReceiver.
		IntentFilter filter = new IntentFilter("net.torlevia.keppelapp.NotificationSyncService.RESULT");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, filter);
		loadSmartDevices(0);
		loadSmartDevices(12);
		TccApplication.getInstance().getAnalytics().setCurrentScreen(getActivity(), getString(R.string.dashboard), getString(R.string.dashboard));
		DebugLog.logDebug(TAG, "send screen name Dashboard");

		loadAvailableDevices();

		handler.sendEmptyMessageDelayed(201, 5000);
	}

	/**
	 * Starts the loader with the given id, which selects the query in onCreateLoader. Because
	 * onLoadFinished destroys each loader after use, initLoader builds a fresh query on every call
	 * and does not reuse a cached cursor. Without an activity the request is dropped.
	 */
	public void loadSmartDevices(int loaderId) {
		if (getActivity() != null) {
			getLoaderManager().initLoader(loaderId, null, this);
		}
	}

	/**
	 * Maps loader ids to provider queries: 0 is the newest unacknowledged notification, 12 a named
	 * system configuration, 14 every device, 15 all scenes by name, and the rest the devices of
	 * one type. An id outside 0 to 16 returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
			case 0:
				// The limit is appended to the sort clause so the query asks for only the latest
				// row by updatedDate.
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.NOTIFICATION_URI, null,
					"acknowledge=?", new String[]{String.valueOf(0)},
					"updatedDate DESC limit 1");
				break;
			case 1:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.LOCK.toString()}, null);
				break;
			case 2:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.AIRCON.toString()}, null);
				break;
			case 3:
				// Lights cover two device types through an IN clause; the placeholder helper is
				// asked for 2 markers to match the two selection arguments.
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType in (" + DateUtils.placeholders(2) + ")", new String[]{
						SmartThingsDeviceType.COLOR_CONTROL.toString(), SmartThingsDeviceType.DIMMER_SWITCH.toString()}, null);
				break;
			case 4:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.MUSIC_PLAYER.toString()}, null);
				break;
			case 5:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.OC_SENSOR.toString()}, null);
				break;
			case 6:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.SWITCH.toString()}, null);
				break;
			case 7:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.MOTION_SENSOR.toString()},
					null);
				break;
			case 8:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.BLINDS.toString()}, null);
				break;
			case 9:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.WATER_HEATER.toString()},
					null);
				break;
			case 10:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.CAMERA.toString()}, null);
				break;
			case 11:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.STORAGE.toString()}, null);
				break;
			case 12:
				String whereClause = "name=?";
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SYSTEM_CONFIG_URI, null, whereClause,
					new String[]{"APP_CONTACT_SMART_HOME"}, null);
				break;
			case 13:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.TV.toString()}, null);
				break;
			case 14:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, null, null, null);
				break;
			case 15:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_SCENE_URI, null, null, null,
					"sceneName DESC");
				break;
			case 16:
				loader = new CursorLoader(getActivity(), KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null,
					"deviceType=?", new String[]{SmartThingsDeviceType.FUNCTION_ROOM.toString()},
					null);
				break;
		}
		return loader;
	}

	/**
	 * Turns each finished query into UI or a handler message. Device-type loaders send 100 when
	 * the cursor is empty and the type's screen code otherwise. Messages go through the handler,
	 * so the fragment change runs on a later main-thread pass after the access check. Every loader
	 * is destroyed at the end so the next tap queries again.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 0:
				// Cupboard maps the first cursor row onto a Notification, or returns null when
				// there is no row, which hides the banner.
				notification = CupboardFactory.cupboard().withCursor(data).get(Notification.class);
				if (notification != null) {
					notificationLayout.setVisibility(View.VISIBLE);

					// Both dates are cut to the start of their day before comparing, so any time
					// today reads Today. A notification created yesterday at 21:05 shows
					// "Yesterday, 09:05 PM", then the message on a new line; older ones show the
					// dd/MM/yy date instead.
					Date notificationDate = DateUtils.startOfDay(new Date(notification.getCreatedDate()));
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.add(Calendar.DATE, -1);
					Date yesterday = DateUtils.startOfDay(calendar.getTime());

					String sDateTime = "";
					if (notificationDate.compareTo(DateUtils.startOfDay(new Date())) == 0) {
						sDateTime += "Today, ";
					} else if (notificationDate.compareTo(yesterday) == 0) {
						sDateTime += "Yesterday, ";
					} else {
						sDateTime += DateUtils.format(new Date(notification.getCreatedDate()), "dd/MM/yy") + ", ";
					}

					sDateTime += DateUtils.format(new Date(notification.getCreatedDate()), "hh:mm a") + "\n" + notification.getMessage();
					notificationText.setText(sDateTime);
				} else {
					notificationLayout.setVisibility(View.GONE);
				}
				break;
			case 1:
				DebugLog.logDebug(TAG, "LOCK_LOADER");
				// moveToFirst is false on an empty cursor, so the count test only repeats that
				// case; either way an empty result sends message 100.
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(101);
				}
				break;
			case 2:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(102);
				}
				break;
			case 3:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(104);
				}
				break;
			case 4:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(105);
				}
				break;
			case 5:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(107);
				}
				break;
			case 6:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(111);
				}
				break;
			case 7:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(108);
				}
				break;
			case 8:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(106);
				}
				break;
			case 9:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(103);
				}
				break;
			case 10:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(109);
				}
				break;
			case 11:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(110);
				}
				break;
			case 12:
				// The configuration value is JSON; contactNo is read from it as a string for the
				// assistance action of message 100. If no row is found, the previous number is
				// kept.
				SystemConfiguration sysConf = CupboardFactory.cupboard().withCursor(data).get(SystemConfiguration.class);
				if (sysConf != null) {
					Gson gson = new GsonBuilder().create();
					final JsonObject jsonObject = gson.fromJson(sysConf.getValue(), JsonElement.class).getAsJsonObject();
					contactNo = jsonObject.get("contactNo").getAsString();
				}
				break;
			case 13:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(112);
				}
				break;
			case 14:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(113);
				}
				break;
			case 15:
				DebugLog.logDebug(TAG, "SCENE_LOADER");
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(114);
				}
				break;
			case 16:
				if (!data.moveToFirst() || data.getCount() == 0) {
					handler.sendEmptyMessage(100);
				} else {
					handler.sendEmptyMessage(116);
				}
				break;
		}

		// Destroying the loader here means a later initLoader with the same id runs a new query
		// and delivers a new result.
		getLoaderManager().destroyLoader(loader.getId());
	}

	/**
	 * No cursor is kept after onLoadFinished returns, so nothing has to be released here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Queues a background notification sync for the user's unit, condo and user name; without a
	 * profile or unit it does nothing. The association-code push type is excluded unless this
	 * device is the trusted primary device.
	 */
	private void startNotificationSync() {

		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if (profile != null && profile.getUnit() != null) {
			DebugLog.logDebug(TAG, "unit no : " + profile.getUnit().getId());
			Intent service = new Intent(getActivity(), NotificationSyncService.class);
			service.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
			service.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
			service.putExtra("net.torlevia.keppelapp.USER_ID", profile.getAuthentication().getUserName());
			if (profile.getTrustedDevice() == null || !profile.getTrustedDevice().isPrimaryDeivce()) {
				service.putExtra("net.torlevia.keppelapp.EXCLUDE_PUSH_MSG_TYPE", "ASSOCIATION_CODE");
			}
			NotificationSyncService.enqueueNotificationSync(getContext(), service);
		}
	}

	/**
	 * Queues a resident sync for the unit and resident account with the EXTPUB view format; it
	 * reads the resident account from the profile as well as the unit.
	 */
	private void startResidentSync() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if (profile != null && profile.getUnit() != null) {

			Intent service = new Intent(getActivity(), ResidentSyncService.class);
			service.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
			service.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
			service.putExtra("net.torlevia.keppelapp.RESIDENT_ACC_ID", profile.getResidentAccount().getId());
			service.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
			ResidentSyncService.enqueueResidentSync(getContext(), service);
		}
	}

	/**
	 * Queues a smart-device sync for the user's condo and unit with the EXTPUB view format;
	 * skipped without a profile or unit.
	 */
	private void startSmartThingsDeviceSync() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if (profile != null && profile.getUnit() != null) {

			Log.e("conDo", "" + profile.getUnit().getCondoId());

			Intent service = new Intent(getActivity(), SmartThingsDeviceSyncService.class);
			service.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
			service.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
			service.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
			SmartThingsDeviceSyncService.enqueueSmartThingsDeviceSync(getContext(), service);
		}
	}

	/**
	 * Receives lifestyle pager taps. Section 0 opens one of two web pages by position; sections 1
	 * and 2 open the news host for the bt and st publications. Other sections and positions do
	 * nothing.
	 */
	@Override
	public void onItemClick(int section, int position) {
		switch (section) {
			case 0: {
				if (position == 0) {
					// open SL url
					callback.openSmartLives(getString(R.string.smart_lives_main_url));
				} else if (position == 1) {
					// open JALLETIA url
					callback.openHelp("", getString(R.string.jalletia_url));
				}
				break;
			}
			case 1: {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, NewsHostFragment.newInstance(NewsViewModel.Publication.bt),
					NewsHostFragment.class.getName());
				transaction.addToBackStack(NewsHostFragment.class.getName());
				transaction.commit();
				break;
			}
			case 2: {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, NewsHostFragment.newInstance(NewsViewModel.Publication.st),
					NewsHostFragment.class.getName());
				transaction.addToBackStack(NewsHostFragment.class.getName());
				transaction.commit();
				break;
			}
		}
	}

	/**
	 * Starts the three background syncs each time the view is created, then observes the
	 * integration configuration; the observer is tied to getViewLifecycleOwner, which exists only
	 * once the view does.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewModel = ViewModelProviders.of(this).get(SystemConfigViewModel.class);
		startNotificationSync();
		startResidentSync();
		startSmartThingsDeviceSync();
		observeIntegrationInfo();
	}

	/**
	 * Records whether integration configuration was stored before observing. On each successful
	 * result it stores the new value, or clears it, and rebuilds the pager only if presence
	 * changed. For example, with nothing stored and a configuration returned, false differs from
	 * true and the pager gains its extra banners. The comparison uses the value captured when
	 * observation began.
	 */
	private void observeIntegrationInfo() {

		UserProfile profile = SecurePrefs.getUserProfile(getContext());
		if (profile != null && profile.getUnit() != null) {

			String sphInfoStr = SecurePrefs.getSphConfiguration(getContext());
			boolean hasSession = sphInfoStr != null && !sphInfoStr.isEmpty();

			viewModel.getSystemConfiguration(profile.getUnit().getCondoId(), "SPH_INTEGRATION_INFO")
				.observe(getViewLifecycleOwner(), sysconfRes -> {

					if (sysconfRes.getStatus() == Resource.Status.SUCCESS) {

						String sphStr = null;

						SystemConfiguration sysConfig = sysconfRes.getData();
						if (sysConfig != null) {
							sphStr = sysConfig.getValue();
							SecurePrefs.saveSphConfiguration(getContext(), sphStr);
						} else {
							SecurePrefs.saveSphConfiguration(getContext(), null);
						}

						boolean nowHasSession = sphStr != null && !sphStr.isEmpty();

						if (hasSession != nowHasSession) {
							setupLifeStylePager();
						}
					}
				});
		}
	}

	/**
	 * Access entries placed before the fixed labels, rebuilt by setupSmartControls each time
	 * devicesInfo is set; onModeChanged looks up tapped names here. Stays null until devicesInfo
	 * is first available.
	 */
	public List<DeviceInfo> smartDevices = null;

	/**
	 * Rebuilds the smart control strip. Without devicesInfo it shows the fixed labels and icons.
	 * Otherwise it lists the first facility booking's devices of the tested vendor, then a Common
	 * Access Area entry with id -1 if common devices exist, then the fixed labels. With two
	 * devices and 12 fixed labels that gives 14 entries, positions 0 and 1 being devices.
	 */
	public void setupSmartControls() {

		smartControlsList.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		smartControlsList.setLayoutManager(layoutManager);

		FacilityBookingDeviceInfo smartThingsFacility;
		DeviceInfo noke;
		String[] allLabels = null;
		int[] icons = null;
		controlLabels = null;
		if (devicesInfo != null)
		{
			smartDevices = new ArrayList<>();

			if (devicesInfo.getFacilityBookingList() != null && devicesInfo.getFacilityBookingList().size() > 0)
			{
				smartThingsFacility = devicesInfo.getFacilityBookingList().get(0);
				if (smartThingsFacility != null && smartThingsFacility.getFacility() != null && smartThingsFacility.getFacility().getSmartDevices() != null && smartThingsFacility.getFacility().getSmartDevices().size() > 0) {
					for (int i = 0; i < smartThingsFacility.getFacility().getSmartDevices().size(); i++) {
						if (smartThingsFacility.getFacility().getSmartDevices().get(i).getVendor().equals("NOKE")) {
							smartDevices.add(smartThingsFacility.getFacility().getSmartDevices().get(i));
						}
					}
				}
			}

			if (devicesInfo.getCommonSmartDeviceList() != null && devicesInfo.getCommonSmartDeviceList().size() > 0)
			{
				// The synthetic entry stands for all common devices; onModeChanged recognises it
				// by the id -1 and expands it into a chooser.
				noke = new DeviceInfo(-1L, "Common Access Area");
				smartDevices.add(noke);
			}

			if (smartDevices != null)
			{
				// Sized for the access entries plus the fixed labels; the device part is filled
				// first, so count then continues into the fixed part.
				allLabels = new String[getResources().getStringArray(R.array.smart_control_labels).length + smartDevices.size()];
				TypedArray allIcons = getResources().obtainTypedArray(R.array.smart_control_icons);
				icons = new int[smartDevices.size() + allIcons.length()];
				int count = 0;
				for (int i = 0; i < smartDevices.size(); i++)
				{
					// The icon comes from the first keyword found in the lower-cased name, checked
					// in the order lift, gym, tennis, room, so "Function Room Gym" gets the gym
					// icon. Any other name gets the lock icon.
					if (smartDevices.get(i).getName().toLowerCase().contains("lift".toLowerCase()))
					{
						icons[count] = R.drawable.selector_icon_lift_loby;
					} else if (smartDevices.get(i).getName().toLowerCase().contains("gym".toLowerCase()))
					{
						icons[count] = R.drawable.selector_icon_gym;
					} else if (smartDevices.get(i).getName().toLowerCase().contains("tennis".toLowerCase()))
					{
						icons[count] = R.drawable.selector_icon_lock_dashboard;
					}else if (smartDevices.get(i).getName().toLowerCase().contains("room".toLowerCase()))
					{
						icons[count] = R.drawable.selector_icon_function_room;
					}else
					{
						icons[count] = R.drawable.selector_icon_lock_dashboard;
					}
					allLabels[count] = smartDevices.get(i).getName();
					count++;
				}
				// Fixed labels follow the devices, each paired with the icon at the same index of
				// the icon array.
				for (int i = 0; i <getResources().getStringArray(R.array.smart_control_labels).length; i++)
				{
					allLabels[count] = getResources().getStringArray(R.array.smart_control_labels)[i];
					icons[count] = allIcons.getResourceId(i, 0);
					count++;
				}
				allIcons.recycle();
			}
		}else
		{
			allLabels = getResources().getStringArray(R.array.smart_control_labels);
			TypedArray allIcons = getResources().obtainTypedArray(R.array.smart_control_icons);
			icons = new int[allIcons.length()];
			for (int i = 0; i < allIcons.length(); i++) {
				icons[i] = allIcons.getResourceId(i, 0);
			}
			allIcons.recycle();
		}

		SmartControlsAdapter adapter = new SmartControlsAdapter(allLabels, icons, this);
		controlLabels = allLabels;
		smartControlsList.setAdapter(adapter);

		// Clears the previous listener first, since this method runs again after each devices load
		// and would otherwise stack listeners bound to old adapters.
		smartControlsList.clearOnScrollListeners();
		smartControlsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// 1. Get the position of 1st visible list item
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// 2. Get the position of last visible list item
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

				Log.e("1111111", firstVisibleItemPosition + " / " + lastVisibleItemPosition + " / " + dx + " / " + dy);
				// Both positions are -1 while nothing is laid out; such reports are skipped so the
				// arrows keep their current state.
				if (firstVisibleItemPosition >= 0 && lastVisibleItemPosition >=0)
				{
					if (firstVisibleItemPosition <= 0) {
						smartLeftArrow.setVisibility(View.INVISIBLE);
						smartRightArrow.setVisibility(View.VISIBLE);
					} else if (lastVisibleItemPosition >= (adapter.getItemCount() - 1)) {
						smartRightArrow.setVisibility(View.INVISIBLE);
						smartLeftArrow.setVisibility(View.VISIBLE);
					} else if (firstVisibleItemPosition > 0 && lastVisibleItemPosition < (adapter.getItemCount() - 1)) {
						smartRightArrow.setVisibility(View.VISIBLE);
						smartLeftArrow.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// Setting a click listener replaces the previous one, so each rebuild binds the arrows to
		// the current adapter and layout manager. The offset arithmetic matches the shortcut
		// strip: with first 5 and last 8, the list scrolls to 2.
		smartLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 1. Get the position of 1st visible list item
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// 2. Get the position of last visible list item
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

				// 3. Get scroll position
				int scrollOffset = firstVisibleItemPosition - (lastVisibleItemPosition - firstVisibleItemPosition);

				int scrollPosition = (scrollOffset < 0) ? 0 : scrollOffset;
				smartControlsList.scrollToPosition(scrollPosition);

				if (scrollOffset <= 0) {
					smartLeftArrow.setVisibility(View.INVISIBLE);
					smartRightArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > 0 && scrollOffset < (adapter.getItemCount() - 1)) {
					smartRightArrow.setVisibility(View.VISIBLE);
					smartLeftArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > (adapter.getItemCount() - 1)) {
					smartRightArrow.setVisibility(View.INVISIBLE);
					smartLeftArrow.setVisibility(View.VISIBLE);
				}
			}
		});
		// Forward jump as in the shortcut strip: with first 2 and last 5 the offset is 8, clamped
		// to the last position when the list is shorter.
		smartRightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 1. Get the position of 1st visible list item
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// 2. Get the position of last visible list item
				int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

				// 3. Get scroll position
				int scrollOffset = lastVisibleItemPosition + (lastVisibleItemPosition - firstVisibleItemPosition);

				int scrollPosition = (scrollOffset > (adapter.getItemCount() - 1)) ? (adapter.getItemCount() - 1)
					: scrollOffset;
				smartControlsList.scrollToPosition(scrollPosition);
				if (scrollOffset <= 0) {
					smartLeftArrow.setVisibility(View.INVISIBLE);
					smartRightArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > 0 && scrollOffset < (adapter.getItemCount() - 1)) {
					smartRightArrow.setVisibility(View.VISIBLE);
					smartLeftArrow.setVisibility(View.VISIBLE);
				} else if (scrollOffset > (adapter.getItemCount() - 1)) {
					smartRightArrow.setVisibility(View.INVISIBLE);
					smartLeftArrow.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Dispatches taps by view id. The lifestyle layout opens the main web page, the banner opens
	 * the full notifications list, and the other id opens the help page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.jalletiaLayout: {
				callback.openHelp("", getString(R.string.jalletia_url));
				break;
			}
			case R.id.lifeStyleLayout: {
				callback.openSmartLives(getString(R.string.smart_lives_main_url));
				break;
			}

			case R.id.notification: {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.container, NotificationsFragment.newInstance(), NotificationsFragment.class.getName());
				transaction.addToBackStack(NotificationsFragment.class.getName());
				transaction.commit();
				break;
			}
		}
	}

	/**
	 * Required by FeedBackCallback; submitted feedback triggers nothing on the dashboard.
	 */
	@Override
	public void onFeedBackSubmitted(FeedBack feedBack) {

	}
}
