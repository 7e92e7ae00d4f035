/*
 * Base class for screens with the navigation drawer. Drawer items either reopen the device list on
 * a chosen section or open the help, manual, privacy and info pages. The session follows the
 * screen: onResume activates it, and onPause logs out and finishes unless skipNextPause was called
 * just before. onResume then clears that flag again. handleDeviceEvent turns backend session
 * events into a dialog or a direct return to the device list.
 */
package com.garreno.si_comfort;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public abstract class DrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private boolean navigating = false;
    private int lastSelectedSection;

    /**
     * Call this before moving to another screen of the app, so the coming pause keeps the session.
     */
    protected void skipNextPause() {
        navigating = true;
    }

    protected void handleDeviceEvent(String event) {

        // CLEAR_TOP returns to an existing device list by closing the activities stacked above it.
        final Intent intent = new Intent(this, DeviceListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (event) {
            case "occupied":
                // Events may arrive off the main thread, so the dialogs are shown with
                // runOnUiThread. Each dialog's OK button starts the intent.
                runOnUiThread(new OccupiedDialogTask(this, intent));
                break;
            case "timeout":
                runOnUiThread(new TimeoutDialogTask(this, intent));
                break;
            case "lost":
                // A lost device goes straight back to the list without a dialog.
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        final int itemId = item.getItemId();
        final Intent intent = new Intent(this, DeviceListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (itemId) {
            case R.id.nav_shs:
            case R.id.nav_acs:
            case R.id.nav_hec:
                item.setChecked(true);
                // The section id travels as "nav_sect" so the list can open that section.
                intent.putExtra("nav_sect", itemId);
                startActivity(intent);
                lastSelectedSection = itemId;
                return true;
            case R.id.nav_osl:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url))));
                return true;
            case R.id.nav_book:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.manual_url))));
                return true;
            case R.id.nav_legal:
                startActivity(new Intent(this, InfoActivity.class));
                return true;
            case R.id.nav_priv:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))));
                return true;
            // Returning false tells the NavigationView the item was not handled.
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!navigating) ((Application_SI)getApplication()).logoutAndFinish(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((Application_SI)getApplication()).activateSession();
        navigating = false;
    }
}
