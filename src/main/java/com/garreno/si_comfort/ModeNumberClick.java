/*
 * Negative-button handler for the mode dialog. It stores position minus one as text in
 * selectedMode and schedules the fragment's delayed action without sending anything. From position
 * 1 this stores "0".
 */
package com.garreno.si_comfort;

import android.content.DialogInterface;

class ModeNumberClick implements DialogInterface.OnClickListener {
    final int position;

    final ModeSpinnerListener owner;

    ModeNumberClick(ModeSpinnerListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        ModeSpinnerListener msl = this.owner;
        msl.selectedMode = String.valueOf(this.position - 1);
        msl.fragment.scheduleDelayedAction();
    }
}
