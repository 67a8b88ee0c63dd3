/*
 * Gets a Google Cloud Messaging registration ID for the device and passes it to Unity. RegisterGCM
 * stores its arguments in static fields. It then either reuses an ID cached in shared preferences
 * for the current app version, or checks Play Services and registers on a background task. On
 * success Unity receives the first six characters of the Android ID, then "#DEV#", then the
 * registration ID; on failure it receives null. The ID is saved together with the app's version
 * code, so an app update forces a new registration.
 */
package com.talvorio.SDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCM
{
	/**
	 * Request code attached to the Play Services recovery dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Preference keys for the saved registration ID and the version code it was saved under.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	
	static String regID = "";
	static Context m_context;
	static android.app.Activity m_activity;
	
	static GoogleCloudMessaging gcm;
	
	static String m_senderID;
	static String m_function;
	/**
	 * Cached Android ID, looked up on first use by GetDevID.
	 */
	static String my_android_id = "";

	public static void RegisterGCM (Context context, android.app.Activity activity, String senderID, String function)
	{
		m_context = context;
		m_activity = activity;
		m_senderID = senderID;
		m_function = function;
		
		gcm = GoogleCloudMessaging.getInstance(m_context);
		// An empty result means no ID is cached or the cached one belongs to another app version;
		// both cases lead to a new registration.
		regID = getRegistrationId(m_context);
		
		if (regID == "")
		{
			// Check device for Play Services APK, once, so a recovery dialog shows only once.
			boolean playServices = CheckPlayServices();
			Activity.Log("(GCM) checkPlayServices " + playServices);
			
			if (playServices)
			{
				// If this check succeeds, proceed with normal processing.
				// Otherwise, prompt user to get valid Play Services APK.
				Activity.Log("(GCM) registerInBackground");
				registerInBackground();
			}
			else {
				
				Activity.LogError("(GCM) No valid Google Play Services APK found.");
				// On this failure Unity receives null as the message.
				Activity.SendToUnity(m_function, null);
			}
		}
		else
		{
			Activity.Log("(GCM) regID: " + regID);
			// A cached ID is reported straight away on the calling thread, without contacting the
			// server.
			SendRegistrationIdToBackend();
		}
	}
	
	private static boolean CheckPlayServices()
	{
		boolean playServicesAvailable = false;
		
		if (m_context == null)
		{
			Activity.LogError("(GCM) m_context == null");
		}
		else
		{
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_context);
		    
		    Activity.Log("(GCM) CheckPlayServices resultCode: " + resultCode);
		    
		    if (resultCode != ConnectionResult.SUCCESS)
		    {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
		        {
		        	// The dialog needs an Activity to show on, so it uses m_activity rather than
		        	// the stored context.
		        	GooglePlayServicesUtil.getErrorDialog(resultCode, m_activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		        }
		        else
		        {
		            Activity.LogError( "(GCM) This device is not supported." );
		        }
		    }
		    else playServicesAvailable = true;
		}
		
	    return playServicesAvailable;
	}
	
	private static String getRegistrationId(Context context)
	{
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    
	    if (registrationId == null || registrationId == "")
	    {
	    	Activity.LogError( "(GCM) Registration not found." );
	        return "";
	    }

	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // A missing stored version reads as Integer.MIN_VALUE, so an ID saved without a version
	    // fails this comparison for any ordinary version code.
	    int currentVersion = getAppVersion(context);
	    
	    if (registeredVersion != currentVersion)
	    {
	    	Activity.LogError( "(GCM) App version changed." );
	        return "";
	    }
	    
	    return registrationId;
	}
	
	/**
    * @return Application's {@code SharedPreferences}.
    */
	private static SharedPreferences getGCMPreferences(Context context)
	{
	    // The registration ID is persisted in shared preferences.
	    return context.getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
    * @return Application's version code from the {@code PackageManager}.
    */
	private static int getAppVersion(Context context)
	{
	    try
	    {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // The manifest's versionCode is the value stored with the ID and compared against on
	        // later calls.
	        return packageInfo.versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private static void registerInBackground()
	{
	    // gcm.register blocks on the network, so it runs on the AsyncTask background thread, and
	    // Unity is notified from that thread.
	    new AsyncTask<Void, Void, String>()
	    {
	        protected void onPostExecute(String msg) {
	        }

			@Override
			protected String doInBackground(Void... params)
			{
	            String msg = "";
	            try {
	                // Fallback in case gcm has not been set by RegisterGCM.
	                if (gcm == null)
	                {
	                    gcm = GoogleCloudMessaging.getInstance(m_context);
	                }
	                regID = gcm.register(m_senderID);
	                // The ID is reported to Unity and then persisted with the current version
	                // code, so the next RegisterGCM call can skip registration.
	                msg = "Device registered, registration ID=" + regID;

	                // Pass the registration ID on to Unity.
	                SendRegistrationIdToBackend();

	                // Persist the regID - no need to register again.
	                StoreRegistrationId(regID);
	            }
	            catch (IOException ex)
	            {
	                // An IOException, such as a network failure, reports null to Unity. Nothing is
	                // stored, so the next RegisterGCM call tries again.
	                msg = "Error :" + ex.getMessage();
	                Activity.SendToUnity
		                (
	                		m_function,
	                		null
		                );
	                Activity.LogError("doInBackground Error :" + ex.getMessage());
	            }
	            return msg;
			}
	    }.execute(null, null, null);
	}
	
	private static void SendRegistrationIdToBackend()
	{
		Activity.Log("SEND ID: " + regID);
		
		Activity.SendToUnity
		(
			m_function,
			GetDevID() + "#DEV#" + regID
		);
	}
	
	private static String GetDevID ()
	{
		// Looked up once; later calls reuse the cached value.
		if (my_android_id == "" || my_android_id == null)
		{
		    my_android_id = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		// Only the first six characters are returned.
		return my_android_id.substring(0, 6);
	}
	
	/**
    * Stores the registration ID and the app versionCode in the application's
    * {@code SharedPreferences}.
    *
    * @param regId registration ID
    */
	private static void StoreRegistrationId(String regId)
	{
	    final SharedPreferences prefs = getGCMPreferences(m_context);
	    int appVersion = getAppVersion(m_context);
	    Activity.Log("Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit() writes synchronously; here it runs on the registration background thread, not
	    // the UI thread.
	    editor.commit();
	}
}
