/*
 * Copies device state from backend JSON objects into Device instances, and keeps a parent's window
 * and sensor lists in step with arrays of those objects. The apply methods are layered:
 * applyFullState and applyStatistics each call applyWindowFields, which calls applyStatus, which
 * calls applyNames. Each level sets only the fields whose keys are present and leaves every other
 * field as it was. updateWindowList and updateSensorList match array entries to existing children
 * by serial number, create the missing ones and drop the stale ones. They report through a shared
 * UpdateFlags whether any alerts were set.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;

import command.DeviceCommands;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies device state received as JSON to devices.
 */
abstract class DeviceJsonParser {
    /**
     * Collects change markers across every device handled in one update call. A flag set by one
     * entry stays true for the rest of that call, and the list updates copy the alert flag to the
     * parent at the end.
     */
    static final class UpdateFlags {
        boolean alertsUpdated = false;
        boolean warningsUpdated = false;
    }

    /**
     * Marks the device available and loaded on every call, even when data holds none of the status
     * keys. Names are applied first.
     */
    private static void applyStatus(JSONObject data, Device device, UpdateFlags result) throws JSONException {
        applyNames(data, device, result);

        if (data.has("battery")) {
            device.setBattery(data.getInt("battery"));
        }

        if (data.has("signalstrength")) {
            // The value arrives as a positive number and is stored negated, so 70 becomes -70.
            device.setSignalStrength(-data.getInt("signalstrength"));
        }

        if (data.has("alerts")) {
            JSONArray arr = data.getJSONArray("alerts");
            List<Date> alerts = new ArrayList<>(5);
            for (int i = 0; i < arr.length(); ++i) {
                // Entries are seconds since the epoch and Date takes milliseconds, so 90 becomes
                // 90000 ms.
                alerts.add(new Date(arr.getLong(i) * 1000));
            }
            // Set for an empty array too, which clears the alerts.
            result.alertsUpdated = true;

            device.setAlerts(alerts);
        }


        if (data.has("warnings")) {
            JSONArray arr = data.getJSONArray("warnings");
            // The old warning codes are cleared before the new ones are added, so the array
            // replaces them rather than extending them. An empty array leaves no warnings.
            device.getItems().clear();
            for (int i = 0; i < arr.length(); ++i) {
                device.getItems().add(DeviceCommands.toWarningCode(arr.getString(i)));
            }

            result.warningsUpdated = true;
        }

        device.setAvailable(true);
        device.setLoaded(true);
    }

    private static void applyNames(JSONObject data, Device device, UpdateFlags result) throws JSONException {
        if (data.has("name")) {
            device.setName(data.getString("name"));
        }

        // Read after name, so when both keys are present devicename wins.
        if (data.has("devicename")) {
            device.setName(data.getString("devicename"));
        }

        if (data.has("devicelocation")) {
            device.setPlace(data.getString("devicelocation"));
        }

        if (data.has("devicefloor")) {
            device.setFloor(data.getString("devicefloor"));
        }
    }

    private static void applyWindowFields(JSONObject data, Device device, UpdateFlags result) throws JSONException {
        applyStatus(data, device, result);

        if (data.has("windowtype")) {
            device.setWindowType(data.getInt("windowtype"));
        }

        if (data.has("alarmtype")) {
            device.setAlarmType(data.getInt("alarmtype"));
        }

        if (data.has("alarmsens")) {
            device.setAlarmSensitivity(data.getInt("alarmsens"));
        }

        if (data.has("handleorientation")) {
            device.setHandleOrientation(data.getInt("handleorientation"));
        }

        if (data.has("handlestate")) {
            // Text states map to integers: OPEN gives 1, CLOSED gives 2 and VENT gives 3. Any
            // other string stores 0 instead of throwing.
            int state = 0;
            String handle_state = data.getString("handlestate");

            switch (handle_state) {
                case "VENT":
                    state = 3;
                    break;
                case "OPEN":
                    state = 1;
                    break;
                case "CLOSED":
                    state = 2;
                    break;
                default:
                    break;
            }

            device.setHandleState(state);
        }

        if (data.has("sashstate")) {
            // Uses the same text-to-integer mapping as the handle state.
            int state = 0;
            String sash_state = data.getString("sashstate");

            switch (sash_state) {
                case "VENT":
                    state = 3;
                    break;
                case "OPEN":
                    state = 1;
                    break;
                case "CLOSED":
                    state = 2;
                    break;
                default:
                    break;
            }

            device.setSashState(state);
        }
    }

    /**
     * Adds lock, LED, color scheme and last-change time on top of the window fields. The change
     * time is also converted from seconds to milliseconds.
     */
    static void applyFullState(JSONObject data, Device device, UpdateFlags result) throws JSONException {
        applyWindowFields(data, device, result);

        if (data.has("last_state_change")) {
            device.setLastStateChange(new Date(data.getLong("last_state_change") * 1000));
        }

        if (data.has("locked")) {
            device.setLocked(data.getBoolean("locked"));
        }

        if (data.has("handle_led")) {
            device.setHandleLed(data.getBoolean("handle_led"));
        }

        if (data.has("colorscheme")) {
            device.setColorScheme(data.getInt("colorscheme"));
        }
    }

    /**
     * Each entry must carry serialnr, otherwise getString throws JSONException and the update
     * stops partway, with earlier entries already applied. A window whose serial matches is
     * updated in place, so existing references to it stay valid.
     */
    static void updateWindowList(Context context, JSONArray data, Device self, UpdateFlags result) throws JSONException {
        // Read once before the loop. When the list starts empty no lookup is done, so a serial
        // repeated in data adds one window for each occurrence.
        boolean empty = self.getWindows().isEmpty();
        List<String> serials = new ArrayList<>(data.length());

        for (int i = 0; i < data.length(); ++i) {
            final JSONObject object = data.getJSONObject(i);
            final String serial = object.getString("serialnr");
            Device windowDevice = null;
            boolean add = false;

            serials.add(serial);

            if (!empty) {
                for (Device d : self.getWindows()) {
                    if (d.getSerial().equals(serial)) {
                        windowDevice = d;
                        break;
                    }
                }
            }

            if (windowDevice == null) {
                // Create new window as device does not exist. It is reached through its parent.
                windowDevice = Device.create(context, -11, 1, self.getConnection());
                add = true;
            }

            windowDevice.setSerial(serial);
            // Serial and variant are set before the state is applied, for existing windows too.
            // Variant 1 marks a window here, while updateSensorList uses 0.
            windowDevice.setVariant(1);
            applyFullState(object, windowDevice, result);

            if (add) {
                self.getWindows().add(windowDevice);
            }
        }

        // Skipped when the list started empty, because then every window in it was just created
        // from data. Otherwise any window whose serial is absent from data is dropped, so an empty
        // data array removes all windows.
        if (!empty) {
            // Remove windows which does not exist in the serial collection.
            for (Iterator<Device> i = self.getWindows().iterator(); i.hasNext(); ) {
                Device other = i.next();

                if (!serials.contains(other.getSerial())) {
                    i.remove();
                }
            }
        }

        // Written even when false, so the parent's flag shows whether any entry in this result
        // object set alerts.
        self.setAlertsUpdated(result.alertsUpdated);
    }

    /**
     * Applies the window fields, then replaces the statistics with the statistic array. The
     * initial capacity of 9 does not limit the length, so any number of integers is kept.
     */
    static void applyStatistics(JSONObject windowData, Device window, UpdateFlags result) throws JSONException {
        applyWindowFields(windowData, window, result);

        // Apply windowStatistics
        if (windowData.has("statistic")) {
            JSONArray arr = windowData.getJSONArray("statistic");
            List<Integer> values = new ArrayList<>(9);

            for (int i = 0; i < arr.length(); ++i) {
                values.add(arr.getInt(i));
            }

            window.setStatistics(values);
        }
    }

    /**
     * Mirrors updateWindowList for the sensor list, with two differences: new children get variant
     * 0, and entries go through applyStatistics. As a result the lock, LED, color scheme and
     * last-change keys are not applied to sensors.
     */
    static void updateSensorList(Context context, JSONArray data, Device self, UpdateFlags result) throws JSONException {
        boolean empty = self.getSensors().isEmpty();
        List<String> serials = new ArrayList<>(data.length());

        for (int i = 0; i < data.length(); ++i) {
            final JSONObject object = data.getJSONObject(i);
            final String serial = object.getString("serialnr");
            Device windowDevice = null;
            boolean add = false;

            serials.add(serial);

            if (!empty) {
                for (Device d : self.getSensors()) {
                    if (d.getSerial().equals(serial)) {
                        windowDevice = d;
                        break;
                    }
                }
            }

            if (windowDevice == null) {
                // Create new sensor as device does not exist. It is reached through its parent.
                windowDevice = Device.create(context, -11, 0, self.getConnection());
                add = true;
            }

            windowDevice.setSerial(serial);
            windowDevice.setVariant(0);
            applyStatistics(object, windowDevice, result);

            if (add) {
                self.getSensors().add(windowDevice);
            }
        }

        if (!empty) {
            // Remove sensors which does not exist in the serial collection.
            for (Iterator<Device> i = self.getSensors().iterator(); i.hasNext(); ) {
                Device other = i.next();

                if (!serials.contains(other.getSerial())) {
                    i.remove();
                }
            }
        }

        self.setAlertsUpdated(result.alertsUpdated);
    }
}
