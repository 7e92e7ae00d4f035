/*
 * Shows one access-control user stored on a lock device and lets the operator edit it: name, type,
 * disabled, app and keyless flags, and the validity window. The device, its DeviceManager (local
 * or cloud backend) and the user record come from the launching intent in onCreate, and
 * updateViews copies that record into the widgets. Each edit sends a setUser or setMultiUser JSON
 * command and then, after a short delay, a read-back command. The reply arrives through onEvent,
 * which re-renders from the refreshed record. While resumed, the activity listens for device
 * events and polls device parameters once a minute.
 */
package com.garreno.si_comfort;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.backend.AccessEntry;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.DeviceType;
import com.garreno.si_comfort.backend.SlotGroup;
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

/**
 * Registers itself as a DeviceManager.EventListener between onResume and onPause, so device
 * replies reach onEvent only while the screen is in the foreground.
 */
public class AcsUserDetailActivity extends DrawerActivity implements DeviceManager.EventListener {

    /**
     * Instance obtained from deviceManager in onCreate, so events are compared against the object
     * the manager updates.
     */
    private Device device;
    private DeviceManager deviceManager;
    /**
     * True when the intent's io_type is 0, meaning the local backend is used. Password changes are
     * only offered in this mode.
     */
    private boolean localMode;

    /**
     * Record for the shown user, looked up by the intent's user_id. updateViews reads it each time
     * it renders, so it must be set before updateViews first runs.
     */
    private UserCodeList user = null;
    private Locale locale;
    private TimeZone timeZone;
    /**
     * Both are millisecond offsets from UTC, taken once in onCreate at the device's current
     * timestamp. zoneOffset is for the device's zone and defaultOffset for the phone's default
     * zone.
     */
    private int zoneOffset, defaultOffset;
    /**
     * Both use the device's time zone, so picker fields and epoch values are read as the device's
     * wall-clock time. They hold the window being edited and can differ from the stored record
     * after a rejected pick.
     */
    private Calendar startCal, endCal;
    /**
     * Shared formatting for every date shown here: numeric date with year plus time of day.
     */
    public static int formatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
    /**
     * Single-thread scheduler that runs only the periodic parameter poll. It is shut down in
     * onDestroy.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Handle for the poll started in onResume. onPause cancels it, so each resume starts a fresh
     * 60 s cycle.
     */
    private ScheduledFuture pollFuture;
    /**
     * Main-looper handler used to move event handling onto the UI thread and to delay read-back
     * commands.
     */
    private Handler mainHandler;
    private Context appContext;
    private Snackbar snackbar;
    /**
     * One reused Toast instance, so repeated taps replace its text rather than queueing new
     * toasts.
     */
    private Toast toast;

    private View coordinatorView, separator1, separator2, adminRow1, adminRow2, adminRow3, adminRow4,
            adminRow5, adminRow6, adminRow7;
    private TextView titleText, passwordText, startText, endText, startTitle, endTitle, idText;
    private View nameRow, passwordRow, intervalRow, startDateRow, endDateRow, infoRow,
            pinRow, rfidRow, fingerprintRow, btRow, btDeviceRow;
    private ImageView startIcon, endIcon, pinIcon, fingerprintIcon, btIcon, btDeviceIcon, rfidIcon;
    private TextView pinText, fingerprintText, rfidText, btText, btDeviceText;
    private TextInputLayout startInput, endInput;
    private Spinner typeSpinner;
    private ProgSwitch disabledSwitch, appSwitch, keylessSwitch;
    private TextView timestampText, timestampLabel;
    private View disabledRow, appRow, keylessRow;

    private Menu navMenu;

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Dismisses a snackbar that is still showing before creating the next one, so only one is on
     * screen. The given callback is removed from the old snackbar first, so it is not told about
     * that forced dismissal. Passing a null callback is how the password row uses it.
     */
    public void showSnackbar(int resId, Snackbar.Callback cb) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(cb);
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(coordinatorView, resId, Snackbar.LENGTH_LONG);
        snackbar.addCallback(cb);
        snackbar.show();
    }

    /**
     * Called by the DeviceManager, possibly off the UI thread, which is why each UI change below
     * is posted to the main thread.
     */
    @Override
    public void onEvent(final Device dev, final String event, final Object val) {

        // Events for other devices handled by the same manager are ignored.
        if (device.equals(dev)) {

            // The base drawer activity sees every event for this device before the user-specific
            // cases below.
            super.handleDeviceEvent(event);

            switch (event) {
                // Both the single-user reply and the multi-user list reply lead to the same
                // re-render. The refreshed data lives on the shared UserCodeList object that
                // updateViews reads.
                case "acs_got_user":
                case "multiuser":
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // val carries the id of the user whose record changed. When that id is
                            // the account the app is logged in as, the device's username and the
                            // connection's username follow the new name, so a rename of the
                            // logged-in user is kept in the session.
                            if ((Integer) val == device.getUserId()) {
                                device.setUsername(device.getUserCodeList(device.getUserId()).getName());
                                device.getConnection().username = device.getUsername();
                            }
                            updateViews();
                        }
                    });
                    return;
                // The device reported its clock. Only the timestamp label is refreshed, using the
                // same zone shift as updateViews.
                case "acs_timestamp_set":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timestampText.setText(DateUtils.formatDateTime(AcsUserDetailActivity.this,
                                    device.getTimestamp() * 1000L - defaultOffset + zoneOffset,
                                    formatFlags));
                        }
                    });
                    break;
                // The device rejected a rename because the name is taken. The field keeps showing
                // the old name, because the dialog was already dismissed and the read-back returns
                // the stored record.
                case "acs_username_exists":
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AcsUserDetailActivity.this, R.style.DialogTheme)
                                    .setTitle(R.string.problem)
                                    .setMessage(getString(R.string.username_already_exists))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                    break;
                // updateVisibility posts its own work to the main thread, so it can be called
                // directly from this event thread.
                case "acs_master_type":
                    updateVisibility();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Renders the whole record. Every displayed time is shifted by zoneOffset minus defaultOffset,
     * because DateUtils formats in the phone's zone. For example, with the device at UTC+2 and the
     * phone at UTC+0, 7200000 ms are added so the text shows the device's local clock.
     */
    private void updateViews() {
        this.setTitle(user.getName());
        titleText.setText(user.getName());
        // The password is never shown, only a fixed mask.
        passwordText.setText("********");
        idText.setText(String.format(locale, "%d", user.getIndex()));
        // User type codes start at 1 while spinner positions start at 0. Type code 3 selects
        // position 2, and the spinner listener maps back with position + 1.
        typeSpinner.setSelection(user.getType().getCode() - 1);
        // The app switch follows isEnabled and the keyless switch follows isFlag, not separate
        // disabled-style flags.
        disabledSwitch.setSilentChecked(user.isDisabled());
        appSwitch.setSilentChecked(user.isEnabled());
        keylessSwitch.setSilentChecked(user.isFlag());
        // Interval users get editable start and end rows. For other types only the disabled switch
        // is active.
        setFieldsEnabled(user.isInterval());

        // A start time of -1 means unset and is shown as epoch 0. Otherwise the stored seconds are
        // converted to milliseconds.
        startCal.setTimeInMillis(user.getStartTime() == -1 ? 0 : user.getStartTime() * 1000L);
        startText.setText(DateUtils.formatDateTime(this,
                startCal.getTimeInMillis() - defaultOffset + zoneOffset,
                formatFlags));

        // A duration of -1 shows as 1 ms past epoch. Otherwise the duration value is added to the
        // start seconds before the ×1000, so both are in the same unit. A start of 1000 and a
        // duration of 3600 give an end of 4600000 ms.
        endCal.setTimeInMillis(user.getDurationMillis() == -1 ? 1 : ((user.getStartTime() + user.getDurationMillis()) * 1000L));
        endText.setText(DateUtils.formatDateTime(this,
                endCal.getTimeInMillis() - defaultOffset + zoneOffset,
                formatFlags));
        // Checks the freshly loaded window and passes the end text and both input layouts for it
        // to mark.
        UserCodeList.validateTimeWindow(this, endText, endInput, startInput, startCal, endCal);

        // The device clock is shown with the same zone shift as the window bounds.
        timestampText.setText(DateUtils.formatDateTime(this,
                device.getTimestamp() * 1000L - defaultOffset + zoneOffset,
                formatFlags));
    }

    /**
     * The two groups are mutually exclusive. With enabled true, the interval rows, icons, labels
     * and timestamp are active and the disabled switch is greyed out. With enabled false it is the
     * reverse.
     */
    private void setFieldsEnabled(boolean enabled) {
        disabledSwitch.setEnabled(!enabled);
        intervalRow.setEnabled(enabled);
        startDateRow.setEnabled(enabled);
        endDateRow.setEnabled(enabled);
        startIcon.setEnabled(enabled);
        endIcon.setEnabled(enabled);
        startTitle.setEnabled(enabled);
        endTitle.setEnabled(enabled);
        startText.setEnabled(enabled);
        endText.setEnabled(enabled);
        startInput.setEnabled(enabled);
        endInput.setEnabled(enabled);
        timestampText.setEnabled(enabled);
        timestampLabel.setEnabled(enabled);
    }

    /**
     * Reuses the single toast so quick taps on the info row show one message.
     */
    private void showToast(String text) {
        toast.setText(text);
        toast.show();
    }

    /**
     * Always posts to the main thread, because it runs both from onResume and from the device
     * event thread.
     */
    private void updateVisibility() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Master type 1 hides all seven admin rows. Any other value, including 0, shows
                // them.
                int visible = ViewUtils.toVisibility(device.getAcsMasterType() != 1);
                adminRow1.setVisibility(visible);
                adminRow2.setVisibility(visible);
                adminRow3.setVisibility(visible);
                adminRow4.setVisibility(visible);
                adminRow5.setVisibility(visible);
                adminRow6.setVisibility(visible);
                adminRow7.setVisibility(visible);
            }
        });
    }

    /**
     * An open navigation drawer is closed first, so back only leaves the screen once the drawer is
     * shut.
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

    /**
     * Wiring order matters here. The adapter must be set before updateViews selects a type, and
     * updateViews must run before the spinner listener is attached later in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acsuser_detail);

        appContext = getApplicationContext();
        coordinatorView = findViewById(R.id.coordinator);
        toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
        mainHandler = new Handler(Looper.getMainLooper());

        // Without extras, device and user stay null and the following steps that dereference them
        // cannot run.
        Bundle extras = getIntent().getExtras();
        Application_SI application = (Application_SI) getApplication();
        if (extras != null) {
            // io_type 0 picks the local backend and any other value picks the cloud backend. The
            // access-property rows later send the same 0/1 value on to their activity.
            localMode = extras.getInt("io_type") == 0;
            deviceManager = localMode
                    ? application.getLocalBackend()
                    : application.getCloudBackend();
            // The device parsed from the intent's JSON is swapped for the manager's own instance,
            // so updates from the manager show up on the object this screen reads.
            device = deviceManager.getDevice(Device.fromJson(this, extras.getString("device")));
            user = (UserCodeList) device.getUserCodeList(extras.getInt("user_id"));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One worker thread is enough because the only scheduled work is the 60 s parameter poll.
        scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        locale = Locale.getDefault();

        // Both offsets use the device timestamp as the instant, so they match the daylight-saving
        // state at the device's current time rather than at each shown date.
        timeZone = TimeZone.getTimeZone(device.getTimeZoneId());
        zoneOffset = timeZone.getOffset(device.getTimestamp() * 1000L);
        defaultOffset = TimeZone.getDefault().getOffset(device.getTimestamp() * 1000L);

        // Calendars carry the device zone, so hour and minute from the pickers are taken as
        // device-local time.
        startCal = Calendar.getInstance(locale);
        startCal.setTimeZone(timeZone);
        endCal = Calendar.getInstance(locale);
        endCal.setTimeZone(timeZone);
        // Sets a default window ending one day after now. updateViews below overwrites both
        // calendars from the stored record.
        endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) + 1);

        titleText = findViewById(R.id.user_name_title);
        nameRow = findViewById(R.id.name_row_2);
        passwordText = findViewById(R.id.text_user_password);
        startText = findViewById(R.id.text_user_start);
        endText = findViewById(R.id.text_user_end);
        startInput = findViewById(R.id.input_user_start);
        endInput = findViewById(R.id.input_user_end);
        startIcon = findViewById(R.id.icon_user_start);
        endIcon = findViewById(R.id.icon_user_end);
        startTitle = findViewById(R.id.title_user_start);
        endTitle = findViewById(R.id.title_user_end);
        adminRow6 = findViewById(R.id.admin_row_6);
        adminRow7 = findViewById(R.id.admin_row_7);
        timestampText = findViewById(R.id.text_user_tstamp);
        timestampLabel = findViewById(R.id.title_user_tstamp);
        passwordRow = findViewById(R.id.password_row_2);
        idText = findViewById(R.id.text_user_id);
        infoRow = findViewById(R.id.user_id_row);

        disabledSwitch = findViewById(R.id.user_enabled_status);
        disabledRow = findViewById(R.id.disabled_row_2);
        appSwitch = findViewById(R.id.app_enabled_status);
        appRow = findViewById(R.id.app_row_2);
        adminRow1 = findViewById(R.id.admin_row_1);
        adminRow3 = findViewById(R.id.admin_row_3);
        keylessSwitch = findViewById(R.id.keyless_enabled_status);
        keylessRow = findViewById(R.id.keyless_row_2);
        adminRow2 = findViewById(R.id.admin_row_2);
        adminRow4 = findViewById(R.id.admin_row_4);

        typeSpinner = findViewById(R.id.user_type_spinner);

        adminRow5 = findViewById(R.id.admin_row_5);
        btRow = findViewById(R.id.bt_tag_row);
        btIcon = findViewById(R.id.icon_bt_tag);
        btText = findViewById(R.id.slot_bt_codes);
        btDeviceRow = findViewById(R.id.btdevicecode_row);
        btDeviceIcon = findViewById(R.id.icon_btdevice_code);
        btDeviceText = findViewById(R.id.slot_btdevice_codes);
        fingerprintRow = findViewById(R.id.finger_tag_row);
        fingerprintIcon = findViewById(R.id.icon_finger_tag);
        fingerprintText = findViewById(R.id.slot_finger_codes);
        rfidRow = findViewById(R.id.rfid_tag_row);
        rfidIcon = findViewById(R.id.icon_rfid_tag);
        rfidText = findViewById(R.id.slot_rfid_codes);
        pinRow = findViewById(R.id.pin_code_row);
        pinIcon = findViewById(R.id.icon_pin_code);
        pinText = findViewById(R.id.slot_pin_codes);
        intervalRow = findViewById(R.id.acs_entry_interval_row);
        startDateRow = findViewById(R.id.acs_entry_start_row);
        endDateRow = findViewById(R.id.acs_entry_end_row);
        separator1 = findViewById(R.id.acs_divider_1id);
        separator2 = findViewById(R.id.acs_divider_2id);

        // set arrays and texts
        ArrayList<String> typeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.user_type_strings)));
        // Marks the spinner row for the ADMIN type. Its position is the type code minus 1, the
        // same mapping updateViews uses.
        Integer[] highlight = new Integer[]{AccessEntry.UserType.ADMIN.getCode() - 1};
        HighlightAdapter typeAdapter = new HighlightAdapter(appContext, R.layout.spinner_item, typeList);
        typeAdapter.setHighlighted(highlight);
        typeSpinner.setAdapter(typeAdapter);

        // First render, made before any listener is attached, so setting the switches and spinner
        // here sends no command.
        updateViews();

        // add functionality
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name dialog is inflated fresh on each tap, so no state carries over between
                // openings.
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_input_name, null);
                final EditText nameText = dialogLayout.findViewById(R.id.edit_user_name);
                String name = user.getName();

                nameText.setText(name);
                // Puts the cursor at the end of the current name so typing appends to it.
                nameText.setSelection(name.length());
                // The positive button gets a null listener here and a real one after show.
                // Replacing it after show stops the dialog from closing by itself, so an invalid
                // name keeps the dialog open.
                final AlertDialog dialog = new AlertDialog.Builder(AcsUserDetailActivity.this, R.style.DialogTheme)
                        .setTitle(R.string.set_name)
                        .setView(dialogLayout)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                // Resizes the dialog when the keyboard appears, so the field and buttons stay
                // visible.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.show();


                // getButton only returns the button once the dialog is shown, which is why this
                // follows dialog.show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // validateName decides whether anything is sent. On failure nothing is
                        // sent and the dialog stays open.
                        if (UserCodeList.validateName(AcsUserDetailActivity.this, nameText)) {
                            String newName = nameText.getText().toString();
                            deviceManager.sendJson(device,
                                    DeviceCommands.paramCommand(device.getAcsMasterType() == 1
                                                    ? "setMultiUser"
                                                    : "setUser",
                                            "userid", user.getIndex(),
                                            "username", newName).payload);

                            // The read-back is posted after a delay so it goes out after the
                            // write: 500 ms for getUser, 200 ms for the full multi-user list. Its
                            // reply reaches onEvent, which re-renders on "acs_got_user" or
                            // "multiuser".
                            if (device.getAcsMasterType() != 1) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.sendJson(device,
                                                DeviceCommands.paramCommand("getUser",
                                                        "userid", user.getIndex()).payload);
                                    }
                                }, 500);
                            } else {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.sendJson(device,
                                                DeviceCommands.simpleCommand("getMultiUsers").payload);
                                    }
                                }, 200);
                            }

                            dialog.dismiss();
                        }
                    }
                });
                // The keyboard's Done action runs the same validation and send path as tapping OK.
                nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            return true;
                        }
                        return false;
                    }
                });
                nameText.requestFocus();
            }
        });

        // Password changes go through PasswordChangeActivity, and only over the local backend. In
        // cloud mode the user just gets a snackbar.
        passwordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localMode) {
                    Intent intent = new Intent(AcsUserDetailActivity.this, PasswordChangeActivity.class);
                    intent.putExtra("admin", false);
                    intent.putExtra("item", device.toString());
                    intent.putExtra("acs_user", false);
                    intent.putExtra("acs_admin", true);
                    intent.putExtra("pw", "");
                    intent.putExtra("username", user.getName());
                    startActivity(intent);
                } else {
                    showSnackbar(R.string.need_for_changes, null);
                }
            }
        });

        // The id row only explains what the user id means.
        infoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(getString(R.string.description_user_id));
            }
        });


        // Index 0 is the master user. Its type cannot be changed here: the touch listener consumes
        // every touch, so the spinner never opens and only an explanation dialog appears.
        if (user.getIndex() == 0) {
            typeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        new AlertDialog.Builder(AcsUserDetailActivity.this, R.style.DialogTheme)
                                .setTitle(R.string.user_type)
                                .setMessage(R.string.master_description)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                    // Returning true for every action, not just ACTION_UP, is what keeps the
                    // spinner's own popup from opening.
                    return true;
                }
            });
        } else {
            // Registering only after a 100 ms delay means a selection callback delivered before
            // then, such as one for the initial setSelection in updateViews, sends no command.
            typeSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The interval fields are unlocked as soon as the interval type is
                            // picked, before the device confirms the change.
                            setFieldsEnabled(position == AccessEntry.UserType.INTERVAL.getCode() - 1);
                            // Sends the spinner position plus 1 as the type code. Position 2 sends
                            // usertype 3.
                            deviceManager.sendJson(device,
                                    DeviceCommands.paramCommand(device.getAcsMasterType() == 1
                                                    ? "setMultiUser"
                                                    : "setUser",
                                            "userid", user.getIndex(),
                                            "usertype", position + 1).payload);

                            // Same write-then-read-back pattern as the name dialog: getUser after
                            // 500 ms, or the full multi-user list after 200 ms when the master
                            // type is 1.
                            if (device.getAcsMasterType() != 1) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.sendJson(device,
                                                DeviceCommands.paramCommand("getUser",
                                                        "userid", user.getIndex()).payload);
                                    }
                                }, 500);
                            } else {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.sendJson(device,
                                                DeviceCommands.simpleCommand("getMultiUsers").payload);
                                    }
                                }, 200);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }, 100);
        }

        // Links the switch to its surrounding row through SwitchBinder. The listener below handles
        // the change itself.
        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
        disabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // An admin-type user cannot be disabled. The switch is put back to unchecked and
                // nothing is sent.
                if (user.getType() == AccessEntry.UserType.ADMIN) {
                    new AlertDialog.Builder(AcsUserDetailActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.user_type)
                            .setMessage(R.string.admin_disable_desc)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    disabledSwitch.setSilentChecked(false);
                    return;
                }

                // Sends the switch's current state as isdisabled, then reads the record back as
                // described above.
                deviceManager.sendJson(device,
                        DeviceCommands.paramCommand(device.getAcsMasterType() == 1
                                        ? "setMultiUser"
                                        : "setUser",
                                "userid", user.getIndex(),
                                "isdisabled", disabledSwitch.isChecked()).payload);

                if (device.getAcsMasterType() != 1) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.sendJson(device,
                                    DeviceCommands.paramCommand("getUser",
                                            "userid", user.getIndex()).payload);
                        }
                    }, 500);
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.sendJson(device,
                                    DeviceCommands.simpleCommand("getMultiUsers").payload);
                        }
                    }, 200);
                }
            }
        });
        // The app flag uses the same write-then-read-back flow as the disabled switch.
        SwitchBinder.bindSwitchRow(appSwitch, appRow);
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the disabled switch, this guard checks the master index 0 rather than the
                // user type. The switch is put back to checked.
                if (user.getIndex() == 0) {
                    new AlertDialog.Builder(AcsUserDetailActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.user_type)
                            .setMessage(R.string.admin_disable_desc)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    appSwitch.setSilentChecked(true);
                    return;
                }

                // The switch state goes out as isapp, and the 500 ms or 200 ms read-back below
                // refreshes the screen from the device's answer.
                deviceManager.sendJson(device,
                        DeviceCommands.paramCommand(device.getAcsMasterType() == 1
                                        ? "setMultiUser"
                                        : "setUser",
                                "userid", user.getIndex(),
                                "isapp", appSwitch.isChecked()).payload);

                if (device.getAcsMasterType() != 1) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.sendJson(device,
                                    DeviceCommands.paramCommand("getUser",
                                            "userid", user.getIndex()).payload);
                        }
                    }, 500);
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.sendJson(device,
                                    DeviceCommands.simpleCommand("getMultiUsers").payload);
                        }
                    }, 200);
                }
            }
        });
        // The keyless flag follows the same flow and the same index-0 guard as the app switch.
        SwitchBinder.bindSwitchRow(keylessSwitch, keylessRow);
        keylessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (user.getIndex() == 0) {
                    new AlertDialog.Builder(AcsUserDetailActivity.this, R.style.DialogTheme)
                            .setTitle(R.string.user_type)
                            .setMessage(R.string.admin_disable_desc)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    keylessSwitch.setSilentChecked(true);
                    return;
                }

                // The switch state goes out as keyless, then the record is read back.
                deviceManager.sendJson(device,
                        DeviceCommands.paramCommand(device.getAcsMasterType() == 1
                                        ? "setMultiUser"
                                        : "setUser",
                                "userid", user.getIndex(),
                                "keyless", keylessSwitch.isChecked()).payload);

                if (device.getAcsMasterType() != 1) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.sendJson(device,
                                    DeviceCommands.paramCommand("getUser",
                                            "userid", user.getIndex()).payload);
                        }
                    }, 500);
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.sendJson(device,
                                    DeviceCommands.simpleCommand("getMultiUsers").payload);
                        }
                    }, 200);
                }
            }
        });

        // Start is chosen in two steps, date first and then time, and something is sent only after
        // both dialogs are confirmed.
        startDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears errors left by an earlier failed validation so the new pick starts
                // unmarked.
                endText.setError(null);
                startInput.setError(null);
                endInput.setError(null);

                // The picker opens on the current startCal values, which can be a rejected earlier
                // pick rather than the stored start.
                DatePickerDialog datePicker = new DatePickerDialog(AcsUserDetailActivity.this,
                    R.style.DialogTheme,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // Only year, month and day change here. Seconds and milliseconds keep
                            // their earlier values, and the division by 1000 later drops the
                            // milliseconds.
                            startCal.set(year, month, dayOfMonth);
                            TimePickerDialog timePicker = new TimePickerDialog(AcsUserDetailActivity.this,
                                    R.style.DialogTheme,
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hour, int minute) {
                                            // Hour and minute are set in the device's zone,
                                            // because startCal carries that time zone.
                                            startCal.set(Calendar.HOUR_OF_DAY, hour);
                                            startCal.set(Calendar.MINUTE, minute);
                                            // The window is sent only when validateTimeWindow
                                            // accepts it. On rejection startCal keeps the picked
                                            // value.
                                            if (UserCodeList.validateTimeWindow(AcsUserDetailActivity.this, endText,
                                                    endInput, startInput, startCal, endCal)) {

                                                // Single-user devices store a start plus a length in
                                                // seconds. A start at 10:00 and an end at 12:30 on
                                                // the same day give a duration of 9000.
                                                if (device.getAcsMasterType() != 1) {
                                                    deviceManager.sendJson(device,
                                                            DeviceCommands.paramCommand("setUser",
                                                                    "userid", user.getIndex(),
                                                                    "starttime", startCal.getTimeInMillis() / 1000,
                                                                    "duration", (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000).payload);

                                                    mainHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            deviceManager.sendJson(device,
                                                                    DeviceCommands.paramCommand("getUser",
                                                                            "userid", user.getIndex()).payload);
                                                        }
                                                    }, 500);

                                                } else {
                                                    // For master type 1 the window is sent as absolute
                                                    // start and stop epoch seconds instead of a
                                                    // duration.
                                                    deviceManager.sendJson(device,
                                                            DeviceCommands.paramCommand("setMultiUser",
                                                                    "userid", user.getIndex(),
                                                                    "starttime", startCal.getTimeInMillis() / 1000,
                                                                    "stoptime", endCal.getTimeInMillis() / 1000).payload);

                                                    mainHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            deviceManager.sendJson(device,
                                                                    DeviceCommands.simpleCommand("getMultiUsers").payload);
                                                        }
                                                    }, 200);
                                                }

                                            } else {
                                                // After a rejected pick the start label still shows
                                                // the picked time, with the same zone shift as
                                                // updateViews.
                                                startText.setText(DateUtils.formatDateTime(AcsUserDetailActivity.this,
                                                        startCal.getTimeInMillis() - defaultOffset + zoneOffset,
                                                        formatFlags));
                                            }

                                        }
                                    }, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE),
                                    DateFormat.is24HourFormat(AcsUserDetailActivity.this));
                            timePicker.show();
                        }
                    }, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        // End selection mirrors the start row: the date dialog, then the time dialog, then
        // validation against startCal.
        endDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endText.setError(null);
                startInput.setError(null);
                endInput.setError(null);

                DatePickerDialog datePicker = new DatePickerDialog(AcsUserDetailActivity.this,
                        R.style.DialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Year, month and day are replaced while the earlier seconds and
                                // milliseconds stay, as in the start handler.
                                endCal.set(year, month, dayOfMonth);
                                TimePickerDialog timePicker = new TimePickerDialog(AcsUserDetailActivity.this,
                                        R.style.DialogTheme,
                                        new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                                endCal.set(Calendar.HOUR_OF_DAY, hour);
                                                endCal.set(Calendar.MINUTE, minute);
                                                if (UserCodeList.validateTimeWindow(AcsUserDetailActivity.this, endText,
                                                        endInput, startInput, startCal, endCal)) {

                                                    // For a single-user device the unchanged start is
                                                    // sent again, together with a duration recomputed
                                                    // from the new end.
                                                    if (device.getAcsMasterType() != 1) {
                                                        deviceManager.sendJson(device,
                                                                DeviceCommands.paramCommand("setUser",
                                                                        "userid", user.getIndex(),
                                                                        "starttime", startCal.getTimeInMillis() / 1000,
                                                                        "duration", (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000).payload);

                                                        mainHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                deviceManager.sendJson(device,
                                                                        DeviceCommands.paramCommand("getUser",
                                                                                "userid", user.getIndex()).payload);
                                                            }
                                                        }, 500);

                                                    } else {
                                                        // In multi-user mode only stoptime is sent for an
                                                        // end change, and the start is left as the device
                                                        // has it.
                                                        deviceManager.sendJson(device,
                                                                DeviceCommands.paramCommand("setMultiUser",
                                                                        "userid", user.getIndex(),
                                                                        "stoptime", endCal.getTimeInMillis() / 1000).payload);


                                                        mainHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                deviceManager.sendJson(device,
                                                                        DeviceCommands.simpleCommand("getMultiUsers").payload);
                                                            }
                                                        }, 200);
                                                    }

                                                } else {
                                                    // A rejected end is still shown in the end label,
                                                    // shifted from device time to the phone's display
                                                    // zone.
                                                    endText.setText(DateUtils.formatDateTime(AcsUserDetailActivity.this,
                                                            endCal.getTimeInMillis() - defaultOffset + zoneOffset,
                                                            formatFlags));
                                                }
                                            }
                                        }, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE),
                                        DateFormat.is24HourFormat(AcsUserDetailActivity.this));
                                timePicker.show();
                            }
                        }, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        // Bluetooth availability controls both Bluetooth rows. A disabled view does not deliver
        // clicks, so the listeners below only fire when the device supports the access type.
        boolean btAvailable = device.hasBluetoothAccess();
        btRow.setEnabled(btAvailable);
        btIcon.setEnabled(btAvailable);
        btText.setEnabled(btAvailable);
        // Each access-property row opens the same AcsAccessPropertyActivity. The rows differ only
        // in the slot group they pass.
        btRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AcsUserDetailActivity.this, AcsAccessPropertyActivity.class);
                intent.putExtra("device", device.toString());
                intent.putExtra("user_id", user.getIndex());
                intent.putExtra("ap_grp", SlotGroup.BT_DEVICE_CODE_GRP);
                // io_type is derived again by comparing the manager with the local backend, giving
                // 0 for local and 1 for cloud, the same encoding onCreate reads.
                intent.putExtra("io_type", deviceManager == ((Application_SI) getApplication()).getLocalBackend()
                        ? 0 : 1);
                startActivity(intent);
            }
        });
        btDeviceRow.setEnabled(btAvailable);
        btDeviceIcon.setEnabled(btAvailable);
        btDeviceText.setEnabled(btAvailable);
        // This row passes BT_DEVICE_GRP, while the row above passes BT_DEVICE_CODE_GRP.
        btDeviceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AcsUserDetailActivity.this, AcsAccessPropertyActivity.class);
                intent.putExtra("device", device.toString());
                intent.putExtra("user_id", user.getIndex());
                intent.putExtra("ap_grp", SlotGroup.BT_DEVICE_GRP);
                intent.putExtra("io_type", deviceManager == ((Application_SI) getApplication()).getLocalBackend()
                        ? 0 : 1);
                startActivity(intent);
            }
        });
        // The fingerprint row is enabled only when the device reports a fingerprint scanner.
        final boolean fpAvailable = device.hasComponent(DeviceType.FINGERPRINT_SCANNER);
        fingerprintRow.setEnabled(fpAvailable);
        fingerprintIcon.setEnabled(fpAvailable);
        fingerprintText.setEnabled(fpAvailable);
        fingerprintRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AcsUserDetailActivity.this, AcsAccessPropertyActivity.class);
                intent.putExtra("device", device.toString());
                intent.putExtra("user_id", user.getIndex());
                intent.putExtra("ap_grp", SlotGroup.FINGERPRINT_GRP);
                intent.putExtra("io_type", deviceManager == ((Application_SI) getApplication()).getLocalBackend()
                        ? 0 : 1);
                startActivity(intent);
            }
        });
        // The RFID row depends on an RFID reader component and passes RFID_TAG_GRP.
        final boolean rfidAvailable = device.hasComponent(DeviceType.RFID_READER);
        rfidRow.setEnabled(rfidAvailable);
        rfidIcon.setEnabled(rfidAvailable);
        rfidText.setEnabled(rfidAvailable);
        rfidRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AcsUserDetailActivity.this, AcsAccessPropertyActivity.class);
                intent.putExtra("device", device.toString());
                intent.putExtra("user_id", user.getIndex());
                intent.putExtra("ap_grp", SlotGroup.RFID_TAG_GRP);
                intent.putExtra("io_type", deviceManager == ((Application_SI) getApplication()).getLocalBackend()
                        ? 0 : 1);
                startActivity(intent);
            }
        });
        // The PIN row depends on a keypad and passes PIN_CODE_GRP.
        final boolean keypadAvailable = device.hasComponent(DeviceType.KEYPAD);
        pinRow.setEnabled(keypadAvailable);
        pinIcon.setEnabled(keypadAvailable);
        pinText.setEnabled(keypadAvailable);
        pinRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AcsUserDetailActivity.this, AcsAccessPropertyActivity.class);
                intent.putExtra("device", device.toString());
                intent.putExtra("user_id", user.getIndex());
                intent.putExtra("ap_grp", SlotGroup.PIN_CODE_GRP);
                intent.putExtra("io_type", deviceManager == ((Application_SI) getApplication()).getLocalBackend()
                        ? 0 : 1);
                startActivity(intent);
            }
        });

        // The drawer's item selection goes to this activity. navMenu keeps the menu for later use
        // by the activity.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

    }

    /**
     * shutdownNow interrupts a poll that is running and drops any scheduled one, so no command is
     * sent after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it closes an open drawer before
     * leaving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the periodic poll and event delivery while the screen is hidden, so onEvent does not
     * touch views in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pollFuture.cancel(true);
        deviceManager.removeEventListener(this);
    }

    /**
     * Together with onPause, this keeps polling and listening active only while the screen is
     * visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The first poll runs 60 s after resume and then every 60 s. Its replies come back as
        // device events, such as the timestamp update handled in onEvent.
        pollFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deviceManager.sendCommand(device, "getDeviceParams");
            }
        }, 60, 60, TimeUnit.SECONDS);

        // The listener is registered after the poll is scheduled. Replies that arrive in between
        // are not delivered to this screen.
        deviceManager.addEventListener(this);
        // The master type can change while the screen is hidden, so admin-row visibility is
        // recomputed on each resume.
        updateVisibility();
    }
}
