/*
 * Turns incoming push intents into system notifications. onHandleIntent asks GoogleCloudMessaging
 * for the message type and logs send errors and deleted-message notices. GCM data messages, and
 * intents carrying this class's custom action, supply title, message, icon and sound names from
 * their extras to SendNotification. SendNotification posts only while ActivityStateObserver
 * reports the activity as not visible. It resolves drawables and raw sounds by name, and tapping
 * the notification opens Activity. onHandleIntent ends by releasing the wake lock taken by
 * NotificationBroadcastReceiver.
 */
package com.talvorio.SDK;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationIntentService extends IntentService 
{
	/**
	 * An intent with this action takes the same path as a GCM data message, so a local intent can
	 * post a notification too.
	 */
	static final String EDIP_NOTIFICATION_MESSAGE = "com.talvorio.SDK.NOTIF";
	
	public NotificationIntentService() {
		// This name is given to the IntentService worker thread.
		super("NotificationIntentService");
		Activity.Log("NotificationIntentService ");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Activity.Log("onHandleIntent ");
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// Empty extras skip every branch and go straight to releasing the wake lock.
		if (!extras.isEmpty()) 
		{			
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
			{
				Activity.LogError("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Activity.LogError("Deleted messages on server: " + extras.toString());
			} else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) || EDIP_NOTIFICATION_MESSAGE.equals(intent.getAction()) ) {
				Activity.Log("Received: " + extras.toString());
				
				String Title = extras.getString("Title");
				String Message = extras.getString("Message");
				// When "Message" is absent, the "alert" key is read instead; if both are missing,
				// message stays null.
				if (Message == null)
					Message = extras.getString("alert");
				String Icon = extras.getString("Icon");
				String Sound = extras.getString("Sound");
				
	        	// Every received message uses id 0, so a new notification replaces one still shown
	        	// from an earlier message.
	        	SendNotification(Title, Message, Icon, Sound, 0);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		NotificationBroadcastReceiver.completeWakefulIntent(intent);
	}

	public void SendNotification(String title, String message, String icon, String sound, int id) 
	{
		Activity.Log("SendNotification message: "+ message + " icon:" + icon + " title: "+ title);
		
		// only notify when the activity is not in the foreground
		if (!ActivityStateObserver.isActivityVisible()) 
		{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			Resources res = getResources();
			// A null or empty icon name becomes "default", so the lookups below try default_small
			// and default_big.
			if( icon == null || icon.isEmpty())
				icon = "default";	// using default icon
				
			// Icon "gift" resolves drawables gift_small and gift_big. A missing small drawable falls
			// back to default_small; a missing big one leaves no large icon.
			int resIconSmall = res.getIdentifier( icon+"_small", "drawable", getPackageName());
			if (resIconSmall == 0)
				resIconSmall = res.getIdentifier( "default_small", "drawable", getPackageName());
			int resIconBig =  res.getIdentifier( icon+"_big", "drawable", getPackageName());
			
			// Only vibrate and lights are set here; the sound branch below either adds a custom
			// sound or replaces these defaults with DEFAULT_ALL, which also brings the default
			// sound.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(resIconSmall)
					.setLargeIcon( BitmapFactory.decodeResource(getResources(), resIconBig ) )
					.setAutoCancel( true )
					.setDefaults( NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

			if( sound == null || sound == "")
			{
				mBuilder.setDefaults( NotificationCompat.DEFAULT_ALL);	// using default sound
			}
			else
			{
				// Sound names map to raw resources, for example "ping" to res/raw/ping; an
				// identifier of 0 means none was found and the default sound is used.
				int resId = res.getIdentifier( sound,  "raw", getPackageName() );
				if( resId != 0 )
				mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + resId));
				
				else
					mBuilder.setDefaults( NotificationCompat.DEFAULT_ALL );
			}
			
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, Activity.class);

			// Request code 0 and no flags are used; tapping the notification launches Activity.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0); 
			
			mBuilder.setContentIntent(resultPendingIntent);
			
			mNotificationManager.notify( id, mBuilder.build() );
			Activity.Log("Alert is showed up!: "+ id );
		}
	}
}
