/*
 * Resident login screen. Creating the fragment starts the configuration sync service. The login
 * button checks that both fields are non-empty, then either shows the terms dialog on first login
 * (its action starts the login) or logs in directly. performLogin posts the credentials with the
 * push token, installation id and device-trust flag. On success, handleLoginResponse stores the
 * profile and clears the first-login flag. fetchKeyCollectionStatus then sends the user home or
 * forces a logout. The host activity must implement LoginFragmentCallback, which receives alerts,
 * navigation and logout.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.chooser.TermsDialog;
import net.torlevia.tcc.fcm.PushPreferences;
import net.torlevia.tcc.model.KeyCollectionInfo;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.UserType;
import net.torlevia.tcc.service.SystemConfigurationSyncService;
import net.torlevia.tcc.util.AppEnums;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MyEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Components to store login screen
 */
public class LoginFragment extends Fragment implements OnClickListener {

  private static final String TAG = LoginFragment.class.getName();
  MyEditText usernameField;
  MyEditText passwordField;
  Button loginButton;
  TextView resetPwdView;
  TextView tutorialView;
  View rootView;
  LoginFragmentCallback listener;
  private ProgressDialog progressDialog;
  /**
   * Built in onCreateView. Any action it reports calls performLogin, so on first login the request
   * is sent only from this dialog.
   */
  TermsDialog dialog;

  /**
   * Handle the login response from backend
   */
  private void handleLoginResponse(Response<UserProfile> result) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    final Gson gson = gsonBuilder.create();
    DebugLog.logInfo(TAG, "result code: " + result.message());
    try {
      if (result.isSuccessful()) {
        // Reads body().getUnit() before saving, so a success body without a unit throws here and
        // the catch below reports it.
        Log.e("Response", String.valueOf(result.body().getUnit().getCondoId()));
        SecurePrefs.saveUserProfile(getActivity(), result.body());
        // The first-login flag is cleared only after a successful response, so the terms dialog
        // keeps appearing on later attempts until one login succeeds.
        AppPreferences.setFirstLogin(getActivity(), false);
        // Must follow the save, because the key collection call reads the profile back from
        // SecurePrefs.
        fetchKeyCollectionStatus();
      } else {
        ApiError error = ErrorMapper.fromResponse(result);
        listener.showAlertDialog(getString(R.string.error), error.getMessage(), false, getString(R.string.ok), null, null, null);
      }
    } catch (Exception e) {
      // Any exception is printed and shown to the user in an alert.
      e.printStackTrace();
      // getString and the listener need an attached fragment, so a detached fragment only prints
      // the exception.
      if (getActivity() != null) {
        listener.showAlertDialog(getString(R.string.alert), ErrorMapper.fromThrowable(e).getMessage(), false, getString(R.string.ok), null, null, null);
      }
    }
  }

  /**
   * start sync configuration data
   */
  private void startConfigSync() {
    // Runs from onCreate, so each new instance of this fragment starts another sync.
    Intent intent = new Intent(getActivity(), SystemConfigurationSyncService.class);
    intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", AppEnums.CONSTANT_SIXTEEN);
    SystemConfigurationSyncService.startSync(getContext(), intent);
  }

  /**
   * perform login
   */
  private void attemptLogin() {
    try {
      if (!validateInputs())
        return;
      DateUtils.hideKeyboard(getActivity());
      // On first login the terms dialog intercepts the request; otherwise the login is sent
      // straight away.
      if(AppPreferences.isFirstLogin(getActivity())) {
        dialog.show();
      } else{
        performLogin();
      }

    } catch (Exception e) {
      // Exceptions from validation or from showing the dialog close any open progress dialog and
      // appear in an alert when still attached.
      if (progressDialog != null)
        progressDialog.dismiss();
      DebugLog.logErrorException(TAG, "login failed.", e);
      if(getActivity() == null) {
        return;
      }
      String msg = e.getMessage();
      listener.showAlertDialog(getString(R.string.alert), msg, false, getString(R.string.ok), null, null, null);
    }
  }

  public static LoginFragment newInstance() {
    return new LoginFragment();
  }

  /*
   * After successful login get key collection status
   */
  private void fetchKeyCollectionStatus() {
    APIService apiService = ApiClient.create(APIService.class);
    final ProgressDialog progressDialog;
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setMessage(getString(R.string.loading_api));
    progressDialog.show();
    // Not cancelable, so the user cannot dismiss it with back while the status is loading.
    progressDialog.setCancelable(false);
    // Depends on the profile saved just before in handleLoginResponse; if called earlier, this
    // read would not return the new login's profile.
    UserProfile userProfile = SecurePrefs.getUserProfile(getContext());
    apiService.getKeyCollectionStatus(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId()).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        try {
          Gson gson = new GsonBuilder().create();
          if (response.isSuccessful()) {
            // Only the "entity" member of the response body is turned into KeyCollectionInfo.
            KeyCollectionInfo result = gson.fromJson(response.body().get("entity"), KeyCollectionInfo.class);
            // No key collection record, or any status other than COLLECTED, blocks entry:
            // dismissing the alert logs the user out.
            if (result.getKeyCollection() == null || !result.getKeyCollection().getStatus().equals(AppEnums.PaymentStatus.COLLECTED.getLabel())) {
              listener.showAlertDialog(getString(R.string.alert), getString(R.string.msg_key_collection), false, getString(R.string.ok), null, new Runnable() {
                @Override
                public void run() {
                  listener.logout();
                }
              }, null);
            } else {
              listener.goHome();
            }
            // Dismissed after the alert or navigation is issued, on both success branches.
            progressDialog.dismiss();
          } else {
            ApiError apiError = ErrorMapper.fromResponse(response);
            Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
          }
        } catch (Exception e) {
          e.printStackTrace();
          progressDialog.dismiss();
          if (getContext() != null) {
            ApiError apiError = ErrorMapper.fromThrowable(e);
            Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
          }
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        // getContext may be null if the fragment has detached by the time the callback runs.
        progressDialog.dismiss();
        ApiError apiError = ErrorMapper.fromThrowable(t);
        Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  private void performLogin() {
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getString(R.string.logging_in));
    progressDialog.show();
    // The current Firebase token is stored right away, so the registration id read below is
    // normally this same token.
    String gcmId = FirebaseInstanceId.getInstance().getToken();
    PushPreferences.saveRegistrationId(getActivity(),gcmId);
    Log.e("Current gcm",PushPreferences.getRegistrationId(getActivity()));

    boolean associatedDevice = SecurePrefs.isDrarezaAssociateCheck();
    DebugLog.logInfo(TAG, "associatedDevice : " + associatedDevice);

    JsonObject json = new JsonObject();
    json.addProperty("username", usernameField.getText().toString());
    json.addProperty("password", passwordField.getText().toString());
    // The stored id is preferred; the freshly fetched token is used directly only when the stored
    // value is empty.
    if(!PushPreferences.getRegistrationId(getActivity()).isEmpty()){
      json.addProperty("deviceToken", PushPreferences.getRegistrationId(getActivity()));
    }else{
      json.addProperty("deviceToken", gcmId);
    }
    Log.e("Current",PushPreferences.getRegistrationId(getActivity()));
    json.addProperty("devicePlatform", "ANDROID");
    // rememberMe goes out as the string "true", while deviceTrusted is a JSON boolean.
    json.addProperty("rememberMe", "true");
    // The user type is always RESIDENT and the condo code a fixed "TCC", so this screen logs in
    // only residents of that condo.
    json.addProperty("userTypeTag", UserType.RESIDENT.toString());
    DebugLog.logDebug(TAG,"installation id : " + SecurePrefs.getInstallationId(getActivity()));
    json.addProperty("installationId", SecurePrefs.getInstallationId(getActivity()));
    json.addProperty("deviceTrusted", associatedDevice);
    json.addProperty("condoCode", "TCC");
    Gson gson = new Gson();

    APIService apiService = ApiClient.create(APIService.class);
    Call<UserProfile> call = apiService.login(json);
    call.enqueue(new Callback<UserProfile>() {
      @Override
      public void onResponse(Call<UserProfile> call, Response<UserProfile> result) {
        // The login dialog is closed before handling, so the key collection check can show its own
        // non-cancelable dialog.
        if (progressDialog != null)
          progressDialog.dismiss();
        handleLoginResponse(result);
      }

      @Override
      public void onFailure(Call<UserProfile> call, Throwable t) {
        DebugLog.logDebug(TAG, t.getMessage());
        if (progressDialog != null)
          progressDialog.dismiss();
        if (getActivity() != null) {
          // Any transport failure shows the same general network message, whatever the cause.
          listener.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false,
                  getString(R.string.ok), null, null, null);
        }
      }
    });
  }

  private boolean validateInputs() {
    // Only length is checked, so whitespace-only input passes here and goes to the server. The
    // username is checked before the password.
    if (usernameField.getText().length() == 0) {
      listener.showAlertDialog(getString(R.string.error), getString(R.string.user_id_required), false,
              getString(R.string.ok), null, null, null);
      usernameField.setError(getString(R.string.user_id_required));
      return false;
    }
    usernameField.setError(null);
    if (passwordField.getText().length() == 0) {
      listener.showAlertDialog(getString(R.string.error), getString(R.string.password_required), false,
              getString(R.string.ok), null, null, null);
      passwordField.setError(getString(R.string.password_required));
      return false;
    }
    passwordField.setError(null);
    return true;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (LoginFragmentCallback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnLogin:
        attemptLogin();
        break;
      case R.id.tvResetPwd:
        // Replacing the container and adding to the back stack lets back return to this login
        // screen.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, ResetPasswordFragment.newInstance(), ResetPasswordFragment.class.getName());
        transaction.addToBackStack(ResetPasswordFragment.class.getName());
        transaction.commit();
        break;
      case R.id.tvAppTutorial:
        // The tutorial view is set to GONE in onCreateView, so this branch runs only once it is
        // shown again.
        listener.logEvent("handbook", "app tutorial", "");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.app_tutorial_url)));
        // The browser intent starts only if some activity can handle the tutorial URL; otherwise
        // the tap does nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
          startActivity(intent);
        }

        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startConfigSync();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_login, container, false);
    usernameField = (MyEditText) rootView.findViewById(R.id.etUsername);
    passwordField = (MyEditText) rootView.findViewById(R.id.etPassword);
    loginButton = (Button) rootView.findViewById(R.id.btnLogin);
    loginButton.setOnClickListener(this);
    resetPwdView = (TextView) rootView.findViewById(R.id.tvResetPwd);
    resetPwdView.setOnClickListener(this);
    tutorialView = (TextView) rootView.findViewById(R.id.tvAppTutorial);
    tutorialView.setOnClickListener(this);
    tutorialView.setVisibility(View.GONE);
    dialog = new TermsDialog(getContext(), new OnItemActionListener() {
      @Override
      public void onItemAction(String action, int bookingId, Object data) {
        performLogin();
      }
    });

    // Calculate ActionBar height
    TypedValue tv = new TypedValue();
    getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
    getResources().getDimensionPixelSize(tv.resourceId);

    ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) rootView.getLayoutParams();
    // The root view's height is the screen height minus the top bar. For example, a 1920 px screen
    // with a 168 px bar gives a 1752 px view.
    params.height = (getActivity().getResources().getDisplayMetrics().heightPixels) - getResources().getDimensionPixelSize(R.dimen.top_bar_height);
    rootView.setLayoutParams(params);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Navigation is hidden each time the login screen resumes, and the background is reapplied.
    listener.setNavigationVisible(false);
    rootView.setBackgroundResource(R.drawable.login_background);
  }

  /**
   * Adds goHome to FragmentCallback, which the key collection check calls once the status is
   * COLLECTED.
   */
  public interface LoginFragmentCallback extends FragmentCallback {
    void goHome();
  }
}
