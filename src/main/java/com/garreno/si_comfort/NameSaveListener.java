package com.garreno.si_comfort;

import android.content.DialogInterface;
import android.widget.EditText;

import command.DeviceCommands;

import com.garreno.si_comfort.backend.Device;

/**
 * Saves the name for an external device
 * Listens to save button in an alert dialog,
 * retrieves the chosen name and sends an add operation
 * to the current device
 */
class NameSaveListener implements DialogInterface.OnClickListener {

	final DeviceRowClickListener listener;
	final EditText text;

	NameSaveListener(DeviceRowClickListener listener, EditText editText) {
		this.listener = listener;
		text = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The saved name is sent in both modes, and an empty name is sent unchanged. In saved mode
		// the screen then closes, and the previous list refreshes in its onResume.
		Device device = listener.adapter.get(listener.holder.getAdapterPosition());
		String name = text.getText().toString();

		// send command to save the device with the new name
		listener.adapter.activity.backend.sendJson(listener.adapter.activity
				.device, DeviceCommands.addExternalDevice(device.getSerial(), name).payload);

		// in saved devices mode, request the device parameters and
		// return to the previous list immediately
		if(listener.adapter.activity.savedMode) {
			listener.adapter.activity.backend.sendCommand(listener.adapter.activity.device,
					"getDeviceParams");
			listener.adapter.activity.finish();
		}
	}

}
