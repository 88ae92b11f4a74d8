/*
 * Checks which trusted devices the server lists for a resident and installation, saves the first
 * into the stored user profile and reports how many there were. onHandleWork reads the ids and
 * installation id from the extras and enqueues the call; on success the callback counts the
 * entities, parses the first with Gson and writes it into the UserProfile loaded from SecurePrefs.
 * The result broadcast carries a result code and a trustedDeviceCount extra: a fixed 200 on
 * success and 0 for any error other than 401, which goes out under its own action.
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
import net.torlevia.tcc.model.UserProfile;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class TrustedDeviceSyncService extends JobIntentService {

    public static final String TAG = TrustedDeviceSyncService.class.toString();


    public static void startSync(Context context, Intent intent) {
        // Job ID 14, kept the same on every enqueue of this class as JobIntentService expects.
        enqueueWork(context, TrustedDeviceSyncService.class, 14, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    Bundle extras;

    /**
     * The count travels in a separate Bundle merged into the intent, so receivers read both
     * resultCode and trustedDeviceCount; every failure path sends 0 for both.
     */
    private void sendResult(int resultCode, int trusted_count) {
        Intent intent = new Intent("net.torlevia.keppelapp.TrustedDeviceSyncService.RESULT");
        intent.putExtra("resultCode", resultCode);

        Bundle b = new Bundle();
        b.putInt("trustedDeviceCount", trusted_count);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long unitIdId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        Long residentAccountId = extras.getLong("net.torlevia.keppelapp.RESIDENT_ACC_ID");
        // getString gives null when the installation id is absent; the ids above default to 0.
        String installationId = extras.getString("net.torlevia.keppelapp.INSTALLATION_ID");

        Gson gson = new GsonBuilder().create();
        APIService apiService = ApiClient.create(APIService.class);

        // Execute the command
        Call<JsonObject> call = apiService.getTrustedDevices(condoId, unitIdId, residentAccountId, installationId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logError(TAG, "result code in TrustedDevice: " + response.code() + " : " + response.body());
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonObject = response.body();
                        JsonArray entityArray = jsonObject.get("entities").getAsJsonArray();

                        // Stays 0 for an empty list, in which case the profile is not touched and
                        // any trusted device saved earlier remains in it.
                        int trusted_count = 0;
                        if (entityArray != null && entityArray.size() > 0) {
                            trusted_count = entityArray.size();
                            // Only the first device is stored; with three entities the reported
                            // count is 3 but just one device is saved.
                            app.model.DeviceRecord trustedDevice = gson.fromJson(entityArray.get(0), app.model.DeviceRecord.class);
                            DebugLog.logDebug(TAG, "Got trusted device : " + trustedDevice.getDisplayName() + trustedDevice.getInstallationId() + installationId);
                            // Read-modify-write: the whole profile is loaded, its trusted device
                            // replaced, and the profile saved back.
                            UserProfile userProfile = SecurePrefs.getUserProfile(getApplicationContext());
                            userProfile.setTrustedDevice(trustedDevice);
                            SecurePrefs.saveUserProfile(getApplicationContext(), userProfile);
                        }

                        // 200 is sent for any successful status, so a 201 from the server is also
                        // reported as 200.
                        sendResult(200, trusted_count);
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // A 401 is broadcast as the bare action "401", without the result
                            // broadcast or a count.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            // Other errors report 0 rather than the HTTP status, so receivers
                            // cannot tell error codes apart.
                            sendResult(0, 0);
                        }
                    }
                } catch (Exception e) {
                    sendResult(0, 0);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, t.getMessage());
                sendResult(0, 0);
            }
        });
    }
}
