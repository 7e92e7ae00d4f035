package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    @Test
    public void requestsCarryCommandParamsAndTheirOwnId() throws Exception {
        DeviceCommands.Request a = DeviceCommands.paramCommand("setDeviceParams", "name", "Kitchen", "slot", 2);
        DeviceCommands.Request b = DeviceCommands.simpleCommand("getDeviceInfo");

        assertEquals("setDeviceParams", a.payload.getString("command"));
        assertEquals("Kitchen", a.payload.getJSONObject("params").getString("name"));
        assertEquals(2, a.payload.getJSONObject("params").getInt("slot"));
        assertEquals(a.id, a.payload.getInt("id"));
        assertNotEquals(a.id, b.id);
        assertEquals(0, DeviceCommands.paramCommand("x").payload.getJSONObject("params").length());
    }

    @Test
    public void nestedAndWlanRequestsHaveTheDeviceShapes() throws Exception {
        JSONObject nested = DeviceCommands.removeExternalDevice("ABC").payload.getJSONObject("params");
        assertEquals("ABC", nested.getJSONObject("externaldevices").getJSONArray("removedevices").getString(0));

        JSONObject station = DeviceCommands.setStation("home", "secret", false, "192.0.2.5", "255.255.255.0", "192.0.2.1", "192.0.2.1")
                .payload.getJSONObject("params");
        assertEquals("station", station.getString("mode"));
        assertEquals("home", station.getJSONObject("station").getString("ssid"));
        assertEquals("off", DeviceCommands.disableWlan().payload.getJSONObject("params").getString("mode"));

        JSONObject login = DeviceCommands.login("admin", "pw").payload;
        assertEquals("login", login.getString("command"));
        assertEquals("admin", login.getString("user"));
        assertTrue(login.has("id"));
    }

    @Test
    public void warningKeysMapToCodes() {
        assertEquals(1, DeviceCommands.toWarningCode("REPLACE_AIRFILTER"));
        assertEquals(503012, DeviceCommands.toWarningCode("3:12"));
        assertEquals(0, DeviceCommands.toWarningCode("unknown"));
    }
}
