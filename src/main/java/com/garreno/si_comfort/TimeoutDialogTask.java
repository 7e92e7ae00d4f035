/*
 * Runnable that shows the session-timeout alert on the given activity;
 * DrawerActivity.handleDeviceEvent runs it on the UI thread.
 */
package com.garreno.si_comfort;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

class TimeoutDialogTask implements Runnable {
    final DrawerActivity activity;
    final Intent intent;

    TimeoutDialogTask(DrawerActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * The single OK button closes the dialog and starts the stored intent through
     * TimeoutDialogOkListener.
     */
    @Override
    public void run() {
        (new AlertDialog.Builder(activity, R.style.AppAlertDialogStyle))
                .setTitle(activity.getString(R.string.sessionTimeoutHeader))
                .setMessage(activity.getString(R.string.sessionTimeoutMessage))
                .setPositiveButton(R.string.ok, new TimeoutDialogOkListener(this))
                .show();
    }
}
