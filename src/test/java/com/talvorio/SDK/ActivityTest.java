/*
 * Drives the plug-in's Activity through Robolectric as a Unity host would, and checks the answers
 * that UnityPlayer.messages collects as listener, method and payload triples. Each test starts
 * from launch, which clears the static state that the plug-in, the Play services classes and the
 * Games maps keep between tests, installs Play services, and builds a resumed activity. Sign-in is
 * played by answering the screen that ConnectGoogle opens. Alarms and pushes are followed through
 * their receivers into the started IntentService, whose posted notification is then inspected.
 */
package com.talvorio.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The plug-in's jobs, driven as Unity's scripts and Android drive them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	/**
	 * The account that connectGoogle picks; successful answers carry it after a leading "1".
	 */
	private static final String EMAIL = "player@example.com";

	private Application app;
	/**
	 * Kept so tests can pause and stop the activity, which puts the app in the background.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void launch () throws Exception
	{
		// The plug-in and the stand-ins keep static state across tests.
		UnityPlayer.messages.clear();
		// Field.set with a null target only works on static fields, so these two names must stay
		// static in Activity or launch throws.
		Activity.context = null;
		GCM.my_android_id = "";
		for (String name : new String[] { "mGoogleApiClient", "mEmail" })
		{
			Field field = Activity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Clears the static signed-in account, so GoogleApiClient.connect sees no account and asks
		// for sign-in.
		Auth.GoogleSignInApi.signOut(null);
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
		Games.Leaderboards.bestScores.clear();

		app = RuntimeEnvironment.getApplication();
		// Installed before the activity is built, because setup() runs onCreate, onStart and
		// onResume at once.
		setPlayServicesInstalled(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		// Later tests expect "GameListener" as the first element of every message.
		Activity.SetSDK("GameListener", true);
	}

	private void setPlayServicesInstalled (boolean installed)
	{
		if (installed)
		{
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(gms);
		}
		else
			shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
	}

	private String lastMessage ()
	{
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
	}

	/** Waits for the count-th message, which a background thread sends. */
	private String awaitMessage (int count) throws InterruptedException
	{
		// Polls at most 500 times 10 ms, about five seconds; the exact count is then asserted, so
		// a surplus message fails as well.
		for (int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++)
			Thread.sleep(10);
		assertEquals(count, UnityPlayer.messages.size());
		return lastMessage();
	}

	/** Plays the sign-in screen that ConnectGoogle opens: the player picks EMAIL, or cancels. */
	private void connectGoogle (boolean pickAccount)
	{
		activity.ConnectGoogle(true, "OnGoogle");
		// The next started activity must be the sign-in screen; an earlier unconsumed screen would
		// fail this check.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Activity.CONNECT_GOOGLE_REQUEST_CODE, screen.requestCode);
		// With an email extra, getSignInResultFromIntent signs the account in; an empty intent
		// yields the cancelled status 12501.
		shadowOf(activity).receiveResult(screen.intent, pickAccount ? android.app.Activity.RESULT_OK
				: android.app.Activity.RESULT_CANCELED, pickAccount ? new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, EMAIL) : new Intent());
	}

	/** Runs the service that a receiver started and returns the notification it posted, or null. */
	private <T extends IntentService> Notification runStartedService (Class<T> serviceClass)
	{
		// Idling the main looper delivers the pending broadcast, so the wakeful receiver starts
		// its service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), started.getComponent().getClassName());
		T service = Robolectric.buildIntentService(serviceClass, started).create().handleIntent().get();
		// Only notification id 0 is inspected; null means nothing was posted under that id.
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private int defaultSmallIcon ()
	{
		// getIdentifier gives 0 when the drawable does not exist, which is why the notification
		// tests first assert it is non-zero.
		return app.getResources().getIdentifier("default_small", "drawable", app.getPackageName());
	}

	private ShadowAlarmManager alarms ()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void setSdkNamesTheListenerAndReturnsTheActivity ()
	{
		// The second argument is false here, against true in launch; the test checks only the
		// listener name.
		assertSame(activity, Activity.SetSDK("OtherListener", false));
		activity.GetAuthorizationToken("OnToken");
		// Not connected, so the token answer is "0".
		assertArrayEquals(new String[] { "OtherListener", "OnToken", "0" }, UnityPlayer.messages.get(0));
	}

	@Test
	public void alertSendsThePressedButtonsIndex ()
	{
		activity.ShowAlertView("Title", "Message", new String[] { "Yes", "No", "Later" }, "OnAlert");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		// A second alert opens while the first is still up: the first keeps its own callback.
		activity.ShowAlertView("Other", "Second", new String[] { "Ok" }, "OnOther");
		// Buttons Yes, No and Later fill positive, negative and neutral, so neutral reports index
		// 2.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The click's answer is posted, so the looper must run before messages is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { "GameListener", "OnAlert", "2" }, UnityPlayer.messages.get(0));
	}

	@Test
	public void tokenIsRegisteredInBackgroundThenAnsweredFromStore () throws Exception
	{
		activity.GetNotificationToken("1234", "OnPush");
		String first = awaitMessage(1);
		// The first six characters of the ANDROID_ID set in launch, then "#DEV#" and the sender
		// id, lead the expected token.
		assertTrue(first, first.matches("012345#DEV#1234:.+"));

		activity.GetNotificationToken("1234", "OnPush");
		// No wait here: the stored token must arrive at once, as message 2.
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals(first, lastMessage());
	}

	@Test
	public void storedTokenIsDroppedWhenVersionCodeChanges () throws Exception
	{
		activity.GetNotificationToken("1234", "OnPush");
		String first = awaitMessage(1);

		PackageInfo updated = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// Raising versionCode makes Activity register again; register appends a random UUID, so
		// the new token cannot equal the first.
		updated.versionCode = 2;
		shadowOf(app.getPackageManager()).installPackage(updated);
		activity.GetNotificationToken("1234", "OnPush");
		assertNotEquals(first, awaitMessage(2));
	}

	@Test
	public void tokenIsNullWithoutPlayServicesOrWhenRegistrationFails () throws Exception
	{
		setPlayServicesInstalled(false);
		activity.GetNotificationToken("1234", "OnPush");
		assertNull(awaitMessage(1));

		setPlayServicesInstalled(true);
		// A sender id of one space trims to empty, so register throws IOException and the answer
		// is null.
		activity.GetNotificationToken(" ", "OnPush");
		assertNull(awaitMessage(2));
	}

	@Test
	public void signInConnectsAndAnswersEmailThenAtOnce ()
	{
		connectGoogle(true);
		assertArrayEquals(new String[] { "GameListener", "OnGoogle", "1" + EMAIL }, UnityPlayer.messages.get(0));

		activity.ConnectGoogle(true, "OnGoogleAgain");
		// Already connected, so no second sign-in screen opens.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertArrayEquals(new String[] { "GameListener", "OnGoogleAgain", "1" + EMAIL }, UnityPlayer.messages.get(1));
	}

	@Test
	public void missingPlayServicesGivesOneAnswerAndNoSignIn ()
	{
		setPlayServicesInstalled(false);
		activity.ConnectGoogle(true, "OnGoogle");
		assertEquals(1, UnityPlayer.messages.size());
		// The failure answer starts with "0" and holds a readable reason.
		assertEquals("0Google Play Services is Unavailable", lastMessage());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancelledSignInAndFailedConnectionsAnswerZero ()
	{
		connectGoogle(false);
		assertTrue(lastMessage(), lastMessage().startsWith("0Status{statusCode=12501"));

		// Play services drop the connection after a sign-out: the retry opens the sign-in screen.
		connectGoogle(true);
		activity.DisconnectGoogle();
		// Simulates Play services dropping the connection; with the account signed out, the
		// retry's ConnectionResult carries the sign-in intent as its resolution.
		activity.onConnectionSuspended(1);
		IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Activity.CONNECT_GOOGLE_REQUEST_CODE, resolution.requestCode);
		// The resolution screen closes without result data.
		shadowOf(activity).receiveResult(resolution.intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(lastMessage(), lastMessage().startsWith("0"));

		// Without Play services the failure has no resolution.
		setPlayServicesInstalled(false);
		activity.onConnectionSuspended(1);
		// Without Play services the ConnectionResult is built with no resolution intent.
		assertEquals("0 onConnectionFailed result.hasResolution() == false:", lastMessage());
	}

	@Test
	public void authorizationTokenIsEmailOnlyWhileConnected ()
	{
		activity.GetAuthorizationToken("OnToken");
		assertEquals("0", lastMessage());
		connectGoogle(true);
		activity.GetAuthorizationToken("OnToken");
		assertEquals("1" + EMAIL, lastMessage());
	}

	@Test
	public void disconnectAndStopSignOut ()
	{
		// Before any ConnectGoogle there is nothing to sign out.
		activity.DisconnectGoogle();
		connectGoogle(true);
		activity.DisconnectGoogle();
		assertNull(Auth.GoogleSignInApi.account);
		activity.GetAuthorizationToken("OnToken");
		assertEquals("0", lastMessage());

		connectGoogle(true);
		// Pausing and stopping the activity ends the connection, so the token falls back to "0".
		controller.pause().stop();
		activity.GetAuthorizationToken("OnToken");
		assertEquals("0", lastMessage());
	}

	@Test
	public void achievementsReachPlayGamesOnlyWhileConnected ()
	{
		// Sent before connecting; the final set holds only "first", so this one never reached
		// Games.Achievements.
		activity.UnlockAchievement("early");
		connectGoogle(true);
		activity.UnlockAchievement("first");
		activity.IncrementAchievement("collector", 2);
		// Increments add up: 2 + 3 gives 5 steps for "collector".
		activity.IncrementAchievement("collector", 3);
		// setSteps keeps the maximum, so max(0, 4) is 4.
		activity.SetAchievementStep("explorer", 4);
		activity.ShowAchievements();

		assertEquals(java.util.Collections.singleton("first"), Games.Achievements.unlocked);
		assertEquals(5, (int) Games.Achievements.steps.get("collector"));
		assertEquals(4, (int) Games.Achievements.steps.get("explorer"));
		assertEquals(Activity.REQUEST_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void leaderboardGetsTheScoreAndOpensItsScreen ()
	{
		connectGoogle(true);
		activity.SetLeaderboard("weekly", 1500);
		activity.ShowLeaderboard("weekly");

		// submitScore keeps max(Long.MIN_VALUE, 1500), which is 1500.
		assertEquals(1500L, (long) Games.Leaderboards.bestScores.get("weekly"));
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Activity.REQUEST_LEADERBOARD, screen.requestCode);
		assertEquals("weekly", screen.intent.getStringExtra("leaderboardId"));
	}

	@Test
	public void scheduledNotificationShowsInBackgroundWithDefaults () throws Exception
	{
		long now = System.currentTimeMillis();
		activity.ScheduleNotification("Reward", "Come back", "7", "", 60, "");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// 60 seconds gives a trigger at least 60000 ms after now; the 10 s ceiling allows for slow
		// test machines.
		assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() < now + 70000);

		// Notifications appear only in the background, so the activity is stopped before the alarm
		// fires.
		controller.pause().stop();
		alarm.operation.send();
		Notification notification = runStartedService(NotificationIntentService.class);

		assertEquals("Reward", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(defaultSmallIcon() != 0);
		assertEquals(defaultSmallIcon(), notification.getSmallIcon().getResId());
		// An empty sound name means the default sound, vibration and lights together.
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
		assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationShowsOnlyInBackgroundAndUnknownIconAndSoundFallBack () throws Exception
	{
		activity.ScheduleNotification("Reward", "Come back", "7", "default", 60, "fanfare");
		alarms().getNextScheduledAlarm().operation.send();
		// The activity is still in the foreground, so the service posts nothing.
		assertNull(runStartedService(NotificationIntentService.class));

		activity.ScheduleNotification("Reward", "Come back", "8", "trophy", 60, "fanfare");
		controller.pause().stop();
		alarms().getNextScheduledAlarm().operation.send();
		Notification notification = runStartedService(NotificationIntentService.class);
		// "fanfare" matches no sound resource, so defaults stay DEFAULT_ALL, and "trophy" falls
		// back to the default icon.
		assertEquals(Notification.DEFAULT_ALL, notification.defaults);
		assertEquals(defaultSmallIcon(), notification.getSmallIcon().getResId());
	}

	@Test
	public void cancelRemovesOnlyThatIdsAlarm ()
	{
		activity.ScheduleNotification("A", "first", "1", "", 60, "");
		activity.ScheduleNotification("B", "second", "2", "", 60, "");
		activity.CancelNotification("1");

		assertEquals(1, alarms().getScheduledAlarms().size());
		// Each alarm's intent carries the notification id as its data, which is how
		// CancelNotification("1") leaves only "2".
		assertEquals("2", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getDataString());
	}

	@Test
	public void pushMessageShowsItsNotificationAndSendErrorsOnlyLog ()
	{
		// A message_type of send_error is returned by getMessageType, and the service then posts
		// nothing.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error")
				.putExtra("Tittle", "Lost"));
		assertNull(runStartedService(GcmIntentService.class));

		// No message_type extra makes getMessageType answer "gcm", an ordinary message; "Tittle"
		// is the key the service reads for the title.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Tittle", "News")
				.putExtra("Message", "A new level").putExtra("Icon", ""));
		Notification notification = runStartedService(GcmIntentService.class);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new level", notification.extras.getString(Notification.EXTRA_TEXT));

		// An icon that the app has no drawable for falls back to the default one.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Tittle", "News")
				.putExtra("Message", "A new level").putExtra("Icon", "trophy"));
		assertEquals(defaultSmallIcon(), runStartedService(GcmIntentService.class).getSmallIcon().getResId());
	}
}
