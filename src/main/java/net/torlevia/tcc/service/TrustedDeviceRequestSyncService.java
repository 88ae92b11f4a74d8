/*
 * Fetches the trusted-device requests for a resident and username and keeps the first one in
 * secure preferences. onHandleWork reads the condo, unit and resident account ids and the username
 * from the extras and enqueues the call. On success the callback parses the first entity with Gson
 * and stores it through SecurePrefs, or stores null when the list is empty. Listeners get a local
 * broadcast with the HTTP code, or 0 on failure or exception, and a 401 is sent under its own
 * action instead.
 */
package net.torlevia.tcc.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class TrustedDeviceRequestSyncService extends JobIntentService {

    public static final String TAG = TrustedDeviceRequestSyncService.class.toString();


    public static void startSync(Context context, Intent intent) {
        // Job ID 13, which JobIntentService expects to stay fixed for this class on every enqueue.
        enqueueWork(context, TrustedDeviceRequestSyncService.class, 13, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    Bundle extras;

    /**
     * resultCode holds the HTTP status on a completed response, or 0 when the call failed or the
     * callback threw.
     */
    private void sendResult(int resultCode) {
        Intent intent = new Intent("net.torlevia.keppelapp.TrustedDeviceRequestSyncService.RESULT");
        intent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        extras = intent.getExtras();
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        Long residentAccountId = extras.getLong("net.torlevia.keppelapp.RESIDENT_ACC_ID");
        // getString yields null for a missing username, whereas the missing ids above default to
        // 0.
        String username = extras.getString("net.torlevia.keppelapp.USER_NAME");
        DebugLog.logDebug(TAG, "onHandleIntent unit_id : " + unitId + " resident_id : " + residentAccountId + " username : " + username);
        Gson gson = new GsonBuilder().create();
        APIService apiService = ApiClient.create(APIService.class);

        // Execute the command
        Call<JsonObject> call = apiService.getTrustedDeviceRequestsByUsername(condoId, unitId, residentAccountId, username);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + response.body());
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonObject = response.body();
                        // JsonObject.get returns null when entities is absent, so getAsJsonArray
                        // then throws and the catch reports 0.
                        JsonArray entityArray = jsonObject.get("entities").getAsJsonArray();
                        if (entityArray != null && entityArray.size() > 0) {
                            // Only the first entity is parsed and kept; any further requests in
                            // the array are ignored.
                            app.model.AssociationRecord trustedDeviceRequest = gson.fromJson(entityArray.get(0), app.model.AssociationRecord.class);
                            SecurePrefs.saveTrustedDeviceRequest(getApplicationContext(), trustedDeviceRequest);
                        } else {
                            // An empty list still reaches SecurePrefs, with null, so this sync
                            // writes on every successful response instead of skipping the save.
                            SecurePrefs.saveTrustedDeviceRequest(getApplicationContext(), null);
                        }

                        sendResult(response.code());
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // A 401 is broadcast as the bare action "401" and no result broadcast
                            // follows.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    // Covers a missing entities member, an entity Gson cannot map, or a failure
                    // while saving; listeners see 0.
                    sendResult(0);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, t.getMessage());
                sendResult(0);
            }
        });
    }
}
