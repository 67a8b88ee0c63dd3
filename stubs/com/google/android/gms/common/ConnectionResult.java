/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a GoogleApiClient connect,
 * with the screen that resolves it, if any.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;
	private final Intent resolution;

	public ConnectionResult (int errorCode, Intent resolution)
	{
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public boolean hasResolution ()
	{
		return resolution != null;
	}

	/** Opens the resolving screen; its result comes back to the activity under requestCode. */
	public void startResolutionForResult (Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (resolution == null)
			throw new IntentSender.SendIntentException("no resolution");
		activity.startActivityForResult(resolution, requestCode);
	}

	@Override
	public String toString ()
	{
		String name = errorCode == SUCCESS ? "SUCCESS" : errorCode == SERVICE_MISSING ? "SERVICE_MISSING"
				: errorCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN";
		return "ConnectionResult{code=" + errorCode + " " + name + ", resolution=" + resolution + "}";
	}
}
