/*
 * Edits one device timer on a form and sends it to the device when the done action is pressed.
 * onCreate picks the local or cloud backend from the "io" extra, resolves the device from the
 * "item" JSON, and either copies an existing timer or creates a blank one. bindViews then caches
 * the views, and setupViews fills them from the timer and attaches listeners. The listeners write
 * their changes into the timer field, so nothing reaches the device until isTimerValid passes and
 * the setTimer payload is sent. Spinner positions and fan mode numbers are linked by per-device
 * offsets, and modePosition applies the reverse mapping.
 */
package com.garreno.si_comfort;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.ui.HighlightAdapter;

import command.DeviceCommands;

import com.garreno.si_comfort.backend.BaseTimer;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.MultiValueSetting;
import com.garreno.si_comfort.backend.ToggleSetting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TimerDetailsActivity extends DrawerActivity implements DeviceManager.EventListener {

    private DeviceManager repository;
    private Device device;
    /**
     * Working timer being edited: either the result of copy() on an existing entry or a new
     * object. It is the only thing sent when done is pressed.
     */
    private BaseTimer timer;

    private View timeRow;
    private TextView timeText;

    private View durationRow;
    private TextView durationText;

    private View sectionRow;
    private View modeRow;
    private Spinner modeSpinner;
    private View sliderRow;
    private View sliderLabelRow;

    private TextView modeText;
    private TextView levelText;
    private SeekBar levelSeekBar;

    private ToggleButton toggleBit6;
    private ToggleButton toggleBit5;
    private ToggleButton toggleBit4;
    private ToggleButton toggleBit3;
    private ToggleButton toggleBit2;
    private ToggleButton toggleBit1;
    private ToggleButton toggleBit0;

    /**
     * Caches the form's views. This must run after setContentView in onCreate and before
     * setupViews, which dereferences every field set here.
     */
    private void bindViews() {
        timeRow = findViewById(R.id.arequestate_row);
        timeText = findViewById(R.id.often);

        durationRow = findViewById(R.id.duration_row);
        durationText = findViewById(R.id.action);

        sectionRow = findViewById(R.id.lining);

        modeRow = findViewById(R.id.favorites_list_empty);
        modeSpinner = findViewById(R.id.option_spinner);

        sliderRow = findViewById(R.id.top_options);
        sliderLabelRow = findViewById(R.id.astronomical_hierarchical);

        modeText = findViewById(R.id.subtitle);
        levelText = findViewById(R.id.fuel);
        levelSeekBar = findViewById(R.id.ventilationlevel);

        // The seven day toggles are named by the weekday bit they control: bit 0 is Monday, up to
        // bit 6 for Sunday, as the setChecked calls in setupViews show.
        toggleBit6 = findViewById(R.id.tbHh);
        toggleBit5 = findViewById(R.id.vpnHeader);
        toggleBit4 = findViewById(R.id.tbHm);
        toggleBit3 = findViewById(R.id.TiHeader);
        toggleBit2 = findViewById(R.id.hh);
        toggleBit1 = findViewById(R.id.mainHidden);
        toggleBit0 = findViewById(R.id.TiSearchButton);
    }

    /**
     * Fills each row from the current timer and attaches listeners. The duration, fan mode and
     * level rows are only made active when the timer supports them. Each toggle's listener is
     * attached after its initial setChecked, so filling the form does not write back into the
     * timer.
     */
    private void setupViews() {
        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a time picker seeded with the current power-on time, following the user's
                // 12 or 24 hour setting.
                new TimePickerDialog(TimerDetailsActivity.this,
                        R.style.AppThemeDialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // The timer is updated first and the label is rebuilt from the
                                // timer's getters, so the text shows what the timer actually
                                // stored.
                                timer.setPoweronTime(hour, minute);

                                Date time = null;
                                try {
                                    // Builds an "H-m" string such as "7-5" for 07:05 and parses it
                                    // with the root locale. This only produces a Date that the
                                    // system time format can render in the user's style, e.g.
                                    // "07:05" or "7:05 AM".
                                    time = new SimpleDateFormat("H-m", Locale.ROOT)
                                            .parse(timer.getPoweronHour() + "-" + timer.getPoweronMinute());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                timeText.setText(DateFormat.getTimeFormat(TimerDetailsActivity.this).format(time));
                            }
                        },
                        timer.getPoweronHour(),
                        timer.getPoweronMinute(),
                        DateFormat.is24HourFormat(TimerDetailsActivity.this)
                ).show();
            }
        });

        // Same conversion as in the picker callback, used for the initial label.
        Date time = null;
        try {
            time = new SimpleDateFormat("H-m", Locale.ROOT)
                    .parse(timer.getPoweronHour() + "-" + timer.getPoweronMinute());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        timeText.setText(DateFormat.getTimeFormat(this).format(time));

        // The duration row is only made visible and clickable when the timer has a duration.
        if (timer.hasDuration()) {
            durationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View picker = LayoutInflater.from(TimerDetailsActivity.this).inflate(R.layout.dialog_timer_duration, null, false);

                    SizedNumberPicker hourPicker = picker.findViewById(R.id.hour);
                    SizedNumberPicker minutePicker = picker.findViewById(R.id.minute);

                    // Hours run from 0 to 17 and minutes from 0 to 59. The formatter pads both to
                    // two digits, so 5 shows as 05.
                    hourPicker.setMaxValue(17);
                    minutePicker.setMaxValue(59);

                    NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
                        @Override
                        public String format(int i) {
                            return String.format(Locale.getDefault(), "%02d", i);
                        }
                    };

                    minutePicker.setFormatter(formatter);
                    hourPicker.setFormatter(formatter);

                    // The values are seeded after the ranges are set, because a NumberPicker
                    // clamps setValue to its current minimum and maximum.
                    hourPicker.setValue(timer.getDurationHour());
                    minutePicker.setValue(timer.getDurationMinute());
// Build the dialog
                    new AlertDialog.Builder(TimerDetailsActivity.this, R.style.AppThemeDialog)
                            .setTitle(R.string.menu_duration)
                            .setView(picker)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK writes both values and refreshes the label from the
                                    // timer. Cancel has a null listener and just closes, leaving
                                    // the timer's duration untouched.
                                    timer.setDuration(hourPicker.getValue(), minutePicker.getValue());
                                    durationText.setText(getString(R.string.command_duration_text,
                                            timer.getDurationHour(),
                                            timer.getDurationMinute()));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
            });

            durationRow.setVisibility(View.VISIBLE);
            durationText.setText(getString(R.string.command_duration_text,
                    timer.getDurationHour(),
                    timer.getDurationMinute()));
        }

        // Picks the mode labels. Fan timers use a list chosen by model number, and any unlisted
        // model falls back to the same list as model 8. Button-action timers use their own list,
        // and any other timer leaves the spinner empty.
        String[] modes = new String[0];
        if (timer.hasFan()) {
            switch (device.getModelNumber()) {
                case 5:
                    modes = getResources().getStringArray(R.array.drive_comfort);
                    break;
                case 8:
                    modes = getResources().getStringArray(R.array.value_insufficient);
                    break;
                case 14:
                    modes = getResources().getStringArray(R.array.main);
                    break;
                case 12:
                    modes = getResources().getStringArray(R.array.drive_rail_axle);
                    break;
                default:
                    modes = getResources().getStringArray(R.array.value_insufficient);
                    break;
            }
        } else if (timer.hasButtonAction()) {
            modes = getResources().getStringArray(R.array.cmd_script);
        }

        ArrayList<String> items = new ArrayList<>(Arrays.asList(modes));

        HighlightAdapter adapter = new HighlightAdapter(this,
                R.layout.list_order, items);
        modeSpinner.setAdapter(adapter);
        // The whole mode row forwards taps to the spinner, so tapping anywhere on it opens the
        // dropdown. This id refers to the same view held in modeRow.
        findViewById(R.id.favorites_list_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeSpinner.performClick();
            }
        });

        if (timer.hasFan()) {
            int modePosition = modePosition(timer.getFanMode());
            // On roller devices the level is locked for modes 6 and 0, and on awning devices only
            // for mode 0. Other devices leave the slider's enabled state as it is.
            if (device.isRollerDevice()) {
                levelSeekBar.setEnabled(timer.getFanMode() != 6 && timer.getFanMode() != 0);
            } else if (device.isAwningDevice()) {
                levelSeekBar.setEnabled(timer.getFanMode() != 0);
            }

            // Mode 5 switches the heading above the slider to the intensive label; every other
            // mode uses the level label.
            modeText.setText(getString(timer.getFanMode() == 5 ? R.string.heading_intensive : R.string.command_level_text));
            modeSpinner.setSelection(modePosition);
            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Turns a spinner position into a fan mode by adding an offset. Default
                    // devices add 1, except model 8 at position 3, which adds 2. So position 0
                    // gives mode 1, and model 8 at position 3 gives mode 5.
                    int mode = (device.getModelNumber() == 8 && position == 3) ? 2 : 1;

                    // Roller devices override this: position 2 maps to mode 5 (2 + 3), and any
                    // other position adds 6. So position 0 becomes mode 6, which disables the
                    // slider.
                    if (device.isRollerDevice()) {
                        mode = position == 2 ? 3 : 6;
                        levelSeekBar.setEnabled(position + mode != 6);
                    }
                    // Awning devices override it again: position 0 gives mode 6 with the slider
                    // disabled, position 6 gives mode 5 (6 - 1), and the remaining positions map
                    // one to one.
                    if (device.isAwningDevice()) {
                        mode = position == 0 ? 6 : position == 6 ? -1 : 0;
                        levelSeekBar.setEnabled(position + mode != 6);
                    }
                    int modeValue = position + mode;

                    modeText.setText(getString(modeValue == 5 ?
                            R.string.heading_intensive : R.string.command_level_text));
                    // The return keeps the timer's previous mode while the warning is open.
                    // Cancelling therefore only has to move the spinner back, not undo a change to
                    // the timer.
                    if (modeValue == 2) {
                        // mode 2 is only applied after the user confirms the warning
                        if (device.getModelNumber() == 5 || device.getModelNumber() == 8 || device.getModelNumber() == 14) {
                            new AlertDialog.Builder(TimerDetailsActivity.this, R.style.AppThemeDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.command_ventilation_warning)
                                    .setPositiveButton(R.string.command_understand, (dialog, which) -> applyModeTwo(dialog, which))
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> revertMode(dialog, which))
                                    .show();
                        }
                        return;
                    }
                    timer.setFanMode(modeValue);
                }

                // Confirm path of the warning: stores mode 2.
                private void applyModeTwo(DialogInterface dialog, int which) {
                    timer.setFanMode(2);
                }

                // Cancel path: the timer still holds its earlier mode, so the spinner is moved
                // back to that mode's position through modePosition.
                private void revertMode(DialogInterface dialog, int which) {
                    timer.setFanMode(timer.getFanMode()); // reset
                    modeSpinner.setSelection(modePosition(timer.getFanMode())); // reset
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The level rows are shown only for fan timers.
            sliderRow.setVisibility(View.VISIBLE);
            sliderLabelRow.setVisibility(View.VISIBLE);
            levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress below the device minimum is pushed back up. The setProgress call
                    // runs this listener again with the minimum, and that pass updates the label
                    // and the timer.
                    if (progress < device.getMinimumLevel()) {
                        levelSeekBar.setProgress(device.getMinimumLevel());
                    } else {

                        // The label shows the device's percent conversion of the raw step,
                        // rounded, while the timer keeps the raw step value.
                        levelText.setText(getString(R.string.command_level_value, Math.round(device.toPercent(progress))));
                        timer.setFanPower(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Set after the listener is attached, so a change of progress here goes through the
            // minimum check and refreshes the label.
            levelSeekBar.setProgress(timer.getFanPower());
        } else {
            // Button-action timers store the spinner position itself as the action number, with no
            // offset.
            if (timer.hasButtonAction()) {
                modeSpinner.setSelection(timer.getButtonAction());
                modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        timer.setButtonAction(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        // Weekdays are a bit mask in the power-on weekday: Monday is 1, Tuesday 2, and so on up to
        // Sunday 64. Checking a day sets its bit with OR, and unchecking clears it with AND NOT.
        // For example, mask 5 (Monday and Wednesday) becomes 69 when Sunday is checked and 68 when
        // Monday is then cleared.
        toggleBit6.setChecked(timer.isSunday());
        toggleBit6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 64 : timer.getPoweronWeekday() & ~64);
            }
        });
        toggleBit5.setChecked(timer.isSaturday());
        toggleBit5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 32 : timer.getPoweronWeekday() & ~32);
            }
        });
        toggleBit4.setChecked(timer.isFriday());
        toggleBit4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 16 : timer.getPoweronWeekday() & ~16);
            }
        });
        toggleBit3.setChecked(timer.isThursday());
        toggleBit3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 8 : timer.getPoweronWeekday() & ~8);
            }
        });
        toggleBit2.setChecked(timer.isWednesday());
        toggleBit2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 4 : timer.getPoweronWeekday() & ~4);
            }
        });
        toggleBit1.setChecked(timer.isTuesday());
        toggleBit1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 2 : timer.getPoweronWeekday() & ~2);
            }
        });
        toggleBit0.setChecked(timer.isMonday());
        toggleBit0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                timer.setPoweronWeekday(b ? timer.getPoweronWeekday() | 1 : timer.getPoweronWeekday() & ~1);

            }
        });
    }

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * The mode spinner's position for a fan mode, the reverse of the offsets that the spinner's
     * listener adds.
     */
    private int modePosition(int fanMode) {
        // Roller devices: mode 5 maps back to position 2, and other modes subtract 6, so mode 6 is
        // position 0.
        if (device.isRollerDevice())
            return fanMode == 5 ? fanMode - 3 : fanMode - 6;
        // Devices that are neither roller nor awning subtract 1. The exception is model 8 mode 5,
        // which subtracts 2 to reach position 3.
        if (!device.isAwningDevice())
            return device.getModelNumber() == 8 && fanMode == 5 ? fanMode - 2 : fanMode - 1;
        // awning
        return fanMode == 5 ? fanMode : fanMode == 6 ? fanMode - 6 : fanMode;
    }

    @Override
    public void onEvent(Device device, String event, Object data) {
        // Events for other devices are dropped. The check uses equals against the device resolved
        // in onCreate.
        if (!this.device.equals(device)) return;
        super.handleDeviceEvent(event);
    }

    /**
     * A timer is valid only when three things hold. First, a timer with a duration must have a
     * non-zero one: 0 h 5 min passes, 0 h 0 min fails. Second, at least one weekday bit must be
     * set. Third, a fan timer needs a level above zero or mode 6, which needs no level.
     */
    public boolean isTimerValid() {
        return (!timer.hasDuration() || (timer.getDurationHour() > 0 || timer.getDurationMinute() > 0)) &&
                timer.getPoweronWeekday() != 0 &&
                (!timer.hasFan() || timer.getFanPower() > 0 || timer.getFanMode() == 6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras come from the timers list: "io" picks the backend (0 local, 1 cloud), "item"
        // is the device as JSON, and "timer" is a 1-based timer number.
        if (getIntent().getExtras() != null) {
            int io = getIntent().getExtras().getInt("io");
            switch (io) {
                case 0:
                    repository = ((Application_SI) getApplication()).getLocalBackend();
                    break;
                case 1:
                    repository = ((Application_SI) getApplication()).getCloudBackend();
                    break;
            }

            Device reqDevice = Device.fromJson(this, getIntent().getExtras().getString("item"));
            // The deserialised device is resolved against the backend, so the activity works with
            // the backend's own device object and its timer list.
            this.device = repository.getDevice(reqDevice);

            int timerNumber = getIntent().getExtras().getInt("timer");
            // A positive number edits timers[n - 1], so timer 1 is index 0, and the edits go to
            // the object returned by copy() rather than to the list entry. Zero or a negative
            // number, such as the -1 sent for a new timer, creates an empty timer of the kind the
            // device uses and keeps that number as its id.
            if (timerNumber > 0)
                timer = ((BaseTimer) device.getTimers().get(timerNumber - 1)).copy();
            else {
                if (device.usesToggleTimers()) {
                    timer = new ToggleSetting();
                } else {
                    timer = new MultiValueSetting();
                }
                timer.setId(timerNumber);
            }
        }

        // bindViews must come before setupViews, which reads every cached view.
        bindViews();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timer_detail, menu);

        // The done icon is tinted with the accent colour, applied only over the icon's own pixels
        // (SRC_ATOP).
        Drawable doneItem = menu.findItem(R.id.action_done).getIcon();
        doneItem.setColorFilter(getResources().getColor(R.color.accent, getTheme()),
                PorterDuff.Mode.SRC_ATOP);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Done only sends when isTimerValid passes: the setTimer payload goes out through the
            // chosen backend and the screen closes. Otherwise the screen stays open and a dialog
            // says the settings are incomplete, mentioning the level for fan timers.
            case R.id.action_done:
                if (isTimerValid()) {
                    repository.sendJson(device, DeviceCommands.setTimer(timer).payload);
                    finish();
                } else {
                    new AlertDialog.Builder(this, R.style.AppThemeDialog)
                            .setTitle(R.string.command_timer_parameter_incomplete)
                            .setMessage(timer.hasFan() ?
                                    R.string.command_timer_time_level_incomplete :
                                    R.string.command_timer_time_incomplete)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
