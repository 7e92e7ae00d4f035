/*
 * Shows the timer list of one device and is the entry point for adding a timer. On first creation
 * it places a DeviceTimersFragment and passes on the "item" and "io" extras. It also resolves the
 * same backend and device itself, so the add button can count the existing timers. The fragment
 * calls back through the TimerHost methods to show snackbars, bring back the add button or return
 * to the device list. Showing a snackbar first dismisses any visible one, so only one is on screen
 * at a time.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.BaseTimer;
import com.garreno.si_comfort.backend.Device;

import java.util.List;

public class TimersActivity extends DrawerActivity implements DeviceTimersFragment.TimerHost {

    private DeviceManager repository;
    private Device device;

    /**
     * The most recent snackbar, kept so notifyDataChanged can dismiss it.
     */
    private Snackbar snackbar;
    private View coordinatorLayout;
    private FloatingActionButton addButton;
    /**
     * Last navigation id recorded by selectNavItem.
     */
    private int selectedNavItem;
    private Menu navMenu;

    @Override
    public void refreshTimers() {
        addButton.show();
    }

    @Override
    public Context getHostContext() {
        return this;
    }

    /**
     * Returns to the device list. CLEAR_TOP brings an existing list screen forward and closes the
     * activities above it.
     */
    @Override
    public void refreshDevice() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * Dismisses any current snackbar before making a new one on the coordinator layout. The add
     * button calls this with a null callback for its limit message.
     */
    public void showSnackbar(int message, Snackbar.Callback snackbarCallback) {
        notifyDataChanged();
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.addCallback(snackbarCallback);
        snackbar.show();
    }

    @Override
    public void showSnackbar(int message, final int actionString, View.OnClickListener onClickListener, Snackbar.Callback snackbarCallback) {
        notifyDataChanged();
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(actionString, onClickListener);
        snackbar.addCallback(snackbarCallback);
        snackbar.show();
    }

    /**
     * For the first listed id, the menu item is checked and the id recorded. The next two ids only
     * check their item, and any other value is only recorded.
     */
    public void selectNavItem(int index) {
        switch (index) {
            case 2131297269:
                navMenu.findItem(index).setChecked(true);
                selectedNavItem = index;
                break;
            case 2131297271:
            case 2131297275:
                navMenu.findItem(index).setChecked(true);
                break;
            default:
                selectedNavItem = index;
                break;
        }
    }

    @Override
    public void notifyDataChanged() {
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timers);
        coordinatorLayout = findViewById(R.id.coordinator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("item", getIntent().getStringExtra("item"));
            arguments.putInt("io", getIntent().getIntExtra("io", 0));

            Fragment fragment = new DeviceTimersFragment();
            fragment.setArguments(arguments);
            this.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.timers_container, fragment, "timers").commit();
        }

        // The backend choice matches the detail screen: 0 is local, 1 is cloud, and local is used
        // when "io" is absent.
        if (getIntent().hasExtra("io")) {
            int io = getIntent().getIntExtra("io", 0);
            switch (io) {
                case 0:
                    repository = ((Application_SI) getApplication()).getLocalBackend();
                    break;
                case 1:
                    repository = ((Application_SI) getApplication()).getCloudBackend();
                    break;
            }
        } else {
            repository = ((Application_SI) getApplication()).getLocalBackend();
        }

        if (getIntent().hasExtra("item")) {
            Device reqObj = Device.fromJson(getHostContext(), getIntent().getStringExtra("item"));
            this.device = repository.getDevice(reqObj);
        }

        addButton = (FloatingActionButton) findViewById(R.id.fab);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts the timers whose isChained flag is set. At 5 or more, a snackbar
                    // reports the limit. Otherwise the detail screen opens with the same io and
                    // item extras and timer -1, which it treats as a new timer.
                    int currentTimers = 0;
                    for (BaseTimer timer : (List<BaseTimer>) device.getTimers()) {
                        if (timer.isChained()) currentTimers++;

                    }

                    if (currentTimers < 5) {
                        Intent intent = new Intent(getHostContext(), TimerDetailsActivity.class);
                        intent.putExtra("io", getIntent().getIntExtra("io", 0));
                        intent.putExtra("item", getIntent().getStringExtra("item"));
                        intent.putExtra("timer", -1);
                        startActivity(intent);
                    } else
                        showSnackbar(R.string.command_timer_limitation_reached, null);
                }
            });
        }

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer selections are handled by this activity, and a "nav_sect" extra pre-selects an
        // item.
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
        if (getIntent().hasExtra("nav_sect")) {
            selectNavItem(getIntent().getIntExtra("nav_sect", 0));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
