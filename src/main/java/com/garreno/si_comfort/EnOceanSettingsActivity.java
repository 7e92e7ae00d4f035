/*
 * Hosts a DeviceDetailFragment for one item inside a navigation drawer screen, passing on the
 * item, parent and backend choice from the intent. The fragment is only created on first launch;
 * after recreation the fragment manager restores the existing one. An optional "nav_sect" extra
 * decides which drawer entry is marked on start.
 */
package com.garreno.si_comfort;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class EnOceanSettingsActivity extends DrawerActivity implements DeviceDetailFragment.DeviceHost {

    private View coordinator;
    private Menu navMenu;
    private int selectedSection;

    /**
     * nav_acs and any unlisted id become the selected section. nav_acs is also checked
     * in the menu, while other unlisted ids are recorded without being checked.
     */
    public void selectNavSection(int id) {
        switch(id) {
            case R.id.nav_acs:
                navMenu.findItem(id).setChecked(true);
                break;
            case R.id.nav_hec:
            case R.id.nav_shs:
                // only mark the entry, keep the selected section
                navMenu.findItem(id).setChecked(true);
                return;
            default:
        }
        selectedSection = id;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enocean_settings);

        coordinator = findViewById(R.id.coordinator);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Skipping this on recreation avoids stacking a second fragment on top of the one the
        // fragment manager restores.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("item", getIntent().getStringExtra("item"));
            args.putString("parent", getIntent().getStringExtra("parent"));
            // "io" defaults to 0 when the intent lacks it, which the fragment receives like an
            // explicit 0.
            args.putInt("io", getIntent().getIntExtra("io", 0));

            DeviceDetailFragment fragment = new DeviceDetailFragment();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(
                R.id.settings_container,
                fragment,
                "enocean"
            ).commit();
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
        // The extra is only applied when present, so the fallback 0 is never passed to
        // selectNavSection.
        if(getIntent().hasExtra("nav_sect")) {
            selectNavSection(getIntent().getIntExtra("nav_sect", 0));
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
