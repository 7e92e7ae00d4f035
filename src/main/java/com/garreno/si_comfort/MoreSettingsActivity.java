/*
 * Hosts a DeviceSettingsFragment2 in the detail pane and acts as its host, supplying a context, a
 * way back to the device list and snackbar messages. The fragment gets the "item" and "io" intent
 * extras as its arguments. A navigation drawer can be given a starting section through the
 * "nav_sect" extra. Both the back button and the toolbar up arrow close the drawer first if it is
 * open.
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

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class MoreSettingsActivity extends DrawerActivity implements
        DeviceSettingsFragment2.DeviceSettingsHost {

    /**
     * Keeps the most recent snackbar so that showSnackbar can dismiss it before showing the next
     * one.
     */
    private Snackbar snackbar;
    private View coordinatorView;
    private Menu navMenu;
    private int selectedSectionId;

    @Override
    public Context getHostContext() {
        return this;
    }

    @Override
    public void close() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        // CLEAR_TOP reuses a DeviceListActivity already in the task and finishes the activities
        // above it, this one included, so no second copy is stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void showSnackbar(int resId, Snackbar.Callback callback) {

        // Dismissing a snackbar that is still visible means only one message shows at a time. The
        // new callback is attached only to the new snackbar.
        if ((snackbar != null) && snackbar.isShown()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(coordinatorView, resId, Snackbar.LENGTH_LONG);
        snackbar.addCallback(callback);
        snackbar.show();
    }

    /**
     * Only nav_acs both checks its menu item and records the id. nav_hec and nav_shs only
     * check their item, so selectedSectionId stays as it was. Any other id is recorded but checks
     * nothing.
     */
    public void selectSection(int id) {
        switch (id) {

            case R.id.nav_acs:
                navMenu.findItem(id).setChecked(true);
                selectedSectionId = id;
                break;

            case R.id.nav_hec:
            case R.id.nav_shs:
                navMenu.findItem(id).setChecked(true);
                break;

            default:
                selectedSectionId = id;
        }
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // With the drawer open, back only closes it. A second press goes to the normal back
        // handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        coordinatorView = findViewById(R.id.coordinator);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment tagged "more", so adding it again would create a duplicate.
        if (savedInstanceState == null) {

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item", getIntent().getStringExtra("item"));
            // "io" falls back to 0 when the extra is absent, and "item" may be null.
            arguments.putInt("io", getIntent().getIntExtra("io", 0));

            Fragment fragment = new DeviceSettingsFragment2();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.details, fragment, "more")
                    .commit();
        }

        // Define the action to run when activity_nav items are selected
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // navMenu must be set before selectSection runs, because that method calls findItem on it.
        navMenu = navigationView.getMenu();

        // hasExtra is checked first. Otherwise the default 0 would reach the default branch and
        // record 0 as the section.
        if (getIntent().hasExtra("nav_sect")) {
            selectSection(getIntent().getIntExtra("nav_sect", 0));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // The up arrow is handled the same way as back.
                onBackPressed();
                return true;
            }

        return super.onOptionsItemSelected(item);
    }
}
