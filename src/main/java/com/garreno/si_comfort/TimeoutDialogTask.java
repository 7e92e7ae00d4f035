package com.garreno.si_comfort;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

/**
 * Runnable for the UI thread that shows the session-timeout dialog. OK opens the intent passed in.
 */
class TimeoutDialogTask implements Runnable {
    final DrawerActivity activity;
    final Intent intent;

    TimeoutDialogTask(DrawerActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        (new AlertDialog.Builder(activity, R.style.AlertDialogStyle))
                .t(activity.getString(R.string.sessionTimeoutHeader))
                .h(activity.getString(R.string.sessionTimeoutMessage))
                .o(R.string.ok, new TimeoutDialogOkListener(this))
                .v();
    }
}
