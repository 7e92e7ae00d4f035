package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.NativeSI;
import com.garreno.si_comfort.keyless.KeylessService;
import com.google.android.material.navigation.NavigationView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.UUID;

import command.DeviceCommands;
import keyless.GattUuids;
import keyless.PacketCodec;
import keyless.PrefsStore;
import keyless.UuidStrings;

import standin.DeviceStandIn;
import standin.RelayStandIn;

/** The list screen, its licence, drawer and login, the legal page, remote access and keyless entry. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();

    @Test
    public void decliningTheLicenceEndsTheAppAndStoresNothing() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Intent eulaIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        EulaActivity eula = StartApp.start(eulaIntent);
        eula.findViewById(R.id.button_cancel).performClick();
        assertTrue(eula.isFinishing());

        shadowOf(list).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);
        StartApp.idle(1);

        assertTrue(list.isFinishing());
        assertFalse(app.getSettingsStore().isEulaAccepted());
        assertTrue(app.getSharedPreferences("pref_main", 0).getAll().isEmpty());
    }

    @Test
    public void drawerSectionsSwitchBetweenLocalIgnoredAndDemoDevices() {
        app.getSettingsStore().getDevices().add(device("SI0000011", "Terrace roller shutter", 1));
        app.getSettingsStore().getIgnoredDevices().add(device("SI0000012", "Cellar window", 1));
        DeviceListActivity list = StartApp.launch().get();
        StartApp.idle(1);
        String demoName = app.getString(R.string.demo_device_1_name);

        String local = screenTexts(list);
        assertTrue(local, local.contains("Terrace roller shutter"));
        assertFalse(local, local.contains("Cellar window") || local.contains(demoName));

        String ignored = pickSection(list, R.id.nav_hec);
        assertTrue(ignored, ignored.contains("Cellar window") && ignored.contains(app.getString(R.string.section_ignored)));
        assertFalse(ignored, ignored.contains("Terrace roller shutter") || ignored.contains(demoName));

        String demo = pickSection(list, R.id.nav_acs);
        assertTrue(demo, demo.contains(demoName));
        assertFalse(demo, demo.contains("Cellar window") || demo.contains("Terrace roller shutter"));

        String back = pickSection(list, R.id.nav_shs);
        assertTrue(back, back.contains("Terrace roller shutter"));
        assertFalse(back, back.contains(demoName));
    }

    @Test
    public void aRowRemovedFromASortedSearchIsTheDeviceItShows() {
        app.getSettingsStore().getIgnoredDevices().add(device("SI0000012", "Cellar window", 1));
        app.getSettingsStore().getIgnoredDevices().add(device("SI0000013", "Attic window", 1));
        DeviceListActivity list = StartApp.launch().get();
        pickSection(list, R.id.nav_hec);
        DeviceListAdapter rows = (DeviceListAdapter) ((RecyclerView) list.findViewById(R.id.device_list)).getAdapter();
        rows.sortAndGroup(1);
        rows.filter("Cellar");
        rows.removeWithUndo(0);
        StartApp.idle(1);
        assertEquals(1, rows.size());
        assertEquals("Attic window", rows.get(0).getName2());
    }

    @Test
    public void loggingInToADeviceNotSetUpAsksItsVariantAndOpensItsWiFiSetup() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000021", 8, 0)) {
            standIn.setPassword("admin", "Garden-gate7");
            standIn.changeState(new JSONObject().put("devicestatus", 10).put("devicename", "Terrace roller shutter"));
            DeviceListActivity list = launchWith(standIn).get();
            Device device = (Device) app.getLocalBackend().getDevices().get(0);
            StartApp.waitFor(20, () -> device.getSession() != null);
            StartApp.idle(1);

            logIn(list, "Terrace roller shutter", "admin", "garden-gate7");
            StartApp.waitFor(20, () -> StartApp.shownDialog(app.getString(R.string.login_error_title)) != null);
            assertNull(shadowOf(list).getNextStartedActivity());

            logIn(list, "Terrace roller shutter", "admin", "Garden-gate7");
            StartApp.waitFor(20, () -> StartApp.shownDialog(app.getString(R.string.variant_title)) != null);
            StartApp.shownDialog(app.getString(R.string.variant_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] started = new Intent[1];
            StartApp.waitFor(20, () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null
                    && WiFiWizardActivity.class.getName().equals(started[0].getComponent().getClassName()));
            assertTrue(device.getConnection().authorized);
            Intent mine = new Intent(app, AcsUserSettingsActivity.class).putExtra("device", device.toString()).putExtra("io_type", 0);
            assertEquals("admin", ((TextView) StartApp.start(mine).findViewById(R.id.user_name_text)).getText().toString());
            assertTrue(started[0].getBooleanExtra("init", false));
            assertEquals("SI0000021", Device.fromJson(app, started[0].getStringExtra("item")).getSerial());
            StartApp.waitFor(20, () -> standIn.getState().optInt("devicestatus") == 1);
            assertEquals(0, standIn.getState().getInt("variant"));
        }
    }

    @Test
    public void aSetUpDeviceOffersItsButtonAndOpensItsDetailScreenWhoseLoginKeepsItConnected() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000022", 8, 0)) {
            standIn.setPassword("user", "Garden-gate7");
            standIn.changeState(new JSONObject().put("configured", true).put("button_action", 1).put("devicename", "Terrace roller shutter"));
            DeviceListActivity list = launchWith(standIn).get();
            Device device = (Device) app.getLocalBackend().getDevices().get(0);
            StartApp.waitFor(20, () -> device.isSetupDone() && device.isHighlighted());
            StartApp.idle(1);
            assertTrue(rowOf(list, "Terrace roller shutter").findViewById(R.id.layout_click).isClickable());
            boolean on = standIn.getState().optBoolean("deviceactive");
            rowOf(list, "Terrace roller shutter").findViewById(R.id.layout_click).performClick();
            StartApp.waitFor(20, () -> standIn.getState().optBoolean("deviceactive") != on);

            rowOf(list, "Terrace roller shutter").performClick();
            DeviceDetailActivity detail = StartApp.next(DeviceDetailActivity.class);
            StartApp.idle(1);
            AlertDialog login = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager()
                    .findFragmentByTag("login_u")).getDialog();
            ((EditText) login.findViewById(R.id.edit_password)).setText("Garden-gate7");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(20, () -> device.getConnection().authorized);
            StartApp.idle(1);
            app.getLocalBackend().sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "devicelocation", "Terrace").payload);
            StartApp.waitFor(20, () -> "Terrace".equals(standIn.getState().optString("devicelocation")));
        }
    }

    /** Started as the README says: a lock system found on the network offers user management and its masters after one admin login. */
    @Test
    public void aLockSystemFoundOnAFreshStartOffersUserManagementAndItsMastersAfterItsFirstAdminLogin() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000024", 7, 1)) {
            standIn.answer("{\"command\":\"setAdminDeviceParams\",\"params\":{\"adddevice\":true}}"); // a keypad on its bus
            standIn.answerDiscovery();
            takeFoundDevices(StartApp.launch().get(), 1);
            Device system = (Device) app.getLocalBackend().getDevices().get(0);
            StartApp.waitFor(20, () -> system.getConnection().connected);
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, system, 0);
            StartApp.idle(1);
            StartApp.logIn(detail, "admin", "admin", false);
            StartApp.waitFor(10, () -> detail.findViewById(R.id.user_management_row).isShown());
            StartApp.waitFor(10, () -> system.getSubDevices().size() == 2);
            StartApp.waitFor(10, () -> detail.findViewById(R.id.adv_sys_settings_row).isShown()); // on the same screen
            detail.findViewById(R.id.adv_sys_settings_row).performClick();
            AcsAdvSysSettingsActivity settings = StartApp.next(AcsAdvSysSettingsActivity.class);
            assertEquals(1, ((Spinner) settings.findViewById(R.id.acs_master_spinner)).getCount());
        }
    }

    /** From a fresh start, one admin login from the list: an IO-module system and a lock system know their bus, so a user can be added and the masters chosen. */
    @Test
    public void aSystemLoggedInFromTheListAsksForItsBusWhenItsScreenOpens() throws Exception {
        try (DeviceStandIn ioModule = new DeviceStandIn("SI0000032", 7, 2); DeviceStandIn lock = new DeviceStandIn("SI0000031", 7, 1)) {
            for (DeviceStandIn standIn : new DeviceStandIn[]{ioModule, lock}) {
                standIn.answer("{\"command\":\"setAdminDeviceParams\",\"params\":{\"adddevice\":true}}"); // a keypad on its bus
                standIn.changeState(new JSONObject().put("devicename", "Front door " + standIn.getSerial()));
                standIn.answerDiscovery();
            }
            DeviceListActivity list = StartApp.launch().get();
            takeFoundDevices(list, 2);
            for (Object item : app.getLocalBackend().getDevices()) {
                Device system = (Device) item;
                StartApp.waitFor(20, () -> system.getConnection().connected);
                logIn(list, "Front door " + system.getSerial(), "admin", "admin");
                StartApp.waitFor(20, () -> shadowOf(list).getNextStartedActivity() != null); // its Wi-Fi set-up
                DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, system, 0);
                StartApp.waitFor(10, () -> system.getSubDevices().size() == 2);
                detail.findViewById(R.id.user_management_row).performClick();
                StartApp.next(AcsUserManagementActivity.class).findViewById(R.id.fabBotton).performClick();
                StartApp.next(AcsUserAddActivity.class);
                detail.findViewById(R.id.adv_sys_settings_row).performClick();
                assertEquals(1, ((Spinner) StartApp.next(AcsAdvSysSettingsActivity.class).findViewById(R.id.acs_master_spinner)).getCount());
            }
        }
    }

    /** A logout on My access settings drops that system's login only: the list keeps every device, the system connects again and its screen asks for a new login. */
    @Test
    public void aLogoutOnMyAccessSettingsKeepsTheListAndTheSystemLogsInAgain() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000025", 7, 0)) {
            app.getSettingsStore().getDevices().add(device("SI0000026", "Garage relay", 1));
            Device system = StartApp.connect(standIn, 7);
            Object session = system.getSession();
            Intent intent = new Intent(app, AcsUserSettingsActivity.class).putExtra("device", system.toString()).putExtra("io_type", 0);
            StartApp.start(intent).findViewById(R.id.logout_row).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(10, () -> system.getSession() != null && system.getSession() != session && system.getConnection().connected);
            assertFalse(system.getConnection().authorized);
            assertEquals(2, app.getSettingsStore().getDevices().size());
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, system, 0);
            StartApp.idle(2);
            assertNull(StartApp.shownDialog(app.getString(R.string.op_error_message)));
            StartApp.logIn(detail, "admin", "admin", false);
            StartApp.waitFor(10, () -> system.getConnection().authorized);
        }
    }

    @Test
    public void legalPageFromTheDrawerShowsTheLegalText() {
        DeviceListActivity list = StartApp.launch().get();
        pickSection(list, R.id.nav_legal);
        InfoActivity info = StartApp.next(InfoActivity.class);
        String url = shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_res/raw/legal.html", url);
    }

    @Test
    public void remoteAccessSwitchedOnOnTheDetailScreenLetsTheDeviceAnswerThroughTheRelay() throws Exception {
        try (RelayStandIn relay = new RelayStandIn(); DeviceStandIn stand = new DeviceStandIn("SI0000023", 8, 0)) {
            File trust = new File(app.getFilesDir(), "relay-trust.p12");
            relay.writeTrustStore(trust, "changeit".toCharArray());
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("relay.port", String.valueOf(relay.getClientPort()));
            stand.connectRelay("localhost", relay.getDevicePort());
            DeviceManager local = app.getLocalBackend();
            Device device = StartApp.connect(stand, 8);

            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, device, 0);
            CompoundButton remote = detail.findViewById(R.id.remote_switch);
            assertTrue(remote.isEnabled());
            remote.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText("Remote-42");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(10, device::isRemoteActive);

            // With its local address gone the device answers through the relay, end to end.
            try (ServerSocket closed = new ServerSocket(0)) {
                device.setAddress("localhost", closed.getLocalPort());
            }
            local.refreshDevice(device);
            StartApp.waitFor(10, () -> device.getDeviceE2E() != null && device.getDeviceE2E().getState() == NativeSI.DeviceE2E.STATE_READY);
            local.sendRequest(device, "admin", "admin");
            StartApp.waitFor(10, () -> device.getConnection().authorized);
            local.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "devicelocation", "Hall").payload);
            StartApp.waitFor(10, () -> "Hall".equals(stand.getState().optString("devicelocation")));
        } finally {
            for (String key : new String[]{"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "relay.port"}) {
                System.clearProperty(key);
            }
        }
    }

    @Test
    public void aBeaconSeenNearLeadsToTheOpenRequestAndItsRowOffersToStopKeyless() throws Exception {
        DeviceListActivity list = StartApp.launch().get();
        // Keyless registered and switched on, as the user settings leave it.
        PrefsStore prefs = PrefsStore.getInstance(app);
        prefs.setSecurityKey("000102030405060708090a0b0c0d0e0f");
        prefs.setNonce(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.buildService(KeylessService.class).create().startCommand(0, 1);
        app.startListening();

        // The beacon library reports the region entered and the lock's beacon close by.
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        Region region = new Region("KeylessRegion", null, null, null);
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            notifier.didEnterRegion(region);
        }
        Beacon beacon = new Beacon.Builder().setId1(GattUuids.beaconUuid.toString()).setId2("1").setId3("1001")
                .setRssi(-40).setBluetoothAddress("C0:FF:EE:00:00:01").build();
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        StartApp.idle(1);

        // The lock: its GATT service, then a lock frame; the person taps Open in the notification.
        BluetoothDevice lock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(GattUuids.serviceUuid, 0);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GattUuids.readUuid, 0x12, 1);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(UuidStrings.clientConfigUuid), 0x10));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.writeUuid, 0x08, 0x10));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        StartApp.idle(1);
        read.setValue(PacketCodec.encryptFrame(PacketCodec.buildEncryptedFrame((byte) 0xb1, (byte) 0, prefs.getNonce(), 5), prefs));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(102).actions[0].actionIntent.send();
        StartApp.idle(1);
        assertEquals(2, PacketCodec.decryptFrame(shadowOf(gatt).getLatestWrittenBytes(), prefs)[0]);

        // A system with keyless entry enabled offers to stop the service from its row.
        pickSection(list, R.id.nav_acs);
        Device system = (Device) app.getCloudBackend().getDevices().get(0);
        app.getCloudBackend().applyDeviceJson(system, new JSONObject().put("iskeylessenabled", true), false);
        String texts = pickSection(list, R.id.nav_acs);
        assertTrue(texts, texts.contains(app.getString(R.string.keyless_stop_title)));
    }

    /** A device as the list stores it, reached on loopback at the given port. */
    static Device device(String serial, String name, int port) {
        Device device = Device.create(RuntimeEnvironment.getApplication(), 8, 0, new Device.ConnectionInfo());
        device.setSerial(serial);
        device.setName(name);
        device.setAddress("localhost", port);
        return device;
    }

    /** The app started with the stand-in's device stored as a local device. */
    static ActivityController<DeviceListActivity> launchWith(DeviceStandIn standIn) {
        Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();
        app.getSettingsStore().getDevices().add(device(standIn.getSerial(), "Terrace roller shutter", standIn.getPort()));
        return StartApp.launch();
    }

    private static String pickSection(DeviceListActivity list, int itemId) {
        Menu menu = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu();
        list.onNavigationItemSelected(menu.findItem(itemId));
        StartApp.idle(2);
        return screenTexts(list);
    }

    private static String screenTexts(DeviceListActivity list) {
        return String.join("\n", StartApp.visibleTexts(list.getWindow().getDecorView()));
    }

    /** Opens the row's login through the list's prompt and submits the credentials. */
    private static void logIn(DeviceListActivity list, String row, String user, String password) {
        rowOf(list, row).performClick();
        StartApp.idle(1);
        StartApp.shownDialog(list.getString(R.string.login_prompt_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1);
        AlertDialog login = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("login_a")).getDialog();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Takes each device the list offers as found on the network, until the list holds the given number. */
    private void takeFoundDevices(DeviceListActivity list, int count) {
        StartApp.waitFor(30, () -> {
            DialogFragment prompt = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("new_device");
            if (prompt != null && prompt.getDialog() != null && prompt.getDialog().isShowing()) {
                ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return app.getLocalBackend().getDevices().size() == count;
        });
    }

    /** The list row that shows the text. */
    private static View rowOf(DeviceListActivity list, String text) {
        View view = find(list.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
