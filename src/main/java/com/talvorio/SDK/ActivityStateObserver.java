/*
 * Tracks whether one registered activity is in the foreground by listening to application-wide
 * lifecycle callbacks and ignoring all other activities. The flag is static, so code can read it
 * through isActivityVisible without holding the observer. Created, started and resumed events set
 * the flag; paused, stopped, save-state and destroyed events clear it.
 */
package com.talvorio.SDK;

import android.app.Application;
import android.os.Bundle;

public class ActivityStateObserver implements Application.ActivityLifecycleCallbacks {
  private static boolean   activityVisible = false;
  private static android.app.Activity observedActivity;

  public static boolean isActivityVisible() {
      return activityVisible;
  }

  public static void setObservedActivity(android.app.Activity activity) {
      ActivityStateObserver.observedActivity = activity;
  }

  @Override
  public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
      // Identity comparison, so only the exact instance passed to setObservedActivity counts.
      // Until that call, observedActivity is null and no event changes the flag.
      if (activity == observedActivity) {
          activityVisible = true;
      }
  }

  @Override
  public void onActivityStarted(android.app.Activity activity) {
      if (activity == observedActivity) {
          activityVisible = true;
      }
  }

  @Override
  public void onActivityResumed(android.app.Activity activity) {
      if (activity == observedActivity) {
          activityVisible = true;
      }
  }

  @Override
  public void onActivityPaused(android.app.Activity activity) {
      if (activity == observedActivity) {
          activityVisible = false;
      }
  }

  @Override
  public void onActivityStopped(android.app.Activity activity) {
      if (activity == observedActivity) {
          activityVisible = false;
      }
  }

  @Override
  public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
      if (activity == observedActivity) {
          activityVisible = false;
      }
  }

  @Override
  public void onActivityDestroyed(android.app.Activity activity) {
      if (activity == observedActivity) {
          activityVisible = false;
      }
  }

/**
 * Sets the flag directly, regardless of lifecycle; the next pause, stop, state save or destroy of
 * the observed activity clears it.
 */
public void setAsVisible() {
    activityVisible = true;
}
}
