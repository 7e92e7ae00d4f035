package command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garreno.si_comfort.backend.DeviceType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateCodecTest {

    private static String b64(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void readerLedSettingsRoundTrip() throws Exception {
        JSONObject status = DeviceStateCodec.decodeStatus(b64(0x12, 0x34, 0x56, 7, 1, 0, 1), DeviceType.RFID_READER);
        assertEquals("123456", status.getString("ledcolor"));
        assertEquals(7, status.getInt("ledbrightness"));
        assertTrue(status.getBoolean("issensormode"));

        byte[] frame = Base64.decode(DeviceStateCodec.encodeSettings(DeviceType.RFID_READER,
                "ledcolor", status.getString("ledcolor"), "ledbrightness", status.getInt("ledbrightness")), Base64.DEFAULT);
        assertEquals(56, frame.length);
        assertArrayEquals(new byte[]{1, 0x12, 0x34, 0x56, 1, 7, (byte) 0xFF}, java.util.Arrays.copyOf(frame, 7));
    }

    @Test
    public void geniusStatusMapsStateAndOneBasedModes() throws Exception {
        JSONObject status = DeviceStateCodec.decodeStatus(
                b64(1, 2, 1, 5, 0, 1, 1, 3, 2, 0, 1, 0, 0, 1, 0), DeviceType.GENIUS_2_2_A);
        assertEquals("CLOSED", status.getString("state"));
        assertEquals(0, status.getInt("clamp7mode"));
        assertEquals(2, status.getInt("clamp1mode"));
        assertEquals(256, status.getInt("impulseduration"));
        assertEquals("RESET", DeviceStateCodec.decodeStatus(
                b64(1, 9, 1, 5, 0, 1, 1, 3, 2, 0, 1, 0, 0, 1, 0), DeviceType.GENIUS_2_2_A).getString("state"));
    }

    @Test
    public void driveClFrameLengthFollowsTheLastStatus() throws Exception {
        JSONObject longStatus = DeviceStateCodec.decodeStatus(b64(1, 3, 2, 0, 0, 0, 0, 0, 0, 0, 4, 1, 0, 1, 2, 1), DeviceType.DRIVE_CL);
        assertEquals(2, longStatus.getInt("window_type"));
        assertEquals(16, Base64.decode(DeviceStateCodec.encodeSettings(DeviceType.DRIVE_CL, "defaults", true), Base64.DEFAULT).length);

        DeviceStateCodec.decodeStatus(b64(1, 3, 2, 0, 0, 0, 0, 0, 0, 0, 4, 1, 0, 1, 1), DeviceType.DRIVE_CL);
        byte[] shortFrame = Base64.decode(DeviceStateCodec.encodeSettings(DeviceType.DRIVE_CL, "defaults", true), Base64.DEFAULT);
        assertEquals(15, shortFrame.length);
        assertEquals(1, shortFrame[14]);
    }
}
