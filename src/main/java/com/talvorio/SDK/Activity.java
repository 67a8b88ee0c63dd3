/*
 * Acts as the Unity player activity and a bridge from Unity scripts to Android: Google sign-in,
 * Play Games achievements and leaderboards, alert dialogs, push-token registration and locally
 * scheduled notifications. Results go back through SendToUnity, which calls a named method on a
 * Unity object. On the sign-in and token paths a leading "1" marks success and "0" marks failure.
 * The Google client, the signed-in email and the names of the pending Unity callbacks are static,
 * so they are shared by all instances for the life of the process. Sign-in runs in order:
 * ConnectGoogle builds the client and opens the sign-in screen, onActivityResult stores the
 * account and connects the client, and onConnected reports the email to Unity.
 */
package com.talvorio.SDK;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Activity extends UnityPlayerActivity
	implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call; SetSDK replaces it.
	 */
	static String unityObjectName = "AndroidListener";
	/**
	 * Gates both Log and LogError; when false, nothing is written to logcat.
	 */
	public static boolean showLog = true;
	static final String TAG = "EDiPSDK";
	
	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Set while a connection-resolution screen is open, so onConnectionFailed does not start a
	 * second one; cleared in onActivityResult and when sending the resolution intent fails.
	 */
	private boolean m_GoogleConnectIntentInProgress;
	/**
	 * Shared by the sign-in screen and the resolution screen, so onActivityResult handles both
	 * returns the same way.
	 */
	protected final static int CONNECT_GOOGLE_REQUEST_CODE = 1;
	protected final static int REQUEST_ACHIEVEMENTS = 3;  //To show the achievement user interface
	protected final static int REQUEST_LEADERBOARD = 4; // For leaderboard UI;
	
	/**
	 * Unity method names remembered between a request and its asynchronous answer; a later call
	 * overwrites the earlier name, and every later callback answers the newest one.
	 */
	private static String m_googleConnectFunctionCall;
	private static String m_getTokenFunctionCall;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 5;
	
    private static final int RC_SIGN_IN = 0;
	
	private static String 	mEmail; // Received from requesting profile scope
    /**
     * mId and mIdToken are stored at sign-in and cleared on disconnect; only mEmail is read back
     * in this class.
     */
    private static String   mId;
    private static String   mIdToken;
	private static GoogleSignInOptions mGSO;
	/**
	 * Cached by GetContext on the first successful lookup; ScheduleNotification,
	 * CancelNotification and GetBareNotificationIntent read this field directly rather than
	 * calling GetContext.
	 */
	static Context context;
	
	/**
	 * Registered with the application in onCreate and unregistered in onDestroy.
	 */
	private final ActivityStateObserver stateObserver = new ActivityStateObserver();

	/**
	 * Called from Unity to set the receiver object and logging; returns the current activity as a
	 * Context, or null if none is active yet.
	 */
	public static Context SetSDK (String unityObj, boolean log)
	{
		unityObjectName = unityObj;
		showLog = log;
		
		Log("EDiP SDK Set");
		return GetContext();
	}
	
	/* --------------------------------------- LOG ---------------------------------------*/
	
	public static void SendToUnity (String function, String message)
	{
		// A failure to deliver the message is logged and swallowed, so callers never see an
		// exception from here.
		try
		{
			Log("SendToUnity function: " + function + " message: " + message);
			
			UnityPlayer.UnitySendMessage(unityObjectName, function, message);
		}
		catch (Exception e)
		{
			LogError("SendToUnity Eror: " + e);
			
			e.printStackTrace();
		}
	}
	
	public static void Log (String message)
	{
		if (showLog)
			Log.d(TAG, message);
	}
	
	public static void LogError (String message)
	{
		if (showLog)
			Log.e(TAG, message);
	}
	
	/**
	 * Casts the cached context, so it relies on the Unity activity being an instance of this
	 * class.
	 */
	public static Activity GetCurrentActivity ()
	{
		return (Activity) GetContext();
	}
	
	/** Private statics **/
	
	private static Context GetContext ()
	{
		// Lazy lookup: the first call that finds UnityPlayer.currentActivity caches it. While none
		// exists, each call logs an error and returns null without caching anything.
		if (context == null)
		{
			if (UnityPlayer.currentActivity == null)
			{
				Activity.LogError("There is no active Activity!");
				
				return null;
			}
			
			context = UnityPlayer.currentActivity;
		}
		
		return context;
	}
	
	/* --------------------------------------- Alert ---------------------------------------*/
	
	public void ShowAlertView (
			String title,
			String message,
			String additionalButtons[],
			String delegateMethodName
		)
	{
		// Delegates entirely to Alert, which uses UnityPlayer.currentActivity rather than this
		// instance.
		Alert.ShowAlertView(title, message, additionalButtons, delegateMethodName);
	}
    
	/* --------------------------------------- Notification ---------------------------------------*/

    /**
     * Notification remote token
     * @param senderID
     * @param delegateMethodName
     */
	public void GetNotificationToken (String senderID, String delegateMethodName)
	{	
		Log("(GCM) GetNotificationToken.");
		
		// Registration is asynchronous; GCM reports the result to delegateMethodName through
		// SendToUnity.
		GCM.RegisterGCM(GetContext(), UnityPlayer.currentActivity, senderID, delegateMethodName);
	}
	
	/* --------------------------------------- G+ ---------------------------------------*/
	
	/** Connect to google **/
	public void ConnectGoogle (boolean gameServices, String functionCall)
{
		// Unavailability is reported to Unity with a leading "0", and is the only answer.
		if (!CheckPlayServices())
{
			
			Log("(G+) Google Play Services is Unavailable");
			//Unity
			SendToUnity(functionCall, "0Google Play Services is Unavailable");
			return;
        }
		
		// Builds the client only on the first call; later calls keep the existing client, so the
		// gameServices choice from the first call stays in effect.
		InitializeGoogleApiClient(gameServices);
		// Stored before the connection check, so whichever callback finishes this attempt
		// (onConnected, onConnectionFailed, onActivityResult) answers this call.
		m_googleConnectFunctionCall = functionCall;
		
		Log("(G+) ConnectGoogle " + mGoogleApiClient.isConnected());
		
		// Already connected: answers at once with "1" plus the email. While a connection is in
		// progress, nothing is sent here and the pending attempt's callbacks reply.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
		      // already connected
		  GoogleConnectedEvent();
		} else if (!mGoogleApiClient.isConnecting())
{
			// The sign-in screen runs before the client connects; handleSignInResult calls
			// connect() only after a successful sign-in.
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			// onActivityResult will be called with CONNECT_GOOGLE_REQUEST_CODE.
			GetCurrentActivity().startActivityForResult(signInIntent, CONNECT_GOOGLE_REQUEST_CODE);
		}
	}
	
	/** Disconnect from Google **/
	public void DisconnectGoogle ()
{
		Log("(G+) DisconnectGoogle: " + (mGoogleApiClient != null && mGoogleApiClient.isConnected()));
		
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
{
			// Account data is cleared before signing out, so GetAuthorizationToken reports "0"
			// after a disconnect.
			mEmail = null;
	        mId = null;
	        mIdToken = null;
	        
	        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
	        mGoogleApiClient.disconnect();
		}
	}
	
	/** Get Auth token **/
	public void GetAuthorizationToken (String functionCall)
{
		m_getTokenFunctionCall = functionCall;
		
		// On success the value sent is the signed-in email prefixed with "1", not an OAuth token.
		// With no email, or no connected client, Unity gets just "0".
		if (mEmail != null && mGoogleApiClient != null && mGoogleApiClient.isConnected())
{
			LogError("(Token) succes AuthTokenResponse: " + mEmail);
			SendToUnity(m_getTokenFunctionCall, "1" + mEmail);
		}
		else
		{
			GetTokenFail();
		}
	}
	
	private void GetTokenFail ()
{
		SendToUnity( m_getTokenFunctionCall, "0");
	}
	
	/** Achievements **/
	public void UnlockAchievement (String achievementID)
	{
		// This call and every achievement and leaderboard call below are silently skipped when the
		// client is missing or not connected; no result reaches Unity.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			Games.Achievements.unlock(mGoogleApiClient, achievementID);
	}

    public void IncrementAchievement (String achievementID, int value)
{
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            Games.Achievements.increment(mGoogleApiClient, achievementID, value);
    }

    public void SetAchievementStep (String achievementID, int value)
{
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            Games.Achievements.setSteps(mGoogleApiClient, achievementID, value);
    }

    public void ShowAchievements ()
{
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            // The request code only tags the returned screen; onActivityResult acts on
            // CONNECT_GOOGLE_REQUEST_CODE alone.
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),REQUEST_ACHIEVEMENTS);
        }
    }
	
	/** Leaderboards **/
	public void SetLeaderboard (String leaderboardID, long value)
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardID, value);
	}

    public void ShowLeaderboard (String leaderboardID)
{
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID), REQUEST_LEADERBOARD);
        }
    }
	
	private boolean CheckPlayServices ()
{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		// A user-recoverable problem shows the Play Services system dialog; any other problem
		// finishes the activity. In both cases it returns false, so ConnectGoogle stops and
		// reports "0".
		if (resultCode != ConnectionResult.SUCCESS)
{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				LogError("This device is not supported.");
				// finish() closes this activity, which hosts the Unity player itself.
				finish();
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
     * Initialize Google API client.
     */
    void InitializeGoogleApiClient(boolean gameServices)
{
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		mGSO = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        
        
        // mGSO is rebuilt on every call, but only the first client creation uses it.
        if (mGoogleApiClient == null)
        {
            // Need to create the API client.
        	if (gameServices)
        	{
        		// The game-services branch also adds the Games API, which the achievement and
        		// leaderboard calls need; the other branch adds only the games scope.
        		mGoogleApiClient = new GoogleApiClient.Builder(this)
                				.addConnectionCallbacks(this)
                				.addOnConnectionFailedListener(this)
                				.addApi(Auth.GOOGLE_SIGN_IN_API, mGSO)
                				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
                				.build();
        	}
        	else
        	{
                // Build a GoogleApiClient with access to the Google Sign-In API and the
                // options specified by mGSO.
        		mGoogleApiClient = new GoogleApiClient.Builder(this)
        					.addConnectionCallbacks(this)
        					.addOnConnectionFailedListener(this)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, mGSO)
                            .addScope(Games.SCOPE_GAMES)
                            .build();
        	}
        }
    }

	@Override
	public void onConnectionSuspended(int cause)
{
		Log("(G+) GoogleApiClient connection suspended");
		retryConnecting();
	}
	
    private void retryConnecting()
{
    	Log("(G+) retry Connecting");
    	
        // Skips the call while a connection attempt is already running, so repeated suspensions do
        // not stack connect requests.
        if (!mGoogleApiClient.isConnecting())
        	mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }
	
	@Override
	public void onConnectionFailed (ConnectionResult result)
{
		Log("(G+) GoogleApiClient connection failed: " + result.hasResolution());
		
		if (result.hasResolution())
		{
			// The flag stops a second resolution screen from opening while one is in progress;
			// onActivityResult clears it when the screen returns.
			if (!m_GoogleConnectIntentInProgress)
			{
				try
				{
					m_GoogleConnectIntentInProgress = true;
					
					// The screen's result returns to onActivityResult under the same request code
					// used for sign-in.
					result.startResolutionForResult(this, CONNECT_GOOGLE_REQUEST_CODE);
				}
                catch (IntentSender.SendIntentException e)
                {
                	m_GoogleConnectIntentInProgress = false;
                    //The intent was canceled before it was sent.  Return to the default
                    //state and attempt to connect to get an updated ConnectionResult.
                	mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                	
                	LogError("onConnectionFailed: " + e);
                	
                    // Unity gets "0" followed by the exception text, even though a reconnect has
                    // just been started.
                    SendToUnity( m_googleConnectFunctionCall, "0" + e );
                }
			}
		}
		else
		{
			LogError("(G+) onConnectionFailed result.hasResolution() == false: " + result);
			SendToUnity( m_googleConnectFunctionCall, "0 onConnectionFailed result.hasResolution() == false:");
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
{
		Log("(G+) GoogleApiClient connected");
		GoogleConnectedEvent();
	}
    
    private void GoogleConnectedEvent ()
{
    	Log("(G+) GoogleConnected: " + GetUserID() + " | " + mGoogleApiClient.isConnected());
    	// Sends "1" plus the email from GetUserID; if no email is stored, string concatenation
    	// yields "1null".
    	SendToUnity( m_googleConnectFunctionCall, "1" + GetUserID() );
    }
    
    private String GetUserID ()
{
    	// Returns the stored email, not the account ID, and only while the client is connected.
    	String id = null;
    	
    	Log("GetUserID " + mGoogleApiClient.isConnected());
    	
    	if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
    	{
    		id = mEmail;
    	}
    	
    	return id;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
 	   super.onCreate(savedInstanceState);
 	   
 	   // Lifecycle callbacks arrive for every activity in the application; setObservedActivity
 	   // narrows the observer to this instance.
 	   getApplication().registerActivityLifecycleCallbacks(stateObserver);
 	   ActivityStateObserver.setObservedActivity(this);
    }
	
	@Override
	protected void onStop()
{
		// Disconnects each time the activity stops but keeps the static client, so a later
		// ConnectGoogle finds it unconnected and opens the sign-in screen again.
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
{
 	   getApplication().unregisterActivityLifecycleCallbacks(stateObserver);
 	   super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CONNECT_GOOGLE_REQUEST_CODE)
        {
            // Cleared first, so a later connection failure can open a resolution screen again.
            m_GoogleConnectIntentInProgress = false;
            // Both the sign-in screen and a resolution screen return here, and in either case the
            // data is read as a sign-in result.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A screen that closes without result data gives no sign-in result.
            if (result == null)
                SendToUnity( m_googleConnectFunctionCall, "0 no sign-in result: " + resultCode);
            else
                handleSignInResult(result);
        }
    }
    
    private void handleSignInResult(GoogleSignInResult result)
    {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        
        if (result.isSuccess())
        {
            // Signed in successfully, store the account data and connect the client.
        	GoogleSignInAccount acct = result.getSignInAccount();
        	
            // The email is available because mGSO calls requestEmail; Unity later receives it as
            // both the user ID and the token value.
            mEmail = acct.getEmail();
            mId = acct.getId();
            mIdToken = acct.getIdToken();
            
            Log.i(TAG, "onConnected: id=" + acct.getId() + " email=" + mEmail);

            // A successful connect leads to onConnected, which reports "1" plus the email to
            // Unity.
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else
            {
            // Sign-in failed, report the status to Unity.
            	SendToUnity( m_googleConnectFunctionCall, "0" + result.getStatus());
            }
    }

/**
 * Sets up an alarm for a future time (given in seconds from now).
* @param title
* @param message
* @param id
* @param icon
* @param secondsInterval
* @param sound
*/
public void ScheduleNotification(String title, String message, final String id, String icon, long secondsInterval, String sound)
{
   Log("About to schedule message: " + message);
   // Forces the observer's visible flag on, whatever the lifecycle state; the next pause or stop
   // clears it again.
   stateObserver.setAsVisible();

// Create an Intent for the receiver, with an appropriate title and message
   Intent notifIntent = GetBareNotificationIntent(id)
   .putExtra("Title", title)
   .putExtra("Message", message)
   .putExtra("Icon", icon)
   .putExtra("Sound", sound);

// Now, schedule that alarm in the future
   PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
   AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

   // Seconds are converted to milliseconds and added to the current wall-clock time; for example,
   // 3600 gives an alarm one hour from now. An RTC alarm does not wake a sleeping device, so
   // delivery waits until the device is awake.
   long alarmTime = System.currentTimeMillis() + 1000L*secondsInterval;
   am.set(AlarmManager.RTC, alarmTime, pendingIntent); // RTC -> uses a wall-clock time value for the alarmTime
	Log( "Scheduled: " + notifIntent );
}

/**
* Cancels an AlarmManager alarm for the given id.
* @param id
*/
public void CancelNotification(String id)
{
   Log( "About to cancel: " + id );

   AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

   // The bare intent has the same component, action and data URI as the scheduled one, so the
   // system finds the existing PendingIntent. Extras do not take part in intent matching, so they
   // can be left out here.
   PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, GetBareNotificationIntent(id), PendingIntent.FLAG_UPDATE_CURRENT);
   am.cancel(pendingIntent);
}

private Intent GetBareNotificationIntent(String id)
{
	// The id becomes the intent's data URI, which makes each id a separate alarm. Scheduling the
	// same id again replaces the earlier alarm, and FLAG_UPDATE_CURRENT replaces its extras.
	return new Intent(context, NotificationBroadcastReceiver.class)
		.setAction(NotificationIntentService.EDIP_NOTIFICATION_MESSAGE)
		.setData(Uri.parse(id));
	}
}
