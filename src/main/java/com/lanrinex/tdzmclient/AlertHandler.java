/*
 * Builds and shows an alert dialog on the given activity, with one positive button and an optional
 * negative button.
 */
package com.lanrinex.tdzmclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

public class AlertHandler {
	public static void showAlertDialog(Activity activity, String title, String message, String positiveText, 
			String negativeText, DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnClickListener negativeClickListener) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		// The dialog cannot be dismissed with the back key, so the user must press a button.
		dlg.setCancelable(false);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setPositiveButton(positiveText, positiveClickListener);
		// Adds the negative button only when its text is non-empty and a listener is given.
		if(!TextUtils.isEmpty(negativeText) && negativeClickListener != null)
		dlg.setNegativeButton(negativeText, negativeClickListener);
		dlg.show();
	}
}
