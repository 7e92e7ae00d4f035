package com.garreno.si_comfort;

import android.content.DialogInterface;
import android.content.Intent;

class StopServiceListener implements DialogInterface.OnClickListener {

    final ShowStopDialogListener dialogListener;

    StopServiceListener(ShowStopDialogListener l) {
        dialogListener = l;
    }

    /**
     * Region monitoring stops before the stop broadcast is sent, listening stops after it, and
     * then the holder's row is redrawn.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialogListener.adapter.getApp().stopRegionMonitoring();
        final Intent stopAction = new Intent("com.garreno.si_comfort.keyless.action.stopservice");

        dialogListener.adapter.getAppContext().sendBroadcast(stopAction);

        dialogListener.adapter.getApp().stopListening();
        dialogListener.adapter.notifyItemChanged(dialogListener.holder.getAbsoluteAdapterPosition());
    }

}
