/*
 * Stand-in for Google Play services' GoogleSignInApi. The sign-in screen belongs to the Play
 * services app, which no device here has: getSignInIntent names it, and whoever plays it (a test,
 * the example) answers with a result intent that carries the chosen account as the string extras
 * EXTRA_EMAIL, EXTRA_ID and EXTRA_ID_TOKEN. A result with an email signs that account in; a
 * result without one is a cancelled sign-in; no result intent at all gives no result (null).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_ID_TOKEN = "idToken";
	public static final int SIGN_IN_CANCELLED = 12501;

	/** The account signed in on this device, or null. */
	public GoogleSignInAccount account;

	public Intent getSignInIntent (GoogleApiClient client)
	{
		return new Intent(ACTION_SIGN_IN).setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
	}

	public GoogleSignInResult getSignInResultFromIntent (Intent data)
	{
		if (data == null)
			return null;
		if (data.getStringExtra(EXTRA_EMAIL) == null)
			return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "sign-in cancelled"));

		account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID),
				data.getStringExtra(EXTRA_ID_TOKEN));
		return new GoogleSignInResult(account, new Status(0, "success"));
	}

	public void signOut (GoogleApiClient client)
	{
		account = null;
	}
}
