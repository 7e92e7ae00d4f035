/*
 * Shows one user's access properties from a single slot group of a device as a list. Swiping a row
 * deletes that property, dragging reorders rows, and the floating button opens the add screen or
 * explains why adding is blocked. onCreate resolves the backend, device, user and group from the
 * intent extras and builds the list. onResume registers for device events and rebuilds the list,
 * and onPause unregisters. A swipe sends a delete command and then a getUser request, and the
 * resulting "acs_got_user" event rebuilds the list from the user's codes on the UI thread.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.DeviceListAdapter;
import command.DeviceCommands;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.SlotEntry;
import com.garreno.si_comfort.backend.SlotGroup;
import com.garreno.si_comfort.backend.UserCodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AcsAccessPropertyActivity extends DrawerActivity implements DeviceManager.EventListener {
    private Device device;
    private DeviceManager manager;
    private int userId;
    private UserCodeList user = null;
    private SlotGroup group = null;
    /**
     * Replaced with a new list by every loadAccessProperties call and then handed to the adapter,
     * either at construction or through setItems.
     */
    private List accessProperties;
    private DeviceListAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Taken from the navigation view in onCreate.
     */
    private Menu menu;

    /**
     * Collects the user's access properties of the current group into a new list
     * and sorts them by slot number.
     */
    private void loadAccessProperties() {
        // A fresh list on each call, so the list the adapter already holds is not changed in
        // place.
        accessProperties = new ArrayList<SlotEntry>();
        for (SlotEntry entry : (List<SlotEntry>) user.getCodes()) {
            // Groups are compared by reference, and only entries of the group passed in the intent
            // are kept.
            if (entry.getGroup() == group)
                accessProperties.add(entry);
        }
        // Ascending by slot index, for example entries in slots 4, 1 and 3 end up in the order 1,
        // 3, 4.
        Collections.sort(accessProperties, new Comparator<SlotEntry>() {
            @Override
            public int compare(SlotEntry e1, SlotEntry e2) {
                return Integer.compare(e1.getSlot().getIndex(), e2.getSlot().getIndex());
            }
        });
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void onEvent(Device device, String event, Object content) {
        // The manager may report events for other devices, and those are ignored here.
        if (!this.device.equals(device))
            return;

        // The base activity handles every event for this device before the case below.
        super.handleDeviceEvent(event);

        switch (event) {
            case "acs_got_user":

                // The list is rebuilt and set in the adapter on the UI thread, because adapter
                // updates belong there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAccessProperties();
                        adapter.setItems(accessProperties);
                    }
                });
                break;
        }
    }

    /**
     * Touch callback: a swipe deletes the access property, a drag moves it in the list.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {
        private final DeviceListAdapter adapter;

        public SwipeCallback(DeviceListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * The item index is read from the row position before removeItem runs, since after removal
         * the same position would point at the following row. The row disappears at once without
         * waiting for the device. The getUser request then leads to an "acs_got_user" event, which
         * rebuilds the list from the device's reply.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // delete access property
            manager.sendJson(device, DeviceCommands.paramCommand(
                    "deleteAccessProperty", "apid",
                    AcsAccessPropertyActivity.this.adapter.getItem(viewHolder.getAdapterPosition()).getIndex()).payload);
            adapter.removeItem(viewHolder.getAdapterPosition());

            // get user again
            manager.sendJson(device, DeviceCommands.paramCommand(
                    "getUser",
                    "userid", userId
            ).payload);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Only the adapter rows move and no command is sent, so the next reload restores
            // slot-index order.
            adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder source) {
            // The first argument holds the drag directions and the second the swipe directions.
            int mv = ItemTouchHelper.Callback.makeMovementFlags(3, 48);
            return mv;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = ((DrawerLayout) this.findViewById(R.id.drawer_layout));
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the device, user and access property group from the intent extras
     * and sets up the toolbar, the add button and the list of access properties.
     * @param savedInstanceState current instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acs_properties_view);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        Application_SI app = (Application_SI) getApplication();

        if (bundle != null) {
            // An io_type of 0 selects the local backend and any other value selects the cloud
            // backend. The add screen gets the same encoding.
            manager = bundle.getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();
            // The device decoded from the JSON extra is resolved through the chosen manager, and
            // onEvent compares incoming devices against this object.
            device = manager.getDevice(Device.fromJson(this, bundle.getString("device")));
            userId = bundle.getInt("user_id");
            user = (UserCodeList) device.getUserCodeList(userId);
            group = (SlotGroup) intent.getSerializableExtra("ap_grp");

            // The dialog reports a failed deletion passed back through the intent. The flag is
            // then removed from this intent so later reads of it do not see it.
            if (intent.hasExtra("no_success")) {
                //show no success dialog
                new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(R.string.failed).setMessage(R.string.Failed_delete_access_property).setPositiveButton(android.R.string.ok, null).show();
                intent.removeExtra("no_success");
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(group.getNameRes());

        fab = findViewById(R.id.fab);
        // Hide add access property button for bluetooth devices
        if (group == SlotGroup.BT_DEVICE_GRP) {
            fab.setVisibility(View.GONE);
        }

        RecyclerView recycler = findViewById(R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The list must exist before the adapter, which is built from it.
        loadAccessProperties();

        adapter = new DeviceListAdapter(this, accessProperties);

        recycler.setFocusable(false);
        recycler.setAdapter(adapter);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int title;
                int msg;
                AlertDialog.Builder builder;
                // Devices that do not allow user editing only get an explanatory dialog.
                if(device.canEditUsers()) {
                    // The add screen opens only while the group still has free slots. For example,
                    // with 10 slots and 10 properties the maximum message is shown instead.
                    if (group.getSlotCount() != accessProperties.size()) {
                        Intent intent = new Intent(getApplicationContext(), AcsAccessPropertyAddActivity.class);
                        intent.putExtra("device", device.toString());
                        intent.putExtra("user_id", userId);
                        intent.putExtra("ap_grp", group);
                        intent.putExtra("io_type", manager == ((Application_SI) getApplication()).getLocalBackend() ? 0 : 1);
                        startActivity(intent);
                    } else {
                        // check for reason to right message
                        title = R.string.fab_addition;
                        // The message depends on the group: the three bluetooth groups share one
                        // text, and any other group falls back to the title text.
                        switch (group) {
                            case PIN_CODE_GRP:
                                msg = R.string.pin_maximum;
                                break;
                            case RFID_TAG_GRP:
                                msg = R.string.rfid_maximum;
                                break;
                            case FINGERPRINT_GRP:
                                msg = R.string.fingerprint_maximum;
                                break;
                            case BT_DEVICE_GRP:
                            case BT_DEVICE_CODE_GRP:
                            case BT_TRANSMITTER_GRP:
                                msg = R.string.bluetooth_maximum;
                                break;
                            default:
                                msg = R.string.fab_addition;
                                break;
                        }
                        builder = new AlertDialog.Builder(AcsAccessPropertyActivity.this, R.style.AlertDialogCustom).setTitle(title).setMessage(msg);
                        builder.setPositiveButton(android.R.string.ok, null).show();
                    }
                } else {
                    builder = new AlertDialog.Builder(AcsAccessPropertyActivity.this, R.style.AlertDialogCustom).setTitle(R.string.Upload_temption)
                            .setMessage(R.string.Still_Users_cant_change);
                    builder.setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });

        // The touch helper wires SwipeCallback's swipe and drag handling to the list.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        ItemTouchHelper swipeHelper = new ItemTouchHelper(swipeCallback);
        swipeHelper.attachToRecyclerView(recycler);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item selections are delivered to this activity.
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // home button pressed, same as back button
        if (itemId == android.R.id.home) {
            // The up arrow behaves like back, so an open drawer is closed before the screen is
            // left.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on pause.
     * Removes this activity as listener.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // No device events are received while the activity is paused. This pairs with the
        // registration in onResume.
        manager.removeEventListener(this);
    }

    /**
     * Called on resume.
     * Registers this activity as listener, loads the access properties and sets them in the adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        manager.addEventListener(this);

        // The list is rebuilt on every resume, so properties added on the add screen appear when
        // returning to this one.
        loadAccessProperties();
        adapter.setItems(accessProperties);
    }
}
