/*
 * Refreshes the resident record stored in the user profile from the server. Callers enqueue an
 * Intent through enqueueResidentSync. onHandleWork reads the resident account id and view format,
 * then starts an asynchronous Retrofit call. The callback parses the returned entity into a
 * Resident and saves it into the stored profile. This service sends no RESULT broadcast: only a
 * 401 is announced, under its own action, and every other failure is just logged.
 */
package net.torlevia.tcc.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Resident;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class ResidentSyncService extends JobIntentService {

    public static final String TAG = ResidentSyncService.class.toString();
    /**
     * Extras of the work item being handled; reassigned at the start of every onHandleWork call.
     */
    Bundle extras;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueResidentSync(Context context, Intent work) {
        // Job ID 10 must stay constant for this class and distinct from the other sync services'
        // IDs.
        enqueueWork(context, ResidentSyncService.class, 10, work);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        DebugLog.logDebug(TAG, "onHandleIntent");
        extras = intent.getExtras();
        Long condoUnitId = extras.getLong("net.torlevia.keppelapp.UNIT_ID");
        Long condoId = extras.getLong("net.torlevia.keppelapp.CONDO_ID");
        // A missing id arrives as 0, since Bundle.getLong returns 0 for absent keys.
        Long residentAccId = extras.getLong("net.torlevia.keppelapp.RESIDENT_ACC_ID");

        // EXTPUB is used when the caller sets no view format.
        String viewFormat = extras.getString("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());

        final Gson gson = new GsonBuilder().create();

        // The request is keyed only by the resident account id and view format.
        retrofit2.Call<JsonObject> call = ApiClient.create(APIService.class).getResidentAccountById(residentAccId,viewFormat);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                DebugLog.logError(TAG, "result code in REsident: " + response.code());
                try {
                    if (response.isSuccessful()) {
                        // The resident sits under the body's "entity" member. If it is absent, the
                        // toString call below throws into the catch.
                        JsonElement resident = response.body().get("entity");
                        DebugLog.logDebug(TAG,resident.toString());

                        // Gson maps the entity JSON onto a new Resident.
                        Resident resident1 = (Resident) gson.fromJson(resident, Resident.class);

                        UserProfile userProfile = SecurePrefs.getUserProfile(getApplicationContext());
                        // The stored resident is replaced as a whole object, not merged field by
                        // field, so the saved profile holds exactly what this response returned.
                        userProfile.setResident(resident1);
                        SecurePrefs.saveUserProfile(getApplicationContext(), userProfile);


                    } else {

                        ApiError apiError = ErrorMapper.fromResponse(response);
                        // On 401 the "401" action broadcast is the only signal sent.
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            // Notify listeners of the unauthorized response
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            // Other error statuses are only logged; callers receive no broadcast.
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());

                        }
                    }
                } catch (Exception ex) {

                    // Exceptions, including a profile that cannot be loaded or saved, are printed
                    // and otherwise ignored.
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure is only logged.
                DebugLog.logError(TAG, t.getMessage());
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
