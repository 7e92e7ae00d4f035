/*
 * Shows and edits one access-control user's settings for a single device: user name and id,
 * keyless entry (Bluetooth LE background services), region notifications, connect RSSI threshold,
 * remote access, password change and logout. onCreate picks the local or cloud DeviceManager from
 * the intent extras, resolves the device, binds views and builds the listeners. onResume attaches
 * this activity as event and update listener, re-reads the Bluetooth, GPS and permission state and
 * refreshes the views; onPause detaches and stops the background executor. Device events arrive in
 * onEvent. Acknowledgements arrive in onUpdate, which matches the message number stored in
 * pendingChange to confirm remote-access changes. Keyless registration sends a code; the
 * "acs_reg_code_found" event then stores a derived security key and starts the keyless services.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import command.DeviceCommands;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.NativeSI;
import com.garreno.si_comfort.backend.UserCodeList;
import com.garreno.si_comfort.keyless.KeylessScanService;
import com.garreno.si_comfort.keyless.KeylessService;

import keyless.ByteUtils;
import keyless.GattUuids;
import keyless.PacketCodec;
import keyless.PrefsStore;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Settings activity for an ACS user.
 */
public class AcsUserSettingsActivity extends DrawerActivity implements DeviceManager.EventListener, DeviceManager.UpdateListener
{
    private View registerRow;
    private TextView userIdText;
    private TextView userNameText;
    private View passwordRow;
    private View permissionRow;
    private View infoRow;
    private View logoutRow;
    private ProgSwitch regionSwitch;
    private TextView keylessDescription;
    private ImageView keylessIcon;
    /**
     * The six flags below are recomputed by refreshPermissionState; keyless entry counts as usable
     * only while all six are true, and updateViews uses their last computed values.
     */
    private boolean bluetoothEnabled;
    private boolean fineLocationGranted;
    private boolean backgroundLocationGranted;
    private boolean bluetoothConnectGranted;
    private boolean bluetoothScanGranted;
    private boolean gpsEnabled;
    private String locationPermission;
    private LocationManager locationManager;
    private BluetoothAdapter bluetoothAdapter;
    private PrefsStore prefs;
    private TextView debugText;
    /**
     * Taps on the debug title; the first tap schedules resetTapRunnable 5 seconds later, and ten
     * taps before that reset open the keyless info dialog.
     */
    private int tapCount;
    private Runnable resetTapRunnable;
    private Menu navMenu;
    private SeekBar rssiSeekBar;
    private TextView rssiText;
    private ProgSwitch keylessSwitch;
    private View keylessSettingsRow;
    /**
     * Single-thread executor for certificate generation and deletion off the main thread; onPause
     * shuts it down and onResume creates a new one when needed.
     */
    private ScheduledExecutorService scheduler;
    private View keylessRow;
    /**
     * Opens the system location settings from showGpsDialog; it is registered in onCreate, because
     * activity result launchers must be registered before the activity is started.
     */
    private ActivityResultLauncher<Intent> settingsLauncher;
    private Snackbar currentSnackbar;
    /**
     * Installed on the permission and register rows while any keyless prerequisite is missing;
     * refreshPermissionState swaps it in and out.
     */
    View.OnClickListener permissionClickListener;
    /**
     * Registration code from the last accepted registration dialog, read again when the
     * "acs_reg_code_found" event arrives.
     */
    private String regCode;
    private Handler mainHandler;
    /**
     * True when the intent extra io_type is 0; it selects the local backend and gates the actions
     * that change the device or keyless settings, which show a read-only snackbar otherwise.
     */
    private boolean localMode;
    private View coordinatorView;

    private Device device;
    private DeviceManager deviceManager;
    private Context appContext;
    private BluetoothGatt gatt;
    private TextView keylessLabel;
    private TextView bluetoothLabel;
    /**
     * Built in onCreate and attached to the keyless switch only while all keyless prerequisites
     * hold.
     */
    CompoundButton.OnCheckedChangeListener keylessSwitchListener;
    /**
     * Opens the keyless registration dialog; refreshPermissionState attaches it to the register
     * row only when keyless is usable.
     */
    View.OnClickListener registerClickListener;
    /**
     * Message number returned by sendJson for the last setRemoteActive command, paired with the
     * requested enabled state; onUpdate compares incoming acknowledgements against the number.
     */
    private Pair<Integer, Boolean> pendingChange = null;
    private View remoteRow;
    private ImageView remoteIcon;
    private TextView remoteLabel;
    private ProgSwitch remoteSwitch;
    private View remoteStatusRow;

    /**
     * Shown on the main thread when an enable request is acknowledged with "ok"; the OK button
     * records the new state on the device.
     */
    private void showRemoteEnabledDialog(){
        new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.remote_success_title)
                .setMessage(R.string.remote_success)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applyPendingRemoteChange(dialog, which))
                .show();
    }

    /**
     * Shown when a disable request is acknowledged with "ok"; its OK button records the disabled
     * state through applyPendingRemoteChangeAfterRetry.
     */
    private void showRemoteRetryDialog(){
        new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle(2131821223)
                .setMessage(R.string.password_set_retry)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applyPendingRemoteChangeAfterRetry(dialog, which))
                .show();
    }

    private void applyPendingRemoteChange(DialogInterface dialog, int which){
        // This handler is reached only from the dialog posted by onUpdate, which checked that
        // pendingChange was non-null. Clearing it afterwards means a repeated response with the
        // same message number is ignored.
        device.setRemoteAccessEnabled(pendingChange.second);
        pendingChange = null;
    }

    /**
     * Counterpart of applyPendingRemoteChange for the disable path: stores pendingChange.second
     * (false) on the device and clears the pending entry.
     */
    private void applyPendingRemoteChangeAfterRetry(DialogInterface dialog, int which){
        device.setRemoteAccessEnabled(pendingChange.second);
        pendingChange = null;
    }
    /**
     * Handles the "remote_no_space_left" event: explains the failure and turns the remote switch
     * back off, since enabling did not take effect.
     */
    private void showRemoteAuthErrorDialog() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.password_set_fail_title)
                .setMessage(R.string.password_no_space_left)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        remoteSwitch.setSilentChecked(false);
    }

    /**
     * Deletes the stored certificate for this device; called on the executor after remote errors
     * and from enableRemoteIfReady when a token or certificate is missing.
     */
    private void refreshRemoteState() {
        DeviceListAdapter.deleteCertificate(this, device);
    }

    /**
     * Only with both a session token and a certificate file does it ask the device for its remote
     * state, sending the certificate digest with getRemoteActive, and then reapply the row states
     * as onCreate does; otherwise the certificate is removed.
     */
    private void enableRemoteIfReady() {
        if (device.hasSessionToken() && device.hasCertificateFile()) {
            String cert = device.getCertificateDigest();
            deviceManager.sendJson(
                    device,
                    DeviceCommands.paramCommand("getRemoteActive", "cert", cert).payload);
            remoteRow.setVisibility(ViewUtils.toVisibility(device.supportsRemoteAccess()));
            remoteRow.setEnabled(device.hasSessionToken());
            remoteStatusRow.setEnabled(device.hasSessionToken());
            remoteIcon.setEnabled(device.hasSessionToken());
            remoteLabel.setEnabled(device.hasSessionToken());
            remoteSwitch.setEnabled(device.hasSessionToken());
        } else {
            refreshRemoteState();
        }
    }

    /**
     * Does nothing when no GATT connection is held. On Android S and later a missing
     * BLUETOOTH_CONNECT permission is requested with code 5, answered in
     * onRequestPermissionsResult, before the connection is closed and the reference dropped so a
     * second call is a no-op.
     */
    private void closeGatt() {
        if (gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && appContext
                    .checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 5);
            }
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Acts only when the stored state says the keyless service is not running: starts listening in
     * the application and the scan service, then 200 ms later sets the notification defaults and
     * starts KeylessService. Used by the keyless switch and by a successful registration.
     */
    private void startKeylessServices() {
        if (!prefs.isServiceRunning()) {
            Application_SI app = (Application_SI) getApplication();
            app.startListening();
            Intent intent = new Intent(this, KeylessScanService.class);
            startService(intent);
            mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // set notification defaults
                    prefs.setAddOpenNotification(false);
                    prefs.setRepeatAddOpenNotification(false);
                    prefs.setOpenNotification(true);
                    Intent intent = new Intent(AcsUserSettingsActivity.this, KeylessService.class);
                    startService(intent);
                }
            }, 200);

        }
    }

    /**
     * Acts only when the stored state says the keyless service is running: stops region
     * monitoring, broadcasts the stop action to the keyless service and stops listening in the
     * application.
     */
    private void stopKeylessServices() {
        if (prefs.isServiceRunning()) {
            // deactivate background services
            Application_SI app = (Application_SI) getApplication();
            app.stopRegionMonitoring();
            sendBroadcast(new Intent("com.garreno.si_comfort.keyless.action.stopservice"));
            app.stopListening();
        }
    }

    /**
     * Refresh the views from the device and the keyless settings.
     */
    private void updateViews() {
        // updateViews is called from onEvent, which runs on the connection's thread, so all view
        // changes are posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The name that logged in; without a session (the demo) the stored one.
                String loggedIn = device.getConnection().username;
                // The session's user name wins; the stored one is the fallback when the connection
                // has none.
                userNameText.setText(loggedIn != null ? loggedIn : device.getUsername());
                userIdText.setText(String.format(Locale.getDefault(), "%d", device.getUserId()));
                // Device type 1 hides the keyless and registration rows; any other type shows
                // them.
                int visibility = ViewUtils.toVisibility(device.getType() != 1);
                keylessRow.setVisibility(visibility);
                registerRow.setVisibility(visibility);
                keylessSwitch.setSilentChecked(prefs.isServiceRunning());
                regionSwitch.setSilentChecked(prefs.isRegionNotification());
                // Same six-way condition as in refreshPermissionState: a single missing
                // permission, or Bluetooth or GPS being off, greys out the keyless views and
                // disables the switch.
                boolean keylessEnabled=bluetoothEnabled && gpsEnabled && fineLocationGranted && backgroundLocationGranted && bluetoothConnectGranted && bluetoothScanGranted;
                keylessIcon.setEnabled(keylessEnabled);
                keylessDescription.setEnabled(keylessEnabled);
                bluetoothLabel.setEnabled(keylessEnabled);
                keylessSwitch.setEnabled(keylessEnabled);
                // setup rssi view
                rssiText.setText(getString(R.string.edit_connect_rssi, prefs.getConnectRssiPercent()));
                rssiSeekBar.setProgress(prefs.getConnectRssiPercent());
                updateKeylessSwitches();
            }
        });

    }

    /**
     * Enable the keyless dependent views only while the keyless service is running.
     */
    private void updateKeylessSwitches() {

        // The region switch and its label are usable only while the keyless service is running;
        // this is re-run 400 ms after the keyless switch changes.
        regionSwitch.setEnabled(prefs.isServiceRunning());
        keylessLabel.setEnabled(prefs.isServiceRunning());
    }

    private void showBluetoothUnavailableDialog() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle(getString(R.string.bluetooth_unavailable_title))
                .setMessage(getString(R.string.bluetooth_unavailable_message))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Check if GPS/Bluetooth are activated and the required permissions are granted, and set the matching
     * listeners.
     */
    private void refreshPermissionState() {
        // Bluetooth counts as enabled only if the device has the BLE feature, a default adapter
        // exists and the adapter is switched on.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothEnabled = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        // check if GPS is enabled
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // get relevant location settings
        locationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        fineLocationGranted = appContext.checkSelfPermission(locationPermission) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationGranted = appContext.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            // no separate background access required
            backgroundLocationGranted = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothConnectGranted = appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // no separate connect access required
            bluetoothConnectGranted = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothScanGranted = appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            // no separate scan access required
            bluetoothScanGranted = true;
        }
        // With every prerequisite met, tapping the permission row toggles the keyless switch, the
        // register row opens registration and the switch controls the services. Otherwise both
        // rows lead to permissionClickListener and the switch listener is removed, so toggling the
        // switch starts or stops nothing.
        boolean keylessEnabled=bluetoothEnabled && gpsEnabled && fineLocationGranted && backgroundLocationGranted && bluetoothConnectGranted && bluetoothScanGranted;
        if (keylessEnabled){
            SwitchBinder.bindSwitchRow(keylessSwitch,permissionRow);
            permissionRow.setOnClickListener(null);
            registerRow.setOnClickListener(registerClickListener);
            keylessSwitch.setOnCheckedChangeListener(keylessSwitchListener);
        } else {
            permissionRow.setOnClickListener(permissionClickListener);
            registerRow.setOnClickListener(permissionClickListener);
            keylessSwitch.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Show an alert to ask for the required Bluetooth permission (Scan and Connect). When accepted, the
     * system permission dialog is shown next.
     */
    private void showBluetoothPermissionDialog() {
        // show explicit alert before request (Android S only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below Android S nothing is shown; permissionClickListener calls this only on S and
            // later anyway.
            new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                    .setTitle(R.string.android_availability_title)
                    .setMessage(R.string.android_bluetooth_permissions)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestBluetoothPermissions(dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Show an alert to ask for the required GPS permission (fine location). When accepted, the system
     * permission dialog is shown next.
     */
    private void showLocationPermissionDialog() {
        // check foreground location permission
        if (appContext.checkSelfPermission(locationPermission) != PackageManager.PERMISSION_GRANTED) {
            // show confirmation dialog
            new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                    .setTitle(R.string.android_availability_title)
                    .setMessage(R.string.android_permission_not_checked)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            skipNextPause();
                            // request missing permission
                            requestPermissions(new String[] {locationPermission}, 3);

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Show an alert to ask for the required GPS permission (background location). When accepted, the
     * system permission dialog is shown next.
     */
    private void showBackgroundLocationDialog() {
        // Before Android Q background location needs no separate grant, so the method shows
        // nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // show explicit alert before request
            new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                    .setTitle(R.string.android_availability_title)
                    .setMessage(R.string.android_background_location)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            skipNextPause();
                            // request missing permission
                            requestPermissions(new String[] {android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Result of the location settings activity.
     *
     * @param result Result of sub activity.
     */
    private static void handleActivityResult(ActivityResult result) {
        // no action necessary
    }

    /**
     * Show an alert to ask to activate GPS. When accepted, the system settings activity for
     * location services is opened.
     */
    private void showGpsDialog() {
        // check GPS
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // show confirmation dialog
            new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                    .setTitle(2131820804)
                    .setMessage(R.string.android_gps_disabled)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            skipNextPause();
                            // open settings
                            settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // cancel dialog
                            dialog.cancel();

                        }
                    })
                    .show();
        }
    }

    /**
     * Show an error alert.
     *
     * @param message Resource id of message string to show.
     */
    private void showErrorMessage(final int message) {
        // Posted to the UI thread because onEvent calls it from the connection's thread; message
        // is a string resource id.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(message))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Show a success alert after the keyless registration has been accepted.
     */
    private void showSuccessDialog() {
        // Posted to the UI thread for the same reason as showErrorMessage; confirming refreshes
        // the views so the keyless switch shows the started service.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                        .setTitle(getString(R.string.keyless_activation_success_title))
                        .setMessage(getString(R.string.keyless_activation_success))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                updateViews();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Request the Bluetooth scan and connect permissions after the alert dialog is closed with "ok".
     *
     * @param dialog Dialog view.
     * @param which  Button identifier.
     */
    private void requestBluetoothPermissions(DialogInterface dialog, int which) {
        // Both Bluetooth permissions go in one request with code 6; in the result grantResults[0]
        // belongs to BLUETOOTH_SCAN, the first entry in this array.
        skipNextPause();
        // occurs only for Android S or later
        requestPermissions(
                new String[] {android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, 6);

    }

    /**
     * Events for other devices of the same manager are ignored; the drawer base class sees every
     * event for this device before the cases below.
     */
    @Override
    public void onEvent(Device dev, String message, Object object) {
        if (!device.equals(dev)) {
            return;
        }
        super.handleDeviceEvent(message);

        switch (message) {
            case "acs_got_user":
            case "multiuser":
            case "acs_master_type":
                updateViews();
                break;
            // The security key is the hex form of the id built from the entered registration code
            // and the app's unique id; the services are started and the restart flag set so that
            // the service runs with the new key.
            case "acs_reg_code_found":
                // assemble id from regcode and unique user id
                byte[] myId = PacketCodec.buildUuidFromId(regCode, prefs.getUniqueId());
                prefs.setSecurityKey(ByteUtils.toHex(myId));
                showSuccessDialog();
                startKeylessServices();
                // instruct service to restart
                prefs.setServiceRestart(true);
                break;
            case "acs_reg_code_not_found":
                showErrorMessage(R.string.keyless_activation_error4);
                break;
            // The switch is set from the device's current remote state.
            case "remote":
                // Events come on the connection's thread; the switch is set on the main thread.
                mainHandler.post(() -> remoteSwitch.setSilentChecked(device.isRemoteActive()));
                break;
            // The remote readiness check runs 100 ms after this event while the switch is
            // refreshed at once; both run on the main handler.
            case "cn":
                mainHandler.postDelayed(() -> enableRemoteIfReady(), 100);
                mainHandler.post(() -> remoteSwitch.setSilentChecked(device.isRemoteActive()));
                break;
            // The dialog and switch reset run on the main thread; deleting the certificate is file
            // work and goes to the executor.
            case "remote_auth_error":
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                                .setTitle(R.string.password_set_fail_title)
                                .setMessage(2131821229)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        remoteSwitch.setSilentChecked(false);
                    }
                });
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        refreshRemoteState();
                    }
                });
                break;
            // Same split as the auth error case: the dialog on the main thread, certificate
            // deletion on the executor.
            case "remote_no_space_left":
                mainHandler.post(()-> showRemoteAuthErrorDialog());

                scheduler.execute(()-> refreshRemoteState());
                break;
        }
    }

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * Acknowledgements for the same device are matched to pendingChange by message number, and
     * only an "ok" response acts. Example: sendJson returned 42 for an enable request, so
     * pendingChange is (42, true); onUpdate(device, "ok", 42) posts the success dialog, while
     * message 43 or a response other than "ok" leaves pendingChange unchanged.
     */
    @Override
    public void onUpdate(Device device, String response, int msgNo) {
        if(this.device.equals(device)){
            // Holds the activity lock, as the certificate task does while it sends and records the
            // message number, so an acknowledgement cannot be checked before its number is stored.
            synchronized (this) {
                if(pendingChange != null &&
                        pendingChange.first.intValue() == msgNo){
                    if("ok".equals(response)){
                        if(pendingChange.second){
                            new Handler(Looper.getMainLooper()).post(()-> showRemoteEnabledDialog());
                        } else {
                            new Handler(Looper.getMainLooper()).post(()-> showRemoteRetryDialog());
                        }
                    }
                }
            }
        }
    }


    /**
     * Keeps one snackbar on screen at a time: a visible previous one is dismissed before a new
     * long snackbar is shown on the coordinator view; every caller in this class passes a null
     * callback.
     */
    public void showSnackbar(int resource,Snackbar.Callback callback){
        if(currentSnackbar != null){
            if(currentSnackbar.isShown()){
                currentSnackbar.removeCallback(callback);
                currentSnackbar.dismiss();
            }
        }
        currentSnackbar=Snackbar.make(coordinatorView,resource,Snackbar.LENGTH_LONG);
        currentSnackbar.addCallback(callback);

        currentSnackbar.show();

    }

    /**
     * An open navigation drawer is closed first; only a second back press leaves the activity.
     */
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
        setContentView(R.layout.activity_acs_user_settings);
        appContext=getApplicationContext();
        // setup snack bar capable view
        coordinatorView = findViewById(R.id.coordinator);
        // configure handler to show dialogs
        mainHandler = new Handler(Looper.getMainLooper());
        // get state from creation intent
        Bundle extras = getIntent().getExtras();
        Application_SI app = (Application_SI) getApplication();
        if (extras != null) {
            // io_type 0 selects the local backend, any other value the cloud backend.
            localMode = extras.getInt("io_type") == 0;
            this.deviceManager = localMode ? app.getLocalBackend() : app.getCloudBackend();
            // The device is parsed from JSON and then looked up in the manager, so this activity
            // works on the manager's own device instance.
            Device dev = Device.fromJson(this, extras.getString("device"));
            this.device = deviceManager.getDevice(dev);
        }
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleActivityResult(result));

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // set a toolbar to replace the action bar
        setSupportActionBar(toolbar);
        // Home button presses are routed to onBackPressed in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // auxiliary thread
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // main elements
        userNameText = findViewById(R.id.user_name_text);
        userIdText = findViewById(R.id.user_id_text);
        debugText = findViewById(R.id.debug_settings_title);

        // setup specific views
        registerRow = findViewById(R.id.keyless_active_row);
        keylessIcon = findViewById(R.id.keyless_icon);
        keylessDescription = findViewById(R.id.keyless_description);
        passwordRow = findViewById(R.id.password_row);
        infoRow = findViewById(R.id.info_row);
        logoutRow = findViewById(R.id.logout_row);
        keylessRow = findViewById(R.id.keyless_row);
        permissionRow = findViewById(R.id.keyless_permission_status_row);
        bluetoothLabel = findViewById(R.id.keyless_general_title);
        keylessLabel = findViewById(R.id.keyless_amp_title);
        keylessSwitch = findViewById(R.id.keyless_active_switch);
        regionSwitch = findViewById(R.id.keyless_region_switch);
        keylessSettingsRow = findViewById(R.id.keyless_settings_row);

        remoteRow=findViewById(R.id.remote_row);
        remoteStatusRow=findViewById(R.id.remote_status_row);
        remoteIcon=findViewById(R.id.remote_icon);
        remoteLabel=findViewById(R.id.remote_label);
        remoteSwitch=findViewById(R.id.remote_status_value);

        // The remote row is visible only for devices that support remote access and is usable only
        // with a session token; the switch starts from the device's current remote state and
        // tapping its row toggles it.
        remoteRow.setVisibility(ViewUtils.toVisibility(device.supportsRemoteAccess()));
        remoteRow.setEnabled(device.hasSessionToken());
        remoteStatusRow.setEnabled(device.hasSessionToken());
        remoteIcon.setEnabled(device.hasSessionToken());
        remoteLabel.setEnabled(device.hasSessionToken());
        remoteSwitch.setEnabled(device.hasSessionToken());
        remoteSwitch.setSilentChecked(device.isRemoteActive());
        SwitchBinder.bindSwitchRow(remoteSwitch,remoteStatusRow);

        // Three paths: turning the switch on asks for a password and enables remote access;
        // turning it off with a stored remote password asks for confirmation first; turning it off
        // without one disables at once.
        remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Öffne einen Dialog, um das Remote-Password abzufragen
                    View dialogView = LayoutInflater.from(AcsUserSettingsActivity.this)
                            .inflate(R.layout.one_input_dialog, null);
                    final EditText passwordInput =
                            dialogView.findViewById(R.id.dialog_input_field);
                    Dialog dialog = new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                            .setTitle(R.string.remote_password_title)
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The password is read on the UI thread before the work is
                                    // handed to the executor.
                                    String password = passwordInput.getText().toString();

                                    // generate the certificate on the background thread
                                    scheduler.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The certificate is generated from the path
                                            // filesDir/serial and the session token; when it
                                            // returns null, no command is sent and pendingChange
                                            // is not set.
                                            String cert = NativeSI.generateCertificate(
                                                    device.getContext().getFilesDir().getAbsolutePath()
                                                            + File.separatorChar
                                                            + device.getSerial(),
                                                    device.getSessionToken());
                                            if (cert != null) {
                                                synchronized (AcsUserSettingsActivity.this) {
                                                    int messageNumber = deviceManager.sendJson(device,
                                                            DeviceCommands.paramCommand("setRemoteActive",
                                                                    "enabled", Boolean.TRUE,
                                                                    "pw", password,
                                                                    "cert", cert).payload);
                                                    pendingChange = new Pair<>(messageNumber,
                                                            Boolean.TRUE);
                                                }
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Abbrechen: Switch zurücksetzen
                                    remoteSwitch.setSilentChecked(false);
                                }
                            })
                            .create();

                    // resize the dialog when the keyboard is shown
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    // Covers dismissal by back or outside taps, which do not call the negative
                    // button handler.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            remoteSwitch.setSilentChecked(false);
                        }
                    });
                    dialog.show();

                    // Focus goes to the password field so that the keyboard can open straight
                    // away.
                    passwordInput.requestFocus();
                } else if (device.getRemotePassword() != null) {
                    // Confirming sends the disable command, records it in pendingChange, deletes
                    // the certificate on the executor and reloads the device from the manager one
                    // second later.
                    new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                            .setTitle(R.string.remote_delete_on_server_title)
                            .setMessage(R.string.remote_delete_on_server_message)
                            .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int messageNumber = deviceManager.sendJson(device,
                                            DeviceCommands.paramCommand("setRemoteActive",
                                                    "enabled", Boolean.FALSE,
                                                    "cert", device.getCertificateDigest()).payload);
                                    pendingChange = new Pair<>(messageNumber,
                                            Boolean.FALSE);
                                    scheduler.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceListAdapter.deleteCertificate(device.getContext(), device);
                                        }
                                    });

                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceManager.refreshDevice(device);
                                        }
                                    }, 1000);

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // keep the remote switch on
                                    remoteSwitch.setSilentChecked(true);
                                }
                            })
                            .show();
                } else {
                    // No stored remote password: disables without asking, records the message
                    // number and deletes the certificate, but does not schedule a device refresh.
                    int messageNumber = deviceManager.sendJson(device,
                            DeviceCommands.paramCommand("setRemoteActive",
                                    "enabled", Boolean.FALSE,
                                    "cert", device.getCertificateDigest()).payload);
                    pendingChange = new Pair<>(messageNumber,
                            Boolean.FALSE);
                    scheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                            DeviceListAdapter.deleteCertificate(device.getContext(), device);
                        }
                    });
                }
            }
        });

        // describe permission actions
        permissionClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                refreshPermissionState();
                // check options in defined order
                if (! bluetoothEnabled) {
                    showBluetoothUnavailableDialog();
                    return;
                }
                if (!gpsEnabled) {
                    showGpsDialog();
                    return;
                }
                // check foreground location permission
                if (!fineLocationGranted) {
                    showLocationPermissionDialog();
                    return;
                }
                // check background location permission
                if (!backgroundLocationGranted) {
                    showBackgroundLocationDialog();
                    return;
                }

                // check android S Bluetooth connect
                if ((! bluetoothScanGranted || !bluetoothConnectGranted) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    showBluetoothPermissionDialog();
                }
            }
        };
        // Re-reads the permissions and views first. In local mode it opens a dialog for a hex
        // registration code; in cloud mode it only shows the read-only snackbar.
        registerClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refreshPermissionState();
                updateViews();
                // register action
                if (localMode) {
                    LayoutInflater inflater = getLayoutInflater();
                    View dialoglayout = inflater.inflate(2131492965, null);
                    final EditText regCodeInput = dialoglayout.findViewById(R.id.edit_text);
                    TextView info = dialoglayout.findViewById(R.id.text);
                    info.setText(R.string.keyless_activation_info);
                    info.setVisibility(View.VISIBLE);
                    regCodeInput.setHint(R.string.keyless_reg_code_hint);
                    final AlertDialog dialog = new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                            .setTitle(R.string.keyless_registration)
                            .setView(dialoglayout)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, null).create();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    dialog.show();

                    // The positive button is fetched after show because AlertDialog creates its
                    // buttons only then; replacing its click listener keeps the dialog open when
                    // validation fails.
                    final Button positiveButton =  dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only a code that passes validation is stored, sent with the user id
                            // and followed by a user refresh; otherwise the dialog stays open for
                            // correction.
                            boolean ok = UserCodeList.validateHexCode(AcsUserSettingsActivity.this, regCodeInput);
                            if (ok) {
                                regCode = regCodeInput.getText().toString();
                                prefs.setUserId(device.getUserId());
                                deviceManager.sendJson(device,
                                        DeviceCommands.paramCommand("registerKeylessDevice", "keylessregcode", regCode, "aptype", 0x1e).payload);
                                // request the updated user after the registration
                                mainHandler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        deviceManager.sendJson(device,
                                                DeviceCommands.paramCommand("getUser", "userid", device.getUserId()).payload);
                                    }
                                }, 500);

                                dialog.dismiss();
                            }
                        }
                    });
                    // allow confirmation via keyboard
                    regCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            // The keyboard's done action runs the same validation path as the OK
                            // button.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                positiveButton.performClick();
                                return true;
                            }
                            return false;
                        }
                    });
                    regCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Once the field has focus the dialog pans instead of resizing and
                            // keeps the keyboard visible.
                            if (hasFocus) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    regCodeInput.requestFocus();

                } else {
                    showSnackbar(R.string.snackbar_read_only,null);
                }
            }
        };
        // describe action on keyless switch
        keylessSwitchListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only local mode changes the services; in cloud mode the switch moves but nothing
                // is stored, and the next updateViews sets it back from the stored running state.
                if (localMode) {
                    // ensure disconnection
                    closeGatt();
                    // The restart flag mirrors the switch, so the service is restarted only while
                    // keyless is switched on.
                    if (isChecked) {
                        startKeylessServices();
                        prefs.setServiceRestart(true);
                    } else {
                        stopKeylessServices();
                        prefs.setServiceRestart(false);
                    }
                    // allow change of switch status
                    mainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateKeylessSwitches();
                        }
                    }, 400);
                }
            }
        };

        // access persistent storage
        prefs = PrefsStore.getInstance(getApplicationContext());

        // hidden counter detail view
        tapCount = 0;
        // Clears the tap count when the 5 second window from the first tap ends.
        resetTapRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                tapCount = 0;
            }
        };
        debugText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (tapCount == 0) {
                    // setup timeout
                    mainHandler.postDelayed(resetTapRunnable, 5000);
                }
                tapCount++;
                // Example: ten taps within 5 seconds reach 10, reset the count and open the
                // keyless details; nine taps followed by a pause start over from zero.
                if (tapCount >= 10) {
                    tapCount = 0;
                    // collect keyless details
                    StringBuilder infoString = new StringBuilder();
                    infoString.append("Peripheral ID: ").append(GattUuids.beaconUuid).append(System.lineSeparator());
                    infoString.append("Beacon ID: ").append(prefs.getBeaconIdentifier()).append(System.lineSeparator());
                    infoString.append("Unique ID: ").append(prefs.getUniqueId()).append(System.lineSeparator());
                    infoString.append("User ID: ").append(prefs.getUserId()).append(System.lineSeparator());
                    infoString.append("RegCode: ").append(prefs.getSecurityKey()).append(System.lineSeparator());
                    infoString.append("RSSI Limit: ").append(prefs.getConnectRssi()).append(System.lineSeparator());
                    infoString.append("Counter: ").append(prefs.getSecCounter()).append(System.lineSeparator());
                    infoString.append("Keyless enabled: ").append(prefs.isServiceRunning()).append(System.lineSeparator());

                    new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.keyless_info))
                            .setMessage(infoString)
                            .setPositiveButton(R.string.ok, null)
                            .setNeutralButton(R.string.open, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    if (localMode) {
                                        // In local mode the neutral button broadcasts the
                                        // additional-open action to the keyless service.
                                        sendBroadcast(new Intent("com.garreno.si_comfort.keyless.action.open.additional"));
                                    } else {
                                        showSnackbar(R.string.snackbar_read_only,null);
                                    }

                                }
                            })
                            .show();
                }
            }
        });

        // get RSSI info handler
        rssiSeekBar = findViewById(R.id.keyless_rssi_seekbar);
        rssiText = findViewById(R.id.keyless_rssi_text);
        // The label follows the slider while dragging, but the percentage is stored only on
        // release and only in local mode.
        rssiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                rssiText.setText(getString(R.string.edit_connect_rssi, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (localMode) {
                    prefs.setConnectRssiPercent(seekBar.getProgress());
                }
            }
        });

        // describe actions for main views
        keylessSwitch.setOnCheckedChangeListener(keylessSwitchListener);
        registerRow.setOnClickListener(registerClickListener);

        SwitchBinder.bindSwitchRow(regionSwitch,keylessSettingsRow);
        // The region notification setting is stored directly, in both local and cloud mode.
        regionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.setRegionNotification(isChecked);
            }
        });
        // password row
        passwordRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens password change for this ACS user in local mode, passing the device as a
                // string, admin false, acs_user true and an empty password; cloud mode only shows
                // the read-only snackbar.
                if (localMode) {
                    Intent intent = new Intent(AcsUserSettingsActivity.this, PasswordChangeActivity.class);
                    intent.setComponent(null);
                    intent.setClass(AcsUserSettingsActivity.this, PasswordChangeActivity.class);
                    intent.setPackage("si_comfort");
                    intent.putExtra("admin", false);
                    intent.putExtra("item", device.toString());
                    intent.putExtra("acs_user", true);
                    intent.putExtra("pw", "");
                    startActivity(intent);
                } else {
                    showSnackbar(R.string.snackbar_read_only,null);
                }
            }
        });

        logoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is offered only in local mode; the actual logout is delegated to
                // DeviceSettingsFragment2.
                if (localMode) {
                    new AlertDialog.Builder(AcsUserSettingsActivity.this, R.style.MyAlertDialogTheme)
                            .setTitle(getString(R.string.title_logout_device))
                            .setMessage(getString(R.string.message_logout_device))
                            .setPositiveButton(R.string.log_out, localMode ? new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // As More settings logs out: the device keeps its place in the
                                    // list and comes back connected, logged out.
                                    DeviceSettingsFragment2.logOut(AcsUserSettingsActivity.this, deviceManager, device);
                                }
                            } : null)
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    showSnackbar(R.string.snackbar_read_only,null);
                }
            }
        });

        NavigationView navigationView = findViewById(R.id.navigation);
        // Navigation drawer selections are handled by this activity through the drawer base class.
        navigationView.setNavigationItemSelectedListener(this);

        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back, so an open drawer is closed first.
        if (id == android.R.id.home) {
            // Behandlung für den Zurück-Button in der Navigation Bar
            onBackPressed();
            return true;
        } else {
            // Behandlung für alle anderen Items
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        // Stops receiving device events and acknowledgements while hidden. shutdown lets tasks
        // already queued finish but rejects new ones, which is why onResume replaces the executor.
        super.onPause();
        // detach for device status
        deviceManager.removeEventListener(this);
        deviceManager.removeUpdateListener(this);
        // shutdown auxiliary thread
        scheduler.shutdown();
    }

    /**
     * Attach to the device status and refresh the views.
     */
    @Override
    protected void onResume()
    {
        // Listeners are attached again, the permission state and views refreshed, and a fresh
        // executor made if onPause shut the old one down.
        super.onResume();
        deviceManager.addEventListener(this);
        deviceManager.addUpdateListener(this);
        // reinit
        refreshPermissionState();
        // set content
        updateViews();
        // ensure active thread
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Request codes: 3 fine location, 4 background location, 5 Bluetooth connect, 6 Bluetooth scan
     * and connect. A denial only clears the matching flag; a grant re-reads the whole state and
     * refreshes the views. Results of an interrupted request, which are empty, are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 3:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    fineLocationGranted=false;
                } else {
                    refreshPermissionState();
                    updateViews();
                }
                break;
            case 4:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    backgroundLocationGranted=false;
                } else {
                    refreshPermissionState();
                    updateViews();
                }
                break;
            case 5:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    bluetoothConnectGranted=false;
                } else {
                    refreshPermissionState();
                    updateViews();
                }
                break;
            case 6:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    bluetoothScanGranted=false;
                } else {
                    refreshPermissionState();
                    updateViews();
                }
        }

    }

}
