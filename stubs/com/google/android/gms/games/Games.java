/*
 * Stand-in for Google Play Games' Games entry point. The game's server is not here: Achievements
 * and Leaderboards keep in memory, as that server would, each achievement's state and each
 * leaderboard's best score, and give the intents of the screens that show them.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games
{
	public static final Api<Void> API = new Api<Void>();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final class Achievements
	{
		public static final Set<String> unlocked = new HashSet<String>();
		public static final Map<String, Integer> steps = new HashMap<String, Integer>();

		public static void unlock (GoogleApiClient client, String id)
		{
			unlocked.add(id);
		}

		public static void increment (GoogleApiClient client, String id, int numSteps)
		{
			steps.put(id, steps.getOrDefault(id, 0) + numSteps);
		}

		/** Progress never goes back: fewer steps than already made change nothing. */
		public static void setSteps (GoogleApiClient client, String id, int numSteps)
		{
			steps.put(id, Math.max(steps.getOrDefault(id, 0), numSteps));
		}

		public static Intent getAchievementsIntent (GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
		}
	}

	public static final class Leaderboards
	{
		public static final Map<String, Long> bestScores = new HashMap<String, Long>();

		public static void submitScore (GoogleApiClient client, String leaderboardId, long score)
		{
			bestScores.put(leaderboardId, Math.max(bestScores.getOrDefault(leaderboardId, Long.MIN_VALUE), score));
		}

		public static Intent getLeaderboardIntent (GoogleApiClient client, String leaderboardId)
		{
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE)
					.putExtra("leaderboardId", leaderboardId);
		}
	}
}
