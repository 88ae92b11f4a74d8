/*
 * Shows the resident's stored profile in a form that switches between read-only and editable
 * modes, and sends edits to the server. onCreateView binds the views. populateFields fills them
 * from the profile kept in SecurePrefs. The confirm and cancel buttons move the form between mode
 * 1 (view) and mode 2 (edit) through setMode. Saving validates the inputs, copies the form into
 * the stored Resident, posts it, and on success writes the returned resident back into
 * SecurePrefs. While resumed, preference changes for the profile or the primary-device flag reach
 * a message handler that refreshes the form or the button visibility; the host activity must
 * implement FragmentCallback for dialogs, titles and navigation.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.util.AppFont;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.model.Ethnicity;
import net.torlevia.tcc.model.Person;
import net.torlevia.tcc.model.PhoneNumber;
import net.torlevia.tcc.model.Resident;
import net.torlevia.tcc.model.ResidentialStatusType;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.model.WorkStatus;
import net.torlevia.tcc.service.ResidentSyncService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the resident's profile and lets the user edit and save it.
 */
public class ResidentProfileFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
	
	public static final String TAG = ResidentProfileFragment.class.getName();
	TextView userIdText;
	TextView confirmButton, cancelButton;
	TextView profileNotesText;
	EditText firstNameEdit, lastNameEdit;
	EditText countryCodeEdit, mobileNoEdit, otherCountryCodeEdit, otherContactNoEdit, emailEdit;
	EditText nricEdit, nationalityEdit, dobEdit;
	EditText raceOthersEdit;
	EditText residencyOthersEdit;
	RadioGroup residencyGroup, raceGroup;
	RadioButton maleRadio, femaleRadio;
	RadioButton raceOthersRadio;
	RadioButton residencyOthersRadio;
	RadioButton singaporeanRadio, prRadio;
	RadioButton workingRadio, notWorkingRadio;
	RadioButton chineseRadio;
	RadioButton malayRadio;
	RadioButton indianRadio;
	ImageView firstNameBg;
	ImageView lastNameBg;
	ImageView mobileNoBg;
	ImageView countryCodeBg;
	ImageView emailBg;
	ImageView otherCountryCodeBg;
	ImageView otherContactNoBg;
	ImageView nricBg;
	ImageView nationalityBg;
	ImageView dobBg;
	/**
	 * Current form state: 1 is read-only with an Edit button, 2 is editable with Save and Cancel.
	 * The value stays on this instance across view recreation and is applied again in
	 * onCreateView.
	 */
	int mode = 1;
	/**
	 * Host activity, cast in onAttach; every dialog, title and navigation change goes through it.
	 */
	FragmentCallback callback;
	/**
	 * At most one dialog is referenced here: showProgress dismisses any previous one first, and
	 * hideProgress clears the reference.
	 */
	private ProgressDialog progressDialog;
	APIService apiService = ApiClient.create(APIService.class);
	/**
	 * Receives codes 600 and 601 from onSharedPreferenceChanged, so refreshes run from the
	 * handler's message queue rather than directly inside the preference callback.
	 */
	ProfileMessageHandler handler = new ProfileMessageHandler(this);

	/**
	 * Hides save, cancel and notes when the account has a primary device and this device's
	 * trusted-device record is absent or not marked primary. Without the confirm button there is
	 * no way into edit mode. Otherwise all three are shown.
	 */
	private void updatePrimaryDeviceVisibility(){
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		DebugLog.logDebug(TAG, "hasPrimaryDevice : " + AppPreferences.hasPrimaryDevice(getActivity()));
		if(AppPreferences.hasPrimaryDevice(getActivity()) && (profile.getTrustedDevice() == null || !profile.getTrustedDevice().isPrimaryDeivce())){
			confirmButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			profileNotesText.setVisibility(View.GONE);
		} else {
			confirmButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			profileNotesText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns with no side effects if validation fails, and sends nothing when no profile is
	 * stored. The Resident inside the stored profile is changed in place, with missing person and
	 * phone objects created. The whole resident is then serialized with Gson and sent with the
	 * resident account id and the EXTPUB view format. The progress dialog is shown before the call
	 * and hidden in both callbacks.
	 */
	private void saveProfile(){
		if(!validateInputs()){
			return;
		}
		DateUtils.hideKeyboard(getActivity());
		Gson gson = new GsonBuilder().create();
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if(profile!=null){
			showProgress(getString(R.string.updating));
			Resident resident = profile.getResident();
			Person personDetails = resident.getPersonDetails();
			// A resident without person details gets a fresh Person attached, so the setters below
			// have a target.
			if(personDetails == null){
				personDetails = new Person();
				resident.setPersonDetails(personDetails);
			}
			// Both phone numbers must exist before their country code and number setters are
			// called below.
			if(personDetails.getMobileNumber() == null){
				personDetails.setMobileNumber(new PhoneNumber());
			}
			if(personDetails.getOtherMobileNumber() == null){
				personDetails.setOtherMobileNumber(new PhoneNumber());
			}

			personDetails.setFirstName(firstNameEdit.getText().toString());
			personDetails.setLastName(lastNameEdit.getText().toString());

			personDetails.getMobileNumber().setCountryCode(countryCodeEdit.getText().toString());
			personDetails.getMobileNumber().setNumber(mobileNoEdit.getText().toString());
			personDetails.getOtherMobileNumber().setCountryCode(otherCountryCodeEdit.getText().toString());
			personDetails.getOtherMobileNumber().setNumber(otherContactNoEdit.getText().toString());

			// Email is sent in lower case whatever case was typed.
			personDetails.setEmailAddress(emailEdit.getText().toString().toLowerCase());

			// Gender is "M" only when the male radio is checked; any other state, including
			// neither being checked, sends "F".
			String gender = maleRadio.isChecked() ? "M" : "F";
			personDetails.setGenderType(gender);

			personDetails.setIdNumber(nricEdit.getText().toString());
			personDetails.setNationality(nationalityEdit.getText().toString());
			// An empty value means no residency choice is selected, and the existing status type
			// is kept. The value always comes from an enum name, so valueOf accepts it. The
			// free-text status is written only for OTH.
			String statusValue = getResidentialStatusValue();
			if(StringUtils.isNotEmpty(statusValue)){
				personDetails.setResidentialStatusType(ResidentialStatusType.valueOf(statusValue));
			if(ResidentialStatusType.OTH.equals(ResidentialStatusType.valueOf(statusValue)))
					personDetails.setResidentialStatus(residencyOthersEdit.getText().toString());
			}
			// Same rule as residency: an empty selection keeps the old ethnicity type, and the
			// free text is stored only for "O".
			String ethnicity = getEthnicityValue();
			if(StringUtils.isNotEmpty(ethnicity))
				personDetails.setEthnicityType(ethnicity);
			if(StringUtils.isNotEmpty(ethnicity) && Ethnicity.O.name().equals(ethnicity))
				personDetails.setEthnicity(raceOthersEdit.getText().toString());
			// Same two-way rule as gender: the status is N unless the working radio is checked.
			String workStatus = workingRadio.isChecked() ? WorkStatus.W.name() : WorkStatus.N.name();
			personDetails.setWorkStatus(workStatus);

			// Parses dd/MM/yyyy in the device's default time zone and stores epoch milliseconds,
			// e.g. "05/03/1990" becomes local midnight of 5 March 1990. If parsing throws, the
			// earlier dob is kept. An empty field clears the dob.
			if(StringUtils.isNotEmpty(dobEdit.getText().toString())){
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				try {
					Date date = df.parse(dobEdit.getText().toString());
					personDetails.setDob(date.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				personDetails.setDob(null);
			}
			// The resident goes out as a JSON tree; the success body is read for the updated
			// resident under "entity".
			Call<JsonObject> updateCall = apiService.updateResidentAccountById(profile.getResidentAccount().getId(), gson.toJsonTree(resident).getAsJsonObject(), ViewFormat.EXTPUB.toString());
			updateCall.enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
					try {
						hideProgress();
						DebugLog.logDebug(TAG, "result code: " + response.code());
						if (response.isSuccessful()) {
							if (response.body() != null) {
								DebugLog.logDebug(TAG, "result : " + response.body().toString());
							}
							JsonObject resultObj = response.body();
							// The returned entity replaces the resident in a freshly read profile,
							// which is then saved, so later reads of SecurePrefs see the server's
							// version.
							Resident result = gson.fromJson(resultObj.get("entity"), Resident.class);
							UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
							userProfile.setResident(result);
							SecurePrefs.saveUserProfile(getActivity(), userProfile);
							String title = getString(R.string.success);
							String description = getString(R.string.profile_update_success_msg);
							String positiveBtnTxt = getString(R.string.ok);
							// The form returns to read-only only when the user acknowledges the
							// success dialog; until then it stays in edit mode.
							callback.showAlertDialog(title, description, false, positiveBtnTxt, null, new Runnable() {
								@Override
								public void run() {
									setMode(1);
								}
							}, null);
						} else {
							String errorResult;
							// A 401 shows no dialog here; instead a local broadcast whose action
							// is the string "401" is sent to any registered receiver.
							if (401 == response.code()) {
								errorResult = response.errorBody().string();
								DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorResult);
								Intent loginIntent = new Intent().setAction(String.valueOf(401));
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(loginIntent);
							} else {
								errorResult = response.errorBody().string();
								DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorResult);
								// Other errors are read as a flat string-to-string JSON map, and
								// its first value becomes the alert message. Any exception in this
								// block is caught and only printed, leaving no dialog; this
								// includes an empty map or an unparsable body.
								Type stringObjectMap = new TypeToken<Map<String, String>>() {
								}.getType();
								Map<String, String> errorMessageMap = gson.fromJson(errorResult, stringObjectMap);
								callback.showAlertDialog(getString(R.string.error), errorMessageMap.values().iterator().next(), false, getString(R.string.ok), null, null, null);
							}
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<JsonObject> call, Throwable t) {
					// A network failure only dismisses the progress and logs. No message is shown,
					// and the form stays in edit mode.
					hideProgress();
					DebugLog.logDebug(TAG, t.getMessage());
				}
			});
		}
	}
	
	/**
	 * Checks, in this order, first name, last name, mobile number, email and date of birth. It
	 * stops at the first failure with an alert and an error on that field, and clears the error on
	 * each field that passes. Blank means empty or whitespace only. The date is checked only when
	 * non-empty, so an empty dob passes; the other fields are not checked.
	 */
	private boolean validateInputs(){
		if(StringUtils.isBlank(firstNameEdit.getText().toString())){
			callback.showAlertDialog(getString(R.string.error), getString(R.string.first_name_required), false, getString(R.string.ok), null, null, null);
			firstNameEdit.setError(getString(R.string.first_name_required));
			firstNameEdit.requestFocus();
			return false;
		} else {
			firstNameEdit.setError(null);
		}
		if(StringUtils.isBlank(lastNameEdit.getText().toString())){
			callback.showAlertDialog(getString(R.string.error), getString(R.string.last_name_required), false, getString(R.string.ok), null, null, null);
			lastNameEdit.setError(getString(R.string.last_name_required));
			return false;
		} else {
			lastNameEdit.setError(null);
		}

		if(StringUtils.isBlank(mobileNoEdit.getText().toString())){
			callback.showAlertDialog(getString(R.string.error), getString(R.string.mobile_contact_required), false, getString(R.string.ok), null, null, null);
			mobileNoEdit.setError(getString(R.string.mobile_contact_required));
			return false;
		}else {
			mobileNoEdit.setError(null);
		}

		if(StringUtils.isBlank(emailEdit.getText().toString())){
			callback.showAlertDialog(getString(R.string.error), getString(R.string.contact_email_required), false, getString(R.string.ok), null, null, null);
			emailEdit.setError(getString(R.string.contact_email_required));
			return false;
		}else {
			emailEdit.setError(null);
		}

		if(StringUtils.isNotEmpty(dobEdit.getText().toString()) && !DateUtils.isValidDate(dobEdit.getText().toString())){
			callback.showAlertDialog(getString(R.string.error), getString(R.string.wrong_date_format), false, getString(R.string.ok), null, null, null);
			dobEdit.setError(getString(R.string.wrong_date_format));
			dobEdit.requestFocus();
			return false;
		} else {
			dobEdit.setError(null);
		}
		return true;
	}
	
	private void hideProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Maps the checked button in raceGroup to an Ethnicity name, e.g. rbMalay gives "M". The
	 * separate others radio overrides any group choice with "O". Returns an empty string when
	 * nothing is selected.
	 */
	private String getEthnicityValue(){
		String value = "";
		switch(raceGroup.getCheckedRadioButtonId()){
			case R.id.rbChinese:
				value = Ethnicity.C.name();break;
			case R.id.rbMalay:
				value = Ethnicity.M.name();break;
			case R.id.rbIndian:
				value = Ethnicity.I.name();break;
		}

		value = raceOthersRadio.isChecked() ? Ethnicity.O.name() : value;
		return value;
	}

	/**
	 * Maps the residency choice the same way: rbSingaporean gives SGP, rbPR gives PR, and the
	 * others radio overrides both with OTH. Returns an empty string when nothing is selected.
	 */
	private String getResidentialStatusValue(){
		String value = "";
		switch (residencyGroup.getCheckedRadioButtonId()){
			case R.id.rbSingaporean:
				value = ResidentialStatusType.SGP.name();
				break;
			case R.id.rbPR:
				value = ResidentialStatusType.PR.name();
				break;
		}
		value = residencyOthersRadio.isChecked() ? ResidentialStatusType.OTH.name() : value;
		return value;
	}

	/**
	 * Queues a resident sync for the stored profile's condo, unit and resident account with the
	 * EXTPUB view format, and does nothing when no profile is stored. It runs from both onCreate
	 * and onResume.
	 */
	private void startSyncService(){
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if(profile != null) {
			Intent intent = new Intent(getActivity(), ResidentSyncService.class);
			intent.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
			intent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
			intent.putExtra("net.torlevia.keppelapp.RESIDENT_ACC_ID", profile.getResidentAccount().getId());
			intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
			ResidentSyncService.enqueueResidentSync(getContext(), intent);
		}
	}

	/**
	 * Mode 1 disables every field, labels the confirm button with the edit string and hides
	 * cancel. Mode 2 enables the fields, uses the save_changes string and shows cancel. Any other
	 * value is stored but changes no view. Must run only after onCreateView has bound the views.
	 */
	private void setMode(int mode){
		this.mode = mode;
		switch(mode){
		case 1:
			setFieldsEnabled(false);
			confirmButton.setText(getString(R.string.edit));
			cancelButton.setVisibility(View.GONE);
			break;
		case 2:
			setFieldsEnabled(true);
			confirmButton.setText(getString(R.string.save_changes));
			cancelButton.setVisibility(View.VISIBLE);
			break;
		}
	}


  /**
   * Creates the fragment with no arguments; everything it shows comes from SecurePrefs.
   */
  public static ResidentProfileFragment newInstance() {
    ResidentProfileFragment fragment = new ResidentProfileFragment();
    return fragment;
  }
	
	  @Override
			public void onClick ( View v ) {
				// The confirm button works as both Edit and Save: in mode 2 it saves, and in any
				// other mode it switches to editing. Cancel returns to read-only without reloading
				// the stored values into the fields.
				switch ( v.getId() ) {
					case R.id.btnConfirm:
						if(mode == 2){
							saveProfile();
						} else {
							setMode(2);
						}
						break;
					case R.id.btnCancel:
						setMode(1);
						break;
				}
			}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startSyncService();
	}

  @Override
	public void onPause () {
		super.onPause();
		// Stops preference callbacks while paused. onResume registers again, and changes made in
		// between are not replayed.
		SecurePrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Sets the host's header, title and back button, and marks navigation item 4 on every
		// resume.
		callback.setNavigationVisible(true);
		callback.setTitle(getString(R.string.user_profile));
		callback.setBackVisible(true);
		callback.setHeaderImage(R.drawable.more_header);
		callback.setNavigationItem(4);
		SecurePrefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
		// Syncs again on each resume, in addition to the sync from onCreate.
		startSyncService();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attachment fails with a ClassCastException naming the activity if the host does not
			// implement FragmentCallback.
			callback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		userIdText = rootView.findViewById(R.id.tvUserId);
		firstNameBg = rootView.findViewById(R.id.ivFirstNameBg);
		firstNameEdit = rootView.findViewById(R.id.etFirstName);
    lastNameEdit = rootView.findViewById(R.id.etLastName);
    lastNameBg = rootView.findViewById(R.id.ivLastNameBg);
    countryCodeEdit = rootView.findViewById(R.id.etCountryCode);
    countryCodeBg = rootView.findViewById(R.id.ivCountryCodeBg);
    mobileNoEdit = rootView.findViewById(R.id.etMobileNo);
    mobileNoBg = rootView.findViewById(R.id.ivMobileNoBg);
    otherCountryCodeEdit = rootView.findViewById(R.id.etOthCountryCode);
    otherCountryCodeBg = rootView.findViewById(R.id.ivOthCountryCodeBg);
    otherContactNoEdit = rootView.findViewById(R.id.etOthContactNo);
    otherContactNoBg = rootView.findViewById(R.id.ivOthContactNoBg);
    emailEdit = rootView.findViewById(R.id.etEmail);
    emailBg = rootView.findViewById(R.id.ivEmailBg);
    nricBg = rootView.findViewById(R.id.ivNricBg);
    nricEdit = rootView.findViewById(R.id.etNric);
    nationalityBg = rootView.findViewById(R.id.ivNationalityBg);
    nationalityEdit = rootView.findViewById(R.id.etNationality);
    dobBg = rootView.findViewById(R.id.ivDobBg);
    dobEdit = rootView.findViewById(R.id.etDob);
    maleRadio = rootView.findViewById(R.id.rbMale);
    // Each radio button loads the same asset font through its own createFromAsset call.
    maleRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    femaleRadio = rootView.findViewById(R.id.rbFemale);
    femaleRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    RadioGroup genderGroup = rootView.findViewById(R.id.rgGender);
    chineseRadio = rootView.findViewById(R.id.rbChinese);
    chineseRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    malayRadio = rootView.findViewById(R.id.rbMalay);
    malayRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    indianRadio = rootView.findViewById(R.id.rbIndian);
    indianRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    raceOthersRadio = rootView.findViewById(R.id.rbRaceOthers);
    raceOthersRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    raceOthersEdit = rootView.findViewById(R.id.etRaceOthers);
    raceGroup = rootView.findViewById(R.id.rgRace);
    // Ethnicity is split between raceGroup and a separate others radio. Choosing a group button
    // (checkedId > 0) unchecks the others radio, and a cleared group (checkedId -1) checks it.
    raceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId > 0){
					raceOthersRadio.setChecked(false);
				}else {
					raceOthersRadio.setChecked(true);
				}
			}
		});
    // Checking the others radio clears raceGroup with check(-1). That fires the group listener
    // with -1, which checks this radio again with no effect since it is already checked. The two
    // listeners keep the group and the others radio from both being selected.
    raceOthersRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					raceGroup.check(-1);
				}
			}
		});
    singaporeanRadio = rootView.findViewById(R.id.rbSingaporean);
    singaporeanRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    prRadio = rootView.findViewById(R.id.rbPR);
    prRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    residencyOthersRadio = rootView.findViewById(R.id.rbResidencyOthers);
    residencyOthersRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    residencyOthersEdit = rootView.findViewById(R.id.etResidencyOthers);
    residencyGroup = rootView.findViewById(R.id.rgResidency);
    // Same pairing as ethnicity, applied to residency and its others radio.
    residencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId > 0){
					residencyOthersRadio.setChecked(false);
				}else {
					residencyOthersRadio.setChecked(true);
				}
			}
		});
    residencyOthersRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					residencyGroup.check(-1);
				}
			}
		});
    workingRadio = rootView.findViewById(R.id.rbWorking);
    workingRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    notWorkingRadio = rootView.findViewById(R.id.rbNotWorking);
    notWorkingRadio.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
    RadioGroup occuStatusGroup = rootView.findViewById(R.id.rgOccuStatus);
    TextView tenantTitle = rootView.findViewById(R.id.user_id_section_title);
    confirmButton = rootView.findViewById(R.id.btnConfirm);
    confirmButton.setOnClickListener(this);
		cancelButton = rootView.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		profileNotesText = rootView.findViewById(R.id.tvProfileNotes);
		// Order matters: setMode needs the buttons bound, and populateFields then fills the views.
		// updatePrimaryDeviceVisibility runs last, so its visibility overrides the one setMode
		// gives cancel.
		setMode(mode);
		populateFields();
		updatePrimaryDeviceVisibility();
		return rootView;
	}
	
	/**
	 * Fills the form from the stored profile, and does nothing without a profile or resident.
	 * Checking radio buttons here fires the listeners set in onCreateView, so a group choice
	 * unchecks its others radio and an others choice clears its group. Unknown codes leave the
	 * current selection as it is.
	 */
	private void populateFields(){
		UserProfile profile = SecurePrefs.getUserProfile(getActivity());
		if(profile != null && profile.getResident() != null){
			Resident resident = profile.getResident();
			// The user id shown is the login name from the profile's authentication, not a person
			// field.
			userIdText.setText(profile.getAuthentication().getUserName());
			Person personDetails = resident.getPersonDetails();
			if(personDetails != null){
				firstNameEdit.setText(personDetails.getFirstName());
				lastNameEdit.setText(personDetails.getLastName());
				PhoneNumber mobileNumber = personDetails.getMobileNumber();
				if(mobileNumber != null){
					countryCodeEdit.setText(mobileNumber.getCountryCode());
					mobileNoEdit.setText(mobileNumber.getNumber());
				}
				PhoneNumber otherNumber = personDetails.getOtherMobileNumber();
				if(otherNumber != null){
					otherCountryCodeEdit.setText(otherNumber.getCountryCode());
					otherContactNoEdit.setText(otherNumber.getNumber());
				}
				emailEdit.setText(personDetails.getEmailAddress());
				String genderType = personDetails.getGenderType();
				if(genderType != null) {
					String gender = personDetails.getGenderType();
					switch (gender) {
						case "M":
							maleRadio.setChecked(true);
							break;
						case "F":
							femaleRadio.setChecked(true);
							break;
					}
				}
				nricEdit.setText(personDetails.getIdNumber());
				nationalityEdit.setText(personDetails.getNationality());
				if(personDetails.getResidentialStatusType()!=null) {
					switch (personDetails.getResidentialStatusType()) {
						case SGP:
							singaporeanRadio.setChecked(true);
							break;
						case PR:
							prRadio.setChecked(true);
							break;
						case OTH:
							residencyOthersRadio.setChecked(true);
							residencyOthersEdit.setText(personDetails.getResidentialStatus());
							break;
					}
					if(personDetails.getDob() != null){
						dobEdit.setText(DateUtils.formatDate(new Date(personDetails.getDob()), "dd/MM/yyyy"));
					}
				}
				if(personDetails.getEthnicityType() != null) {
					switch (personDetails.getEthnicityType()) {
						case "C":
							chineseRadio.setChecked(true);
							break;
						case "M":
							malayRadio.setChecked(true);
							break;
						case "I":
							indianRadio.setChecked(true);
							break;
						case "O":
							raceOthersRadio.setChecked(true);
							raceOthersEdit.setText(personDetails.getEthnicity());
							break;
					}
				}
				// Displays the dob as dd/MM/yyyy whenever it is set, whether or not a residential
				// status exists.
				if(personDetails.getDob() != null){
					dobEdit.setText(DateUtils.formatDate(new Date(personDetails.getDob()), "dd/MM/yyyy"));
				}
				if(personDetails.getWorkStatus() != null) {
					switch (personDetails.getWorkStatus()) {
						case "W":
							workingRadio.setChecked(true);
							break;
						case "N":
							notWorkingRadio.setChecked(true);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Enables or disables each input together with its background image. The buttons are not
	 * included, so Edit still works in read-only mode.
	 */
	private void setFieldsEnabled(boolean status){
		firstNameBg.setEnabled(status);
		firstNameEdit.setEnabled(status);
		lastNameBg.setEnabled(status);
		lastNameEdit.setEnabled(status);
		countryCodeBg.setEnabled(status);
		countryCodeEdit.setEnabled(status);
		mobileNoBg.setEnabled(status);
		mobileNoEdit.setEnabled(status);
		otherCountryCodeBg.setEnabled(status);
		otherCountryCodeEdit.setEnabled(status);
		otherContactNoBg.setEnabled(status);
		otherContactNoEdit.setEnabled(status);
		emailBg.setEnabled(status);
		emailEdit.setEnabled(status);

		nricBg.setEnabled(status);
		nricEdit.setEnabled(status);
		nationalityBg.setEnabled(status);
		nationalityEdit.setEnabled(status);
		dobBg.setEnabled(status);
		dobEdit.setEnabled(status);
		maleRadio.setEnabled(status);
		femaleRadio.setEnabled(status);
		chineseRadio.setEnabled(status);
		malayRadio.setEnabled(status);
		indianRadio.setEnabled(status);
		raceOthersRadio.setEnabled(status);
		raceOthersEdit.setEnabled(status);
		singaporeanRadio.setEnabled(status);
		prRadio.setEnabled(status);
		residencyOthersRadio.setEnabled(status);
		residencyOthersEdit.setEnabled(status);
		workingRadio.setEnabled(status);
		notWorkingRadio.setEnabled(status);
	}
	
	/**
	 * Dismisses any earlier dialog before showing the new one, so only one is ever referenced.
	 */
	private void showProgress(String msg){
		hideProgress();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		DebugLog.logDebug(TAG, "onSharedPreferenceChanged " + key);
		// Keys are compared case-insensitively: "user_profile" posts 600 to refresh the form,
		// "has_primary_device" posts 601 to update button visibility, and other keys are ignored.
		if("user_profile".equalsIgnoreCase(key)){
			handler.sendEmptyMessage(600);
		} else if("has_primary_device".equalsIgnoreCase(key)){
			handler.sendEmptyMessage(601);
		}
	}

	/**
	 * Holds the fragment only weakly, so queued messages do not keep it reachable. The no-argument
	 * Handler constructor binds to the looper of the thread that creates the fragment.
	 */
	static class ProfileMessageHandler extends Handler {
		private final WeakReference<ResidentProfileFragment> fragmentRef;

		ProfileMessageHandler( ResidentProfileFragment fragment) {
			super();
			this.fragmentRef = new WeakReference<>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			ResidentProfileFragment fragment = fragmentRef.get();

			// Drops messages once the fragment is collected, detached or not added, since both
			// actions touch its views and activity.
			if ( fragment != null && fragment.getActivity() != null && fragment.isAdded() ) {
				switch ( msg.what ) {
					// stored user profile changed
					case 600:
						fragment.populateFields();
						break;
					// primary device flag changed
					case 601:
						// This is the last case, so falling out of the switch needs no break.
						fragment.updatePrimaryDeviceVisibility();
				}
			}
		}
	}
}
