/*
 * Fetches the frequency entries for one frequent visitor from the API and stores them, as one JSON
 * string, on that visitor's local row. startSync queues an intent. onHandleWork reads the condo,
 * unit and visitor ids and a view format from the intent's extras, then enqueues an asynchronous
 * Retrofit call, so it returns before any response arrives. The callback reads and rewrites the
 * visitor through the content resolver, then reports the outcome through a local broadcast. A 401
 * reply is instead announced by a broadcast whose action is the text "401", and no result
 * broadcast follows.
 */
package net.torlevia.tcc.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.FrequentVisitor;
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
public class DayOfWeekFrequencySyncService extends JobIntentService  {
    /**
     * Calling toString() on a Class yields "class " plus the full name, so log lines carry the tag
     * "class net.torlevia.tcc.service.DayOfWeekFrequencySyncService".
     */
    public final static String TAG = DayOfWeekFrequencySyncService.class.toString();

    /**
     * Overwritten by each onHandleWork with the extras of the intent being handled.
     */
    Bundle extras;


    public static void startSync(Context context, Intent intent) {
        // JobIntentService needs one fixed job id per service class; this service uses 1, and the
        // other sync services use 2 through 5.
        JobIntentService.enqueueWork(context, DayOfWeekFrequencySyncService.class, 1, intent);
    }

    /**
     * Listeners match on this action string. "resultCode" holds the HTTP status, or 0 when
     * handling the response threw or the request failed.
     */
    private void sendResult(int status) {
        Intent intent = new Intent("net.torlevia.keppelapp.DayOfWeekFrequencySyncService.RESULT");
        intent.putExtra("resultCode", status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");

        // The intent must carry extras; getExtras returns null otherwise and the reads below would
        // throw.
        extras = intent.getExtras();

        // getLong returns 0 for an absent key, so a missing condo or unit id is sent to the API as
        // 0.
        final Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        final Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        // Defaults to -1 when absent; the same value drives both the API request and the local
        // lookup below.
        final Long frequentVisitorId = extras.getLong("net.torlevia.keppelapp.FREQUENT_VISITOR_ID", -1);
        DebugLog.logDebug(TAG, "frequentVisitorId = " + frequentVisitorId);
        final String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        APIService apiService = ApiClient.create(APIService.class);

        Call<JsonObject> frequencyCall = apiService.getFrequentVisitorFrequencies(condoId, unitId, frequentVisitorId, viewFormat);
        frequencyCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code() + " " + String.valueOf(response.body()));
                try {
                    if(response.isSuccessful()) {
                        // A null body makes this throw; the catch below then broadcasts 0 and
                        // nothing is written.
                        JsonArray jsonResult = response.body().getAsJsonArray("entities");

                        // Selects the stored visitor whose id column equals frequentVisitorId,
                        // e.g. id=42 for visitor 42.
                        Cursor cur = getApplicationContext().getContentResolver().query(
                                KeppelAppProviderContract.FREQUENT_VISITOR_URI, null, "id=?",
                                new String[]{String.valueOf(frequentVisitorId)}, null);
                        FrequentVisitor v = CupboardFactory.cupboard().withCursor(cur)
                                .get(FrequentVisitor.class);
                        if (cur != null) {
                            cur.close();
                        }

                        // When no stored visitor matched, the fetched entries are dropped but the
                        // success status is still broadcast.
                        if (v != null) {
                            // The entries array is stored whole, re-serialized to a string, not
                            // split into rows.
                            v.setFrequenciesJson(gson.toJson(jsonResult));

                            DebugLog.logDebug(TAG, "FrequenciesJson : " + v.getFrequenciesJson());
                            // Writes the updated visitor back by inserting its full entity values
                            // on the visitor URI.
                            getApplicationContext().getContentResolver()
                                    .insert(KeppelAppProviderContract.FREQUENT_VISITOR_URI,
                                            CupboardFactory.cupboard().withEntity(FrequentVisitor.class).toContentValues(v));
                        }

                        // Sent only after the write, so a listener that receives 200 can read the
                        // new frequencies.
                        sendResult(response.code());

                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if(401 == apiError.getCode()) {
                            // The 401 path sends no "resultCode" broadcast, so listeners of the
                            // result action get nothing for it.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            // Handle unsuccessful
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            // Other error statuses, e.g. 404 or 500, are passed through unchanged
                            // as the result code.
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    //Dont save anything in db
                    sendResult(0);
                    // Reached on a null body, a missing array or a provider failure, after 0 has
                    // been broadcast.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, "onFailure");
                // Transport failures, such as no network, report 0, the same code as a handling
                // exception.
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
