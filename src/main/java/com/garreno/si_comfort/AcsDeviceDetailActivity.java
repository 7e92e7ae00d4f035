/*
 * Shows and changes the settings of one sub-device of a backend device: LED color and brightness,
 * sensor mode, beep mode, disabled flag, name, restart, and three protocol downloads. onCreate
 * picks the local or cloud backend from the intent extras, looks up the device and its sub-device,
 * and wires every control. A user change sends a setAcsDeviceDetails JSON command through
 * backend.sendJson, usually followed 500 ms later by a request for fresh details or ids. Replies
 * arrive in onEvent, which is registered only between onResume and onPause and redraws through
 * refreshViews or opens a protocol dialog. The writable flag decides whether most controls send
 * anything.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.ColorPickerAdapter;

import command.DeviceCommands;
import command.DeviceStateCodec;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.DeviceType;
import com.garreno.si_comfort.R;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registered with the backend as its event listener while resumed; each event for this device is
 * also passed to the DrawerActivity base through handleDeviceEvent.
 */
public class AcsDeviceDetailActivity extends DrawerActivity implements DeviceManager.EventListener {
    /**
     * Read once when the class loads and used for the percent labels, so a locale change while the
     * process lives is not picked up.
     */
    static final Locale LOCALE = Locale.getDefault();

    private DeviceManager backend;
    private Device deviceHandle;
    /**
     * Set only from the intent extras in onCreate; every handler and refreshViews read it, so the
     * screen needs those extras to be present.
     */
    private AcsDevice device = null;
    /**
     * Makes resizeGrid run on the first global layout only; without it each later layout pass,
     * including the one caused by resizeGrid's own setLayoutParams, would size the grid again.
     */
    private boolean gridMeasured = false;
    /**
     * True only when the io_type extra is 0, which also selects the local backend; with the cloud
     * backend most controls send nothing or show a snackbar.
     */
    private boolean writable;
    private ScheduledExecutorService scheduler;
    /**
     * The repeating brightness send started when a drag begins; null when no drag is running.
     */
    private ScheduledFuture brightnessTask;
    /**
     * Which protocol button was pressed last (0, 1 or 2); onEvent reads it when the protocol reply
     * arrives to choose the getter and title.
     */
    private int protocolType;
    private String protocolMessage;
    private String protocolTitle;
    private View coordinatorView;
    private Snackbar snackbar;
    private Toast toast;

    private ImageView deviceImage;
    private TextView nameText;
    private GridView colorGrid;
    public ColorPickerAdapter colorAdapter;
    private SeekBar brightnessBar;
    private ProgSwitch sensorModeSwitch;
    private Spinner beepSpinner;
    private ProgSwitch disableSwitch;

    private TextView brightnessTitle;
    private TextView brightnessValue;

    private View renameButton;
    private View restartButton;
    private View disableRow;
    private View sensorRow;
    private View keypadRow;
    private View protocolButtonZero;
    private View protocolButtonOne;
    private View protocolButtonTwo;

    private Context appContext;
    private Menu navMenu;

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * Any snackbar still showing is dismissed first, so a quick second tap replaces the message
     * instead of queuing behind it. The callback is added only to the new snackbar; every caller
     * here passes null.
     */
    public void showSnackbar(int messageId, Snackbar.Callback callback) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(coordinatorView, messageId, Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    @Override
    public void onEvent(Device source, String tag, Object arg) {
        // Events for any device other than this screen's handle return at once, before the base
        // class sees them.
        if (!deviceHandle.equals(source)) return;
        // The base class gets every tag for this device, including tags the switch below ignores.
        super.handleDeviceEvent(tag);

        switch (tag) {
            // Both the id list reply and the details reply redraw every control from the cached
            // device fields.
            case "acs_got_device_ids":
            case "acs_got_device":
                refreshViews();
                break;
            // The reply is read with the getter chosen by the last button pressed. If a second
            // button is pressed before the first reply arrives, both replies are shown with the
            // later type. protocolType starts at 0 before any click.
            case "acs_protcol":
                switch (protocolType) {
                    case 0:
                        protocolMessage = device.getEventLog();
                        protocolTitle = getString(2131820580);
                        break;
                    case 1:
                        protocolMessage = device.getLogData();
                        protocolTitle = getString(2131820843);
                        break;
                    case 2:
                        protocolMessage = device.getVersionInfo();
                        protocolTitle = getString(2131820645);
                        break;
                }
                // onEvent may run off the UI thread, so the dialog is built through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(AcsDeviceDetailActivity.this, 2131886093)
                                .setTitle(protocolTitle)
                                .setMessage(protocolMessage)
                                .setPositiveButton(2131821290, null)
                                .setNeutralButton(2131821297, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, int i) {
                                        // Hands the title, with "[ZKS] " in front, and the log
                                        // text to ViewUtils.sendEmail with an empty recipient
                                        // list; the follow-up dialog appears only when that call
                                        // returns true.
                                        boolean started = ViewUtils.sendEmail(
                                                AcsDeviceDetailActivity.this,
                                                new String[]{},
                                                "[ZKS] " + protocolTitle,
                                                protocolMessage
                                        );
                                        if (started) {
                                            // The click listener already runs on the UI thread, so
                                            // runOnUiThread runs this dialog code straight away.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(AcsDeviceDetailActivity.this, 2131886093)
                                                            .setTitle(getString(2131820574))
                                                            .setMessage(getString(2131820573))
                                                            .setPositiveButton(2131821290, null)
                                                            .show();
                                                }
                                            });
                                        }
                                    }
                                })
                                .show();
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open navigation drawer first and leaves the screen only when the drawer
        // is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492896);
        appContext = getApplicationContext();
        coordinatorView = findViewById(R.id.coordinator);

        // One worker thread per screen runs the repeating brightness sends; onDestroy shuts it
        // down.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        Application_SI app = (Application_SI) getApplication();

        if (extras != null) {
            // getInt returns 0 for a missing key, so extras without io_type give a writable screen
            // on the local backend.
            writable = extras.getInt("io_type") == 0;
            backend = (writable)?
                    app.getLocalBackend() :
                    app.getCloudBackend();
            // The device is rebuilt from its JSON extra only to find the backend's own instance.
            Device handle = Device.fromJson(this, extras.getString("device"));
            // deviceHandle is the backend's own instance, and incoming events are compared against
            // it in onEvent.
            deviceHandle = backend.getDevice(handle);
            int id = extras.getInt("device_id");
            // The sub-device id comes from the device_id extra (0 if missing), and the cast means
            // that sub-device must be an AcsDevice.
            device = (AcsDevice) deviceHandle.getSubDevice(id);
        }

        deviceImage = findViewById(R.id.deviceImage);
        nameText = findViewById(R.id.acs_name);

        colorGrid = findViewById(R.id.gridview);

        brightnessTitle = findViewById(R.id.led_brightness_title);
        brightnessValue = findViewById(R.id.led_brightness_value);
        brightnessBar = findViewById(R.id.seekbar);
        sensorModeSwitch = findViewById(R.id.sensor_mode_toggle);
        beepSpinner = findViewById(R.id.beep_spinner);
        disableSwitch = findViewById(R.id.reg_proc_disable_toggle);

        renameButton = findViewById(R.id.rename_button);
        sensorRow = findViewById(R.id.sensor_row);
        keypadRow = findViewById(R.id.keypad_row);
        disableRow = findViewById(R.id.reg_proc_row);
        protocolButtonZero = findViewById(R.id.protocol_button_0);
        protocolButtonTwo = findViewById(R.id.protocol_button_2);
        protocolButtonOne = findViewById(R.id.protocol_button_1);
        restartButton = findViewById(R.id.restart_button);

        // The title is set once here; refreshViews updates only nameText, so after a rename the
        // toolbar title keeps the old name until the screen is opened again.
        setTitle(device.getName());
        deviceImage.setImageResource(device.getIconRes());

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rename dialog: the field starts with the current name and the cursor at its end.
                View form = getLayoutInflater().inflate(2131492965, null);
                final EditText nameInput = form.findViewById(R.id.edit_text);
                final String oldName = device.getName();
                nameInput.setText(oldName);
                nameInput.setSelection(oldName.length());

                final AlertDialog dialog = new AlertDialog.Builder(AcsDeviceDetailActivity.this, 2131886093)
                        .setTitle(2131821703)
                        .setView(form)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        final String text = nameInput.getText().toString();
                                        // Sends the new name, then 500 ms later asks for the id
                                        // list, whose acs_got_device_ids reply refreshes the views
                                        // and so shows the new name.
                                        backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "devicename", text).payload);
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                backend.sendJson(deviceHandle, DeviceCommands.simpleCommand("getAcsDeviceIds").payload);
                                            }
                                        }, 500);
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                // Lets the dialog resize above the soft keyboard instead of being covered by it.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.show();

                nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Done key clicks the OK button, so it takes exactly the
                        // same send-and-refresh path.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                            return true;
                        }
                        return false;
                    }
                });

                // Show soft keyboard
                nameInput.requestFocus();

            }
        });

        colorAdapter = new ColorPickerAdapter(this);
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // On a read-only screen a color tap does nothing. No detail request follows a
                // color change, so the views refresh only when some later reply arrives.
                if (writable) {
                    String color = colorAdapter.getHexColor(i);
                    // The hex color from the adapter position is encoded for this device type
                    // under ledcolor and sent inside devicespecific.
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid",
                            device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getType(), "ledcolor", color)).payload
                    );
                }
            }
        });

        colorGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The size must wait for the first layout because resizeGrid reads the grid's
                // layout params and resources only once the view is attached.
                if (!gridMeasured) {
                    gridMeasured = true;

                    resizeGrid(colorGrid, colorAdapter.getCount());
                }
            }
        });

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for every progress change, including the setProgress call in refreshViews,
                // so the label always matches the bar.
                brightnessValue.setText(String.format(LOCALE, "%d %%", i));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                if (writable) {
                    // While the finger is down, the current progress is sent every 500 ms,
                    // starting 800 ms after the touch; a 2-second drag sends at 800, 1300 and 1800
                    // ms. The send runs on the scheduler thread and reads the progress there.
                    brightnessTask = scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid",
                                    device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getType(), "ledbrightness", seekBar.getProgress())).payload
                            );
                        }
                    }, 800, 500, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (writable) {
                    if (brightnessTask != null) {
                        // cancel(false) lets a send already under way finish; the final value is
                        // then sent once more and details are requested 500 ms later.
                        brightnessTask.cancel(false);
                        brightnessTask = null;
                    }
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid",
                            device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getType(), "ledbrightness", seekBar.getProgress())).payload
                    );

                    requestDeviceDetails();
                }
            }
        });

        SwitchBinder.bindSwitchRow(sensorModeSwitch, sensorRow);

        sensorModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // On a read-only screen the switch still moves but sends nothing. The details
                // reply then updates the switch and, through isSensorMode, enables or disables the
                // brightness controls.
                if (writable) {
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid",
                            device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getType(), "issensormode", b)).payload
                    );

                    // get details
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backend.sendJson(deviceHandle, DeviceCommands.paramCommand("getAcsDeviceDetails", "deviceid", device.getId()).payload);
                        }
                    }, 500);
                }
            }
        });

        // Checked once at creation; the keypad row is visible only for KEYPAD sub-devices.
        keypadRow.setVisibility((device.getType() == DeviceType.KEYPAD)? View.VISIBLE : View.GONE);

        // spinner
        ArrayAdapter<CharSequence> beepAdapter = ArrayAdapter.createFromResource(this, 2130903053, 2131493059);
        beepAdapter.setDropDownViewResource(2131493058);
        beepSpinner.setAdapter(beepAdapter);
        if (writable) {
            // The listener is attached 100 ms after setup, so the selection made while the screen
            // is built is not sent back as a user change. The spinner position is sent as the beep
            // value, matching refreshViews, which selects device.getBeepOnTouch() as the position.
            beepSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid",
                                    device.getId(), "devicespecific", DeviceStateCodec.encodeSettings(device.getType(), "isbeepontouch", i)).payload);
                            requestDeviceDetails();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }, 100);
        }

        SwitchBinder.bindSwitchRow(disableSwitch, disableRow);
        // Unlike the sensor switch, this listener is attached only on a writable screen.
        if (writable) {
            disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // isdisabled is sent as a top-level parameter, not inside devicespecific like
                    // the other settings.
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid",
                            device.getId(), "isdisabled", b).payload
                    );

                    // get details
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 500 ms both the id list and the details are requested, so both
                            // acs_got_device_ids and acs_got_device replies will redraw the views.
                            backend.sendCommand(deviceHandle, "getAcsDeviceIds");
                            backend.sendJson(deviceHandle, DeviceCommands.paramCommand("getAcsDeviceDetails", "deviceid", device.getId()).payload);
                        }
                    }, 500);
                }
            });
        }
        //assign protocol download methods to each button
        protocolButtonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (writable) {
                    // protocolType is set before the request so the matching reply in onEvent is
                    // read with the right getter and title; the same pattern holds for the other
                    // two buttons.
                    protocolType = 1;
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("getProtocolData",
                            "deviceid", device.getId(), "protocoltype", 1).payload);
                } else {
                    // A read-only screen cannot fetch protocols; the snackbar has no callback.
                    showSnackbar(2131821590, null);
                }
            }
        });
        protocolButtonZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (writable) {
                    protocolType = 0;
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("getProtocolData",
                            "deviceid", device.getId(), "protocoltype", 0).payload);
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });
        protocolButtonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (writable) {
                    protocolType = 2;
                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("getProtocolData",
                            "deviceid", device.getId(), "protocoltype", 2).payload);
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (writable) {
                    // Restart needs confirmation; only the positive button sends restart true, and
                    // nothing is refreshed afterwards.
                    new AlertDialog.Builder(AcsDeviceDetailActivity.this, 2131886093)
                            .setTitle(2131821072)
                            .setMessage(2131821079)
                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    backend.sendJson(deviceHandle, DeviceCommands.paramCommand("setAcsDeviceDetails", "deviceid", device.getId(), "restart", true).payload);
                                }
                            })
                            .setNegativeButton(2131821288, null)
                            .show();
                } else {
                    showSnackbar(2131821590, null);
                }
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

        // First draw uses the cached device fields, before any backend reply has arrived.
        refreshViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar Up arrow goes through onBackPressed, so an open drawer is closed first.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Waits 500 ms on the main looper, then asks for this sub-device's details; the acs_got_device
     * reply makes onEvent call refreshViews.
     */
    private void requestDeviceDetails() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                backend.sendJson(deviceHandle, DeviceCommands.paramCommand("getAcsDeviceDetails", "deviceid", device.getId()).payload);
            }
        }, 500);
    }

    /**
     * Sets an exact pixel size from the cell size, gap and column count resources. For 10 colors
     * in 4 columns, rows = ceil(10 / 4) = 3, height = 3 × size + 2 × space and width = 4 × size +
     * 3 × space.
     */
    private void resizeGrid(GridView grid, int gridItems) {
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        int size = appContext.getResources().getDimensionPixelSize(2131165281);
        int space = appContext.getResources().getDimensionPixelSize(2131165282);
        int numColumns = appContext.getResources().getInteger(2131361797);
        int rows = (int)Math.ceil((double)gridItems / numColumns);
        grid.setNumColumns(numColumns);
        params.height = rows * size + (rows - 1) * (space);
        params.width = numColumns * size + (numColumns - 1) * (space);
        grid.setLayoutParams(params);
    }

    private void refreshViews() {
        // Callers include onEvent, which may run off the UI thread, so all view updates are posted
        // to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nameText.setText(device.getName());

                // Brightness can't be changed while sensor mode is on, so its title, bar and value
                // are disabled together.
                brightnessTitle.setEnabled(!device.isSensorMode());
                brightnessBar.setEnabled(!device.isSensorMode());
                brightnessValue.setEnabled(!device.isSensorMode());

                brightnessBar.setProgress(device.getLedBrightness());
                brightnessValue.setText(String.format(LOCALE, "%d %%", device.getLedBrightness()));
                sensorModeSwitch.setSilentChecked(device.isSensorMode());
                // The stored beep value is used directly as the spinner position, so it must lie
                // within the range of the options array.
                beepSpinner.setSelection(device.getBeepOnTouch());
                disableSwitch.setSilentChecked(device.isDisabled());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events that arrive while the screen is paused are not delivered, and onResume requests
        // no new state, so the views can stay out of date until the next reply.
        backend.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backend.addEventListener(this);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow also stops a brightness repeat that is still scheduled if the screen closes
        // during a drag.
        scheduler.shutdownNow();
        super.onDestroy();
    }

}
