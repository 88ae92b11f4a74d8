/*
 * Firebase messaging service that turns push messages into notifications or intercom calls and
 * keeps the device token registered with the backend. A message with a notification payload is
 * shown as a system notification. A data payload is handled only for a non-guest profile: it
 * either starts a call through CallManager, when activation, host and port are all stored, or
 * forwards the message to MainActivity. New tokens go into PushPreferences with an update-pending
 * flag, which is cleared only after the server accepts the token.
 */
package net.torlevia.tcc.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bratetix.module.api.CallManager;
import com.bratetix.module.api.ServiceError;
import com.bratetix.module.api.ServiceListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import net.torlevia.tcc.MainActivity;
import net.torlevia.tcc.R;
import net.torlevia.tcc.TccApplication;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String body, PendingIntent intent) {
        // With no intent supplied, a tap opens MainActivity with CLEAR_TOP, and FLAG_ONE_SHOT lets
        // that pending intent fire once.
        if (intent == null) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_pushnoti)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(intent);

        // Using the current time as the id gives each notification its own slot, so a new one does
        // not replace the previous one. The cast keeps only the low 32 bits.
        final int NOTIFICATION_ID = (int) System.currentTimeMillis();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void storeToken(String token) {
        UserProfile profile = SecurePrefs.getUserProfile(getApplicationContext());
        PushPreferences.saveRegistrationId(getApplicationContext(), token);
        PushPreferences.setFcmUpdatePending(getApplicationContext(), true);
        // Without a stored profile there is no account id to send to, so the token is only saved
        // and the pending flag stays true.
        if (profile != null) {
            updateTokenOnServer(token);
        }
    }

    private void updateTokenOnServer(String token) {
        JsonObject object = new JsonObject();
        object.addProperty("devicePlatform", "ANDROID");
        // Reads the token back from PushPreferences, which returns "" if the stored app version no
        // longer matches; right after storeToken the two values are the same.
        object.addProperty("deviceToken", PushPreferences.getRegistrationId(getApplicationContext()));
        UserProfile profile = SecurePrefs.getUserProfile(getApplicationContext());
        // The request is addressed by the user's authentication id. A failed call or a non-2xx
        // response leaves the pending flag set.
        ApiClient.create(APIService.class).getUpdateFCM(profile.getAuthentication().getId(), object)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            PushPreferences.setFcmUpdatePending(getApplicationContext(), false);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) { }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    null);

        } else if (SecurePrefs.hasNonGuestProfile(getApplicationContext()) &&
                remoteMessage.getData().size() > 0) {

            DebugLog.logError("MyFirebaseMsgService", remoteMessage.getData().toString());
            // setWithUi(true) is applied before the activation check, so it holds whichever branch
            // below handles the message.
            CallManager.getInstance(getApplicationContext()).setWithUi(true);
            // The call starts inside the service only when activation, host and port are all
            // stored. Otherwise MainActivity receives the RemoteMessage as the "fcm_message"
            // extra.
            if (AppPreferences.getActivate(this) != null &&
                    AppPreferences.getHost(this) != null &&
                    AppPreferences.getPort(this) != null) {

                CallManager.getInstance(getApplicationContext()).startCallFromPush(remoteMessage,
                        new ServiceListener() {
                            @Override
                            public void onServiceError(ServiceError error) {
                                DebugLog.logError("MyFirebaseMsgService", "onError() Comelit");
                                // On a service error the CallManager is released; disconnect and
                                // connect are only logged.
                                CallManager.getInstance(MyFirebaseMessagingService.this.getApplicationContext()).release();
                            }

                            @Override
                            public void onDisconnect() {
                                DebugLog.logError("MyFirebaseMsgService", "onDisconnect() Comelit");
                            }

                            @Override
                            public void onConnected() {
                                DebugLog.logError("MyFirebaseMsgService", "onConnect() Comelit");
                            }
                        }, true);

            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("fcm_message", remoteMessage);
                // NEW_TASK is required because the activity is started from a service context, not
                // from an activity.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android 10 an app in the background may not start activities itself, so in
                // that case a notification carrying the intent is shown instead, titled with the
                // app label. Request code 911 with FLAG_UPDATE_CURRENT lets a later message
                // overwrite the extras of one still pending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !TccApplication.isInForeground) {
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 911 /* request code */,
                            mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    showNotification(getApplicationInfo().loadLabel(getPackageManager()).toString(),
                            null, pendingIntent);
                } else {
                    startActivity(mainIntent);
                }
            }

        }
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when a token is issued or replaced.
        storeToken(token);
    }
}
