/*
 * Fetches a condo unit's frequent visitors from the server, mirrors them into the local content
 * provider, and reports the outcome by local broadcast. Callers enqueue an Intent with condo id,
 * unit id and an optional view format through enqueueFrequentVisitorsSync. onHandleWork reads
 * these extras and starts an asynchronous Retrofit call, so it returns before the response
 * arrives. On success, the callback builds one batch: an insert for each returned visitor, then a
 * delete of every stored visitor the server no longer lists. Every outcome ends in a RESULT
 * broadcast carrying the HTTP code, or 0 on failure, except a 401, which goes out under its own
 * action instead.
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

import nl.qbusict.cupboard.CupboardFactory;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.FrequentVisitor;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class FrequentVisitorsSyncService extends JobIntentService {

    /**
     * Class.toString() prefixes "class ", so the tag reads "class
     * net.torlevia.tcc.service.FrequentVisitorsSyncService".
     */
    public static final String TAG = FrequentVisitorsSyncService.class.toString();
    /**
     * Extras of the work item being handled; reassigned at the start of every onHandleWork call.
     */
    Bundle extras;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueFrequentVisitorsSync(Context context, Intent work) {
        // JobIntentService needs the same job ID for every enqueue of a given service class. 6 is
        // this service's ID, distinct from the 8, 9, 10 and 11 used by the other sync services.
        enqueueWork(context, FrequentVisitorsSyncService.class, 6, work);
    }

    /**
     * Listeners match this action and read "resultCode": the HTTP status when the server answered,
     * or 0 when the request failed or the response could not be processed.
     */
    private void sendResultBroadcast(int resultCode) {
        Intent localIntent = new Intent("net.torlevia.keppelapp.FrequentVisitorsSyncService.RESULT");
        localIntent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

    }

    @Override
    protected void onHandleWork(final Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        // Bundle.getLong returns 0 for a missing key, so an Intent without these extras queries
        // condo 0 and unit 0 instead of failing here.
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long condoUnitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");

        // EXTPUB is sent when the caller sets no view format.
        String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        ApiClient.create(APIService.class).getFrequentVisitors(condoId, condoUnitId, viewFormat).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                DebugLog.logDebug(TAG, "result code: " + response.code() + " " + response.body());
                try {
                    if (response.isSuccessful()) {

                        // A body without an "entities" array makes getAsJsonArray return null, and
                        // the loop below then throws into the catch, which reports 0.
                        JsonArray entities = response.body().getAsJsonArray("entities");
                        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                        List<String> newIds = new ArrayList<String>();
                        for (JsonElement entity : entities) {

                            FrequentVisitor frequentVisitor = (FrequentVisitor) gson.fromJson(entity, FrequentVisitor.class);
                            // Copies the server id into _id, the field Cupboard uses as the row
                            // key, so the local row carries the same id as the server record.
                            frequentVisitor.set_id(frequentVisitor.getId());

                            // The unit id comes from the nested condoUnit object, parsed from its
                            // string form; a missing object or a non-numeric id throws, and the
                            // catch below reports 0.
                            JsonObject condoUnit = entity.getAsJsonObject().getAsJsonObject("condoUnit");
                            String id = condoUnit.get("id").getAsString();
                            DebugLog.logDebug(TAG, id);
                            frequentVisitor.setCondoUnitId(Long.parseLong(id));

                            // Ids are collected as strings because they become the selection
                            // arguments of the delete that follows the inserts.
                            newIds.add(String.valueOf(frequentVisitor.getId()));

                            // withYieldAllowed lets the provider yield its transaction between
                            // operations of this batch.
                            cpo.add(ContentProviderOperation
                                    .newInsert(KeppelAppProviderContract.FREQUENT_VISITOR_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(FrequentVisitor.class).toContentValues(frequentVisitor))
                                    .withYieldAllowed(true)
                                    .build());
                        }

                        DebugLog.logDebug(TAG, "new ids = " + newIds.size());

                        // Drop stored visitors that are no longer returned by the server
                        if (CollectionUtils.isNotEmpty(newIds)) {

                            // The delete is added after all inserts, and the ids just inserted are
                            // the ones it excludes, so they survive. For example, with stored ids
                            // 3 and 5 and a response holding 3 and 7, rows 3 and 7 are inserted
                            // and row 5 is removed. The placeholder count is taken from
                            // newIds.size(), so each id binds to exactly one "?".
                            ContentProviderOperation cdoIdDelOperation = ContentProviderOperation.newDelete(KeppelAppProviderContract.FREQUENT_VISITOR_URI)
                                    .withSelection("id NOT IN (" + DateUtils.makePlaceholders(newIds.size()) + ")", newIds.toArray(new String[newIds.size()]))
                                    .build();

                            cpo.add(cdoIdDelOperation);

                        } else {

                            // An empty entities array means the server lists no visitors, so the
                            // delete has no selection and removes every stored visitor.
                            ContentProviderOperation cdoIdDelOperation = ContentProviderOperation.newDelete(KeppelAppProviderContract.FREQUENT_VISITOR_URI).build();
                            cpo.add(cdoIdDelOperation);


                        }



                        // The batch is applied under this authority, so FREQUENT_VISITOR_URI must
                        // belong to the same provider.
                        getApplicationContext().getContentResolver().applyBatch("net.torlevia.tcc.provider", cpo);

                        sendResultBroadcast(response.code());

                    } else {

                        // A 401 sends only a broadcast whose action is "401" and no RESULT
                        // broadcast, so a screen waiting on RESULT gets no reply in that case.
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // Notify listeners of the unauthorized response
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());

                            sendResultBroadcast(response.code());
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while parsing or storing, including from applyBatch, is
                    // reported as 0, the same code as a network failure.
                    sendResultBroadcast(0);

                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, "onFailure");
                // No HTTP response at all (transport failure) is also reported as 0.
                sendResultBroadcast(0);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
