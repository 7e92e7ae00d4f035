/*
 * Shows a title and message taken from the intent extras in a dialog, and finishes when OK is
 * pressed. If either value is missing, the activity finishes at once without showing anything.
 */
package com.garreno.si_comfort;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class PushDialogActivity extends DrawerActivity {

	/**
	 * The extra names are read from these static fields, so they must be assigned before the
	 * activity is launched.
	 */
	public static String titleKey = null;
	public static String messageKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = null;
		String message = null;
		if(getIntent().getExtras() != null) {
			title = getIntent().getStringExtra(titleKey);
			message = getIntent().getStringExtra(messageKey);
		}
		if(title == null || message == null) {
			finish();
		} else {
			new AlertDialog.Builder(this, R.style.BasicDialog)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}
	}
}
