package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.DeviceListActivity;

import command.DeviceCommands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DeviceStandIn;
import standin.RelayStandIn;

/**
 * The local backend as Application_SI creates it, with the device list screen as its listener,
 * against device and relay stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionManagerTest {

    private final Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();
    private final DeviceConnectionManager backend = (DeviceConnectionManager) app.getLocalBackend();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());
    private final List<AutoCloseable> open = new ArrayList<>();

    private final DeviceManager.EventListener eventListener = new DeviceManager.EventListener() {
        @Override
        public void onEvent(Device device, String event, Object arg) {
            events.add(device.getSerial() + ":" + event);
        }

        @Override
        public Context getContext() {
            return app;
        }
    };

    @After
    public void close() throws Exception {
        backend.reset();
        for (AutoCloseable c : open) c.close();
        // The relay's settings leave with it.
        for (String key : new String[]{"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "relay.port"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void storedDeviceConnectsOverTlsLogsInSetsAndRefusesAChangedCertificate() throws Exception {
        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000071", 7, 0));
        launchList();
        Device device = storedDevice(stand);
        listen();
        backend.stopSync();

        assertTrue("connected", waitFor(() -> device.getConnection().connected));
        assertTrue("a device on the home network is reached directly", device.isLocalAccess());
        // Trust on first use: the certificate seen is stored.
        assertTrue(Arrays.equals(stand.getCertificate().getEncoded(), device.getCertBytes()));

        int login = backend.sendRequest(device, "admin", "admin");
        assertTrue("login", waitFor(() -> updates.contains("SI0000071:ok:" + login)));
        assertTrue(events.contains("SI0000071:login"));
        assertTrue(device.getConnection().authorized);
        assertTrue(device.getConnection().adminAccess);
        assertEquals("admin", device.getConnection().username);

        int set = backend.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "devicename", "Kitchen").payload);
        assertTrue("set", waitFor(() -> updates.contains("SI0000071:ok:" + set)));
        assertEquals("Kitchen", stand.getState().getString("devicename"));
        assertEquals("Kitchen", device.getName2());

        int bad = backend.sendRequest(device, "wrong", "admin");
        assertTrue("bad login", waitFor(() -> updates.contains("SI0000071:error:" + bad)));
        assertFalse(device.getConnection().authorized);
        assertNull(device.getConnection().username);

        // Another device answers under the same serial: its certificate is refused and the person asked.
        byte[] stored = device.getCertBytes();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        DeviceStandIn impostor = standIn(new DeviceStandIn("SI0000071", 7, 0));
        device.setAddress("localhost", impostor.getPort());
        backend.refreshDevice(device);
        assertTrue("refused", waitFor(() -> !device.getConnection().connected
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null));
        assertTrue(Arrays.equals(stored, device.getCertBytes()));
        AlertDialog changed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changed.isShowing());

        // Rejected, the device is asked for again on the next connection; accepted then, it is trusted.
        changed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue("asked again", waitFor(() -> ShadowDialog.getLatestDialog() != changed));
        for (int button = 0; button < 2; button++) { // accept, confirm
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(Arrays.equals(impostor.getCertificate().getEncoded(), device.getCertBytes()));
        assertTrue("connected to the accepted one", waitFor(() -> device.getConnection().connected));
    }

    @Test
    public void devicesFoundOnTheNetworkAreOfferedOnceAndStoredConnectedWhenThePersonTakesThem() throws Exception {
        DeviceStandIn relay = standIn(new DeviceStandIn("SI0000010", 10, 1));
        DeviceStandIn drive = standIn(new DeviceStandIn("SI0000013", 8, 0));
        relay.answerDiscovery();
        drive.answerDiscovery();
        DeviceListActivity list = launchList();

        // The start searches more than once; each device is asked for once, and the person takes it.
        List<Fragment> prompts = new ArrayList<>();
        while (waitFor(() -> prompt(list) != null && !prompts.contains(prompt(list)))) {
            prompts.add(prompt(list));
            idle();
            ((AlertDialog) ((DialogFragment) prompt(list)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(2, prompts.size());
        assertTrue("activated", relay.getState().optBoolean("deviceactive") && drive.getState().optBoolean("deviceactive"));
        for (Object stored : app.getSettingsStore().getDevices()) {
            assertTrue(backend.getDevices().contains(stored));
            assertNotNull("the stored device is the connected one", ((Device) stored).getSession());
        }
        assertEquals(2, new SettingsStore(app).getDevices().size());
        // The devices' replies to Add bring no firmware notice.
        String notice = app.getString(com.garreno.si_comfort.R.string.fw_fail_title);
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(androidx.appcompat.R.id.alertTitle);
            assertFalse(title != null && notice.contentEquals(title.getText()));
        }
    }

    @Test
    public void aDeviceFoundWhileTheListIsPausedIsOfferedWhenItComesBack() throws Exception {
        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000014", 8, 0));
        app.getSettingsStore().setEulaAccepted(true);
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup().pause();
        stand.answerDiscovery();
        backend.startSync();
        Thread.sleep(2000);
        list.resume();
        assertTrue("prompt", waitFor(() -> prompt(list.get()) != null));
    }

    @Test
    public void remoteDeviceIsReachedThroughTheRelayEndToEnd() throws Exception {
        RelayStandIn relay = standIn(new RelayStandIn());
        File trust = new File(app.getFilesDir(), "relay-trust.p12");
        relay.writeTrustStore(trust, "changeit".toCharArray());
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("relay.port", String.valueOf(relay.getClientPort()));

        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000072", 7, 0));
        // Remote access as the settings screen turns it on: a client certificate the device lets in.
        String pem = NativeSI.generateCertificate(app.getFilesDir() + File.separator + "SI0000072", "SI0000072");
        stand.answer(DeviceCommands.paramCommand("setRemoteActive", "enabled", true, "pw", "x", "cert", pem).payload.toString());
        stand.connectRelay("localhost", relay.getDevicePort());
        listen();

        Device device = Device.create(app, 7, 0, new Device.ConnectionInfo());
        device.setSerial("SI0000072");
        // Not reachable on the home network.
        try (java.net.ServerSocket closedPort = new java.net.ServerSocket(0)) {
            device.setAddress("localhost", closedPort.getLocalPort());
        }
        backend.refreshDevice(device);
        assertTrue("remote", waitFor(() -> device.getConnection().connected
                && device.getDeviceE2E() != null && device.getDeviceE2E().getState() == NativeSI.DeviceE2E.STATE_READY));

        backend.sendRequest(device, "admin", "admin");
        assertTrue("logged in", waitFor(() -> device.getConnection().authorized));
        int set = backend.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "devicelocation", "Hall").payload);
        assertTrue("remote set", waitFor(() -> updates.contains("SI0000072:ok:" + set)));
        assertEquals("Hall", stand.getState().getString("devicelocation"));
        assertEquals("Hall", device.getPlace());
    }

    @Test
    public void replyBecomesStateAndTheEventsTheScreensListenFor() throws Exception {
        listen();
        Device device = Device.create(app, 7, 0, new Device.ConnectionInfo());
        device.setSerial("SI0000073");
        backend.applyDeviceJson(device, new JSONObject()
                .put("deviceactive", true).put("devicename", "Kitchen").put("devicelocation", "North")
                .put("devicefloor", "1").put("warnings", new JSONArray().put("LID_OPEN"))
                .put("fanlevel", 3).put("PUSH_EVENT_OPEN", true).put("remote_active", true), false);

        assertTrue(device.isActive());
        assertEquals("Kitchen", device.getName2());
        assertEquals("North", device.getPlace());
        assertEquals("1", device.getFloor());
        assertEquals(Collections.singletonList(10), device.getItems());
        assertEquals(3, device.getFanLevel());
        assertTrue(device.getStore().isOpen());
        assertTrue(device.isRemoteActive());
        for (String event : new String[]{"deviceactive", "devicename", "deviceplace", "devicefloor", "devicedetails",
                "warn", "fan", "push", "remote"}) {
            assertTrue(event + " in " + events, events.contains("SI0000073:" + event));
        }
    }

    @Test
    public void settingsKeepStoredAndIgnoredDevicesAcrossANewInstance() {
        Device kept = Device.create(app, 8, 0, new Device.ConnectionInfo());
        kept.setSerial("SI0000074");
        kept.setAddress("localhost", 4443);
        Device ignored = Device.create(app, 10, 1, new Device.ConnectionInfo());
        ignored.setSerial("SI0000075");
        app.getSettingsStore().getDevices().add(kept);
        app.getSettingsStore().getIgnoredDevices().add(ignored);
        app.getSettingsStore().save();

        SettingsStore again = new SettingsStore(app);
        assertEquals(Collections.singletonList(kept), again.getDevices());
        assertEquals(Collections.singletonList(ignored), again.getIgnoredDevices());
        assertEquals("localhost", ((Device) again.getDevices().get(0)).getIp());
        assertEquals(10, ((Device) again.getIgnoredDevices().get(0)).getDeviceType());
    }

    // ---- helpers ---------------------------------------------------------------------------

    private <T extends AutoCloseable> T standIn(T standIn) {
        open.add(standIn);
        return standIn;
    }

    private Device storedDevice(DeviceStandIn stand) {
        Device device = Device.create(app, 7, 0, new Device.ConnectionInfo());
        device.setSerial(stand.getSerial());
        device.setAddress("localhost", stand.getPort());
        app.getSettingsStore().getDevices().add(device);
        app.getSettingsStore().save();
        return device;
    }

    private static Fragment prompt(DeviceListActivity list) {
        return list.getSupportFragmentManager().findFragmentByTag("new_device");
    }

    private void listen() {
        backend.addEventListener(eventListener);
        backend.addUpdateListener((device, result, id) -> updates.add(device.getSerial() + ":" + result + ":" + id));
    }

    /** The list screen (listener of the local backend) with the licence accepted by the person. */
    private DeviceListActivity launchList() {
        app.getSettingsStore().setEulaAccepted(true);
        return Robolectric.buildActivity(DeviceListActivity.class, new Intent(app, DeviceListActivity.class)).setup().get();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper while waiting, at most ten seconds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
