/*
 * Shows and edits the settings of one sub-device (an AcsDevice) that sits under a parent Device,
 * talking to it through a DeviceManager backend. onCreate reads the intent extras and picks the
 * local backend when io_type is 0, otherwise the cloud backend. It then resolves the parent and
 * sub-device, binds the views and attaches the change listeners, but only when the screen is
 * editable. Every edit sends a "setAcsDeviceDetails" JSON command; the views are not changed
 * directly but redrawn by refreshViews when onEvent receives "acs_got_device". Events only arrive
 * between onResume and onPause, where this activity registers and unregisters itself with the
 * backend.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.util.Locale;

public class AcsAeroplusWrgDetailActivity extends DrawerActivity implements DeviceManager.EventListener  {

    /**
     * Captured once when the class is loaded and used for all number formatting on this screen, so
     * a later locale change is not picked up by an open activity.
     */
    static final Locale displayLocale = Locale.getDefault();

    /**
     * True only when extras exist and io_type is 0. It decides which backend is used, whether
     * change listeners are attached, and whether restart, defaults and protocol requests are
     * allowed.
     */
    private boolean isEditable;

    private Context appContext;

    private Menu navMenu;

    private ImageView deviceImage;

    /**
     * Title and body of the last protocol response. onEvent fills them, and showProtocolDialog and
     * shareProtocol read them afterwards.
     */
    private String dialogTitle;
    private String dialogMessage;

    /**
     * Selects which title and device getter onEvent uses for an "acs_protcol" response;
     * onProtocolClick sets it before sending the request.
     */
    private int protocolType;

    /**
     * backend carries every command and event. deviceRef is the parent device: it is the target of
     * sendJson and is used to filter events. device is the sub-device whose id goes into every
     * command.
     */
    DeviceManager backend;
    Device deviceRef;
    AcsDevice device;

    private Snackbar snackbar;
    private View coordinatorLayout;

    private TextView nameText;

    private Spinner ledBrightnessSpinner;

    private Spinner ledTimeoutSpinner;

    private ProgSwitch lockSwitch;

    private TextView volumeText;

    private Spinner overrunSpinner;

    private TextView fanPowerText;

    private Spinner filterSpinner;

    private ProgSwitch acousticSwitch;

    private ProgSwitch analogSwitch;

    private ProgSwitch disabledSwitch;

    private SeekBar volumeSeekBar;

    /**
     * Volume in device units 0 to 4, shown inverted as (4 - level) * 25 percent. The seek bar
     * listener sets it and onStopTrackingTouch sends it.
     */
    private int volumeLevel;

    private SeekBar fanPowerSeekBar;

    private View nameRow;
    private View lockRow;
    private View acousticRow;
    private View analogRow;
    private View disabledRow;
    private View restartRow;
    private View defaultsRow;
    private View protocolRow;

    /**
     * Sends the text exactly as typed, with no trimming or empty check. The visible name only
     * changes once the device reports back and refreshViews runs.
     */
    private void saveName(final EditText nameEdit, DialogInterface dialog, int which) {
        String newName = nameEdit.getText().toString();
        backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicename", newName).payload);
    }

    /**
     * Returning true consumes the keyboard's Done action. The simulated OK click runs saveName and
     * closes the dialog just as tapping OK would. Other actions return false so the EditText
     * handles them itself.
     */
    private static boolean handleDoneAction(AlertDialog dialog, TextView dest, int actionId, KeyEvent event) {
        if (actionId== EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    /**
     * Opens an edit dialog prefilled with the current name. The OK button routes to saveName;
     * Cancel just closes the dialog.
     */
    private void onNameClick(View view) {

        //show dialog!

        LayoutInflater dia = this.getLayoutInflater();
        View dialogView = dia.inflate(R.layout.dialog_name, null);
        final EditText nameEdit = (EditText)dialogView.findViewById(R.id.name_edit);

        String displayName = device.getName();
        nameEdit.setText(displayName);
        int end = displayName.length();
        // Places the cursor after the last character so typing appends to the existing name.
        nameEdit.setSelection(end);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        final AlertDialog dialog = builder.setTitle(R.string.my_name)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (dialog1, id) -> saveName(nameEdit, dialog1, id))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Resize mode lets the dialog shrink above the soft keyboard instead of being covered by
        // it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // Attached after show(), because handleDoneAction calls getButton, and an AlertDialog only
        // has its buttons once it has been shown.
        nameEdit.setOnEditorActionListener((dest, actionId, event) -> handleDoneAction(dialog, dest, actionId, event));

        nameEdit.requestFocus();
    }

    /**
     * Sends the LED brightness when the user picks a new spinner position.
     */
    private class LedBrightnessListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The spinner position i is sent as the value, together with the device's current
            // settings and the key being changed. The order of the descriptor array must therefore
            // match the device's values, and refreshViews maps getLedBrightness back to a
            // position. A position equal to the device's current value came from refreshViews
            // and is not sent back.
            if (i == device.getLedBrightness()) {
                return;
            }
            backend.sendJson(
                    deviceRef,
                    DeviceCommands.paramCommand(
                            "setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ledbrightness", i)
                    ).payload
            );
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

    }

    /**
     * Run from a 100 ms postDelayed in onCreate, and only when editable, so selections the spinner
     * reports before then reach no listener.
     */
    private void attachLedBrightnessListener() {
        ledBrightnessSpinner.setOnItemSelectedListener(new LedBrightnessListener());
    }

    /**
     * Same pattern as the brightness listener, but compares with getLedTimeout and sends the key
     * "ds_ledtimeout".
     */
    private class LedTimeoutListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i == device.getLedTimeout()) {
                return;
            }
            backend.sendJson(
                    deviceRef,
                    DeviceCommands.paramCommand(
                            "setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_ledtimeout", i)
                    ).payload
            );
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

    }

    private void attachLedTimeoutListener() {
        ledTimeoutSpinner.setOnItemSelectedListener(new LedTimeoutListener());
    }

    /**
     * Sends the new checked state as a boolean device-specific setting. refreshViews updates this
     * switch through setSilentChecked, not setChecked.
     */
    private void onLockChanged(CompoundButton buttonView, boolean isChecked) {
        backend.sendJson(
                deviceRef,
                DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_lock_control_panel", isChecked)
                ).payload
        );
    }

    /**
     * Sends the bath overrun time. As with brightness, the spinner position is the value sent and
     * the value compared, so the order of the overrun descriptors must match the device's
     * encoding.
     */
    private class OverrunListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i == device.getBathOverrunTime()) {
                return;
            }
            backend.sendJson(
                    deviceRef,
                    DeviceCommands.paramCommand(
                            "setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "bathcontroloverruntime", i)
                    ).payload
            );
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

    }

    private void attachOverrunListener() {
        overrunSpinner.setOnItemSelectedListener(new OverrunListener());
    }

    /**
     * Sends the filter runtime under the key "filter_runtimer", comparing the position with
     * getFilterRuntime to skip echoes from refreshViews.
     */
    private class FilterListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i == device.getFilterRuntime()) {
                return;
            }
            backend.sendJson(
                    deviceRef,
                    DeviceCommands.paramCommand(
                            "setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "filter_runtimer", i)
                    ).payload
            );
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

    }

    private void attachFilterListener() {
        filterSpinner.setOnItemSelectedListener(new FilterListener());
    }

    /**
     * Boolean device-specific setting, sent on every user toggle while editable.
     */
    private void onAcousticChanged(CompoundButton buttonView, boolean isChecked) {
        backend.sendJson(
                deviceRef,
                DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_acoustic_error_signal", isChecked)
                ).payload
        );
    }

    /**
     * Boolean device-specific setting under the key "analogios".
     */
    private void onAnalogChanged(CompoundButton buttonView, boolean isChecked) {
        backend.sendJson(
                deviceRef,
                DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "analogios", isChecked)
                ).payload
        );
    }

    /**
     * Reached only from the confirm button of the dialog in onDefaultsClick, which is shown only
     * when editable. "defaults" travels inside the encoded device-specific settings.
     */
    private void resetDeviceDefaults(DialogInterface dialog, int which) {
        backend.sendJson(
                deviceRef,
                DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "defaults", true)
                ).payload
        );
    }

    /**
     * Unlike defaults, "restart" is a top-level parameter of the command, not an encoded
     * device-specific setting.
     */
    private void restartDevice(DialogInterface dialog, int which) {
        backend.sendJson(deviceRef, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "restart", true).payload);
    }

    /**
     * Also a top-level "isdisabled" parameter rather than an encoded setting, so it does not go
     * through DeviceStateCodec.
     */
    private void onDisabledChanged(CompoundButton buttonView, boolean isChecked) {
        backend.sendJson(
                deviceRef,
                DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "isdisabled", isChecked
                ).payload
        );
    }

    /**
     * Asks for confirmation before restarting. In read-only mode it shows a snackbar instead and
     * sends nothing.
     */
    private void onRestartClick(View view) {
        if (isEditable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            builder.setTitle(R.string.aero_restart_title)
                    .setMessage(R.string.aero_restart_body)
                    .setPositiveButton(R.string.aero_restart_ok, (dialog, id) -> restartDevice(dialog, id))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            showSnackbar(R.string.cant_edit, null);
        }
    }

    /**
     * Reuses the restart title and confirm label with the defaults message text; the confirm
     * button calls resetDeviceDefaults.
     */
    private void onDefaultsClick(View view) {
        if (isEditable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
            builder.setTitle(R.string.aero_restart_title)
                    .setMessage(R.string.aero_defaults_body)
                    .setPositiveButton(R.string.aero_restart_ok, (dialog, id) -> resetDeviceDefaults(dialog, id))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            showSnackbar(R.string.cant_edit, null);
        }
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setTitle(getString(R.string.need_more_info))
                .setMessage(getString(R.string.command_on_the_way))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Subject is "[VT] " plus the current dialog title and the body is the protocol text, with an
     * empty recipient list. The follow-up info dialog appears only when sendEmail returns true.
     */
    private void shareProtocol(DialogInterface dialog, int which) {
        if (ViewUtils.sendEmail(this, new String[]{}, "[VT] "+dialogTitle, dialogMessage)) {
            runOnUiThread(this::showInfoDialog);
        }
    }

    /**
     * Uses whatever dialogTitle and dialogMessage onEvent last stored. The neutral button hands
     * the same text to shareProtocol.
     */
    private void showProtocolDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.share_protocol, (dialog, id) -> shareProtocol(dialog, id))
                .show();
    }

    /**
     * Only requests the data. The dialog opens later, when onEvent receives "acs_protcol".
     */
    private void onProtocolClick(View view) {
        if (isEditable) {
            // Stored so that the response in onEvent picks the matching title and text.
            protocolType = 0;
            backend.sendJson(
                    deviceRef,
                    DeviceCommands.paramCommand(
                            "getProtocolData",
                            "deviceid", device.getId(),
                            "protocoltype", protocolType
                    ).payload
            );
        } else {
            showSnackbar(R.string.cant_edit, null);
        }
    }

    /**
     * The reply is expected as an "acs_got_device" event, which redraws the views through
     * refreshOnUi.
     */
    private void requestDeviceDetails() {
        backend.sendJson(
                deviceRef,
                DeviceCommands.paramCommand(
                        "getAcsDeviceDetails",
                        "deviceid", device.getId()
                ).payload
        );
    }

    /**
     * Copies the sub-device's cached state into every control and must run on the UI thread (see
     * refreshOnUi). Spinners are set to positions equal to the device values, which is what lets
     * the spinner listeners recognise and skip these changes.
     */
    private void refreshViews() {

        nameText.setText(device.getName());

        // led brightness
        ledBrightnessSpinner.setSelection(device.getLedBrightness());

        // led timeout
        ledTimeoutSpinner.setSelection(device.getLedTimeout());

        // lock
        lockSwitch.setSilentChecked(device.isControlPanelLocked());

        // volume level
        volumeSeekBar.setProgress((4 - device.getVolume())*25);
        volumeText.setText(String.format(displayLocale, "%d %%", (4 - device.getVolume())*25));

        // overrun
        overrunSpinner.setSelection(device.getBathOverrunTime());

        // fan power
        fanPowerSeekBar.setProgress(device.getBathFanPower() - 1);
        fanPowerText.setText(String.format(displayLocale, "%d", device.getBathFanPower()));

        // filter
        filterSpinner.setSelection(device.getFilterRuntime());

        // acoustic
        acousticSwitch.setSilentChecked(device.isAcousticErrorSignal());

        // analog
        analogSwitch.setSilentChecked(device.isAnalogIos());

        // disabled
        disabledSwitch.setSilentChecked(device.isDisabled());

    }

    /**
     * Runs the request 500 ms later on the main looper; no handle is kept, so it cannot be
     * cancelled.
     */
    private void scheduleDeviceRequest() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::requestDeviceDetails, 500);
    }

    /**
     * Lets backend callbacks, which may arrive off the UI thread, redraw the views safely.
     */
    private void refreshOnUi() {
        runOnUiThread(this::refreshViews);
    }


    @Override
    public Context getContext() {
        return null;
    }

    /**
     * Replaces any visible snackbar with a new long one anchored to the coordinator view, so
     * messages do not stack.
     */
    public void showSnackbar(int text, Snackbar.Callback callback) {
        if ((snackbar != null) && snackbar.isShown()) {
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    @Override
    public void onEvent(Device theDevice, String eventName, Object data) {

        // Events for other parent devices are ignored. Events for this parent pass through
        // DrawerActivity's handler before the switch below.
        if (!deviceRef.equals(theDevice)) {
            return;
        }

        super.handleDeviceEvent(eventName);
        switch (eventName) {
            case "acs_got_device":
                refreshOnUi();
                break;
            // UI work in this branch is posted with runOnUiThread because the event may arrive on
            // another thread.
            case "acs_protcol":
                // Only 0 is ever set here. A value outside 0 to 2 would leave the previous title
                // and message unchanged and still open the dialog.
                switch (protocolType) {
                    case 0:
                        dialogTitle = getString(R.string.protocol_default);
                        dialogMessage = device.getEventLog();
                        break;
                    case 1:
                        dialogTitle = getString(R.string.protocol_one);
                        dialogMessage = device.getLogData();
                        break;
                    case 2:
                        dialogTitle = getString(R.string.protocol_two);
                        dialogMessage = device.getVersionInfo();
                        break;
                }
                runOnUiThread(this::showProtocolDialog);
                break;
            case "acs_got_device_ids":
                // data must be an Integer here: the cast throws ClassCastException for any other
                // type and NullPointerException for null. Only the id of this sub-device triggers
                // the delayed details request.
                if ((int)data == device.getId()) {
                    scheduleDeviceRequest();
                }
                break;

        }
    }

    /**
     * Back first closes an open navigation drawer; only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_acs_aero_wrg_detail);

        coordinatorLayout = this.findViewById(R.id.coordinator);

        appContext = this.getApplicationContext();

        // stuff for toolbar and drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle param = this.getIntent().getExtras();
        Application_SI app = (Application_SI)this.getApplication();

        // Missing extras count as read-only.
        isEditable = (param!=null) && (param.getInt("io_type") == 0);
        if (param != null) {
            // Editable mode uses the local backend; read-only mode uses the cloud backend.
            backend = isEditable ? app.getLocalBackend() : app.getCloudBackend();
            Device theDevice = Device.fromJson(this, param.getString("device"));
            // The device parsed from the JSON extra is looked up in the chosen backend, so
            // commands and event comparisons use the backend's own instance.
            deviceRef = backend.getDevice(theDevice);
            // The device_id extra is the id of the sub-device on the parent's bus.
            device = deviceRef.getSubDevice(param.getInt("device_id"));
        }

        nameText = (TextView)findViewById(R.id.device_name_value);

        deviceImage = (ImageView) findViewById(R.id.device_image);

        nameRow = this.findViewById(R.id.name_row);

        ledBrightnessSpinner = (Spinner) this.findViewById(R.id.led_brightness);

        ledTimeoutSpinner = (Spinner) this.findViewById(R.id.led_timeout);

        lockSwitch = (ProgSwitch) this.findViewById(R.id.lock_switch);
        lockRow = this.findViewById(R.id.lock_row);

        volumeText = (TextView)findViewById(R.id.volume_level);

        // volume
        volumeSeekBar = (SeekBar) this.findViewById(R.id.volume_seek);

        overrunSpinner = (Spinner) this.findViewById(R.id.overrun_time);

        // fan power
        fanPowerText = (TextView)findViewById(R.id.fan_power);

        // fan power
        fanPowerSeekBar = (SeekBar) this.findViewById(R.id.fan_power_seek);

        filterSpinner = (Spinner) this.findViewById(R.id.device_filter);

        acousticSwitch = (ProgSwitch) this.findViewById(R.id.acoustic_switch);
        acousticRow = this.findViewById(R.id.acoustic_row);

        analogSwitch = (ProgSwitch) this.findViewById(R.id.analog_switch);
        analogRow = this.findViewById(R.id.analog_row);

        disabledSwitch = (ProgSwitch) this.findViewById(R.id.disabled_switch);
        disabledRow = this.findViewById(R.id.disabled_row);

        restartRow = this.findViewById(R.id.restart_row);
        defaultsRow = this.findViewById(R.id.defaults_row);

        protocolRow = this.findViewById(R.id.protocol_row);

        // set the image and name
        setTitle(device.getName());
        deviceImage.setImageResource(device.getIconRes());
        nameRow.setOnClickListener(this::onNameClick);

        // prepare
        ArrayAdapter<CharSequence> ledBrightnessAdapter = ArrayAdapter.createFromResource(
                this, R.array.led_brightness_descriptors, R.layout.spinner_big_text);
        ledBrightnessAdapter.setDropDownViewResource(R.layout.spinner_drop_text);
        ledBrightnessSpinner.setAdapter(ledBrightnessAdapter);
        // Listener attachment is delayed for the same reason as in attachLedBrightnessListener,
        // and skipped entirely in read-only mode.
        if (isEditable) {
            ledBrightnessSpinner.postDelayed(this::attachLedBrightnessListener, 100);
        }

        // prepare
        ArrayAdapter<CharSequence> ledTimeoutAdapter = ArrayAdapter.createFromResource(
                this, R.array.led_timeout_descriptors, R.layout.spinner_big_text);
        ledTimeoutAdapter.setDropDownViewResource(R.layout.spinner_drop_text);
        ledTimeoutSpinner.setAdapter(ledTimeoutAdapter);
        if (isEditable) {
            ledTimeoutSpinner.postDelayed(this::attachLedTimeoutListener, 100);
        }

        SwitchBinder.bindSwitchRow(lockSwitch, lockRow);

        // Without this listener a read-only switch can still toggle visually but sends nothing.
        if (isEditable) {
            lockSwitch.setOnCheckedChangeListener(this::onLockChanged);
        }

        // Attached in both modes, so the bar always snaps and shows a percentage; only
        // onStopTrackingTouch checks isEditable before sending.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With SeekBar's default range of 0 to 100, progress snaps to the nearest quarter.
                // Example: 50 gives level 2 and progress 50, 90 gives level 0 and progress 100.
                // The nested call caused by setProgress uses the snapped value, which maps to the
                // same level.
                if (progress >= 0 && progress <= 13) {
                    volumeLevel = 4;
                } else if (progress >= 14 && progress <= 37) {
                    volumeLevel = 3;
                } else if (progress >= 38 && progress <= 62) {
                    volumeLevel = 2;
                } else if (progress >= 63 && progress <= 86) {
                    volumeLevel = 1;
                } else {
                    volumeLevel = 0;
                }
                seekBar.setProgress((4 - volumeLevel)*25);

                volumeText.setText(String.format(displayLocale, "%d %%", (4 - volumeLevel)*25));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isEditable) {
                    backend.sendJson(
                            deviceRef,
                            DeviceCommands.paramCommand(
                                    "setAcsDeviceDetails",
                                    "deviceid", device.getId(),
                                    "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "volume", volumeLevel)
                            ).payload
                    );
                }
            }
        });

        // prepare
        ArrayAdapter<CharSequence> overrunAdapter = ArrayAdapter.createFromResource(
                this, R.array.overrun_descriptors, R.layout.spinner_big_text);
        overrunAdapter.setDropDownViewResource(R.layout.spinner_drop_text);
        overrunSpinner.setAdapter(overrunAdapter);
        if (isEditable) {
            overrunSpinner.postDelayed(this::attachOverrunListener, 100);
        }

        // Five steps, 0 to 4, standing for fan power 1 to 5.
        fanPowerSeekBar.setMax(4);
        fanPowerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser) {
                // Sets the progress it was just given, so the bar's value does not change.
                seekBar.setProgress(progress);
                fanPowerText.setText(String.format(displayLocale, "%d", progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the bar position plus one, turning the 0 to 4 range back into power 1 to
                // 5.
                if (isEditable) {
                    backend.sendJson(
                            deviceRef,
                            DeviceCommands.paramCommand(
                                    "setAcsDeviceDetails",
                                    "deviceid", device.getId(),
                                    "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "bathcontrolfanpower", seekBar.getProgress() + 1)
                            ).payload
                    );
                }
            }
        });

        // prepare
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(
                this, R.array.filter_descriptors, R.layout.spinner_big_text);
        filterAdapter.setDropDownViewResource(R.layout.spinner_drop_text);
        filterSpinner.setAdapter(filterAdapter);
        if (isEditable) {
            filterSpinner.postDelayed(this::attachFilterListener, 100);
        }

        SwitchBinder.bindSwitchRow(acousticSwitch, acousticRow);

        if (isEditable) {
            acousticSwitch.setOnCheckedChangeListener(this::onAcousticChanged);
        }

        SwitchBinder.bindSwitchRow(analogSwitch, analogRow);

        if (isEditable) {
            analogSwitch.setOnCheckedChangeListener(this::onAnalogChanged);
        }

        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);

        if (isEditable) {
            disabledSwitch.setOnCheckedChangeListener(this::onDisabledChanged);
        }

        // These rows stay clickable in read-only mode; their handlers check isEditable and show a
        // snackbar instead.
        restartRow.setOnClickListener(this::onRestartClick);

        defaultsRow.setOnClickListener(this::onDefaultsClick);

        protocolRow.setOnClickListener(this::onProtocolClick);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        this.navMenu = navigationView.getMenu();

        // The first fill uses the device state already cached in the backend. Fresh details are
        // requested only after an "acs_got_device_ids" event.
        refreshOnUi();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops events while the activity is not in the foreground. Every onResume registration is
     * paired with this removal.
     */
    @Override
    protected void onPause() {
        super.onPause();
        backend.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for backend events each time the activity comes to the foreground, so updates
        // sent while paused are missed until then.
        backend.addEventListener(this);
    }
}
