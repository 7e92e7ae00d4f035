/*
 * Shows and edits the settings of one ACS drive that sits under a parent device, and sends every
 * change as a "setAcsDeviceDetails" command through the chosen DeviceManager. onCreate picks the
 * local or cloud backend from the "io_type" extra and finds the parent and its sub-device. It then
 * binds the widgets and, only when editing is allowed, attaches the listeners that send commands.
 * Replies reach onEvent while the activity is resumed: a details reply refreshes every widget
 * through updateViews on the UI thread, and a protocol reply opens a log dialog. Actions that
 * change or restart the drive ask for confirmation first, and show a password hint when editing is
 * off.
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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

public class AcsDriveClDetailActivity  extends DrawerActivity implements  DeviceManager.EventListener {

    /**
     * Anchor view for every snackbar shown by showSnackbar.
     */
    private View coordinatorView;
    private Snackbar snackbar;
    private Context appContext;

    /**
     * device is the sub-device shown here; deviceKey is its parent, used both to filter events and
     * as the target of every sendJson call.
     */
    AcsDevice device;
    Device deviceKey;
    DeviceManager deviceManager;

    private Menu menu;
    private TextView volumeText;

    /**
     * Last snapped volume step, 0 to 4, running opposite to the bar: 0 is 100 % and 4 is 0 %.
     */
    private int volumeLevel;
    /**
     * True only when "io_type" is 0 (local backend). It decides whether listeners are attached and
     * whether action rows open a dialog or the password hint.
     */
    private boolean canEdit;
    /**
     * Chooses which log onEvent copies when a protocol reply arrives; requestProtocolData sets it
     * before asking.
     */
    private int protocolType;

    /**
     * Filled in onEvent, then read by showProtocolDialog and by the email in
     * confirmProtocolUpdate.
     */
    private String protocolTitle;
    private String protocolDescription;

    private TextView nameText;
    private ImageView iconImage;
    private View nameRow;

    private Spinner signalSoundsSpinner;
    private ProgSwitch activeLevelSwitch;
    private View activeLevelRow;
    private Spinner tiltSpinner;
    private Spinner windowTypeSpinner;
    private View windowTypeRow;
    private ProgSwitch autoLockSwitch;
    private View autoLockRow;
    private SeekBar volumeSeekBar;
    private Spinner speedSpinner;
    private View speedRow;
    private ProgSwitch analogIosSwitch;
    private View analogIosRow;
    private ProgSwitch disabledSwitch;
    private View disabledRow;
    private View hallSensorRow;
    private View teachTraversePathRow;
    private View protocolRow;
    private View defaultsRow;
    private View restartRow;

    /**
     * Read once when the class loads; used to format the volume percentage.
     */
    static final Locale locale = Locale.getDefault();

    @Override
    public Context getContext() {return null;}

    /**
     * A snackbar that is still shown is dismissed first, so only the newest message is visible.
     * The given callback is removed from it before the dismissal; callers here pass null.
     */
    public void showSnackbar(int msgId, Snackbar.Callback callback) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(coordinatorView, msgId, Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    @Override
    public void onEvent(Device device, String event, Object data) {
        // Events for other parent devices are dropped. Common events go to the base class before
        // the cases below.
        if (!deviceKey.equals(device)) return;
        super.handleDeviceEvent(event);

        switch (event) {
            case "acs_got_device_ids":
                // data holds a sub-device id. Details are re-requested only when the id is this
                // drive's, and only after the 500 ms delay in requestDeviceDetailsDelayed.
                if (((int)data) == this.device.getId()) {
                    requestDeviceDetailsDelayed();
                }
                break;

            case "acs_got_device":
                // Goes through runOnUiThread, so the widgets are touched only on the UI thread,
                // whatever thread delivers the event.
                scheduleViewUpdate();
                break;

            case "acs_protcol":
                // 0 is the value requestProtocolData sends. Any other value leaves the previous
                // title and text unchanged.
                switch (protocolType) {
                    case 0:
                        protocolTitle = getString(R.string.log_title);
                        protocolDescription = this.device.getEventLog();
                        break;
                    case 1:
                        protocolTitle = getString(R.string.mix_log_title);
                        protocolDescription = this.device.getLogData();
                        break;
                    case 2:
                        protocolTitle = getString(R.string.err_log_title);
                        protocolDescription = this.device.getVersionInfo();
                        break;
                }
                // The dialog must be built on the UI thread, so it is posted rather than shown
                // directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProtocolDialog();
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only a second back press leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acs_drive_cl_detail);

        coordinatorView = findViewById(R.id.coordinator);
        appContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        Application_SI app = (Application_SI)getApplication();

        if (extras != null) {
            // io_type 0 gives an editable view on the local backend; any other value gives a
            // read-only view on the cloud backend.
            canEdit = extras.getInt("io_type") == 0;
            deviceManager = canEdit ? app.getLocalBackend() : app.getCloudBackend();

            // Device.fromJson builds a key from the "device" extra, and getDevice turns it into
            // the manager's own instance, so the equals check in onEvent matches it.
            deviceKey = deviceManager.getDevice(Device.fromJson(this, extras.getString("device")));
            // Picks the sub-device whose id is the "device_id" extra and treats it as an
            // AcsDevice.
            device = ((AcsDevice) deviceKey.getSubDevice(extras.getInt("device_id")));
        }
        nameText = findViewById(R.id.device_name);
        iconImage = findViewById(R.id.device_icon);

        nameRow = findViewById(R.id.name_row);
        signalSoundsSpinner = findViewById(R.id.sig_sounds_spinner);

        activeLevelSwitch = findViewById(R.id.adjust_active_sw);
        activeLevelRow = findViewById(R.id.adjust_active_row);

        tiltSpinner = findViewById(R.id.tilt_spinner);

        windowTypeSpinner = findViewById(R.id.window_type_spinner);
        windowTypeRow = findViewById(R.id.window_type_row);

        autoLockSwitch = findViewById(R.id.autolock_sw);
        autoLockRow = findViewById(R.id.autolock_row);

        volumeText = findViewById(R.id.vol_text);
        volumeSeekBar = findViewById(R.id.volume_sb);

        speedSpinner = findViewById(R.id.speed_spinner);
        speedRow = findViewById(R.id.speed_row);

        analogIosSwitch = findViewById(R.id.analog_sw);
        analogIosRow = findViewById(R.id.analog_row);

        disabledSwitch = findViewById(R.id.disabled_sw);
        disabledRow = findViewById(R.id.disabled_row);

        hallSensorRow = findViewById(R.id.hall_sensor_row);
        teachTraversePathRow = findViewById(R.id.teach_traverse_path_row);

        protocolRow = findViewById(R.id.protocol_log_row);
        defaultsRow = findViewById(R.id.defaults_row);
        restartRow = findViewById(R.id.restart_row);

        setTitle(device.getName());
        iconImage.setImageResource(device.getIconRes());

        nameRow.setOnClickListener(this::showRenameDialog);

        ArrayAdapter<CharSequence> siqnalSoundsAdapter = ArrayAdapter.createFromResource(this,
                R.array.signal_sounds_array, R.layout.simple_spinner_display);

        siqnalSoundsAdapter.setDropDownViewResource(R.layout.simple_spinner_popup);
        signalSoundsSpinner.setAdapter(siqnalSoundsAdapter);

        // Listeners are attached late so that the initial selection is not sent back to the device
        if (canEdit) {
            signalSoundsSpinner.postDelayed(this::attachSignalSoundsListener, 100);
        }

        SwitchBinder.bindSwitchRow(activeLevelSwitch, activeLevelRow);

        if (canEdit) {
            activeLevelSwitch.setOnCheckedChangeListener(this::onActiveLevelChanged);
        }

        // Parents with a window type get the alternative tilt list; the first adapter is then
        // replaced and never used.
        ArrayAdapter<CharSequence> tiltFuncAdapter = ArrayAdapter.createFromResource(this,
                R.array.tilt_func_array, R.layout.simple_spinner_display);
        if (deviceKey.hasWindowType()) {
            tiltFuncAdapter = ArrayAdapter.createFromResource(this,
                    R.array.tilt_func_array_wt, R.layout.simple_spinner_display);
        }

        tiltFuncAdapter.setDropDownViewResource(R.layout.simple_spinner_popup);
        tiltSpinner.setAdapter(tiltFuncAdapter);

        if (canEdit) {
            tiltSpinner.postDelayed(this::attachTiltFuncListener, 100);
        }

        // The window type row is visible only when the parent has a window type; updateViews also
        // sets this spinner only in that case.
        windowTypeRow.setVisibility(deviceKey.hasWindowType() ? View.VISIBLE : View.GONE);

        ArrayAdapter<CharSequence> windowTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.window_type_array, R.layout.simple_spinner_display);

        windowTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_popup);
        windowTypeSpinner.setAdapter(windowTypeAdapter);

        if (canEdit) {
            windowTypeSpinner.postDelayed(this::attachWindowTypeListener, 100);
        }

        SwitchBinder.bindSwitchRow(autoLockSwitch, autoLockRow);
        if (canEdit) {
            autoLockSwitch.setOnCheckedChangeListener(this::onAutoLockChanged);
        }

        // The bar only shows the volume; a command is sent when the finger is lifted, not on every
        // step.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snap to five steps; the device level runs opposite to the bar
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

                // Example: progress 50 lies in 38 to 62, so the level is 2 and the bar is reset to
                // (4 - 2) * 25 = 50, shown as "50 %"; progress 90 gives level 0 and 100 %. Each
                // snapped value lies inside its own band, so the change made by setProgress yields
                // the same level and the bar settles.
                seekBar.setProgress((4 - volumeLevel) * 25);
                volumeText.setText(String.format(locale, "%d %%", (4 - volumeLevel) * 25));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the snapped level, not the raw progress. Nothing is sent in read-only
                // mode, although the bar still moves.
                if (canEdit) {
                    deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "volume", volumeLevel)).payload);
                }
            }
        });

        ArrayAdapter<CharSequence> speedAdapter = ArrayAdapter.createFromResource(this,
                R.array.speed_array, R.layout.simple_spinner_display);

        speedAdapter.setDropDownViewResource(R.layout.simple_spinner_popup);
        speedSpinner.setAdapter(speedAdapter);
        if (canEdit) {
            speedSpinner.postDelayed(this::attachSpeedListener, 100);
        }

        SwitchBinder.bindSwitchRow(analogIosSwitch, analogIosRow);

        if (canEdit) {
            analogIosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Sent as soon as the switch changes, with its new state inside the
                    // device-specific settings.
                    deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "analogios", b)).payload);
                }
            });
        }

        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);

        if (canEdit) {
            disabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unlike the other settings, the disabled flag is sent as its own "isdisabled"
                    // parameter and is not passed through DeviceStateCodec.
                    deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "isdisabled", b).payload);
                }
            });
        }

        // The hall sensor row shows only when the drive supports a level, and the teach row only
        // when it supports a limit. Their click handlers are set either way.
        hallSensorRow.setVisibility(device.supportsLevel() ? View.VISIBLE : View.GONE);
        hallSensorRow.setOnClickListener(this::showHallSensorDialog);

        teachTraversePathRow.setVisibility(device.supportsLimit() ? View.VISIBLE : View.GONE);
        teachTraversePathRow.setOnClickListener(this::showTeachTraversePathDialog);

        // Each of these rows asks for confirmation or, in read-only mode, shows the password hint;
        // the protocol row sends its request at once.
        protocolRow.setOnClickListener(this::requestProtocolData);
        defaultsRow.setOnClickListener(this::showResetDefaultsDialog);
        restartRow.setOnClickListener(this::showRestartDialog);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

        // Fills the widgets from the state already held for the drive before any reply arrives.
        scheduleViewUpdate();
    }

    /**
     * The text is sent exactly as typed, including an empty name. The details are read back, so
     * the name the device keeps is shown.
     */
    private void saveDeviceName(EditText et, DialogInterface dialog, int which) {
        String name = et.getText().toString();
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicename", name).payload);
        requestDeviceDetailsDelayed();
    }

    /**
     * The keyboard's Done action presses OK, so saving takes the same path as the button. Other
     * actions return false and keep their default handling.
     */
    private static boolean onNameEditorAction(final AlertDialog dlg, TextView tv, int actionId, KeyEvent e) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    /**
     * The field starts with the current name and the cursor at its end.
     */
    private void showRenameDialog(View view) {
        final View layout = getLayoutInflater().inflate(R.layout.rename_dialog_edittext, null);

        EditText et = layout.findViewById(R.id.device_name_et);
        String name = device.getName();
        et.setText(name);
        et.setSelection(name.length());

        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.device_name)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> saveDeviceName(et, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Resizes the dialog when the keyboard opens, so the field and buttons stay visible.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dlg.show();

        // The listener keeps dlg, so Done can press that dialog's OK button.
        et.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(dlg, v, actionId, event));
        et.requestFocus();
    }

    /**
     * The four attach methods run 100 ms after onCreate posts them. Each listener sends the
     * spinner position plus one.
     */
    private void attachSignalSoundsListener() {
        signalSoundsSpinner.setOnItemSelectedListener(new SignalSoundsListener());
    }

    /**
     * The switch state is sent as "ds_active_level", encoded for this drive's type.
     */
    private void onActiveLevelChanged(CompoundButton button, boolean b) {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_active_level", b)).payload);
    }

    private void attachTiltFuncListener() {
        tiltSpinner.setOnItemSelectedListener(new TiltFuncListener());
    }

    private void attachWindowTypeListener() {
        windowTypeSpinner.setOnItemSelectedListener(new WindowTypeListener());
    }

    private void onAutoLockChanged(CompoundButton button, boolean b) {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_auto_lock", b)).payload);
    }

    private void attachSpeedListener() {
        speedSpinner.setOnItemSelectedListener(new SpeedListener());
    }

    /**
     * Positive button of the hall sensor dialog; sends a one-off "adjusthallsensor" flag set to
     * true.
     */
    private void adjustHallSensor(DialogInterface dialog, int which) {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "adjusthallsensor", true)).payload);
    }

    /**
     * In read-only mode the dialog is replaced by the password hint.
     */
    private void showHallSensorDialog(View view) {
        if (canEdit) {
            new AlertDialog.Builder(this, R.style.LightDialogTheme)
                    .setTitle(R.string.adjust_hall_sensor)
                    .setMessage(R.string.confirm_adjust_hall_sensor)
                    .setPositiveButton(R.string.yes, this::adjustHallSensor)
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            showSnackbar(R.string.enter_password, null);
        }
    }

    /**
     * Positive button of the teach dialog; sends a one-off "teachtraversepath" flag set to true.
     */
    private void teachTraversePath(DialogInterface dialog, int which) {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "teachtraversepath", true)).payload);
    }

    private void showTeachTraversePathDialog(View view) {
        if (canEdit) {
            new AlertDialog.Builder(this, R.style.LightDialogTheme)
                    .setTitle(R.string.adjust_hall_sensor)
                    .setMessage(R.string.confirm_teach_traverse_path)
                    .setPositiveButton(R.string.yes, this::teachTraversePath)
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            showSnackbar(R.string.enter_password, null);
        }
    }

    /**
     * Mails the current log with "[CL] " before its title and an empty recipient list. The
     * follow-up notice opens only when sendEmail returns true.
     */
    private void confirmProtocolUpdate(DialogInterface dialog, int which) {
        if (ViewUtils.sendEmail(this, new String[]{}, "[CL] " + protocolTitle, protocolDescription)) {
            runOnUiThread(new ProtocolDialogRunnable(this));
        }
    }

    /**
     * Close just dismisses the dialog; Save hands the log to confirmProtocolUpdate.
     */
    private  void showProtocolDialog() {
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(protocolTitle)
                .setMessage(protocolDescription)
                .setPositiveButton(R.string.close, null)
                .setNeutralButton(R.string.save, this::confirmProtocolUpdate)
                .show();
    }

    /**
     * Positive button of the defaults dialog; sends a "defaults" flag set to true.
     */
    private void resetDefaults(DialogInterface dialog, int which) {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "defaults", true)).payload);
    }

    private void showResetDefaultsDialog(View view) {
        if (canEdit) {
            new AlertDialog.Builder(this, R.style.LightDialogTheme)
                    .setTitle(R.string.adjust_hall_sensor)
                    .setMessage(R.string.confirm_reset_defaults)
                    .setPositiveButton(R.string.yes, this::resetDefaults)
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            showSnackbar(R.string.enter_password, null);
        }
    }

    /**
     * Always asks for type 0. The answer comes back as the "acs_protcol" event, which opens the
     * dialog.
     */
    private void requestProtocolData(View view) {
        if (canEdit) {
            protocolType = 0;
            deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("getProtocolData", "deviceid", device.getId(), "protocoltype", protocolType).payload);
        } else {
            showSnackbar(R.string.enter_password, null);
        }
    }

    /**
     * Positive button of the restart dialog; "restart" is sent as its own parameter, outside the
     * device-specific settings.
     */
    private void restartDevice(DialogInterface dialog, int which) {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "restart", true).payload);
    }

    private void showRestartDialog(View view) {
        if (canEdit) {
            new AlertDialog.Builder(this, R.style.LightDialogTheme)
                    .setTitle(R.string.adjust_hall_sensor)
                    .setMessage(R.string.confirm_restart)
                    .setPositiveButton(R.string.yes, this::restartDevice)
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            showSnackbar(R.string.enter_password, null);
        }
    }

    /**
     * Waits 500 ms on the main looper before asking, so the request follows the preceding command
     * or reply.
     */
    private void requestDeviceDetailsDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> requestDeviceDetails(), 500);
    }

    private void requestDeviceDetails() {
        deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("getAcsDeviceDetails", "deviceid", device.getId()).payload);
    }

    /**
     * Spinner positions are device values minus one, the inverse of pos + 1 in the listeners:
     * speed 3 selects position 2. Volume 1 sets the bar to (4 - 1) * 25 = 75 and the text to "75
     * %".
     */
    private void updateViews() {
        nameText.setText(device.getName());
        signalSoundsSpinner.setSelection(device.getSignalSounds() - 1);
        // The drive reports the active level it is sent (ds_active_level) as its clamp 7 level.
        activeLevelSwitch.setSilentChecked(device.isClamp7Level());
        tiltSpinner.setSelection(device.getTiltFunc() - 1);
        if (deviceKey.hasWindowType())
            windowTypeSpinner.setSelection(deviceKey.getWindowType() - 1);
        autoLockSwitch.setSilentChecked(device.isAutoLock());
        volumeSeekBar.setProgress((4 - device.getVolume()) * 25);
        volumeText.setText(String.format(locale, "%d %%", (4 - device.getVolume()) * 25));
        speedSpinner.setSelection(device.getSpeed() - 1);
        analogIosSwitch.setSilentChecked(device.isAnalogIos());
        disabledSwitch.setSilentChecked(device.isDisabled());
    }

    private void scheduleViewUpdate() {
        runOnUiThread(() -> updateViews());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listening stops while paused, so replies that arrive then are not shown; onResume
        // registers again.
        deviceManager.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.addEventListener(this);
    }

    /**
     * Static, so it holds only the activity passed in. It shows the notice that follows a
     * successful email.
     */
    static class ProtocolDialogRunnable implements Runnable {
        private final AcsDriveClDetailActivity activity;

        ProtocolDialogRunnable(final AcsDriveClDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            new AlertDialog.Builder(activity, R.style.LightDialogTheme)
                    .setTitle(activity.getString(R.string.update_protocol_title))
                    .setMessage(activity.getString(R.string.update_protocol_text))
                    .setPositiveButton(R.string.close, null)
                    .show();
        }
    }

    /**
     * Sends the chosen signal sound as position plus one, so the first entry is 1.
     */
    class SignalSoundsListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_signal_sounds", pos + 1)).payload);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Sends the tilt function as position plus one; the list used depends on whether the parent
     * has a window type.
     */
    class TiltFuncListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_tilt_func", pos + 1)).payload);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Sends the window type as position plus one.
     */
    class WindowTypeListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "window_type", pos + 1)).payload);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Sends the speed as position plus one.
     */
    class SpeedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "ds_speed", pos + 1)).payload);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
