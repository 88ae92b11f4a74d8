/*
 * Replaces the local facility table with the facilities the server returns for a condo, either all
 * of them or one group's. onHandleWork picks the request by whether a group id extra is present,
 * then enqueues it. On success, the callback parses every entry into an insert, deletes all stored
 * facilities, and applies the inserts as a batch. The outcome goes out as a local "resultCode"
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
import net.torlevia.tcc.model.Facility;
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
public class FacilitySyncService extends JobIntentService {
    public final static String TAG = FacilitySyncService.class.toString();

    /**
     * Replaced by each onHandleWork with the current intent's extras.
     */
    Bundle extras;

    public static void startSync(Context context, Intent i) {
        // Job id 5 is this service's fixed id among the sync services, which use 1 to 5.
        JobIntentService.enqueueWork(context, FacilitySyncService.class, 5, i);
    }

    private void sendResult(int status) {
        Intent intent = new Intent("net.torlevia.keppelapp.FacilitySyncService.RESULT");
        intent.putExtra("resultCode", status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");

        extras = intent.getExtras();

        // getLong returns 0 when the key is not found.
        final Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID ");
        // Read with get and a cast rather than getLong, so an absent key gives null instead of 0,
        // and that null selects the ungrouped request below.
        final Long facilityGroupId = (Long) extras.get("net.torlevia.keppelapp.FACILITY_GROUP_ID");
        final String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();


        APIService apiService = ApiClient.create(APIService.class);
        Call<JsonObject> facilityCall = null;
        // Built in every case; only the call chosen below is enqueued.
        Call<JsonObject> facilityWithGroupCall = apiService.getFacilitiesByGroupId(condoId, facilityGroupId, viewFormat);
        if(facilityGroupId==null) {
            // With no group id, it fetches every facility of the condo.
            facilityCall = apiService.getFacilities(condoId, viewFormat);
        } else {
            facilityCall = facilityWithGroupCall;
        }
        facilityCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));
                try {
                    if(response.isSuccessful()) {
                        // A null body or missing "entities" throws here, and the catch reports 0
                        // with the table untouched.
                        JsonArray jsonResult = response.body().getAsJsonArray("entities");
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        for(JsonElement k: jsonResult) {
                            Facility v = gson.fromJson(k, Facility.class);
                            // The server id becomes the local row key.
                            v.set_id(v.getId());
                            // Stores the group both as JSON text and as its id column; an entry
                            // with no group throws, so the table is left as it was.
                            v.setFacilityGroupJson(gson.toJson(v.getFacilityGroup()));
                            v.setFacilityGroupId(v.getFacilityGroup().getId());

                            // withYieldAllowed lets a provider that supports yielding release its
                            // lock after this insert.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(KeppelAppProviderContract.FACILITY_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(Facility.class).toContentValues(v))
                                    .withYieldAllowed(true);

                            ops.add(builder.build());
                        }

                        // Deletes every stored facility, even for a group-filtered sync; e.g.
                        // syncing group 3 leaves only group 3's facilities. It runs only after
                        // every entry has parsed.
                        getApplicationContext().getContentResolver()
                                .delete(KeppelAppProviderContract.FACILITY_URI, null, null);
                        // Applied as its own call after the delete, not in the same batch.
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
                // Transport failures report 0, the same code as a handling exception.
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
