/*
 * Runs a three-step sign-up screen: a personal-details form, then a terms, declaration and
 * contact-channel page, then a success page, switched by showStep, which toggles three layouts and
 * records currentStep. The Next button's action depends on currentStep: it validates the form and
 * moves on, submits, or finishes with RESULT_OK. Submitting builds a LaureateAccountDetails from
 * the form and the stored user profile and posts it as JSON. On success it saves the returned
 * account id into the stored profile and makes a second call that links that id to the resident's
 * unit; step 3 appears only when that second call succeeds. One progress dialog stays up across
 * both calls; a 401 reply is sent as a local broadcast whose action is "401", and other failures
 * appear in an alert dialog.
 */
package net.torlevia.tcc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.LaureateAccount;
import net.torlevia.tcc.model.LaureateAccountDetails;
import net.torlevia.tcc.model.LaureateMemberAccountType;
import net.torlevia.tcc.model.ResidentialStatusType;
import net.torlevia.tcc.model.Unit;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppFont;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MessageDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaureateSignUpActivity extends AppCompatActivity
        implements View.OnClickListener
{
    /**
     * Tag passed to DebugLog for every log line written by the two network callbacks.
     */
    public static final String TAG = LaureateSignUpActivity.class.getName();

    /**
     * The three page containers; showStep makes exactly one of them VISIBLE and sets the other two
     * to GONE.
     */
    LinearLayout formLayout;
    LinearLayout termsLayout;
    LinearLayout successLayout;

    /**
     * Back is shown only on step 2 and always returns to step 1; close ends the activity from any
     * step.
     */
    ImageView backButton;
    ImageView closeButton;
    /**
     * Its label changes per step (next, submit, done), and onClick uses currentStep to decide what
     * a tap does.
     */
    TextView nextButton;
    TextView cancelButton;

    /**
     * At most one dialog is held here; showProgress dismisses any previous one before creating a
     * new one, and dismissProgress nulls the field so repeated dismissals do nothing.
     */
    ProgressDialog progressDialog;

    /**
     * Holds 1, 2 or 3, set only by showStep; onClick reads it to choose what Next and close do.
     */
    int currentStep;

    /**
     * Free-text fields read by validateForm and buildAccountDetails; the two "others" fields
     * matter only when their matching "others" radio button is checked.
     */
    EditText othersSalutationEdit;
    EditText firstNameEdit;
    EditText lastNameEdit;
    EditText passportEdit;
    EditText nationalityEdit;
    EditText othersResidencyEdit;
    EditText contact1Edit;
    EditText contact2Edit;
    EditText emailEdit;
    EditText dobEdit;
    EditText occupationEdit;
    EditText childrenEdit;

    RadioButton mrRadio;
    RadioButton msRadio;
    RadioButton mdmRadio;
    /**
     * This button is kept exclusive with salutationGroup by the listeners in onCreate rather than
     * by group membership, so validation and getSalutation check it separately from the group's
     * checked id.
     */
    RadioButton othersSalutationRadio;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    RadioButton singaporeanRadio;
    RadioButton prRadio;
    RadioButton othersResidencyRadio;
    RadioButton singleRadio;
    RadioButton marriedRadio;

    /**
     * A group whose getCheckedRadioButtonId is below zero has no selection; validateForm treats
     * that as missing input.
     */
    RadioGroup salutationGroup;
    RadioGroup genderGroup;
    RadioGroup residencyGroup;
    RadioGroup maritalStatusGroup;

    /**
     * Each WebView loads a bundled HTML page from the app's assets and sits on the terms page
     * beside the agree button it belongs to.
     */
    WebView termsWebView;
    WebView declarationWebView;
    RadioButton agreeTermsRadio;
    RadioButton agreeDeclarationRadio;
    /**
     * These three checkboxes become channel ids 2, 3 and 4 in buildAccountDetails, and
     * validateTerms requires at least one to be checked.
     */
    CheckBox mailerCheckBox;
    CheckBox smsCheckBox;
    CheckBox callCheckBox;

    /**
     * Handles every button registered in onCreate; ids that match no case are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                showStep(1);
                break;
            case R.id.ivClose:
                // Closing from the success page still reports RESULT_OK, so the caller learns the
                // account was created even if Done was not tapped.
                if (currentStep == 3) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.btnNext:
                switch (currentStep) {
                    case 1:
                        // Step 1 advances only when every form check passes; on failure
                        // validateForm has already shown the alert and marked the field.
                        if (validateForm()) {
                            showStep(2);
                        }
                        break;
                    case 2:
                        // Step 2 does not advance here; submitSignUp moves to step 3 only after
                        // both network calls succeed.
                        submitSignUp();
                        break;
                    case 3:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btnCancel:
                // Cancel finishes without setting a result.
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laureate_signup);

        TextView titleView;

        formLayout = (LinearLayout) findViewById(R.id.formLayout);
        termsLayout = (LinearLayout) findViewById(R.id.termsLayout);
        successLayout = (LinearLayout) findViewById(R.id.successLayout);
        titleView = (TextView) findViewById(R.id.tvTitle);

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        mrRadio = findViewById(R.id.rbMr);
        // Each createFromAsset call builds a Typeface from the asset path that
        // AppFont.FONT_NEUTRA_BOOK supplies.
        mrRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        msRadio = findViewById(R.id.rbMs);
        msRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        mdmRadio = findViewById(R.id.rbMdm);
        mdmRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        othersSalutationRadio = findViewById(R.id.rbSalutationOthers);
        othersSalutationRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        salutationGroup = findViewById(R.id.rgSalutation);
        // The group reports -1 when it is cleared, so a positive id means a real salutation was
        // picked and "others" is unchecked, while a cleared group checks "others".
        salutationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId > 0) {
                    othersSalutationRadio.setChecked(false);
                } else {
                    othersSalutationRadio.setChecked(true);
                }
            }
        });
        // Checking "others" clears the group; that fires the group listener with -1, which checks
        // "others" again and so changes nothing, ending the chain.
        othersSalutationRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    salutationGroup.check(-1);
                }
            }
        });

        maleRadio = findViewById(R.id.rbMale);
        maleRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        femaleRadio = findViewById(R.id.rbFemale);
        femaleRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        genderGroup = findViewById(R.id.rgGender);

        singaporeanRadio = findViewById(R.id.rbSingaporean);
        singaporeanRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        prRadio = findViewById(R.id.rbPR);
        prRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        othersResidencyRadio = findViewById(R.id.rbResidencyOthers);
        othersResidencyRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        residencyGroup = findViewById(R.id.rgResidency);
        // Same exclusivity scheme as the salutation pair, applied to residency: a positive id
        // unchecks "others" and a cleared group checks it.
        residencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId > 0) {
                    othersResidencyRadio.setChecked(false);
                } else {
                    othersResidencyRadio.setChecked(true);
                }
            }
        });
        // Checking the residency "others" button clears the residency group, mirroring the
        // salutation handler.
        othersResidencyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    residencyGroup.check(-1);
                }
            }
        });

        singleRadio = findViewById(R.id.rbSingle);
        singleRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        marriedRadio = findViewById(R.id.rbMarried);
        marriedRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        maritalStatusGroup = findViewById(R.id.rgMaritalStatus);

        othersSalutationEdit = findViewById(R.id.etSalutationOthers);
        firstNameEdit = findViewById(R.id.etFirstName);
        lastNameEdit = findViewById(R.id.etLastName);
        passportEdit = findViewById(R.id.etPassport);
        nationalityEdit = findViewById(R.id.etNationality);
        othersResidencyEdit = findViewById(R.id.etResidencyOthers);
        contact1Edit = findViewById(R.id.etContact1);
        contact2Edit = findViewById(R.id.etContact2);
        emailEdit = findViewById(R.id.etEmail);
        dobEdit = findViewById(R.id.etDob);
        occupationEdit = findViewById(R.id.etOccupation);
        childrenEdit = findViewById(R.id.etChildren);

        termsWebView = findViewById(R.id.webTerms);
        termsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        termsWebView.setScrollbarFadingEnabled(false);
        termsWebView.loadUrl("file:///android_asset/html/termAndDeclaration/term_condition.html");
        // Stops the parent from taking over touch gestures while the finger is on the WebView, so
        // the page scrolls inside its own frame; returning false still lets the WebView handle the
        // event.
        termsWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        declarationWebView = findViewById(R.id.webDeclaration);
        declarationWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        declarationWebView.setScrollbarFadingEnabled(false);
        declarationWebView.loadUrl("file:///android_asset/html/termAndDeclaration/declaration.html");
        // Same touch handling for the declaration page, so its scrolling is not claimed by the
        // parent.
        declarationWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        agreeTermsRadio = findViewById(R.id.rbAgreeWithTerms);
        agreeTermsRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        agreeDeclarationRadio = findViewById(R.id.rbAgreeWithDeclaration);
        agreeDeclarationRadio.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));

        mailerCheckBox = findViewById(R.id.cbMailer);
        mailerCheckBox.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        smsCheckBox = findViewById(R.id.cbSms);
        smsCheckBox.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));
        callCheckBox = findViewById(R.id.cbCall);
        callCheckBox.setTypeface(Typeface.createFromAsset(getAssets(), AppFont.FONT_NEUTRA_BOOK.getPath()));

        // The activity always opens on the form page, which also fixes the initial button labels
        // and visibility.
        showStep(1);
    }

    /**
     * Hides the keyboard, records the step, and sets layout visibility, the back button and the
     * Next label; an unknown step only updates currentStep and leaves the views unchanged.
     */
    private void showStep(int step) {
        DateUtils.hideKeyboard(this);
        currentStep = step;
        switch (step) {
            case 1: {
                formLayout.setVisibility(View.VISIBLE);
                termsLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the back button's space, so the header layout
                // does not shift between steps.
                backButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.btn_next));

                break;
            }
            case 2: {
                formLayout.setVisibility(View.GONE);
                termsLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
                // Moves focus off the form so the keyboard stays closed on the terms page.
                termsWebView.requestFocus();
                backButton.setVisibility(View.VISIBLE);
                nextButton.setText(getString(R.string.btn_submit));

                break;
            }
            case 3: {
                formLayout.setVisibility(View.GONE);
                termsLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.btn_done));
                // Cancel stays hidden once shown step 3 is reached; no branch here makes it
                // visible again.
                cancelButton.setVisibility(View.GONE);

                break;
            }
        }
    }

    /**
     * Replaces any open progress dialog, so repeated calls never stack two dialogs.
     */
    private void showProgress(String message) {
        dismissProgress();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Checks the terms page, shows progress, serialises the account details with Gson into a
     * JsonObject tree and posts it asynchronously; the progress dialog stays open on success
     * because linkLaureateAccount dismisses it.
     */
    private void submitSignUp() {
        if (!validateTerms()) {
            return;
        }

        showProgress(getString(R.string.updating));

        LaureateAccountDetails details = buildAccountDetails();
        final Gson gson = new GsonBuilder().create();
        // The POJO is turned into a JsonObject tree because the sign-up endpoint takes a
        // JsonObject body.
        JsonObject object = gson.toJsonTree(details).getAsJsonObject();
        APIService APIService = ApiClient.create(APIService.class);
        Call<JsonObject> call = APIService.signUpLaureateAccount(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    DebugLog.logDebug(TAG, "result code: " + response.code() + " " + response.message());
                    if (response.isSuccessful()) {
                        JsonObject resultObject = response.body();
                        // The account sits under the body's "entity" key; a missing body or key
                        // makes a later line throw, and the catch block turns that into an error
                        // alert.
                        LaureateAccount laureateAccount = gson.fromJson(resultObject.get("entity"), LaureateAccount.class);
                        UserProfile profile = SecurePrefs.getUserProfile(getApplicationContext());
                        // Writes the new account id into the stored profile before linking, so the
                        // saved profile holds it even if the link call then fails.
                        profile.getResident().setLaureateAccountId(laureateAccount.getAccountId());
                        SecurePrefs.saveUserProfile(getApplicationContext(), profile);
                        linkLaureateAccount(laureateAccount.getAccountId());
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            dismissProgress();
                            // A 401 is not shown here; it goes out as a local broadcast whose
                            // action is the code as text, "401", for whatever receiver the app
                            // registers.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {

                            dismissProgress();

                            showAlertDialog(getString(R.string.error), apiError.getMessage(), false, getString(R.string.ok),
                                    null, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    dismissProgress();

                    showAlertDialog(getString(R.string.error), e.getMessage(), false, getString(R.string.ok),
                            null, null, null);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logDebug(TAG, t.getMessage());

                dismissProgress();

                showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                        getString(R.string.ok), null, null,
                        null);
            }
        });
    }

    /**
     * Second step of submission: sends the new account id in the body of an update call addressed
     * by the stored profile's condo id, unit id and resident id, and shows step 3 only on success.
     */
    private void linkLaureateAccount(String accountId) {
        final Gson gson = new GsonBuilder().create();
        APIService apiService = ApiClient.create(APIService.class);
        JsonObject object = new JsonObject();
        object.addProperty("laureateAccountId", accountId);
        UserProfile profile = SecurePrefs.getUserProfile(this);
        // Requires a stored profile with a unit and a resident; if either is null the call throws
        // here on the main thread, before anything is enqueued.
        Call call = apiService.updateLaureateAccount(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                profile.getResident().getId(), object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Progress is dismissed first so every branch below, including the success
                    // path to step 3, runs with the dialog closed.
                    dismissProgress();
                    DebugLog.logDebug(TAG, "result code: " + response.code());
                    if (response.isSuccessful()) {
                        showStep(3);
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            dismissProgress();
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {

                            dismissProgress();

                            showAlertDialog(getString(R.string.error), apiError.getMessage(), false, getString(R.string.ok),
                                    null, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logDebug(TAG, t.getMessage());

                dismissProgress();

                showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                        getString(R.string.ok), null, null,
                        null);
            }
        });
    }

    /**
     * Copies form values into the request, adds unit fields from the stored profile when one
     * exists, and sets the fixed member type, agreements, channels and template id.
     */
    private LaureateAccountDetails buildAccountDetails() {
        LaureateAccountDetails details = new LaureateAccountDetails();

        details.setSalutation(getSalutation());
        details.setFirstName(firstNameEdit.getText().toString());
        details.setLastName(lastNameEdit.getText().toString());
        // The male/female choice becomes "M" or "F"; validateForm guarantees one of the two is
        // checked, so "F" always means female was picked.
        details.setGenderType(maleRadio.isChecked() ? "M" : "F");
        details.setIdNumber(passportEdit.getText().toString());
        details.setNationality(nationalityEdit.getText().toString());
        String residentialStatusType = getResidentialStatus();
        details.setResidentialStatusType(residentialStatusType);
        // The free-text residential status is sent only for OTH; for SGP or PR that field stays
        // unset.
        if (ResidentialStatusType.OTH.name().equals(residentialStatusType)) {
            details.setResidentialStatus(othersResidencyEdit.getText().toString());
        }
        details.setContactNumber1(contact1Edit.getText().toString());
        details.setContactNumber2(contact2Edit.getText().toString());
        details.setEmailAddress(emailEdit.getText().toString());
        details.setDob(dobEdit.getText().toString());
        details.setDesignation(occupationEdit.getText().toString());
        // Marital status becomes "S" for single and "M" otherwise.
        details.setMaritalStaus(singleRadio.isChecked() ? "S" : "M");
        // A blank children field is sent as "0"; any other text is sent as typed, without numeric
        // checks.
        details.setNumberOfChildren(StringUtils.isBlank(childrenEdit.getText().toString()) ? "0" : childrenEdit.getText().toString());
        UserProfile profile = SecurePrefs.getUserProfile(this);
        // Without a stored profile or unit, no condo, unit or resident fields are set and
        // setCreateUnit is not called.
        if (profile != null && profile.getUnit() != null) {
            Unit unit = profile.getUnit();
            details.setCondo(unit.getCondoName());
            details.setCondoCode(unit.getCondoCode());
            details.setBlockNo(unit.getBlockNo());
            details.setUnitNo(unit.getUnitNo());
            details.setUnitCode(unit.getUnitCode());
            details.setUnitType(unit.getUnitType());
            details.setCreateUnit(true);
            // Uses the authentication id as the resident id and falls back to an empty string when
            // there is no authentication.
            details.setResidentId(profile.getAuthentication() != null ? String.valueOf(profile.getAuthentication().getId()) : "");
        }
        details.setMemberAccountType(LaureateMemberAccountType.MAIN.toString());
        details.setAgreedOnTnC(agreeTermsRadio.isChecked());
        details.setAgreedOnPDPS(agreeDeclarationRadio.isChecked());
        // Id 1 is always sent, and 2, 3 and 4 follow the mailer, SMS and call boxes in that order;
        // for example, mailer and call checked gives [1, 2, 4].
        ArrayList<Long> agreedChannels = new ArrayList<>();
        agreedChannels.add(1L);
        if (mailerCheckBox.isChecked()) {
            agreedChannels.add(2L);
        }
        if (smsCheckBox.isChecked()) {
            agreedChannels.add(3L);
        }
        if (callCheckBox.isChecked()) {
            agreedChannels.add(4L);
        }
        details.setAgreedChannels(agreedChannels);
        details.setMembershipAgreementTemplateId("1");

        return details;
    }

    /**
     * Returns the text of the checked Mr, Ms or Mdm button; when none of these is checked, or its
     * text is blank, it falls back to the "others" text, which may itself be empty.
     */
    private String getSalutation() {
        String salutation = "";
        switch (salutationGroup.getCheckedRadioButtonId()) {
            case R.id.rbMr:
                salutation = mrRadio.getText().toString();
                break;
            case R.id.rbMs:
                salutation = msRadio.getText().toString();
                break;
            case R.id.rbMdm:
                salutation = mdmRadio.getText().toString();
                break;
            default:
                break;
        }

        if (StringUtils.isBlank(salutation)) {
            salutation = othersSalutationEdit.getText().toString();
        }

        return salutation;
    }

    /**
     * Maps the group choice to PR or SGP, and a checked "others" button overrides that with OTH;
     * with nothing selected it returns an empty string, which validateForm prevents before
     * submission.
     */
    private String getResidentialStatus() {
        String residentialStatus = "";
        switch (residencyGroup.getCheckedRadioButtonId()) {
            case R.id.rbPR:
                residentialStatus = ResidentialStatusType.PR.name();
                break;
            case R.id.rbSingaporean:
                residentialStatus = ResidentialStatusType.SGP.name();
                break;
            default:
                break;
        }

        if (othersResidencyRadio.isChecked()) {
            residentialStatus = ResidentialStatusType.OTH.name();
        }

        return residentialStatus;
    }

    /**
     * Checks fields in screen order and stops at the first failure, showing an alert, setting an
     * error on a representative view and focusing it; each check that passes clears its own error,
     * so stale marks vanish once fixed.
     */
    private boolean validateForm() {
        // A salutation counts as given when a group button or the separate "others" button is
        // checked; the error mark goes on the Mdm button as the group's visible anchor.
        if (salutationGroup.getCheckedRadioButtonId() < 0 && !othersSalutationRadio.isChecked()) {
            String message = getString(R.string.salutation_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            mdmRadio.setError(message);
            mdmRadio.requestFocus();
            return false;
        } else {
            mdmRadio.setError(null);
        }
        // Choosing "others" makes the free-text salutation mandatory; blank means empty or
        // whitespace only.
        if (othersSalutationRadio.isChecked() && StringUtils.isBlank(othersSalutationEdit.getText().toString())) {
            String message = getString(R.string.other_salutation_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            othersSalutationEdit.setError(message);
            othersSalutationEdit.requestFocus();
            return false;
        } else {
            othersSalutationEdit.setError(null);
        }
        if (StringUtils.isBlank(firstNameEdit.getText().toString())) {
            String message = getString(R.string.first_name_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            firstNameEdit.setError(message);
            firstNameEdit.requestFocus();
            return false;
        } else {
            firstNameEdit.setError(null);
        }
        if (StringUtils.isBlank(lastNameEdit.getText().toString())) {
            String message = getString(R.string.last_name_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            lastNameEdit.setError(message);
            lastNameEdit.requestFocus();
            return false;
        } else {
            lastNameEdit.setError(null);
        }
        // Group errors are shown on one member button, here the male button, since a RadioGroup
        // has no error display of its own.
        if (genderGroup.getCheckedRadioButtonId() < 0) {
            String message = getString(R.string.gender_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            maleRadio.setError(message);
            maleRadio.requestFocus();
            return false;
        } else {
            maleRadio.setError(null);
        }
        if (StringUtils.isBlank(passportEdit.getText().toString())) {
            String message = getString(R.string.passport_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            passportEdit.setError(message);
            passportEdit.requestFocus();
            return false;
        } else {
            passportEdit.setError(null);
        }
        if (StringUtils.isBlank(nationalityEdit.getText().toString())) {
            String message = getString(R.string.nationality_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            nationalityEdit.setError(message);
            nationalityEdit.requestFocus();
            return false;
        } else {
            nationalityEdit.setError(null);
        }
        // Residency accepts either a group choice or the separate "others" button, just as the
        // salutation check does.
        if (residencyGroup.getCheckedRadioButtonId() < 0 && !othersResidencyRadio.isChecked()) {
            String message = getString(R.string.residency_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            singaporeanRadio.setError(message);
            singaporeanRadio.requestFocus();
            return false;
        } else {
            singaporeanRadio.setError(null);
        }
        if (othersResidencyRadio.isChecked() && StringUtils.isBlank(othersResidencyEdit.getText().toString())) {
            String message = getString(R.string.other_residency_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            othersResidencyEdit.setError(message);
            othersResidencyEdit.requestFocus();
            return false;
        } else {
            othersResidencyEdit.setError(null);
        }
        // Both contact numbers are required, but only for non-blankness; their format is not
        // checked here.
        if (StringUtils.isBlank(contact1Edit.getText().toString())) {
            String message = getString(R.string.contact1_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            contact1Edit.setError(message);
            contact1Edit.requestFocus();
            return false;
        } else {
            contact1Edit.setError(null);
        }
        if (StringUtils.isBlank(contact2Edit.getText().toString())) {
            String message = getString(R.string.contact2_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            contact2Edit.setError(message);
            contact2Edit.requestFocus();
            return false;
        } else {
            contact2Edit.setError(null);
        }
        // Email is checked twice: a blank value gets the "required" message, and a non-blank one
        // that fails DateUtils.isValidEmail gets the "invalid" message.
        if (StringUtils.isBlank(emailEdit.getText().toString())) {
            String message = getString(R.string.email_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            emailEdit.setError(message);
            emailEdit.requestFocus();
            return false;
        } else {
            emailEdit.setError(null);
        }
        if (!DateUtils.isValidEmail(emailEdit.getText().toString())) {
            String message = getString(R.string.invalid_email);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            emailEdit.setError(message);
            emailEdit.requestFocus();
            return false;
        } else {
            emailEdit.setError(null);
        }
        // Date of birth follows the same two-stage check, with DateUtils.isValidDate deciding
        // whether the format is accepted.
        if (StringUtils.isBlank(dobEdit.getText().toString())) {
            String message = getString(R.string.dob_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            dobEdit.setError(message);
            dobEdit.requestFocus();
            return false;
        } else {
            dobEdit.setError(null);
        }
        if (!DateUtils.isValidDate(dobEdit.getText().toString())) {
            String message = getString(R.string.wrong_date_format);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            dobEdit.setError(message);
            dobEdit.requestFocus();
            return false;
        } else {
            dobEdit.setError(null);
        }
        if (StringUtils.isBlank(occupationEdit.getText().toString())) {
            String message = getString(R.string.occupation_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            occupationEdit.setError(message);
            occupationEdit.requestFocus();
            return false;
        } else {
            occupationEdit.setError(null);
        }
        // Marital status must be chosen; the error mark goes on the married button.
        if (maritalStatusGroup.getCheckedRadioButtonId() < 0) {
            String message = getString(R.string.marital_status_required);
            showAlertDialog(getString(R.string.error), message, false, getString(R.string.ok),
                    null, null, null);
            marriedRadio.setError(message);
            marriedRadio.requestFocus();
            return false;
        } else {
            marriedRadio.setError(null);
        }

        return true;
    }

    /**
     * Requires agreement to terms, at least one of the mailer, SMS or call channels, and agreement
     * to the declaration, in that order; unlike validateForm it shows no alert and only sets an
     * inline error and focus.
     */
    private boolean validateTerms() {
        if (!agreeTermsRadio.isChecked()) {
            String message = "Please agree terms and conditions.";
            agreeTermsRadio.requestFocus();
            agreeTermsRadio.setError(message);
            return false;
        } else {
            agreeTermsRadio.setError(null);
        }
        // The always-sent channel id 1 is not enough on its own; one of the three optional
        // channels must be ticked.
        if (!mailerCheckBox.isChecked()
                && !smsCheckBox.isChecked()
                && !callCheckBox.isChecked()) {
            String message = "Please select at least one of the channels.";
            callCheckBox.requestFocus();
            callCheckBox.setError(message);
            return false;
        } else {
            callCheckBox.setError(null);
        }
        if (!agreeDeclarationRadio.isChecked()) {
            String message = "Please agree terms and conditions.";
            agreeDeclarationRadio.requestFocus();
            agreeDeclarationRadio.setError(message);
            return false;
        } else {
            agreeDeclarationRadio.setError(null);
        }

        return true;
    }

    /**
     * Wraps MessageDialogFragment; each runnable is attached only when non-null, and its click
     * handler dismisses the dialog before running it, so a runnable that opens another dialog does
     * not overlap this one.
     */
    public void showAlertDialog(String titleString, String messageString, boolean isCancelable,
                                String yesButtonTitle, String noButtonTitle, Runnable yesRunnable, Runnable noRunnable) {
        // The fifth argument is passed as null; every call in this class also passes null for the
        // no title and both runnables, so no listener is attached.
        final MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(titleString, messageString,
                isCancelable, yesButtonTitle, null, noButtonTitle
        );

        if (yesRunnable != null) {
            dialogFragment.setYesListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    yesRunnable.run();
                }
            });
        }
        if (noRunnable != null) {
            dialogFragment.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    noRunnable.run();
                }
            });
        }

        // The class name serves as the fragment tag, so all these alerts share one tag in the
        // support fragment manager.
        dialogFragment.show(getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }

}
