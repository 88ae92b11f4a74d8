/*
 * Replaces the local facility group table with the groups the server returns for a unit.
 * onHandleWork reads the unit id and view format and enqueues the call. On success, the callback
 * parses every entry into an insert before touching the table. It then deletes all stored groups
 * and applies the inserts as a separate batch. The outcome is sent as a local "resultCode"
 * broadcast, or as a broadcast with action "401" on that status.
 */
package net.torlevia.tcc.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.DebugLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate thread.
 */
public class FacilityGroupSyncService extends JobIntentService {
    public final static String TAG = FacilityGroupSyncService.class.toString();

    /**
     * Replaced by each onHandleWork with the current intent's extras.
     */
    Bundle extras;

    public static void startSync(Context context, Intent intent) {
        // Job id 4 is this service's fixed id among the sync services, which use 1 to 5.
        JobIntentService.enqueueWork(context, FacilityGroupSyncService.class, 4, intent);
    }

    private void sendResult(int status) {
        Intent intent = new Intent("net.torlevia.keppelapp.FacilityGroupSyncService.RESULT");
        intent.putExtra("resultCode", status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");

        extras = intent.getExtras();

        // Unlike the other sync services, this request takes only a unit id; an absent id reads as
        // 0.
        final Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        final String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        APIService apiService = ApiClient.create(APIService.class);
        Call<JsonObject> groupCall = apiService.getFacilityGroups(unitId, viewFormat);
        groupCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code());
                try {
                    if(response.isSuccessful()) {
                        // A null body or missing "entities" throws here, and the catch reports 0
                        // with the table untouched.
                        JsonArray jsonResult = response.body().getAsJsonArray("entities");
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        for(JsonElement k: jsonResult) {
                            FacilityGroup v = gson.fromJson(k, FacilityGroup.class);
                            // The server id becomes the local row key.
                            v.set_id(v.getId());

                            // The condo id is read from the raw JSON at "condo"."id". toString
                            // keeps quotes on a JSON string, so only a JSON number parses, e.g. 12
                            // gives 12L, while "12" in quotes throws. A missing "condo" also
                            // throws.
                            v.setCondoId(Long.parseLong(k.getAsJsonObject().get("condo").getAsJsonObject().get("id").toString()));

                            // withYieldAllowed lets a provider that supports yielding release its
                            // lock after this insert.
                            ContentProviderOperation.Builder builder =
                                    ContentProviderOperation.newInsert(KeppelAppProviderContract.FACILITY_GROUP_URI)
                            .withValues(CupboardFactory.cupboard().withEntity(FacilityGroup.class).toContentValues(v))
                            .withYieldAllowed(true);

                            ops.add(builder.build());
                        }

                        // Runs only after every entry has parsed, so a bad entry throws before any
                        // group is deleted.
                        getApplicationContext().getContentResolver()
                                .delete(KeppelAppProviderContract.FACILITY_GROUP_URI, null, null);
                        // Applied as a second call after the delete, not in the same batch.
                        getApplicationContext().getContentResolver()
                                .applyBatch("net.torlevia.tcc.provider", ops);

                        // Sent after both the delete and the inserts have returned.
                        sendResult(response.code());

                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if(401 == apiError.getCode()) {
                            // A 401 is reported only by this action-named broadcast.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            // Handle unsuccessful
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            // Other error statuses are forwarded unchanged.
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    //Dont save anything in db
                    sendResult(0);
                    // Reached after 0 has been broadcast.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, "onFailure");
                // Transport failures report 0.
                sendResult(0);
            }
        });

    }

    @Override
    public void onCreate() {
        // Adds nothing beyond the superclass setup.
        super.onCreate();
    }
}
