/*
 * Runs a fixed chain once the dialog's view is built: a renew request returns a session,
 * VaktenWrapper authenticates with that session's id on a background executor, and a result of 1
 * starts an association check request. Each outcome is mapped to an AuthResult and passed to the
 * listener found in onAttach. Each result path first checks that the lifecycle is at least
 * STARTED, and reports nothing otherwise. The session field is written by the renew step and read
 * by authenticate, and retryCount allows one extra renew-and-authenticate round after an
 * unexpected authenticator code.
 */
package app.drareza.associate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalletia.drareza.api.APIServiceDrareza;
import com.jalletia.drareza.api.ApiError;
import com.jalletia.drareza.api.ErrorMapper;
import com.jalletia.drareza.api.RetrofitClient;
import com.drareza.vakten.lib.VaktenException;

import app.log.AppExecutors;
import app.drareza.core.log.Constants;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.model.DrarezaInfo;
import net.torlevia.tcc.model.DrarezaDto;
import app.request.RequestHolder;
import app.request.ServiceRequest;
import app.vakten.VaktenWrapper;

import app.R;
import lib.keypasco.sdk.AuthResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Full-screen dialog that renews the device session, authenticates it through VaktenWrapper, then
 * checks device association. Each outcome goes to OnSessionRefreshListener, usually followed by dismiss().
 */
public class DrarezaAuthFragment extends DialogFragment {

    private final static String LOG_TAG = DrarezaAuthFragment.class.getName();
    /**
     * Filled by renewSession from the renew response entity and read by authenticate, so
     * authenticate must only run after a renew that stored a non-empty session id.
     */
    private DrarezaInfo session = null;
    /**
     * Set in onAttach, which throws if no listener is found, so the later result paths call it
     * without null checks.
     */
    private OnSessionRefreshListener callback = null;
    /**
     * Created in onCreate, shown by renewSession only when showProgress is true, and hidden by
     * dismiss() and by the association failure path.
     */
    private ProgressDialog progressDialog = null;
    private boolean showProgress = false;
    /**
     * Counts renewals triggered by an unexpected authenticator code. It is read and incremented on
     * the background executor and is not reset in this class, so a second unexpected code in the
     * same instance reports ERROR.
     */
    int retryCount = 0;

    public DrarezaAuthFragment() {
    }

    /**
     * The argument bundle stays empty; the inputs come from RequestHolder and from the listener
     * resolved at attach time.
     */
    public static DrarezaAuthFragment newInstance() {
        DrarezaAuthFragment fragment = new DrarezaAuthFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the blocking VaktenWrapper.authenticate call on the background executor, reading the id
     * from session, then switches on the integer code: 1 continues to checkDeviceAssociation, 214
     * reports PERMISSION_ERROR, and any other code renews once and then reports ERROR. Listener
     * calls and dismiss() are posted to the main thread.
     */
    private void authenticate(String sessionResponse){
        AppExecutors.Companion.getInstance().getBackground().execute(() ->{
            try {
                // Blocks this background thread until the authenticator answers; a VaktenException
                // skips the switch and goes to the catch below.
                int drarezaResult = VaktenWrapper.getInstance(getContext()).authenticate("https://api2.keypascoid.com/api/clientapi/5", "pts", session.getDrarezaSessionId());
                DebugLog.logDebug(LOG_TAG, "Drareza result "+drarezaResult);
                // Checked after the blocking call returns, because the fragment may have been
                // stopped in the meantime; in that case no listener call is made.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    switch (drarezaResult) {
                        case 1://authenticated -> now check device association
                            // Called from the background thread; it only builds and enqueues the
                            // request, and the outcome arrives later through its Retrofit
                            // callback.
                            checkDeviceAssociation();
                            break;
                        case 214: //not permitted
                            AppExecutors.Companion.getInstance().getMainThread().execute(()-> {
                                callback.onResult(AuthResult.PERMISSION_ERROR, null, null);
                                dismiss();
                            });
                            break;
                        default:
                            // first failure renews the session and retries once
                            if (retryCount == 0) {
                                DebugLog.logError(LOG_TAG, "Error from drareza setup . Try again ->" + drarezaResult);
                                // Renewal is posted to the main thread because it shows the
                                // progress dialog and enqueues a request whose success calls
                                // authenticate again. Example: a first code of 5 finds retryCount
                                // 0, so it renews and the count becomes 1; a second code other
                                // than 1 or 214 then reports ERROR.
                                AppExecutors.Companion.getInstance().getMainThread().execute(this::renewSession);
                                // Incremented right after posting, before the renewed session can
                                // come back through authenticate and read the count again.
                                retryCount++;
                            }else {
                                DebugLog.logError(LOG_TAG, "Drareza authenticate error code ->" + drarezaResult);
                                AppExecutors.Companion.getInstance().getMainThread().execute(()-> {
                                    callback.onResult(AuthResult.ERROR, null, null);
                                    dismiss();
                                });
                            }
                            break;
                    }
                }else {
                    DebugLog.logError(LOG_TAG, "Fragment is now "+getLifecycle().getCurrentState());
                }
            } catch (VaktenException e) {
                DebugLog.logErrorException(LOG_TAG, "Failed to do authenticate", e);
                AppExecutors.Companion.getInstance().getMainThread().execute(()-> {
                    // Checked again on the main thread, because the posted task may run after the
                    // fragment has been detached.
                    if (getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        ApiError error = ErrorMapper.fromThrowable(e);
                        callback.onResult(AuthResult.ERROR, null, error);
                        dismiss();
                    }
                });
            }

        });
    }

    /**
     * Builds an association-check path from the current ServiceRequest's type and ids and appends
     * it to the request's base URL. The response is mapped as follows: success gives SUCCESS,
     * mapped error code 400 gives NOT_ASSOCIATED, 406 gives NOT_AUTHENTICATE, and any other code
     * gives ERROR with the error attached.
     */
    private void checkDeviceAssociation() {
        APIServiceDrareza service = RetrofitClient.createService(APIServiceDrareza.class);
        ServiceRequest request = RequestHolder.getInstance().getRequest();
        String serviceUrl  = "";
        // The type is compared with enum constant names, so it must match CONDO or COMMERCIAL
        // exactly; any other type takes the last branch, which uses the condo, unit and resident
        // ids.
        if (request.getType().equals(Constants.Kind.CONDO.name())) {
            // Example: unitId 12 and authenticationId 34 give
            // /condo-units/12/residents/34/trusted-device-requests/associate-check.
            serviceUrl = "/condo-units/{unitId}/residents/{residentId}/trusted-device-requests/associate-check".replace("{unitId}", String.valueOf(request.getUnitId()))
                    .replace("{residentId}", String.valueOf(request.getAuthenticationId()));
        }else if (request.getType().equals(Constants.Kind.COMMERCIAL.name())) {
            // For commercial requests the unit id fills the tenant slot and the authentication id
            // fills the tenant-user slot. Unlike the other two paths, this one has no leading
            // slash, so the base URL is followed directly by condos/.
            serviceUrl = "condos/{condoId}/condo-tenants/{tenantId}/tenant-users/{tenantUserId}/trusted-device-requests/associate-check".replace("{condoId}", String.valueOf(request.getCondoId()))
                    .replace("{tenantId}", String.valueOf(request.getUnitId()))
                    .replace("{tenantUserId}", String.valueOf(request.getAuthenticationId()));
        }else {
            serviceUrl = "/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-device-requests/associate-check".replace("{condoId}", String.valueOf(request.getCondoId()))
                    .replace("{unitId}", String.valueOf(request.getUnitId()))
                    .replace("{residentId}", String.valueOf(request.getAuthenticationId()));
        }
        // request.getUrl() supplies the base, and the built path is concatenated to it as is.
        service.getDrarezaDeviceAssociateCheck(request.getUrl()+ serviceUrl).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    try {
                        if (response.isSuccessful()) {
                                callback.onResult(AuthResult.SUCCESS, null, null);
                        } else {
                            ApiError error = ErrorMapper.fromResponse(response);
                            if (error.getCode() == 400) {
                                callback.onResult(AuthResult.NOT_ASSOCIATED, null, null);
                            } else if (error.getCode() == 406) {
                                callback.onResult(AuthResult.NOT_AUTHENTICATE, null, null);
                            } else
                                callback.onResult(AuthResult.ERROR, null, error);
                        }
                    } catch (Exception e) {
                        // Any exception while mapping the response is reported as ERROR, so the
                        // dialog does not stay open without a result.
                        DebugLog.logErrorException(LOG_TAG, "Failed to parse response from server", e);
                        ApiError error = ErrorMapper.fromThrowable(e);
                        callback.onResult(AuthResult.ERROR, null, error);
                    }
                    // Dismisses after every outcome reported in this branch, success included.
                    dismiss();
                } else {
                    DebugLog.logError(LOG_TAG, "Fragment is now "+getLifecycle().getCurrentState());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // The progress dialog is hidden here directly and again by the dismiss()
                    // below.
                    progressDialog.dismiss();
                    ApiError error = ErrorMapper.fromThrowable(t);
                    callback.onResult(AuthResult.ERROR, null, error);
                    dismiss();
                }
            }
        });
    }

    /**
     * Posts an empty JSON object to the device renew endpoint for the current authentication id. A
     * non-empty session id starts authenticate, error code 400 is reported as NOT_REQUIRED, and
     * any other failure is reported as ERROR. Only the authenticate path leaves the dialog open.
     */
    private void renewSession() {
        // Shown only if setForceRenew(true) was called first. dismiss() hides it again.
        if(showProgress)
            progressDialog.show();
        JsonObject model = new JsonObject();
        RequestHolder holder = RequestHolder.getInstance();
        APIServiceDrareza service = RetrofitClient.createService(APIServiceDrareza.class);
        ServiceRequest request = holder.getRequest();
        String url = "authentications/{authenticationId}/device/renew".replace("{authenticationId}",
                String.valueOf(request.getAuthenticationId()));
        service.getDrarezaRenew(request.getUrl()+url, model).enqueue(new Callback<DrarezaDto>() {
            @Override
            public void onResponse(Call<DrarezaDto> call, Response<DrarezaDto> response) {
                if (getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            session = response.body().getEntity();
                            // Covers a null entity as well as a null or empty id; Gson serializes
                            // a null entity as the text null in the message.
                            if (session == null || session.getDrarezaSessionId() == null || session.getDrarezaSessionId().isEmpty()) {
                                ApiError error = new ApiError();
                                error.setMessage("Server response empty!" + new Gson().toJson(session));
                                callback.onResult(AuthResult.ERROR, null, error);
                                dismiss();
                            } else {
                                DebugLog.logDebug("drareza", "refresh drareza new session is successful. sending authenticate");
                                // Leaves the dialog open; the outcome is reported later by
                                // authenticate or checkDeviceAssociation.
                                authenticate(session.getDrarezaSessionId());
                            }
                        } else {
                            ApiError error = ErrorMapper.fromResponse(response);
                            if (error.getCode() == 400) {
                                DebugLog.logInfo("drareza", " error on refresh session : " + error.getMessage());
                                // A 400 on renew is reported as NOT_REQUIRED rather than as a
                                // failure, and it carries no error object.
                                callback.onResult(AuthResult.NOT_REQUIRED, null, null);
                            } else {
                                callback.onResult(AuthResult.ERROR, null, error);
                            }

                            dismiss();
                        }
                    } catch (Exception e) {
                        DebugLog.logErrorException("drareza", "error on refresh session ", e);
                        ApiError error = ErrorMapper.fromThrowable(e);
                        callback.onResult(AuthResult.ERROR, null, error);
                        dismiss();
                    }
                } else {
                    DebugLog.logError(LOG_TAG, "Fragment is now "+getLifecycle().getCurrentState());
                }
            }

            @Override
            public void onFailure(Call<DrarezaDto> call, Throwable t) {
                if (getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    ApiError error = ErrorMapper.fromThrowable(t);
                    callback.onResult(AuthResult.ERROR, null, error);
                    dismiss();
                }
            }
        });
    }

    /**
     * Only controls whether renewSession shows the progress dialog. Call it before the fragment is
     * shown, since the first renew runs shortly after the view is created.
     */
    public void setForceRenew(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public void dismiss() {
        // Also hides the progress dialog, which is a separate window and would otherwise stay on
        // screen after this fragment is gone.
        super.dismiss();
        if (progressDialog != null)
            progressDialog.dismiss();

    }

    /**
     * Resolution order: the parent fragment, then the target fragment (which overrides it), then
     * the activity only if neither implements OnSessionRefreshListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            DebugLog.logDebug(LOG_TAG, "Showing inside fragment");
            if (getParentFragment() instanceof OnSessionRefreshListener)
                this.callback = (OnSessionRefreshListener) getParentFragment();
        }
        if (getTargetFragment() != null) {
            DebugLog.logDebug(LOG_TAG, "Showing from targetFragment");
            if (getTargetFragment() instanceof OnSessionRefreshListener)
                this.callback = (OnSessionRefreshListener) getTargetFragment();
        }
        if (this.callback == null && getActivity() != null) {
            DebugLog.logDebug(LOG_TAG, "Not showing inside fragment or not able to cast parent as DrarezaSessionRefreshCallback");
            DebugLog.logDebug(LOG_TAG, "Attempting to cast activity");
            if (getActivity() instanceof OnSessionRefreshListener)
                this.callback = (OnSessionRefreshListener) getActivity();
        }
        // Failing here, before any request starts, is what lets the result paths call callback
        // without null checks.
        if (this.callback == null)
            throw new RuntimeException(context + " must implement MobileAccessActivationCallback");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.AppTheme_Dialog_NoTitle_Transparent_FullScreen);
        // Created here so that it exists before renewSession first runs from onCreateView.
        progressDialog = new ProgressDialog(getContext(), R.style.Theme_MyDialog);
        progressDialog.setMessage(getString(R.string.loading_api));
        // Not cancelable, so the back key cannot hide it while a request is pending.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_drareza_process, container, false);

        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.
                        Color.TRANSPARENT));
            }
        }

        if (getDialog() != null) {
            // Taps outside the dialog do not close it, so the chain cannot be cut short that way.
            getDialog().setCanceledOnTouchOutside(false);
        }

        // Starts the chain 100 ms after the view is returned, rather than inline; each later step
        // is triggered by the result of the one before.
        AppExecutors.Companion.getInstance().getMainThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                renewSession();
            }
        }, 100);

        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;

    }

    /**
     * Receives each final outcome. In this class the DrarezaInfo argument is always null, and the
     * error is set only on some ERROR results.
     */
    public interface OnSessionRefreshListener {
        void onResult(AuthResult result, DrarezaInfo installation, ApiError error);
    }
}
