package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garreno.si_comfort.Application_SI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.device.AwningDrive;
import app.device.BasicDevice;
import app.device.BasicDeviceConfig;
import app.device.ChannelDevice;
import app.device.CompactDeviceConfig;
import app.device.DeviceChain;
import app.device.DeviceConfig;
import app.device.EnOceanSensor;
import app.device.GroupDevice;
import app.device.ListHistoryDevice;
import app.device.RelayDevice;
import app.device.RollerDrive;
import app.device.SortedHistoryDevice;
import app.device.VenetianBlindDrive;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createPicksTheKindByTypeNumber() {
        Object[][] kinds = {
                {1, CompactDeviceConfig.class}, {2, BasicDeviceConfig.class}, {3, VenetianBlindDrive.class},
                {4, GroupDevice.class}, {5, AwningDrive.class}, {6, ChannelDevice.class}, {7, DeviceConfig.class},
                {8, RollerDrive.class}, {9, BasicDevice.class}, {10, RelayDevice.class}, {11, DeviceChain.class},
                {12, DeviceConfig.class}, {13, DeviceConfig.class}, {14, DeviceConfig.class}};
        for (Object[] kind : kinds) {
            Device device = Device.create(context, (Integer) kind[0], 0, new Device.ConnectionInfo());
            assertSame(kind[1], device.getClass());
            assertEquals(kind[0], device.getDeviceType());
        }
        assertSame(SortedHistoryDevice.class, Device.create(context, -11, 1, new Device.ConnectionInfo()).getClass());
        assertSame(EnOceanSensor.class, Device.create(context, -11, 2, new Device.ConnectionInfo()).getClass());
        assertSame(ListHistoryDevice.class, Device.create(context, -11, 0, new Device.ConnectionInfo()).getClass());
    }

    @Test
    public void storedDevicesComeBackInANewSettingsStoreAndAHandedOnDeviceWhole() {
        Device device = Device.create(context, 8, 1, new Device.ConnectionInfo());
        device.setSerial("SN-0815");
        device.setName("Kitchen");
        device.setPlace("North");
        device.setFloor("1");
        device.setAddress("host.example", 443);
        device.setSoftwareVersion("1.4.3");
        device.setPassword("secret");
        device.setConnection("relay.example", 8443, true, "token");
        Device ignored = Device.create(context, 10, 1, new Device.ConnectionInfo());
        ignored.setSerial("SI0000075");
        SettingsStore settings = ((Application_SI) context).getSettingsStore();
        settings.getDevices().add(device);
        settings.getIgnoredDevices().add(ignored);
        settings.save();

        SettingsStore again = new SettingsStore(context);
        assertEquals(Collections.singletonList(device), again.getDevices());
        assertEquals(Collections.singletonList(ignored), again.getIgnoredDevices());
        assertEquals(10, ((Device) again.getIgnoredDevices().get(0)).getDeviceType());
        Device copy = (Device) again.getDevices().get(0);
        assertSame(RollerDrive.class, copy.getClass());
        assertEquals(8, copy.getDeviceType());
        assertEquals("Kitchen", copy.getName2());
        assertEquals("host.example", copy.getIp());
        assertEquals("1.4.3", copy.getSoftwareVersion());
        assertEquals("secret", copy.getPassword());

        // What a screen is handed (the intent's "item") also carries the connection.
        Device handed = Device.fromJson(context, device.toString());
        assertEquals(device.getConnection(), handed.getConnection());
        assertEquals(device.toString(), handed.toString());
    }

    @Test
    public void windowSensorAndHandleJsonBecomeDevices() throws Exception {
        Device gateway = Device.create(context, 7, 4, new Device.ConnectionInfo());
        DeviceJsonParser.updateSensorList(context, new JSONArray()
                .put(new JSONObject().put("serialnr", "S1").put("battery", 80).put("windowtype", 2))
                .put(new JSONObject().put("serialnr", "S2").put("battery", 20)), gateway, new DeviceJsonParser.UpdateFlags());
        DeviceJsonParser.updateWindowList(context, new JSONArray()
                .put(new JSONObject().put("serialnr", "H1").put("handleorientation", 1)), gateway, new DeviceJsonParser.UpdateFlags());

        assertEquals(2, gateway.getSensors().size());
        Device sensor = gateway.getSensors().get(0);
        assertEquals("S1", sensor.getSerial());
        assertEquals(-11, sensor.getDeviceType());
        assertEquals(80, sensor.getBattery());
        assertEquals(2, sensor.getWindowType());
        assertEquals(1, gateway.getWindows().size());
        assertEquals(1, gateway.getWindows().get(0).getHandleOrientation());

        // A later list without S2 drops it and keeps S1 as the same object.
        DeviceJsonParser.updateSensorList(context, new JSONArray()
                .put(new JSONObject().put("serialnr", "S1").put("battery", 79)), gateway, new DeviceJsonParser.UpdateFlags());
        assertEquals(1, gateway.getSensors().size());
        assertSame(sensor, gateway.getSensors().get(0));
        assertEquals(79, sensor.getBattery());
    }

    // Percent-fan units take their level in percent of the highest fan power they report; the
    // seek bar and the airflow run in fan power.
    @Test
    public void fanLevelsArePercentOfTheReportedFanPower() throws Exception {
        Device unit = Device.create(context, 8, 0, new Device.ConnectionInfo());
        ((Application_SI) context).getCloudBackend().applyDeviceJson(unit, new JSONObject().put("maxfanpower", 250), false);
        assertEquals(150, unit.scaleFanLevel(60), 0);
        assertEquals(150, unit.getAirflow(60), 0);
    }

    // What a system is follows from the devices on its bus.
    @Test
    public void systemFeaturesFollowTheBusDevices() {
        Device system = Device.create(context, 7, 4, new Device.ConnectionInfo());
        assertTrue(system.isSystem());
        assertFalse(system.isLock() || system.isWindowDrive() || system.isVentilationUnit() || system.hasAccessControl());
        AcsDevice lock = AcsDevice.create(context, DeviceType.GENIUS_2_2_B);
        lock.setId(1);
        AcsDevice drive = AcsDevice.create(context, DeviceType.DRIVE_CL);
        drive.setId(2);
        AcsDevice keypad = AcsDevice.create(context, DeviceType.KEYPAD);
        keypad.setId(3);
        system.addSubDevice(lock);
        system.addSubDevice(drive);
        system.addSubDevice(keypad);
        assertTrue(system.isLock() && system.isDoor() && system.isAccessControl());
        assertTrue(system.isWindowDrive() && system.isSystemDrive());
        assertTrue(system.hasAccessControl());
        assertFalse(system.isOpener() || system.isVentilationUnit() || system.isSensorHub());
        assertFalse(Device.create(context, 8, 0, new Device.ConnectionInfo()).isSystem());
    }
}
