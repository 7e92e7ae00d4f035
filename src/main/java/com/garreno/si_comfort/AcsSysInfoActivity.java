/*
 * Lists the ACS sub-devices of one parent device and keeps the list current as detail replies
 * arrive. onCreate picks the local or cloud backend from the "io_type" extra, copies the parent's
 * sub-devices into the adapter's list and requests details for the first one if it has no hardware
 * version yet. Each "acs_got_device" event for that parent replaces the matching list entry on the
 * main thread. Events are received only between onResume and onPause.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;
import app.ui.AcsDeviceListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import java.util.ArrayList;

public class AcsSysInfoActivity extends DrawerActivity implements DeviceManager.EventListener {

    private DeviceManager deviceManager;
    private Device deviceKey;

    /**
     * Copy of the parent's sub-devices, given to the adapter as its data.
     */
    private ArrayList devices;
    private AcsDeviceListAdapter adapter;
    private Menu menu;

    @Override
    public Context getContext() {return this;}

    @Override
    public void onEvent(Device device, String event, Object data) {
        // Events for other parent devices are ignored; the base class handles common events first.
        if (!deviceKey.equals(device)) return;
        super.handleDeviceEvent(event);

        switch (event) {
            case "acs_got_device":
                // The adapter is changed only on the main looper, whatever thread delivers the
                // event.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // data holds the id of the updated sub-device; its entry is removed and
                        // added again so the list shows the new details.
                        adapter.remove(device.getSubDevice((int) data));
                        adapter.addDevice(device.getSubDevice((int) data));
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sl_sysinfo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        Application_SI app = (Application_SI)getApplication();

        if (extras != null) {
            // io_type 0 selects the local backend; any other value selects the cloud backend.
            deviceManager = extras.getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();

            deviceKey = deviceManager.getDevice(Device.fromJson(this, extras.getString("device")));
        }

        devices = new ArrayList(deviceKey.getSubDevices());
        // Only the first sub-device is checked. A missing hardware version means its details have
        // not been loaded, so they are requested once here.
        if (((AcsDevice)devices.get(0)).getHardwareVersion() == null) {
            deviceManager.sendJson(deviceKey, DeviceCommands.paramCommand("getAcsDeviceDetails", "deviceid", ((AcsDevice)devices.get(0)).getId()).payload);
        }

        adapter = new AcsDeviceListAdapter(this, devices, deviceKey);
        ListView lv = findViewById(R.id.detail_lv);
        lv.setAdapter(adapter);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while the activity is not visible; onResume registers again.
        deviceManager.removeEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.addEventListener(this);
    }
}
