/*
 * Shows and edits the settings of one sub-device (an AcsDevice) that belongs to a parent Device
 * served by a DeviceManager backend. onCreate reads the intent extras to pick the local or cloud
 * backend, resolves deviceKey and device, and wires each control. Each setting control sends a
 * "setAcsDeviceDetails" JSON command through backendService, and most then call
 * refreshDeviceDetailsLater, which asks for "getAcsDeviceDetails" after 500 ms. Backend events
 * reach onEvent only between onResume and onPause; device-data events repaint the controls through
 * updateViews, and protocol events open a dialog whose content depends on protocolType, which the
 * protocol buttons set just before they send their request. Setting listeners are attached only
 * for input devices, and on other devices the action buttons show a snackbar instead of sending.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;
import command.DeviceStateCodec;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AcsGeniusDetailActivity extends DrawerActivity implements DeviceManager.EventListener {
    /**
     * Used to format the volume percentage; it is captured once when the class is initialised, so
     * a later change of the default locale does not affect it.
     */
    static final Locale locale = Locale.getDefault();

    private Context context;
    private View rootView;
    private Toast toast;
    private Snackbar snackbar;
    private Menu menu;
    /**
     * Set in onCreate to the local backend when the io_type extra is 0 and to the cloud backend
     * otherwise; every command from this screen goes through it.
     */
    DeviceManager backendService;
    /**
     * The parent device as the backend holds it; onEvent drops any event whose device is not equal
     * to this one.
     */
    Device deviceKey;
    /**
     * True only when io_type is 0; it decides whether setting listeners are attached and whether
     * action buttons send commands or show a snackbar.
     */
    private boolean isInputDevice;

    /**
     * The sub-device picked by the device_id extra; updateViews reads its values, and its id is
     * sent in every command.
     */
    AcsDevice device;

    /**
     * Set by a protocol button before its request and read in onEvent: 0 selects the event log, 1
     * the log data, 2 the version info.
     */
    private int protocolType;
    private String protocolTitle;
    private String protocolMessage;
    /**
     * Volume step from 0 to 4, where the shown percentage is 100 - step * 25, so step 0 is 100 %
     * and step 4 is 0 %.
     */
    private int volumeLevel;

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * If a snackbar is still showing, it is dismissed before the new long snackbar is made on
     * rootView, so only one is visible at a time; every call in this class passes a null callback.
     */
    public void showSnackbar(int messageId, Snackbar.Callback callback) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(rootView, messageId, Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    @Override
    public void onEvent(Device device, String event, final Object data) {
        // Relies on deviceKey being the backend's own instance (see onCreate), so that equals
        // matches the devices the backend reports.
        if (!deviceKey.equals(device))
            return;

        // The parent class handles the event first; the cases below only add the work specific to
        // this screen.
        super.handleDeviceEvent(event);

        switch (event) {
            // Both the id-list reply and the detail reply carry fresh values for the sub-device,
            // so both repaint every control.
            case "acs_got_device_ids":
            case "acs_got_device":
                updateViews();
                break;

            // protocolType says which request this reply answers. A value outside 0 to 2 leaves
            // protocolTitle and protocolMessage as they were from the previous reply.
            case "acs_protcol":
                switch (protocolType) {
                    case 0:
                        protocolTitle = getString(2131820580);
                        protocolMessage = this.device.getEventLog();
                        break;
                    case 1:
                        protocolTitle = getString(2131820843);
                        protocolMessage = this.device.getLogData();
                        break;
                    case 2:
                        protocolTitle = getString(2131820645);
                        protocolMessage = this.device.getVersionInfo();
                        break;
                }
                // onEvent is not guaranteed to run on the main thread, so building the dialog is
                // handed to runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                                .setTitle(protocolTitle)
                                .setMessage(protocolMessage)
                                .setPositiveButton(2131821290, null)
                                .setNeutralButton(2131821297, (dialog, which) -> {
                                    // The follow-up message is shown only when
                                    // ViewUtils.sendEmail returns true. The recipient array is
                                    // empty and the subject is the title prefixed with "[ZKS] ".
                                    if (ViewUtils.sendEmail(AcsGeniusDetailActivity.this,
                                            new String[]{}, "[ZKS] " + protocolTitle, protocolMessage)) {
                                        // The confirmation dialog is also posted to the UI thread;
                                        // it appears only after sendEmail has returned true.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                                                        .setTitle(getString(2131820574))
                                                        .setMessage(getString(2131820573))
                                                        .setPositiveButton(2131821290, null)
                                                        .show();
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                });
                break;
        }
    }

    /**
     * The back key first closes an open navigation drawer; only when the drawer is closed does it
     * leave the activity.
     */
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * View references are looked up once in onCreate and reused by updateViews on every repaint.
     */
    private TextView nameText;
    private ImageView iconImage;
    private View nameRow;
    private Spinner clamp1Spinner;
    private View clamp1HelpButton;
    private View clamp1Row;
    private View clamp1Section;
    private ProgSwitch clamp7Switch;
    private View clamp7Row;
    private View clamp7Section;
    private Spinner clamp7ModeSpinner;
    private View clamp7HelpButton;
    private View clamp7ModeRow;
    private View clamp7ModeSection;
    private Spinner toggleFunctionSpinner;
    private View toggleRow;
    private TextView volumeText;
    private SeekBar volumeSeekBar;
    private Spinner silentModeSpinner;
    private View volumeRow;
    private ProgSwitch analogIosSwitch;
    private View analogIosRow;
    private ProgSwitch disabledSwitch;
    private View disabledRow;
    private View hallSensorRow;
    private View adjustHallSensorButton;
    private View teachTraversePathButton;
    private View restartButton;
    private View defaultsButton;
    private View protocolZeroButton;
    private View protocolSection;
    private View protocolOneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492899);

        // The application context is kept for the toast, so the toast does not hold on to this
        // activity.
        context = getApplicationContext();

        rootView = findViewById(R.id.coordinator);

        // initialize Toast
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The activity needs the io_type, device (JSON) and device_id extras; without them
        // deviceKey and device stay null while later steps in onCreate dereference device.
        Bundle bundle = getIntent().getExtras();
        Application_SI app = (Application_SI) getApplication();
        if (bundle != null) {
            // io_type 0 selects the local backend and enables editing; any other value selects the
            // cloud backend.
            isInputDevice = bundle.getInt("io_type") == 0;
            backendService = isInputDevice ? app.getLocalBackend() : app
                    .getCloudBackend();
            deviceKey = Device.fromJson(this, bundle.getString("device"));
            // The device is replaced by the backend's own instance, because onEvent
            // compares incoming devices against deviceKey with equals.
            deviceKey = backendService.getDevice(deviceKey);
            // device_id is the sub-device's id.
            device = (AcsDevice) deviceKey.getSubDevice(
                    bundle.getInt("device_id"));
        }

        nameText = findViewById(R.id.text_name);
        iconImage = findViewById(R.id.image_icon);
        nameRow = findViewById(R.id.row_name);
        hallSensorRow = findViewById(R.id.row_hall_sensor);
        clamp1Spinner = findViewById(R.id.spinner_clamp1mode);
        clamp1HelpButton = findViewById(R.id.button_clamp1_help);
        clamp1Row = findViewById(R.id.row_clamp1mode);
        clamp1Section = findViewById(R.id.section_clamp1mode);
        clamp7Switch = findViewById(R.id.switch_clamp7level);
        clamp7Row = findViewById(R.id.row_clamp7level);
        clamp7Section = findViewById(R.id.section_clamp7level);
        clamp7ModeSpinner = findViewById(R.id.spinner_clamp7mode);
        clamp7HelpButton = findViewById(R.id.button_clamp7_help);
        clamp7ModeRow = findViewById(R.id.row_clamp7mode);
        clamp7ModeSection = findViewById(R.id.section_clamp7mode);

        toggleFunctionSpinner = findViewById(R.id.spinner_toggle_function);
        toggleRow = findViewById(R.id.row_toggle_function);
        volumeText = findViewById(R.id.text_volume);
        volumeSeekBar = findViewById(R.id.slider_volume);
        silentModeSpinner = findViewById(R.id.spinner_silent_mode);
        volumeRow = findViewById(R.id.row_volume);
        analogIosSwitch = findViewById(R.id.switch_analog_ios);
        analogIosRow = findViewById(R.id.row_analog_ios);
        disabledSwitch = findViewById(R.id.switch_disabled);
        disabledRow = findViewById(R.id.row_disabled);
        adjustHallSensorButton = findViewById(R.id.button_adjust_wing);
        teachTraversePathButton = findViewById(R.id.button_teach_traverse_path);
        restartButton = findViewById(R.id.button_restart);
        defaultsButton = findViewById(R.id.button_defaults);
        protocolZeroButton = findViewById(R.id.button_protocol_zero);
        protocolSection = findViewById(R.id.section_protocol);
        protocolOneButton = findViewById(R.id.button_protocol_one);


        // The title and icon are set only once, while the name text in the layout is refreshed by
        // updateViews after a rename.
        setTitle(device.getName());
        iconImage.setImageResource(device.getIconRes());

        // Opens a rename dialog filled with the current name and the cursor at its end; confirming
        // sends the new name whether or not this is an input device.
        nameRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                View dialogLayout = getLayoutInflater().inflate(2131492965, null);
                EditText editText = dialogLayout.findViewById(R.id.edit_text);

                String deviceName = device.getName();
                editText.setText(deviceName);
                editText.setSelection(deviceName.length());

                final AlertDialog alert = new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                        .setTitle(2131821703).setView(dialogLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newDeviceName = editText.getText().toString();
                                // The text is sent exactly as typed, including an empty string.
                                backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                        "deviceid", device.getId(),
                                        "devicename", newDeviceName
                                ).payload);

                                // After 500 ms the id list is requested again, so the rename comes
                                // back through onEvent as acs_got_device_ids and updates the name
                                // text.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        backendService.sendJson(deviceKey, DeviceCommands.simpleCommand("getAcsDeviceIds").payload);
                                    }
                                }, 500);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create();
                // The dialog window resizes for the soft keyboard, which keeps the text field
                // visible.
                alert.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                alert.show();
                // Pressing Done on the keyboard clicks the positive button, so it takes the same
                // send path as OK; the listener is set after show so the dialog's buttons exist.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                            handled = true;
                        }
                        return handled;
                    }
                });
                editText.requestFocus();
            }
        });

        // The hall-sensor row appears only when the sub-device reports supportsLevel.
        hallSensorRow.setVisibility(device.supportsLevel() ? View.VISIBLE : View.GONE);
        clamp1HelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                        .setTitle(2131820630)
                        .setMessage(Html.fromHtml(getString(2131820629)))
                        .setPositiveButton(2131821290, null).show();
            }
        });

        // Six entries from one format string filled with "1" to "6"; the spinner index is one
        // lower than the mode number sent.
        final String[] spinnerItems = new String[]{getResources().getString(2131820662, "1"),
                getResources().getString(2131820662, "2"), getResources().getString(2131820662, "3"),
                getResources().getString(2131820662, "4"), getResources().getString(2131820662, "5"),
                getResources().getString(2131820662, "6")};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, 2131493059,
                spinnerItems);
        spinnerAdapter.setDropDownViewResource(2131493058);
        clamp1Spinner.setAdapter(spinnerAdapter);
        // The listener is attached 100 ms after setup, so the spinner's first selection callback
        // after layout does not send a command. Later setSelection calls from updateViews still
        // reach the listener when they change the position.
        if (isInputDevice)
            clamp1Spinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clamp1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // The mode sent is pos + 1; for example, the third entry (pos 2) sends
                            // clamp1mode 3.
                            backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                    "deviceid", device.getId(),
                                    "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "clamp1mode", pos + 1)
                            ).payload);
                            refreshDeviceDetailsLater();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nop
                        }
                    });
                }
            }, 100);
        SwitchBinder.bindSwitchRow(clamp7Switch, clamp7Row);
        if (isInputDevice)
            clamp7Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "clamp7level", isChecked)
                    ).payload);
                    refreshDeviceDetailsLater();
                }
            });
        clamp7HelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                        .setTitle(2131820649)
                        .setMessage(Html.fromHtml(getString(2131820648)))
                        .setPositiveButton(2131821290, null).show();
            }
        });
        // The second set of six entries, lettered A to F, also sends pos + 1 as clamp7mode, so A
        // is 1 and F is 6.
        final String[] spinnerItems2 = new String[]{getResources().getString(2131820662,
                "A"), getResources().getString(2131820662, "B"),
                getResources().getString(2131820662, "C"), getResources().getString(
                2131820662, "D"), getResources().getString(2131820662,
                "E"), getResources().getString(2131820662, "F")};
        ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<>(this, 2131493059, spinnerItems2);
        spinnerAdapter2.setDropDownViewResource(2131493058);
        clamp7ModeSpinner.setAdapter(spinnerAdapter2);
        if (isInputDevice)
            clamp7ModeSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clamp7ModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                    "deviceid", device.getId(),
                                    "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "clamp7mode", pos + 1)
                            ).payload);
                            refreshDeviceDetailsLater();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nop
                        }
                    });
                }
            }, 100);
        SwitchBinder.bindSwitchRow(toggleFunctionSpinner, toggleRow);
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and remove on it would throw.
        List<String> toggleItems = new ArrayList<>(Arrays.asList(getResources().getStringArray(2130903069)));
        // When checkFirmwareVersion returns true for this version string, the last toggle option
        // is dropped from the list.
        if (deviceKey.checkFirmwareVersion("24000000.00000000.00000000"))
            toggleItems.remove(toggleItems.size() - 1);
        ArrayAdapter<String> spinnerAdapter3 = new ArrayAdapter(this, 2131493059, toggleItems);
        spinnerAdapter3.setDropDownViewResource(2131493058);
        toggleFunctionSpinner.setAdapter(spinnerAdapter3);
        if (isInputDevice)
            toggleFunctionSpinner.postDelayed(() -> attachToggleListener(), 100);
        // The progress is rounded to the nearest of five steps. For example, progress 50 gives
        // step 2 and snaps to 50, and progress 90 gives step 0 and snaps to 100. The snapped value
        // falls in the same band, so the callback that setProgress triggers again does not change
        // the step.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress >= 0 && progress <= 13)
                    volumeLevel = 4; else if (progress >= 14 && progress <= 37)
                    volumeLevel = 3; else if (progress >= 38 && progress <= 62)
                    volumeLevel = 2; else if (progress >= 63 && progress <= 86)
                    volumeLevel = 1; else
                    volumeLevel = 0;
                seekBar.setProgress(100 - (volumeLevel * 25)); // snap to step
                volumeText.setText(String.format(locale, "%d %%", 100 - (volumeLevel * 25)));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // nop
            }

            // The command goes out only when the finger lifts, so a drag sends a single volume
            // value, and only for input devices.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isInputDevice) {
                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "volume", volumeLevel)
                    ).payload);
                    refreshDeviceDetailsLater();
                }
            }
        });
        // The volume row appears only when the sub-device reports supportsTarget.
        volumeRow.setVisibility(device.supportsTarget() ? View.VISIBLE : View.GONE);
        // Silent mode is sent as the plain spinner index (pos), unlike the clamp and toggle
        // spinners, which add 1.
        ArrayAdapter<CharSequence> spinnerAdapter4 = ArrayAdapter.createFromResource(this,
                2130903060, 2131493059);
        spinnerAdapter4.setDropDownViewResource(2131493058);
        silentModeSpinner.setAdapter(spinnerAdapter4);
        if (isInputDevice)
            silentModeSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    silentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                    "deviceid", device.getId(),
                                    "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "silentmode", pos)
                            ).payload);
                            refreshDeviceDetailsLater();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nop
                        }
                    });
                }
            }, 100);
        SwitchBinder.bindSwitchRow(analogIosSwitch, analogIosRow);
        if (isInputDevice)
            analogIosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // analogios goes inside the encoded devicespecific value, while the disabled
                    // switch below sends isdisabled as its own top-level parameter.
                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "analogios", isChecked)
                    ).payload);
                    refreshDeviceDetailsLater();
                }
            });
        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
        if (isInputDevice)
            disabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                            "deviceid", device.getId(),
                            "isdisabled", isChecked
                    ).payload);
                    refreshDeviceDetailsLater();
                }
            });
        // The two teach buttons are shown according to the device's supportsPairing and
        // supportsLimit flags.
        adjustHallSensorButton.setVisibility(device.supportsPairing() ? View.VISIBLE : View.GONE);
        teachTraversePathButton.setVisibility(device.supportsLimit() ? View.VISIBLE : View.GONE);
        // On input devices two confirmation dialogs must be accepted before adjusthallsensor is
        // sent; no refresh follows. Other devices only get a snackbar.
        adjustHallSensorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isInputDevice) {
                    new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                            .setTitle(2131820567)
                            .setMessage(2131820740)
                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                                            .setTitle(2131821072)
                                            .setMessage(2131820739)
                                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                                            "deviceid", device.getId(),
                                                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "adjusthallsensor", true)
                                                    ).payload);
                                                }
                                            })
                                            .setNegativeButton(2131821288, null).show();
                                }
                            })
                            .setNegativeButton(2131821274, null).show();
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });
        // Uses the same two-step confirmation to send teachtraversepath, with no refresh
        // afterwards.
        teachTraversePathButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isInputDevice) {
                    new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                            .setTitle(2131820567)
                            .setMessage(2131820943)
                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                                            .setTitle(2131821072)
                                            .setMessage(2131820942)
                                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                                            "deviceid", device.getId(),
                                                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "teachtraversepath", true)
                                                    ).payload);
                                                }
                                            })
                                            .setNegativeButton(2131821288, null).show();
                                }
                            })
                            .setNegativeButton(2131821274, null).show();
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });
        // A single confirmation sends restart as a top-level parameter; no refresh follows, so the
        // device is not queried while it restarts.
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isInputDevice) {
                    new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                            .setTitle(2131821072)
                            .setMessage(2131821079)
                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                            "deviceid", device.getId(),
                                            "restart", true
                                    ).payload);
                                }
                            })
                            .setNegativeButton(2131821288, null).show();
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });
        // After one confirmation it sends defaults and then schedules a refresh, so the controls
        // show the reset values.
        defaultsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isInputDevice) {
                    new AlertDialog.Builder(AcsGeniusDetailActivity.this, 2131886093)
                            .setTitle(2131821072)
                            .setMessage(2131820911)
                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("setAcsDeviceDetails",
                                            "deviceid", device.getId(),
                                            "devicespecific", DeviceStateCodec.encodeSettings(device.getDeviceType(), "defaults", true)
                                    ).payload);
                                    refreshDeviceDetailsLater();
                                }
                            })
                            .setNegativeButton(2131821288, null).show();
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });

        // The protocol section follows the visibility of protocolOneButton, so it is hidden when
        // the device has no protocol.
        protocolOneButton.setVisibility(device.hasProtocol() ? View.VISIBLE : View.GONE);
        protocolSection.setVisibility(protocolOneButton.getVisibility());
        protocolOneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isInputDevice) {
                    // protocolType must be set before the request so that onEvent picks the log
                    // data for the reply.
                    protocolType = 1;
                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("getProtocolData",
                            "deviceid", device.getId(),
                            "protocoltype", 1
                    ).payload);
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });
        protocolZeroButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isInputDevice) {
                    // Selects the event log for the reply to this request.
                    protocolType = 0;
                    backendService.sendJson(deviceKey, DeviceCommands.paramCommand("getProtocolData",
                            "deviceid", device.getId(),
                            "protocoltype", 0
                    ).payload);
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The activity handles drawer item selections itself.
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

        // Fills the controls from the sub-device's current state before the backend sends any
        // event.
        updateViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events stop while the activity is paused; any reply that arrives before onResume
        // registers again is not shown.
        backendService.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backendService.addEventListener(this);
    }

    /**
     * The toggle listener is a separate class that reads backendService, deviceKey and device
     * through this activity.
     */
    private void attachToggleListener() {
        toggleFunctionSpinner
                .setOnItemSelectedListener(new ToggleSelectionListener(this));
    }

    /**
     * Waits 500 ms on the main looper and then requests the sub-device's details, so the controls
     * repaint from what the device reports after a change. It is package-private so
     * ToggleSelectionListener can call it.
     */
    final void refreshDeviceDetailsLater() {
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        backendService.sendJson(
                                deviceKey,
                                DeviceCommands.paramCommand("getAcsDeviceDetails",
                                        "deviceid", device.getId()).payload);
                    }
                }, 500);
    }

    /**
     * Every repaint is posted to the UI thread because onEvent can call this from another thread.
     */
    private void updateViews() {
        runOnUiThread(new Runnable() {
            public void run() {
                nameText.setText(device.getName());
                // The spinner positions come directly from the stored values, while the listeners
                // send pos + 1 for the clamp modes and toggle function.
                clamp1Spinner.setSelection(device.getClamp1Mode());
                // The three clamp rows and their sections are visible only for
                // DeviceType.GENIUS_2_2_B and are hidden for any other type.
                clamp1Row.setVisibility(ViewUtils.toVisibility(device.getDeviceType() == DeviceType.GENIUS_2_2_B));
                clamp1Section.setVisibility(clamp1Row.getVisibility());
                clamp7Switch.setSilentChecked(device.isClamp7Level());
                clamp7Row.setVisibility(ViewUtils.toVisibility(device.getDeviceType() == DeviceType.GENIUS_2_2_B));
                clamp7Section.setVisibility(clamp7Row.getVisibility());
                clamp7ModeSpinner.setSelection(device.getClamp7Mode());
                clamp7ModeRow.setVisibility(ViewUtils.toVisibility(device.getDeviceType() ==
                        DeviceType.GENIUS_2_2_B));
                clamp7ModeSection.setVisibility(clamp7ModeRow.getVisibility());
                toggleFunctionSpinner.setSelection(device.getToggleFunction());
                // Converts the stored volume step back to a percentage; for example, a step of 1
                // gives progress 75 and the text "75 %".
                volumeSeekBar.setProgress(100 - (device.getVolume() * 25));
                volumeText.setText(String.format(locale, "%d %%", 100 - (device
                        .getVolume() * 25)));
                silentModeSpinner.setSelection(device.getSilentMode());
                analogIosSwitch.setSilentChecked(device.isAnalogIos());
                disabledSwitch.setSilentChecked(device.isDisabled());
            }
        });
    }
}
