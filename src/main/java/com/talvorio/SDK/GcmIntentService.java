/*
 * Receives push intents handed over by a wakeful broadcast receiver and turns ordinary messages
 * into status-bar notifications, while send errors and server-deleted notices are only logged.
 * onHandleIntent reads the message type and extras, passes the "Tittle", "Message" and "Icon"
 * values to SendNotification, and finally releases the receiver's wake lock, which happens even
 * when the extras are empty. SendNotification resolves a small-icon drawable by name and posts a
 * notification that opens Activity when tapped.
 */
package com.talvorio.SDK;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    /**
     * The name given to super names the worker thread; IntentService runs onHandleIntent there,
     * one queued intent at a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
        Activity.Log("GcmIntentService ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Activity.Log("onHandleIntent ");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Activity.LogError("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Activity.LogError("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Activity.Log("Received: " + extras.toString());
                Activity.Log("sound: " + extras.getString("sound"));
                // Keys are read exactly as spelled, so a sender must use "Tittle"; an absent key
                // yields null, which is then passed on as the title.
                String title = extras.getString("Tittle");
                String message = extras.getString("Message");
                String icon = extras.getString("Icon");

                // Every message is posted with id 0, so a new message replaces the previous
                // notification instead of stacking beside it.
                SendNotification (title, message, icon, 0);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    // Put the message into a notification and post it.

    public void SendNotification(String title, String message, String icon, int id) {
        Activity.Log("SendNotification message: " + message);
        Activity.Log("SendNotification message: " + message);
        Activity.Log("SendNotification icon: " + icon);

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Resources res = this.getResources();
        if(icon == null || icon.isEmpty()) {
            icon = "default";
        }
        // The drawable name is the icon plus "_small", e.g. "gold" becomes "gold_small", or
        // "default_small" when no icon was sent or no such drawable exists.
        int iconId = res.getIdentifier(icon + "_small", "drawable", this.getPackageName());
        if (iconId == 0)
            iconId = res.getIdentifier("default_small", "drawable", this.getPackageName());

        // Auto-cancel removes the notification when it is tapped, and DEFAULT_ALL applies the
        // system's default sound, vibration and lights.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(iconId)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);
        Intent resultIntent = new Intent(this, Activity.class);
        // Request code 0 and flags 0 mean every notification shares an equivalent PendingIntent,
        // so each one opens the same Activity with no message data attached.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            0
        );
        mBuilder.setContentIntent(resultPendingIntent);

        // Posting with an id already showing updates that notification in place.
        notificationManager.notify(id, mBuilder.build());

        Activity.Log("Alert is showed up!: " + id);

    }
}
