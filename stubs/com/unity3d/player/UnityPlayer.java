/*
 * Stand-in for the Unity engine's UnityPlayer, which loads this plug-in in a real game: it keeps
 * the current activity and delivers UnitySendMessage to the game, here by printing each message
 * and keeping it, in order, in messages, where the example and the tests read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each delivered message as { gameObject, method, message }. Background threads send too. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage (String gameObject, String method, String message)
	{
		System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
		messages.add(new String[] { gameObject, method, message });
	}
}
