/*
 * Shows and edits the settings of one ACS sub-device, reached through a parent device on either
 * the local or the cloud backend. onCreate picks the backend from the intent extras, finds the
 * sub-device, wires the widgets and fills them once from the cached device state. While the screen
 * is in the foreground, backend events drive the rest: a matching device-id event schedules a
 * details request, the resulting device event refreshes the widgets, and a protocol event opens
 * the protocol dialog. User changes become "setAcsDeviceDetails" JSON commands sent through the
 * same backend, and most of them are sent only when the device is local.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;
import command.DeviceStateCodec;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.R;

import java.util.Locale;

public class AcsAeromatVTUpgradeDetailActivity extends DrawerActivity implements DeviceManager.EventListener {
	
	/**
	 * Read once when the class loads; every percent label is formatted with this locale.
	 */
	final static Locale locale = Locale.getDefault();
	
	// Protocol type
	private int protocolType;
	
	// Protocol information
	private String protocolTitle;
	/**
	 * protocolTitle and protocolText are filled by onEvent for the current protocolType, then read
	 * by showProtocolDialog and by onProtocolSendConfirmed when the protocol is mailed.
	 */
	private String protocolText;
	
	// Whether device is editable (local)
	private boolean editable;

	// Application context
	private Context appContext;
	
	@Override
	public Context getContext() {
		return null;
	}
	
	// Backend
	DeviceManager backend;
	/**
	 * Parent device as the chosen backend holds it: every command is sent to it, and onEvent
	 * ignores events for any other device.
	 */
	Device deviceRef;
	/**
	 * Sub-device picked from deviceRef by the "device_id" extra; its id goes into each command as
	 * "deviceid" so the parent can route it.
	 */
	AcsDevice device;
	
	// Navigation Drawer menu
	private Menu navMenu;
	
	// Coordinator for showing the Snackbar
	private View coordinatorView;
	
	// SnackBar (floating message display)
	private Snackbar snackbar;
	
	/**
	 * Keeps at most one snackbar from this method on screen by dismissing the visible one before a
	 * new one is made; every caller in this class passes a null callback.
	 */
	public void showSnackbar(int textId, Snackbar.Callback callback)
	{
		if(snackbar != null && snackbar.isShown())
		{
			snackbar.removeCallback(callback);
			snackbar.dismiss();
		}
		
		snackbar = Snackbar.make(coordinatorView, textId, 0);
		snackbar.addCallback(callback);
		snackbar.show();
	}

	// Widget references
	
	private TextView nameView;
	private ImageView iconView;
	
	private View renameRow;
	
	private Spinner ledBrightnessSpinner;
	private Spinner ledTimeoutSpinner;
	
	private ProgSwitch lockPanelSwitch;
	private View lockPanelRow;
	
	private ProgSwitch preheatingSwitch;
	private View preheatingRow;
	
	private TextView volumeText;
	private SeekBar volumeBar;
	
	private Spinner bathSpinner;
	
	private ProgSwitch acousticSwitch;
	private View acousticRow;
	private ProgSwitch analogSwitch;
	private View analogRow;
	private ProgSwitch disabledSwitch;
	private View disabledRow;
	
	private View sensorWarmupRow;
	
	// Service function rows
	private View restartRow;
	private View defaultsRow;
	
	// Protocol access
	private View protocolRow;
	
	// Backend events
	@Override
	public void onEvent(Device device, String type, Object payload) {
		// Checks, if event is for device
		if(!deviceRef.equals(device)) return;
		
		// Lets the base activity handle the event
		super.handleDeviceEvent(type);

		// Handles the backend events
		switch(type)
		{
			// The payload is an int device id; only an id equal to this sub-device's id leads to a
			// fresh details request.
			case "acs_got_device_ids":
				if((int) payload == this.device.getId())
					scheduleDeviceRequest();
				break;
			// Called off the widget setup path as well, so the widgets are refreshed whenever the
			// backend reports new device data.
			case "acs_got_device":
				onDeviceLoaded();
				break;
			// Answer to the getProtocolData request from onProtocolClick; protocolType decides
			// which device text and title are shown, and onProtocolClick sets it to 0 before
			// sending.
			case "acs_protcol":
				switch(protocolType)
				{
					case 0:
						protocolText = this.device.getEventLog();
						protocolTitle = getString(2131820580);
						break;
						
					case 1:
						protocolText = this.device.getLogData();
						protocolTitle = getString(2131820843);
						break;
						
					case 2:
						protocolText = this.device.getVersionInfo();
						protocolTitle = getString(2131820645);
						break;
				}
				
				// Show the collected protocol
				runOnUiThread(() -> showProtocolDialog());
				break;
		}
	}
	
	// Handles device loading
	private void onDeviceLoaded() {
		// Posted with runOnUiThread because it may be called from onEvent as well as from
		// onCreate.
		runOnUiThread(() -> refreshUi());
	}
	
	/**
	 * Posts the request to the main looper 500 ms later instead of sending it straight from the
	 * event callback.
	 */
	private void scheduleDeviceRequest() {
		// Requests the device details after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(() -> requestDeviceDetails(), 500);
	}
	
	// Requests to devices details
	private void requestDeviceDetails() {
		// The reply is expected as an "acs_got_device" event, which leads to refreshUi.
		DeviceCommands.Request command = DeviceCommands.paramCommand("getAcsDeviceDetails",
				"deviceid", device.getId());
		
		backend.sendJson(deviceRef, command.payload);
	}
	
	// Refreshes the UI
	private void refreshUi() {
		// Copies the cached device state into the widgets; the spinners take the stored values
		// directly as item positions.
		nameView.setText(device.getName());
		
		ledBrightnessSpinner.setSelection(device.getLedBrightness());
		ledTimeoutSpinner.setSelection(device.getLedTimeout());
		
		lockPanelSwitch.setSilentChecked(device.isControlPanelLocked());
		preheatingSwitch.setSilentChecked(device.isPreheatingRegister());
		
		// The device stores volume as 0 to 4, with 4 the quietest, so the bar shows (4 - volume) *
		// 25: volume 1 gives 75 and the label "75 %". This setProgress also fires
		// onProgressChanged, which is how volumeLevel gets the device's value.
		volumeBar.setProgress((4 - device.getVolume()) * 25);
		volumeText.setText(String.format(locale, "%d %%", (4 - device.getVolume()) * 25));
		
		bathSpinner.setSelection(device.getBathOverrunTime());
		
		acousticSwitch.setSilentChecked(device.isAcousticErrorSignal());
		analogSwitch.setSilentChecked(device.isAnalogIos());
		disabledSwitch.setSilentChecked(device.isDisabled());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initialization
		super.onCreate(savedInstanceState);
		setContentView(2131492894);

		// Finds the coordinator
		coordinatorView = findViewById(R.id.coordinator);
		
		// Assigns application context
		appContext = getApplicationContext();
		
		// Sets toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		// Gets support action bar
		ActionBar actionBar = getSupportActionBar();

		// Show the Up button in the action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Receives the device information and stores it
		Bundle extras = getIntent().getExtras();
		
		Application_SI app = (Application_SI) getApplication();
		
		// Without extras, backend, deviceRef and device stay unset, and the later device.getName()
		// call relies on them.
		if(extras != null)
		{
			// Reads the backend
			editable = (extras.getInt("io_type") == 0);
			// An io_type of 0 marks a local device: it uses the local backend, and editable turns
			// on the listeners and service actions that send commands.
			backend = editable ? app.getLocalBackend() : app.getCloudBackend();
			
			// Reads the device
			deviceRef = backend.getDevice(Device.fromJson(this, extras.getString("device")));
			
			// Reads the device ID
			int deviceId = extras.getInt("device_id");

			// The cast assumes the sub-device with this id is an AcsDevice.
			device = (AcsDevice) deviceRef.getSubDevice(deviceId);
		}
		
		// Assignment of widget references
		nameView = (TextView)findViewById(R.id.view_aeromat_vt_upgrade_name);
		iconView = (ImageView)findViewById(R.id.view_aeromat_vt_upgrade_icon);
		
		renameRow = findViewById(R.id.row_aeromat_vt_upgrade_rename);

		ledBrightnessSpinner = (Spinner)findViewById(R.id.spinner_aeromat_vt_upgrade_led_brightness);

		ledTimeoutSpinner = (Spinner)findViewById(R.id.spinner_aeromat_vt_upgrade_led_timeout);

		lockPanelSwitch = (ProgSwitch)findViewById(R.id.switch_aeromat_vt_upgrade_lock_panel);
		lockPanelRow = findViewById(R.id.row_aeromat_vt_upgrade_lock_panel);
		
		preheatingSwitch = (ProgSwitch)findViewById(R.id.switch_aeromat_preheating);
		preheatingRow = findViewById(R.id.row_aeromat_preheating);
		
		volumeText = (TextView)findViewById(R.id.view_aeromat_vt_upgrade_volume);
		volumeBar = (SeekBar)findViewById(R.id.bar_aeromat_vt_upgrade_volume);

		bathSpinner = (Spinner)findViewById(R.id.spinner_aeromat_bath_control);

		acousticSwitch = (ProgSwitch)findViewById(R.id.switch_aeromat_acousting);
		acousticRow = findViewById(R.id.row_aeromat_vt_upgrade_acoustic);
		analogSwitch = (ProgSwitch)findViewById(R.id.switch_aeromat_vt_upgrade_analog);
		analogRow = findViewById(R.id.row_aeromat_vt_upgrade_analog);
		disabledSwitch = (ProgSwitch)findViewById(R.id.switch_aeromat_vt_upgrade_disabled);
		disabledRow = findViewById(R.id.row_aeromat_vt_upgrade_disabled);
		
		sensorWarmupRow = findViewById(R.id.row_aeromat_sensor_warmup);

		restartRow = findViewById(R.id.row_aeromat_restart);
		defaultsRow = findViewById(R.id.row_aeromat_vt_upgrade_defaults);

		protocolRow = findViewById(R.id.row_aeromat_protocol);
		
		// Update title of the UI
		setTitle(device.getName());
		// The title and icon are set once here; refreshUi later updates only the name view.
		iconView.setImageResource(device.getIconRes());
		
		// Rename device
		renameRow.setOnClickListener(this::onRenameClick);
		
		// LED Brightness
		ArrayAdapter<CharSequence> ledBrightnessAdapter = ArrayAdapter.createFromResource(this, 2130903048, 2131493059);
		ledBrightnessAdapter.setDropDownViewResource(2131493058);
		
		ledBrightnessSpinner.setAdapter(ledBrightnessAdapter);
		// Attaching the selection listener 100 ms after the adapter is set, instead of at once,
		// keeps the selection made while the spinner is first laid out from being sent to the
		// device. Read-only devices never get a listener.
		if(editable) ledBrightnessSpinner.postDelayed(this::setupLedBrightnessSpinner, 100);
		
		// LED Timeout
		ArrayAdapter<CharSequence> ledTimeoutAdapter = ArrayAdapter.createFromResource(this, 2130903049, 2131493059);
		ledTimeoutAdapter.setDropDownViewResource(2131493058);
		
		ledTimeoutSpinner.setAdapter(ledTimeoutAdapter);
		if(editable) ledTimeoutSpinner.postDelayed(this::setupLedTimeoutSpinner, 100);
		
		// Lock Panel
		SwitchBinder.bindSwitchRow(lockPanelSwitch, lockPanelRow);
		if(editable) lockPanelSwitch.setOnCheckedChangeListener(this::onLockPanelChanged);
		
		// Preheating
		preheatingRow.setEnabled(deviceRef.supportsPreheating());
		// Both the row and the switch are disabled when the parent device reports no preheating
		// support.
		preheatingSwitch.setEnabled(deviceRef.supportsPreheating());
		
		SwitchBinder.bindSwitchRow(preheatingSwitch, preheatingRow);
		if(editable) preheatingSwitch.setOnCheckedChangeListener(this::onPreheatingChanged);
		
		// Volume
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Snaps any bar position to the nearest of five steps: progress 50 gives level 2
				// and snaps to 50, and progress 90 gives level 0 and snaps to 100. The snapped
				// value falls in the same step, so the nested callback that setProgress triggers
				// keeps the level unchanged.
				if(progress >= 0 && progress <= 13)
					volumeLevel = 4;
				else if(progress >= 14 && progress <= 37)
					volumeLevel = 3;
				else if(progress >= 38 && progress <= 62)
					volumeLevel = 2;
				else if(progress >= 63 && progress <= 86)
					volumeLevel = 1;
				else
					volumeLevel = 0;
				
				// Visual update
				seekBar.setProgress((4 - volumeLevel) * 25);
				
				volumeText.setText(String.format(locale, "%d %%", (4 - volumeLevel) * 25));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sends command to the device
				if(editable) {
					// Only the final level is sent, once the touch ends, not every step while
					// dragging; a read-only device still lets the bar move without sending.
					DeviceCommands.Request command = DeviceCommands.paramCommand("setAcsDeviceDetails",
							"deviceid", device.getId(),
							"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "volume", volumeLevel));
					
					backend.sendJson(deviceRef, command.payload);
				}
			}
		});
		
		// Bath
		ArrayAdapter<CharSequence> bathAdapter = ArrayAdapter.createFromResource(this, 2130903045, 2131493059);
		bathAdapter.setDropDownViewResource(2131493058);
		
		bathSpinner.setAdapter(bathAdapter);
		if(editable) bathSpinner.postDelayed(this::setupBathSpinner, 100);
		
		// Acoustic Switch
		SwitchBinder.bindSwitchRow(acousticSwitch, acousticRow);
		if(editable) acousticSwitch.setOnCheckedChangeListener(this::onAcousticChanged);
		
		// Analog Switch
		SwitchBinder.bindSwitchRow(analogSwitch, analogRow);
		if(editable) analogSwitch.setOnCheckedChangeListener(this::onAnalogChanged);
		
		// Disabled Switch
		SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
		if(editable) disabledSwitch.setOnCheckedChangeListener(this::onDisabledChanged);

		// Device service
		sensorWarmupRow.setOnClickListener(this::onSensorWarmupClick);
		
		restartRow.setOnClickListener(this::onRestartClick);
		defaultsRow.setOnClickListener(this::onDefaultsClick);

		// Device protocol
		protocolRow.setOnClickListener(this::onProtocolClick);
		
		// Navigation drawer
		NavigationView navView = (NavigationView)findViewById(R.id.main_navigation_view);
		navView.setNavigationItemSelectedListener(this);
		
		navMenu = navView.getMenu();
		
		// Device update (must be after setting the widget references)
		onDeviceLoaded();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		// The Up button is handled like the Back key, so an open drawer is closed first.
		switch(item.getItemId())
		{
			// Action bar back button
			case android.R.id.home:
				onBackPressed();
				
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override // Android back button functionality
	public void onBackPressed() {
		// Get drawer layout
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.main_drawer_layout);
		
		// An open navigation drawer uses up the Back press; only when it is closed does the
		// activity go back.
		if(drawer.isDrawerOpen(GravityCompat.START))
		{
			// Close drawer if open
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			// Otherwise: Do default Back button functionality
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume()
	{
		// Listening only between onResume and onPause means events that arrive while the screen is
		// hidden are not handled here; the two calls must stay paired so the listener is added
		// only once.
		super.onResume();
		
		// Add event listeners
		backend.addEventListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Remove event listeners
		backend.removeEventListener(this);
	}
	
	/**
	 * These three setup methods run 100 ms after onCreate; each listener reads backend, deviceRef
	 * and device from this activity when a selection is made.
	 */
	private void setupLedBrightnessSpinner() {
		ledBrightnessSpinner.setOnItemSelectedListener(new LedBrightnessListener(this));
	}
	
	private void setupLedTimeoutSpinner() {
		ledTimeoutSpinner.setOnItemSelectedListener(new LedTimeoutListener(this));
	}
	
	private void setupBathSpinner() {
		bathSpinner.setOnItemSelectedListener(new BathControlListener(this));
	}
	
	// Renaming the device
	private void onRenameClick(View view) {
		// The rename path sends its command even for a read-only device, because it does not check
		// editable.
		final View renameLayout = getLayoutInflater().inflate(2131492965, null);
		final EditText renameField = (EditText)renameLayout.findViewById(R.id.edit_text);
		
		String deviceName = device.getName();
		
		renameField.setText(deviceName);
		// Places the cursor after the current name so the user can add to it or delete from the
		// end.
		renameField.setSelection(deviceName.length());
		
		final AlertDialog renameDialog = new AlertDialog.Builder(this, 2131886093)
				.setTitle(2131821703)
				.setView(renameLayout)
				.setPositiveButton(android.R.string.ok, (d, w) -> onRenameConfirmed(renameField, d, w))
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		
		// Resizes the dialog for the soft keyboard
		Window dialogWindow = renameDialog.getWindow();
		// Resizing keeps the dialog buttons visible above the soft keyboard.
		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Shows the dialog
		renameDialog.show();
		
		// Defines behaviour of enter key
		renameField.setOnEditorActionListener((t, a, e) -> onRenameEditorAction(renameDialog, t, a, e));
		
		// Request focus for the name field
		renameField.requestFocus();
	}
	
	// Assigning shortcut for enter key
	private static boolean onRenameEditorAction(AlertDialog dialog, TextView view, int actionId, KeyEvent event) {
		// Pressing enter
		if(actionId == EditorInfo.IME_ACTION_DONE)
		{
			// Presses the ok button
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			
			// The Done action is consumed and takes the same path as pressing OK, so renaming
			// works the same either way.
			return true;
		}
		
		return false;
	}
	
	// Renames the device after pressing ok
	private void onRenameConfirmed(EditText renameField, DialogInterface dialog, int which) {
		// Reads name from the text field
		String deviceName = renameField.getText().toString();
		
		// The text is sent exactly as typed; the new name appears in the view only after the
		// device is reloaded.
		DeviceCommands.Request command = DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicename", deviceName);
		
		backend.sendJson(deviceRef, command.payload);
	}
	
	/**
	 * Each switch handler sends a single setting; DeviceStateCodec encodes it with the device type
	 * under a key such as "ds_lock_control_panel".
	 */
	private void onLockPanelChanged(CompoundButton buttonView, boolean isChecked) {
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_lock_control_panel", isChecked)).payload);
	}
	
	private void onPreheatingChanged(CompoundButton buttonView, boolean isChecked) {
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_preheating_register", isChecked)).payload);
	}
	
	/**
	 * Volume step from 0 to 4, written by onProgressChanged and sent by onStopTrackingTouch.
	 */
	private int volumeLevel;
	
	private void onAcousticChanged(CompoundButton buttonView, boolean isChecked) {
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_acoustic_error_signal", isChecked)).payload);
	}
	
	private void onAnalogChanged(CompoundButton buttonView, boolean isChecked) {
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "analogios", isChecked)).payload);
	}
	
	private void onDisabledChanged(CompoundButton buttonView, boolean isChecked) {
		// Unlike the other switches, the disabled flag is sent as a top-level "isdisabled"
		// parameter, not through DeviceStateCodec.
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"isdisabled", isChecked).payload);
	}
	
	// Sensor Warmup
	private void onSensorWarmupClick(View view) {
		// On a local device, a confirmation dialog comes first, and the command is sent only from
		// its positive button; on a read-only device, a snackbar is shown and nothing is sent.
		if(editable)
		{
			// Creates a dialog
			final AlertDialog dialog = new AlertDialog.Builder(this, 2131886093)
					.setTitle(2131821072
					).setMessage(2131822102
					).setPositiveButton(2131821303, (d, w) -> onSensorWarmupConfirmed(d, w)
					).setNegativeButton(2131821288, null
					).show();
		} else {
			// Shows a snackbar
			showSnackbar(2131821590, null);
		}
	}
	
	// Confirmed by pressing OK
	private void onSensorWarmupConfirmed(DialogInterface dialog, int which) {
		// Starts the warmup by sending "ds_sensor_warmup" as true.
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_sensor_warmup", true)).payload);
	}
	
	private void onRestartClick(View view) {
		if(editable)
		{
			// Creates a dialog
			final AlertDialog dialog = new AlertDialog.Builder(this, 2131886093)
					.setTitle(2131821072
					).setMessage(2131821079
					).setPositiveButton(2131821303, (d, w) -> onRestartConfirmed(d, w)
					).setNegativeButton(2131821288, null
					).show();
		} else {
			// Shows a snackbar
			showSnackbar(2131821590, null);
		}
	}
	
	// Confirmed by pressing OK
	private void onRestartConfirmed(DialogInterface dialog, int which) {
		// Restart is a top-level "restart" flag, not an encoded device-specific setting.
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"restart", true).payload);
	}
	
	private void onDefaultsClick(View view) {
		if(editable)
		{
			// Creates a dialog
			final AlertDialog dialog = new AlertDialog.Builder(this, 2131886093)
					.setTitle(2131821072
					).setMessage(2131820911
					).setPositiveButton(2131821303, (d, w) -> onDefaultsConfirmed(d, w)
					).setNegativeButton(2131821288, null
					).show();
		} else {
			// Shows a snackbar
			showSnackbar(2131821590, null);
		}
	}
	
	// Confirmed by pressing OK
	private void onDefaultsConfirmed(DialogInterface dialog, int which) {
		// The reset to defaults is sent as the encoded setting "defaults" set to true.
		backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails",
				"deviceid", device.getId(),
				"devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "defaults", true)).payload);
	}
	
	// Protocol
	private void onProtocolClick(View view) {
		// Only asks for the protocol: the text arrives later through the "acs_protcol" event in
		// onEvent, which then shows it.
		if(editable)
		{
			// Reads events protocol
			protocolType = 0;
			
			DeviceCommands.Request command = DeviceCommands.paramCommand("getProtocolData",
					"deviceid", device.getId(),
					"protocoltype", 0);
			
			// Sends to backend
			backend.sendJson(deviceRef, command.payload);
		} else {
			// Shows a snackbar
			showSnackbar(2131821590, null);
		}
	}
	
	/**
	 * Builds a mail with no recipients and the subject "[VT] " plus the title; the information
	 * dialog appears only when sendEmail reports success.
	 */
	private void onProtocolSendConfirmed(DialogInterface dialog, int which) {
		// Sends the protocol; continues only on success
		if(!ViewUtils.sendEmail(this, new String[0], "[VT] " + protocolTitle, protocolText))
			return;

		// Shows information dialog
		runOnUiThread(() -> showInfoDialog());
	}
	
	// Shows the protocol dialog
	private void showProtocolDialog()
	{
		// The neutral button offers to send the protocol by mail; the positive button only closes
		// the dialog.
		final AlertDialog protocolDialog = new AlertDialog.Builder(this, 2131886093
		).setTitle(protocolTitle
		).setMessage(protocolText
		).setPositiveButton(2131821290, null
		).setNeutralButton(2131821297, (d, w) -> onProtocolSendConfirmed(d, w)
		).show();
	}

	/**
	 * Shown only after onProtocolSendConfirmed's mail step succeeds.
	 */
	private void showInfoDialog()
	{
		final AlertDialog infoDialog = new AlertDialog.Builder(this, 2131886093
		).setTitle(getString(2131820574)
		).setMessage(getString(2131820573)
		).setPositiveButton(2131821290, null
		).show();
	}
}
