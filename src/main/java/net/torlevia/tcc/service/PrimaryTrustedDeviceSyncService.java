/*
 * Asks the server which trusted devices match a resident account and installation, records whether
 * any exist in app preferences, and broadcasts the count. Callers enqueue an Intent with condo,
 * unit and resident account ids, an installation id and an "is primary" flag in string form.
 * onHandleWork starts an asynchronous Retrofit call. The callback counts the returned entities,
 * stores the has-primary-device flag, and sends a RESULT broadcast with code and count. Failures
 * other than 401 send code 0 and count 0. A 401 is announced under its own action.
 */
package net.torlevia.tcc.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class PrimaryTrustedDeviceSyncService extends JobIntentService {

    public static final String TAG = PrimaryTrustedDeviceSyncService.class.toString();
    /**
     * Extras of the work item being handled; reassigned at the start of every onHandleWork call.
     */
    Bundle extras;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueuePrimaryTrustedDeviceSync(Context context, Intent work) {
        // Job ID 9 must stay constant for this class and distinct from the other sync services'
        // IDs.
        enqueueWork(context, PrimaryTrustedDeviceSyncService.class, 9, work);
    }

    /**
     * The count goes into a Bundle that putExtras merges into the Intent, so listeners read both
     * "resultCode" and "primaryTrustedDeviceCount" as top-level extras.
     */
    private void sendResultBroadcast(int resultCode, int primaryTrustedDeviceCount) {
        Intent localIntent = new Intent("net.torlevia.keppelapp.PrimaryTrustedDeviceSyncService.RESULT");
        localIntent.putExtra("resultCode", resultCode);
        Bundle bundle = new Bundle();
        bundle.putInt("primaryTrustedDeviceCount",primaryTrustedDeviceCount);
        localIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

    }

    @Override
    protected void onHandleWork(final Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long condoUnitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        // Missing ids arrive as 0, as Bundle.getLong returns 0 for absent keys.
        Long residentAccId = extras.getLong("net.torlevia.keppelapp.RESIDENT_ACC_ID");
        String installationId = extras.getString("net.torlevia.keppelapp.INSTALLATION_ID");
        // The flag travels as a string. Boolean.valueOf below yields true only for "true" in any
        // case, so a missing extra (null) sends false.
        String isPrimaryDevice =  extras.getString("net.torlevia.keppelapp.IS_PRIMARY_DEVICE");

        new GsonBuilder().create();

        Call<JsonObject> call = ApiClient.create(APIService.class).getTrustedDevices(condoId, condoUnitId, residentAccId,installationId,Boolean.valueOf(isPrimaryDevice));


        DebugLog.logError(TAG,"parameters "+condoId+" "+condoUnitId+" "+residentAccId+" "+installationId+" "+isPrimaryDevice);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                DebugLog.logError(TAG, "result code: " + response.code() + " : " + response.body());
                try {
                    if (response.isSuccessful()) {
                        // If "entities" is absent, get returns null and getAsJsonArray throws,
                        // which the catch turns into (0, 0).
                        JsonArray entities = response.body().get("entities").getAsJsonArray();
                        int deviveCount = 0;
                        // The count is the number of returned entities, or 0 for an empty array;
                        // two entities give a count of 2.
                        if(entities!=null && entities.size()>0) {

                            deviveCount = entities.size();
                        }

                        // The preference is true exactly when at least one device came back.
                        AppPreferences.setHasPrimaryDevice(getApplicationContext(),deviveCount>0);

                        // Reports 200 whatever the actual success status was, together with the
                        // count; a 201 response with two devices broadcasts (200, 2).
                        sendResultBroadcast(HttpURLConnection.HTTP_OK,deviveCount);

                    } else {

                        ApiError apiError = ErrorMapper.fromResponse(response);
                        // A 401 sends only a broadcast with action "401", with no RESULT and no
                        // count.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // Notify listeners of the unauthorized response
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());

                            // Other error statuses report 0 rather than the HTTP code, so
                            // listeners see them the same way as network failures.
                            sendResultBroadcast(0,0);
                        }
                    }
                } catch (Exception ex) {
                    // Parse or preference exceptions also report code 0 and count 0.
                    sendResultBroadcast(0,0);

                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, t.getMessage());
                // A transport failure logs its message and reports (0, 0).
                sendResultBroadcast(0,0);

            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
