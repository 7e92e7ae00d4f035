/*
 * Dialog button handler that passes the calendar held by its ConfirmTimeRunnable to that
 * runnable's fragment through sendClock.
 */
package com.garreno.si_comfort;

import android.content.DialogInterface;

class ConfirmTimeClick implements DialogInterface.OnClickListener {
    final ConfirmTimeRunnable owner;

    ConfirmTimeClick(ConfirmTimeRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        ConfirmTimeRunnable ctr = this.owner;
        ctr.fragment.sendClock(ctr.calendar);
    }
}
