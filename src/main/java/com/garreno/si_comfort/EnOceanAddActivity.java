/*
 * Lets the user add window handles, push buttons or window sensors to a parent device, or replace
 * one item of a device chain, by sending an add command and then moving on to the calibration
 * screen. onCreate reads the backend choice, parent, optional item and device type from the intent
 * before initViews runs, because initViews branches on deviceType and existingItem. On save, the
 * spinner positions and the seek bar value are mapped to command parameters and sent through the
 * chosen DeviceManager. CalibrationActivity is then started with the same parent, backend and
 * type, and this screen finishes. While resumed, the activity listens to the manager and forwards
 * only events that concern its parent device.
 */
package com.garreno.si_comfort;

import app.device.DeviceChain;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import command.DeviceCommands;

import com.garreno.si_comfort.backend.CalibrationStep;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;

public class EnOceanAddActivity extends DrawerActivity implements DeviceManager.EventListener {

    /**
     * 1 selects window handles, 2 selects buttons, and any other value selects window sensors,
     * including the default 0 when the extra is missing; it picks the title, which controls are
     * shown and which command save sends.
     */
    private int deviceType;

    /**
     * Local backend when the intent's "io" is 0, cloud backend when it is 1; it is used for
     * lookup, for sending and for event registration.
     */
    private DeviceManager deviceManager;
    /**
     * The parent device resolved from the "parent" JSON extra; commands are sent to it and onEvent
     * matches against it.
     */
    private Device device;
    /**
     * Non-null only in replace mode. It is set only when the parent is a DeviceChain and the
     * intent carries an "item" extra.
     */
    private Device existingItem = null;

    /**
     * True until the first onResume and between onPause and the next onResume, so the listener is
     * added on first show and again after every pause.
     */
    private boolean pendingRefresh = true;

    private TextView doneText;

    private View programSection;

    private View secureHint;

    private ProgSwitch progSwitch;
    private View handleRow;
    private View windowTypeRow;
    private Spinner windowTypeSpinner;
    private View alarmRow;

    private View alarmTypeRow;
    private View sensitivityRow;
    private Spinner alarmTypeSpinner;
    private View sensorRow;
    private View sensitivityLabel;
    private ScrollAwareSeekBar sensitivitySeekBar;

    private void initViews() {
        doneText = findViewById(R.id.program_done);

        secureHint = findViewById(R.id.secure_hint);
        programSection = findViewById(R.id.program_section);

        progSwitch = findViewById(R.id.progswitch);
        handleRow = findViewById(R.id.row_handle);
        windowTypeRow = findViewById(R.id.row_windowtype);
        alarmRow = findViewById(R.id.row_alarm);
        windowTypeSpinner = findViewById(R.id.spinner_windowtype);
        alarmTypeRow = findViewById(R.id.row_alarmtype);
        sensitivityRow = findViewById(R.id.row_sensitivity);
        alarmTypeSpinner = findViewById(R.id.spinner_alarmtype);
        sensorRow = findViewById(R.id.row_nosensor);
        sensitivityLabel = findViewById(R.id.sensitivity_label);
        sensitivitySeekBar = findViewById(R.id.seekbar_sensitivity);

        int title;
        int name;

        // Replace mode only changes the done text, and only for handles and sensors; buttons
        // always use the add text and hide both the programming section and the secure hint.
        switch(deviceType) {
            case 1:
                title = R.string.enocean_addwindowhandles;
                name = existingItem == null ? R.string.enocean_addwindowhandles_done : R.string.enocean_replacehandle_done;
                break;
            case 2:
                title = R.string.enocean_addbuttons;
                name = R.string.enocean_addbuttons_done;
                programSection.setVisibility(View.GONE);
                secureHint.setVisibility(View.GONE);
                break;
            default:
                title = R.string.enocean_addwindowsensors;
                name = existingItem == null ? R.string.enocean_addwindowsensors_done : R.string.enocean_replacesensor_done;
                break;
        }
        setTitle(title);
        // remove quotes in done text (e.g. "Fertig") and replace by unicode char '✓'
        doneText.setText(getString(name).replaceAll("[\"„“]Fertig[\"„“]", "✓"));

        // init spinners for window type and alarm type of window handles

        if (deviceType == 1) {
            // Positions in these string arrays are what getHandleWindowType and getHandleAlarmType
            // translate, so reordering the arrays changes the values sent.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                getResources().getStringArray(R.array.enocean_handle_windowtypes));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            windowTypeSpinner.setAdapter(adapter);

            ArrayAdapter<String> alarmAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                getResources().getStringArray(R.array.enocean_alarmtypes));
            alarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            alarmTypeSpinner.setAdapter(alarmAdapter);
        }

        SwitchBinder.bindSwitchRow(progSwitch, programSection);
        // Checking the switch disables every option row and resets both spinners and the seek bar
        // to 0, so a checked switch means the reset values are sent; unchecking re-enables the
        // rows but keeps those reset values.
        progSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // enable/disable related controls
                final boolean enabled = !isChecked;

                handleRow.setEnabled(enabled);
                windowTypeRow.setEnabled(enabled);
                alarmRow.setEnabled(enabled);
                windowTypeSpinner.setEnabled(enabled);
                alarmTypeRow.setEnabled(enabled);
                sensitivityRow.setEnabled(enabled);
                alarmTypeSpinner.setEnabled(enabled);
                sensorRow.setEnabled(enabled);
                sensitivityLabel.setEnabled(enabled);
                sensitivitySeekBar.setEnabled(enabled);

                if(!enabled) {
                    // reset internal selection state if disabled
                    windowTypeSpinner.setSelection(0);
                    alarmTypeSpinner.setSelection(0);
                    sensitivitySeekBar.setProgress(0);
                }
            }
        });
        // initially reset the switch
        progSwitch.setChecked(false);
        // The listener is attached before these calls, so each state change they cause runs it and
        // applies either the disabled-and-reset state or the enabled state to the rows.
        progSwitch.performClick();

        // Restoring only happens when all three stored values differ from 0, 0 and 3 respectively;
        // otherwise the replacement starts from the reset state.
        if(existingItem != null && existingItem.getWindowType() != 0 && existingItem.getAlarmType() != 0 &&
            existingItem.getAlarmSensitivity() != 3)
        {
            // restore the settings of the device being replaced; a handle's stored types map back
            // to the positions that getHandleWindowType and getHandleAlarmType send them from
            progSwitch.performClick();

            // Example for a handle: stored window type 2 selects position 1 and stored alarm type
            // 1 selects position 0; for sensors the stored values are used as positions unchanged.
            windowTypeSpinner.setSelection(deviceType == 1 && existingItem.getWindowType() == 2 ?
                1 : existingItem.getWindowType());
            alarmTypeSpinner.setSelection(deviceType == 1 && existingItem.getAlarmType() == 1 ?
                0 : existingItem.getAlarmType());
            sensitivitySeekBar.setProgress(existingItem.getAlarmSensitivity());
        }

        // catch clicks on the container and pass through to spinner

        windowTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowTypeSpinner.performClick();
            }
        });

        alarmTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmTypeSpinner.performClick();
            }
        });
    }

    /**
     * Swaps the first two alarm type positions: position 0 sends 1, position 1 sends 0, and
     * position 2 or higher is sent as is.
     */
    private int getHandleAlarmType() {
        switch(alarmTypeSpinner.getSelectedItemPosition()) {
            case 1:
                return 0;
            case 0:
                return 1;
            default:
                return alarmTypeSpinner.getSelectedItemPosition();
        }
    }

    /**
     * Position 1 is sent as 2; every other position is sent unchanged, e.g. 0 gives 0 and 3 gives
     * 3.
     */
    private int getHandleWindowType() {
        return windowTypeSpinner.getSelectedItemPosition() == 1 ? 2:windowTypeSpinner.getSelectedItemPosition();
    }

    /**
     * Maps sensor window type positions: 0 to 2 stay unchanged, 3 becomes 4, 4 becomes 5 and 5
     * becomes 0x20; positions above 5 are sent unchanged.
     */
    private int getSensorWindowType() {
        switch(windowTypeSpinner.getSelectedItemPosition()) {
            case 5:
                return 0x20;
            case 4:
                return 5;
            case 3:
                return 4;
            default:
                return windowTypeSpinner.getSelectedItemPosition();
        }
    }

    /**
     * Returns the activity itself as the context that the DeviceManager listener interface asks
     * for.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onEvent(Device device, String event, Object tag) {
        // An event passes if either the device argument or the tag equals the parent device;
        // anything else is dropped before it reaches the inherited handleDeviceEvent.
        if(!this.device.equals(device) && !this.device.equals(tag)) {
            return;
        }

        super.handleDeviceEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enocean_add);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras none of these fields are set, and initViews falls back to the window
        // sensor layout because deviceType stays 0.
        if(getIntent().getExtras() != null) {
            switch(getIntent().getExtras().getInt("io")) {
                case 0:
                    deviceManager = ((Application_SI) getApplication()).getLocalBackend();
                    break;
                case 1:
                    deviceManager = ((Application_SI) getApplication()).getCloudBackend();
                    break;
            }
            device = deviceManager.getDevice(Device.fromJson(this, getIntent().getExtras().getString("parent")));

            // Replace mode needs both a chain parent and an "item" extra; the temporary
            // DeviceDelegate only resolves the item within the chain and is unregistered right
            // after, keeping just the looked-up Device.
            if(device instanceof DeviceChain && getIntent().getExtras().containsKey("item")) {
                DeviceDelegate delegate = new DeviceDelegate((Application_SI) getApplication(),
                    (DeviceChain) device, deviceManager);
                existingItem = delegate.getDevice(Device.fromJson(this,
                    getIntent().getStringExtra("item")));
                setTitle(R.string.enocean_replace_title);

                delegate.unregister();
            }
            // Read before initViews, which depends on it.
            deviceType = getIntent().getExtras().getInt("dev_type", 0);
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_enocean_window, menu);

        Drawable save = menu.findItem(R.id.save).getIcon();
        // Tints the save icon with the brand red; SRC_ATOP keeps the icon's shape and replaces its
        // colours.
        save.setColorFilter(getResources().getColor(R.color.brand_red, getTheme()), PorterDuff.Mode.SRC_ATOP);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.save:
                DeviceCommands.Request command;
                String editSerial = null;

                // Handles and sensors add "serialnr" only in replace mode, and editSerial is only
                // set then, so the calibration step gets null when adding new handles or sensors
                // and for every button.
                switch (deviceType) {
                    case 1:
                        if(existingItem == null) {
                            command = DeviceCommands.paramCommand("addHandleSecure",
                                "windowtype", getHandleWindowType(), "alarmtype", getHandleAlarmType(),
                                "alarmsens", sensitivitySeekBar.getProgress());
                        } else {
                            command = DeviceCommands.paramCommand("addHandleSecure",
                                "serialnr", existingItem.getSerial(),
                                "windowtype", getHandleWindowType(), "alarmtype", getHandleAlarmType(),
                                "alarmsens", sensitivitySeekBar.getProgress());
                            editSerial = existingItem.getSerial();
                        }
                        break;
                    case 2:
                        command = DeviceCommands.simpleCommand("addButtonSecure");
                        break;
                    default:
                        if(existingItem == null) {
                            // Sensors send the alarm type spinner position unmapped, unlike
                            // handles, whose alarm type goes through getHandleAlarmType.
                            command = DeviceCommands.paramCommand("addWindowSensor",
                                "windowtype", getSensorWindowType(), "alarmtype", alarmTypeSpinner.getSelectedItemPosition(),
                                "alarmsens", sensitivitySeekBar.getProgress());
                        } else {
                            command = DeviceCommands.paramCommand("addWindowSensor",
                                "serialnr", existingItem.getSerial(),
                                "windowtype", getSensorWindowType(), "alarmtype", alarmTypeSpinner.getSelectedItemPosition(),
                                "alarmsens", sensitivitySeekBar.getProgress());
                            editSerial = existingItem.getSerial();
                        }
                        break;
                }

                // The payload goes to the parent device through the backend chosen by "io".
                deviceManager.sendJson(device, command.payload);

                // prepare launching the calibration activity
                Intent intent = new Intent(this, CalibrationActivity.class);
                intent.putExtra("parent", getIntent().getStringExtra("parent"));
                // The calibration step gets the raw window type spinner position, not the mapped
                // value sent in the command: for example, sensor position 5 sends 0x20 in the
                // command but passes 5 here.
                intent.putExtra("cal", new CalibrationStep(editSerial, windowTypeSpinner.getSelectedItemPosition(), Integer.MIN_VALUE));
                intent.putExtra("io", getIntent().getIntExtra("io", 0));
                intent.putExtra("dev_type", deviceType);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from
                // calibration does not return to the add form.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener while paused stops events from reaching a hidden screen; the flag
        // makes onResume register it again.
        deviceManager.removeEventListener(this);
        pendingRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pendingRefresh) {
            deviceManager.addEventListener(this);
            pendingRefresh = false;
        }
    }
}
