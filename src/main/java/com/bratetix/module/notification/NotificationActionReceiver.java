/*
 * Broadcast receiver for the answer, hang-up and tap actions that NotificationHelper attaches to
 * the incoming-call notification. onReceive matches the intent action against the three action
 * strings and hands off to the matching method. Each of those methods works through the
 * CallManager instance obtained from the application context.
 */
package com.bratetix.module.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratetix.module.api.CallManager;
import com.bratetix.module.api.VideoController;

public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * The controller may be null. CallManager is released in either case, after the controller's
     * media is resumed and the call is answered.
     */
    public void onAnswer(Context context) {

        Log.i("NotificationActionRcvr", "answer received");
        VideoController
                callController = CallManager.getInstance(context.getApplicationContext()).getCallController();
        if(callController != null) {
            callController.resumeMedia();
            callController.toggleAnswer();
        }

        CallManager.getInstance(context.getApplicationContext()).release();
    }

    public void onHangUp(Context context) {

        Log.i("NotificationActionRcvr", "hang-up received");
        // Unlike answer and tap, hang-up stops the call without releasing CallManager.
        CallManager.getInstance(context.getApplicationContext()).stopCall();
    }

    public void onTap(Context context) {

        // Tapping only releases CallManager; the call is neither answered nor stopped here.
        CallManager.getInstance(context.getApplicationContext()).release();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i("NotificationActionRcvr", "NotificationActionReceiver received something");
        // An unknown action is ignored, and an intent without any action is only logged.
        if(action != null) {

            if(action.equals("com.bratetix.module.notification.answer")) {
                onAnswer(context);
            }
            else if(action.equals("com.bratetix.module.notification.hangup")) {
                onHangUp(context);
            }
            else if(action.equals("com.bratetix.module.notification.tap")) {
                onTap(context);
            }
        }
        else {
            Log.i("NotificationActionRcvr", "no action.... received");
        }

    }
}
