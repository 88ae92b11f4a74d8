/*
 * Pulls a condo's system configuration entries, copies selected ones into app preferences and
 * makes the local config table mirror the server list. onHandleWork reads the condo id from the
 * extras and enqueues the API call; the callback parses each entity, writes recognised names to
 * AppPreferences as it goes, and builds one batch of inserts followed by a single delete of every
 * row whose id is absent from the response. Preferences are written before the batch runs, so a
 * failure later in the loop or in applyBatch keeps the preference changes already made. The result
 * is broadcast locally as the HTTP code, or 0 on failure, with a 401 sent under its own action.
 */
package net.torlevia.tcc.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import nl.qbusict.cupboard.CupboardFactory;

public class SystemConfigurationSyncService extends JobIntentService {

    public static final String TAG = SystemConfigurationSyncService.class.toString();

    public static void startSync(Context context, Intent intent) {
        // Job ID 12; JobIntentService expects this ID to stay fixed for this service class across
        // enqueues.
        enqueueWork(context, SystemConfigurationSyncService.class, 12, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    Bundle extras;

    /**
     * resultCode carries the HTTP status, or 0 for a failed call or a thrown exception.
     */
    private void sendResult(int resultCode) {
        Intent intent = new Intent("net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT");
        intent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        // getLong returns 0 when the key is not present in the bundle.
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID ");

        Gson gson = new GsonBuilder().create();
        APIService apiService = ApiClient.create(APIService.class);

        // Execute the command
        Call<JsonObject> call = apiService.getSystemConfigs(condoId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logError(TAG, "result code: " + response.code() + " : " + response.body());
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonObject = response.body();
                        JsonArray entityArray = jsonObject.getAsJsonArray("entities");
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        // Server ids are collected as strings so they can be bound as selection
                        // arguments in the closing delete.
                        List<String> ids = new ArrayList<>();
                        for (JsonElement element : entityArray) {
                            SystemConfiguration systemConfig = gson.fromJson(element, SystemConfiguration.class);
                            systemConfig.set_id(systemConfig.getId());
                            // Names match case-insensitively and only non-empty values are stored;
                            // the version value must parse as an integer, so a value such as "12a"
                            // throws NumberFormatException, the catch reports 0, and no table rows
                            // are written.
                            if ("APP_VERSION_ANDROID".equalsIgnoreCase(systemConfig.getName()) && org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfig.getValue())) {
                                AppPreferences.setLatestVersion(TccApplication.getAppContext(), Integer.valueOf(systemConfig.getValue()));
                            }
                            // Each recognised server name is stored under a different preference
                            // key, for example BICYCLE_RACK_BOOKING_CREDIT_LIMIT under
                            // BICYCLE_CREDIT_LIMIT, with the value kept as a string.
                            if ("BICYCLE_RACK_BOOKING_CREDIT_LIMIT".equalsIgnoreCase(systemConfig.getName()) && org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfig.getValue())) {
                                AppPreferences.setValue(TccApplication.getAppContext(), "BICYCLE_CREDIT_LIMIT", systemConfig.getValue());
                            }
                            if ("FACILITY_SMART_DEVICE_NOKE_CLOUD_SERVICE_URL".equalsIgnoreCase(systemConfig.getName()) && org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfig.getValue())) {
                                AppPreferences.setValue(TccApplication.getAppContext(), "SMART_DEVICE_NOKE_CLOUD_SERVICE_URL", systemConfig.getValue());
                            }
                            if ("BICYCLE_RACK_BOOKING_GRACE_PERIOD".equalsIgnoreCase(systemConfig.getName()) && org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfig.getValue())) {
                                AppPreferences.setValue(TccApplication.getAppContext(), "BOOKING_GRACE_PERIOD", systemConfig.getValue());
                            }
                            if ("BICYCLE_RACK_BOOKING_MAX_BOOKING".equalsIgnoreCase(systemConfig.getName()) && org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfig.getValue())) {
                                AppPreferences.setValue(TccApplication.getAppContext(), "BICYCLE_LIMIT_BOOKING", systemConfig.getValue());
                            }
                            if ("BICYCLE_RACK_BOOKING_MAX_BOOKING_HOUR".equalsIgnoreCase(systemConfig.getName()) && org.apache.commons.lang3.StringUtils.isNotEmpty(systemConfig.getValue())) {
                                AppPreferences.setValue(TccApplication.getAppContext(), "BICYCLE_MAX_BOOKING_HR", systemConfig.getValue());
                            }
                            // Every entity's id is recorded, whether or not its name matched one
                            // of the preference checks above.
                            ids.add(String.valueOf(systemConfig.getId()));
                            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newInsert(KeppelAppProviderContract.SYSTEM_CONFIG_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(SystemConfiguration.class).toContentValues(systemConfig))
                                    .withYieldAllowed(true).build();
                            ops.add(contentProviderOperation);
                        }

                        // DELETE all system config where not in this list
                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ids)) {
                            // The delete is added after the inserts in the same batch, so for ids
                            // 3 and 8 it binds {"3","8"} and removes only rows whose id is
                            // neither; with no entities the unfiltered delete below clears the
                            // table.
                            ops.add(ContentProviderOperation.newDelete(KeppelAppProviderContract.SYSTEM_CONFIG_URI).withSelection(
                                    "id NOT IN (" + DateUtils.placeholders(ids.size()) + ")", ids.toArray(new String[ids.size()])).build());
                        } else {
                            ops.add(ContentProviderOperation.newDelete(KeppelAppProviderContract.SYSTEM_CONFIG_URI).build());
                        }

                        // applyBatch runs the operations in list order, so all inserts happen
                        // before the closing delete.
                        getApplicationContext().getContentResolver().applyBatch("net.torlevia.tcc.provider", ops);

                        sendResult(response.code());
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // A 401 is broadcast as the bare action "401" without a result
                            // broadcast.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    // Reached by a missing entities member, an unparsable entity or version value,
                    // or a provider error.
                    sendResult(0);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The throwable itself is not logged; listeners only see 0.
                DebugLog.logError(TAG, "onFailure");
                sendResult(0);
            }
        });
    }
}
