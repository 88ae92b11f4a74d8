/*
 * Builds the notifications the module shows and creates the two channels they post to. When
 * incoming is true on Android Q or later, buildNotification returns an incoming-call notification
 * on the call channel, with answer and hang-up actions and a full-screen tap intent. In every
 * other case it returns an ongoing service notification on the default channel. The tap intent is
 * kept in cancelIntent, so findPendingIntent can look up its PendingIntent and cancelPendingIntent
 * can cancel it. createChannel uses the same two channel ids as buildNotification, with high
 * importance for calls and low for the service.
 */
package com.bratetix.module.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bratetix.module.Colors;
import com.bratetix.module.DrawableResources;
import com.bratetix.module.StringResources;

public class NotificationHelper {

    private Context context;
    /**
     * Tap intent of the last incoming-call notification. It is null before one is built and after
     * cancelPendingIntent, and the synchronized methods guard it.
     */
    private Intent cancelIntent;

    /**
     * Static and public, so a change applies to every helper instance and to any notification
     * built afterwards.
     */
    public static int callIconRes = android.R.drawable.ic_menu_call;
    public static int syncIconRes = android.R.drawable.stat_notify_sync;
    public static int callTitleRes = StringResources.call_in;
    /**
     * Body text of the incoming-call notification, used as plain text rather than as a string
     * resource id.
     */
    public static String contentText = "";


    public static int dividerColorRes = Colors.grey_divider;
    public static int defaultTitleRes = StringResources.default_notification_title;
    public static int defaultContentRes = StringResources.default_notification_content;




    public NotificationHelper(Context context) {
        this.context = context;
    }

    public synchronized Notification buildNotification(boolean incoming) {

        // Default channel, replaced by the call channel only for incoming calls on Android Q or
        // later.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "com.bratetix.module");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Action actionAnswer = null;
            NotificationCompat.Action actionHangUp = null;

            // On N through P an incoming call still gets the plain service notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // incoming call: full-screen notification with answer and hang-up actions
                if(incoming) {

                    Intent answerIntent = new Intent(this.context.getApplicationContext(), NotificationActionReceiver.class);
                    answerIntent.setAction("com.bratetix.module.notification.answer");
                    // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and intent, and
                    // replaces its extras each time the notification is rebuilt.
                    PendingIntent actionAnswerPendingIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), 555, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Intent hangUpIntent = new Intent(this.context.getApplicationContext(), NotificationActionReceiver.class);
                    hangUpIntent.setAction("com.bratetix.module.notification.hangup");
                    PendingIntent actionHangUpPendingIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), 666, hangUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Stored in the field so that findPendingIntent can pass an equal intent for
                    // its lookup.
                    cancelIntent = new Intent(this.context.getApplicationContext(), NotificationActionReceiver.class);
                    cancelIntent.setAction("com.bratetix.module.notification.tap");

                    notificationBuilder =
                            new NotificationCompat.Builder(this.context.getApplicationContext(), "com.bratetix.module.call");

                    // Request code 444 must match the one in findPendingIntent, or the lookup
                    // there will not find this PendingIntent.
                    PendingIntent actionTapPendingIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), 444, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionAnswer = new NotificationCompat.Action.Builder(
                            DrawableResources.ic_call_green,
                            context.getString(StringResources.call_notification_action_answer),
                            actionAnswerPendingIntent).build();

                    actionHangUp = new NotificationCompat.Action.Builder(
                            DrawableResources.ic_call_end_red,
                            context.getString(StringResources.call_notification_action_end_call),
                            actionHangUpPendingIntent).build();

                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setSmallIcon(callIconRes);
                    notificationBuilder.setColorized(true);
                    notificationBuilder.setColor(context.getColor(dividerColorRes));
                    notificationBuilder.addAction(actionAnswer);
                    notificationBuilder.addAction(actionHangUp);
                    notificationBuilder.setContentTitle(context.getString(callTitleRes));
                    notificationBuilder.setContentText(contentText);
                    notificationBuilder.setVisibility(1);
                    // The tap broadcast is given as the full-screen intent; no content intent is
                    // set.
                    notificationBuilder.setFullScreenIntent(actionTapPendingIntent, true);
                    notificationBuilder.setPriority(1);
                    notificationBuilder.setCategory("call");

                    // Returns early so the service settings below are not applied to the call
                    // notification.
                    return  notificationBuilder.build();
                }
            }

            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(syncIconRes);
            notificationBuilder.setContentTitle(context.getString(defaultTitleRes));
            notificationBuilder.setContentText(context.getString(defaultContentRes));
            // Below N the priority is left at the builder default.
            notificationBuilder.setPriority(2);
            notificationBuilder.setCategory("service");
        }
        else{
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(syncIconRes);
            notificationBuilder.setContentTitle(context.getString(defaultTitleRes));
            notificationBuilder.setContentText(context.getString(defaultContentRes));
            notificationBuilder.setCategory("service");
        }

        return notificationBuilder.build();
    }


    public synchronized void cancelPendingIntent() {

       // Does nothing when no tap intent was stored or when its PendingIntent no longer exists.
       PendingIntent deadPendingIntent = findPendingIntent();
       if(deadPendingIntent != null) {
           deadPendingIntent.cancel();
           // Cleared only after a successful cancel, so later lookups return null.
           cancelIntent = null;
           Log.i("NotificationHandler", "pending intent cancelled");
       }
    }

    /**
     * Takes the same incoming flag as buildNotification and creates the channel with the id it
     * uses for that case.
     */
    public  void createChannel(boolean incoming) {
        android.app.NotificationChannel channel = null;

        // call channel with high priority
        if(incoming) {
           channel = new android.app.NotificationChannel(
                    "com.bratetix.module.call",
                    "Intercom Incoming call",
                    NotificationManager.IMPORTANCE_HIGH);
        }
        else {
            channel = new android.app.NotificationChannel(
                    "com.bratetix.module",
                    "Intercom",
                    NotificationManager.IMPORTANCE_LOW);
        }
        // Register the android.app.NotificationChannel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the channel is silently not created.
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public synchronized PendingIntent findPendingIntent() {
        if(cancelIntent != null) {
            // FLAG_NO_CREATE returns the existing PendingIntent that matches code 444 and this
            // intent, or null when there is none, without creating one.
            return PendingIntent.getBroadcast(this.context.getApplicationContext(), 444, cancelIntent, PendingIntent.FLAG_NO_CREATE);
        }
        return null;
    }
}
