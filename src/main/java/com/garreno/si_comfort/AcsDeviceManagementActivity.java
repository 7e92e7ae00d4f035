/*
 * Shows the devices an access control device reports and, after a yes/no dialog, tells it either
 * to add this device or to clean up its device list. onCreate picks the local or cloud
 * DeviceManager from the io_type extra, resolves the Device from JSON through that manager, and
 * binds a DeviceRecyclerAdapter to it. A refresh clears the device's list and sends a query
 * command; replies arrive as acs_got_device events in onEvent, which redraws the adapter on the UI
 * thread. Events are received only between onResume and onPause, and commands are sent only when
 * the local backend was chosen.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import command.DeviceCommands;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.R;

import app.ui.DeviceRecyclerAdapter;

/**
 * Activity listing the devices managed by an access control device, with
 * actions to add the current device or clean up the device list.
 */
public class AcsDeviceManagementActivity extends DrawerActivity
        implements DeviceManager.EventListener {
    private DeviceManager deviceController;
    /**
     * Despite its name this is the Device object itself, taken from deviceController in onCreate;
     * onEvent uses it to filter events and the adapter lists its devices.
     */
    private Device deviceId;
    /**
     * Bound to the main looper, so the refresh work and the delayed spinner reset run on the UI
     * thread whatever thread triggered them.
     */
    private Handler handler;
    private RecyclerView recyclerView;
    private DeviceRecyclerAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton addDeviceButton;
    private FloatingActionButton cleanupDevicesButton;

    private View coordinatorView;
    private Snackbar snackbar;

    /**
     * True only when the io_type extra is 0, meaning the local backend; each command-sending
     * action checks it and otherwise shows the operation-not-possible message.
     */
    private boolean editable;

    private Menu menu;

    /**
     * Runs on the main thread: it empties the device's list, redraws the now-empty adapter, then
     * asks the device for its ids. The list fills back up as answers arrive through onEvent, so
     * this method returns before any entries are shown.
     */
    private void refreshDeviceList() {
        handler.post(new Runnable() {
            public void run() {
                if (editable) {
                    // Clearing before the query means the list is rebuilt from the answers to this
                    // request rather than added onto what was shown before.
                    deviceId.clearDevices();
                    adapter.refresh();
                    deviceController.sendCommand(deviceId, "getAcsDeviceIds");
                } else {
                    showMessage(R.string.devices_cloud_operation_not_possible, null);
                }
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Only one snackbar is shown at a time: one already on screen is dismissed before the new one
     * is made. The callback may be null, as every call in this class passes.
     */
    public void showMessage(int rid, Snackbar.Callback callback) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        }
        snackbar = Snackbar.make(coordinatorView, rid,
                Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    @Override
    public void onEvent(Device device, String type, Object data) {
        // The manager delivers events for every device it knows; anything not equal to the
        // displayed device is ignored.
        if (!deviceId.equals(device)) {
            return;
        }
        // DrawerActivity sees each event for this device before the type is checked here, so event
        // types not handled below still reach it.
        super.handleDeviceEvent(type);
        switch (type) {
            case "acs_got_device":
                // The adapter is refreshed through runOnUiThread so the list is redrawn on the UI
                // thread whichever thread delivered the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refresh();
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open navigation drawer first and leaves the activity only when the drawer
        // is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acs_devices);

        coordinatorView = findViewById(R.id.coordinator);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        handler = new Handler(Looper.getMainLooper());

        Bundle extras = this.getIntent().getExtras();

        Application_SI application = (Application_SI) getApplication();
        if (extras != null) {
            // For example io_type 0 selects the local backend and editable true; 1, or any other
            // value, selects the cloud backend and makes every action show the not-possible
            // message.
            editable = extras.getInt("io_type") == 0;
            deviceController = (extras.getInt("io_type") == 0
                    ?
                    application.getLocalBackend() :
                    application.getCloudBackend());
            Device serviceDevice = Device.fromJson(this,
                    extras.getString("device"));
            // The device is looked up through the chosen controller. onEvent compares
            // events against this instance with equals().
            deviceId = deviceController.getDevice(serviceDevice);
        }

        addDeviceButton = findViewById(R.id.fabAddDevice);
        cleanupDevicesButton = findViewById(R.id.fabCleanupDevices);

        recyclerView = findViewById(R.id.lstDevices);
        adapter = new DeviceRecyclerAdapter(this, application,
                deviceController,
                deviceId);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorGarrenoPrimary,
                R.color.colorGarrenoPrimaryDark
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDeviceList();
                // The spinner is stopped after a fixed 1500 ms, not when the answers arrive, so
                // the list can keep growing after it disappears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1500);
            }
        });

        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(AcsDeviceManagementActivity.this,
                        2131886093)
                        .setTitle(R.string.devices_cloud_confirm_adopt_title)
                        .setMessage(R.string.devices_cloud_confirm_adopt_this_device_message)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        if (editable) {
                                            // Sends setAdminDeviceParams with adddevice set to
                                            // true as a JSON payload, then asks the manager to
                                            // refresh the device before leaving this screen.
                                            deviceController.sendJson(deviceId,
                                                    DeviceCommands.paramCommand(
                                                            "setAdminDeviceParams",
                                                            "adddevice",
                                                            Boolean.TRUE).payload);
                                            deviceController.refreshDevice(
                                                    deviceId);
                                            // With FLAG_ACTIVITY_CLEAR_TOP, an existing
                                            // DeviceListActivity in the task is brought forward
                                            // and the activities above it, including this one, are
                                            // closed.
                                            Intent intent = new Intent(AcsDeviceManagementActivity.this, DeviceListActivity.class);
                                            intent.setFlags(
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        } else {
                                            showMessage(
                                                    R.string.devices_cloud_operation_not_possible,
                                                    null);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                null)
                        .show();
            }
        });

        cleanupDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(AcsDeviceManagementActivity.this,
                        2131886093)
                        .setTitle(R.string.devices_cloud_confirm_adopt_title)
                        .setMessage(R.string.devices_cloud_confirm_adopt_all_device_message)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        if (editable) {
                                            // Same flow as adding, but the parameter is
                                            // cleanupdevices; the dialog reuses the adopt title
                                            // with the all-devices message.
                                            deviceController.sendJson(deviceId,
                                                    DeviceCommands.paramCommand(
                                                            "setAdminDeviceParams",
                                                            "cleanupdevices",
                                                            Boolean.TRUE).payload);
                                            deviceController.refreshDevice(
                                                    deviceId);
                                            Intent intent = new Intent(AcsDeviceManagementActivity.this, DeviceListActivity.class);
                                            intent.setFlags(
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        } else {
                                            showMessage(
                                                    R.string.devices_cloud_operation_not_possible,
                                                    null);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                null)
                        .show();

            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The navigation menu is kept in a field; item clicks go to this activity through the
        // listener registered above.
        menu = navigationView.getMenu();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up arrow behaves like Back, so it also closes an open drawer first.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means no events, and no adapter refreshes, happen while the activity
        // is in the background.
        deviceController.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is redrawn from the device's current state before listening resumes, covering
        // any changes made while paused.
        adapter.refresh();
        deviceController.addEventListener(this);
    }
}
