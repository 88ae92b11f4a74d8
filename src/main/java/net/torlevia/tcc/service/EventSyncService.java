/*
 * Mirrors the server's event list for one condo unit into the local event table. onHandleWork
 * enqueues an asynchronous call. On success, the callback turns each returned event into an insert
 * operation, then adds one delete for local rows the server no longer lists. It applies them all
 * as one ordered batch. A "resultCode" broadcast reports the HTTP status, 0 on any failure, except
 * for 401, which is broadcast with the action "401" instead.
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
import java.util.List;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.DateUtils;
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
public class EventSyncService extends JobIntentService {
    public final static String TAG = EventSyncService.class.toString();

    /**
     * Replaced by each onHandleWork with the current intent's extras.
     */
    Bundle extras;

    public static void startSync(Context context, Intent intent) {
        // Job id 2 keeps this service's work separate from the other sync services, which use ids
        // 1 and 3 to 5.
        JobIntentService.enqueueWork(context, EventSyncService.class, 2, intent);
    }

    private void sendResult(int status) {
        Intent intent = new Intent("net.torlevia.keppelapp.EventSyncService.RESULT");
        intent.putExtra("resultCode", status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");

        extras = intent.getExtras();

        // Absent ids read as 0 because getLong defaults to 0.
        final Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        final Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        final String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        APIService apiService = ApiClient.create(APIService.class);

        Call<JsonObject> eventCall = apiService.getEvents(condoId, unitId, viewFormat);
        eventCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));
                try {
                    if(response.isSuccessful()) {
                            // A null body or missing "entities" throws here, and the catch reports
                            // 0 before any operation runs.
                            JsonArray jsonResult = response.body().getAsJsonArray("entities");
                            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                            // Held as strings because they become selection arguments for the
                            // delete below.
                            List<String> ids = new ArrayList<>();
                            for (JsonElement k : jsonResult) {
                                Event v = gson.fromJson(k, Event.class);
                                // The local row key is set to the server id, so each event keeps
                                // the same local key across syncs.
                                v.set_id(v.getId());
                                // Flattens the nested condo unit and invitations into JSON text
                                // columns and copies the unit id into its own column; an event
                                // without a condo unit throws, and the whole batch is skipped.
                                v.setCondoUnitJson(gson.toJson(v.getCondoUnit()));
                                v.setCondoUnitId(v.getCondoUnit().getId());
                                v.setInvitationsJson(gson.toJson(v.getInvitations()));

                                ids.add(String.valueOf(v.getId()));

                                // withYieldAllowed lets a provider that supports yielding release
                                // its transaction lock after this insert during a large batch.
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(KeppelAppProviderContract.EVENT_URI)
                                        .withValues(CupboardFactory.cupboard().withEntity(Event.class).toContentValues(v))
                                        .withYieldAllowed(true);
                                ops.add(builder.build());
                            }

                            // Delete rows that are no longer returned
                            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ids)) {
                                // Builds one placeholder per id, so the arguments line up; e.g.
                                // ids 5, 8 and 9 delete every event row whose id is none of those
                                // three.
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(KeppelAppProviderContract.EVENT_URI)
                                        .withSelection("id NOT IN (" + DateUtils.placeholders(ids.size()) + ")", ids.toArray(new String[ids.size()]));
                                ops.add(builder.build());
                            } else {
                                // An empty result means the server lists no events, so every local
                                // event row is deleted.
                                ops.add(ContentProviderOperation.newDelete(KeppelAppProviderContract.EVENT_URI).build());
                            }

                            // Operations run in list order, and the delete comes last, so its NOT
                            // IN filter spares the rows just inserted.
                            getApplicationContext().getContentResolver()
                                    .applyBatch("net.torlevia.tcc.provider", ops);

                        // Reached only after applyBatch returns; an exception from it skips this
                        // and reports 0 instead.
                        sendResult(response.code());

                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if(401 == apiError.getCode()) {
                            // A 401 is announced by action name alone, with no "resultCode" extra
                            // and no RESULT broadcast.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            // Handle unsuccessful
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            // Statuses other than 401 reach listeners unchanged, e.g. 403 or 500.
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    //Dont save anything in db
                    sendResult(0);
                    // Any exception leaves the event table as it was before this sync, since the
                    // batch either was not reached or threw.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, "onFailure");
                // Network failures report 0, the same as exceptions during handling.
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
