/*
 * Displays and edits the settings of one IO-module sub-device, which onCreate resolves from intent
 * extras. An io_type of 0 picks the local backend and makes the screen editable; any other value
 * picks the cloud backend and makes it read-only. When editable, each control sends a
 * setAcsDeviceDetails command and briefly sets suppressRefresh, and a background executor polls
 * getAcsDeviceDetails every 2 s. Replies arrive through onEvent, which is registered only between
 * onResume and onPause. It either refreshes the widgets on the UI thread or shows protocol text
 * chosen by protocolRequest. onDestroy stops polling and, when editable, sends test mode off 2 s
 * later.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;
import command.DeviceStateCodec;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The device setup activity for an ACS IO module
 */
public class AcsIoModuleDetailActivity extends DrawerActivity implements DeviceManager.EventListener {

    /**
     * Captured once when the class loads, so the volume percentage keeps the locale that was
     * current at that moment even if the system locale changes later.
     */
    static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Activities are instantiated by the framework through a public no-argument constructor, so
     * all real setup is done in onCreate instead.
     */
    public AcsIoModuleDetailActivity() {
    }

    /**
     * Stops polling and, for an editable session, leaves the module out of test mode; a read-only
     * session never sends a testmode command, so it has nothing to undo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running poll and drops queued ones, so no getAcsDeviceDetails request is
        // sent after the activity is gone.
        pollExecutor.shutdownNow();
        // pollTask is only scheduled when isEditable is true, so this guard also keeps cancel from
        // being called on a null future in read-only mode.
        if(isEditable) {
            // Cancelling the future as well as shutting down the executor marks the periodic task
            // itself as done for anyone still holding it.
            pollTask.cancel(true);
            // Set testmode off again
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main-looper handler 2000 ms after destruction, still reaching
                    // backend, deviceHandle and device through the enclosing instance; it sends
                    // the same testmode-false settings payload the test mode switch would send
                    // when unchecked.
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                            "setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "testmode", false)
                    ).payload);
                }
            }, 2000);
        }
    }

    // Set to true temporarily to prevent UI changes from being
    // immediately overwritten by incoming device data.
    private boolean suppressRefresh = false;
    /**
     * Built in onCreate before any listener can call suppressRefreshBriefly; its only job is to
     * reset suppressRefresh to false.
     */
    private Runnable clearSuppressTask;
    /**
     * Opens or extends a 1500 ms window in which onEvent skips refreshUi, so a value just changed
     * on screen is not overwritten by a poll reply sent before the device applied it. Removing the
     * pending clear first restarts the window on each edit: with edits at 0 ms and 1000 ms,
     * refreshes stay suppressed until about 2500 ms.
     */
    private void suppressRefreshBriefly() {
        suppressRefresh = true;
        uiHandler.removeCallbacks(clearSuppressTask);
        uiHandler.postDelayed(clearSuppressTask, 1500);
    }

    // Toast message handling
    private Toast toast;
    /**
     * Reuses the single Toast made in onCreate and only swaps its text, so callers need nothing
     * more than the message.
     */
    private void showToast(String msg) {
        toast.setText(msg);
        toast.show();
    }

    // DeviceManager backend, listener and associated device of this activity
    private DeviceManager backend;
    /**
     * Top-level device as held by the backend; every command is sent to this handle, and onEvent
     * uses it to filter events for this screen.
     */
    private Device deviceHandle;
    /**
     * The sub-device selected by the device_id extra; its getId value goes into every command's
     * deviceid parameter, and its getters supply everything refreshUi shows.
     */
    private AcsDevice device;

    // Navigation menu, application context and snackbar
    private Menu navigationMenu;
    /**
     * Application context used for the Toast, so the Toast is not tied to this activity instance.
     */
    private Context appContext;
    /**
     * Last snackbar shown, kept so showSnackbar can dismiss it before showing the next.
     */
    private Snackbar snackbar;

    // Periodic fetcher task
    private ScheduledThreadPoolExecutor pollExecutor;
    /**
     * Handle of the periodic poll; stays null in read-only mode because it is only scheduled when
     * isEditable is true.
     */
    private ScheduledFuture pollTask;
    /**
     * Main-looper handler used for every delayed step: the suppression reset, the post-rename id
     * fetch and the final testmode-off command.
     */
    private Handler uiHandler;

    // Anchor view for snackbars
    private View coordinatorView;

    // Used for send getProtocolData requests
    private int protocolRequest;

    // Device UI elements
    private TextView deviceNameText;
    /**
     * Set once in onCreate from the sub-device's icon resource and not touched by refreshUi.
     */
    private ImageView deviceIcon;

    /**
     * Relay mode spinners; the selected position is the numeric mode, both as read from the device
     * in refreshUi and as sent in relay1mode, relay2mode and relay3mode.
     */
    private Spinner relay1ModeSpinner;
    private Spinner relay2ModeSpinner;
    private Spinner relay3ModeSpinner;

    /**
     * Input mode spinners, using the same position-equals-mode rule as the relay spinners with
     * input1mode and input2mode.
     */
    private Spinner input1ModeSpinner;
    private Spinner input2ModeSpinner;

    /**
     * Mirrors isActiveHigh and sends activehigh when toggled in an editable session.
     */
    private ProgSwitch activeHighSwitch;
    /**
     * Volume is a five-step value snapped onto a 0–100 seek bar in 25-point steps; the text shows
     * the same percentage.
     */
    private TextView volumeText;
    private SeekBar volumeSeekBar;

    /**
     * Test mode switch; refreshUi disables it while the module is disabled, and the relay and
     * input state switches below are enabled only while test mode is on.
     */
    private ProgSwitch testModeSwitch;
    /**
     * Relay state switches are checked when the device reports state 1 and send relayNstate
     * booleans when toggled.
     */
    private ProgSwitch relay1StateSwitch;
    private ProgSwitch relay2StateSwitch;
    private ProgSwitch relay3StateSwitch;
    /**
     * type2Switch and type3Switch mirror input1 and input2 state and are checked when that state
     * equals 2. Their listeners put them back to the device value and show a toast, so they act as
     * indicators only.
     */
    private ProgSwitch type2Switch;
    private ProgSwitch type3Switch;

    /**
     * Mirrors isAnalogIos and sends analogios when toggled in an editable session.
     */
    private ProgSwitch analogIosSwitch;
    /**
     * Mirrors isDisabled and sends the top-level isdisabled flag rather than a device-specific
     * setting.
     */
    private ProgSwitch disabledSwitch;

    /**
     * Rows paired one-to-one with the switches above through SwitchBinder.bindSwitchRow in
     * onCreate.
     */
    private View testModeRow;
    private View relay1StateRow;
    private View relay2StateRow;
    private View relay3StateRow;
    private View type2Row;
    private View type3Row;
    private View activeHighRow;
    private View analogIosRow;
    private View disabledRow;

    /**
     * Each help button opens a dialog rendering one of the helpTextOne to helpTextFive strings as
     * HTML.
     */
    private View relay1HelpButton;
    private View relay2HelpButton;
    private View relay3HelpButton;
    private View input1HelpButton;
    private View input2HelpButton;

    /**
     * Restart and defaults rows ask for confirmation before sending their command when editable
     * and show a snackbar otherwise.
     */
    private View restartRow;
    private View defaultsRow;
    /**
     * Protocol rows request protocol type 0 or 1; protocol1Row and its divider are hidden unless
     * the device has a protocol and the handle is not protocol-restricted.
     */
    private View protocol0Row;
    private View protocolDivider;
    private View protocol1Row;
    /**
     * Opens the rename dialog; unlike the other controls, it is wired whether or not the screen is
     * editable.
     */
    private View renameButton;

    // Used for show Dialog
    private String protocolTitle;
    /**
     * Filled in onEvent when a protocol reply arrives and read later by the dialog and its email
     * action, so the values must be set before the runnable posted in onEvent runs.
     */
    private String protocolMessage;
    /**
     * Last snapped volume step, from 0 to 4, where the bar shows (4 - volumeLevel) * 25 percent:
     * level 0 is 100 % and level 4 is 0 %. It is sent when the user releases the seek bar.
     */
    private int volumeLevel;

    /**
     * True only when the io_type extra is 0; it gates the local backend, all write listeners,
     * polling and the testmode reset in onDestroy.
     */
    private boolean isEditable;

    /**
     * HTML help texts chosen in onCreate by device variant; some variants assign the same string
     * to several buttons.
     */
    private String helpTextOne;
    private String helpTextTwo;
    private String helpTextThree;
    private String helpTextFour;
    private String helpTextFive;

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * Keeps at most one snackbar on screen: a visible one is dismissed first, with the given
     * callback removed from it so it does not fire for the old snackbar. The new snackbar is
     * long-lived and anchored to coordinatorView; callers in this class pass null as the callback.
     */
    public void showSnackbar(int resId, Snackbar.Callback onDismissListener) {
        if(snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(onDismissListener);
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(coordinatorView, resId, Snackbar.LENGTH_LONG);
        snackbar.addCallback(onDismissListener);
        snackbar.show();
    }

    /**
     * Copies every cached sub-device value into the widgets, posted through runOnUiThread because
     * onEvent may be called from a non-UI thread. Volume is mapped as (4 - volume) * 25: a device
     * volume of 1 gives progress 75 and the text "75 %".
     */
    private void refreshUi() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The name is refreshed here as well, so a rename sent from the dialog appears
                // once the delayed getAcsDeviceIds reply arrives.
                deviceNameText.setText(device.getName());

                relay1ModeSpinner.setSelection(device.getRelay1Mode());
                relay2ModeSpinner.setSelection(device.getRelay2Mode());
                relay3ModeSpinner.setSelection(device.getRelay3Mode());

                activeHighSwitch.setSilentChecked(device.isActiveHigh());
                // Setting progress triggers the seek bar listener, which snaps 75 back to level 1
                // and 75 again, so the displayed value is stable.
                volumeSeekBar.setProgress((4 -device.getVolume()) * 25);
                volumeText.setText(String.format(DEFAULT_LOCALE, "%d %%", (4 -device.getVolume()) * 25));

                input1ModeSpinner.setSelection(device.getInput1Mode());
                input2ModeSpinner.setSelection(device.getInput2Mode());

                testModeSwitch.setSilentChecked(device.isTestMode());
                // A disabled module cannot be put into test mode from this screen; the switch
                // follows the disabled flag on every refresh.
                testModeSwitch.setEnabled(!device.isDisabled());

                // The manual relay and input switches become usable only after the device itself
                // reports test mode on, not immediately when the test mode switch is toggled.
                relay1StateSwitch.setEnabled(device.isTestMode());
                relay1StateSwitch.setSilentChecked(device.getRelay1State() == 1);
                relay2StateSwitch.setEnabled(device.isTestMode());
                relay2StateSwitch.setSilentChecked(device.getRelay2State() == 1);
                relay3StateSwitch.setEnabled(device.isTestMode());
                relay3StateSwitch.setSilentChecked(device.getRelay3State() == 1);
                type2Switch.setEnabled(device.isTestMode());
                // Input state 2 is what checks the indicator; any other state value leaves it
                // unchecked.
                type2Switch.setSilentChecked(device.getInput1State() == 2);
                type3Switch.setEnabled(device.isTestMode());
                type3Switch.setSilentChecked(device.getInput2State() == 2);

                analogIosSwitch.setSilentChecked(device.isAnalogIos());
                // setSilentChecked is used for all switches here rather than setChecked, matching
                // the pattern the display-only input switches use to reset themselves.
                disabledSwitch.setSilentChecked(device.isDisabled());
            }
        });
    }

    /**
     * Reacts to incoming device state updates and updates the UI elements accordingly.
     * @see DeviceManager.EventListener
     */
    @Override
    public void onEvent(Device dev, String eventType, Object param) {

        // Ignore updates for devices other than this
        if(!deviceHandle.equals(dev)) return;

        // The shared DrawerActivity handling sees every event for this device before the cases
        // below run.
        super.handleDeviceEvent(eventType);
        switch(eventType) {

            // Both the details reply from polling and the id list reply after a rename redraw the
            // screen, unless an edit within the last 1500 ms has set suppressRefresh.
            case "acs_got_device":
            case "acs_got_device_ids":
                if(!suppressRefresh) refreshUi();
                break;

            // The case label must match the event string the backend emits character for
            // character.
            case "acs_protcol":
                // protocolRequest picks which cached text to show: 1 is log data, 2 is version
                // info and 0 is the event log. Any other value keeps the previous title and
                // message. Within this class it is set only to 0 or 1, just before the matching
                // request is sent.
                switch(protocolRequest) {

                    case 1:
                        protocolTitle = getString(2131820843);
                        protocolMessage = device.getLogData();
                        break;

                    case 2:
                        protocolTitle = getString(2131820645);
                        protocolMessage = device.getVersionInfo();
                        break;

                    case 0:
                        protocolTitle = getString(2131820580);
                        protocolMessage = device.getEventLog();
                        break;
                }

                // The dialog must be built on the UI thread. Its neutral button emails the shown
                // text, and its positive button just closes it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                                .setTitle(protocolTitle)
                                .setMessage(protocolMessage)
                                .setPositiveButton(2131821290, null)
                                .setNeutralButton(2131821297, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends with no recipients and a subject prefixed "[ZKS]
                                        // ": a title "X" becomes "[ZKS] X". The follow-up dialog
                                        // appears only when ViewUtils.sendEmail returns true.
                                        if(ViewUtils.sendEmail(AcsIoModuleDetailActivity.this, new String[0], "[ZKS] " + protocolTitle, protocolMessage)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                                                            .setTitle(getString(2131820574))
                                                            .setMessage(getString(2131820573))
                                                            .setPositiveButton(2131821290, null)
                                                            .show();
                                                }
                                            });
                                        }
                                    }
                                }).show();
                    }
                });
                // Other event types reach only the handling in handleDeviceEvent above.
                break;
        }
    }

    /**
     * Closes the sidebar instead of activity when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // The drawer is looked up on each press rather than cached, and only the start-edge drawer
        // is checked.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawer(Gravity.START);
        else super.onBackPressed();
    }

    /**
     * 1. Initializes the UI
     * 2. Gets device and host objects by interpreting the intent extras
     * 3. Initializes listeners and event handlers
     * 4. Updates the UI with current values
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and every view lookup must come
        // before the listeners that use those views are attached.
        super.onCreate(savedInstanceState);
        setContentView(2131492900);

        appContext = getApplicationContext();
        coordinatorView = findViewById(R.id.coordinator);
        // Created once with empty text; showToast later replaces the text and shows it again.
        toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
        // A single thread is enough because the only scheduled job is the one periodic poll.
        pollExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        uiHandler = new Handler(Looper.getMainLooper());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference only because setSupportActionBar has just installed the toolbar; the
        // resulting home button is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle intentExtras = getIntent().getExtras();
        Application_SI application = (Application_SI) getApplication();

        if(intentExtras != null) {
            // io_type 0 means a local connection with write access; any other value routes through
            // the cloud backend and leaves writes disabled.
            isEditable = intentExtras.getInt("io_type") == 0;
            backend = isEditable ? application.getLocalBackend() : application.getCloudBackend();
            // Looks up the backend's own device matching the one parsed from the "device" extra,
            // so the onEvent comparison with incoming devices uses that instance.
            deviceHandle = backend.getDevice(Device.fromJson(this, intentExtras.getString("device")));
            // device_id is the sub-device's id.
            device = (AcsDevice) deviceHandle.getSubDevice(intentExtras.getInt("device_id"));
        }

        // Must exist before any listener can call suppressRefreshBriefly, which removes and
        // reposts this exact Runnable instance.
        clearSuppressTask = new Runnable() {
            @Override
            public void run() {
                suppressRefresh = false;
            }
        };

        deviceNameText = (TextView) findViewById(R.id.text_device_name);
        deviceIcon = (ImageView) findViewById(R.id.activity_acs_device_icon);

        renameButton = findViewById(R.id.button_rename);
        relay1ModeSpinner = (Spinner) findViewById(R.id.spinner_relay1_mode);
        relay1HelpButton = findViewById(R.id.button_help_relay1_mode);
        relay2ModeSpinner = (Spinner) findViewById(R.id.spinner_relay2_mode);
        relay2HelpButton = findViewById(R.id.button_help_relay2_mode);
        relay3ModeSpinner = (Spinner) findViewById(R.id.spinner_relay3_mode);
        relay3HelpButton = findViewById(R.id.button_help_relay3_mode);
        input1ModeSpinner = (Spinner) findViewById(R.id.spinner_input1_mode);
        input1HelpButton = findViewById(R.id.button_help_input1_mode);
        input2ModeSpinner = (Spinner) findViewById(R.id.spinner_input2_mode);
        input2HelpButton = findViewById(R.id.button_help_input2_mode);

        testModeSwitch = (ProgSwitch) findViewById(R.id.test_button_test_mode);
        relay1StateSwitch = (ProgSwitch) findViewById(R.id.test_button_relay1_state);
        relay2StateSwitch = (ProgSwitch) findViewById(R.id.test_button_relay2_state);
        relay3StateSwitch = (ProgSwitch) findViewById(R.id.test_button_relay3_state);
        type2Switch = (ProgSwitch) findViewById(R.id.test_button_input1_state);
        type3Switch = (ProgSwitch) findViewById(R.id.test_button_input2_state);

        testModeRow = findViewById(R.id.row_test_module);
        relay1StateRow = findViewById(R.id.row_test_relay1);
        relay2StateRow = findViewById(R.id.row_test_relay2);
        relay3StateRow = findViewById(R.id.row_test_relay3);
        type2Row = findViewById(R.id.row_test_input1);
        type3Row = findViewById(R.id.row_test_input2);

        activeHighSwitch = (ProgSwitch) findViewById(R.id.test_button_active_high);
        activeHighRow = findViewById(R.id.row_active_high);

        volumeText = (TextView) findViewById(R.id.text_volume);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);

        analogIosSwitch = (ProgSwitch) findViewById(R.id.test_button_analogios);
        analogIosRow = findViewById(R.id.row_analogios);
        disabledSwitch = (ProgSwitch) findViewById(R.id.test_button_disabled);
        disabledRow = findViewById(R.id.row_disabled);

        restartRow = findViewById(R.id.row_restart);
        defaultsRow = findViewById(R.id.row_defaults);
        protocol0Row = findViewById(R.id.row_protocol_0);
        protocolDivider = findViewById(R.id.divider_protocol);
        protocol1Row = findViewById(R.id.row_protocol_1);

        // Title, icon and name are set directly from the cached sub-device, before the first
        // refreshUi at the end of onCreate.
        setTitle(device.getName());
        deviceIcon.setImageResource(device.getIconRes());
        deviceNameText.setText(device.getName());
        // Opens a dialog with the current name preselected at its end. OK sends the new name as
        // devicename, then requests the id list 500 ms later so the resulting acs_got_device_ids
        // event redraws the screen.
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final View dialogView = getLayoutInflater().inflate(2131492965, null);
                final EditText input = (EditText) dialogView.findViewById(R.id.edit_text);

                final String curName = device.getName();
                input.setText(curName);
                // Placing the cursor after the last character lets the user append to or delete
                // from the end of the existing name immediately.
                input.setSelection(curName.length());

                final AlertDialog dialog = new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131821703)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String text = input.getText().toString();

                                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                        "setAcsDeviceDetails",
                                        "deviceid", device.getId(),
                                        "devicename", text
                                ).payload);
                                // The 500 ms delay gives the device time to store the name before
                                // the id list is fetched again.
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        backend.sendJson(deviceHandle, DeviceCommands.simpleCommand("getAcsDeviceIds").payload);
                                    }
                                }, 500);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                // Adjust-resize must be set on the window before show so the dialog shrinks above
                // the keyboard instead of being covered by it.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.show();

                // The keyboard's Done action clicks the positive button, so it goes through the
                // same send path as OK; returning true consumes the action.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                            return true;
                        }
                        return false;
                    }
                });
                // Focusing the field right after show lets typing begin without tapping the input
                // first.
                input.requestFocus();
            }
        });

        // Every option list formats the same string resource with a different argument. An entry's
        // position in its array is the mode number exchanged with the device, so reordering
        // entries changes what is sent.
        final String[] relay1ModeList = {
                getResources().getString(2131820662, "A"),
                getResources().getString(2131820662, "B"),
                getResources().getString(2131820662, "C"),
                getResources().getString(2131820662, "D"),
                getResources().getString(2131820662, "E"),
                getResources().getString(2131820662, "F")
        };

        // Six entries; variant 1 uses this list for both relay 2 and relay 3.
        final String[] relay2ModeList = {
                getResources().getString(2131820662, "G"),
                getResources().getString(2131820662, "H"),
                getResources().getString(2131820662, "B"),
                getResources().getString(2131820662, "C"),
                getResources().getString(2131820662, "F"),
                getResources().getString(2131820662, "I")
        };

        // Three entries; variant 3 uses it for all three relays.
        final String[] relay3ModeList = {
                getResources().getString(2131820662, "J"),
                getResources().getString(2131820662, "I"),
                getResources().getString(2131820662, "F")
        };

        // Five entries; the default variant uses it for all three relays.
        final String[] input1ModeList1 = {
                getResources().getString(2131820662, "K"),
                getResources().getString(2131820662, "L"),
                getResources().getString(2131820662, "M"),
                getResources().getString(2131820662, "N"),
                getResources().getString(2131820662, "O")
        };

        // This list and the next two are variant 4's separate relay 1, relay 2 and relay 3 lists,
        // each with five entries.
        final String[] input2ModeList1 = {
                getResources().getString(2131820662, "P"),
                getResources().getString(2131820662, "Q"),
                getResources().getString(2131820662, "R"),
                getResources().getString(2131820662, "S"),
                getResources().getString(2131820662, "F")
        };

        final String[] input2ModeList2 = {
                getResources().getString(2131820662, "U"),
                getResources().getString(2131820662, "Q"),
                getResources().getString(2131820662, "R"),
                getResources().getString(2131820662, "S"),
                getResources().getString(2131820662, "I")
        };

        final String[] input2ModeList3 = {
                getResources().getString(2131820662, "V"),
                getResources().getString(2131820662, "Q"),
                getResources().getString(2131820662, "R"),
                getResources().getString(2131820662, "S"),
                getResources().getString(2131820662, "T")
        };

        // Six entries; variant 1 uses it for both inputs.
        final String[] input1ModeList2 = {
                getResources().getString(2131820662, "1"),
                getResources().getString(2131820662, "2"),
                getResources().getString(2131820662, "3"),
                getResources().getString(2131820662, "4"),
                getResources().getString(2131820662, "5"),
                getResources().getString(2131820662, "6")
        };

        // Two entries; variant 3 uses it for both inputs.
        final String[] input2ModeList5 = {
                getResources().getString(2131820662, "2"),
                getResources().getString(2131820662, "3")
        };

        // Six entries; the default variant uses it for both inputs.
        final String[] input2ModeList4 = {
                getResources().getString(2131820662, "7"),
                getResources().getString(2131820662, "8"),
                getResources().getString(2131820662, "9"),
                getResources().getString(2131820662, "10"),
                getResources().getString(2131820662, "11"),
                getResources().getString(2131820662, "12")
        };

        // This list and the next are variant 4's input 1 and input 2 lists; the arguments are not
        // in ascending order, and positions still follow array order.
        final String[] input2ModeList6 = {
                getResources().getString(2131820662, "13"),
                getResources().getString(2131820662, "15"),
                getResources().getString(2131820662, "16"),
                getResources().getString(2131820662, "17"),
                getResources().getString(2131820662, "22"),
                getResources().getString(2131820662, "24")
        };

        final String[] input2ModeList7 = {
                getResources().getString(2131820662, "14"),
                getResources().getString(2131820662, "18"),
                getResources().getString(2131820662, "19"),
                getResources().getString(2131820662, "20"),
                getResources().getString(2131820662, "23"),
                getResources().getString(2131820662, "21")
        };

        String[] relay1List;
        String[] relay2List;
        String[] relay3List;
        String[] input1List;
        String[] input2List;
        // The parent device's variant fixes which option lists and help texts the five spinners
        // and help buttons use; it is read once and not rechecked later.
        switch(deviceHandle.getVariant()) {

            // Variant 1: relays 2 and 3 share a list, both inputs share a list, and help texts
            // three and five repeat texts two and four.
            case 1:
                relay1List = relay1ModeList;
                relay2List = relay2ModeList;
                relay3List = relay2ModeList;
                input1List = input1ModeList2;
                input2List = input1ModeList2;
                helpTextOne = getString(2131820881);
                helpTextTwo = getString(2131820882);
                helpTextThree = helpTextTwo;
                helpTextFour = getString(2131820746);
                helpTextFive = helpTextFour;
                break;

            // Variant 3: every relay uses the three-entry list and both inputs the two-entry list,
            // with one relay help text and one input help text.
            case 3:
                relay1List = relay3ModeList;
                relay2List = relay3ModeList;
                relay3List = relay3ModeList;
                input1List = input2ModeList5;
                input2List = input2ModeList5;
                helpTextOne = getString(2131820879);
                helpTextTwo = getString(2131820879);
                helpTextThree = helpTextTwo;
                helpTextFour = getString(2131820745);
                helpTextFive = helpTextFour;
                break;

            // Variant 4 is the only case giving each of the five controls its own option list and
            // its own help text.
            case 4:
                relay1List = input2ModeList1;
                relay2List = input2ModeList2;
                relay3List = input2ModeList3;
                input1List = input2ModeList6;
                input2List = input2ModeList7;
                helpTextOne = getString(2131820880);
                helpTextTwo = getString(2131820883);
                helpTextThree = getString(2131820884);
                helpTextFour = getString(2131820747);
                helpTextFive = getString(2131820748);
                break;

            // Any other variant value lands here: relays share the five-entry list and inputs
            // share the six-entry list.
            default:
                relay1List = input1ModeList1;
                relay2List = input1ModeList1;
                relay3List = input1ModeList1;
                input1List = input2ModeList4;
                input2List = input2ModeList4;
                helpTextOne = getString(2131820878);
                helpTextTwo = getString(2131820878);
                helpTextThree = helpTextTwo;
                helpTextFour = getString(2131820744);
                helpTextFive = helpTextFour;
                break;
        }

        // The same adapter variable is reassigned for each spinner, each adapter wrapping that
        // spinner's chosen list with its own item and dropdown layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 2131493059, relay1List);
        adapter.setDropDownViewResource(2131493058);
        relay1ModeSpinner.setAdapter(adapter);
        // The listener is attached in a posted Runnable, only when editable, so the selection made
        // while the spinner is first set up is not sent to the device as a user change.
        if(isEditable) relay1ModeSpinner.post(new Runnable() {
            @Override
            public void run() {
                relay1ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Sends the chosen position as relay1mode, encoded for this sub-device's
                        // type. It then suppresses refresh so poll replies already in flight do
                        // not move the spinner back.
                        backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                "setAcsDeviceDetails",
                                "deviceid", device.getId(),
                                "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "relay1mode", position)
                        ).payload);
                        suppressRefreshBriefly();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        // Relay help buttons share one title resource and differ only in the help text chosen by
        // variant.
        relay1HelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131820885)
                        .setMessage(Html.fromHtml(helpTextOne))
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        });

        adapter = new ArrayAdapter<>(this, 2131493059, relay2List);
        adapter.setDropDownViewResource(2131493058);
        relay2ModeSpinner.setAdapter(adapter);
        if(isEditable) relay2ModeSpinner.post(new Runnable() {
            @Override
            public void run() {
                relay2ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                "setAcsDeviceDetails",
                                "deviceid", device.getId(),
                                "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "relay2mode", position)
                        ).payload);
                        suppressRefreshBriefly();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        relay2HelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131820885)
                        .setMessage(Html.fromHtml(helpTextTwo))
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        });

        adapter = new ArrayAdapter<>(this, 2131493059, relay3List);
        adapter.setDropDownViewResource(2131493058);
        relay3ModeSpinner.setAdapter(adapter);
        if(isEditable) relay3ModeSpinner.post(new Runnable() {
            @Override
            public void run() {
                relay3ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                "setAcsDeviceDetails",
                                "deviceid", device.getId(),
                                "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "relay3mode", position)
                        ).payload);
                        suppressRefreshBriefly();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        relay3HelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131820885)
                        .setMessage(Html.fromHtml(helpTextThree))
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        });

        // The switch is tied to its row through SwitchBinder before any listener is attached; in
        // read-only mode the switch gets no listener, so toggling it sends nothing.
        SwitchBinder.bindSwitchRow(activeHighSwitch, activeHighRow);
        if(isEditable) activeHighSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "activehigh", isChecked)
                ).payload);
                suppressRefreshBriefly();
            }
        });

        // Snaps the bar to five steps: progress 0–13 is level 4, 14–37 level 3, 38–62 level 2,
        // 63–86 level 1, and 87 and above level 0. Dragging to 40 yields level 2, which snaps to
        // 50 and shows "50 %". The nested setProgress call re-enters with 50, which maps to level
        // 2 again, so it settles.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(progress >= 0 && progress <= 13) volumeLevel = 4;
                else if(progress >= 14 && progress <= 37) volumeLevel = 3;
                else if(progress >= 38 && progress <= 62) volumeLevel = 2;
                else if(progress >= 63 && progress <= 86) volumeLevel = 1;
                else volumeLevel = 0;

                seekBar.setProgress((4 - volumeLevel) * 25);
                volumeText.setText(String.format(DEFAULT_LOCALE, "%d %%", (4 - volumeLevel) * 25));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // Sending only on release means a drag produces one volume command carrying the last
            // snapped level, not one per step. In read-only mode the bar still snaps locally.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(isEditable) {
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                            "setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(
                                    device.getDeviceType(), "volume", volumeLevel
                            )
                    ).payload);
                    suppressRefreshBriefly();
                }
            }
        });

        // Input spinners repeat the relay pattern: the adapter comes from the variant's list, and
        // an editable session gets a deferred listener sending the position as input1mode or
        // input2mode.
        adapter = new ArrayAdapter<>(this, 2131493059, input1List);
        adapter.setDropDownViewResource(2131493058);
        input1ModeSpinner.setAdapter(adapter);
        if(isEditable) input1ModeSpinner.post(new Runnable() {
            @Override
            public void run() {
                input1ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                "setAcsDeviceDetails",
                                "deviceid", device.getId(),
                                "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "input1mode", position)
                        ).payload);
                        suppressRefreshBriefly();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        // Both input help buttons use one title resource and show helpTextFour or helpTextFive.
        input1HelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131820749)
                        .setMessage(Html.fromHtml(helpTextFour))
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        });

        adapter = new ArrayAdapter<>(this, 2131493059, input2List);
        adapter.setDropDownViewResource(2131493058);
        input2ModeSpinner.setAdapter(adapter);
        if(isEditable) input2ModeSpinner.post(new Runnable() {
            @Override
            public void run() {
                input2ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                "setAcsDeviceDetails",
                                "deviceid", device.getId(),
                                "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "input2mode", position)
                        ).payload);
                        suppressRefreshBriefly();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        input2HelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131820749)
                        .setMessage(Html.fromHtml(helpTextFive))
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        });

        // Turning test mode on only sends the request; the relay and input state switches become
        // enabled when a later refresh reports test mode from the device.
        SwitchBinder.bindSwitchRow(testModeSwitch, testModeRow);
        if(isEditable) testModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "testmode", isChecked)
                ).payload);
                suppressRefreshBriefly();
            }
        });

        // Each relay state switch sends its relayNstate boolean encoded for the device type,
        // followed by the same refresh suppression as the other controls.
        SwitchBinder.bindSwitchRow(relay1StateSwitch, relay1StateRow);
        if(isEditable) relay1StateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "relay1state", isChecked)
                ).payload);
                suppressRefreshBriefly();
            }
        });

        SwitchBinder.bindSwitchRow(relay2StateSwitch, relay2StateRow);
        if(isEditable) relay2StateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "relay2state", isChecked)
                ).payload);
                suppressRefreshBriefly();
            }
        });

        SwitchBinder.bindSwitchRow(relay3StateSwitch, relay3StateRow);
        if(isEditable) relay3StateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "relay3state", isChecked)
                ).payload);
                suppressRefreshBriefly();
            }
        });

        // Attached even in read-only mode: any toggle is immediately replaced by the device's
        // input1 state, where 2 means checked, and a toast is shown instead of a command.
        SwitchBinder.bindSwitchRow(type2Switch, type2Row);
        type2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                type2Switch.setSilentChecked(device.getInput1State() == 2);
                showToast(getString(2131820785));
            }
        });

        // Same reset-and-toast handling for input2 state, so neither input indicator can be
        // switched from the screen.
        SwitchBinder.bindSwitchRow(type3Switch, type3Row);
        type3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                type3Switch.setSilentChecked(device.getInput2State() == 2);
                showToast(getString(2131820785));
            }
        });

        // Sent as a device-specific setting through encodeSettings, like the other toggles.
        SwitchBinder.bindSwitchRow(analogIosSwitch, analogIosRow);
        if(isEditable) analogIosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "analogios", isChecked)
                ).payload);
                suppressRefreshBriefly();
            }
        });

        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
        // Unlike the other toggles, this goes as a top-level isdisabled parameter instead of
        // through encodeSettings. refreshUi then disables the test mode switch while the flag is
        // set.
        if(isEditable) disabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "setAcsDeviceDetails",
                        "deviceid", device.getId(),
                        "isdisabled", isChecked
                ).payload);
                suppressRefreshBriefly();
            }
        });

        // Editable sessions get a confirmation dialog whose positive button sends restart true;
        // read-only sessions only get a snackbar with no dismiss callback.
        restartRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isEditable) new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821079)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                        "setAcsDeviceDetails",
                                        "deviceid", device.getId(),
                                        "restart", true
                                ).payload);
                                suppressRefreshBriefly();
                            }
                        })
                        .setNegativeButton(2131821288, null)
                        .show();
                else showSnackbar(2131821590, null);
            }
        });

        // Same confirm-then-send pattern as restart, but the defaults request is encoded as a
        // device-specific setting.
        defaultsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isEditable) new AlertDialog.Builder(AcsIoModuleDetailActivity.this, 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131820911)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                                        "setAcsDeviceDetails",
                                        "deviceid", device.getId(),
                                        "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "defaults", true)
                                ).payload);
                                suppressRefreshBriefly();
                            }
                        })
                        .setNegativeButton(2131821288, null)
                        .show();
                else showSnackbar(2131821590, null);
            }
        });

        // Visibility is decided once here from the device's protocol support and the handle's
        // restriction; the divider copies the row's visibility so the two stay in step.
        protocol1Row.setVisibility(device.hasProtocol() && !deviceHandle.isProtocolRestricted() ? View.VISIBLE : View.GONE);
        protocolDivider.setVisibility(protocol1Row.getVisibility());

        // protocolRequest is set before the request goes out because onEvent reads it when the
        // reply arrives to choose log data as the content. If both protocol rows are tapped
        // quickly, the later value decides the text for both replies.
        protocol1Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEditable) {
                    protocolRequest = 1;
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                            "getProtocolData",
                            "deviceid", device.getId(),
                            "protocoltype", 1
                    ).payload);
                } else showSnackbar(2131821590, null);
            }
        });

        // Requests protocol type 0; its reply is shown with the event log text in onEvent.
        protocol0Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEditable) {
                    protocolRequest = 0;
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                            "getProtocolData",
                            "deviceid", device.getId(),
                            "protocoltype", 0
                    ).payload);
                } else showSnackbar(2131821590, null);
            }
        });

        // This activity serves as the navigation item listener, and the menu is kept in
        // navigationMenu.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();

        // Polls only when editable, starting 2000 ms after creation and then every 2000 ms on the
        // executor thread. Replies come back through onEvent as acs_got_device events while the
        // listener is registered.
        if(isEditable) pollTask = pollExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand(
                        "getAcsDeviceDetails",
                        "deviceid", device.getId()
                ).payload);
            }
        }, 2000, 2000, TimeUnit.MILLISECONDS);

        // Initial draw from the cached sub-device values, before any poll reply has arrived.
        refreshUi();
    }

    /**
     * The toolbar home button goes through onBackPressed, so an open drawer is closed before the
     * activity is left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Events arriving while paused are not delivered; polling keeps running, but its replies are
     * ignored by this screen until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        backend.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        // Re-registering on every resume pairs with the removal in onPause, so this activity is
        // listed once while visible.
        super.onResume();
        backend.addEventListener(this);
    }
}
