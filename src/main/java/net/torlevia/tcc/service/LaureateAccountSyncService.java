/*
 * Fetches the laureate account id for a resident and stores it in the saved user profile, then
 * reports the outcome by local broadcast. onHandleWork reads condo, unit and resident ids from the
 * work Intent and starts an asynchronous Retrofit call; the callback does the update. A success
 * broadcasts its HTTP code. A 401 is announced under its own "401" action. Any other failure
 * broadcasts the HTTP code, or 0 when there was no response or the body could not be read.
 */
package net.torlevia.tcc.service;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Response;

public class LaureateAccountSyncService extends JobIntentService {

    public static final String TAG = LaureateAccountSyncService.class.toString();
    /**
     * Extras of the work item being handled; reassigned at the start of every onHandleWork call.
     */
    Bundle extras;

    /**
     * Listeners match this action and read "resultCode": the HTTP status, or 0 for a failed
     * request or an unprocessable response.
     */
    private void sendResultBroadcast(int resultCode) {
        Intent localIntent = new Intent("net.torlevia.keppelapp.LaureateAccountSyncService.RESULT");
        localIntent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

    }

    @Override
    protected void onHandleWork(final Intent intent) {
        extras = intent.getExtras();
        // Missing ids arrive as 0, since Bundle.getLong returns 0 for absent keys.
        final Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        final Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        Long residentId = extras.getLong("net.torlevia.keppelapp.RESIDENT_ID");

        new GsonBuilder().create();

        retrofit2.Call<JsonObject> call = ApiClient.create(APIService.class).getLaureateAccount(condoId, unitId, residentId);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                try {
                    if (response.isSuccessful()) {

                        // Reads entity.laureateAccountId from the body; if either level is
                        // missing, the chain throws and the catch below reports 0.
                        String laureateAccountId = response.body().get("entity").getAsJsonObject().get("laureateAccountId").getAsString();
                        UserProfile userProfile = SecurePrefs.getUserProfile(TccApplication.getAppContext());
                        // The profile is updated only when both the profile and its resident
                        // exist. The success broadcast is sent either way, so a success code does
                        // not prove the id was saved.
                        if(userProfile!=null && userProfile.getResident()!=null) {
                            userProfile.getResident().setLaureateAccountId(laureateAccountId);
                            SecurePrefs.saveUserProfile(getApplicationContext(), userProfile);
                        }
                        sendResultBroadcast(response.code());

                    } else {

                        ApiError apiError = ErrorMapper.fromResponse(response);
                        // On 401 only the "401" action broadcast goes out; no RESULT broadcast is
                        // sent.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // Notify listeners of the unauthorized response
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());

                            sendResultBroadcast(response.code());
                        }
                    }
                } catch (Exception ex) {
                    // Parse or storage exceptions are reported as 0, the same code as a network
                    // failure.
                    sendResultBroadcast(0);

                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure with no HTTP response is reported as 0.
                sendResultBroadcast(0);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
