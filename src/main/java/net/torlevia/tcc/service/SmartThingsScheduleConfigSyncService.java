/*
 * Fetches the schedule configurations of one smart-things device and schedule group and replaces
 * only that group's stored rows with them. startSync queues the job, and onHandleWork reads the
 * condo, unit, device and group ids plus a view format from the extras and enqueues the API call.
 * On success the callback parses each entity, lifts its nested group id into a flat column,
 * deletes the local rows whose group column matches the requested group and applies the inserts as
 * one batch. Results go out as a local broadcast of the HTTP code, or 0 on failure or exception,
 * with a 401 sent under its own action instead.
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

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsScheduleConfig;
import net.torlevia.tcc.model.ViewFormat;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import nl.qbusict.cupboard.CupboardFactory;

public class SmartThingsScheduleConfigSyncService extends JobIntentService {

    public static final String TAG = SmartThingsScheduleConfigSyncService.class.toString();


    public static void startSync(Context context, Intent intent) {
        // Job ID 15 must stay the same on every enqueue of this class, since JobIntentService
        // expects one ID per service class.
        enqueueWork(context, SmartThingsScheduleConfigSyncService.class, 15, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    Bundle extras;

    /**
     * The resultCode extra holds the HTTP status, or 0 when the request could not complete or the
     * callback threw.
     */
    private void sendResult(int resultCode) {
        Intent intent = new Intent("net.torlevia.keppelapp.SmartThingsScheduleConfigSyncService.RESULT");
        intent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        // Missing ids come back as 0 from getLong; a missing group id would make the later delete
        // match the group column value "0".
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        Long deviceId = extras.getLong("net.torlevia.keppelapp.SMART_THINGS_DEVICE_ID");
        Long groupId = extras.getLong("net.torlevia.keppelapp.SMART_THINGS_SCHEDULE_GRP_ID");
        // When the extra is absent the request is made with the string form of ViewFormat.EXTPUB.
        String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        Gson gson = new GsonBuilder().create();
        APIService apiService = ApiClient.create(APIService.class);


        // Execute the command
        Call<JsonObject> call = apiService.getSmartThingsScheduleConfig(condoId, unitId, deviceId, groupId, viewFormat);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code() + " " + response.body());
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonObject = response.body();
                        JsonArray entityArray = jsonObject.getAsJsonArray("entities");

                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                        for (JsonElement element : entityArray) {
                            SmartThingsScheduleConfig device = gson.fromJson(element, SmartThingsScheduleConfig.class);
                            device.set_id(device.getId());
                            // Flattens the nested group object into a column so rows can be
                            // selected by group; an entity without a group throws here, which
                            // lands in the catch and leaves the stored rows untouched because the
                            // delete has not run yet.
                            device.setScheduleConfigGroupId(device.getSmartThingsScheduleConfigGroup().getId());
                            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newInsert(KeppelAppProviderContract.SMART_THINGS_SCHEDULE_CONFIG_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(SmartThingsScheduleConfig.class).toContentValues(device))
                                    .withYieldAllowed(true).build();


                            ops.add(contentProviderOperation);
                        }

                        // Delete this group's records first
                        getApplicationContext().getContentResolver().delete(KeppelAppProviderContract.SMART_THINGS_SCHEDULE_CONFIG_URI, KeppelAppProviderContract.COLUMN_SCHEDULE_CONFIG_GRP_ID + "=?", new String[]{String.valueOf(groupId)});
                        // The preceding delete is filtered by the requested groupId, so with
                        // groupId 7 only rows whose group column is "7" are removed and other
                        // groups survive; the inserted rows take their group from each entity's
                        // own nested object, not from groupId.
                        getApplicationContext().getContentResolver().applyBatch("net.torlevia.tcc.provider", ops);


                        sendResult(response.code());
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // A 401 is broadcast as the bare action "401" and no result broadcast
                            // is sent for it.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    sendResult(0);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Covers network and conversion failures; the message is logged and listeners see
                // 0.
                DebugLog.logError(TAG, t.getMessage());
                sendResult(0);
            }
        });
    }
}
