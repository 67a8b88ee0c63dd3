package com.talvorio.SDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): plays the host's part. Android (Robolectric) launches the activity from the
 * manifest on a device that has what a phone has, then the game's scripts call the plug-in. Each
 * answer that reaches Unity is printed by the UnityPlayer stand-in. The test command skips this
 * class; run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run () throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7d4e6a08");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		System.out.println("SetSDK returned " + Activity.SetSDK("AndroidListener", true));

		activity.GetNotificationToken("123456789012", "OnNotificationToken");
		for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++)
			Thread.sleep(10);

		activity.ShowAlertView("Welcome", "Play now?", new String[] { "Yes", "Later" }, "OnAlertButton");
		// The player presses "Later".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		activity.ScheduleNotification("Daily reward", "Your reward is waiting", "daily", "", 3600, "");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		System.out.println("Alarm set for " + shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() + " ms: "
				+ shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent());
	}
}
