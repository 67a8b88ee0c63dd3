package com.talvorio.SDK;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the alarms that ScheduleNotification sets and hands each on, holding a wake lock, to
 * NotificationIntentService, which releases it with completeWakefulIntent.
 */
public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		startWakefulService(context, intent.setClass(context, NotificationIntentService.class));
	}
}
