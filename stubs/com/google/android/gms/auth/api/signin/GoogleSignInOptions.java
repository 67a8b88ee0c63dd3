/*
 * Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for. The stand-in's
 * sign-in screen always gives the email, so the options only record the request.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

	private final boolean email;

	private GoogleSignInOptions (boolean email)
	{
		this.email = email;
	}

	public static final class Builder
	{
		private boolean email;

		public Builder (GoogleSignInOptions options)
		{
			email = options.email;
		}

		public Builder requestEmail ()
		{
			email = true;
			return this;
		}

		public GoogleSignInOptions build ()
		{
			return new GoogleSignInOptions(email);
		}
	}
}
