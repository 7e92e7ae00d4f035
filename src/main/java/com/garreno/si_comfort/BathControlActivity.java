/*
 * Shows and edits the bath settings of one device: two mode spinners, a fan power slider and an
 * overrun time picker. onCreate picks the local or cloud backend from the "io" extra and looks up
 * the device parsed from the "item" extra. It then fills each widget from the device and attaches
 * listeners that send one setDeviceParams command per change. While resumed, the activity listens
 * on that backend, and each "bath" event for the same device refreshes the widgets on the main
 * thread.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.ui.HighlightAdapter;

import command.DeviceCommands;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BathControlActivity extends DrawerActivity implements DeviceManager.EventListener {
    private DeviceManager controller;
    private Device device;
    private Spinner activeModeSpinner;
    private Spinner passiveModeSpinner;
    private SeekBar fanSeekBar;
    private TextView fanPowerLabel;
    private TextView runtimeLabel;
    /**
     * Zero-based spinner positions last seen; the listeners send a command only when the selected
     * position differs, so selecting the current position again sends nothing.
     */
    private int activeModeIndex = 0;
    private int passiveModeIndex = 0;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onEvent(Device changedDevice, String updateType, Object value) {
        // Events for other devices stop here, so the superclass handler only sees events for this
        // device.
        if (!this.device.equals(changedDevice)) return;
        super.handleDeviceEvent(updateType);
        switch(updateType) {
            case "bath":
                // Posting to the main looper keeps widget updates on the UI thread, whichever
                // thread delivers the event.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (device.hasBathData()) {
                            // Device modes are 1-based and spinner positions 0-based: active mode
                            // 2 selects position 1. Passing false skips the selection animation.
                            activeModeSpinner.setSelection(device.getBathActiveMode() - 1, false);
                            passiveModeSpinner.setSelection(device.getBathPassiveMode() - 1, false);
                            fanSeekBar.setProgress(device.getBathFanPower());
                            int batchRunTime = device.getBathOverrunTime();
                            // Values up to 60 show as minutes, so 15 gives the minutes text with
                            // 15; anything higher shows the always text.
                            if (batchRunTime <= 60) {
                                runtimeLabel.setText(getResources().getString(R.string.bad_runtime_minutes, batchRunTime));
                            } else {
                                runtimeLabel.setText(getResources().getString(R.string.bad_runtime_always));
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bath_control);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The screen needs both extras: "io" 0 takes the local backend and 1 the cloud one, while
        // other values leave controller unset. The device used from here on is what the backend's
        // getDevice returns for the parsed one, and onEvent compares against it.
        if (this.getIntent().getExtras() != null) {
            switch(this.getIntent().getExtras().getInt("io")) {
                case 0:
                    this.controller = ((Application_SI) this.getApplication()).getLocalBackend();
                    break;
                case 1:
                    this.controller = ((Application_SI) this.getApplication()).getCloudBackend();
                    break;
            }
            Device data = Device.fromJson(this, this.getIntent().getExtras().getString("item"));
            this.device = controller.getDevice(data);
        }
        this.activeModeSpinner = this.findViewById(R.id.spin_bath_active_mode);
        this.passiveModeSpinner = this.findViewById(R.id.spin_bath_passive_mode);
        this.fanSeekBar = this.findViewById(R.id.seek_bath_fan);
        this.fanPowerLabel = this.findViewById(R.id.text_bath_fan_speed);
        this.runtimeLabel = this.findViewById(R.id.text_bath_duration);
        View durationBtn = this.findViewById(R.id.button_bath_duration);
        this.findViewById(R.id.button_bath).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeModeSpinner.performClick();
            }
        });
        String[] activeModes = this.getResources().getStringArray(R.array.bath_control_modes_active);
        List<String> spinnerArrayActiveMode = new ArrayList<>(Arrays.asList(activeModes));
        HighlightAdapter activeModeAdapter = new HighlightAdapter(
                this, R.layout.layout_spinner_item_settings, spinnerArrayActiveMode);
        activeModeSpinner.setAdapter(activeModeAdapter);
        // The index is stored and the selection set before the listener is attached, so the
        // spinner's first callback matches the index and sends nothing.
        this.activeModeIndex = device.getBathActiveMode() - 1;
        this.activeModeSpinner.setSelection(activeModeIndex);
        this.activeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != activeModeIndex) {
                    activeModeIndex = position;
                    // Position 0 sends IN and any other position sends OUT.
                    String paramValue = position == 0 ? "IN" : "OUT";
                    controller.sendJson(device,
                            DeviceCommands.paramCommand("setDeviceParams", "bathcontrolmodeactive", paramValue).payload);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.findViewById(R.id.button_bath_passive_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passiveModeSpinner.performClick();
            }
        });
        String[] passiveModes = this.getResources().getStringArray(R.array.bath_control_modes_passive);
        List<String> spinnerArrayPassiveMode = new ArrayList<>(Arrays.asList(passiveModes));
        HighlightAdapter passiveModeAdapter = new HighlightAdapter(
                this, R.layout.layout_spinner_item_settings, spinnerArrayPassiveMode);
        passiveModeSpinner.setAdapter(passiveModeAdapter);
        this.passiveModeIndex = device.getBathPassiveMode() - 1;
        this.passiveModeSpinner.setSelection(passiveModeIndex);
        this.passiveModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != passiveModeIndex) {
                    passiveModeIndex = position;
                    // Positions 0, 1 and 2 map to IN, OUT and IGNORE; any other position falls
                    // back to IN.
                    String paramValue = "IN";
                    switch(position) {
                        case 0:
                            paramValue = "IN";
                            break;
                        case 1:
                            paramValue = "OUT";
                            break;
                        case 2:
                            paramValue = "IGNORE";
                            break;
                    }
                    controller.sendJson(device,
                            DeviceCommands.paramCommand("setDeviceParams", "bathcontrolmodepassive", paramValue).payload);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        fanSeekBar.setMax(100);
        this.fanSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below the device minimum snap back to it. The setProgress call re-enters
                // this method with the minimum, which then updates the label: with a minimum of
                // 20, a drag to 10 leaves the slider at 20.
                if (progress < device.getBathMinFanPower()){
                    fanSeekBar.setProgress(device.getBathMinFanPower());
                } else {
                    fanPowerLabel.setText(getString(R.string.bathFanSpeed, Math.round(device.getBathFanSpeed(progress))));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command goes out only when the finger lifts, so a drag sends one value
                // rather than every step.
                controller.sendJson(device,
                        DeviceCommands.paramCommand("setDeviceParams", "bathcontrolfanpower", seekBar.getProgress()).payload);
            }
        });
        // Setting the start value after the listener fills the label without sending anything,
        // since only onStopTrackingTouch sends.
        fanSeekBar.setProgress(device.getBathFanPower());

        int batchRunTime = device.getBathOverrunTime();
        if (batchRunTime <= 60) {
            runtimeLabel.setText(getResources().getString(R.string.bad_runtime_minutes, batchRunTime));
        } else {
            runtimeLabel.setText(getResources().getString(R.string.bad_runtime_always));
        }
        // The picker list has 62 entries: "0" to "60" at indices 0 to 60 and the always text at
        // index 61, so a picker value equals minutes and 61 means always.
        List<String> runtimeList = new ArrayList<>();
        for (int i = 0; i <= 60; i++) {
            runtimeList.add(Integer.toString(i));
        }
        runtimeList.add(this.getString(R.string.bad_runtime_always));
        durationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NumberPicker numberPicker = new SizedNumberPicker(BathControlActivity.this);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(runtimeList.size() - 1);
                numberPicker.setDisplayedValues(runtimeList.toArray(new String[0]));
                // Blocking descendant focus keeps the picker's text field from taking keyboard
                // input.
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                numberPicker.setValue(device.getBathOverrunTime());
                (new AlertDialog.Builder(BathControlActivity.this, R.style.AlertDialogInputStyle))
                        .setTitle(R.string.bad_runtime_pick)
                        .setView(numberPicker)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the picker index, so picking the always entry sends 61.
                                controller.sendJson(device,
                                        DeviceCommands.paramCommand("setDeviceParams", "bathcontroloverruntime",
                                                numberPicker.getValue()).payload);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is held only between onResume and onPause, so a paused screen gets no
        // events.
        this.controller.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.controller.addEventListener(this);
    }
}
