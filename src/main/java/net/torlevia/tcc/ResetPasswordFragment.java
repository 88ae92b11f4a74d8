/*
 * Lets a resident ask the server to reset a password by user id, and offers a call to the
 * management office hotline. onCreate registers a local broadcast receiver and starts a system
 * configuration sync; when the sync reports back, the receiver restarts loader 0, which reads the
 * contact configuration row and parses its JSON value into hotlineNumber for the call button.
 * Confirm validates the user id field, posts it with the resident user type, and shows the result
 * through the host's alert dialog, returning to login on success. Cancel returns straight to
 * login, and the receiver is unregistered in onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import nl.qbusict.cupboard.CupboardFactory;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.UserType;
import net.torlevia.tcc.service.SystemConfigurationSyncService;
import net.torlevia.tcc.util.AppEnums;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ResetPasswordFragment.class.getName();

    EditText userIdField;
    TextView confirmButton;
    TextView callButton;
    TextView cancelButton;
    /**
     * Null until the contact configuration loads; until then the call button only logs.
     */
    String hotlineNumber;

    /**
     * Host activity, cast in onAttach; every alert on this screen goes through it.
     */
    FragmentCallback callback;
    /**
     * Created for each reset request and dismissed when its response or failure arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Opens the dialer with the number filled in as a tel: URI instead of placing the call, so no
     * call permission is needed. With no app to handle it, the exception is swallowed and nothing
     * is shown.
     */
    private void dialPhone(String number) {
        final Intent intent = new Intent(
                Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * On success the body's "message" string is shown, and OK replaces the container with
     * LoginFragment. On failure the raw error body text becomes the alert message.
     */
    private void handleResetResult(Response<JsonObject> resp) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        final Gson gson = new GsonBuilder().create();
        DebugLog.logDebug(TAG, "result code: " + resp.code());
        try {
            if (resp.isSuccessful()) {
                // A successful body without a "message" field throws here; the catch below prints
                // it and no alert appears.
                final JsonObject obj = resp.body();
                final String msg = obj.get("message").getAsString();
                final String title = getString(R.string.success);
                callback.showAlertDialog(title, msg, false, getString(R.string.ok), null, new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction tr = getFragmentManager().beginTransaction();
                        // LoginFragment is tagged with its Class.toString(), which includes the
                        // "class " prefix; the cancel button uses the same tag.
                        tr.replace(R.id.container, LoginFragment.newInstance(), LoginFragment.class.toString());
                        tr.commit();
                    }
                }, null);
            } else {
                final String msg = resp.errorBody().string();
                DebugLog.logDebug(TAG, "error result : " + resp.code() + " " + msg);
                final String title = getString(R.string.error);
                callback.showAlertDialog(title, msg, false, getString(R.string.ok), null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a stored profile, sync uses AppEnums.CONSTANT_SIXTEEN. The extra key, trailing space
     * included, must match exactly on the reading side.
     */
    private void syncSystemConfiguration() {
        final UserProfile up = SecurePrefs.getUserProfile(getActivity());
        final Long condoId = up != null ? up.getUnit().getCondoId() : AppEnums.CONSTANT_SIXTEEN;
        final Intent intent = new Intent(getActivity(), SystemConfigurationSyncService.class);
        intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", condoId);
        // The result comes back as a local broadcast with the sync service's RESULT action, which
        // the receiver registered in onCreate listens for.
        SystemConfigurationSyncService.startSync(getContext(), intent);
    }

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    // Reloads the management office contact once the configuration sync reports back
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is only logged; the loader restarts whatever the outcome and reads
            // whatever row is stored.
            int result = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + result);
            restartLoader(0);
        }
    };

    /**
     * Stops before any UI change when the user id is blank. Otherwise it hides the keyboard, shows
     * an untitled progress dialog and posts the username with the RESIDENT user type tag.
     */
    private void requestPasswordReset() {
        if (!validateUserId()) {
            return;
        }

        DateUtils.hideKeyboard(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        // A fresh service instance is created for each request.
        final APIService apiService = ApiClient.create(APIService.class);
        JsonObject object = new JsonObject();
        // The field text is sent as typed, surrounding spaces included; validation rejects only
        // blank input.
        object.addProperty("username", userIdField.getText().toString());
        object.addProperty("userTypeTag", UserType.RESIDENT.toString());
        final Call<JsonObject> call = apiService.forgotPassword(object);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                handleResetResult(response);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are logged and shown in an alert.
                DebugLog.logError(TAG, t.getMessage());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The alert is skipped once the fragment is detached, since getString needs an
                // attached context.
                if (getActivity() != null) {
                    callback.showAlertDialog(getString(R.string.error), ErrorMapper.fromThrowable(t).getMessage(), false, getString(R.string.ok), null, null, null);
                }
            }
        });


    }

    /**
     * StringUtils.isBlank treats empty and whitespace-only text as missing, so "   " fails. The
     * error is shown both as an alert and on the field, and a later valid entry clears the field
     * error.
     */
    private boolean validateUserId() {
        String userId = userIdField.getText().toString();
        if (StringUtils.isBlank(userId)) {
            String msg = getString(R.string.user_id_required);
            callback.showAlertDialog(getString(R.string.error), msg, false, getString(R.string.ok), null, null, null);
            userIdField.setError(msg);
            return false;
        } else {
            userIdField.setError(null);
            return true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 is handled: it selects the system configuration row named
        // APP_CONTACT_MGT_OFFICE, and any other id gets null.
        switch (id) {
            case 0:
                return new CursorLoader(getActivity(), KeppelAppProviderContract.SYSTEM_CONFIG_URI, null, "name=?",
                        new String[]{"APP_CONTACT_MGT_OFFICE"}, null);

        }

        return null;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnConfirm:
                requestPasswordReset();
                break;
            case R.id.btnCancel:
                // Replaces the container without adding to the back stack, so a new login screen
                // takes this one's place.
                FragmentTransaction tr = getFragmentManager().beginTransaction();
                tr.replace(R.id.container, LoginFragment.newInstance(), LoginFragment.class.toString());
                tr.commit();
                break;
            case R.id.btnCall:
                DebugLog.logDebug(TAG, "hotline " + hotlineNumber );
                // isNotEmpty rejects null and empty strings, so before the configuration loads,
                // tapping call does nothing more than log.
                if (StringUtils.isNotEmpty(hotlineNumber)) {
                    dialPhone(hotlineNumber);
                }

                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter statusIntentFilter = new IntentFilter(
                "net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT"
        );

        // Registering before the sync starts means the result broadcast cannot arrive before a
        // receiver exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, statusIntentFilter);
        syncSystemConfiguration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reset_password, container, false);
        // This screen hides the host's bottom sheet and navigation.
        callback.setBottomSheetVisible(false, false);
        callback.setNavigationVisible(false);

        userIdField = (EditText) v.findViewById(R.id.etUserId);
        confirmButton = (TextView) v.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        callButton = (TextView) v.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);

        cancelButton = (TextView) v.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor without rows leaves hotlineNumber as it was.
        if (!data.moveToFirst() || data.getCount() == 0) {
            return;
        }

        final SystemConfiguration sysConf = CupboardFactory.cupboard().withCursor(data).get(SystemConfiguration.class);
        if( sysConf != null ) {
            final Gson gson = new GsonBuilder().create();
            // The stored value is a JSON object whose "contactNo" field holds the number; for
            // example {"contactNo":"12345"} gives "12345".
            final JsonElement root = gson.fromJson(sysConf.getValue(), JsonElement.class);
            hotlineNumber = root.getAsJsonObject().get("contactNo").getAsString();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Public so the broadcast receiver can reload the contact; does nothing while the fragment is
     * detached.
     */
    public void restartLoader(int id) {
        if (getActivity() != null) {
            getLoaderManager().restartLoader(id, null, this);
        }
    }
}
