package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

import app.device2.AeromatVtUpgradeWrg;
import app.device2.AeroplusWrgDevice;
import app.device2.DriveClDevice;
import app.device2.FingerprintScannerDevice;
import app.device2.Genius22ADevice;
import app.device2.Genius22BDevice;
import app.device2.IoModuleDevice;
import app.device2.KeypadDevice;
import app.device2.RfidReaderDevice;
import app.device2.UnknownDevice;
import app.device2.VentilationControlDevice;
import command.DeviceStateCodec;

@RunWith(RobolectricTestRunner.class)
public class AcsDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createPicksTheClassAndKeepsTheType() {
        Object[][] kinds = {
                {DeviceType.GENIUS_2_2_A, Genius22ADevice.class}, {DeviceType.GENIUS_2_2_B, Genius22BDevice.class},
                {DeviceType.GENIUS_2_2_PANIK_E, Genius22BDevice.class}, {DeviceType.IO_MODULE_2_2_SMART, IoModuleDevice.class},
                {DeviceType.DRIVE_CL, DriveClDevice.class}, {DeviceType.FINGERPRINT_SCANNER, FingerprintScannerDevice.class},
                {DeviceType.RFID_READER, RfidReaderDevice.class}, {DeviceType.KEYPAD, KeypadDevice.class},
                {DeviceType.AEROMAT_VT_UPGRADE_WRG_D2, AeromatVtUpgradeWrg.class}, {DeviceType.AEROPLUS_WRG, AeroplusWrgDevice.class},
                {DeviceType.VENTILATION_CONTROL, VentilationControlDevice.class}, {DeviceType.A_OPENER_2_2, UnknownDevice.class}};
        for (Object[] kind : kinds) {
            AcsDevice device = AcsDevice.create(context, (DeviceType) kind[0]);
            assertSame(kind[1], device.getClass());
            assertSame(kind[0], device.getDeviceType());
        }
    }

    @Test
    public void decodedStatusFillsTheDeviceThatEncodesItBack() throws Exception {
        AcsDevice reader = AcsDevice.create(context, DeviceType.RFID_READER);
        JSONObject status = DeviceStateCodec.decodeStatus(
                Base64.encodeToString(new byte[]{0x12, 0x34, 0x56, 7, 1, 0, 1}, Base64.NO_WRAP), reader.getDeviceType());
        // As DeviceManager.applyDeviceJson applies the decoded keys.
        reader.setLedBrightness(status.getInt("ledbrightness"));
        reader.setSensorMode(status.getBoolean("issensormode"));
        assertTrue(reader.isSensorMode());

        byte[] frame = Base64.decode(DeviceStateCodec.encodeSettings(reader.getDeviceType(),
                "ledcolor", status.getString("ledcolor"), "ledbrightness", reader.getLedBrightness()), Base64.DEFAULT);
        assertArrayEquals(new byte[]{1, 0x12, 0x34, 0x56, 1, 7}, Arrays.copyOf(frame, 6));
    }

    @Test
    public void protocolDataIsParsedIntoTheEventLog() {
        AcsDevice keypad = AcsDevice.create(context, DeviceType.KEYPAD);
        ByteBuffer blob = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        blob.putInt(0).putInt(7).putInt(4259840).putInt(0);
        blob.putInt(60).putInt(0).putInt(99).putInt(0);
        keypad.setProtocolData0(Base64.encodeToString(blob.array(), Base64.NO_WRAP));

        String[] lines = keypad.getEventLog().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains(context.getString(2131821028) + " - Merkmal ID 7"));
        assertTrue(lines[1], lines[1].endsWith("Unbekannter lastFunctionCall"));

        // Kinds without a log parser keep the data as it came.
        AcsDevice lock = AcsDevice.create(context, DeviceType.GENIUS_2_2_A);
        lock.setProtocolData1("AAAA", new HashMap());
        assertEquals("AAAA", lock.getLogData());
    }
}
