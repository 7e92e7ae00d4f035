/*
 * Positive-button handler for the mode dialog. It sets selectedMode to "OUT", sends it under the
 * "fanmode" key only while the device is connected, and always schedules the fragment's delayed
 * action afterwards.
 */
package com.garreno.si_comfort;

import android.content.DialogInterface;

import command.DeviceCommands;

class ModeOutClick implements DialogInterface.OnClickListener {
    final ModeSpinnerListener owner;

    ModeOutClick(ModeSpinnerListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        ModeSpinnerListener msl = this.owner;
        msl.selectedMode = "OUT";
        if (msl.fragment.device.getConnection().connected) {
            msl.fragment.client.sendJson(msl.fragment.device, DeviceCommands.paramCommand("setDeviceParams", "fanmode", msl.selectedMode).payload);
        }
        msl.fragment.scheduleDelayedAction();
    }
}
