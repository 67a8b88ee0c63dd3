package com.talvorio.SDK;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each on, holding a wake lock, to GcmIntentService, which
 * releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
