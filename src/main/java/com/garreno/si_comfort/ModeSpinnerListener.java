/*
 * Maps a mode spinner selection to a setDeviceParams command under the "fanmode" key, sent through
 * the fragment's client. For device types 5, 8 and 14 the OUT choice is handed to a dialog, and
 * ModeOutClick or ModeNumberClick completes it. All other positions send while connected, then
 * call scheduleDelayedAction.
 */
package com.garreno.si_comfort;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import command.DeviceCommands;

class ModeSpinnerListener implements AdapterView.OnItemSelectedListener {

    /**
     * Survives between selections and is resent for positions without a case; it starts as "".
     */
    String selectedMode = "";

    final DeviceSettingsFragment fragment;

    ModeSpinnerListener(DeviceSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        // tapCount is only compared here; FanModeSpinnerListener is the code shown that writes it.
        if (this.fragment.tapCount == position) {
            return;
        }

        final DeviceSettingsFragment fdsf = this.fragment;
        // position is zero-based: 0 IN, 1 OUT (via dialog on 5, 8, 14), 2 IN_OUT, 3 IN_OUT_WRG, 4 AUTO, 5 OFF,
        // 6 NORMAL. Other positions resend the previous selectedMode.
        switch (position + 1) {
            case 1:
                this.selectedMode = "IN";
                break;

            case 2:
                // On variants other than 5, 8 and 14, position 1 sends OUT directly without the
                // dialog.
                if (!(fdsf.device.getDeviceType() == 5 || fdsf.device.getDeviceType() == 8 || fdsf.device.getDeviceType() == 14)) {
                    this.selectedMode = "OUT";
                    break;
                }

                new AlertDialog.Builder(fragment.getContext(), R.style.AppAlertDialogStyle)
                        .setTitle(R.string.reverse_outdoor_sensor)
                        .setMessage(R.string.sensor_swap_note)
                        .setPositiveButton(R.string.yes, new ModeOutClick(this))
                        .setNegativeButton(R.string.no, new ModeNumberClick(this, position))
                        .show();
                // Leaves the send and scheduling below to the dialog buttons.
                return;

            case 3:
                this.selectedMode = "IN_OUT";
                break;

            case 4:
                this.selectedMode = "IN_OUT_WRG";
                break;

            case 5:
                this.selectedMode = "AUTO";
                break;

            case 6:
                this.selectedMode = "OFF";
                break;

            case 7:
                this.selectedMode = "NORMAL";
                break;
        }
        // Skipped while disconnected, though scheduleDelayedAction still runs; the key is
        // "fanmode", the same as in FanModeSpinnerListener.
        if (this.fragment.device.getConnection().connected) {
            fdsf.client.sendJson(fdsf.device, DeviceCommands.paramCommand("setDeviceParams", "fanmode", this.selectedMode).payload);
        }
        fdsf.scheduleDelayedAction();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
