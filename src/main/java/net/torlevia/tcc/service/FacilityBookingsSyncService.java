/*
 * Mirrors the server's facility bookings for a condo unit into the local booking table. For each
 * returned booking, it substitutes the locally stored copy of its facility when one exists.
 * onHandleWork reads ids and a view format from the extras and enqueues the request. The callback
 * builds one insert per booking, followed by one delete of local rows not returned, and applies
 * them as one ordered batch. The outcome goes out as a local "resultCode" broadcast, or as a
 * broadcast with action "401" on that status.
 */
package net.torlevia.tcc.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityBooking;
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
public class FacilityBookingsSyncService extends JobIntentService {
    public final static String TAG = FacilityBookingsSyncService.class.toString();

    /**
     * Replaced by each onHandleWork with the current intent's extras.
     */
    Bundle extras;

    public static void startSync(Context context, Intent i) {
        // Job id 3 is this service's fixed id among the sync services, which use 1 to 5.
        JobIntentService.enqueueWork(context, FacilityBookingsSyncService.class, 3, i);
    }

    private void sendResult(int status) {
        Intent intent = new Intent("net.torlevia.keppelapp.FacilityBookingsSyncService.RESULT");
        intent.putExtra("resultCode", status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");

        extras = intent.getExtras();

        // getLong returns 0 when the key is not found in the extras.
        final Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID ");
        final Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        // Falls back to the EXTPUB format name when no view format is given.
        final String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        APIService apiService = ApiClient.create(APIService.class);
        Call<JsonObject> bookingsCall = apiService.getFacilityBookings(condoId, unitId, viewFormat);
        bookingsCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code() + " : " + String.valueOf(response.body()));
                try {

                    if (response.isSuccessful()) {

                            // A null body or missing "entities" throws here, and the catch reports
                            // 0 with nothing written.
                            final JsonArray jsonResult = response.body().getAsJsonArray("entities");
                            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                            // String ids feed the NOT IN selection arguments below.
                            List<String> ids = new ArrayList<>();
                            for (JsonElement k : jsonResult) {
                                FacilityBooking v = gson.fromJson(k, FacilityBooking.class);
                                // Uses the server id as the local key, so a booking keeps the same
                                // row key from one sync to the next.
                                v.set_id(v.getId());
                                // Starts from the facility embedded in the response; a booking
                                // with no facility throws on the lookup below.
                                Facility f = v.getFacility();
                                // Prefer the locally stored facility if there is one
                                Cursor cur = getContentResolver().query(KeppelAppProviderContract.FACILITY_URI, null, "id=?",
                                        new String[]{String.valueOf(v.getFacility().getId())}, null);
                                // The finally block closes the cursor even when Cupboard's read
                                // throws.
                                try {
                                    // The stored facility replaces the embedded one only when at
                                    // least one row matched; otherwise the response copy is kept.
                                    if (cur != null && cur.getCount() > 0) {
                                        f = CupboardFactory.cupboard()
                                                .withCursor(cur)
                                                .get(Facility.class);
                                    }
                                } finally {
                                    if (cur != null) {
                                        cur.close();
                                    }
                                }

                                // The chosen facility is stored as JSON text on the booking, not
                                // as a reference to the facility row.
                                v.setFacilityJson(gson.toJson(f));

                                ids.add(String.valueOf(v.getId()));

                                // Logs the booking's extra-options JSON under its own tag, not the
                                // service TAG.
                                DebugLog.logDebug("Extra0: ", "" + v.getFxtraOptJson());
                                // withYieldAllowed lets a provider that supports yielding release
                                // its lock after this insert.
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(KeppelAppProviderContract.FACILITY_BOOKING_URI)
                                        .withValues(CupboardFactory.cupboard().withEntity(FacilityBooking.class).toContentValues(v))
                                        .withYieldAllowed(true);
                                ops.add(builder.build());
                            }

                            // Delete rows that are no longer returned
                            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ids)) {
                                // One placeholder per id keeps the arguments aligned; e.g.
                                // returned ids 3 and 7 delete every booking row whose id is
                                // neither 3 nor 7.
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(KeppelAppProviderContract.FACILITY_BOOKING_URI)
                                        .withSelection("id NOT IN (" + DateUtils.placeholders(ids.size()) + ")", ids.toArray(new String[ids.size()]));
                                ops.add(builder.build());
                            } else {
                                // An empty list from the server clears the whole booking table.
                                ops.add(ContentProviderOperation.newDelete(KeppelAppProviderContract.FACILITY_BOOKING_URI).build());
                            }

                            // The batch runs in order, so the closing delete sees the rows just
                            // inserted and keeps them.
                            getApplicationContext().getContentResolver()
                                    .applyBatch("net.torlevia.tcc.provider", ops);

                        // Sent only after the batch completes; a failure inside it jumps to the
                        // catch and reports 0.
                        sendResult(response.code());

                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if(401 == apiError.getCode()) {
                            // A 401 produces only this action-named broadcast, with no RESULT
                            // broadcast.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            // Handle unsuccessful
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            // Statuses other than 401 are forwarded as is.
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
                // Request failures such as timeouts report 0.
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
