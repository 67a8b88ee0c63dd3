/*
 * Stand-in for Google Play services' GoogleApiClient. The real client talks to the Play services
 * app; this one answers from the device itself: connect() succeeds when the Play services app is
 * installed and an account is signed in (Auth.GoogleSignInApi), and otherwise fails with a
 * ConnectionResult, which opens the sign-in screen as its resolution when only the account is
 * missing. Callbacks run at once, on the calling thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public static final int SIGN_IN_MODE_OPTIONAL = 2;

	public interface ConnectionCallbacks
	{
		void onConnected (Bundle connectionHint);

		void onConnectionSuspended (int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed (ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected;

	private GoogleApiClient (Builder builder)
	{
		context = builder.context;
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	public void connect (int signInMode)
	{
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		ConnectionResult failure = null;

		if (available != ConnectionResult.SUCCESS)
			failure = new ConnectionResult(available, null);
		else if (Auth.GoogleSignInApi.account == null)
			failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, Auth.GoogleSignInApi.getSignInIntent(this));

		connected = failure == null;

		if (connected)
			for (ConnectionCallbacks callback : callbacks)
				callback.onConnected(null);
		else
			for (OnConnectionFailedListener listener : failedListeners)
				listener.onConnectionFailed(failure);
	}

	public void disconnect ()
	{
		connected = false;
	}

	public boolean isConnected ()
	{
		return connected;
	}

	/** Connecting finishes within connect(), so no attempt is ever left in progress. */
	public boolean isConnecting ()
	{
		return false;
	}

	public static final class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder (Context context)
		{
			this.context = context;
		}

		public Builder addConnectionCallbacks (ConnectionCallbacks callback)
		{
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener (OnConnectionFailedListener listener)
		{
			failedListeners.add(listener);
			return this;
		}

		/** Every API and scope answers through the same device state, so they need no keeping. */
		public Builder addApi (Api<?> api)
		{
			return this;
		}

		public <O> Builder addApi (Api<O> api, O options)
		{
			return this;
		}

		public Builder addScope (Scope scope)
		{
			return this;
		}

		public GoogleApiClient build ()
		{
			return new GoogleApiClient(this);
		}
	}
}
