/*
 * Shows this device's nickname in one tab and a pending new-device authentication code in another,
 * both drawn from the user profile and request kept in SecurePrefs. Background syncs are started
 * on create, on resume, on tab change and on refresh. A change to the "trusted_device_request"
 * preference or a result broadcast posts message 700 to FragmentHandler, which redraws the current
 * tab through refreshDeviceInfo. Nickname edits go straight to APIService, and the returned device
 * replaces the one in the saved profile. A loader reads the APP_CONTACT_SMART_LOCK system
 * configuration to put a contact number into the notification text. Listeners and the receiver are
 * registered in onResume and removed in onPause.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;

import app.model.AssociationRecord;
import app.model.DeviceRecord;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.service.TrustedDeviceRequestSyncService;
import net.torlevia.tcc.service.TrustedDeviceSyncService;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import nl.qbusict.cupboard.CupboardFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must implement FragmentCallback, or onAttach throws.
 */
public class DeviceManagementFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = DeviceManagementFragment.class.getName();

	/**
	 * Host activity, set in onAttach; used for dialogs, the title, the header and navigation.
	 */
	FragmentCallback callback;
	/**
	 * At most one dialog is kept: showProgress closes any open one first, and the field is null
	 * when none is shown.
	 */
	ProgressDialog progressDialog;
	EditText nickNameField;
	ImageView nickNameBackground;
	TextView confirmButton;
	TextView cancelButton;
	TabHost tabHost;
	TextView authenticationCodeView;
	TextView notificationView;
	TextView authenticationNotesView;
	TextView refreshView;
	/**
	 * Filled by onLoadFinished; while it is null or empty, the notification text gets an empty
	 * suffix instead of "for <number>".
	 */
	String contactNo;

	/**
	 * onClick reads this to decide whether the confirm button starts editing (1) or submits (2).
	 */
	int mode = 1;
	/**
	 * Tag of the tab to open first; replaced from the arguments in onCreate.
	 */
	String tagName = "deviceNickName";

	APIService apiService = ApiClient.create(APIService.class);
	/**
	 * Redraws requested from the preference listener and the broadcast receiver all go through
	 * this handler.
	 */
	FragmentHandler handler = new FragmentHandler(this);

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = null; // all columns
		// The query selects only the configuration row whose name is APP_CONTACT_SMART_LOCK.
		String selection = "name=?";
		String sortOrder = null; // default
		String systemConfigName = "APP_CONTACT_SMART_LOCK";
		String[] selectionArgs = new String[] { systemConfigName };
		return new CursorLoader(getActivity(), KeppelAppProviderContract.SYSTEM_CONFIG_URI, projection, selection,
				selectionArgs, sortOrder);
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnConfirm:
			// The confirm button has two roles: in view mode it unlocks the field, and in edit
			// mode it saves.
			if (mode == 1)
				setMode(2);
			else
				submitNickName();
			break;
		case R.id.btnCancel:
			// Returns to view mode without sending anything; the text typed so far stays in the
			// field.
			setMode(1);
			break;
		case R.id.tvRefresh:
			// This dialog is closed by refreshDeviceInfo once a sync result triggers message 700.
			showProgress(getString(R.string.updating));
			syncTrustedDeviceRequest();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both syncs start before the view exists, so fresh data may already be stored when
		// onCreateView draws it.
		syncTrustedDevice();
		syncTrustedDeviceRequest();
		// Expects the arguments set by newInstance; when the key is absent, the nickname tab is
		// used.
		tagName = getArguments().getString("TAG_NAME", "deviceNickName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_device_management, container, false);
		nickNameField = (EditText) v.findViewById(R.id.etNickName);
		nickNameBackground = (ImageView) v.findViewById(R.id.ivNickNameBg);
		notificationView = (TextView) v.findViewById(R.id.new_device_notification_msg);
		authenticationCodeView = (TextView) v.findViewById(R.id.tvAuthenticationCode);
		authenticationNotesView = (TextView) v.findViewById(R.id.tvAuthenticationCodeNotes);
		confirmButton = (TextView) v.findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener(this);
		cancelButton = (TextView) v.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		tabHost = (TabHost) v.findViewById(R.id.tabHost);
		// TabHost needs setup() before tabs can be added when it is not hosted by a TabActivity.
		tabHost.setup();
		View indicator = createTabIndicator(getActivity(),
				getResources().getString(R.string.device_nickname), R.layout.left_tab_bg);
		// The tags "deviceNickName" and "authentication" are the strings that the tab listener and
		// refreshDeviceInfo compare against.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("deviceNickName");
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(R.id.layout_device_nick_name);
		tabHost.addTab(tabSpec);
		View indicator2 = createTabIndicator(getActivity(),
				getResources().getString(R.string.authentication), R.layout.right_tab_bg);
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("authentication");
		tabSpec2.setIndicator(indicator2);
		tabSpec2.setContent(R.id.layout_authentication);
		tabHost.addTab(tabSpec2);
		// The first tab is selected before the change listener is attached, so that selection runs
		// no sync. The permission check is done here and the explicit refresh below covers the rest.
		UserProfile startProfile = SecurePrefs.getUserProfile(getActivity());
		// Falls back when there is no profile, no trusted device, or the device is not the primary
		// one.
		if ("authentication".equals(tagName) && (startProfile == null || startProfile.getTrustedDevice() == null
				|| !startProfile.getTrustedDevice().isPrimaryDeivce()))
			tagName = "deviceNickName";
		tabHost.setCurrentTabByTag(tagName);
		setMode(1);
		// Must run after setCurrentTabByTag, because refreshDeviceInfo draws whichever tab is
		// current.
		refreshDeviceInfo();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tagName) {
				DebugLog.logDebug(TAG, tagName);
				if ("deviceNickName".equals(tagName)) {
					// Draws the stored nickname at once, then starts a sync that may update it
					// later.
					refreshDeviceInfo();
					syncTrustedDevice();
				} else if ("authentication".equals(tagName)) {
					UserProfile profile = SecurePrefs.getUserProfile(getActivity());
					// only the primary device may view the authentication tab
					if (profile == null || profile.getTrustedDevice() == null
							|| !profile.getTrustedDevice().isPrimaryDeivce()) {
						callback.showAlertDialog(getString(R.string.unauthorized), getString(R.string.msg_no_permission_primary_phone), false, getString(R.string.ok),
								null, null, null);
						// Switching back calls this listener again with "deviceNickName", which
						// redraws and syncs that tab.
						tabHost.setCurrentTabByTag("deviceNickName");
					} else {
						refreshDeviceInfo();
						syncTrustedDeviceRequest();
					}
				}
			}
		});
		refreshView = (TextView) v.findViewById(R.id.tvRefresh);
		refreshView.setOnClickListener(this);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the registrations in onResume, so no redraw is requested while the fragment is
		// paused.
		SecurePrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		callback.setNavigationVisible(true);
		callback.setTitle(getString(R.string.deviceManagement));
		callback.setNavigationVisible(true);
		callback.setHeaderImage(R.drawable.more_header);
		callback.setNavigationItem(4);
		SecurePrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
		// Only local broadcasts with this exact action reach resultReceiver.
		IntentFilter intentFilter = new IntentFilter("net.torlevia.keppelapp.TrustedDeviceRequestSyncService.RESULT");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, intentFilter);
		syncTrustedDevice();
		syncTrustedDeviceRequest();
		// Loader id 0 is reused if it already exists, so repeated resumes do not start new
		// queries.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		DebugLog.logDebug(TAG, "onSharedPreferenceChanged : " + key);
		// The key is matched ignoring case, and the redraw goes through the handler so it runs
		// only while the fragment is attached.
		if ("trusted_device_request".equalsIgnoreCase(key)) {
			handler.sendEmptyMessage(700);
		}
	}

	/**
	 * Inflates the given layout without a parent; that layout must contain a TextView with id
	 * tab_indicator to take the label.
	 */
	protected View createTabIndicator(Context context, String text, int layoutRsource) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layoutRsource, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_indicator);
		tv.setText(text);
		return view;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The configuration's value is a JSON text; only its "contactNo" member is used. For
		// example, "6100" gives the suffix "for 6100".
		SystemConfiguration config = CupboardFactory.cupboard().withCursor(data).get(SystemConfiguration.class);
		if (config != null) {
			String jsonConfig = config.getValue();
			Gson gson = new GsonBuilder().create();
			JsonElement configNameElement = gson.fromJson(jsonConfig, JsonElement.class);
			// The stored value must be a JSON object, or this line throws.
			JsonObject configNameObject = configNameElement.getAsJsonObject();
			contactNo = configNameObject.get("contactNo").getAsString();
			notificationView.setText(getString(R.string.new_device_notification_msg,
					org.apache.commons.lang3.StringUtils.isNotEmpty(contactNo) ? "for " + contactNo : ""));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private void submitNickName() {
		// A blank nickname stops here; the validator has already shown the error.
		if (!validateNickName())
			return;
		DateUtils.hideKeyboard(getActivity());
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		// Without a profile or trusted device nothing is sent, and the screen stays in edit mode.
		if (profile != null && profile.getTrustedDevice() != null) {
			showProgress(getString(R.string.updating));
			DeviceRecord entity = profile.getTrustedDevice();
			final Gson gson = new GsonBuilder().create();
			// Changes the device record taken from the profile; it is persisted only after the
			// server replies with success.
			entity.setDisplayName(nickNameField.getText().toString());
			entity.setModelName(DateUtils.getModelName());
			entity.setModelNumber(Build.MODEL);
			DebugLog.logDebug(TAG, "model name : " + DateUtils.getModelName() + " model number : " + Build.MODEL);
			apiService
					.updateTrustedDeviceById(profile.getUnit().getCondoId(), profile.getUnit().getId(),
							profile.getAuthentication().getId(), profile.getTrustedDevice().getId(),
							gson.toJsonTree(entity).getAsJsonObject())
					.enqueue(new Callback<JsonObject>() {
						@Override
						public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
							try {
								// Closed first so that every branch below ends with no spinner.
								dismissProgress();
								DebugLog.logDebug(TAG, "result code: " + response.code());
								int code = response.code();
								if (response.isSuccessful()) {
									DebugLog.logDebug(TAG, "result : " + response.body().toString());
									JsonObject resultObj = response.body();
									// The updated device is expected under the body's "entity"
									// member, and it replaces the one in a freshly read profile.
									DeviceRecord result = gson.fromJson(resultObj.get("entity"), DeviceRecord.class);
									UserProfile profile = SecurePrefs.getUserProfile(getActivity());
									profile.setTrustedDevice(result);
									SecurePrefs.saveUserProfile(getActivity(), profile);
									callback.showAlertDialog(getString(R.string.success), getString(R.string.device_nick_name_update_success_msg), false,
											getString(R.string.ok), null, new Runnable() {
												@Override
												public void run() {
													setMode(1);
												}
											}, null);
								} else if (401 == code) {
									String result = response.errorBody().string();
									DebugLog.logDebug(TAG, "error result : " + code + " " + result);
									// On 401 no dialog is shown; a local broadcast with action
									// "401" is sent instead.
									LocalBroadcastManager.getInstance(getActivity())
											.sendBroadcast(new Intent().setAction(String.valueOf(401)));
								} else {
									String result = response.errorBody().string();
									DebugLog.logDebug(TAG, "error result : " + code + " " + result);
									// The error body is read as a string map, and its first value
									// is shown. For example, {"displayName":"too long"} shows "too
									// long".
									java.lang.reflect.Type mapType = new TypeToken<Map<String, String>>()
									{}.getType();
									Map<String, String> errorMap = gson.fromJson(result, mapType);
									callback.showAlertDialog(getString(R.string.error), errorMap.values().iterator().next(), false, getString(R.string.ok),
											null, null, null);
								}
							} catch (Exception ex) {
								// Parse or read errors are only printed; the spinner is already
								// closed.
								ex.printStackTrace();
							}
						}

						@Override
						public void onFailure(Call<JsonObject> call, Throwable t) {
							// On network failure the spinner closes and the error is only logged;
							// the screen stays in edit mode.
							dismissProgress();
							DebugLog.logDebug(TAG, t.getMessage());
						}
					});
		}
	}

	private boolean validateNickName() {
		boolean valid = true;
		String avgPopAKString = nickNameField.getText().toString();
		// Blank means empty or whitespace only. This shows a dialog and a field error; valid input
		// clears the field error.
		if (org.apache.commons.lang3.StringUtils.isBlank(avgPopAKString)) {
			callback.showAlertDialog(getString(R.string.error), getString(R.string.user_id_required), false, getString(R.string.ok),
					null, null, null);
			nickNameField.setError(getString(R.string.user_id_required));
			valid = false;
		} else {
			nickNameField.setError(null);
		}
		return valid;
	}

	private void dismissProgress() {
		// Safe to call when no dialog is open.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void syncTrustedDevice() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		// Needs a profile and a non-empty installation id. refreshDeviceInfo saves that id from
		// the profile's trusted device.
		if (profile == null || !org.apache.commons.lang3.StringUtils.isNotEmpty(SecurePrefs.getInstallationId(getActivity())))
			return;
		DebugLog.logDebug(TAG, "installation Id : " + SecurePrefs.getInstallationId(getActivity()));
		Intent intent = new Intent(getActivity(), TrustedDeviceSyncService.class);
		intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
		intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
		intent.putExtra("net.torlevia.keppelapp.RESIDENT_ACC_ID", profile.getAuthentication().getId());
		intent.putExtra("net.torlevia.keppelapp.INSTALLATION_ID", SecurePrefs.getInstallationId(getActivity()));
		TrustedDeviceSyncService.startSync(getContext(), intent);
	}

	private void syncTrustedDeviceRequest() {
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		// Needs a profile whose authentication has a non-empty user name.
		if (profile == null || !org.apache.commons.lang3.StringUtils.isNotEmpty(profile.getAuthentication().getUserName()))
			return;
		Intent intent = new Intent(getActivity(), TrustedDeviceRequestSyncService.class);
		intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
		intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
		intent.putExtra("net.torlevia.keppelapp.RESIDENT_ACC_ID", profile.getAuthentication().getId());
		intent.putExtra("net.torlevia.keppelapp.USER_NAME", profile.getAuthentication().getUserName());
		TrustedDeviceRequestSyncService.startSync(getContext(), intent);
	}

	// 1 = viewing the nickname, 2 = editing it
	private void setMode(int mode) {
		// The value is stored even when it is not 1 or 2, but then no view is changed.
		this.mode = mode;
		switch (mode) {
		case 1:
			nickNameField.setEnabled(false);
			nickNameBackground.setEnabled(false);
			confirmButton.setText(getString(R.string.change_nickname));
			cancelButton.setVisibility(View.GONE);
			break;
		case 2:
			nickNameField.setEnabled(true);
			nickNameBackground.setEnabled(true);
			confirmButton.setText(getString(R.string.save_changes));
			cancelButton.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * The tag picks the first tab; "authentication" is honored only for the primary device.
	 */
	public static DeviceManagementFragment newInstance(String tagName) {
		DeviceManagementFragment fragment = new DeviceManagementFragment();
		Bundle bundle = new Bundle();
		bundle.putString("TAG_NAME", tagName);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Static, holding only a weak reference, so pending messages do not keep a finished fragment
	 * alive.
	 */
	static class FragmentHandler extends Handler {
		private final WeakReference<DeviceManagementFragment> fragmentRef;

		FragmentHandler(DeviceManagementFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceManagementFragment fragment = fragmentRef.get();
			// Messages are dropped once the fragment is gone or detached, because
			// refreshDeviceInfo touches its views.
			if (!(fragment == null || fragment.getActivity() == null || !fragment.isAdded()))
				switch (msg.what) {
				case 700:
					fragment.refreshDeviceInfo();
					break;
				}
		}
	}

	/**
	 * Closes any progress dialog, saves the installation id from the stored trusted device, then
	 * redraws only the tab that is showing.
	 */
	private void refreshDeviceInfo() {
		dismissProgress();
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if (profile != null && profile.getTrustedDevice() != null) {
			SecurePrefs.saveInstallationId(getActivity(), profile.getTrustedDevice().getInstallationId());
			DebugLog.logDebug(TAG, "isPrimaryDeivce = " + profile.getTrustedDevice().isPrimaryDeivce());
		}
		if ("deviceNickName".equals(tabHost.getCurrentTabTag())) {
			// Shows an empty field when there is no profile or trusted device.
			nickNameField.setText(
					profile == null || profile.getTrustedDevice() == null ? "" : profile.getTrustedDevice().getDisplayName());
		} else {
			// A stored request shows its association code and its expiry, formatted as
			// day/month/year with the time.
			AssociationRecord entity = SecurePrefs.getTrustedDeviceRequest(getActivity());
			if (entity != null) {
				notificationView.setText(getString(R.string.new_device_notification_msg,
						org.apache.commons.lang3.StringUtils.isNotEmpty(contactNo) ? "for " + contactNo : ""));
				notificationView.setVisibility(View.VISIBLE);
				authenticationNotesView.setVisibility(View.VISIBLE);
				authenticationNotesView.setText(getString(R.string.authentication_notes,
						DateUtils.formatDate(new Date(entity.getExpiry()), "dd/MM/yyyy HH:mm:ss")));
				authenticationCodeView.setText(entity.getAssociationCode());
			} else {
				// With no request, the notes and notification are hidden and a placeholder
				// replaces the code.
				notificationView.setVisibility(View.GONE);
				authenticationNotesView.setVisibility(View.GONE);
				authenticationCodeView.setText(getText(R.string.no_code_assigned));
			}
		}
	}

	private void showProgress(String message) {
		// Replaces any dialog already open, so only one is ever shown.
		dismissProgress();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is only logged; every broadcast triggers a redraw, whatever its
			// code.
			int result = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
			DebugLog.logDebug(TAG, "on receive : " + result);
			handler.sendEmptyMessage(700);
		}
	};
}
