package com.garreno.si_comfort;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.backend.Device;

/**
 * Listens to the click events on an item in
 * the {@link ExternalDevicesActivity}'s RecyclerView
 */
class DeviceRowClickListener implements View.OnClickListener {

	/**
	 * NameSaveListener does not use this field. It looks the device up again through the adapter
	 * and the holder.
	 */
	final Device device;
	final ExternalDevicesActivity.DeviceAdapter adapter;
	final ExternalDevicesActivity.DeviceAdapter.DeviceViewHolder holder;

	DeviceRowClickListener(ExternalDevicesActivity.DeviceAdapter adapter, Device device,
	                       ExternalDevicesActivity.DeviceAdapter.DeviceViewHolder holder) {
		this.adapter = adapter;
		this.device = device;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		// clicking rows is not possible in bridge mode
		if(adapter.activity.device.isBridge())
			return;


		View view = adapter.activity.getLayoutInflater().inflate(2131492963, null, false);

		// set UI info for the clicked device
		((ImageView) view.findViewById(R.id.icon)).setImageResource(device.getIconRes());
		((TextView) view.findViewById(R.id.name)).setText(device.getTypeName());
		((TextView) view.findViewById(R.id.serial)).setText(adapter.activity.getString(2131821826)
				+ ": " + device
				.getSerial());
		((TextView) view.findViewById(R.id.host)).setText(adapter.activity.getString(2131821825)
				+ ": " + device.getHost());

		// show an error message if the device has not been confirmed yet
		TextInputLayout inputName2 = view.findViewById(R.id.in_name2);
		// An unconfirmed device gets an error on the name field at once, before any input.
		if(!device.isConfirmed()) {
			inputName2.setError(adapter.activity.getString(2131821372));
		}

		EditText inputNameText = view.findViewById(R.id.name2);
		// The name field is pre-filled from device.getPassword().
		inputNameText.setText(device.getPassword());

		Dialog dialog = new AlertDialog.Builder(adapter.activity,
				2131886093)
				.setTitle(2131821376)
				.setView(view)
				.setNegativeButton(2131821274, null)
				.setPositiveButton(2131821296, new NameSaveListener(this, inputNameText)).create();


		// resize the dialog when the keyboard appears
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
				.SOFT_INPUT_ADJUST_RESIZE);

		dialog.show();
		// Focus is requested after show, once the dialog window exists. Because the dialog resizes
		// for the keyboard, the field stays visible.
		inputNameText.requestFocus();
	}
}
