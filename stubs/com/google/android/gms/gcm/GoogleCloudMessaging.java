/*
 * Stand-in for Google Cloud Messaging's client. The GCM server is not here: register hands out a
 * new registration id for the sender id itself, and getMessageType reads a received message's
 * type from the intent, as the Play services app delivers it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging (Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance (Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	/** Blocks as a network call would; a blank sender id is refused. */
	public String register (String senderId) throws IOException
	{
		if (senderId == null || senderId.trim().isEmpty())
			throw new IOException("INVALID_SENDER");
		return senderId + ":" + context.getPackageName() + ":" + UUID.randomUUID();
	}

	public String getMessageType (Intent intent)
	{
		if (!ACTION_RECEIVE.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
