/*
 * Downloads a unit's notifications for a recipient, replaces the local notification table's
 * contents with them, and reports the result by local broadcast. Callers enqueue an Intent with
 * condo, unit and user ids plus a push message type to exclude. onHandleWork reads these extras
 * and starts an asynchronous Retrofit call with fixed paging and sorting arguments and the MAX
 * view format. The callback inserts each returned notification and, in the same batch, deletes
 * stored rows whose ids are absent from the response. RESULT carries the HTTP code or 0. A 401 is
 * signalled under its own action instead.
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
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Notification;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class NotificationSyncService extends JobIntentService {

    public static final String TAG = NotificationSyncService.class.toString();
    /**
     * Extras of the work item being handled; reassigned at the start of every onHandleWork call.
     */
    Bundle extras;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueNotificationSync(Context context, Intent work) {
        // Job ID 8 must stay the same for every enqueue of this class and differ from the other
        // sync services' IDs.
        enqueueWork(context, NotificationSyncService.class, 8, work);
    }

    /**
     * Listeners match this action and read "resultCode": the HTTP status, or 0 on failure.
     */
    private void sendResultBroadcast(int resultCode) {
        Intent localIntent = new Intent("net.torlevia.keppelapp.NotificationSyncService.RESULT");
        localIntent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

    }

    @Override
    protected void onHandleWork(final Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        // Missing numeric ids arrive as 0, because Bundle.getLong returns 0 for absent keys.
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long condoUnitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        // getString returns null for an absent key, so these two values are null when the caller
        // leaves them out.
        String recipientId = extras.getString("net.torlevia.keppelapp.USER_ID");
        String excludePushMsgType = extras.getString("net.torlevia.keppelapp.EXCLUDE_PUSH_MSG_TYPE");

        final Gson gson = new GsonBuilder().create();
        DebugLog.logError("current",":"+condoUnitId);
        // The paging and sort arguments are constants, so every sync issues the same query shape.
        // The view format is fixed to MAX here, whereas the visitor and device syncs let the
        // caller choose it and default to EXTPUB.
        ApiClient.create(APIService.class).getNotifications(condoId,
                condoUnitId, recipientId,
                excludePushMsgType,
                "1",
                "50",
                "createdDate",
                "0",
                ViewFormat.MAX.toString()
                ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    if (response.isSuccessful()) {

                        JsonArray entities = response.body().getAsJsonArray("entities");
                        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                        List<String> newIds = new ArrayList<String>();
                        for (JsonElement entity : entities) {

                            Notification notification = (Notification) gson.fromJson(entity, Notification.class);
                            // Copies the server id into _id, the field Cupboard uses as the row
                            // key, so local rows keep the server's ids.
                            notification.set_id(notification.getId());
                            // Ids are kept as strings because they become the delete's selection
                            // arguments.
                            newIds.add(String.valueOf(notification.getId()));

                            cpo.add(ContentProviderOperation
                                    .newInsert(KeppelAppProviderContract.NOTIFICATION_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(Notification.class).toContentValues(notification))
                                    .withYieldAllowed(true)
                                    .build());
                        }


                        // Drop stored notifications that are no longer returned by the server
                        if (CollectionUtils.isNotEmpty(newIds)) {

                            // The delete follows every insert and excludes exactly the inserted
                            // ids, so only rows missing from this response go. For example, stored
                            // 10, 11, 12 and a response of 11, 12, 13 leave 11, 12 and 13. The
                            // selection tests only id, and its placeholder count equals
                            // newIds.size().
                            ContentProviderOperation cdoIdDelOperation = ContentProviderOperation.newDelete(KeppelAppProviderContract.NOTIFICATION_URI)
                                    .withSelection("id NOT IN (" + DateUtils.makePlaceholders(newIds.size()) + ")", newIds.toArray(new String[newIds.size()]))
                                    .build();

                            cpo.add(cdoIdDelOperation);

                        } else {

                            // An empty response deletes every stored notification, since the
                            // delete has no selection.
                            ContentProviderOperation cdoIdDelOperation = ContentProviderOperation.newDelete(KeppelAppProviderContract.NOTIFICATION_URI).build();
                            cpo.add(cdoIdDelOperation);


                        }



                        // The batch runs under this authority, so NOTIFICATION_URI must belong to
                        // the same provider.
                        getApplicationContext().getContentResolver().applyBatch("net.torlevia.tcc.provider", cpo);

                        sendResultBroadcast(response.code());

                    } else {

                        // A 401 sends only a broadcast with action "401"; no RESULT broadcast
                        // follows.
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
                    // Any parse or storage exception, including one from applyBatch, is reported
                    // as 0.
                    sendResultBroadcast(0);

                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logError(TAG, "onFailure");
                // A transport failure without an HTTP response is reported as 0.
                sendResultBroadcast(0);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
