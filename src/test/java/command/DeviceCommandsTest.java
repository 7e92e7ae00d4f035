package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
        assertEquals("off", DeviceCommands.disableWlan().payload.getJSONObject("params").getString("mode"));
    }

    @Test
    public void warningKeysMapToCodes() {
        assertEquals(1, DeviceCommands.toWarningCode("REPLACE_AIRFILTER"));
        assertEquals(503012, DeviceCommands.toWarningCode("3:12"));
        assertEquals(0, DeviceCommands.toWarningCode("unknown"));
    }
}
