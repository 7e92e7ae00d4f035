/*
 * Sends a clock value to the device settings fragment, and first asks the user when the device
 * needs confirmation. In that case it shows a dialog, and the OK button (ConfirmTimeClick) does
 * the send. Otherwise it calls sendClock directly.
 */
package com.garreno.si_comfort;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

class ConfirmTimeRunnable implements Runnable {
    final Calendar calendar;

    final DeviceSettingsFragment fragment;

    ConfirmTimeRunnable(DeviceSettingsFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void run() {
        DeviceSettingsFragment dsf = this.fragment;
        if (dsf.device.needsConfirmation()) {
            new AlertDialog.Builder(dsf.listener.getHostContext(), R.style.AppAlertDialogStyle)
                    .setTitle(R.string.userInfoConfirm_ueb)
                    .setMessage(R.string.userInfoConfirm_txt)
                    .setPositiveButton(android.R.string.ok, new ConfirmTimeClick(this))
                    .show();
            // Without this return the clock would be sent right away, before the user had
            // confirmed.
            return;
        }
        dsf.sendClock(this.calendar);
    }
}
