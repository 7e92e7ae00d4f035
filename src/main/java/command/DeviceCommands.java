/*
 * Builds JSON command requests for a device and maps warning keys to integer codes. Every method
 * that returns a Request builds it through createRequest, which writes the next id from a shared
 * static counter into the payload and wraps both in a Request. paramCommand and nestedParamCommand
 * take alternating key/value varargs and put them under "params". The device, lock, Wi-Fi and
 * timer helpers build their payloads on top of these or directly. Most JSON errors are printed and
 * swallowed, leaving a null Request or an empty object.
 */
package command;

import android.util.Log;

import com.garreno.si_comfort.backend.BaseTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceCommands {
    /**
     * Shared by every request built in the process; starts at 1 and is advanced only by nextId.
     */
    private static int idCounter = 1;

    /**
     * Writes the id into the caller's own object, so the returned Request's payload is that same
     * object, now carrying "id" equal to the Request's id field.
     */
    public static Request createRequest(JSONObject command) {
        final int id = nextId();
        try { command.put("id", id); }
        catch (JSONException e) { e.printStackTrace(); }

        return new Request(id, command);
    }

    /**
     * Produces {"command": command, "id": n} with no params, or null if a JSON put fails.
     */
    public static Request simpleCommand(String command) {
        Request req = null;
        try { req = createRequest(new JSONObject().put("command", command)); }
        catch (JSONException e) { e.printStackTrace(); }
        return req;
    }

    /**
     * params must be an even count of alternating String keys and values. For example,
     * paramCommand("setDeviceParams", "x", 5) gives
     * {"command":"setDeviceParams","params":{"x":5},"id":n}.
     */
    public static Request paramCommand(String command, Object... params) {
        Request req = null;

        try {
            JSONObject commandStr = new JSONObject().put("command", command);

            JSONObject jParams = new JSONObject();
            for (int i = 0; i < params.length; i += 2)
                jParams.put((String) params[i], params[i + 1]);

            commandStr.put("params", jParams);
            req = createRequest(commandStr);
        }
        catch (JSONException e) { e.printStackTrace(); }

        return req;
    }

    /**
     * Like paramCommand but one level deeper: the pairs go into an object stored under firstKey,
     * giving params {firstKey: {k1: v1, ...}}.
     */
    public static Request nestedParamCommand(String command, String firstKey, Object... params) {
        Request req = null;

        try {
            JSONObject commandStr = new JSONObject().put("command", command);

            JSONObject jParams = new JSONObject();
            JSONObject jSubParams = new JSONObject();
            for (int i = 0; i < params.length; i += 2)
                jSubParams.put((String) params[i], params[i + 1]);

            jParams.put(firstKey, jSubParams);

            commandStr.put("params", jParams);
            req = createRequest(commandStr);
        }
        catch (JSONException e) { e.printStackTrace(); }

        return req;
    }

    /**
     * Falls back to an empty object rather than null, so the result can be nested without a null
     * check.
     */
    public static JSONObject timeOfDay(int hour, int minute) {
        try { return new JSONObject().put("hour", hour).put("minute", minute); }
        catch (JSONException e) { e.printStackTrace(); }

        return new JSONObject();
    }

    public static JSONObject timeOfDayWithSeconds(int hour, int minute, int second) {
        try { return new JSONObject().put("hour", hour).put("minute", minute).put("second", second); }
        catch (JSONException e) { e.printStackTrace(); }

        return new JSONObject();
    }

    /**
     * Uses the slot's type name as the nested key. For example, slot 2 gives params
     * {"securebutton": {"removedevices": [serial]}}.
     */
    public static Request removeDevice(int slot, String serial) {
        return nestedParamCommand("setDeviceParams", deviceTypeName(slot), "removedevices", new JSONArray().put(serial));
    }

    public static Request removeExternalDevice(String serial) {
        return nestedParamCommand("setDeviceParams", "externaldevices", "removedevices", new JSONArray().put(serial));
    }

    /**
     * Sends params {"externaldevices": {"setdevice": {"serialnr": serial, "password": password}}}.
     */
    public static Request addExternalDevice(String serial, String password) {
        JSONObject jsonPass = null;
        try { jsonPass = new JSONObject().put("serialnr", serial).put("password", password); }
        catch (JSONException e) { e.printStackTrace(); }

        return nestedParamCommand("setDeviceParams", "externaldevices", "setdevice", jsonPass);
    }

    /**
     * Any slot other than 1 or 2, including 0 and negatives, maps to "windowsensor".
     */
    public static String deviceTypeName(int slot) {
        switch (slot) {
            case 1:
                return "windowhandle";
            case 2:
                return "securebutton";
            default:
                return "windowsensor";
        }
    }

    public static Request keepAlive() {
        return simpleCommand("keepAlive");
    }


    /**
     * With a lock the value is nested under key "0" as {paramName: {"0": value}}; without one it
     * sits directly as {paramName: value}.
     */
    public static Request setDeviceParam(String paramName, Object value, boolean hasLock) {
        return hasLock ? nestedParamCommand("setDeviceParams", paramName, "0", value) : paramCommand("setDeviceParams", paramName, value);
    }
    /**
     * lock chooses which keys receive the value: 0 gives "0" and "1", 1 gives "0", and 2 gives
     * "1". When hasLock is false, lock is ignored. The throw is reached only when hasLock is true
     * and lock is outside 0–2.
     */
    public static Request setLockMode(String paramName, Object value, boolean hasLock, int lock) {
        if (hasLock) {
            if (lock == 0)
                return setLockBoth(paramName, value);
            if (lock == 1)
                return setDeviceParam(paramName, value, true);
            if (lock == 2)
                return setLockOne(paramName, value);
        }
        else
            return setDeviceParam(paramName, value, false);

        throw new IllegalArgumentException("lock has to be either 0 = both, 1 or 2.");
    }
    /**
     * Sets only key "1", giving {paramName: {"1": value}}.
     */
    public static Request setLockOne(String paramName, Object value) {
        // Lock mode = 2
        return nestedParamCommand("setDeviceParams", paramName, "1", value);
    }
    /**
     * Writes the same value under both "0" and "1".
     */
    public static Request setLockBoth(String paramName, Object value) {
        // Lock mode = 0
        return nestedParamCommand("setDeviceParams", paramName, "0", value, "1", value);
    }



    /**
     * The fields sit at the top level rather than under "params", and long_life is fixed to false.
     */
    public static Request login(String user, String password) {
        JSONObject payload = null;

        try {
            payload = new JSONObject()
                .put("command", "login")
                .put("user", user)
                .put("password", password)
                .put("long_life", false);
        } catch (JSONException e) { e.printStackTrace(); }

        return createRequest(payload);
    }


    /**
     * Nests the credentials under params.ap and sets mode to "ap".
     */
    public static Request setAccessPoint(String SSID, String psk) {
        JSONObject payload = null;

        try {
            payload = new JSONObject()
                .put("command", "setWlanSettings")
                .put("params", new JSONObject()
                    .put("mode", "ap")
                    .put("ap", new JSONObject()
                        .put("ssid", SSID)
                        .put("psk", psk)
                    )
                );
        } catch (JSONException e) { e.printStackTrace(); }

        return createRequest(payload);
    }

    /**
     * Sends every station field as given, including ip, subnetmask, gateway and dnsserver even
     * when dhcp is true.
     */
    public static Request setStation(String SSID, String psk, boolean dhcp, String ip, String subnetmask, String gateway, String dnsServer) {
        JSONObject payload = null;

        try {
            payload = new JSONObject()
                .put("command", "setWlanSettings")
                .put("params", new JSONObject()
                    .put("mode", "station")
                    .put("station", new JSONObject()
                        .put("ssid", SSID)
                        .put("psk", psk)
                        .put("dhcp_enabled", dhcp)
                        .put("ip", ip)
                        .put("subnetmask", subnetmask)
                        .put("gateway", gateway)
                        .put("dnsserver", dnsServer)
                    )
                );
        } catch (JSONException e) { e.printStackTrace(); }

        return createRequest(payload);
    }

    /**
     * Sends only mode "off", with no per-mode object.
     */
    public static Request disableWlan() {
        JSONObject payload = null;

        try {
            payload = new JSONObject()
                .put("command", "setWlanSettings")
                .put("params", new JSONObject()
                    .put("mode", "off")
                );
        } catch (JSONException e) { e.printStackTrace(); }

        return createRequest(payload);
    }


    /**
     * Duration, fan settings and button action are added only when the timer reports having them.
     * Enabled, power-on time and weekday are always included, and the whole payload goes under
     * params.timer.
     */
    public static Request setTimer(BaseTimer t) {
        Request req = null;

        try {
            JSONObject payload = new JSONObject();
            if (t.hasDuration())
                payload.put("duration", timeOfDay(t.getDurationHour(), t.getDurationMinute()));

            if (t.hasFan()) {
                // Fan modes outside 1–7 leave mode as the empty string, which is still sent as
                // fanmode.
                String mode = "";
                switch (t.getFanMode()) {
                    case 1: mode = "IN"; break;
                    case 2: mode = "OUT"; break;
                    case 3: mode = "IN_OUT"; break;
                    case 4: mode = "IN_OUT_WRG"; break;
                    case 5: mode = "AUTO"; break;
                    case 6: mode = "OFF"; break;
                    case 7: mode = "NORMAL"; break;
                }

                payload.put("fanmode", mode).put("fanpower", t.getFanPower());
            }

            if (t.hasButtonAction())
                payload.put("timer_action", t.getButtonAction());

            // A negative id puts null, which org.json's put treats as removing the key, so a timer
            // with id -1 or below goes out without timer_id.
            payload
                .put("timer_id", t.getId() > -1 ? t.getId() : null)
                .put("enabled", t.isEnabled())
                .put("poweron_time", timeOfDay(t.getPoweronHour(), t.getPoweronMinute()))
                .put("poweron_weekday", t.getPoweronWeekday());

            req = createRequest(new JSONObject()
                .put("command", "setDeviceParams")
                .put("params", new JSONObject().put("timer", payload))
            );
        }
        catch (JSONException e) { e.printStackTrace(); }

        return req;
    }

    // Wraps around at Integer.MAX_VALUE and never hands out 0
    private static int nextId() {
        int curId = idCounter;
        idCounter++;
        // After handing out MAX_VALUE the counter continues from MIN_VALUE, so later ids are
        // negative until the counter climbs back past 0.
        if (curId == Integer.MAX_VALUE)
            idCounter = Integer.MIN_VALUE;

        // When curId is 0 the counter has already moved on to 1, and that 1 is returned instead.
        return curId != 0 ? curId : idCounter;
    }

    /**
     * Known names map to 1–20. A "device:warning" key of digits maps to 500000 + device*1000 +
     * warning; for example, "3:7" gives 500000 + 3000 + 7 = 503007. Anything else yields 0.
     */
    public static int toWarningCode(String mkey) {
        switch (mkey) {
            case "REPLACE_AIRFILTER":           return 1;
            case "FROST_PROTECTION":            return 2;
            case "ENGINE_OVERHEATING":          return 3;
            case "TEST_LIGHT_CURTAIN":          return 4;
            case "WAIT_LIGHT_CURTAIN":          return 5;
            case "GENERAL_MHS_ERROR":           return 6;
            case "REFERENCE_RUN_NEEDED":        return 7;
            case "CLOSE_FAILED":                return 8;
            case "EXTERNAL_DEVICE_ERROR":       return 9;
            case "LID_OPEN":                    return 10;
            case "SENSOR_WARMUP":               return 11;
            case "HARDWARE_BLOCKED":            return 12;
            case "CLOSING_FAILURE":             return 13;
            case "UNDEFINED_STATE":             return 14;
            case "MAGNET_FAILURE":              return 15;
            case "SENSOR_INACTIVE":             return 16;
            case "MOTION_SENSOR_ERROR":         return 17;
            case "ACCEL_SENSOR_ERROR":          return 18;
            case "MAGNETIC_SENSOR_ERROR":       return 19;
            case "SYSTEM_ERROR":                return 20;

            default:
                // matches requires the whole string to be two digit runs around a single colon, so
                // the split always yields exactly two parts.
                if (mkey.matches("\\d+:\\d+")) {
                    String[] s_msg = mkey.split(":");
                    int device = Integer.parseInt(s_msg[0]),
                        warning = Integer.parseInt(s_msg[1]),
                        code = 500000 + (device * 1000) + warning;

                    Log.v("SASH100", "msgkey: " + mkey + ", deviceid: " + device + ", warningid: " + warning + ", int: " + code);
                    return code;
                }
        }

        return 0;
    }

    /**
     * Holds the id together with the payload that already contains it. The constructor is
     * protected, so in this file instances come only from createRequest.
     */
    public static class Request {
        public int id;
        public JSONObject payload;

        protected Request(int id, JSONObject payload) {
            this.id = id;
            this.payload = payload;
        }
    }

}
