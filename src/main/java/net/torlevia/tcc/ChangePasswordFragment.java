/*
 * Lets a signed-in user change their password. The confirm button runs the field checks, then
 * builds a JSON body with the current, new and confirmation passwords and sends it through
 * Retrofit, using the unit and authentication ids from the stored user profile. A progress dialog
 * stays up while the call runs. On success, an alert's OK button logs the user out; a 401 is sent
 * as a local broadcast; any other error shows the first value of the returned JSON error map. The
 * host activity must implement FragmentCallback, because every alert, logout and header change
 * goes through it.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.model.UserProfile;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Components to store update new password
 */
public class ChangePasswordFragment extends Fragment implements OnClickListener {
  public static final String TAG = ChangePasswordFragment.class.getName();
  EditText currentPwdField;
  EditText newPwdField;
  EditText confirmPwdField;
  TextView confirmButton;
  TextView cancelButton;

  private ProgressDialog progressDialog;
  /**
   * Set in onAttach and used by validation, response handling and onResume, so it is non-null
   * whenever the view can be clicked.
   */
  FragmentCallback callback;

  /**
   * One Retrofit service is built per fragment instance, when the fragment is constructed.
   */
  APIService apiService = ApiClient.create(APIService.class);

  /**
   * update new password
   */
  private void submitPasswordChange() {
    // Validation runs first, so no request is sent and no progress dialog appears while a field is
    // blank or the two new passwords differ.
    if (!validatePasswords())
      return;
    DateUtils.hideKeyboard(getActivity());
    final JsonObject input = new JsonObject();
    input.addProperty("password", currentPwdField.getText().toString());
    input.addProperty("rawPassword", newPwdField.getText().toString());
    input.addProperty("confirmPassword", confirmPwdField.getText().toString());
    UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
    // Without a stored profile the method returns quietly after hiding the keyboard, showing
    // neither progress nor an error.
    if (userProfile == null)
      return;

    showProgress(getString(R.string.updating));
    Gson gson = new GsonBuilder().create();
    apiService.changePassword(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(),
    userProfile.getAuthentication().getId(), input).enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        try {
          // The dialog is dismissed before branching, so every server response clears it,
          // including those that later throw.
          dismissProgress();
          DebugLog.logDebug(TAG, "result code: " + response.code());
          if (response.isSuccessful()) {
            DebugLog.logDebug(TAG, "result : " + response.body().toString());
            callback.showAlertDialog(getString(R.string.success), getString(R.string.password_update_success_msg), false,
                getString(R.string.ok), null, new Runnable() {
              @Override
              public void run() {
                // Logout happens only after the user presses OK, so the success message is seen
                // first.
                callback.logout();
              }
            }, null);
          } else if(401 == response.code()){
            String errorResponse = response.errorBody().string();
            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorResponse);
            // The action string is "401". Only receivers registered with LocalBroadcastManager for
            // that action react; this fragment shows nothing itself.
            Intent intent = new Intent().setAction(String.valueOf(401));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
          } else {
            String errorResponse = response.errorBody().string();

            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + errorResponse);
            // The error body is read as a flat string-to-string map, and its first value becomes
            // the alert text. For example, {"password":"Incorrect current password"} shows
            // "Incorrect current password".
            Map<String, String> errorMap = gson.fromJson(errorResponse, new TypeToken<Map<String, String>>() {
            }.getType());
            callback.showAlertDialog(getString(R.string.error), (String) errorMap.values().toArray()[0], false,
                    getString(R.string.ok), null, null, null);
          }
        } catch (Exception e) {
          // Failures in reading or parsing the error body, or in getString after detach, end here
          // and are only printed.
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        // A transport failure only clears the dialog and logs; the user sees no alert.
        dismissProgress();
      	DebugLog.logDebug(TAG, t.getMessage());
      }
    });
  }

  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      // Nulling the field makes repeated dismiss calls harmless.
      progressDialog = null;
    }
  }

  public static ChangePasswordFragment newInstance() {
    return new ChangePasswordFragment();
  }

  private void showProgress(String msg) {
    // Any earlier dialog is closed first, so only one is ever tracked.
    dismissProgress();
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(msg);
    progressDialog.show();
  }

  /**
   * Check not null for current, new and confirm password
   */
  private boolean validatePasswords() {
    //check if current password is entered
    if (StringUtils.isBlank(currentPwdField.getText().toString())) {
      // Checks run in field order and stop at the first failure. Each one shows an alert and marks
      // the field, and errors on fields that pass are cleared. isBlank treats whitespace-only
      // input as missing.
      callback.showAlertDialog(getString(R.string.error), getString(R.string.curr_pwd_required), false,
          getString(R.string.ok), null, null, null);
      currentPwdField.setError(getString(R.string.curr_pwd_required));
      // Only the current-password field takes focus on error.
      currentPwdField.requestFocus();
      return false;
    }
    currentPwdField.setError(null);
    //check if new password is entered
    if (StringUtils.isBlank(newPwdField.getText().toString())) {
      callback.showAlertDialog(getString(R.string.error), getString(R.string.new_pwd_required), false,
          getString(R.string.ok), null, null, null);
      newPwdField.setError(getString(R.string.new_pwd_required));
      return false;
    }
    newPwdField.setError(null);
    //check if confirm password is entered
    if (StringUtils.isBlank(confirmPwdField.getText().toString())) {
      callback.showAlertDialog(getString(R.string.error), getString(R.string.confirm_pwd_required), false,
          getString(R.string.ok), null, null, null);
      confirmPwdField.setError(getString(R.string.confirm_pwd_required));
      return false;
    }
    confirmPwdField.setError(null);
    //check if password and confirm password is the same
    if (!newPwdField.getText().toString().equals(confirmPwdField.getText().toString())) {
      callback.showAlertDialog(getString(R.string.error), getString(R.string.password_not_match), false,
          getString(R.string.ok), null, null, null);
      confirmPwdField.setError(getString(R.string.password_not_match));
      return false;
    }
    confirmPwdField.setError(null);
    return true;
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
    switch (v.getId()) {
      case R.id.btnConfirm:
        submitPasswordChange();
        break;
      case R.id.btnCancel:
        // Cancel pops this fragment off the back stack at once, discarding the typed text.
        getFragmentManager().popBackStackImmediate();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_change_password, container, false);
    ImageView currPwdBg = (ImageView) view.findViewById(R.id.ivCurrPwdBg);
    currentPwdField = (EditText) view.findViewById(R.id.etCurrPwd);
    newPwdField = (EditText) view.findViewById(R.id.etNewPwd);
    ImageView newPwdBg = (ImageView) view.findViewById(R.id.ivNewPwdBg);
    confirmPwdField = (EditText) view.findViewById(R.id.etConfirmPwd);

    ImageView confirmPwdBg = (ImageView) view.findViewById(R.id.ivComfirmPwdBg);
    confirmButton = (TextView) view.findViewById(R.id.btnConfirm);
    confirmButton.setOnClickListener(this);
    cancelButton = (TextView) view.findViewById(R.id.btnCancel);
    cancelButton.setOnClickListener(this);


    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The host's chrome is reapplied on every resume, so returning from another screen restores
    // this title, back button and header.
    callback.setNavigationVisible(true);
    callback.setTitle(getString(R.string.change_password));
    callback.setBackVisible(true);
    callback.setHeaderImage(R.drawable.more_header);
    callback.setNavigationItem(4);
  }
}
