/*
 * Shows a dialog the user cannot cancel, where they enter an association code and a device name to
 * link this device as a trusted device. When it is created, it lists the existing trusted-device
 * requests and posts a new one if none is recent. On confirm, it checks the inputs and runtime
 * permissions, then calls VaktenWrapper's associate on a background thread. ResultHandler brings
 * the returned number back to the handler's thread: 1 starts the REST call that registers the
 * device, and 200 shows a failure alert. Results reach the host through AssociationCallback, which
 * onAttach finds.
 */
package app.drareza.associate;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalletia.drareza.api.APIServiceDrareza;
import com.jalletia.drareza.api.ApiError;
import com.jalletia.drareza.api.ErrorMapper;
import com.jalletia.drareza.api.RetrofitClient;
import com.drareza.vakten.lib.VaktenException;

import app.R;
import app.security.device.ResultType;
import app.drareza.core.log.Constants;
import app.log.AppExecutors;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.DateUtils;
import app.model.AssociationRecord;
import app.model.DeviceRecord;
import app.request.RequestHolder;
import app.request.ServiceRequest;
import app.vakten.VaktenWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on the ServiceRequest held by RequestHolder for its type, ids and base URL; both REST
 * flows build their endpoint paths from it.
 */
public class AssociateDeviceDialog extends DialogFragment {

    private static final String TAG = AssociateDeviceDialog.class.getName();
    /**
     * Bound in onCreateView; associateDevice and the handler's 501 case read their text, so
     * neither may run before the view exists.
     */
    private EditText codeInput,deviceNameInput;
    private TextView confirmButton;
    /**
     * Set in onAttach, which throws if it stays null, so later callback uses count on it being
     * present.
     */
    private AssociationCallback callback = null;
    /**
     * Shared by the loading and associating phases; it is null whenever no progress dialog is
     * shown, which lets showProgress reuse one instance and dismissProgress be called more than
     * once.
     */
    private ProgressDialog progressDialog;
    private APIServiceDrareza apiService;
    /**
     * Assigned in onCreateView, while loadTrustedDeviceRequests runs earlier in onCreate and so
     * reads RequestHolder.getInstance() directly instead of this field.
     */
    private RequestHolder sessionManager = null;

    /**
     * Uses the looper of the thread that builds the fragment, so messages posted from the
     * background task are handled there.
     */
    private ResultHandler handler = new ResultHandler(this);

    /**
     * The Retrofit service is created once per instance and used by all three network calls.
     */
    public AssociateDeviceDialog() {
        // Required empty public constructor
        apiService =  RetrofitClient.createService(APIServiceDrareza.class);
    }

    /**
     * Runs the association on the shared background executor so it stays off the handler's thread.
     * The int that associate returns becomes the message code; ResultHandler acts only on 1 and
     * 200 and ignores other values.
     */
    private void generateAssociationToken(final String code) {

        AppExecutors.Companion.getInstance().getBackground().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    handler.sendEmptyMessage(VaktenWrapper.getInstance(getContext())
                            .associate("https://api2.keypascoid.com/api/clientapi/5", code));
                } catch (VaktenException e) {
                    // A VaktenException is reported as code 200, the same code the handler maps to
                    // showAssociationFailed.
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);

                }
            }
        });

    }


    /**
     * Called from onCreate: shows progress, fetches the trusted-device requests for the current
     * user, and decides whether a fresh request must be sent.
     */
    private void loadTrustedDeviceRequests() {
        ServiceRequest request = RequestHolder.getInstance().getRequest();

        showProgress(getString(R.string.loading_api));
        // The path is chosen by the request's type name; if the type matches none of the three
        // kinds, the path stays empty and the base URL alone is queried.
        String path = "";

        if (request.getType().equals(Constants.Kind.CONDO.name())) {
            // Example: with unitId 12 and authenticationId 34 this gives
            // /condo-units/12/residents/34/trusted-device-requests.
            path = "/condo-units/{unitId}/residents/{residentId}/trusted-device-requests".replace("{unitId}",
                    String.valueOf(request.getUnitId())).replace("{residentId}",
                    String.valueOf(request.getAuthenticationId()));
        } else if (request.getType().equals(Constants.Kind.COMMERCIAL.name())) {
            // For COMMERCIAL, the unit id fills the tenantId slot and the authentication id fills
            // the tenantUserId slot.
            path = "condos/{condoId}/condo-tenants/{tenantId}/tenant-users/{tenantUserId}/trusted-device-requests".replace("{condoId}",
                    String.valueOf(request.getCondoId())).replace("{tenantId}",
                    String.valueOf(request.getUnitId())).replace("{tenantUserId}",
                    String.valueOf(request.getAuthenticationId()));
        } else if (request.getType().equals(Constants.Kind.CONDO_WITH_ID.name())) {
            path = "/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-device-requests".replace("{condoId}",
                    String.valueOf(request.getCondoId())).replace("{unitId}",
                    String.valueOf(request.getUnitId())).replace("{residentId}",
                    String.valueOf(request.getAuthenticationId()));
        }

        // Final so the anonymous callback can pass the same URL to requestTrustedDevice, which
        // posts the new request there.
        final String url = request.getUrl() + path;
        apiService.getTrustedDeviceRequests(url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Gson gson = new GsonBuilder()
                        .create();
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonResponse = response.body();

                    // Only the first element of the entities array is checked below, so the
                    // decision depends on the order the server returns.
                    List<AssociationRecord> deviceList = gson.fromJson(jsonResponse.getAsJsonArray("entities"),
                            new TypeToken<List<AssociationRecord>>() {
                            }.getType());
                    // Example: at now = 1,000,000,000 ms the cutoff is 999,400,000. An entry
                    // expiring at 999,000,000 lies before it, so a new request is sent; one
                    // expiring at 999,500,000 does not, so only the progress is closed.
                    Date now = new Date();
                    // Only ask for a new request when there is none from the last ten minutes
                    if (deviceList == null || deviceList.size() == 0 || deviceList.get(0).getExpiry() < now.getTime() - (10 * 60 * 1000)) {
                        // Progress stays up here; requestTrustedDevice closes it when its own call
                        // finishes.
                        requestTrustedDevice(url);
                    } else {
                        dismissProgress();
                    }


                } else {
                    Toast.makeText(getContext(),"Error while getting requests. Please restart app.",Toast.LENGTH_SHORT).show();

                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Progress is closed before the toast so the error isn't shown behind the spinner.
                dismissProgress();
                ApiError error = ErrorMapper.fromThrowable(t);
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();

                DebugLog.logError(TAG, t.getMessage());
            }
        });
    }

    /**
     * Nulling the field makes repeat calls do nothing and makes the next showProgress build a
     * fresh dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns true only when nothing needs requesting. Otherwise it starts a request under code
     * 701 and returns false, and onRequestPermissionsResult later repeats the confirm click.
     */
    private boolean checkPermissions() {

        if (getActivity() == null) {
            return false;
        }
        // Human-readable phrases, one per missing permission, joined into the prompt below.
        final List<String> message = new ArrayList<>();
        // Filled only by DateUtils.hasPermission; an empty list means nothing needs
        // requesting.
        final List<String> permissions = new ArrayList<>();

        if (!(DateUtils.hasPermission(getActivity(), permissions, Manifest.permission.ACCESS_FINE_LOCATION))) {
            message.add("access your location");
        }

        if (!(DateUtils.hasPermission(getActivity(), permissions, Manifest.permission.READ_PHONE_STATE))) {
            message.add("read phone state");
        }

        if (!(DateUtils.hasPermission(getActivity(), permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            message.add("and write external storage.");
        }

        // The permissions list, not the message list, decides whether a request is made, since
        // only it holds the names passed to requestPermissions.
        if (permissions.size( ) > 0) {
            DebugLog.logDebug(TAG, "permissions " + permissions.size());
            final String[] permisstionsRequired = permissions.toArray(new String[] {});

            if (message.size( ) > 0) {
                // Example: with location and phone state missing, the prompt reads "You need to
                // allow the app to access your location, read phone state".
                StringBuilder msg =  new StringBuilder("You need to allow the app to ");
                msg.append(message.get( 0 ));

                for (int i =  1 ; i < message.size( ) ; i++) {
                    msg.append(", ").append(message.get(i));
                }
                // The request starts only from the alert's ok button; no listener is given for the
                // other button, so choosing it leaves the permissions unrequested and the confirm
                // flow stopped.
                showAlert(getString(R.string.alert), msg.toString(),false, getString(R.string.ok), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        AssociateDeviceDialog.this.requestPermissions(permisstionsRequired, 701);
                    }
                }, null);
            } else {
                // Reached when names were collected without any matching phrase; the request is
                // then made without a prompt.
                requestPermissions(permisstionsRequired, 701);
            }
            return false;
        }

        return true;
    }


    public static AssociateDeviceDialog newInstance() {
        AssociateDeviceDialog fragment = new AssociateDeviceDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Reached through handler code 200; it closes the progress started on confirm before alerting
     * and does not notify the callback.
     */
    private void showAssociationFailed() {
        DebugLog.logDebug(TAG, "Device Association Failed.");
        dismissProgress();
        showAlert(getString(R.string.error), getString(R.string.associate_error), false, getString(R.string.ok), null, null, null);

    }

    /**
     * Runs on the handler's thread after associate returned 1. It sends the entered name, the
     * model info and the code to the trusted-devices endpoint and hands the parsed DeviceRecord to
     * the callback.
     */
    private void associateDevice() {
        JsonObject json = new JsonObject();

        json.addProperty("displayName", deviceNameInput.getText().toString());
        json.addProperty("modelName", DateUtils.getModelName());
        json.addProperty("modelNumber", Build.MODEL);
        json.addProperty("associationCode", codeInput.getText().toString());


        // Reads sessionManager, so onCreateView must have run before this point.
        ServiceRequest request = sessionManager.getRequest();
        String path = "";

        if (request.getType().equals(Constants.Kind.CONDO.name())) {
            path = "/condo-units/{unitId}/residents/{residentId}/trusted-devices".replace("{unitId}",
                    String.valueOf(request.getUnitId())).replace("{residentId}",
                    String.valueOf(request.getAuthenticationId()));
        } else if (request.getType().equals(Constants.Kind.COMMERCIAL.name())) {
            path = "/condos/{condoId}/condo-tenants/{tenantId}/tenant-users/{tenantUserId}/trusted-devices".replace("{condoId}",
                    String.valueOf(request.getCondoId())).replace("{tenantId}",
                    String.valueOf(request.getUnitId())).replace("{tenantUserId}",
                    String.valueOf(request.getAuthenticationId()));
        } else {
            // Every type other than CONDO and COMMERCIAL, CONDO_WITH_ID included, uses this
            // condo-scoped path.
            path = "/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-devices".replace("{condoId}",
                    String.valueOf(request.getCondoId())).replace("{unitId}",
                    String.valueOf(request.getUnitId())).replace("{residentId}",
                    String.valueOf(request.getAuthenticationId()));
        }

        String url = request.getUrl() + path;
        apiService.updateTrustedDevice(url, json).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success is reported to the host only here, after the entity field is parsed and
                // the progress dialog is closed.
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonResponse = response.body();
                    Gson gson = new GsonBuilder().create();
                    DeviceRecord deviceRecord = gson.fromJson(jsonResponse.get("entity"),
                            DeviceRecord.class);
                    DebugLog.logDebug(TAG, "updateTrustedDevice : Installation Id " + deviceRecord.getInstallationId());
                    dismissProgress();
                    callback.onResult(ResultType.SUCCESS, deviceRecord);

                } else {
                    dismissProgress();
                    // A non-2xx reply or an empty body ends in an alert carrying the mapped server
                    // message; the callback is not told.
                    ApiError error = ErrorMapper.fromResponse(response);
                    showAlert(getString(R.string.error), getString(R.string.associate_error_with_msg, error.getMessage()), false, getString(R.string.ok), null, null, null);

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, t.getMessage());
                dismissProgress();
                ApiError error = ErrorMapper.fromThrowable(t);
                showAlert(getString(R.string.error), getString(R.string.associate_error_with_msg, error.getMessage()), false, getString(R.string.ok), null, null, null);
            }
        });


    }

    /**
     * Static, holding the dialog through a weak reference, so queued messages don't keep a closed
     * dialog alive; a message that arrives after the dialog is collected is dropped.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<AssociateDeviceDialog> dialogRef;

        ResultHandler(AssociateDeviceDialog dialog) {
            dialogRef=new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            AssociateDeviceDialog dialog=dialogRef.get();

            if (dialog == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    dialog.associateDevice();
                    break;
                case 200:
                    dialog.showAssociationFailed();
                    break;
                case 501:
                    // 501 is posted by the confirm button; the code is read here on the handler's
                    // thread, before generateAssociationToken moves the work to the background.
                    dialog.generateAssociationToken(dialog.codeInput.getText().toString());
                    break;
            }
        }
    }

    /**
     * Posts an empty JSON body to the same URL that listed the requests. The result is only logged
     * or toasted; neither outcome reaches the callback.
     */
    private void requestTrustedDevice(final String url) {

        apiService.sendTrustedDeviceRequest(url, new JsonObject()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                try {
                    DebugLog.logDebug(TAG, "sendTrustedDeviceRequest result code: " + response.code());
                } catch (Exception e) {
                    DebugLog.logErrorException(TAG, "Failed to list trusted device requests", e);
                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                DebugLog.logError(TAG, t.getMessage());
                Toast.makeText(getContext(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * If a dialog already exists, only its message is changed, so the loading and associating
     * phases share one instance.
     */
    private void showProgress(String message) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getContext(), R.style.Theme_MyDialog);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Checks the code first and stops at the first blank field, so only one alert appears at a
     * time; a field that passes has its error cleared. isBlank treats whitespace-only text as
     * blank.
     */
    private boolean validateInputs() {
        if (org.apache.commons.lang3.StringUtils.isBlank(codeInput.getText().toString())) {
            showAlert(getString(R.string.error), getString(R.string.code_required), false, getString(R.string.ok), null, null, null);
            codeInput.setError(getString(R.string.code_required));
            return false;
        }
        codeInput.setError(null);
        if (org.apache.commons.lang3.StringUtils.isBlank(deviceNameInput.getText().toString())) {
            showAlert(getString(R.string.error), getString(R.string.device_name_required), false, getString(R.string.ok), null, null, null);
            deviceNameInput.setError(getString(R.string.device_name_required));
            return false;
        }
        deviceNameInput.setError(null);
        return true;
    }

    /**
     * Shows an alert with an ok and a no button.
     */
    public void showAlert(String title, String message, boolean dismisable, String okButtonText, String noButtonText, Runnable okListener, Runnable noListener) {
        // The caller's "no" text and listener go into showAlertDialog's third (cancel) slot, and
        // the middle button gets no text.
        showAlertDialog(title, message, dismisable, okButtonText, null, noButtonText, okListener, null, noListener);
    }

    /**
     * Generic method to show alerts
     */
    public void showAlertDialog(String title, String message, boolean dismisable, String okButtonText, String noButtonText, String cancelButtonText, final Runnable okListener,
                                final Runnable noListener, final Runnable cancelListener) {

        // Each alert is a separate MessageDialogFragment, and setCancelable(false) is applied
        // after creation whatever the dismisable value.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(title, message, dismisable, okButtonText, noButtonText, cancelButtonText);
        dialogFragment.setCancelable(false);

        //set the listeners
        if (okListener != null) {
            // Each wrapper closes the alert before running the caller's Runnable.
            dialogFragment.setOkListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    okListener.run();
                }
            });
        }
        if (noListener != null) {
            dialogFragment.setNoListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    noListener.run();
                }
            });
        }
        if (cancelListener != null) {
            dialogFragment.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancelListener.run();
                }
            });
        }

        // Show the dialog fragment.
        if (getActivity() != null)
            dialogFragment.show(getActivity().getSupportFragmentManager(), MessageDialogFragment.class.getName());
    }


    // Closing this dialog also closes a progress dialog that is still shown
    @Override
    public void dismiss(){
        super.dismiss();

        dismissProgress();

    }

    /**
     * Looks for the callback in the parent fragment, then the target fragment (which wins if both
     * implement it), then the activity, and throws if none does.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(getParentFragment() != null){
            DebugLog.logDebug(TAG, "Showing inside fragment");
            if(getParentFragment() instanceof AssociateDeviceDialog.AssociationCallback ){
                callback = (AssociateDeviceDialog.AssociationCallback) getParentFragment();
            }
        }
        if (getTargetFragment() != null) {
            DebugLog.logDebug(TAG, "Showing from targetFragment");
            if (getTargetFragment() instanceof AssociateDeviceDialog.AssociationCallback) {
                callback = (AssociateDeviceDialog.AssociationCallback) getTargetFragment();
            }
        }

        if (callback == null && getActivity() != null) {
            DebugLog.logDebug(TAG, "Not showing inside fragment or not able to cast parent as DrarezaAssociateDeviceCallback");
            DebugLog.logDebug(TAG, "Attempting to cast activity");
            if (getActivity() instanceof AssociateDeviceDialog.AssociationCallback) {
                callback = (AssociateDeviceDialog.AssociationCallback) getActivity();
            }
        }

        if(callback == null){
            throw new RuntimeException(context
                    + " must implement MobileAccessActivationCallback");
        }

    }
    /**
     * Loading starts here, before the view exists, which is why that flow uses RequestHolder
     * directly and not the input fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.AppTheme_Dialog_NoTitle);
        loadTrustedDeviceRequests();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_request_drareza_key, container, false);

        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);

        }

        sessionManager = RequestHolder.getInstance();

        // Back presses and outside touches can't close the dialog; it is left through the close
        // icon or the cancel button's confirmation.
        setCancelable(false);
        codeInput = (EditText) v.findViewById(R.id.etCode);
        deviceNameInput = (EditText) v.findViewById(R.id.etDeviceName);

        ImageView cancelPairing = (ImageView) v.findViewById(R.id.ivClose);

        if (cancelPairing != null) {
            cancelPairing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host is told USER_CANCELLED before the dialog closes.
                    callback.onResult(ResultType.USER_CANCELLED, null);
                    dismiss();
                }
            });
        }

        confirmButton = (TextView) v.findViewById(R.id.btnConfirm);
        TextView messageText = (TextView) v.findViewById(R.id.tvMessage);
        TextView callButton = (TextView) v.findViewById(R.id.btnCall);
        TextView cancelTextButton = (TextView) v.findViewById(R.id.btnCancel);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs in order: validation, hiding the keyboard, the permission check, then the
                // association. A false permission check resumes later through performClick in
                // onRequestPermissionsResult.
                if (validateInputs()) {

                    if (getActivity() != null)
                        DateUtils.hideKeyboard(getActivity());

                    if (checkPermissions()) {
                        showProgress(getString(R.string.associating));
                        // Progress shown here is closed in showAssociationFailed or in
                        // associateDevice's callbacks.
                        handler.sendEmptyMessage(501);
                    }

                }
            }
        });

        if (callButton != null) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only reports CALL_FOR_ASSISTENT; the dialog stays open and the host decides
                    // what follows.
                    callback.onResult(ResultType.CALL_FOR_ASSISTENT, null);
                }
            });
        }

        if (cancelTextButton != null) {
            cancelTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling needs confirmation: only the confirm button's Runnable reports
                    // USER_CANCELLED and dismisses.
                    showAlert(getString(R.string.alert), getString(R.string.new_authentication_code_required)
                            , false, getString(R.string.confirm), getString(R.string.cancel), new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(ResultType.USER_CANCELLED, null);
                            dismiss();
                        }
                    }, null);

                }
            });
        }



        // The request's enabled flag picks between the two instruction texts.
        if (sessionManager.getRequest().isEnabled()) {
            messageText.setText(getString(R.string.enter_security_code_additional));
        } else {
            messageText.setText(getString(R.string.enter_security_code_master));
        }

        return v;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop stops at the first denial, so resultGranted is true only if every result is
        // granted; an empty results array leaves it false.
        if (requestCode == 701) {

            boolean resultGranted = false;
            for (int grantResult : grantResults) {
                resultGranted = (grantResult == PackageManager.PERMISSION_GRANTED ? true : false);
                if (!resultGranted) break;
            }

            if (resultGranted) {
                // Clicking again repeats validation and checkPermissions, so any permission still
                // missing is caught again.
                confirmButton.performClick();
            } else {
                if (getActivity() != null) {
                    // The first button asks again for all three permissions, whichever were
                    // denied, and the second opens the system settings. The third shows the "sure"
                    // text and has no listener.
                    showAlertDialog(getString(R.string.alert), getString(R.string.security_permission_deny_msg), false, getString(R.string.reTry),
                            getString(R.string.open_settings), getString(R.string.sure), new Runnable() {
                                @Override
                                public void run() {
                                    AssociateDeviceDialog.this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 701);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                }
                            }, null);

                }
            }

        }
    }

    /**
     * A DeviceRecord is passed only with SUCCESS; the cancel and call paths pass null.
     */
    public interface AssociationCallback {
        void onResult(ResultType result, DeviceRecord deviceRecord);
    }

}
