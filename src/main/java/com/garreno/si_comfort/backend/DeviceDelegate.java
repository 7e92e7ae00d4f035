package com.garreno.si_comfort.backend;

import android.content.Context;
import android.util.Pair;

import com.garreno.si_comfort.Application_SI;

import command.DeviceCommands;

import app.device.DeviceChain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Extends {@see DeviceManager} to delegate commands to the sensors of the controller.</p>
 * <p>The delegate serves as virtual device manager for the sensors attached to a controller.</p>
 */
public class DeviceDelegate extends DeviceManager implements DeviceManager.EventListener {

    private final DeviceChain device;
    private final DeviceManager parent;

    /**
     * Subscribes to the parent's events at construction. Call unregister() to detach.
     */
    public DeviceDelegate(Application_SI app, DeviceChain device, DeviceManager parent) {
        super(app);
        this.device = device;
        this.parent = parent;

        register();
    }

    /**
     * Build commands to set the control value handled by the specified device.
     *
     * @param device device the command is built for
     * @param input command as JSON object to set the value of the specified device
     * @return {@link Pair} where the flag for commands that could be mapped is the first and
     * the constructed command the second value.<br />
     * For commands which cannot be mapped the flag is false.
     * @throws JSONException if the input {@link JSONObject} cannot be mapped to the structure required
     * from a {@link DeviceCommands.Request}.
     */
    public static Pair buildCommand(Device device, JSONObject input) throws JSONException {
        // Example: "setDeviceParams" with params {"devicename":"A"} becomes
        // {"command":"setDeviceParams","params":{<type>:{"setdevice":{"name":"A","serialnr":<serial>}}}}.
        // The input's params object is modified in place.
        JSONObject json = new JSONObject();

        switch (input.getString("command")) {
            case "setDeviceParams": {
                json.put("command", "setDeviceParams");
                JSONObject params = input.getJSONObject("params");
                params.put("serialnr", device.getSerial());
                if (params.has("devicename")) {
                    params.put("name", params.get("devicename"));
                    params.remove("devicename");
                }
                json.put("params",
                        // Add device type for commands pushed to the server.
                        new JSONObject().put(DeviceCommands.deviceTypeName(device.getVariant()),
                                new JSONObject().put("setdevice", params)));
                break;
            }
            case "resetWindowAlerts":
                json.put("command", "setDeviceParams");
                json.put("params",
                        // Add device type for commands pushed to the server.
                        new JSONObject().put(DeviceCommands.deviceTypeName(device.getVariant()),
                                new JSONObject().put("resetalarms",
                                        new JSONObject().put("serialnr", device.getSerial()))));
                break;
            case "changeBattery":
            case "getPushSettings":
                json.put("command", input.getString("command"));
                json.put("params", new JSONObject().put("serialnr", device.getSerial()));
                break;
            case "setPushSettings":
                json.put("command", input.getString("command"));
                // Also modifies the caller's params object.
                json.put("params", input.getJSONObject("params").put("serialnr", device.getSerial()));
                break;
            case "stopCalibration":
            case "getDeviceParams":
                json.put("command", input.getString("command"));
                break;
            // Unknown commands are flagged false and carry only an empty object.
            default:
                return new Pair(false, json);
        }

        return new Pair(true, json);
    }

    /**
     * Send json to the controller as command for the specified device.
     *
     * @param target the device the command is meant for
     * @param input command json
     * @return result of the parent device manager, or 0 if the command cannot be mapped
     */
    @Override
    public int sendJson(Device target, JSONObject input) {
        // Commands for the controller itself bypass the mapping.
        if (device.equals(target)) {
            return parent.sendJson(target, input); // No need to use delegate for controller.
        }
        try {
            Pair pair = buildCommand(target, input);

            boolean success = (boolean) pair.first;
            JSONObject json = (JSONObject) pair.second;
            if (success) {
                // The mapped command is addressed to the controller, which forwards it to the
                // sensor.
                return parent.sendJson(device, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns 0 both for unmapped commands and for JSON errors.
        return 0;
    }

    @Override
    public void sendAcsCommand(String command, int type) {
        // No ACS support.
    }

    @Override
    public Device getDevice(Device device) {
        // Matches by serial and returns the child instance rather than the argument, or null if
        // the device is not a child. The controller schedule is reapplied on every lookup.
        for (Device d : (List<Device>) this.device.getChildDevices()) {
            if (d.getSerial().equals(device.getSerial())) {
                // Apply the schedule of the controller.
                d.setTimeOfDay(this.device.getSchedule().timeOfDayMode,
                        this.device.getSchedule().timeOfDayStart,
                        this.device.getSchedule().timeOfDayEnd);
                return d;
            }
        }

        return null;
    }

    public DeviceChain getDevice() {
        return device;
    }

    public DeviceManager getParent() {
        return parent;
    }

    @Override
    public List getDevices() {
        return device.getChildDevices();
    }

    @Override
    public void onEvent(Device device, String event, Object value) {
        // Only events raised for the controller are translated into sensor events.
        if (!this.device.equals(device)) {
            return; // Events not applied to a device mapped from the controller.
        }

        switch (event) {
            case "enocean":
                break;
            case "devicedetails": {
                if (device.getChildDevices() != null) {
                    for (Device sensor : (List<Device>) device.getChildDevices()) {
                        dispatch(sensor, event, value);
                    }
                }
                return;
            }
            // Re-dispatched to each sensor under the name "enocean".
            case "ext": { // Sensor details received.
                if (device.getChildDevices() != null) {
                    for (Device sensor : (List<Device>) device.getChildDevices()) {
                        dispatch(sensor, "enocean", value);
                    }
                }
                return;
            }
            case "lost":
            case "push_state": {
                // Raise event for every sensor attached to the controller.
                if (device.getChildDevices() != null) {
                    for (Device sensor : (List<Device>) device.getChildDevices()) {
                        dispatch(sensor, event, value);
                    }
                }
                return;
            }
            // Falls through: the controller gets "warn", then the final dispatch sends "warn" to
            // the Device in value, if any.
            case "warn":
                dispatch(device, event, value);
            case "push": // Sensor state pushed.
                if (!(value instanceof Device)) {
                    return;
                }
                break;
            case "calibration":
                dispatch(device, event, value);
                return;
            default:
                return;
        }

        // "enocean", "push" and "warn" end here, targeting the device carried in value with no
        // payload.
        dispatch((Device) value, event, null);
    }

    @Override
    public Context getContext() {
        // This delegate provides no context.
        return null;
    }

    @Override
    protected boolean pollDevice(Device device) {
        // Polling any sensor polls the controller instead.
        return parent.pollDevice(this.device);
    }

    @Override
    public void refreshDevice(Device device) {
        // NO REFRESH.
    }

    @Override
    public void setConnected(boolean connected) {
        // NO CHANGES FOR NETWORK STATE.
    }

    @Override
    public void startSync() {
        // DO NOT SYNC.
    }

    @Override
    public void stopSync() {
        // DO NOT SYNC.
    }

    public void unregister() {
        parent.removeEventListener(this);
    }

    public void register() {
        parent.addEventListener(this);
    }

    @Override
    public int sendRequest(Device device, String path, String data) {
        return parent.sendRequest(device, path, data);
    }

    @Override
    public boolean removeDevice(Device device) {
        // Removal is not handled by this device manager.
        return false;
    }

}
