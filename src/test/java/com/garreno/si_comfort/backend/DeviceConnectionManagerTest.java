package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.DeviceListActivity;
import com.garreno.si_comfort.StartApp;

import command.DeviceCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

/**
 * The local backend as Application_SI creates it, with the device list screen as its listener,
 * against device stand-ins on loopback.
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
    }

    @Test
    public void storedDeviceConnectsOverTlsLogsInSetsAndRefusesAChangedCertificate() throws Exception {
        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000071", 7, 0));
        StartApp.launch();
        Device device = storedDevice(stand);
        listen();
        backend.stopSync();

        StartApp.waitFor(10, () -> device.getConnection().connected);
        assertTrue("a device on the home network is reached directly", device.isLocalAccess());
        // Trust on first use: the certificate seen is stored.
        assertTrue(Arrays.equals(stand.getCertificate().getEncoded(), device.getCertBytes()));

        int login = backend.sendRequest(device, "admin", "admin");
        StartApp.waitFor(10, () -> updates.contains("SI0000071:ok:" + login));
        assertTrue(events.contains("SI0000071:login"));
        assertTrue(device.getConnection().authorized);
        assertTrue(device.getConnection().adminAccess);
        assertEquals("admin", device.getConnection().username);

        int set = backend.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "devicename", "Kitchen").payload);
        StartApp.waitFor(10, () -> updates.contains("SI0000071:ok:" + set));
        assertEquals("Kitchen", stand.getState().getString("devicename"));
        assertEquals("Kitchen", device.getName2());

        int bad = backend.sendRequest(device, "wrong", "admin");
        StartApp.waitFor(10, () -> updates.contains("SI0000071:error:" + bad));
        assertFalse(device.getConnection().authorized);
        assertNull(device.getConnection().username);

        // Another device answers under the same serial: its certificate is refused and the person asked.
        byte[] stored = device.getCertBytes();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        DeviceStandIn impostor = standIn(new DeviceStandIn("SI0000071", 7, 0));
        device.setAddress("localhost", impostor.getPort());
        backend.refreshDevice(device);
        StartApp.waitFor(10, () -> !device.getConnection().connected
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        assertTrue(Arrays.equals(stored, device.getCertBytes()));
        AlertDialog changed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changed.isShowing());

        // Rejected, the device is asked for again on the next connection; accepted then, it is trusted.
        changed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.waitFor(10, () -> ShadowDialog.getLatestDialog() != changed);
        for (int button = 0; button < 2; button++) { // accept, confirm
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.idle(1);
        }
        assertTrue(Arrays.equals(impostor.getCertificate().getEncoded(), device.getCertBytes()));
        StartApp.waitFor(10, () -> device.getConnection().connected);
    }

    /** A screen that logs in without the list screen having run (a process the system restored). */
    @Test
    public void withoutTheListScreenAChangedCertificateIsRefused() throws Exception {
        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000075", 7, 0));
        DeviceStandIn impostor = standIn(new DeviceStandIn("SI0000075", 7, 0));
        Device device = Device.create(app, 7, 0, new Device.ConnectionInfo());
        device.setSerial("SI0000075");
        device.setCertBytes(stand.getCertificate().getEncoded());
        device.setAddress("localhost", impostor.getPort());
        backend.setListener(null);
        listen();

        backend.sendRequest(device, "admin", "admin");
        StartApp.waitFor(10, () -> events.contains("SI0000075:login"));
        assertFalse(device.getConnection().connected);
        assertFalse(device.getConnection().authorized);

        device.setAddress("localhost", stand.getPort());
        int login = backend.sendRequest(device, "admin", "admin");
        StartApp.waitFor(10, () -> updates.contains("SI0000075:ok:" + login));
    }

    @Test
    public void devicesFoundOnTheNetworkAreOfferedOnceAndStoredConnectedWhenThePersonTakesThem() throws Exception {
        DeviceStandIn relay = standIn(new DeviceStandIn("SI0000010", 10, 1));
        DeviceStandIn drive = standIn(new DeviceStandIn("SI0000013", 8, 0));
        relay.answerDiscovery();
        drive.answerDiscovery();
        DeviceListActivity list = StartApp.launch().get();

        // The start searches more than once; each device is asked for once, and the person takes it.
        List<Fragment> prompts = new ArrayList<>();
        for (int device = 0; device < 2; device++) {
            StartApp.waitFor(10, () -> prompt(list) != null && !prompts.contains(prompt(list)));
            prompts.add(prompt(list));
            StartApp.idle(1);
            ((AlertDialog) ((DialogFragment) prompt(list)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        StartApp.idle(20);
        assertTrue("offered once", prompt(list) == null || prompts.contains(prompt(list)));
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
        ActivityController<DeviceListActivity> list = StartApp.launch().pause();
        stand.answerDiscovery();
        backend.startSync();
        Thread.sleep(2000);
        list.resume();
        StartApp.waitFor(10, () -> prompt(list.get()) != null);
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
    public void aSensorWhoseAlertsAreClearedTellsTheScreens() throws Exception {
        listen();
        Device bridge = Device.create(app, 10, 1, new Device.ConnectionInfo());
        bridge.setSerial("SI0000077");
        Device sensor = Device.create(app, -11, 0, new Device.ConnectionInfo());
        sensor.setSerial("EO0000001");
        sensor.setAlerts(new ArrayList<>(Collections.singletonList(new java.util.Date())));
        bridge.setExternalDevices(new ArrayList<>(Collections.singletonList(sensor)));

        backend.applyDeviceJson(bridge, new JSONObject().put("windowsensor",
                new JSONObject().put("serialnr", "EO0000001").put("alerts", new JSONArray())), false);
        assertTrue(sensor.getAlerts().isEmpty());
        assertTrue(events.toString(), events.contains("SI0000077:ext"));
    }

    @Test
    public void aReplyThatThrowsClosesTheConnectionAndPollingConnectsAgain() throws Exception {
        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000074", 8, 0));
        Device device = StartApp.connect(stand, 8);
        Object session = device.getSession();
        listen();
        backend.addEventListener(new DeviceManager.EventListener() {
            @Override
            public void onEvent(Device d, String event, Object arg) {
                if ("Hall".equals(d.getName2())) {
                    backend.removeEventListener(this);
                    throw new IllegalStateException("a screen failed on " + event);
                }
            }

            @Override
            public Context getContext() {
                return app;
            }
        });
        stand.changeState(new JSONObject().put("devicename", "Hall"));
        StartApp.waitFor(20, () -> events.contains("SI0000074:lost") && device.getSession() != null && device.getSession() != session);
    }

    /** A screen adds its listeners on the main thread while a reply is dispatched on the connection's. */
    @Test
    public void listenersAddedDuringADispatchLeaveTheConnectionUp() throws Exception {
        DeviceStandIn stand = standIn(new DeviceStandIn("SI0000076", 8, 0));
        Device device = StartApp.connect(stand, 8);
        Object session = device.getSession();
        CountDownLatch added = new CountDownLatch(1);
        backend.addEventListener(new DeviceManager.EventListener() {
            @Override
            public void onEvent(Device d, String event, Object arg) {
                if ("Hall".equals(d.getName2()) && events.add(event)) {
                    try {
                        added.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public Context getContext() {
                return app;
            }
        });
        stand.changeState(new JSONObject().put("devicename", "Hall"));
        StartApp.waitFor(10, () -> !events.isEmpty());
        listen();
        added.countDown();
        int alive = backend.sendJson(device, DeviceCommands.keepAlive().payload);
        StartApp.waitFor(10, () -> updates.contains("SI0000076:ok:" + alive));
        assertSame(session, device.getSession());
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
}
