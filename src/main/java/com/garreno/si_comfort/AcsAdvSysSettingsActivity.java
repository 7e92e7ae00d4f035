/*
 * Shows and edits the advanced system settings of one access-control device, sending each admin
 * change to it as a JSON parameter command through a DeviceManager. onCreate resolves the device
 * from the launching intent, wires every switch, spinner, seek bar and row, then calls
 * refreshSettings to copy the device state into them. Most writes follow one pattern: send
 * setAdminDeviceParams, then request getDeviceParams 500 ms later. While resumed, the activity
 * listens to the manager: onEvent re-runs refreshSettings for settings events, and onUpdate
 * handles the reply to a master change, matched by the id kept in pendingMasterResult. Outside
 * admin mode, edits are either ignored or answered with a snackbar.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as both event listener and update listener of the chosen DeviceManager, but registers
 * itself only between onResume and onPause.
 */
public class AcsAdvSysSettingsActivity extends DrawerActivity implements DeviceManager.EventListener, DeviceManager.UpdateListener {
    private ProgSwitch securitySwitch;
    private Spinner securitySpinner;
    private SeekBar pinSeekBar;
    private Spinner masterSpinner;
    private Spinner timezoneSpinner;
    private ProgSwitch disabledSwitch;
    private ProgSwitch vdsSwitch;

    private View securityRow;
    private View keylessSection;
    private View masterRow;
    private View dataRow;
    private View resetRow;
    private View wifiRow;
    private View wlanRow;
    private View standardOnlyRow;
    private View pushRow;
    private View factoryResetRow;
    private View lockedRow;
    private View userPasswordRow;
    private View userPasswordSection;
    private View adminPasswordRow;
    private View adminPasswordSection;
    private View wifiStatusRow;
    private View remoteSettingsRow;
    private View remoteSettingsSection;
    private View vdsResetRow;
    private View disabledRow;
    private View pushSettingsRow;
    private View pushSettingsSection;
    private View pushResetRow;
    private View pushResetSection;
    private View pinLengthRow;
    private View timezoneRow;
    private View keylessRow;
    private TextView serialText;
    private TextView versionText;
    /**
     * One flag shared by the master spinner and the timezone spinner. It is set just before a
     * declined choice is rolled back with setSelection, so the next onItemSelected of either
     * spinner clears it and returns without opening a dialog.
     */
    private boolean suppressSelection = false;
    /**
     * Display names come from tz_presentation and ids from tz_values, matched by position. A
     * spinner position picks the entry in timezoneNames and the same index in timezoneIds.
     */
    String[] timezoneNamesRaw;
    ArrayList timezoneNames;
    ArrayList timezoneIds;
    private View pin8Views;
    private View pin6Views;
    private View pin4Views;
    private View pin10Views;
    private View pin9Views;
    private Snackbar snackbar;
    private TextView pinLengthText;
    private ProgSwitch keylessSwitch;
    /**
     * Position in masterSpinner of the available sub-device flagged as com master, or 0 when none
     * is flagged or the list has its single fallback entry. refreshSettings and the
     * declined-change path both restore the spinner to this position.
     */
    private int selectedMasterIndex;
    /**
     * Holds what sendJson returned for the last confirmed master change. onUpdate drops every
     * update whose id differs from it, and it stays 0 until a change is confirmed.
     */
    private int pendingMasterResult;
    private Menu navMenu;
    private Device device;
    private DeviceManager deviceManager;
    /**
     * True when the intent's io_type is 0. It selects the local backend, and it is the only mode
     * in which any setting is written to the device.
     */
    private boolean isAdminMode;
    private String adminPassword;
    /**
     * Offset between PIN length and seek bar progress: progress 0 stands for length 4 and progress
     * 3 for length 7.
     */
    private static int pinOffset = 4;

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_acs_adv);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent carries the device as JSON, the admin password and io_type.
        // Everything after this block reads device, so the activity expects these extras to be
        // present.
        Bundle bundle = getIntent().getExtras();
        Application_SI app = (Application_SI) this.getApplication();

        if (bundle != null) {
            adminPassword = bundle.getString("admin_pw");
            isAdminMode = bundle.getInt("io_type") == 0;

            // Admin mode uses the local backend and any other io_type uses the cloud backend. The
            // parsed device is then replaced by the manager's own instance, which every later send
            // and the equals checks in onEvent and onUpdate use.
            deviceManager = isAdminMode ? app.getLocalBackend() : app.getCloudBackend();
            Device d = Device.fromJson(this, bundle.getString("device"));
            device = deviceManager.getDevice(d);
        }

        keylessSwitch = (ProgSwitch) findViewById(R.id.keyless_button);
        securityRow = findViewById(R.id.adv_sys_security_switch_row);
        keylessSection = findViewById(R.id.keyless_headline);
        masterRow = findViewById(R.id.master_row);
        securitySpinner = findViewById(R.id.security_level);
        dataRow = findViewById(R.id.advsys_socket_section);
        resetRow = findViewById(R.id.master_row2);
        pinSeekBar = findViewById(R.id.advsys_seekbarpinlength);
        pinLengthText = findViewById(R.id.pinlength_text);
        wifiRow = findViewById(R.id.advsys_socket_headline);

        pin8Views = findViewById(R.id.advsys_section_8pin);
        pin6Views = findViewById(R.id.advsys_section_6pin);
        pinLengthRow = findViewById(R.id.disabled_headline);
        pin4Views = findViewById(R.id.advsys_section_4pin);
        pin10Views = findViewById(R.id.advsys_linearlayoutpin10);
        pin9Views = findViewById(R.id.advsys_section_9pin);
        disabledSwitch = (ProgSwitch) findViewById(R.id.disabled_button);
        disabledRow = findViewById(R.id.advsys_socket_locked_switch_row);
        securitySwitch = (ProgSwitch) findViewById(R.id.locked_button);
        lockedRow = findViewById(R.id.acs_master_locked_switch_row);
        vdsSwitch = findViewById(R.id.vds_button);
        pushRow = findViewById(R.id.advsys_socket_push_row);
        timezoneRow = findViewById(R.id.pinlength_headline);
        keylessRow = findViewById(R.id.keyless_next_container_test);
        wlanRow = findViewById(R.id.advsys_socket_wlan_row);
        masterSpinner = findViewById(R.id.acs_master_spinner);
        vdsResetRow = findViewById(R.id.advsys_socket_resetvds_row);

        wifiStatusRow = findViewById(R.id.keyless_container);
        keylessRow = findViewById(R.id.keyless_next_container_test);

        standardOnlyRow = findViewById(R.id.advsys_socket_row);

        timezoneSpinner = findViewById(R.id.timezone_spinner);

        factoryResetRow = findViewById(R.id.factory_reset_button);

        userPasswordRow = findViewById(R.id.user_password_row);
        userPasswordSection = findViewById(R.id.keyless_container_test);
        adminPasswordRow = findViewById(R.id.advsys_socket_locked_row);
        adminPasswordSection = findViewById(R.id.manual_view);
        remoteSettingsRow = findViewById(R.id.remote_settings_row);
        remoteSettingsSection = findViewById(R.id.keyless_container_2);
        pushSettingsRow = findViewById(R.id.advsys_socket_pushcancel_row);
        pushSettingsSection = findViewById(R.id.keyless_container_2_push);
        pushResetRow = findViewById(R.id.push_reset_button);
        pushResetSection = findViewById(R.id.keyless_container_2_resetpush);

        serialText = findViewById(R.id.textView59);
        versionText = findViewById(R.id.textView57);

        // Visibility set in these three blocks is partly overwritten further down. The push rows
        // follow supportsPush(), and refreshSettings sets the shared-system rows, so these lines
        // finally decide only the locked, security and password rows.
        if (device.isAcsMaster()) {
            lockedRow.setVisibility(View.GONE);
            securityRow.setVisibility(View.GONE);
            userPasswordRow.setVisibility(View.VISIBLE);
            userPasswordSection.setVisibility(View.VISIBLE);
            adminPasswordRow.setVisibility(View.VISIBLE);
            adminPasswordSection.setVisibility(View.VISIBLE);
        }

        if (device.isAcsOnly()) {
            lockedRow.setVisibility(View.GONE);
            userPasswordRow.setVisibility(View.VISIBLE);
            userPasswordSection.setVisibility(View.VISIBLE);
            adminPasswordRow.setVisibility(View.VISIBLE);
            adminPasswordSection.setVisibility(View.VISIBLE);
            pushSettingsRow.setVisibility(View.VISIBLE);
            pushSettingsSection.setVisibility(View.VISIBLE);
            pushResetRow.setVisibility(View.VISIBLE);
            pushResetSection.setVisibility(View.VISIBLE);
        }

        if (device.isAcsType()) {
            lockedRow.setVisibility(View.GONE);
            userPasswordRow.setVisibility(View.VISIBLE);
            userPasswordSection.setVisibility(View.VISIBLE);
            adminPasswordRow.setVisibility(View.VISIBLE);
            adminPasswordSection.setVisibility(View.VISIBLE);
        }

        // In admin mode, every change of this switch, on or off, opens the same confirmation
        // dialog. Outside admin mode the change is not sent.
        SwitchBinder.bindSwitchRow(securitySwitch, lockedRow);
        securitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isAdminMode) {
                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                            .setTitle(R.string.pas_device_security_title)
                            .setMessage(getString(R.string.pas_device_security))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface diaog, int i) {
                                    // Confirming sends disableWlan, asks the manager to refresh
                                    // the device and returns to DeviceListActivity.
                                    // FLAG_ACTIVITY_CLEAR_TOP drops the activities above an
                                    // existing device list instance.
                                    deviceManager.sendJson(device, DeviceCommands.disableWlan().payload);
                                    deviceManager.refreshDevice(device);
                                    Intent intent = new Intent(AcsAdvSysSettingsActivity.this, DeviceListActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // Cancelling leaves the switch checked, whatever the user
                                    // toggled it to.
                                    securitySwitch.setSilentChecked(true);
                                }
                            })
                            .show();
                }
            }
        });

        SwitchBinder.bindSwitchRow(keylessSwitch, securityRow);
        keylessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isAdminMode) {
                    // Sends the switch's new state as iskeylessenabled, then re-reads the device
                    // parameters 500 ms later. The disabled, VDS, PIN-length, security and
                    // timezone writes below repeat this write-then-read pattern.
                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "iskeylessenabled", keylessSwitch.isChecked()).payload);
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                }
                            }, 500);
                }
            }
        });

        //Spinner Sicherheitslevel
        ArrayAdapter<CharSequence> arrayAdapter= ArrayAdapter.createFromResource(this, R.array.security_levels, R.layout.spinner_item);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        securitySpinner.setAdapter(arrayAdapter);
        // The listener is attached 100 ms later, so selections made before then, such as
        // refreshSettings setting the device's current level, send no write. Outside admin mode no
        // listener is attached, and the snackbar appears once as the screen opens.
        securitySpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdminMode) {
                    securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // For an ArrayAdapter the item id equals the position, so position 0
                            // sends security level 1. refreshSettings maps the other way with
                            // getSecurity() - 1.
                            deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "security", id + 1).payload);
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                        }
                                    }, 500);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        },100);

        //SeekBar PIN Länge
        pinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for programmatic progress changes too, so the setPinLength call made
                // by refreshSettings passes through here as well. Only the end of a touch drag
                // writes to the device.
                setPinLength(progress + pinOffset);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isAdminMode) {
                    // Example: a drag released at progress 2 sends pinlength 6.
                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "pinlength", seekBar.getProgress() + pinOffset).payload);
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                }
                            }, 500);
                }
            }
        });

        // Checked means disabled: the switch's state is sent as isdisabled, and refreshSettings
        // shows it as !isActive().
        SwitchBinder.bindSwitchRow(disabledSwitch, disabledRow);
        disabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isAdminMode) {
                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "isdisabled", disabledSwitch.isChecked()).payload);
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                }
                            }, 500);
                }
            }
        });

        SwitchBinder.bindSwitchRow(vdsSwitch, pushRow);
        vdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isAdminMode) {
                    // The switch state goes to the device as isvdsenabled and is read back through
                    // isVdsEnabled() in refreshSettings.
                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "isvdsenabled", vdsSwitch.isChecked()).payload);

                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                }
                            }, 500);
                }
            }
        });

        vdsResetRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                            .setTitle(R.string.reset_vds)
                            .setMessage(R.string.vds_reset_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the Yes button, sends vdsreset true and re-reads the
                                    // parameters. The No button only closes the dialog.
                                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "vdsreset", Boolean.TRUE).payload);

                                    new Handler(Looper.getMainLooper()).postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                                }
                                            }, 500);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        });

        // Unless the master type is 1, each available sub-device becomes one entry, "Name - ID:
        // n", or just "ID: n" when the name is empty. Unavailable ones get no entry and do not
        // advance rIndex, so the index matches the spinner position. Example: available "Door" id
        // 12, unavailable id 3, and an unnamed available com master id 7 give ["Door - ID: 12",
        // "ID: 7"] and selectedMasterIndex 1.
        List masterList = new ArrayList();
        if (device.getAcsMasterType() != 1) {
            selectedMasterIndex = 0;

            int rIndex = 0;

            for (AcsDevice rdev : (List<AcsDevice>) device.getSubDevices()) {
                if (rdev.isAvailable()) {
                    masterList.add((!rdev.getName().isEmpty() ? rdev.getName() + " - " : "") + String.format(Locale.getDefault(), "ID: %d", rdev.getId()));

                    // If several available sub-devices report isComMaster, the last one wins.
                    if (rdev.isComMaster()) {
                        selectedMasterIndex = rIndex;
                    }
                    rIndex++;
                }
            }
        } else {
            // Master type 1 gets one entry: name2, or the type name when name2 is empty.
            masterList.add(device.getName2().isEmpty() ? device.getTypeName() : device.getName2());
        }

        ArrayAdapter masterAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, masterList);
        masterAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        masterSpinner.setAdapter(masterAdapter);
        masterSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same 100 ms delay as the security spinner. Outside admin mode no listener is
                // attached and no snackbar is shown.
                if (isAdminMode) {
                    masterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Consumes the rollback selection made by the No button below.
                            if (suppressSelection) {
                                suppressSelection = false;
                                return;
                            }
                            new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                                    .setTitle(R.string.update_title)
                                    .setMessage(R.string.acs_devicelist_update_message)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Example: "Door - ID: 12" yields "12" and sends
                                            // commaster 12. The id returned by sendJson is stored
                                            // for onUpdate, and no parameter re-read is queued for
                                            // this write.
                                            String selectedDev = parent.getItemAtPosition(position).toString();
                                            // the new master's id is taken from the text after the last "ID: " of the entry
                                            pendingMasterResult = deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "commaster", Integer.decode(selectedDev.substring(selectedDev.lastIndexOf("ID: ") + 4))).payload);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The flag is set before setSelection because the
                                            // rollback fires onItemSelected again, which would
                                            // otherwise open a second dialog.
                                            suppressSelection = true;
                                            masterSpinner.setSelection(selectedMasterIndex);
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        }, 100);

        // Both resources are read position by position, so tz_values and tz_presentation must list
        // the same zones in the same order.
        timezoneIds = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.tz_values)));
        timezoneNamesRaw = getResources().getStringArray(R.array.tz_presentation);
        timezoneNames = new ArrayList();

        for (String listItem : timezoneNamesRaw) {
            // Example: "America/New_York" is shown as "America/New York". The ids keep their
            // underscores.
            timezoneNames.add(listItem.replace("_", " "));
        }

        ArrayAdapter timezoneAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, timezoneNames);
        timezoneAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        timezoneSpinner.setAdapter(timezoneAdapter);

        timezoneSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdminMode) {
                    timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (suppressSelection) {
                                suppressSelection = false;
                                return;
                            }

                            new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                                    .setTitle(R.string.update_title)
                                    .setMessage(R.string.adv_sys_update_timezone_text)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The spinner position indexes timezoneIds directly,
                                            // so the sent value is the id at that position, not
                                            // the displayed name.
                                            deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "timezone", timezoneIds.get(position)).payload);

                                            new Handler(Looper.getMainLooper()).postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            deviceManager.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                                                        }
                                                    }, 500);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            suppressSelection = true;

                                            // Rolls back to the device's current zone, or to the
                                            // first entry when the device's id is not in
                                            // tz_values.
                                            int selection = timezoneIds.indexOf(device.getTimeZoneId());

                                            if (selection == -1) {
                                                timezoneSpinner.setSelection(0);
                                            } else {
                                                timezoneSpinner.setSelection(selection);
                                            }
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        }, 100);

        wlanRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    // The device is passed to the wizard as its string form under "item".
                    Intent intent = new Intent(AcsAdvSysSettingsActivity.this, WiFiWizardActivity.class);
                    intent.putExtra("item", device.toString());
                    // The wizard is started in init mode whenever isSetupDone() is false.
                    intent.putExtra("init", !device.isSetupDone());
                    AcsAdvSysSettingsActivity.this.startActivity(intent);
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        });

        factoryResetRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                            .setTitle(R.string.update_title)
                            .setMessage(!device.isAcsMaster() && !device.isAcsOnly() ? R.string.factory_reset_message : R.string.factory_reset_acs_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                                            .setTitle(R.string.confirm_title)
                                            .setMessage(!device.isAcsMaster() && !device.isAcsOnly() ?R.string.factory_reset_message2 : R.string.factory_reset_acs_message2)
                                            .setPositiveButton(R.string.factory_reset_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Sends reset true, asks for a refresh and returns
                                                    // to the device list without waiting for a reply.
                                                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "reset", Boolean.TRUE).payload);
                                                    deviceManager.refreshDevice(device);
                                                    Intent intent = new Intent(AcsAdvSysSettingsActivity.this, DeviceListActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    AcsAdvSysSettingsActivity.this.startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(R.string.factory_reset_no, null)
                                            .show();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        });

        // The remote settings row appears and reacts to clicks only when the firmware has the
        // required version. Otherwise it has no click listener.
        remoteSettingsRow.setVisibility(ViewUtils.toVisibility(device.hasRequiredFirmware()));
        remoteSettingsSection.setVisibility(ViewUtils.toVisibility(device.hasRequiredFirmware()));
        remoteSettingsRow.setOnClickListener((!device.hasRequiredFirmware()) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    Intent intent = new Intent(AcsAdvSysSettingsActivity.this, RemoteSettingsActivity.class);
                    intent.putExtra("item", device.toString());
                    startActivity(intent);
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        });

        // The push settings row and section are shown, and clickable, only when supportsPush() is
        // true. This replaces whatever the ACS-only block above set.
        pushSettingsRow.setVisibility(ViewUtils.toVisibility(device.supportsPush()));
        pushSettingsSection.setVisibility(ViewUtils.toVisibility(device.supportsPush()));
        pushSettingsRow.setOnClickListener((!device.supportsPush()) ?null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    Intent intent = new Intent(AcsAdvSysSettingsActivity.this, PushSettingsActivity.class);
                    intent.putExtra("item", device.toString());
                    // This intent is only built in admin mode, so "io" is always 0 here.
                    intent.putExtra("io", isAdminMode ? 0 : 1);
                    startActivity(intent);
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        });

        pushResetRow.setVisibility(ViewUtils.toVisibility(device.supportsPush()));
        pushResetSection.setVisibility(ViewUtils.toVisibility(device.supportsPush()));
        // Without push support the row gets no listener. The reset goes through sendCommand
        // instead of sendJson, and no parameter re-read follows it.
        pushResetRow.setOnClickListener(device.supportsPush() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                            .setTitle(R.string.update_title)
                            .setMessage(R.string.reset_push_cancellation_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deviceManager.sendCommand(device, "resetPushSettings");
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        } : null);

        // A View keeps a single click listener, so this assignment replaces the factory-reset
        // listener set above and is the one that runs. Its message choice also counts isAcsType
        // devices as ACS.
        factoryResetRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdminMode) {
                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                            .setTitle(R.string.update_title)
                            .setMessage(!device.isAcsMaster() && !device.isAcsOnly() && !device.isAcsType() ? R.string.factory_reset_message : R.string.factory_reset_acs_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                                            .setTitle(R.string.confirm_title)
                                            .setMessage(!device.isAcsMaster() && !device.isAcsOnly() && !device.isAcsType() ? R.string.factory_reset_message2 : R.string.factory_reset_acs_message2)
                                            .setPositiveButton(R.string.factory_reset_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deviceManager.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams", "reset", Boolean.TRUE).payload);
                                                    deviceManager.refreshDevice(device);
                                                    Intent intent = new Intent(AcsAdvSysSettingsActivity.this, DeviceListActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    AcsAdvSysSettingsActivity.this.startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(R.string.factory_reset_no, null)
                                            .show();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    showSnackbar(R.string.can_only_be_set_by_admin, null);
                }
            }
        });

        // Both rows open PasswordChangeActivity. Outside admin mode, clicks on them do nothing and
        // show no snackbar.
        userPasswordRow.setOnClickListener(view -> openUserPasswordChange(view));
        adminPasswordRow.setOnClickListener(view -> openAdminPasswordChange(view));

        // The first fill of all controls runs now, before the posted runnables attach the spinner
        // listeners.
        refreshSettings();

        NavigationView mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item clicks are routed to this activity, through its DrawerActivity base.
        mNavigationView.setNavigationItemSelectedListener(this);

        Menu menu = mNavigationView.getMenu();
        navMenu = menu;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so no events or updates reach this screen while it is paused.
        deviceManager.removeEventListener(this);
        deviceManager.removeUpdateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.addEventListener(this);
        deviceManager.addUpdateListener(this);
    }

    /**
     * Syncs the seek bar and label to length, then picks which PIN sections show. Example: length
     * 7 shows pin8Views, pin10Views and pinLengthRow and hides pin4Views, pin6Views and pin9Views.
     * A length outside 4 to 10 updates the bar and label but leaves every section as it was.
     */
    public void setPinLength(int length) {
        pinSeekBar.setProgress(length - pinOffset);
        pinLengthText.setText(String.format(Locale.getDefault(), "%d", length));

        switch (length) {
            case 4:
            case 5:
                pin8Views.setVisibility(View.GONE);
                pin4Views.setVisibility(View.VISIBLE);
                pin6Views.setVisibility(View.VISIBLE);
                pin10Views.setVisibility(View.GONE);
                pinLengthRow.setVisibility(View.VISIBLE);
                pin9Views.setVisibility(View.GONE);
                break;
            case 6:
            case 7:
            case 8:
                pin8Views.setVisibility(View.VISIBLE);
                pin4Views.setVisibility(View.GONE);
                pin6Views.setVisibility(View.GONE);
                pin10Views.setVisibility(View.VISIBLE);
                pinLengthRow.setVisibility(View.VISIBLE);
                pin9Views.setVisibility(View.GONE);
                break;
            case 9:
            case 10:
                pin8Views.setVisibility(View.VISIBLE);
                pin4Views.setVisibility(View.GONE);
                pin6Views.setVisibility(View.VISIBLE);
                pin10Views.setVisibility(View.GONE);
                pinLengthRow.setVisibility(View.GONE);
                pin9Views.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Dismisses any snackbar still shown before making the new LENGTH_LONG one on the coordinator
     * view. Every caller in this activity passes a null callback.
     */
    public void showSnackbar(int text, Snackbar.Callback callback) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(findViewById(R.id.coordinator), text, Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    /**
     * Copies the device's current state into every control and row. This runs on the UI thread
     * because onEvent can call it from other threads.
     */
    private void refreshSettings() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keylessSwitch.setSilentChecked(device.isKeylessEnabled());
                // Spinner positions are levels minus one: level 1 selects position 0.
                securitySpinner.setSelection(device.getSecurity() - 1);
                masterSpinner.setSelection(selectedMasterIndex);
                setPinLength(device.getPinLength());
                // For ACS masters and ACS-type devices, the disabled switch is updated 400 ms
                // later instead of right away. Other devices get it set immediately from
                // !isActive().
                if (!device.isAcsMaster() && !device.isAcsType()) {
                    disabledSwitch.setSilentChecked(!device.isActive());
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> refreshDisabledSwitch(), 400);
                }
                vdsSwitch.setSilentChecked(device.isVdsEnabled());

                int selection = timezoneIds.indexOf(device.getTimeZoneId());

                if (selection == -1) {
                    timezoneSpinner.setSelection(0);
                } else {
                    timezoneSpinner.setSelection(selection);
                }

                // One visibility for the shared-system rows. Example: master type 2 on a device
                // that is neither ACS master nor ACS-only shows all ten rows. Master type 1, an
                // ACS master or an ACS-only device hides them all.
                int visible = ViewUtils.toVisibility(device.getAcsMasterType() != 1 && !device.isAcsMaster() && !device.isAcsOnly());

                timezoneRow.setVisibility(visible);
                keylessRow.setVisibility(visible);
                keylessSection.setVisibility(visible);
                masterRow.setVisibility(visible);
                dataRow.setVisibility(visible);
                resetRow.setVisibility(visible);
                wifiRow.setVisibility(visible);
                standardOnlyRow.setVisibility(visible);
                vdsResetRow.setVisibility(visible);
                wifiStatusRow.setVisibility(visible);

                // serialText shows the device's IP, and versionText its software version.
                serialText.setText(device.getIp());
                versionText.setText(device.getSoftwareVersion());
            }

            private void refreshDisabledSwitch() {
                disabledSwitch.setSilentChecked(!device.isActive());
            }
        });
    }

    @Override
    public void onEvent(Device d, String event, Object arg) {
        // Events for any other device are ignored. The comparison uses equals against the
        // manager's instance resolved in onCreate.
        if (!device.equals(d)) {
            return;
        }

        // Every event for this device first goes to the DrawerActivity handler. Only the two
        // settings events below repaint the controls.
        super.handleDeviceEvent(event);

        switch (event) {
            case "acs_system_settings":
            case "acs_master_type":
                refreshSettings();
        }
    }

    @Override
    public void onUpdate(Device d, String cmd, int id) {
        if (!device.equals(d)) {
            return;
        }

        // Only the reply to the pending master change gets past here. Replies to the other writes
        // are dropped, because their ids are never stored.
        if (pendingMasterResult != id) {
            return;
        }

        // "ok" shows a success dialog and, 4 s later, refreshes the device and returns to the
        // device list. Any other cmd shows a failure dialog whose OK button closes this screen.
        if (cmd.equals("ok")) {
            new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                    .setTitle(R.string.master_change_success_title)
                    .setMessage(R.string.master_change_success_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            deviceManager.refreshDevice(device);
                            Intent intent = new Intent(AcsAdvSysSettingsActivity.this, DeviceListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }, 4000);
        } else {
            new AlertDialog.Builder(AcsAdvSysSettingsActivity.this, R.style.Theme_Dialog_Alert)
                    .setTitle(R.string.device_write_access_fail_title)
                    .setMessage(R.string.device_write_access_fail_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens the user password change, passing the device's current password with admin false.
     * Nothing happens outside admin mode.
     */
    private void openUserPasswordChange(View v) {
        if (isAdminMode) {
            Intent intent = new Intent(this, PasswordChangeActivity.class);
            intent.putExtra("admin", false);
            intent.putExtra("pw", device.getPassword());
            intent.putExtra("item", device.toString());
            startActivity(intent);
        }
    }

    /**
     * Opens the admin password change with admin true and an empty "pw" extra. Nothing happens
     * outside admin mode.
     */
    private void openAdminPasswordChange(View v) {
        if (isAdminMode) {
            Intent intent = new Intent(this, PasswordChangeActivity.class);
            intent.putExtra("admin", true);
            intent.putExtra("pw", "");
            intent.putExtra("item", device.toString());
            startActivity(intent);
        }
    }
}
