/*
 * Sends the toggle function picked in the detail activity's spinner to the device as an encoded
 * togglefunct setting, then asks the activity to re-read the sub-device's details.
 */
package com.garreno.si_comfort;

import android.view.View;
import android.widget.AdapterView;

import command.DeviceCommands;
import command.DeviceStateCodec;

class ToggleSelectionListener implements AdapterView.OnItemSelectedListener {
    final AcsGeniusDetailActivity activity;

    ToggleSelectionListener(AcsGeniusDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The value sent is pos + 1, so the first entry (pos 0) sends 1.
        activity.backendService.sendJson(activity.deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                "deviceid", activity.device.getId(),
                "devicespecific", DeviceStateCodec.encodeSettings(activity.device.getDeviceType(), "togglefunct", pos + 1)
        ).payload);
        activity.refreshDeviceDetailsLater();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nop
    }
}
