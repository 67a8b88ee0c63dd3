/*
 * Shows a modal alert over the current Unity activity with up to three buttons and reports the
 * index of the pressed button to a named Unity method. The arguments are copied into static
 * fields, and a runnable builds the dialog on the UI thread, which Android requires for dialogs.
 */
package com.talvorio.SDK;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class Alert
{
	private static String f_title;
	private static String f_message;
	private static String f_delegateMethodName;
	private static String[] f_additionalButtons;
	
	public static void ShowAlertView (
			   String title,
			   String message,
			   String[] additionalButtons,
			   String delegateMethodName
			)
	{
		Activity.Log("(Alert) Show alert: " + message);
		
		// Without a current activity there is nothing to attach the dialog to, so the call returns
		// without notifying Unity.
		if (UnityPlayer.currentActivity == null)
		{
			Activity.LogError("(Alert) There is no active Activity!");
			return;
		}
		
		// These static fields hand the arguments to the runnable below, which reads them when it
		// runs on the UI thread rather than at the time of this call.
		f_title = title;
		f_message = message;
		f_delegateMethodName = delegateMethodName;
		f_additionalButtons = additionalButtons;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		        // Each dialog keeps the callback it was shown with, even after a later call.
		        final String delegateMethodName = f_delegateMethodName;

		        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
		        
		        builder.setTitle(f_title);
		        builder.setMessage(f_message);
		        
		        // Buttons map by position: entry 0 becomes the positive button and reports "0",
		        // entry 1 the negative button reporting "1", and entry 2 the neutral button
		        // reporting "2". Further entries are ignored, and an empty array gives a dialog
		        // with no buttons.
		        if (f_additionalButtons.length > 0) builder.setPositiveButton(f_additionalButtons[0], new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Activity.Log("(Alert) Clicked on alert button: " + Integer.toString(id));
	            	   
	            	   Activity.SendToUnity(delegateMethodName, Integer.toString(0));
	               }
	           });
		        
		        if (f_additionalButtons.length > 1) builder.setNegativeButton(f_additionalButtons[1], new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Activity.Log("(Alert) Clicked on alert button: " + Integer.toString(id));
	            	   
	            	   Activity.SendToUnity(delegateMethodName, Integer.toString(1));
	               }
	           });
		        
		        if (f_additionalButtons.length > 2) builder.setNeutralButton(f_additionalButtons[2], new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Activity.Log("(Alert) Clicked on alert button: " + Integer.toString(id));
	            	   
	            	   Activity.SendToUnity(delegateMethodName, Integer.toString(2));
	               }
	           });
		        
		        // Back presses and outside taps cannot dismiss the dialog, so when it has buttons,
		        // every close reports a choice to Unity.
		        builder.setCancelable(false);
		        builder.show();
		        
		        Activity.Log("(Alert) Alert is showed up!");
		    }
		});
	}
}
