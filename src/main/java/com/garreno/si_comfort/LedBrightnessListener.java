/*
 * Sends the position of the LED brightness spinner to the device as "ledbrightness", through the
 * activity's backend and sub-device.
 */
package com.garreno.si_comfort;

import android.view.View;
import android.widget.AdapterView;

import command.DeviceCommands;
import command.DeviceStateCodec;

// LED Callback
class LedBrightnessListener implements AdapterView.OnItemSelectedListener {
	final AcsAeromatVTUpgradeDetailActivity activity;
	
	LedBrightnessListener(AcsAeromatVTUpgradeDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The item position is the value sent, the same index that refreshUi reads back with
		// setSelection.
		activity.backend.sendJson(activity.deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", activity.device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(activity.device.getDeviceType(), "ledbrightness", position))
				.payload);
	}
	
	// Don't delete
	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
}
