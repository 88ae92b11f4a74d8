/*
 * Downloads a unit's smart-things devices and replaces the local device table with them, then
 * reports the result by local broadcast. Callers enqueue an Intent with condo id, unit id and an
 * optional view format. onHandleWork starts an asynchronous Retrofit call. When the server returns
 * any device, the callback first flags the stored user profile as having smart-things devices. It
 * then turns each device's nested collections into JSON strings for storage, deletes every stored
 * device, and applies a batch of inserts. RESULT carries the HTTP code or 0, and a 401 goes out
 * under its own action.
 */
package net.torlevia.tcc.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import nl.qbusict.cupboard.CupboardFactory;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SmartThingsDevice;
import net.torlevia.tcc.model.SmartThingsDeviceData;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class SmartThingsDeviceSyncService extends JobIntentService {

    public static final String TAG = SmartThingsDeviceSyncService.class.toString();
    /**
     * Extras of the work item being handled; reassigned at the start of every onHandleWork call.
     */
    Bundle extras;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueSmartThingsDeviceSync(Context context, Intent work) {
        // Job ID 11 must stay constant for this class and distinct from the other sync services'
        // IDs.
        enqueueWork(context, SmartThingsDeviceSyncService.class, 11, work);
    }

    /**
     * Listeners match this action and read "resultCode": the HTTP status, or 0 on failure.
     */
    private void sendResultBroadcast(int resultCode) {
        Intent localIntent = new Intent("net.torlevia.keppelapp.SmartThingsDeviceSyncService.RESULT");
        localIntent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

    }

    @Override
    protected void onHandleWork(final Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        // Missing ids arrive as 0, since Bundle.getLong returns 0 for absent keys.
        Long condoUnitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        Log.e("smart device","="+condoId);
        // EXTPUB is sent when the caller sets no view format.
        String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        retrofit2.Call<JsonObject> call = ApiClient.create(APIService.class).getSmartThingsDevices(condoId, condoUnitId, viewFormat);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                DebugLog.logDebug(TAG, "result code: " + response.code());
                try {
                    if (response.isSuccessful()) {
                        JsonArray entities = response.body().getAsJsonArray("entities");
                        ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

                        // This service only ever sets the flag to true. An empty list leaves the
                        // stored flag as it was.
                        if(entities!=null && entities.size()>0) {

                            UserProfile userProfile = SecurePrefs.getUserProfile(getApplicationContext());
                            if (userProfile != null) {
                                userProfile.setHasSmartThingsDevice(true);
                                SecurePrefs.saveUserProfile(getApplicationContext(), userProfile);
                            }

                        }
                        for (JsonElement entity : entities) {

                            SmartThingsDevice device = (SmartThingsDevice) gson.fromJson(entity, SmartThingsDevice.class);
                            // Copies the server id into _id, the field Cupboard uses as the row
                            // key.
                            device.set_id(device.getId());
                            // The device events and schedule config groups are stored as JSON
                            // strings in their own fields, so they are serialized before the
                            // device is turned into ContentValues.
                            device.setDeviceEventsJson(gson.toJson(device.getDeviceEvents()));
                            device.setDeviceScheduleConfigGroupsJson(gson.toJson(device.getSmartThingsScheduleConfigGroups()));

                            // The device's data is itself a JSON string. It is parsed into
                            // SmartThingsDeviceData so its presets can be copied into presetsJson,
                            // then serialized back into data. A null data string parses to null,
                            // and the next line then throws into the catch, which reports 0.
                            SmartThingsDeviceData deviceData = gson.fromJson(device.getData(),SmartThingsDeviceData.class);
                            deviceData.setPresetsJson(gson.toJson(deviceData.getPresets()));
                            device.setData(gson.toJson(deviceData));
                            cpo.add(ContentProviderOperation
                                    .newInsert(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(SmartThingsDevice.class).toContentValues(device))
                                    .withYieldAllowed(true)
                                    .build());
                        }

                        // Every stored device is deleted before the inserts, so the table ends up
                        // holding exactly this response's devices; running the delete after the
                        // batch would wipe the new rows. Unlike the visitor and notification
                        // syncs, this delete is a separate call rather than part of the batch.
                        getApplicationContext().getContentResolver().delete(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI, null, null);
                        // The batch runs under this authority, so SMART_THINGS_DEVICE_URI must
                        // belong to the same provider.
                        getApplicationContext().getContentResolver().applyBatch("net.torlevia.tcc.provider", cpo);

                        sendResultBroadcast(response.code());

                    } else {

                        ApiError apiError = ErrorMapper.fromResponse(response);
                        // A 401 sends only a broadcast with action "401"; no RESULT broadcast
                        // follows.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // Notify listeners of the unauthorized response
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());

                            sendResultBroadcast(response.code());
                        }
                    }
                } catch (Exception ex) {
                    // Parse or storage exceptions are reported as 0, the same code as a network
                    // failure.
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
