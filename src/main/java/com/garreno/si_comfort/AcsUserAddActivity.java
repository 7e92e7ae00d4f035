/*
 * Builds a form for adding one access user to a single device and sends it to that device as a
 * JSON command. onCreate gets the backend and device from the intent extras, wires dialogs for the
 * name, the description and a start/end window kept in two Calendars, and attaches a save handler.
 * The save handler validates the input, picks the command by device type, queues a list refresh
 * and closes the screen. While resumed the activity listens for events from this device to update
 * the timestamp label, and a one-thread scheduler asks for device parameters every minute until
 * onDestroy cancels it.
 */
package com.garreno.si_comfort;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.backend.AccessEntry;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.UserCodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ui.HighlightAdapter;

public class AcsUserAddActivity extends DrawerActivity implements DeviceManager.EventListener {

    /**
     * Backend chosen in onCreate from the io_type extra; it carries every outgoing command and the
     * event-listener registration made in onResume and onPause.
     */
    private DeviceManager connection;
    private Context appContext;
    /**
     * Instance held by the backend, not the one parsed from the extras; onEvent compares incoming
     * devices against it with equals.
     */
    private Device device;
    private Menu menu;
    /**
     * Single-thread pool that only runs the periodic parameter request; refreshFuture keeps the
     * handle so onDestroy can cancel it.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture refreshFuture;

    /**
     * Both Calendars use the device's time zone, so their fields are wall-clock values at the
     * device; endTime starts one day after startTime.
     */
    private Calendar startTime;
    private Calendar endTime;
    private TimeZone timeZone;
    /**
     * Millisecond UTC offsets of the device zone and the phone zone, both taken once at the device
     * timestamp; every displayed time adds zoneOffset minus defaultOffset before formatting.
     */
    private int zoneOffset;
    private int defaultOffset;
    private Locale locale;
    private TextView startText;
    private TextView endText;
    private ImageView startIcon;
    private ImageView endIcon;
    private TextView startDateLabel;
    private TextView endDateLabel;
    private TextInputLayout startInputLayout;
    private TextInputLayout endInputLayout;
    private TextView lastUsedView;
    private View durationRow;
    private View durationDivider;
    private View accessRow;
    private View startTimeRow;
    private View endTimeRow;
    private View appRow;
    private View keylessRow;
    private View disabledRow;


    /**
     * Last text confirmed with OK in the matching dialog; both stay empty until then and are sent
     * unchanged on save.
     */
    private String username = "";
    private String password = "";
    private Button saveButton;
    private Spinner userTypeSpinner;
    private TextView usernameView;
    private TextView passwordView;
    private TextView durationLabel;
    private View usernameRow;
    private View passwordRow;
    private View usernameLabel;
    /**
     * Flag switches; save reads them only for non-admin users on devices whose type is not 1.
     */
    private ProgSwitch disabledSwitch;
    private ProgSwitch appSwitch;
    private ProgSwitch keylessSwitch;

    /**
     * Toggles the start/end rows, their labels and inputs, the timestamp label and the duration
     * label together; the spinner listener passes true only when the interval user type is
     * selected.
     */
    private void setFieldsEnabled(boolean enabled) {
        accessRow.setEnabled(enabled);
        startTimeRow.setEnabled(enabled);
        endTimeRow.setEnabled(enabled);
        startIcon.setEnabled(enabled);
        endIcon.setEnabled(enabled);
        startDateLabel.setEnabled(enabled);
        endDateLabel.setEnabled(enabled);
        startText.setEnabled(enabled);
        endText.setEnabled(enabled);
        startInputLayout.setEnabled(enabled);
        endInputLayout.setEnabled(enabled);
        lastUsedView.setEnabled(enabled);
        durationLabel.setEnabled(enabled);
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void onEvent(Device which, final String event, Object data) {
        // Events from any other device are dropped before the base class sees them.
        if (!device.equals(which)) {
            return;
        }
        // The base class handles every event of this device before this screen reacts to the one
        // it cares about.
        super.handleDeviceEvent(event);
        switch(event) {
            case "acs_timestamp_set":
                // Posting through runOnUiThread lets the backend call this listener from any
                // thread while the label is still changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device timestamp is in seconds, so it is scaled to milliseconds and
                        // shifted the same way as the start and end times.
                        lastUsedView.setText(DateUtils.formatDateTime(
                                                     AcsUserAddActivity.this, (device.getTimestamp() * 1000L) - defaultOffset + zoneOffset,
                                                     AcsUserDetailActivity.formatFlags));
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open navigation drawer first; only a closed drawer lets back leave the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acs_user_add);
        appContext = getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle intent = getIntent().getExtras();

        Application_SI app = (Application_SI) getApplication();
        if (intent != null) {
            // An io_type of 0 selects the local backend; any other value selects the cloud
            // backend.
            connection = intent.getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();
            // The device parsed from the JSON extra is only a lookup key; the backend's own
            // instance is kept, so commands and event filtering use that one.
            Device select = Device.fromJson(this, intent.getString("device"));
            device = connection.getDevice(select);
        }

        scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        locale = Locale.getDefault();
        // Times are shown as wall-clock times of the device's time zone
        timeZone = TimeZone.getTimeZone(device.getTimeZoneId());
        // Example: with the device zone at UTC+2 (7,200,000 ms) and the phone at UTC+0 (0), a
        // start of 10:00 UTC is formatted from 12:00 UTC, so the phone shows 12:00 as it reads at
        // the device.
        zoneOffset = timeZone.getOffset(device.getTimestamp() * 1000L);
        defaultOffset = TimeZone.getDefault().getOffset(device.getTimestamp() * 1000L);

        startTime = Calendar.getInstance(locale);
        startTime.setTimeZone(timeZone);
        endTime = Calendar.getInstance(locale);
        endTime.setTimeZone(timeZone);
        // Calendar is lenient by default, so adding a day on the last day of a month rolls over,
        // e.g. 31 January becomes 1 February.
        endTime.set(Calendar.DAY_OF_MONTH, endTime.get(Calendar.DAY_OF_MONTH) + 1);

        usernameView = (TextView) findViewById(R.id.username);
        passwordView = (TextView) findViewById(R.id.password);
        disabledSwitch = (ProgSwitch) findViewById(R.id.disabled_switch);
        appSwitch = (ProgSwitch) findViewById(R.id.app_switch);
        keylessSwitch = (ProgSwitch) findViewById(R.id.keyless_switch);

        startIcon = (ImageView) findViewById(R.id.start_icon);
        endIcon = (ImageView) findViewById(R.id.end_icon);
        startDateLabel = (TextView) findViewById(R.id.start_label);
        endDateLabel = (TextView) findViewById(R.id.end_label);
        startText = (TextView) findViewById(R.id.start_text);
        endText = (TextView) findViewById(R.id.end_text);

        startInputLayout = (TextInputLayout) findViewById(R.id.start_layout);
        endInputLayout = (TextInputLayout) findViewById(R.id.end_layout);
        durationRow = findViewById(R.id.duration_row);
        durationDivider = findViewById(R.id.duration_divider);
        durationLabel = (TextView) findViewById(R.id.duration_label);

        lastUsedView = (TextView) findViewById(R.id.lastused_label);
        userTypeSpinner = (Spinner) findViewById(R.id.spn_usertype);

        saveButton = (Button) findViewById(R.id.save_button);

        accessRow = findViewById(R.id.access_row);
        usernameRow = findViewById(R.id.username_row);
        passwordRow = findViewById(R.id.password_row);
        usernameLabel = findViewById(R.id.lbl_username);
        disabledRow = findViewById(R.id.disabled_row);
        appRow = findViewById(R.id.app_row);
        keylessRow = findViewById(R.id.keyless_row);
        startTimeRow = findViewById(R.id.start_row);
        endTimeRow = findViewById(R.id.end_row);

        // Spinner positions map to user-type codes as position = code - 1; save reverses this with
        // position + 1. The admin entry's position is passed to the adapter's highlight list.
        Integer[] highlight = {(AccessEntry.UserType.ADMIN.getCode() - 1)};
        HighlightAdapter adapter = new HighlightAdapter(
                appContext, R.layout.access_user_spinner_item,
                new ArrayList<>(
                        Arrays.asList(
                                getResources().getStringArray(
                                        R.array.user_type))));
        adapter.setHighlighted(highlight);
        userTypeSpinner.setAdapter(adapter);

        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Only the interval user type enables the time-window fields; every other type
                // greys them out.
                setFieldsEnabled(position == (AccessEntry.UserType.INTERVAL.getCode() - 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });
        // The listener is already attached, so this default selection also sets the first enabled
        // state of the time fields.
        userTypeSpinner.setSelection(AccessEntry.UserType.USER.getCode() - 1);

        usernameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any error left by an earlier validation before the value is edited again.
                usernameView.setError(null);
                View v = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                final EditText input = (EditText) v.findViewById(R.id.edittext);
                input.setText(username);
                // Puts the cursor after the current text so typing appends to it.
                input.setSelection(username.length());

                Dialog dlg = new AlertDialog.Builder(
                                AcsUserAddActivity.this, R.style.DialogStyle)
                        .setTitle(R.string.username)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is stored and shown even if validation then fails; the
                                // validator gets the view, so save checks the same value again.
                                username = input.getText().toString();
                                usernameView.setText(username);
                                UserCodeList.validateName(AcsUserAddActivity.this,
                                        usernameView);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create();
                // Resize mode keeps the input above the soft keyboard while the dialog is open.
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dlg.show();
                input.requestFocus();
            }
        });

        passwordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordView.setError(null);
                View v = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                final EditText input = (EditText) v.findViewById(R.id.edittext);
                input.setText(password);
                input.setSelection(password.length());

                // The password field is edited under the description title and checked with the
                // description validator, both here and on save.
                Dialog dlg = new AlertDialog.Builder(
                                AcsUserAddActivity.this, R.style.DialogStyle)
                        .setTitle(R.string.description)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                password = input.getText().toString();
                                passwordView.setText(password);
                                UserCodeList.validateDescription(AcsUserAddActivity.this,
                                        passwordView);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create();
                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dlg.show();
                input.requestFocus();
            }
        });

        // The start label first shows the moment the screen was created, converted to the device's
        // wall-clock time.
        startText.setText(DateUtils.formatDateTime(
                this, startTime.getTimeInMillis() - defaultOffset + zoneOffset,
                AcsUserDetailActivity.formatFlags));

        startTimeRow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Errors on both ends are cleared because a new pick can make either end
                        // valid again; they are set again only after a time is chosen.
                        endText.setError(null);
                        startText.setError(null);
                        startInputLayout.setError(null);
                        endInputLayout.setError(null);

                        DatePickerDialog dlg = new DatePickerDialog(
                                        AcsUserAddActivity.this,
                                        R.style.DialogStyle,
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker view,
                                                                  int year, int month, int day) {
                                                // Only the date changes here; hour and minute keep
                                                // their old values until the time dialog returns.
                                                startTime.set(year, month, day);

                                                TimePickerDialog timeDlg = new TimePickerDialog(
                                                                AcsUserAddActivity.this,
                                                                R.style.DialogStyle,
                                                                new TimePickerDialog.OnTimeSetListener() {
                                                                    @Override
                                                                    public void onTimeSet(
                                                                                    TimePicker view, int hour, int minute) {
                                                                        // Seconds and milliseconds are left as they were
                                                                        // when the Calendar was created, so the sent start
                                                                        // time can carry them.
                                                                        startTime.set(Calendar.HOUR_OF_DAY, hour);
                                                                        startTime.set(Calendar.MINUTE, minute);
                                                                        startText.setText(DateUtils.formatDateTime(
                                                                                                  AcsUserAddActivity.this,
                                                                                                  startTime.getTimeInMillis() - defaultOffset + zoneOffset,
                                                                                                  AcsUserDetailActivity.formatFlags));
                                                                        // The window is checked after every change to either
                                                                        // end, so an end before the start is flagged right
                                                                        // away.
                                                                        UserCodeList.validateTimeWindow(
                                                                                AcsUserAddActivity.this,
                                                                                endText,
                                                                                endInputLayout,
                                                                                startInputLayout,
                                                                                startTime, endTime);
                                                                    }
                                                                },
                                                                startTime.get(Calendar.HOUR_OF_DAY),
                                                                startTime.get(Calendar.MINUTE),
                                                                android.text.format.DateFormat.is24HourFormat(
                                                                        AcsUserAddActivity.this));
                                                timeDlg.show();
                                            }
                                        },
                                        startTime.get(Calendar.YEAR),
                                        startTime.get(Calendar.MONTH),
                                        startTime.get(Calendar.DAY_OF_MONTH));

                        dlg.show();
                    }
                }
        );

        // The end label starts one day after the start label, matching the endTime set above.
        endText.setText(DateUtils.formatDateTime(
                this, endTime.getTimeInMillis() - defaultOffset + zoneOffset,
                AcsUserDetailActivity.formatFlags));

        endTimeRow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endText.setError(null);
                        startText.setError(null);
                        startInputLayout.setError(null);
                        endInputLayout.setError(null);

                        DatePickerDialog dlg = new DatePickerDialog(
                                        AcsUserAddActivity.this,
                                        R.style.DialogStyle,
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePicker view,
                                                                  int year, int month, int day) {
                                                // Same two-step date-then-time flow as the start
                                                // row, writing into endTime instead.
                                                endTime.set(year, month, day);

                                                TimePickerDialog timeDlg = new TimePickerDialog(
                                                                AcsUserAddActivity.this,
                                                                R.style.DialogStyle,
                                                                new TimePickerDialog.OnTimeSetListener() {
                                                                    @Override
                                                                    public void onTimeSet(
                                                                                    TimePicker view, int hour, int minute) {
                                                                        endTime.set(Calendar.HOUR_OF_DAY, hour);
                                                                        endTime.set(Calendar.MINUTE, minute);
                                                                        endText.setText(DateUtils.formatDateTime(
                                                                                                AcsUserAddActivity.this,
                                                                                                endTime.getTimeInMillis() - defaultOffset + zoneOffset,
                                                                                                AcsUserDetailActivity.formatFlags));
                                                                        // The arguments are the same as in the start
                                                                        // handler, so both ends are judged by one rule.
                                                                        UserCodeList.validateTimeWindow(
                                                                                AcsUserAddActivity.this,
                                                                                endText,
                                                                                endInputLayout,
                                                                                startInputLayout,
                                                                                startTime, endTime);
                                                                    }
                                                                },
                                                                endTime.get(Calendar.HOUR_OF_DAY),
                                                                endTime.get(Calendar.MINUTE),
                                                                android.text.format.DateFormat.is24HourFormat(
                                                                        AcsUserAddActivity.this));
                                                timeDlg.show();
                                            }
                                        },
                                        endTime.get(Calendar.YEAR),
                                        endTime.get(Calendar.MONTH),
                                        endTime.get(Calendar.DAY_OF_MONTH));

                        dlg.show();
                    }
                }
        );

        // Devices of type 1 hide the duration row and its divider and never fill the timestamp
        // label; other devices show the current device timestamp.
        int visibility = View.VISIBLE;
        if (device.getType() == 1) {
            visibility = View.GONE;
        } else {
            lastUsedView.setText(DateUtils.formatDateTime(
                                         this, (device.getTimestamp() * 1000L) - defaultOffset + zoneOffset,
                                         AcsUserDetailActivity.formatFlags));
        }
        durationRow.setVisibility(visibility);
        durationDivider.setVisibility(visibility);

        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in order: name, description, time window; the first one that
                        // fails returns, so nothing is sent and the screen stays open.
                        if (!UserCodeList.validateName(
                                AcsUserAddActivity.this, usernameView)) {
                            return;
                        }

                        if (!UserCodeList.validateDescription(
                                AcsUserAddActivity.this, passwordView)) {
                            return;
                        }

                        if (!UserCodeList.validateTimeWindow(
                                AcsUserAddActivity.this,
                                endText, endInputLayout, startInputLayout,
                                startTime, endTime)) {
                            return;
                        }

                        // Admin is read from the spinner position using the same code - 1 mapping
                        // as the highlight.
                        boolean isAdmin = userTypeSpinner.getSelectedItemPosition() == (AccessEntry.UserType.ADMIN.getCode() - 1);

                        // Start time is sent as epoch seconds, which do not depend on the
                        // Calendar's zone. Duration is the gap in seconds, e.g. the default
                        // one-day window gives 86,400.
                        if (device.getType() != 1) {
                            // Admins are always enabled with app and keyless access
                            connection.sendJson(device, DeviceCommands.paramCommand("createUser",
                                    "username", username,
                                    "password", password,
                                    "starttime", (startTime.getTimeInMillis() / 1000L),
                                    "duration",
                                    ((endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000L),
                                    "usertype", userTypeSpinner.getSelectedItemPosition() + 1,
                                    "isdisabled", isAdmin ? false : disabledSwitch.isChecked(),
                                    "isapp", isAdmin ? true : appSwitch.isChecked(),
                                    "keyless", isAdmin ? true : keylessSwitch.isChecked()).payload);
                        } else {
                            // Devices of type 1 receive an absolute stop time instead of a
                            // duration and none of the three flags.
                            connection.sendJson(device, DeviceCommands.paramCommand("setMultiUser",
                                    "username", username,
                                    "password", password,
                                    "starttime", (startTime.getTimeInMillis() / 1000L),
                                    "stoptime", (endTime.getTimeInMillis() / 1000L),
                                    "usertype", userTypeSpinner.getSelectedItemPosition() + 1).payload);
                        }

                        // The refresh waits 500 ms after the create command. The Handler is bound
                        // to the main looper, not to this activity, so it still runs after
                        // finish() has closed the screen.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The list request matches the command family used above:
                                // getMultiUsers for type 1, getUserIds otherwise.
                                if (device.getType() == 1) {
                                    connection.sendCommand(device, "getMultiUsers");
                                } else {
                                    connection.sendCommand(device, "getUserIds");
                                }
                            }
                        }, 500);

                        // The screen closes right after sending, without waiting for a reply from
                        // the device.
                        AcsUserAddActivity.this.finish();
                    }
                });

        // The same binding is applied to each of the three flag switches and its row.
        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
        SwitchBinder.bindSwitchRow(appSwitch, appRow);
        SwitchBinder.bindSwitchRow(keylessSwitch, keylessRow);

        // The first request comes after 60 seconds and then every 60 seconds, on the scheduler
        // thread rather than the UI thread.
        refreshFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                connection.sendCommand(device, "getDeviceParams");
            }
        }, 60, 60, TimeUnit.SECONDS);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menu = navigationView.getMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops future runs and interrupts one in progress; shutdown
        // then ends the pool's single thread.
        refreshFuture.cancel(true);
        scheduler.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar up arrow goes through the same path as back, so an open drawer closes
            // before the screen does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is attached only while the screen is resumed; events that arrive while it
        // is paused are not seen, so the timestamp label can lag until the next one.
        connection.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        connection.addEventListener(this);
    }
}
