/*
 * Runnable that shows the server-occupied alert on the given activity;
 * DrawerActivity.handleDeviceEvent runs it on the UI thread.
 */
package com.garreno.si_comfort;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

class OccupiedDialogTask implements Runnable {
    final DrawerActivity activity;
    final Intent intent;

    OccupiedDialogTask(DrawerActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * The single OK button closes the dialog and starts the stored intent through
     * OccupiedDialogOkListener.
     */
    @Override
    public void run() {
        (new AlertDialog.Builder(activity, R.style.AppAlertDialogStyle))
                .setTitle(activity.getString(R.string.serverOccupiedHeader))
                .setMessage(activity.getString(R.string.serverOccupiedMessage))
                .setPositiveButton(R.string.ok, new OccupiedDialogOkListener(this))
                .show();
    }
}
