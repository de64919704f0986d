/*
 * AlertDialog builder that always applies the app's AlertDialogTheme; the second constructor also
 * records the activity and an autoClose flag.
 */
package ru.norrevel.shopper.impl;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import ru.norrevel.shopper.R;

public class AppAlertDialogBuilder extends AlertDialog.Builder {
	private Activity activity;
    public boolean autoClose = true;
	
	/**
	 * Leaves autoClose true and activity null, and makes the dialog cancelable.
	 */
	public AppAlertDialogBuilder(Activity currentActivity)
	{
		super(currentActivity, R.style.AlertDialogTheme);
        setCancelable(true);
	}

    public AppAlertDialogBuilder(Activity currentActivity, boolean autoCloseDialog)
    {
        super(currentActivity, R.style.AlertDialogTheme);
        activity = currentActivity;
        autoClose = autoCloseDialog;
    }

}
