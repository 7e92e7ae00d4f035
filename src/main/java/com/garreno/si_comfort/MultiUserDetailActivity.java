/*
 * Shows one entry of a device's multi-user list for editing, or builds a new entry, and sends each
 * change to the device as JSON commands through a DeviceManager backend. onCreate reads the intent
 * extras to pick the local or cloud backend, the device, add mode or edit mode and, in edit mode,
 * the user. In edit mode most changes are sent as soon as they are made, followed 200 ms later by
 * a "getMultiUsers" request, and the "multiuser" event that arrives through onEvent refills the
 * views through populateFields. In add mode the views only hold a draft until Save sends it in one
 * command and closes the screen. The backend listeners are registered in onResume and removed in
 * onPause, so device callbacks reach the activity only between those two calls.
 */
package com.garreno.si_comfort;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;

import com.google.android.material.navigation.NavigationView;
import com.garreno.si_comfort.backend.AccessEntry.UserType;
import com.garreno.si_comfort.backend.DefaultCodeEntry;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.HighlightAdapter;

public class MultiUserDetailActivity extends DrawerActivity implements DeviceManager.EventListener, DeviceManager.UpdateListener {
    private DeviceManager backend;
    private Menu menu;
    private TextView usernameText;
    private View usernameRow;
    private TextView passwordText;
    private View passwordRow;
    private TextView useridText;
    private View deleteRow;
    private Spinner userTypeSpinner;
    private ProgSwitch disabledSwitch;
    private View disabledRow;
    private View intervalView;
    private View startTimeRow;
    private View stopTimeRow;
    private TextView startTimeText;
    private TextView stopTimeText;
    private Button saveButton;
    private Device device;
    /**
     * Hold the time window as local wall-clock values. populateFields converts device seconds into
     * these calendars by subtracting the zone offset, and every send adds the offset back, so the
     * two conversions undo each other.
     */
    private Calendar startCalendar, stopCalendar;
    /**
     * Stays null in add mode, so every path that reads it runs only when addUser is false.
     */
    private DefaultCodeEntry user = null;
    /**
     * Set once in onCreate from the "add_user" extra. It decides whether edits are sent at once
     * (false) or kept in the views until Save (true).
     */
    private boolean addUser;
    /**
     * Holds the id that sendJson returned for the last password change. onUpdate ignores any
     * result whose command id differs.
     */
    private int pendingCommandId;
    /**
     * A single Toast is reused, so showToast replaces the text of the one toast instead of
     * creating a new one each time.
     */
    private Toast toast;
    private Locale locale;
    private Context context;


    /**
     * Both fields must be non-empty and equal. For example, "abc" and "abc" give true, while "abc"
     * and "abd" give false, and two empty strings also give false.
     */
    private boolean passwordsMatch(String password1, String password2) {
        return !password1.isEmpty() && !password2.isEmpty() && password1.equals(password2);
    }

    /**
     * Only the empty string fails, so a name made only of spaces still counts as filled.
     */
    private boolean isFilled(String text) {
        return !text.isEmpty();
    }

    private boolean isPeriodValid() {
        return true;
    }

    /**
     * Copies the loaded user into the views and the two calendars. It needs user to be non-null,
     * so it is called only in edit mode and from the "multiuser" event, which add mode never
     * reaches.
     */
    private void populateFields() {
        setTitle(user.getName());
        usernameText.setText(user.getName());
        passwordText.setText("********");
        useridText.setText(String.format(locale, "%d", user.getIndex()));
        disabledSwitch.setSilentChecked(user.isActive());
        // The spinner position is the type code minus one, the same order userTypeFromIndex uses.
        // Position 3 is the one that function maps to INTERVAL, and only that position shows the
        // start and stop rows.
        int id = user.getType().getCode() - 1;
        // if interval type is selected, show start and stop time rows
        boolean showIntervalRows = id == 3;
        userTypeSpinner.setSelection(id);
        userTypeSpinner.setSelection(user.getType().getCode() - 1);
        intervalView.setVisibility(showIntervalRows ? View.VISIBLE : View.GONE);
        // Device times are seconds. The L suffix keeps the multiplication in long even if the
        // getter returns int. Subtracting the zone offset makes the stored seconds read as local
        // clock time: with a +1 h zone, a stored 3600 gives 3,600,000 − 3,600,000 = 0 ms, which
        // the calendar shows as 01:00 local.
        int tzOffset = TimeZone.getDefault().getOffset(user.getStartTime() * 1000L);
        startCalendar.setTimeInMillis(user.getStartTime() * 1000L - tzOffset);
        tzOffset = TimeZone.getDefault().getOffset(user.getEndTime() * 1000L);
        stopCalendar.setTimeInMillis(user.getEndTime() * 1000L - tzOffset);
        updateTimeTexts();
    }

    /**
     * Reformats both time rows from the calendars, using the flags shared with
     * AcsUserDetailActivity. It is called after both calendars have been set together.
     */
    private void updateTimeTexts() {
        startTimeText.setText(DateUtils.formatDateTime(this,
                startCalendar.getTimeInMillis(), AcsUserDetailActivity.formatFlags));
        stopTimeText.setText(DateUtils.formatDateTime(this,
                stopCalendar.getTimeInMillis(), AcsUserDetailActivity.formatFlags));
    }

    /**
     * Puts the dialog on the main looper's queue instead of showing it from inside the caller's
     * click handling. Any exception while building or showing the dialog is dropped, so the input
     * simply stays rejected without a message.
     */
    private void showInvalidInputDialog() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093);
                    alert.setTitle(2131820854).setMessage(2131820853)
                    .setPositiveButton(android.R.string.ok, null).show();
                } catch (Exception e) {
                }
            }
        });
    }

    private void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    /**
     * Turns a spinner position into a user type. For example, position 2 gives ONETIME. Any
     * position outside 0 to 3, including −1 from a spinner with nothing selected, gives NOT_SET.
     */
    private UserType userTypeFromIndex(int index) {
        switch (index) {
            case 0:
                return UserType.ADMIN;
            case 1:
                return UserType.USER;
            case 2:
                return UserType.ONETIME;
            case 3:
                return UserType.INTERVAL;
            default:
                return UserType.NOT_SET;
        }
    }

    @Override
    public void onEvent(Device dev, String event, Object data) {
        // Events for other devices are dropped first. The base drawer handling then sees every
        // event for this device, even in add mode.
        if (!device.equals(dev)) {
            return;
        }
        super.handleDeviceEvent(event);
        // In add mode, a refresh must not overwrite the unsaved draft in the views, so the method
        // stops here.
        if (addUser) {
            return;
        }
        switch (event) {
            case "multiuser":
                // The backend callback's thread is not fixed by this code, so the view updates are
                // moved onto the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateFields();
                    }
                });
                break;
        }
    }

    @Override
    public void onUpdate(Device dev, String result, int commandId) {
        // Only the result of the recorded password command for this device gets through. Results
        // of the other setMultiUser sends, whose ids are never stored, are ignored here.
        if (!device.equals(dev) || pendingCommandId != commandId) {
            return;
        }
        // The exact string "ok" shows a plain success dialog. Any other result shows a dialog
        // whose OK button closes the activity.
        if (result.equals("ok")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                            .setTitle(2131822012)
                            .setMessage(2131822011)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                            .setTitle(2131821606)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            });
        }
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the context for the caller.
        return this;
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first, so one back press never closes both the drawer and the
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
        setContentView(2131492916);
        // The application context, not the activity, backs the toast and the spinner adapter.
        context = getApplicationContext();
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        locale = Locale.getDefault();
        startCalendar = Calendar.getInstance();
        stopCalendar = Calendar.getInstance();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        Application_SI app = (Application_SI) getApplication();
        // The extras carry "io_type" (0 selects the local backend, any other value the cloud one),
        // the device as JSON, "add_user", and in edit mode "user_id".
        if (bundle != null) {
            backend = bundle.getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();
            device = Device.fromJson(this, bundle.getString("device"));
            // Replaces the device parsed from JSON with the one the backend returns. The entry map
            // read next and the equals checks in the callbacks therefore use the backend's object.
            device = backend.getDevice(device);
            addUser = bundle.getBoolean("add_user");
            if (!addUser) {
                // The user is looked up by the "user_id" key in the device's entry map and cast to
                // DefaultCodeEntry.
                user = (DefaultCodeEntry) device.getEntryMap().get(bundle.getInt("user_id"));
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // init views
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        usernameText = findViewById(R.id.usernameText);
        usernameRow = findViewById(R.id.usernameRow);
        passwordText = findViewById(R.id.passwordText);
        passwordRow = findViewById(R.id.passwordRow);
        useridText = findViewById(R.id.useridText);
        deleteRow = findViewById(R.id.deleteRow);
        disabledSwitch = findViewById(R.id.disabledSwitch);
        disabledRow = findViewById(R.id.disabledRow);
        userTypeSpinner = findViewById(R.id.userTypeSpinner);
        startTimeText = findViewById(R.id.startTimeText);
        stopTimeText = findViewById(R.id.stopTimeText);
        saveButton = findViewById(R.id.saveButton);
        intervalView = findViewById(R.id.intervalRow);
        startTimeRow = findViewById(R.id.startTimeRow);
        stopTimeRow = findViewById(R.id.stopTimeRow);

        // set spinner values defined in strings.xml
        ArrayList<String> types = new ArrayList<>(Arrays.asList(getResources().getStringArray(2130903070)));
        // highlight the 'admin' entry
        Integer[] index = {UserType.ADMIN.getCode() - 1};
        HighlightAdapter hlAdapter = new HighlightAdapter(context, 2131493059, types);
        hlAdapter.setHighlighted(index);
        userTypeSpinner.setAdapter(hlAdapter);

        // set onclick listeners
        usernameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming is allowed only when the device connection has admin access. Otherwise
                // the user sees an information dialog and nothing is sent.
                if (device.getConnection().adminAccess) {
                    final View textEntryView = getLayoutInflater().inflate(2131492965, null);
                    final EditText username = textEntryView.findViewById(R.id.edit_text);
                    // Add mode starts from the name typed so far, while edit mode starts from the
                    // stored name. The cursor is then placed at the end of the text.
                    String text = addUser ? usernameText.getText().toString() : user.getName();
                    username.setText(text);
                    username.setSelection(text.length());
                    final Dialog aDialog = new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                            .setTitle(2131820990)
                            .setView(textEntryView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // An empty name is rejected. The input dialog still
                                            // closes, because an AlertDialog button closes its
                                            // dialog after the listener runs.
                                            if (!isFilled(username.getText().toString())) {
                                                showInvalidInputDialog();
                                                return;
                                            }
                                            if (addUser) {
                                                // show entered text
                                                usernameText.setText(username.getText().toString());
                                            } else {
                                                // change username
                                                String name = username.getText().toString();
                                                // Sends the new name for this user index. After 200
                                                // ms, it passes the device password and the new name
                                                // to sendRequest and asks for the refreshed user
                                                // list.
                                                backend.sendJson(device, DeviceCommands.paramCommand("setMultiUser", "userid", user.getIndex(), "username", name).payload);
                                                final Handler handler = new Handler(Looper.getMainLooper());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        backend.sendRequest(device, device.getPassword(), name);
                                                        backend.sendCommand(device, "getMultiUsers");
                                                    }
                                                }, 200);
                                            }
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).create();
                    // Set before show so the dialog resizes when the keyboard opens, instead of
                    // being covered. requestFocus after show puts the cursor in the field.
                    aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    aDialog.show();
                    username.requestFocus();
                } else {
                    new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                            .setTitle(2131821093)
                            .setMessage(2131821092)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        passwordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View textEntryView = getLayoutInflater().inflate(2131492964, null);
                final EditText password1 = textEntryView.findViewById(R.id.editPassword1);
                final EditText password2 = textEntryView.findViewById(R.id.editPassword2);
                TextView minLen = textEntryView.findViewById(R.id.minLength);
                minLen.setText(getString(2131822015, getString(2131822038)));
                password1.setHint(2131822014);
                password2.setHint(2131822031);
                final Dialog aDialog = new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                        .setTitle(addUser ? 2131822014 : 2131822024)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // A mismatch or an empty field shows the error dialog from
                                        // the main queue and stops before anything is sent or
                                        // stored.
                                        if (!passwordsMatch(password1.getText().toString(), password2.getText().toString())) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        AlertDialog.Builder alert = new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093);
                                                        alert.setTitle(2131821998).setMessage(getString(2131821997, getString(2131822014), getString(2131822031)))
                                                                .setPositiveButton(android.R.string.ok, null).show();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        // In add mode the typed password is written into
                                        // passwordText as plain text, because Save later reads the
                                        // password from that view.
                                        if (addUser) {
                                            // show entered password
                                            passwordText.setText(password1.getText().toString());
                                        } else {
                                            // change password
                                            String pwd = password1.getText().toString();
                                            // The old password is sent as an empty string. Only
                                            // this command records its id, so onUpdate
                                            // reports its outcome.
                                            pendingCommandId = backend.sendJson(device, DeviceCommands.paramCommand("setPassword", "username", user.getName(), "old_password", "", "new_password", pwd).payload);
                                            // For an admin user, the whole device is requested
                                            // with "getDevice" after 200 ms, instead of the user
                                            // list that other changes refresh.
                                            if (user.isAdmin()) {
                                                // admin: reload the device data via getDevice
                                                final Handler handler = new Handler(Looper.getMainLooper());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        backend.sendCommand(device, "getDevice");
                                                    }
                                                }, 200);
                                            }
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).create();
                aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                aDialog.show();
                password1.requestFocus();
            }
        });
        deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Tapping the delete row only shows a message; no command is sent.
              showToast(getString(2131820939));
            }
        });
        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
        if (!addUser) {
            // The listener exists only in edit mode. In add mode the switch is just a draft value
            // that Save reads.
            disabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // the status of the default user (index 0) cannot be changed
                    if (user.getIndex() == 0) {
                        disabledSwitch.setSilentChecked(user.isActive());
                        new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                                .setTitle(2131820968)
                                .setMessage(2131820965)
                                .setPositiveButton(android.R.string.ok, null).show();
                    } else {
                        // Sends the switch state as "isdisabled" for this user index, then
                        // refreshes the user list after 200 ms.
                        backend.sendJson(device, DeviceCommands.paramCommand("setMultiUser", "userid", user.getIndex(), "isdisabled", disabledSwitch.isChecked()).payload);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backend.sendCommand(device, "getMultiUsers");
                            }
                        }, 200);
                    }
                }
            });
        }
        if (addUser) {
            // In add mode, choosing a type only shows or hides the interval rows. The listener is
            // attached in a posted Runnable, after onCreate has finished.
            userTypeSpinner.post(new Runnable() {
                public void run() {
                    userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            intervalView.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nothing to do in here
                        }
                    });
                }
            });
        } else {
            // The listeners are attached only after 100 ms, after the selection that
            // populateFields makes in onCreate. A listener attached earlier would treat that
            // selection as a user change and send setMultiUser.
            userTypeSpinner.postDelayed(new Runnable() {
                public void run() {
                    userTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // When the finger lifts over the spinner for user index 0, a dialog is
                            // shown and the touch is consumed, so the list does not open. For any
                            // other user, returning false lets the spinner handle the touch.
                            if (event.getAction() == MotionEvent.ACTION_UP && user.getIndex() == 0) {
                                new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                                        .setTitle(2131820968)
                                    .setMessage(2131820966)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                                return true;
                            }
                            return false;
                        }
                    });
                    userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Each new selection sends the type code from userTypeFromIndex, shows
                            // a notice, and refreshes the user list after 200 ms.
                            backend.sendJson(device, DeviceCommands.paramCommand("setMultiUser", "userid", user.getIndex(), "usertype", userTypeFromIndex(position).getCode()).payload);
                            new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                            .setTitle(2131820989)
                            .setMessage(2131820988)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    backend.sendCommand(device, "getMultiUsers");
                                }
                            }, 200);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nothing to do in here
                        }
                    });
                }
            }, 100);
        }
        startTimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date dialog opens on the current start date. Its callback stores the day and
                // then opens a time dialog on the current start hour and minute, so the start
                // changes only when a time is set as well.
                new DatePickerDialog(MultiUserDetailActivity.this,
                        2131886093,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                startCalendar.set(year, month, day);
                                TimePickerDialog timePicker = new TimePickerDialog(MultiUserDetailActivity.this,
                                        2131886093,
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                                                startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                                                startCalendar.set(Calendar.MINUTE, min);
                                                startTimeText.setText(DateUtils.formatDateTime(MultiUserDetailActivity.this,
                                                        startCalendar.getTimeInMillis(), AcsUserDetailActivity.formatFlags));
                                                // If the start is now at or after the stop, the stop
                                                // moves to the day after the start's date and keeps
                                                // its own time of day. For example, a start of 10
                                                // May 14:00 and a stop of 9 May 08:00 give a new
                                                // stop of 11 May 08:00.
                                                if (startCalendar.getTimeInMillis() >= stopCalendar.getTimeInMillis()) {
                                                    stopCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                                                            startCalendar.get(Calendar.DAY_OF_MONTH));
                                                    stopCalendar.add(Calendar.DAY_OF_MONTH, 1);
                                                    stopTimeText.setText(DateUtils.formatDateTime(MultiUserDetailActivity.this,
                                                            stopCalendar.getTimeInMillis(), AcsUserDetailActivity.formatFlags));
                                                }
                                                // Both times are sent, because the stop may have
                                                // just moved. Adding the offset undoes
                                                // populateFields: a calendar value of 0 ms in a +1 h
                                                // zone gives (0 + 3,600,000) / 1000 = 3600 device
                                                // seconds.
                                                if (!addUser && isPeriodValid()) {
                                                    // Returns the offset value to apply to a timestamp
                                                    // in milliseconds since January 1, 1970 to obtain local time.
                                                    int tzOffset = TimeZone.getDefault().getOffset(startCalendar.getTimeInMillis());
                                                    int stopTzOffset = TimeZone.getDefault().getOffset(stopCalendar.getTimeInMillis());
                                                    backend.sendJson(device, DeviceCommands.paramCommand("setMultiUser", "userid", user.getIndex(),
                                                            "starttime", (startCalendar.getTimeInMillis() + tzOffset) / 1000,
                                                            "stoptime", (stopCalendar.getTimeInMillis() + stopTzOffset) / 1000).payload);
                                                    final Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            backend.sendCommand(device, "getMultiUsers");
                                                        }
                                                    }, 200);
                                                }
                                            }
                                        }, startCalendar.get(Calendar.HOUR_OF_DAY),
                                        startCalendar.get(Calendar.MINUTE),
                                        DateFormat.is24HourFormat(MultiUserDetailActivity.this));
                                timePicker.show();
                            }
                        }, startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        stopTimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(MultiUserDetailActivity.this,
                        2131886093,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // Works the same way as the start row, but only the stop's date
                                // and time change. In edit mode only "stoptime" is sent.
                                stopCalendar.set(year, month, day);
                                TimePickerDialog timePicker = new TimePickerDialog(MultiUserDetailActivity.this,
                                        2131886093,
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker view, int hour, int min) {
                                                stopCalendar.set(Calendar.HOUR_OF_DAY, hour);
                                                stopCalendar.set(Calendar.MINUTE, min);
                                                stopTimeText.setText(DateUtils.formatDateTime(MultiUserDetailActivity.this,
                                                        stopCalendar.getTimeInMillis(), AcsUserDetailActivity.formatFlags));
                                                if (!addUser && isPeriodValid()) {
                                                    // The offset is taken at the stop instant itself.
                                                    // The integer division by 1000 drops any
                                                    // milliseconds before sending.
                                                    int tzOffset = TimeZone.getDefault().getOffset(stopCalendar.getTimeInMillis());
                                                    backend.sendJson(device, DeviceCommands.paramCommand("setMultiUser", "userid", user.getIndex(),
                                                            "stoptime", (stopCalendar.getTimeInMillis() + tzOffset) / 1000).payload);
                                                    final Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            backend.sendCommand(device, "getMultiUsers");
                                                        }
                                                    }, 200);
                                                }
                                            }
                                        }, stopCalendar.get(Calendar.HOUR_OF_DAY), stopCalendar.get(Calendar.MINUTE),
                                        DateFormat.is24HourFormat(MultiUserDetailActivity.this));
                                timePicker.show();
                            }
                        }, stopCalendar.get(Calendar.YEAR),
                        stopCalendar.get(Calendar.MONTH),
                        stopCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty name allows saving. One setMultiUser without a userid is then
                // sent, carrying every draft value, with both times converted to device seconds
                // the same way as the edit-mode sends.
                if (isFilled(usernameText.getText().toString()) && isPeriodValid()) {
                    int tzOffset = TimeZone.getDefault().getOffset(startCalendar.getTimeInMillis());
                    int stopTzOffset = TimeZone.getDefault().getOffset(stopCalendar.getTimeInMillis());
                    backend.sendJson(device, DeviceCommands.paramCommand("setMultiUser",
                            "username", usernameText.getText().toString(),
                            "password", passwordText.getText().toString(),
                            "starttime", (startCalendar.getTimeInMillis() + tzOffset) / 1000,
                            "stoptime", (stopCalendar.getTimeInMillis() + stopTzOffset) / 1000,
                            "usertype", userTypeFromIndex(userTypeSpinner.getSelectedItemPosition()).getCode(),
                            "isdisabled", disabledSwitch.isChecked()).payload);
                    // The refresh is posted on the main looper, not tied to the activity, so it
                    // still runs 200 ms later even though finish is called right away.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backend.sendCommand(device, "getMultiUsers");
                        }
                    }, 200);
                    finish();
                } else {
                    new AlertDialog.Builder(MultiUserDetailActivity.this, 2131886093)
                            .setTitle(2131820854)
                            .setMessage(2131820853)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
        final NavigationView nav = findViewById(R.id.nav_view);
        // The activity receives the selections made in the navigation drawer, and the drawer's
        // menu is kept in the menu field.
        nav.setNavigationItemSelectedListener(this);
        menu = nav.getMenu();
        // A new user starts as position 1 (USER per userTypeFromIndex), with the interval rows
        // hidden, a start of now and a stop one day later.
        if (addUser) {
            saveButton.setVisibility(View.VISIBLE);
            deleteRow.setVisibility(View.GONE);
            intervalView.setVisibility(View.GONE);
            userTypeSpinner.setSelection(1);
            // Calendar is lenient by default, so day 32 rolls over: a stop set on 31 January
            // becomes 1 February.
            stopCalendar.set(Calendar.DAY_OF_MONTH, stopCalendar.get(Calendar.DAY_OF_MONTH) + 1);
            updateTimeTexts();
        } else {
            saveButton.setVisibility(View.GONE);
            deleteRow.setVisibility(View.VISIBLE);
            populateFields();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the back button, so an open drawer is
        // closed first.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both listeners here, and adding them back in onResume, keeps device callbacks
        // from reaching the activity while it is paused.
        backend.removeEventListener(this);
        backend.removeUpdateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backend.addEventListener(this);
        backend.addUpdateListener(this);
    }
}
