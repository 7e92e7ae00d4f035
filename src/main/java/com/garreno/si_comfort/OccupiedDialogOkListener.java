/*
 * OK handler for the server-occupied dialog: it starts the intent held by its task from the task's
 * activity, returning to the device list.
 */
package com.garreno.si_comfort;

import android.content.DialogInterface;

class OccupiedDialogOkListener implements DialogInterface.OnClickListener {
    final OccupiedDialogTask task;

    OccupiedDialogOkListener(OccupiedDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.activity.startActivity(task.intent);
    }
}
