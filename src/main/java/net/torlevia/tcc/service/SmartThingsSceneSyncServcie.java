/*
 * Downloads the smart-things scenes for one condo and unit and replaces the whole local scene
 * table with them. startSync queues a job, and onHandleWork reads the condo and unit ids from the
 * intent extras and enqueues an asynchronous API call. On success the callback parses each entity
 * with Gson, turns it into ContentValues through Cupboard, deletes every stored scene and then
 * applies the inserts as one batch. Listeners learn the outcome from a local broadcast carrying
 * the HTTP code, or 0 when the request fails or a step throws; a 401 is broadcast separately under
 * an action named after the code.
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
import net.torlevia.tcc.model.SmartThingsScene;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import nl.qbusict.cupboard.CupboardFactory;

public class SmartThingsSceneSyncServcie extends JobIntentService {

    public static final String TAG = SmartThingsSceneSyncServcie.class.toString();


    /**
     * Job ID 16 identifies this class's work to JobIntentService, which expects the same ID on
     * every enqueue of a given service class.
     */
    public static void startSync(Context context, Intent intent) {
        enqueueWork(context, SmartThingsSceneSyncServcie.class, 16, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Overwritten by each onHandleWork call; the callback below uses only the local ids, not this
     * field.
     */
    Bundle extras;

    /**
     * Receivers filter on this action string and read resultCode, which holds the HTTP status, or
     * 0 when the call failed or the callback threw.
     */
    private void sendResult(int resultCode) {
        Intent intent = new Intent("net.torlevia.keppelapp.SmartThingsSceneSyncServcie.RESULT");
        intent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        extras = intent.getExtras();
        // Bundle.getLong yields 0 when a key is absent, so these boxed values are never null.
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        Long unitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");

        Gson gson = new GsonBuilder().create();
        APIService apiService = ApiClient.create(APIService.class);


        // Execute the command
        Call<JsonObject> call = apiService.getSmartThingsScenes(condoId, unitId);
        // onHandleWork returns as soon as the call is queued, so the response is handled later
        // on Retrofit's callback thread, after the job has finished.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logDebug(TAG, "result code: " + response.code());
                try {
                    if (response.isSuccessful()) {
                        JsonObject jsonObject = response.body();
                        JsonArray entityArray = jsonObject.getAsJsonArray("entities");

                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                        for (JsonElement element : entityArray) {
                            SmartThingsScene device = gson.fromJson(element, SmartThingsScene.class);
                            // Copies the server id into _id, the column Cupboard treats as the row
                            // key, so each local row carries its server id.
                            device.set_id(device.getId());
                            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newInsert(KeppelAppProviderContract.SMART_THINGS_SCENE_URI)
                                    .withValues(CupboardFactory.cupboard().withEntity(SmartThingsScene.class).toContentValues(device))
                                    .withYieldAllowed(true).build();


                            ops.add(contentProviderOperation);
                        }

                        // Delete all records first
                        getApplicationContext().getContentResolver().delete(KeppelAppProviderContract.SMART_THINGS_SCENE_URI, null, null);
                        // Runs after the unfiltered delete, so the table ends up holding only this
                        // response's scenes, and an empty entities array leaves it empty. If
                        // parsing threw earlier in the loop, neither the delete nor the batch runs
                        // and the old rows stay.
                        getApplicationContext().getContentResolver().applyBatch("net.torlevia.tcc.provider", ops);


                        sendResult(response.code());
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // A 401 goes out as a bare intent whose action is "401", with no
                            // extras, and no result broadcast follows for that case.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            sendResult(response.code());
                        }
                    }
                } catch (Exception e) {
                    // Reached by a missing entities member, an entity Gson cannot map, or a
                    // provider error; listeners then see 0.
                    sendResult(0);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                sendResult(0);
                t.printStackTrace();
            }
        });
    }
}
