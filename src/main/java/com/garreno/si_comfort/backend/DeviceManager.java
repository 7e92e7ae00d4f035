/*
 * Keeps the app's list of devices and turns each JSON message from a device into updates on its
 * Device object plus named events for the screens. Subclasses supply the transport through the
 * abstract send, poll and sync methods; this class adds sendCommand on top of sendJson, polling of
 * each device every seven seconds on a single-thread scheduler, and main-thread request helpers
 * that drop repeat calls within one second. applyDeviceJson checks for each known key in turn and
 * writes any it finds to the device, its ACS sub-devices, users, codes or push-event store, then
 * calls dispatch with an event name. dispatch queues events while no event listener is registered,
 * and addEventListener replays that queue. Change listeners hear of every add, removal and
 * replacement while their list is locked.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.PasswordRules;

import command.DeviceCommands;
import command.DeviceStateCodec;
import app.device.ListHistoryDevice;
import keyless.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener list is guarded its own way: change listeners by synchronizing on the list, event
 * listeners by a copy-on-write list, and update listeners, devices and polling devices by nothing
 * at all. A subclass that touches these lists from several threads must keep to the same scheme.
 */
public abstract class DeviceManager {

    /**
     * Callbacks run on the thread that called addDevice, removeDevice or replaceDevice, while that
     * thread holds the changeListeners lock. Another thread calling addChangeListener or
     * removeChangeListener during a callback waits until the callback returns.
     */
    public interface DeviceChangeListener {
        void onDeviceRemoved(Device device);
        void onDeviceAdded(Device device);
        void onDeviceReplaced(Device device);
    }

    /**
     * getContext is called only by the alarm_notification branch of applyDeviceJson, which uses
     * the first listener that returns a non-null context to show the notification.
     */
    public interface EventListener {
        void onEvent(Device device, String eventName, Object object);

        Context getContext();
    }

    /**
     * Listeners are only stored here; subclasses reach them through getUpdateListeners.
     */
    public interface UpdateListener {
        void onUpdate( Device device, String name, int value );
    }

    /**
     * Event queued while no event listener is registered; it is replayed when the next
     * event listener is added.
     */
    private static class PendingEvent {
        private Device device;
        private String name;
        /**
         * This holds the same object later passed to onEvent. A mutable payload such as a
         * PushEvents store, a Device or a JSONObject is therefore replayed in whatever state it is
         * in at replay time, not the state it had when queued.
         */
        private Object value;

        private PendingEvent(Device device, String name, Object value) {
            this.device = device;
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Also serves as the Context returned by getContext, for factories such as Device.create and
     * for PrefsStore.
     */
    private final Application_SI app;
    /**
     * Has a single thread, so the poll tasks of all devices run one after another, and a slow
     * pollDevice call holds back the next poll of every other device.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Membership is tested with equals through contains and indexOf. This is how replaceDevice
     * finds the stored entry that equals a freshly built device.
     */
    private final List devices;
    private final List deviceSnapshots;
    /**
     * Holds devices whose fixed-rate poll task is running; startPolling checks it so that no
     * device is scheduled twice.
     */
    private List pollingDevices;
    private final List changeListeners;
    private List updateListeners;
    /**
     * A CopyOnWriteArrayList, so every iteration sees the listeners present when it began, and
     * screens may add or remove listeners on other threads without a
     * ConcurrentModificationException.
     */
    private List eventListeners;
    /**
     * Filled by dispatch only while no event listener is registered, and emptied by the next
     * addEventListener once it has replayed the events in their original order.
     */
    private List pendingEvents;

    /**
     * Maps an ACS sub-device id to the value sendJson returned for that id's getAcsDeviceDetails
     * request. An entry is dropped when its id leaves the acsdevices list.
     */
    protected HashMap acsDetails;

    /**
     * Per-device flag for scheduleStateRequest. While the flag is true, further state requests for
     * that device are dropped; a main-thread task resets it one second after it was set.
     */
    private HashMap refreshPending;
    /**
     * Per-device flag for scheduleParamsRequest, used the same way as refreshPending but for
     * parameter requests.
     */
    private HashMap statePending;

    public abstract int sendRequest(Device device, String command, String parameter);
    public abstract void startSync();
    public abstract void stopSync();

    public abstract void refreshDevice( Device device );
    public abstract void setConnected( boolean connected );

    /**
     * Runs on the scheduler thread every seven seconds for each device passed to startPolling; the
     * boolean result is not read here.
     */
    protected abstract boolean pollDevice(Device device);
    /**
     * Its int result is handed back by sendCommand and stored in acsDetails for each details
     * request.
     */
    public abstract int sendJson(Device device, JSONObject json);
    public abstract void sendAcsCommand(String json, int deviceid);

    public DeviceManager(Application_SI application) {
        app = application;

        // Executors.newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which is what
        // makes this cast succeed; getScheduler hands the same pool to subclasses.
        scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);

        devices = new ArrayList();
        deviceSnapshots = new ArrayList<>();
        pollingDevices = new ArrayList();
        changeListeners = new ArrayList();
        eventListeners = new CopyOnWriteArrayList();
        // Small initial capacity; the list only grows while no event listener is registered.
        pendingEvents = new ArrayList(2);
        updateListeners = new ArrayList();

        acsDetails = new HashMap();
        refreshPending = new HashMap();
        statePending = new HashMap();
    }

    /**
     * With no event listener registered, the event is queued in pendingEvents and replayed by the
     * next addEventListener. Otherwise it goes synchronously to every listener on the calling
     * thread, over the listeners registered when it starts: screens may add and remove listeners
     * meanwhile, on any thread.
     */
    protected void dispatch(Device device, String eventName, Object obj) {
        // When the list is empty, the event becomes a PendingEvent and nothing is delivered now.
        // The same payload reference is kept for the later replay.
        if (getEventListeners() == null || getEventListeners().isEmpty())
            pendingEvents.add(new PendingEvent(device, eventName, obj));
        else {
            List listeners = getEventListeners();
            // This iterator walks a snapshot of the copy-on-write list, so a listener that removes
            // itself inside onEvent still lets the rest of the loop run.
            Iterator iterator = listeners.iterator();
            while(iterator.hasNext()) {
                DeviceManager.EventListener listener = (EventListener) iterator.next();
                ((EventListener) listener).onEvent(device, eventName, obj);
            }
        }
    }

    public void addChangeListener(DeviceChangeListener changeListener) {
        synchronized (changeListeners) {
            // Duplicates are detected with equals, so registering the same listener twice still
            // gives one callback per change.
            if (!changeListeners.contains(changeListener))
                changeListeners.add(changeListener);
        }
    }

    public void addUpdateListener(UpdateListener listener ) {
        // Unlike change listeners, this list is not locked, so calls are expected from one thread.
        if (!updateListeners.contains(listener))
            updateListeners.add(listener);
    }

    public void addEventListener( EventListener eventListener ) {
        // Pending events are replayed only when this listener is new. The listener is added first,
        // so dispatch sees a non-empty list and delivers each replayed event to it and to any
        // other registered listener instead of queuing it again. The queue is cleared after the
        // loop.
        if (!eventListeners.contains(eventListener)) {
            eventListeners.add(eventListener);
            if (!pendingEvents.isEmpty()){
                for (Object o : pendingEvents){
                    PendingEvent event = (PendingEvent) o;
                    dispatch(event.device, event.name, event.value);
                }
                pendingEvents.clear();
            }
        }
    }

    /**
     * The session is closed and the poll task cancelled even when the device is not in the list.
     * cancel(false) lets a poll already in progress finish. Change listeners are told only when an
     * entry was actually removed, and the result reports that.
     */
    public boolean removeDevice(final Device device) {
        if (device.getSession() != null)
            device.getSession().close();

        if (pollingDevices.contains(device))
            pollingDevices.remove(device);

        if (device.getPollTask() != null) {
            device.getPollTask().cancel(false);
        }

        boolean removed = devices.remove(device);
        if (removed) {
            synchronized (changeListeners) {
                for (DeviceChangeListener changeListener : (List<DeviceChangeListener>) changeListeners)
                    changeListener.onDeviceRemoved(device);
            }
        }
        return removed;
    }

    /**
     * Posted on the main looper one second after the flag was set, so only one params request per
     * device can start in any one-second window.
     */
    private void clearStatePending(Device device) {
        statePending.put(device, false);
    }

    private void clearRefreshPending(Device device) {
        refreshPending.put(device, false);
    }

    /**
     * Sends {"command":"getDeviceParams"} through sendCommand and ignores the result.
     */
    private void requestParams(Device device) {
        sendCommand(device, "getDeviceParams");
    }

    private void requestState(Device device) {
        sendCommand(device, "getDeviceState");
    }

    /**
     * Example: calls at 0, 300 and 1200 ms. The first sets the flag, sends the request at 100 ms
     * and clears the flag at 1000 ms. The call at 300 ms finds the flag set and is dropped. The
     * call at 1200 ms starts a new cycle with its request at 1300 ms. The flag lives in
     * statePending.
     */
    public void scheduleParamsRequest(final Device device) {
        Object pending = statePending.get(device);
        if (pending == null || !((Boolean)pending)) {
            statePending.put(device, true);
            // Each call makes new Handlers on the main looper, so both the request and the flag
            // reset run on the main thread whatever thread called this.
            new Handler(Looper.getMainLooper()).postDelayed(() -> requestParams(device), 100);
            new Handler(Looper.getMainLooper()).postDelayed(() -> clearStatePending(device), 1000);
        }
    }

    /**
     * Same one-second suppression as scheduleParamsRequest, using refreshPending, but the request
     * is posted without delay and so runs on the main thread's next turn.
     */
    public void scheduleStateRequest(final Device device) {
        Object pending = refreshPending.get(device);
        if (pending == null || !((Boolean)pending)) {
            refreshPending.put(device, true);
            new Handler(Looper.getMainLooper()).post(() -> requestState(device));
            new Handler(Looper.getMainLooper()).postDelayed(() -> clearRefreshPending(device), 1000);
        }
    }

    public void startPolling(Device device) {
        if (pollingDevices.contains(device))
            return;
        // The first poll runs at once (delay 0), then every seven seconds at a fixed rate. The
        // returned future is kept on the device so that removeDevice and replaceDevice can cancel
        // it. If pollDevice throws, the executor runs this task no more, yet the device stays in
        // pollingDevices and startPolling will not schedule it again.
        device.setPollTask(scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                pollDevice(device);
            }
        }, 0L, 7L, TimeUnit.SECONDS));
        pollingDevices.add(device);
    }

    public void removeChangeListener(DeviceChangeListener changeListener) {
        synchronized (changeListeners) {
            changeListeners.remove(changeListener);
        }
    }

    public void removeUpdateListener(UpdateListener updateListener) {
        updateListeners.remove( updateListener );
    }

    public void removeEventListener(EventListener eventListener) {
        this.eventListeners.remove(eventListener);
    }

    public boolean replaceDevice(Device device) {
        // Without overwrite, a stored device that has an open session and equal connection info is
        // kept as it is.
        return this.replaceDevice(device, false);
    }

    /**
     * Finds the stored entry equal to device. It returns false when no such entry exists, or when
     * overwrite is false and the stored entry has a session and an equal ConnectionInfo. Otherwise
     * the new object takes the old one's index and change listeners get onDeviceReplaced with the
     * new object, and the method returns true.
     */
    public boolean replaceDevice(Device device, boolean overwrite) {
        int index = devices.indexOf(device);
        if (index >= 0) {
            Device oldDevice = (Device) devices.get(index);
            Device.ConnectionInfo options = oldDevice.getConnection();
            boolean replace = true;
            // Example: overwrite false, the old device has a live session and its connection
            // equals the new one, so replace becomes false, the list and listeners are untouched,
            // and the method returns false.
            if (!overwrite && oldDevice.getSession() != null && options.equals(device.getConnection())) {
                replace = false;
            }

            if (replace) {
                devices.set(index, device);
                // The old poll task is stopped only when the new connection is not secure.
                // Otherwise the old task keeps polling the old object, and pollingDevices still
                // holds that object; because the new device equals it, startPolling(newDevice)
                // returns early.
                if (!device.getConnection().secure && pollingDevices.contains(oldDevice) && oldDevice.getPollTask() != null) {
                    pollingDevices.remove(oldDevice);
                    oldDevice.getPollTask().cancel(false);
                }

                synchronized (changeListeners) {
                    Iterator listenerIterator = changeListeners.iterator();

                    while(listenerIterator.hasNext()) {
                        DeviceChangeListener listener = (DeviceChangeListener)listenerIterator.next();
                        listener.onDeviceReplaced(device);
                    }
                    return replace;
                }
            }
            else return false;
        } else {
            return false;
        }
    }

    public boolean addDevice(Device device) {
        // A device equal to one already stored is rejected without any callback.
        if (devices.contains(device))
            return false;
        devices.add(device);

        synchronized (changeListeners) {
            for (DeviceChangeListener changeListener : (List<DeviceChangeListener>) changeListeners )
                changeListener.onDeviceAdded(device);
        }
        return true;
    }

    public void clearDevices() {
        // Only empties the list: no change-listener callbacks, and sessions and poll tasks of the
        // removed devices keep running.
        devices.clear();
    }

    /**
     * Empties the device list so that the next startSync/stopSync lists every device again and
     * change listeners hear of each one.
     */
    public void refresh() {
        clearDevices();
    }

    /**
     * Sends an action to specified device
     * @param device The device to send the action to
     * @param action The action to be sent
     * @return the result of {@link #sendJson}, or -1 if the command could not be built
     */
    public int sendCommand(Device device, String action) {
        int result = -1;
        try {
            // The payload is exactly {"command": action}; extra fields have to go through sendJson
            // directly.
            JSONObject obj = new JSONObject().put("command", action);
            result = sendJson(device, obj);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param host Host to match for devices without E2E data
     * @param deviceE2E E2E data to match for devices that have it
     * @return A device that matches, or NULL
     */
    public Device findDevice(String host, NativeSI.DeviceE2E deviceE2E) {
        // Returns the first match in list order. A device without E2E data matches only when its
        // host equals the host argument, and a null host never matches. A device with E2E data
        // matches only when the argument is non-null and equal, and its host is then ignored.
        // Example: passing a null E2E can only find devices that have no E2E data.
        for (Device device : (List<Device>) devices) {
            if ((device.getDeviceE2E() == null &&
                    device.getConnection().host != null &&
                    device.getConnection().host.equals(host)) ||
                (device.getDeviceE2E() != null &&
                        deviceE2E != null && device.getDeviceE2E().equals(deviceE2E))) {
                return device;
            }
        }
        return null;
    }

    public Application_SI getApp() {
        return this.app;
    }

    public Context getContext() {
        // The application object itself is the Context handed to factories and preferences.
        return this.getApp();
    }

    public Device getDevice(Device device) {
        // Returns the stored instance equal to the argument, which may be a different object from
        // the one passed in, or null if none is stored.
        int index = devices.indexOf(device);
        return index > -1 ? (Device)devices.get(index) : null;
    }

    public List getDevices() {
        // Returns the live list, so callers see later changes and can change it without the
        // listeners hearing of it.
        return devices;
    }

    public List getDeviceSnapshots() {
        return deviceSnapshots;
    }

    protected ScheduledThreadPoolExecutor getScheduler() {
        return scheduler;
    }

    protected List getUpdateListeners() {
        return updateListeners;
    }

    public List getPollingDevices() {
        return pollingDevices;
    }

    protected List getEventListeners() {
        return eventListeners;
    }

    /**
     * Each known key is applied when present, in the fixed order below. A key read later
     * overwrites an earlier one that sets the same field; for example systemname overrides
     * devicename, and fanpower overrides fanlevel. The events acs_system_settings and
     * devicedetails go out on every call, whatever keys arrive. A missing required nested field
     * throws JSONException and stops the method, so the fields applied before it stay applied. The
     * multicast flag is used only for list_timers.
     */
    public void applyDeviceJson(final Device device, final JSONObject json, boolean multicast) throws JSONException {
        // Each entry must carry deviceid, devicetype, devicename, devicedisabled, devicebusmaster
        // and devicecommaster. A missing one throws JSONException and abandons the rest of the
        // list, including the removal of stale ids below.
        if (json.has("acsdevices")) {
            Set<Integer> foundDevices = new HashSet<>();
            JSONArray acsDevices = json.getJSONArray("acsdevices");

            for (int j = 0; j < acsDevices.length(); j++) {
                JSONObject acs = acsDevices.getJSONObject(j);

                int acsDeviceId = acs.getInt("deviceid");
                foundDevices.add(acsDeviceId);

                String acsDeviceType = acs.getString("devicetype");
                String acsDeviceName = acs.getString("devicename");
                boolean acsDeviceDisabled = acs.getBoolean("devicedisabled");

                boolean acsDeviceBusMaster = acs.getBoolean("devicebusmaster");
                boolean acsDeviceCommaster = acs.getBoolean("devicecommaster");

                // A new id gets a sub-device built for its type and a getAcsDeviceDetails request,
                // so its full details arrive later under acsdevicedetails. A known id only has its
                // name and flags refreshed: its type is not rebuilt and no new details request is
                // sent.
                if (!device.getAcsDevices().containsKey(acsDeviceId)) {
                    AcsDevice acsDevice = AcsDevice.create(getContext(), DeviceType.fromCode(acsDeviceType));
                    acsDevice.setId(acsDeviceId);
                    acsDevice.setName(acsDeviceName);
                    // A negative id marks the sub-device as virtual. This branch only ever sets
                    // the flag; the acsdevicedetails branch sets it from the id's sign either way.
                    if (acsDeviceId < 0)
                        acsDevice.setVirtual(true);
                    acsDevice.setDisabled(acsDeviceDisabled);
                    acsDevice.setBusMaster(acsDeviceBusMaster);
                    acsDevice.setComMaster(acsDeviceCommaster);
                    // The parent's bus and com master ids change only when a flag is true, so a
                    // later entry with the flag overrides an earlier one, and false never clears
                    // them.
                    if (acsDeviceBusMaster)
                        device.setBusMaster(acsDeviceId);
                    if (acsDeviceCommaster)
                        device.setComMaster(acsDeviceId);

                    device.addSubDevice(acsDevice);

                    JSONObject acsDeviceDetails = DeviceCommands.paramCommand("getAcsDeviceDetails", "deviceid", acsDeviceId).payload;
                    acsDetails.put(acsDeviceId, sendJson(device, acsDeviceDetails));
                }
                else {
                    AcsDevice acsDevice = device.getSubDevice(acsDeviceId);
                    acsDevice.setName(acsDeviceName);
                    if (acsDeviceId < 0)
                        acsDevice.setVirtual(true);
                    acsDevice.setDisabled(acsDeviceDisabled);
                    acsDevice.setBusMaster(acsDeviceBusMaster);
                    acsDevice.setComMaster(acsDeviceCommaster);

                    if (acsDeviceBusMaster)
                        device.setBusMaster(acsDeviceId);
                    if (acsDeviceCommaster)
                        device.setComMaster(acsDeviceId);
                }

                // Two events are sent per entry. For example, a list of three sub-devices produces
                // three acs_got_device_ids events, each carrying its id, and three warn events.
                dispatch(device, "acs_got_device_ids", acsDeviceId);
                dispatch(device, "warn", 0);
            }

            // The stale set is the device's ids minus those in the response. Example: the device
            // holds {1, 2, 5} and the response lists {1, 5, 7}. After the loop the device holds
            // {1, 2, 5, 7}; id 2 is stale, so it is removed from both the device and acsDetails.
            Set<Integer> inDeviceButNotInResponse = new HashSet<>(device.getAcsDevices().keySet());
            inDeviceButNotInResponse.removeAll(foundDevices);

            // Remove devices no longer in the response.
            for (int removedId :  inDeviceButNotInResponse) {
                device.removeSubDevice(removedId);
                acsDetails.remove(removedId);
            }
        }

        if (json.has("protocoldata")) {
            Integer acsDeviceId = null;
            String acsProtocolData = "";
            Integer acsProtocolType = null;

            if (json.has("deviceid"))
                acsDeviceId = json.getInt("deviceid");
            if (json.has("protocoldata"))
                acsProtocolData = json.getString("protocoldata");
            if (json.has("protocoltype"))
                acsProtocolType = json.getInt("protocoltype");

            // protocoltype picks the setter, and type 1 also receives the device's user map. Any
            // other type throws IllegalStateException rather than JSONException, so a caller that
            // catches only JSONException lets it through.
            switch (acsProtocolType) {
                case 0:
                    device.getSubDevice(acsDeviceId).setProtocolData0(acsProtocolData);
                    break;
                case 1:
                    device.getSubDevice(acsDeviceId).setProtocolData1(acsProtocolData, device.getUsers());
                    break;
                case 2:
                    device.getSubDevice(acsDeviceId).setProtocolData2(acsProtocolData);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + json.getInt("protocoltype"));
            }

            dispatch(device, "acs_protcol", 0);
        }

        if (json.has("acsdevicedetails")) {
            JSONObject acsDeviceDetails = json.getJSONObject("acsdevicedetails");

            Integer deviceid = null;
            if (acsDeviceDetails.has("deviceid"))
                deviceid = acsDeviceDetails.getInt("deviceid");

            // The sub-device is looked up by deviceid, so its details can be applied only after
            // the acsdevices list has created it.
            AcsDevice acsDevice = device.getSubDevice(deviceid);
            acsDevice.setVirtual(acsDevice.getId() < 0);

            if (acsDeviceDetails.has("devicename"))
                acsDevice.setName(acsDeviceDetails.getString("devicename"));
            if (acsDeviceDetails.has("hardwareversion"))
                acsDevice.setHardwareVersion(acsDeviceDetails.getString("hardwareversion"));

            if (acsDeviceDetails.has("softwareversion")) {
                String softwareVersion = acsDeviceDetails.getString("softwareversion");
                String[] versions = new String[]{"n/a", "n/a"};
                // Only two groups of exactly eight hex digits joined by a dot are split. Example:
                // "0001000A.00000003" gives version "0001000A" and revision "00000003", while
                // "1.2" leaves both as "n/a".
                if (softwareVersion.matches("[0-9a-fA-F]{8}\\.[0-9a-fA-F]{8}"))
                    versions = softwareVersion.split("\\.");

                acsDevice.setSoftwareVersion(versions[0]);
                acsDevice.setSoftwareRevision(versions[1]);
            }

            if (acsDeviceDetails.has("serialnr"))
                acsDevice.setSerialNumber(acsDeviceDetails.getString("serialnr"));
            if (acsDeviceDetails.has("isdisabled"))
                acsDevice.setDisabled(acsDeviceDetails.getBoolean("isdisabled"));

            if (acsDeviceDetails.has("devicespecific")) {
                // Merge the decoded device-specific fields into the details object
                JSONObject decoded = DeviceStateCodec.decodeStatus(acsDeviceDetails.getString("devicespecific"), acsDevice.getDeviceType());
                // Decoded keys overwrite same-named keys in the details object, so any decoded
                // values are the ones the field lookups below read. This merge has to stay ahead
                // of those lookups.
                Iterator<String> keys = decoded.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    acsDeviceDetails.put( key, decoded.get(key));
                }
            }

            if (acsDeviceDetails.has("clamp1mode"))
                acsDevice.setClamp1Mode(acsDeviceDetails.getInt("clamp1mode"));
            if (acsDeviceDetails.has("clamp4"))
                acsDevice.setClamp4(acsDeviceDetails.getBoolean("clamp4"));
            if (acsDeviceDetails.has("clamp7level"))
                acsDevice.setClamp7Level(acsDeviceDetails.getBoolean("clamp7level"));
            if (acsDeviceDetails.has("clamp7mode"))
                acsDevice.setClamp7Mode(acsDeviceDetails.getInt("clamp7mode"));

            if (acsDeviceDetails.has("togglefunct"))
                acsDevice.setToggleFunction(acsDeviceDetails.getInt("togglefunct"));
            if (acsDeviceDetails.has("volume"))
                acsDevice.setVolume(acsDeviceDetails.getInt("volume"));
            if (acsDeviceDetails.has("silentmode"))
                acsDevice.setSilentMode(acsDeviceDetails.getInt("silentmode"));
            if (acsDeviceDetails.has("analogios"))
                acsDevice.setAnalogIos(acsDeviceDetails.getBoolean("analogios"));
            if (acsDeviceDetails.has("errorstatus"))
                acsDevice.setErrorStatus(acsDeviceDetails.getInt("errorstatus"));
            if (acsDeviceDetails.has("testmode"))
                acsDevice.setTestMode(acsDeviceDetails.getBoolean("testmode"));

            if (acsDeviceDetails.has("relay1mode"))
                acsDevice.setRelay1Mode(acsDeviceDetails.getInt("relay1mode"));
            if (acsDeviceDetails.has("relay2mode"))
                acsDevice.setRelay2Mode(acsDeviceDetails.getInt("relay2mode"));
            if (acsDeviceDetails.has("relay3mode"))
                acsDevice.setRelay3Mode(acsDeviceDetails.getInt("relay3mode"));
            if (acsDeviceDetails.has("relay1state"))
                acsDevice.setRelay1State(acsDeviceDetails.getInt("relay1state"));
            if (acsDeviceDetails.has("relay2state"))
                acsDevice.setRelay2State(acsDeviceDetails.getInt("relay2state"));
            if (acsDeviceDetails.has("relay3state"))
                acsDevice.setRelay3State(acsDeviceDetails.getInt("relay3state"));

            if (acsDeviceDetails.has("activehigh"))
                acsDevice.setActiveHigh(acsDeviceDetails.getBoolean("activehigh"));

            if (acsDeviceDetails.has("input1mode"))
                acsDevice.setInput1Mode(acsDeviceDetails.getInt("input1mode"));
            if (acsDeviceDetails.has("input2mode"))
                acsDevice.setInput2Mode(acsDeviceDetails.getInt("input2mode"));
            if (acsDeviceDetails.has("input1state"))
                acsDevice.setInput1State(acsDeviceDetails.getInt("input1state"));
            if (acsDeviceDetails.has("input2state"))
                acsDevice.setInput2State(acsDeviceDetails.getInt("input2state"));

            if (acsDeviceDetails.has("ledcolor"))
                acsDevice.setLedColor(acsDeviceDetails.getString("ledcolor"));
            if (acsDeviceDetails.has("ledbrightness"))
                acsDevice.setLedBrightness(acsDeviceDetails.getInt("ledbrightness"));
            if (acsDeviceDetails.has("issoundon"))
                acsDevice.setSoundOn(acsDeviceDetails.getBoolean("issoundon"));
            if (acsDeviceDetails.has("issensormode"))
                acsDevice.setSensorMode(acsDeviceDetails.getBoolean("issensormode"));
            if (acsDeviceDetails.has("isbeepontouch"))
                acsDevice.setBeepOnTouch(acsDeviceDetails.getInt("isbeepontouch"));

            if (acsDeviceDetails.has("ds_signal_sounds"))
                acsDevice.setSignalSounds(acsDeviceDetails.getInt("ds_signal_sounds"));
            if (acsDeviceDetails.has("ds_auto_lock"))
                acsDevice.setAutoLock(acsDeviceDetails.getBoolean("ds_auto_lock"));
            if (acsDeviceDetails.has("ds_speed"))
                acsDevice.setSpeed(acsDeviceDetails.getInt("ds_speed"));
            if (acsDeviceDetails.has("ds_tilt_func"))
                acsDevice.setTiltFunc(acsDeviceDetails.getInt("ds_tilt_func"));
            // This sub-device field is stored on the parent device. A top-level window_type key
            // later in this method sets the same field again.
            if (acsDeviceDetails.has("window_type"))
                device.setWindowType(acsDeviceDetails.getInt("window_type"));
            if (acsDeviceDetails.has("ds_ledtimeout"))
                acsDevice.setLedTimeout(acsDeviceDetails.getInt("ds_ledtimeout"));
            if (acsDeviceDetails.has("ds_lock_control_panel"))
                acsDevice.setLockControlPanel(acsDeviceDetails.getBoolean("ds_lock_control_panel"));

            if (acsDeviceDetails.has("bathcontroloverruntime"))
                acsDevice.setBathOverrunTime(acsDeviceDetails.getInt("bathcontroloverruntime"));

            if (acsDeviceDetails.has("bathcontrolfanpower"))
                acsDevice.setBathFanPower(acsDeviceDetails.getInt("bathcontrolfanpower"));

            if (acsDeviceDetails.has("filter_runtimer"))
                acsDevice.setFilterRuntime(acsDeviceDetails.getInt("filter_runtimer"));

            if (acsDeviceDetails.has("ds_preheating_register"))
                acsDevice.setPreheatingRegister(acsDeviceDetails.getBoolean("ds_preheating_register"));

            if (acsDeviceDetails.has("ds_acoustic_error_signal"))
                acsDevice.setAcousticErrorSignal(acsDeviceDetails.getBoolean("ds_acoustic_error_signal"));

            // The event payload is the sub-device id, or null when the details object carried
            // none.
            dispatch(device, "acs_got_device", deviceid);
        }

        if (json.has("daymode")) {
            device.setDayMode(json.getBoolean("daymode"));
            dispatch(device, "acs_daymode", 0);
        }

        if (json.has("usercount")) {
            device.setUserCount(json.getInt("usercount"));
        }

        if (json.has("security")) {
            device.setSecurity(json.getInt("security"));
        }

        if (json.has("isdisabled")) {
            // The flag is inverted before it is stored. A deviceactive key later in the same
            // message sets the same field and wins.
            device.setActive(!json.getBoolean("isdisabled"));
        }

        if (json.has("iskeylessenabled")) {
            device.setKeylessEnabled(json.getBoolean("iskeylessenabled"));
        }

        if (json.has("commaster")) {
            device.setComMaster(json.getInt("commaster"));
        }

        if (json.has("timestamp")) {
            device.setTimestamp(json.getLong("timestamp"));
            dispatch(device, "acs_timestamp_set", 0);
        }

        if (json.has("timezone")) {
            device.setTimeZoneId(json.getString("timezone"));
        }

        if (json.has("pinlength")) {
            device.setPinLength(json.getInt("pinlength"));
        }

        if (json.has("isvdsenabled")) {
            device.setVdsEnabled(json.getBoolean("isvdsenabled"));
        }

        if (json.has("vdsstatus")) {
            device.setVdsStatus(json.getBoolean("vdsstatus"));
            // Replaces the whole item list with the single code 21. A warnings key later in the
            // same message may clear the list again, or append to it when isWarningsSet is true.
            device.getItems().clear();
            device.getItems().add( Integer.valueOf(21) );
        }

        if (json.has("ip")) {
            // The ip string is stored with a second argument of 0.
            device.setAddress(json.getString("ip"), 0);
        }

        if (json.has("mac")) {
            device.setHardwareVersionText(json.getString("mac"));
        }

        // The preferences are app-wide rather than per device, so whichever device last reports
        // keylessid decides the stored id, and storing it resets the counter to 1.
        PrefsStore prefs = PrefsStore.getInstance(getContext());
        if (json.has("keylessid")) {
            prefs.setSecCounter( 1L );
            prefs.setUniqueId( json.getString("keylessid") );
            dispatch(device, "acs_reg_code_found", 0);
        }

        if (json.has("zksuuid")) {
            prefs.setBeaconIdentifier(json.getString("zksuuid"));
        }

        dispatch(device, "acs_system_settings", 0);

        // Brings the user list in line with the response: missing ids get an empty UserCodeList
        // and ids not listed are removed. Example: the device has users {1, 3} and the response
        // lists [1, 2], so user 2 is added and user 3 removed.
        if (json.has("userids")) {
            JSONArray userIds = json.getJSONArray("userids");
            Set<Integer> all = new HashSet();

            for (int i = 0; i < userIds.length(); i++) {
                int usernum = userIds.getInt(i);
                all.add(usernum);
                if (!device.getUsers().containsKey(usernum)) {
                    device.addUserCodeList(new UserCodeList(usernum));
                }
            }

            Set<Integer> difference = new HashSet(device.getUsers().keySet());
            difference.removeAll(all);
            Iterator removedIterator = difference.iterator();

            while(removedIterator.hasNext()) {
                int removedUserId = (Integer) removedIterator.next();
                device.removeUserCodeList(removedUserId);
            }
            dispatch(device, "acs_got_user_ids", 0);
        }

        if (json.has("userdetails")) {
            JSONObject userListObject2 = json.getJSONObject("userdetails");
            // Every field below is looked up under userId, which stays null when the object
            // carries no userid.
            Integer userId = null;

            if (userListObject2.has("userid")) {
                userId = userListObject2.getInt("userid");
                if (!device.getUsers().containsKey(userId)) {
                    device.addUserCodeList(new UserCodeList(userId));
                }
            }

            if (userListObject2.has("username")) {
                device.getUserCodeList(userId).setName(userListObject2.getString("username"));
            }

            if (userListObject2.has("starttime")) {
                device.getUserCodeList(userId).setStartTime(userListObject2.getInt("starttime"));
            }

            if (userListObject2.has("duration")) {
                device.getUserCodeList(userId).setDuration(userListObject2.getInt("duration"));
            }

            AccessEntry.UserType userType;
            if (userListObject2.has("usertype")) {
                // Codes 1 to 4 map to ADMIN, USER, ONETIME and INTERVAL; any other number becomes
                // NOT_SET. The same table is used for multiuser.
                switch (userListObject2.getInt("usertype")) {
                    case 1:
                        userType = AccessEntry.UserType.ADMIN;
                        break;
                    case 2:
                        userType = AccessEntry.UserType.USER;
                        break;
                    case 3:
                        userType = AccessEntry.UserType.ONETIME;
                        break;
                    case 4:
                        userType = AccessEntry.UserType.INTERVAL;
                        break;
                    default:
                        userType = AccessEntry.UserType.NOT_SET;
                }

                device.getUserCodeList(userId).setType(userType);
            }

            if (userListObject2.has("isdisabled")) {
                device.getUserCodeList(userId).setDisabled(userListObject2.getBoolean("isdisabled"));
            }

            if (userListObject2.has("isapp")) {
                device.getUserCodeList(userId).setEnabled(userListObject2.getBoolean("isapp"));
            }

            if (userListObject2.has("keyless")) {
                device.getUserCodeList(userId).setFlag(userListObject2.getBoolean("keyless"));
            }

            if (userListObject2.has("ap")) {
                JSONArray accessPointArray2 = userListObject2.getJSONArray("ap");
                Set<Integer> all = new HashSet();

                for(int i = 0; i < accessPointArray2.length(); ++i) {
                    JSONObject userAp = accessPointArray2.getJSONObject(i);
                    // An access point without apid is filed under 0, and 0 is not added to the
                    // seen set.
                    int apid = 0;
                    if (userAp.has("apid")) {
                        apid = userAp.getInt("apid");
                        all.add(apid);
                    }

                    int aptype = 0;
                    if (userAp.has("aptype")) {
                        aptype = userAp.getInt("aptype");
                    }

                    // The slot is the last one whose index equals aptype, and APP when none
                    // matches.
                    Slot slot = Slot.APP;
                    Slot[] slots = Slot.values();
                    int slotCount = slots.length;

                    for(int s = 0; s < slotCount; ++s) {
                        Slot slotempty = slots[s];
                        if (slotempty.getIndex() == aptype) {
                            slot = slotempty;
                        }
                    }

                    // Only unknown code ids get a new SlotEntry; an existing code keeps its slot
                    // even if aptype has changed.
                    if (device.getUserCodeList(userId).findCode(apid) == null) {
                        SlotEntry en = new SlotEntry(this.getContext(), apid, slot);
                        device.getUserCodeList(userId).addCode(en);
                    }
                }

                // Codes on the user that the ap array no longer lists are removed from the user.
                Set<Integer> difference = device.getUserCodeList(userId).getCodeIds();
                difference.removeAll(all);

                Iterator codeIterator = difference.iterator();

                while(codeIterator.hasNext()) {
                    Object removedTimerId = codeIterator.next();
                    device.getUserCodeList(userId).removeCode((Integer)removedTimerId);
                }
            }

            // The event payload is the user id, which may be null.
            dispatch(device, "acs_got_user", userId);
        }

        if (json.has("enrollmentstate")) {
            // The known names map to 1 to 6 and anything else to 0.
            switch (json.getString("enrollmentstate")) {
                case "NO_ENROLL_ACTIVE": device.setEnrollmentState( 6 ); break;
                case "SYNC":    device.setEnrollmentState( 3 );    break;
                case "START":   device.setEnrollmentState( 1 );   break;
                case "ENROLL":  device.setEnrollmentState( 2 );  break;
                case "FINISH":  device.setEnrollmentState( 4 );  break;
                case "ABORT":   device.setEnrollmentState( 5 );   break;
                default:        device.setEnrollmentState( 0 );    break;
            }
            dispatch(device, "acs_enrollment_state", 0);
        }

        // The top-level deviceactive key is used first; the one nested in devicestate is read only
        // when the top-level key is absent, so each message sends at most one deviceactive event.
        if (json.has("deviceactive")) {
            boolean active = json.getBoolean("deviceactive");
            device.setActive(active);
            dispatch(device, "deviceactive", 0);
        }
        else if (json.has("devicestate") && json.getJSONObject("devicestate").has("deviceactive")) {
            boolean active = json.getJSONObject("devicestate").getBoolean("deviceactive");
            device.setActive(active);
            dispatch(device, "deviceactive", 0);
        }

        // The set-up state: the device's status (Device.state_state) and whether its first set-up
        // (login and Wi-Fi) is done.
        if (json.has("devicestatus"))
            device.setState(json.getInt("devicestatus"));
        if (json.has("configured"))
            device.setSetupDone(json.getBoolean("configured"));

        // The event payload is the fallback integer itself, not 0.
        if (json.has("fallback"))
            dispatch(device, "fallback", json.getInt("fallback"));

        if (json.has("devicename")) {
            device.setName( json.getString("devicename") );
            dispatch(device, "devicename", 0);
        }

        if (json.has("devicelocation")) {
            device.setPlace( json.getString("devicelocation") );
            dispatch(device, "deviceplace", 0);
        }

        if (json.has("devicefloor")) {
            device.setFloor( json.getString("devicefloor") );
            dispatch(device, "devicefloor", 0);
        }

        // The system keys come after the device keys, so when both are present the system name,
        // location and floor are the ones kept, and each event is sent twice.
        if (json.has("systemname")) {
            device.setName( json.getString("systemname") );
            dispatch(device, "devicename", 0);
        }

        if (json.has("systemlocation")) {
            device.setPlace( json.getString("systemlocation") );
            dispatch(device, "deviceplace", 0);
        }

        if (json.has("systemfloor")) {
            device.setFloor( json.getString("systemfloor") );
            dispatch(device, "devicefloor", 0);
        }

        if (json.has("firmware_update")) {
            device.setFirmwareUpdate( json.getInt("firmware_update") );
            dispatch(device, "fw_update", 0);
        }

        if ( json.has("multiadminpwinit") ) {
            device.setMultiAdminPwInit( json.getBoolean("multiadminpwinit") );
        }

        // Same field as the earlier mac branch; setting it again to the same value has no further
        // effect.
        if ( json.has("mac") ) {
            device.setHardwareVersionText( json.getString("mac") );
        }

        if (json.has("airfilterremainingterm")) {
            device.setAirFilterRemainingTerm( json.getInt("airfilterremainingterm") );
        }

        if (json.has("operatinghours")) {
            device.setOperatingHours( json.getInt("operatinghours") );
        }

        if (json.has("softwareversion"))
            device.setSoftwareVersion( json.getString("softwareversion") );
        if (json.has("hardwareversion"))
            device.setHardwareVersion( json.getString("hardwareversion") );
        if (json.has("hardwareversion_wifi")) {
            device.setHardwareVersionWifi( json.getInt("hardwareversion_wifi") );
        }
        if (json.has("debug_value"))
            device.setLabel( json.getString("debug_value") );

        // Sent on every call, even when none of the detail keys above were present.
        dispatch(device, "devicedetails", 0);

        // Scratch variable reused for most of the string-to-code mappings below; each branch
        // assigns it before use.
        int action;
        if (json.has("warnings")) {
            JSONArray warnings = json.getJSONArray("warnings");
            // The list is cleared first only while isWarningsSet is false; otherwise the new codes
            // are appended to the items already there, including any that vdsstatus wrote above.
            if (!device.isWarningsSet()) {
                device.getItems().clear();
            }

            for(int i = 0; i < warnings.length(); ++i) {
                action = DeviceCommands.toWarningCode(warnings.getString(i));
                device.getItems().add(action);
            }

            dispatch(device, "warn", 0);
        }

        if (json.has("fanlevel")) {
            device.setFanLevel(json.getInt("fanlevel"));
            dispatch(device, "fan", 0);
        }

        if (json.has("fanpower")) {
            // Stored through the same setter as fanlevel, so fanpower wins when a message carries
            // both.
            device.setFanLevel(json.getInt("fanpower"));
            dispatch(device, "fan", 0);
        }

        if (json.has("maxfanpower")) {
            device.setMaxFanPower(json.getInt("maxfanpower"));
            dispatch(device, "fan", 0);
        }

        if (json.has("fanmode")) {
            // The bath fan mode is reset to 0 first. Regular modes then set the fan mode, while
            // BATH_* values set only the bath fan mode and leave the fan mode as it was. Example:
            // "BATH_PASSIVE" gives bath fan mode 2 and no fan mode change, and an unknown value
            // resets both to 0.
            device.setBathFanMode(0);
            switch (json.getString("fanmode")) {
                case "IN_OUT":
                    action = 3;
                    break;
                case "IN_OUT_WRG":
                    action = 4;
                    break;
                case "IN":
                    action = 1;
                    break;
                case "OUT":
                    action = 2;
                    break;
                case "OFF":
                    action = 6;
                    break;
                case "AUTO":
                    action = 5;
                    break;
                case "NORMAL":
                    action = 7;
                    break;
                case "BATH_ACTIVE":
                    action = -1;
                    device.setBathFanMode(1);
                    break;
                case "BATH_PASSIVE":
                    action = -1;
                    device.setBathFanMode(2);
                    break;
                case "BATH_PASSIVE_OVERRUN":
                    action = -1;
                    device.setBathFanMode(4);
                    break;
                case "BATH_ACTIVE_OVERRUN":
                    action = -1;
                    device.setBathFanMode(3);
                    break;
                default:
                    action = -1;
                    device.setFanMode(0);
                    device.setBathFanMode(0);
                    break;
            }

            // A value of -1 means a bath or unknown mode, whose fields were already set inside the
            // switch.
            if (action >= 0) {
                device.setFanMode(action);
            }

            dispatch(device, "fan", 0);
        }

        if (json.has("fanmirror")) {
            device.setFanMirror(json.getInt("fanmirror"));
            dispatch(device, "fan", 0);
        }

        if (json.has("bathcontrolmodeactive")) {
            switch (json.getString("bathcontrolmodeactive")) {
                case "IN":
                    action = 1;
                    break;
                case "OUT":
                    action = 2;
                    break;
                default:
                    action = 0;
            }

            device.setBathActiveMode(action);

            // Bath updates call the listeners directly instead of going through dispatch, so
            // nothing is queued for them when no listener is registered. The eco_mode and
            // multiuser events below work the same way.
            for(Object listener : this.getEventListeners()) {
                ((EventListener)listener).onEvent(device, "bath", 0);
            }
        }

        if (json.has("bathcontrolmodepassive")) {
            switch (json.getString("bathcontrolmodepassive")) {
                case "IN": action = 1; break;
                case "OUT": action = 2; break;
                case "IGNORE": action = 3; break;
                default: action = 0;
            }

            device.setBathPassiveMode(action);

            for(Object listener : this.getEventListeners()) {
                ((EventListener)listener).onEvent(device, "bath", 0);
            }
        }

        if (json.has("bathcontrolfanpower")) {
            device.setBathFanPower(json.getInt("bathcontrolfanpower"));

            for(Object listener : this.getEventListeners()) {
                ((EventListener)listener).onEvent(device, "bath", 0);
            }
        }

        if (json.has("bathcontroloverruntime")) {
            device.setBathOverrunTime(json.getInt("bathcontroloverruntime"));

            for(Object listener : this.getEventListeners()) {
                ((EventListener)listener).onEvent(device, "bath", 0);
            }
        }

        Iterator listenerIterator;
        if (json.has("ecomode")) {
            device.setEcoMode(json.getBoolean("ecomode"));
            listenerIterator = this.getEventListeners().iterator();

            while(listenerIterator.hasNext()) {
                EventListener listener = (EventListener)listenerIterator.next();
                listener.onEvent(device, "eco_mode", 0);
            }
        }

        if (json.has("ecotimer")) {
            device.setEcoTimer(json.getBoolean("ecotimer"));
            listenerIterator = this.getEventListeners().iterator();

            while(listenerIterator.hasNext()) {
                EventListener listener = (EventListener)listenerIterator.next();
                listener.onEvent(device, "eco_mode", 0);
            }
        }

        if (json.has("ecomode_start")) {
            // Time of day encoded in quarter hours
            action = json.getInt("ecomode_start");
            // Example: 27 gives a remainder of 3, so the hour is (27 - 3) / 4 = 6 and the minute 3
            // × 15 = 45, which is 06:45.
            int rem = action % 4;
            device.setEcoStartHour((action-rem)/4);
            device.setEcoStartMinute(rem * 15);
            listenerIterator = this.getEventListeners().iterator();

            while(listenerIterator.hasNext()) {
                EventListener listener = (EventListener)listenerIterator.next();
                listener.onEvent(device, "eco_mode", 0);
            }
        }

        if (json.has("ecomode_end")) {
            action = json.getInt("ecomode_end");
            // Same quarter-hour decoding. 96 gives hour 24 and minute 0, because nothing wraps the
            // result to a day.
            int rem = action % 4;
            device.setEcoEndHour((action-rem)/4);
            device.setEcoEndMinute(rem*15);
            listenerIterator = this.getEventListeners().iterator();

            while(listenerIterator.hasNext()) {
                EventListener listener = (EventListener)listenerIterator.next();
                listener.onEvent(device, "eco_mode", 0);
            }
        }

        if (json.has("ecomode_maxairflow")) {
            device.setEcoMaxAirflow(json.getInt("ecomode_maxairflow"));
            listenerIterator = this.getEventListeners().iterator();

            while(listenerIterator.hasNext()) {
                EventListener listener = (EventListener)listenerIterator.next();
                listener.onEvent(device, "eco_mode", 0);
            }
        }

        if (json.has("night_cooling")) {
            device.setNightCooling(json.getBoolean("night_cooling"));
            dispatch(device, "night_cooling", 0);
        }

        if (json.has("night_cooling_timer")) {
            device.setNightCoolingTimer(json.getBoolean("night_cooling_timer"));
            dispatch(device, "night_cooling", 0);
        }

        if (json.has("night_cooling_maxairflow")) {
            device.setNightCoolingMaxAirflow(json.getInt("night_cooling_maxairflow"));
            dispatch(device, "night_cooling", 0);
        }

        if (json.has("night_cooling_fanmode")) {
            // IN, OUT and IN_OUT map to 1, 2 and 3; anything else maps to 0.
            switch (json.getString("night_cooling_fanmode")) {
                case "IN":
                    action = 1;
                    break;
                case "OUT":
                    action = 2;
                    break;
                case "IN_OUT":
                    action = 3;
                    break;
                default:
                    action = 0;
            }

            device.setNightCoolingFanMode(action);
            dispatch(device, "night_cooling", 0);
        }

        if (json.has("night_cooling_start")) {
            action = json.getInt("night_cooling_start");
            // Same quarter-hour decoding as the eco times. Example: 90 gives hour 22 and minute
            // 30.
            int rem = action % 4;
            device.setNightCoolingStartHour((action-rem)/4);
            device.setNightCoolingStartMinute(rem * 15);
            dispatch(device, "night_cooling", 0);
        }

        if (json.has("night_cooling_end")) {
            action = json.getInt("night_cooling_end");
            int rem = action % 4;
            device.setNightCoolingEndHour((action-rem)/4);
            device.setNightCoolingEndMinute(rem*15);
            dispatch(device, "night_cooling", 0);
        }

        if (json.has("co2_value")) {
            device.setCo2Value(json.getInt("co2_value"));
            dispatch(device, "co2", 0);
        }

        if (json.has("airquality_origin")) {
            device.setAirQualityOrigin(json.getBoolean("airquality_origin"));
            dispatch(device, "co2", 0);
        }

        if (json.has("automode")) {
            device.setAutoMode(json.getBoolean("automode"));
            dispatch(device, "fan", 0);
        }

        if (json.has("automode_maxairflow")) {
            device.setAutoModeMaxAirflow(json.getInt("automode_maxairflow"));
            dispatch(device, "fan", 0);
        }

        if (json.has("automode_co2sensity")) {
            device.setAutoModeCo2Sensitivity(json.getInt("automode_co2sensity"));
            dispatch(device, "fan", 0);
        }

        JSONObject onboardTH;
        if (json.has("airbase")) {
            JSONObject th = json.getJSONObject("airbase");
            if (th.has("temperature")) {
                onboardTH = th.getJSONObject("temperature");
                if (onboardTH.has("indoor")) {
                    // Values are rounded to the nearest whole number: 21.5 gives 22 and -0.5 gives
                    // 0, following Math.round.
                    device.setIndoorTemperature((int)Math.round(onboardTH.getDouble("indoor")));
                }

                if (onboardTH.has("outdoor")) {
                    device.setOutdoorTemperature((int)Math.round(onboardTH.getDouble("outdoor")));
                }
            }

            if (th.has("humidity")) {
                onboardTH = th.getJSONObject("humidity");
                if (onboardTH.has("indoor")) {
                    device.setIndoorHumidity((int)Math.round(onboardTH.getDouble("indoor")));
                }

                if (onboardTH.has("outdoor")) {
                    device.setOutdoorHumidity((int)Math.round(onboardTH.getDouble("outdoor")));
                }
            }

            // Sent whenever airbase is present, even when it holds neither temperature nor
            // humidity.
            dispatch(device, "airbase", 0);
        }

        if (json.has("airquality")) {
            Object airqObj = json.get("airquality");
            // Accepts either an object holding voc or a bare number. A bare value that is not an
            // Integer fails the cast with ClassCastException rather than JSONException.
            if (airqObj instanceof JSONObject) {
                device.setAirQuality(((JSONObject)airqObj).getInt("voc"));
            }
            else {
                device.setAirQuality((Integer) airqObj);
            }

            dispatch(device, "co2", 0);
        }

        if (json.has("leds")) {
            device.setLeds(json.getBoolean("leds"));
            dispatch(device, "leds", 0);
        }

        // Every PUSH_EVENT key present is written to the device's store. At most one push event,
        // carrying the store, is sent after all of them have been applied.
        boolean push = false;
        PushEvents store = device.getStore();
        if (json.has("PUSH_EVENT_REPLACE_FILTER")) {
            store.setReplaceFilter(json.getBoolean("PUSH_EVENT_REPLACE_FILTER"));
            push = true;
        }

        if (json.has("PUSH_EVENT_INSECURE_STATE")) {
            store.setInsecureState(json.getBoolean("PUSH_EVENT_INSECURE_STATE"));
            push = true;
        }

        if (json.has("PUSH_EVENT_INSECURE_STATE_TIMEOUT")) {
            store.setInsecureStateTimeout(json.getBoolean("PUSH_EVENT_INSECURE_STATE_TIMEOUT"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SECURE_STATE")) {
            store.setSecureState(json.getBoolean("PUSH_EVENT_SECURE_STATE"));
            push = true;
        }

        if (json.has("PUSH_EVENT_OPEN")) {
            store.setOpen(json.getBoolean("PUSH_EVENT_OPEN"));
            push = true;
        }

        if (json.has("PUSH_EVENT_DAY")) {
            store.setDay(json.getBoolean("PUSH_EVENT_DAY"));
            push = true;
        }

        if (json.has("PUSH_EVENT_NIGHT")) {
            store.setNight(json.getBoolean("PUSH_EVENT_NIGHT"));
            push = true;
        }

        if (json.has("PUSH_EVENT_MOVE_OPEN")) {
            store.setMoveOpen(json.getBoolean("PUSH_EVENT_MOVE_OPEN"));
            push = true;
        }

        if (json.has("PUSH_EVENT_MOVE_CLOSE")) {
            store.setMoveClose(json.getBoolean("PUSH_EVENT_MOVE_CLOSE"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SWITCH1_ON")) {
            store.setSwitch1On(json.getBoolean("PUSH_EVENT_SWITCH1_ON"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SWITCH1_OFF")) {
            store.setSwitch1Off(json.getBoolean("PUSH_EVENT_SWITCH1_OFF"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SWITCH2_ON")) {
            store.setSwitch2On(json.getBoolean("PUSH_EVENT_SWITCH2_ON"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SWITCH2_OFF")) {
            store.setSwitch2Off(json.getBoolean("PUSH_EVENT_SWITCH2_OFF"));
            push = true;
        }

        if (json.has("PUSH_EVENT_ALERT")) {
            store.setAlert(json.getBoolean("PUSH_EVENT_ALERT"));
            push = true;
        }

        if (json.has("PUSH_EVENT_BATTERY")) {
            store.setBattery(json.getBoolean("PUSH_EVENT_BATTERY"));
            push = true;
        }

        if (json.has("PUSH_EVENT_INACTIVE")) {
            store.setInactive(json.getBoolean("PUSH_EVENT_INACTIVE"));
            push = true;
        }

        if (json.has("PUSH_EVENT_CHANGE_STATE_OVERALL")) {
            store.setChangeStateOverall(json.getBoolean("PUSH_EVENT_CHANGE_STATE_OVERALL"));
            push = true;
        }

        // Applied only when the lock is enabled; otherwise the key is skipped and does not count
        // toward the push event.
        if (json.has("PUSH_EVENT_CHANGE_LOCK_STATE_OVERALL") && device.isLockEnabled()) {
            store.setChangeLockStateOverall(json.getBoolean("PUSH_EVENT_CHANGE_LOCK_STATE_OVERALL"));
            push = true;
        }

        if (json.has("PUSH_EVENT_DOOR_OPENED")) {
            store.setDoorOpened(json.getBoolean("PUSH_EVENT_DOOR_OPENED"));
            push = true;
        }

        if (json.has("PUSH_EVENT_DOOR_CLOSED")) {
            store.setDoorClosed(json.getBoolean("PUSH_EVENT_DOOR_CLOSED"));
            push = true;
        }

        if (json.has("PUSH_EVENT_DOOR_CLOSED_AND_LOCKED")) {
            store.setDoorClosedAndLocked(json.getBoolean("PUSH_EVENT_DOOR_CLOSED_AND_LOCKED"));
            push = true;
        }

        if (json.has("PUSH_EVENT_ACCESS_UNAUTHORIZED")) {
            store.setAccessUnauthorized(json.getBoolean("PUSH_EVENT_ACCESS_UNAUTHORIZED"));
            push = true;
        }

        if (json.has("PUSH_EVENT_ACCESS_AUTHORIZED")) {
            store.setAccessAuthorized(json.getBoolean("PUSH_EVENT_ACCESS_AUTHORIZED"));
            push = true;
        }

        if (json.has("PUSH_EVENT_ACCESS_ONE_TIME_USER")) {
            store.setAccessOneTimeUser(json.getBoolean("PUSH_EVENT_ACCESS_ONE_TIME_USER"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SECURITY_LOCK_INACTIVE")) {
            store.setSecurityLockInactive(json.getBoolean("PUSH_EVENT_SECURITY_LOCK_INACTIVE"));
            push = true;
        }

        if (json.has("PUSH_EVENT_SECURITY_LOCK_ACTIVE")) {
            store.setSecurityLockActive(json.getBoolean("PUSH_EVENT_SECURITY_LOCK_ACTIVE"));
            push = true;
        }

        if (json.has("PUSH_EVENT_BLOCK_OCCURED")) {
            store.setBlockOccurred(json.getBoolean("PUSH_EVENT_BLOCK_OCCURED"));
            push = true;
        }

        if (json.has("PUSH_EVENT_STATE_CHANGED_OUT_1")) {
            store.setStateChangedOut1(json.getBoolean("PUSH_EVENT_STATE_CHANGED_OUT_1"));
            push = true;
        }

        if (json.has("PUSH_EVENT_STATE_CHANGED_OUT_2")) {
            store.setStateChangedOut2(json.getBoolean("PUSH_EVENT_STATE_CHANGED_OUT_2"));
            push = true;
        }

        // With OUT_3 present, the event is sent here whether or not other keys set push; without
        // it, push decides. Either way, at most one push event goes out per message.
        if (json.has("PUSH_EVENT_STATE_CHANGED_OUT_3")) {
            store.setStateChangedOut3(json.getBoolean("PUSH_EVENT_STATE_CHANGED_OUT_3"));
            dispatch(device, "push", store);
        }
        else if (push){
            dispatch(device, "push", store);
        }

        if (json.has("devices")) {
            // The list is replaced on each message. Every entry needs type, variant, subvariant,
            // serialnr, id and name, and is marked active and available; the id becomes the new
            // device's host.
            device.setConnectedDevices(new ArrayList<>());
            JSONArray deviceArray = json.getJSONArray("devices");

            for (int i = 0; i < deviceArray.length(); i++) {
                JSONObject current;
                current = deviceArray.getJSONObject(i);
                int type = current.getInt("type");
                int variant = current.getInt("variant");
                int subvariant = current.getInt("subvariant");
                String serial = current.getString("serialnr");
                String transceiverId = current.getString("id");
                String name = current.getString("name");
                Device newDevice = Device.create(this.getContext(), type, variant, new Device.ConnectionInfo());
                newDevice.setName(name);
                newDevice.setSerial(serial);
                newDevice.setHost(transceiverId);
                newDevice.setActive(true);
                newDevice.setAvailable(true);
                newDevice.setVariant(variant);
                newDevice.setSubvariant(subvariant);
                if (device.getConnectedDevices() != null) {
                    device.getConnectedDevices().add(newDevice);
                }
            }
            dispatch(device, "ext", null);
        }

        // Devices arrive nested under externaldevices.devices. Online sets active, and
        // availability is the inverse of errorpassword. "capacity" is how many the device takes.
        if (json.has("externaldevices")) {
            device.setExternalDevices(new ArrayList<>());
            JSONObject deviceArray2 = json.getJSONObject("externaldevices");
            // capacity is optional, but the devices array inside it is required.
            if (deviceArray2.has("capacity")) device.setCapacity(deviceArray2.getInt("capacity"));
            JSONArray deviceArray = deviceArray2.getJSONArray("devices");

            for (int i = 0; i < deviceArray.length(); i++) {
                JSONObject current = deviceArray.getJSONObject(i);
                int type = current.getInt("type");
                int variant = current.getInt("variant");
                int subvariant = current.getInt("subvariant");
                String serial = current.getString("serialnr");
                String transceiverId = current.getString("id");
                String name = current.getString("name");
                String password = current.getString("password");
                boolean online = current.getBoolean("online");
                boolean errorPassword = current.getBoolean("errorpassword");
                Device newDevice = Device.create(this.getContext(), type, variant, new Device.ConnectionInfo());
                newDevice.setName(name);
                newDevice.setSerial(serial);
                newDevice.setHost(transceiverId);
                newDevice.setPassword(password);
                newDevice.setActive(online);
                newDevice.setAvailable(!errorPassword);
                newDevice.setVariant(variant);
                newDevice.setSubvariant(subvariant);
                if (device.getExternalDevices() != null) {
                    device.getExternalDevices().add(newDevice);
                }
            }
            dispatch(device, "ext", null);
        }

        DeviceJsonParser.UpdateFlags updateflags;
        if (json.has("windowsensors")) {
            // A fresh flag set for each list lets the parser report whether warnings changed, and
            // warn is sent only then.
            updateflags = new DeviceJsonParser.UpdateFlags();
            JSONArray array = json.getJSONArray("windowsensors");
            DeviceJsonParser.updateSensorList(getContext(), array, device, updateflags);
            dispatch(device, "ext", null);
            dispatch(device, "lock", null);
            if (updateflags.warningsUpdated) dispatch(device, "warn", null);
        }

        if (json.has("windowhandles")) {
            updateflags = new DeviceJsonParser.UpdateFlags();
            JSONArray array = json.getJSONArray("windowhandles");
            DeviceJsonParser.updateWindowList(getContext(), array, device, updateflags);
            dispatch(device, "ext", null);
            dispatch(device, "lock", null);
            if (updateflags.warningsUpdated) dispatch(device, "warn", null);
        }

        if (json.has("securebuttons")) {
            // Rebuilt from scratch each time: every serial gets a new device with the fixed type
            // code -11 and variant 2, marked active and available.
            device.getSecureButtons().clear();
            JSONArray array = json.getJSONArray("securebuttons");
            for (int i = 0; i < array.length(); i++) {
                JSONObject sObject = array.getJSONObject(i);
                String serial = sObject.getString("serialnr");
                Device newDevice = Device.create(this.getContext(), -11, 2, new Device.ConnectionInfo());
                newDevice.setSerial(serial);
                newDevice.setActive(true);
                newDevice.setAvailable(true);
                device.getSecureButtons().add(newDevice);
            }
            dispatch(device, "ext", null);
        }

        if (json.has("windowsensor")) {
            JSONArray signalArray;

            // Try an array first
            Object windowObject = json.get("windowsensor");
            if (windowObject instanceof JSONArray) {
                signalArray = json.getJSONArray("windowsensor");
            } else {
                // A single value is wrapped into an array
                signalArray = new JSONArray().put(windowObject);
            }

            // Iterate over the signal array received
            for (int l = 0; l < signalArray.length(); ++l) {
                // Entries are handled only while the device has an external device list; with
                // none, the whole array is skipped.
                if (device.getExternalDevices() != null) {
                    JSONObject signalObject = signalArray.getJSONObject(l);
                    String serialNumber = signalObject.getString("serialnr");

                    Device sensor = null;
                    // Sensors are matched by serial number in the external devices, and the first
                    // match wins.
                    for (Device flagged_sensor : (List<Device>) device.getExternalDevices()) {
                        if (flagged_sensor.getSerial().equals(serialNumber)) {
                            sensor = flagged_sensor;
                            break;
                        }
                    }

                    // Not in the list: continue with a new, unlisted device instance
                    if (sensor == null) {
                        Log.w("SASH100", "Updated device not in list! May not show up.");
                        // This fallback instance is never added to any list, so changes made to it
                        // reach only the events sent below.
                        sensor = Device.create(this.getContext(), -11, 0, new Device.ConnectionInfo());
                    }

                    sensor.setSerial(serialNumber);
                    sensor.setVariant(0);


                    // The presence of PUSH_EVENT_BATTERY selects the push-event path. Otherwise
                    // the entry is read as statistics through applyStatistics.
                    if (signalObject.has("PUSH_EVENT_BATTERY")) {
                        PushEvents store2 = sensor.getStore();
                        if (signalObject.has("PUSH_EVENT_INSECURE_STATE")) {
                            store2.setInsecureState(signalObject.getBoolean("PUSH_EVENT_INSECURE_STATE"));
                        }

                        if (signalObject.has("PUSH_EVENT_INSECURE_STATE_TIMEOUT")) {
                            store2.setInsecureStateTimeout(signalObject.getBoolean("PUSH_EVENT_INSECURE_STATE_TIMEOUT"));
                        }

                        if (signalObject.has("PUSH_EVENT_SECURE_STATE")) {
                            store2.setSecureState(signalObject.getBoolean("PUSH_EVENT_SECURE_STATE"));
                        }

                        if (signalObject.has("PUSH_EVENT_ALERT")) {
                            store2.setAlert(signalObject.getBoolean("PUSH_EVENT_ALERT"));
                        }

                        if (signalObject.has("PUSH_EVENT_BATTERY")) {
                            store2.setBattery(signalObject.getBoolean("PUSH_EVENT_BATTERY"));
                        }

                        if (signalObject.has("PUSH_EVENT_INACTIVE")) {
                            store2.setInactive(signalObject.getBoolean("PUSH_EVENT_INACTIVE"));
                        }

                        // The payload here is the sensor Device, whereas the top-level push event
                        // carries a PushEvents store, so push listeners must check the payload
                        // type.
                        this.dispatch(device, "push", sensor);
                    } else {
                        DeviceJsonParser.UpdateFlags mFlags = new DeviceJsonParser.UpdateFlags();
                        DeviceJsonParser.applyStatistics(signalObject, sensor, mFlags);

                        // Mark the sensor as active and being available if updates are received
                        sensor.setActive(true);
                        sensor.setAvailable(true);

                        if (mFlags.warningsUpdated)
                            this.dispatch(device, "warn", null);
                        if (mFlags.alertsUpdated)
                            this.dispatch(device, "ext", null);

                        this.dispatch(device, "enocean", sensor);
                        this.dispatch(device, "lock", null);
                    }
                }
            }

            // True when any external device has a non-empty child list; recomputed after every
            // windowsensor message.
            boolean hasExternalConnections = false;
            for (Device flagged_sensor : (List<Device>) device.getExternalDevices()) {
                if (flagged_sensor.getChildDevices() != null && !flagged_sensor.getChildDevices().isEmpty()) {
                    hasExternalConnections = true;
                }
            }
            device.setHasExternalConnections(hasExternalConnections);
        }

        if (json.has("windowhandle")) {
            JSONArray signalArray;

            // Try an array first
            Object handleObject = json.get("windowhandle");
            if (handleObject instanceof JSONArray) {
                signalArray = json.getJSONArray("windowhandle");
            } else {
                // A single value is wrapped into an array
                signalArray = new JSONArray().put(handleObject);
            }

            // Iterate over the signal array received
            for (int l = 0; l < signalArray.length(); ++l) {
                if (device.getExternalDevices() != null) {
                    JSONObject signalObject = signalArray.getJSONObject(l);
                    String serialNumber = signalObject.getString("serialnr");

                    Device handle = null;
                    // Handles are matched in getWindows, although the loop runs only while
                    // getExternalDevices is non-null.
                    for (Device flagged_handle : (List<Device>) device.getWindows()) {
                        if (flagged_handle.getSerial().equals(serialNumber)) {
                            handle = flagged_handle;
                            break;
                        }
                    }

                    // Not in the list: continue with a new, unlisted device instance
                    if (handle == null) {
                        Log.w("SASH100", "Updated device not in list! May not show up.");
                        // The fallback handle uses variant 1, and setVariant forces the same value
                        // on a matched handle.
                        handle = Device.create(this.getContext(), -11, 1, new Device.ConnectionInfo());
                    }

                    handle.setSerial(serialNumber);
                    handle.setVariant(1);


                    if (signalObject.has("PUSH_EVENT_BATTERY")) {
                        PushEvents store2 = handle.getStore();
                        if (signalObject.has("PUSH_EVENT_INSECURE_STATE")) {
                            store2.setInsecureState(signalObject.getBoolean("PUSH_EVENT_INSECURE_STATE"));
                        }

                        if (signalObject.has("PUSH_EVENT_INSECURE_STATE_TIMEOUT")) {
                            store2.setInsecureStateTimeout(signalObject.getBoolean("PUSH_EVENT_INSECURE_STATE_TIMEOUT"));
                        }

                        if (signalObject.has("PUSH_EVENT_SECURE_STATE")) {
                            store2.setSecureState(signalObject.getBoolean("PUSH_EVENT_SECURE_STATE"));
                        }

                        if (signalObject.has("PUSH_EVENT_ALERT")) {
                            store2.setAlert(signalObject.getBoolean("PUSH_EVENT_ALERT"));
                        }

                        if (signalObject.has("PUSH_EVENT_BATTERY")) {
                            store2.setBattery(signalObject.getBoolean("PUSH_EVENT_BATTERY"));
                        }

                        if (signalObject.has("PUSH_EVENT_INACTIVE")) {
                            store2.setInactive(signalObject.getBoolean("PUSH_EVENT_INACTIVE"));
                        }

                        this.dispatch(device, "push", handle);
                    } else {
                        DeviceJsonParser.UpdateFlags mFlags = new DeviceJsonParser.UpdateFlags();
                        // Handles go through applyFullState rather than applyStatistics as sensors
                        // do; the push branch above is otherwise the same.
                        DeviceJsonParser.applyFullState(signalObject, handle, mFlags);

                        // Mark the handle as active and being available if updates are received
                        handle.setActive(true);
                        handle.setAvailable(true);

                        if (mFlags.warningsUpdated)
                            this.dispatch(device, "warn", null);
                        if (mFlags.alertsUpdated)
                            this.dispatch(device, "ext", null);

                        this.dispatch(device, "enocean", handle);
                        this.dispatch(device, "lock", null);
                    }
                }
            }

            // Recomputed from the external devices, not the window list searched above.
            boolean hasExternalConnections = false;
            for (Device flagged_handle : (List<Device>) device.getExternalDevices()) {
                if (flagged_handle.getChildDevices() != null && !flagged_handle.getChildDevices().isEmpty()) {
                    hasExternalConnections = true;
                }
            }
            device.setHasExternalConnections(hasExternalConnections);
        }

        if (json.has("calibration_nextstep")) {
            String next = json.getString("calibration_nextstep");
            action = CalibrationStep.codeOf(next);
            // The event carries a CalibrationStep holding only the code from
            // CalibrationStep.codeOf; its other two arguments are null and -1.
            dispatch(device, "calibration", new CalibrationStep(null, -1, action));
        }

        // A device with a button action offers it on its list row (triggerButtonAction).
        if (json.has("button_action")) {
            action = json.getInt("button_action");
            // The device is also marked highlighted, and the event payload is the action code.
            device.setButtonAction(action);
            device.setHighlighted(true);
            dispatch(device, "button", action);
        }

        if (json.has("alarm_tone")) {
            boolean enabled = json.getBoolean("alarm_tone");
            device.setAlarmTone(enabled);
            dispatch(device, "alarm_tone", enabled);
        }

        if (json.has("alarm_lock")) {
            boolean enabled = json.getBoolean("alarm_lock");
            device.setAlarmLock(enabled);
            // Uses the alarm_tone event name; the payload is the new alarm_lock value.
            dispatch(device, "alarm_tone", enabled);
        }

        if (json.has("alarm_notification")) {

            // Obtain any context that can be used to show a notification
            Context contextFound = null;
            // The first listener that returns a non-null context is used. With no listener, or
            // none returning a context, no notification is shown and nothing is queued for later.
            for (EventListener listener : (List<EventListener>)getEventListeners()) {
                contextFound = listener.getContext();
                if (contextFound != null)
                    break;
            }

            if (contextFound != null) {
                JSONObject notification = json.getJSONObject("alarm_notification");

                String serialnumber = null;

                // The serial is set only when enabled is true: serialnr if present, otherwise "?".
                // When enabled is false or missing, the serial stays null, no sensor is looked up,
                // and the notification is still shown with a null sensor.
                if (notification.has("enabled")) {
                    if (notification.getBoolean("enabled")){
                        if (notification.has("serialnr"))
                            serialnumber = notification.getString("serialnr");
                        else
                            serialnumber = "?";
                    }
                }

                Device sensor = null;
                if (serialnumber != null && device.getExternalDevices() != null) {
                    for (Device flagged_sensor : (List<Device>) device.getExternalDevices()) {
                        if (flagged_sensor.getSerial().equals(serialnumber)){
                            sensor = flagged_sensor;
                            break;
                        }
                    }

                    if (sensor == null) {
                        // An unknown serial gets a placeholder named after its type name, with "-"
                        // as floor and place; it is not added to any list.
                        sensor = new ListHistoryDevice(this.getContext(), serialnumber, null, 0, 0);
                        sensor.setName(sensor.getTypeName());
                        sensor.setFloor("-");
                        sensor.setPlace("-");
                    }
                }

                // Show the alarm notification
                PasswordRules.showAlarmNotification(contextFound, sensor, device, this);
            }
        }

        if (json.has("connecteddeviceremoved")) {
            // The payload is the raw JSON value under that key.
            dispatch(device, "extrem", json.get("connecteddeviceremoved"));
        }

        int hour;
        int minute;
        if (json.has("clock")) {
            JSONObject time = json.getJSONObject("clock");
            int year = 0;
            int month = 0;
            int day = 0;
            // Date fields are read only when year is present; otherwise year, month and day go to
            // setClock as 0.
            if (time.has("year")) {
                hour = time.getInt("hour");
                minute = time.getInt("minute");
                year = time.getInt("year");
                month = time.getInt("month");
                day = time.getInt("day");
            } else {
                hour = time.getInt("hour");
                minute = time.getInt("minute");
            }
            device.setClock(hour, minute, year, month, day);
            dispatch(device, "clock", 0);
        }

        if (json.has("timer")) {
            JSONObject timerset = json.getJSONObject("timer");
            if (timerset.has("repeat")) {
                device.setTimerRepeat(timerset.getBoolean("repeat"));
            }

            if (timerset.has("poweron_time")) {
                JSONObject inner = timerset.getJSONObject("poweron_time");
                device.setPoweronHour(inner.getInt("hour"));
                device.setPoweronMinute(inner.getInt("minute"));
            }

            if (timerset.has("enabled")) {
                device.setTimerEnabled(timerset.getBoolean("enabled"));
            }

            if (timerset.has("duration")) {
                JSONObject duration = timerset.getJSONObject("duration");
                device.setDurationHour(duration.getInt("hour"));
                device.setDurationMinute(duration.getInt("minute"));
            }

            if (timerset.has("remainingtime")) {
                JSONObject remaining = timerset.getJSONObject("remainingtime");
                device.setRemainingHour(remaining.getInt("hour"));
                device.setRemainingMinute(remaining.getInt("minute"));
            }

            if (timerset.has("activetimer")) {
                device.setActiveTimer(timerset.getInt("activetimer"));
            }

            if (timerset.has("timer_valid")) {
                // The top five bits flag timers 0 to 4 as chained, bit 128 for timer 0 down to bit
                // 8 for timer 4. Example: 160 = 128 + 32, so timers 0 and 2 are chained and the
                // rest are not. The device must already hold at least five timers.
                int timerv = timerset.getInt("timer_valid");
                ((BaseTimer) device.getTimers().get(0)).setChained((timerv & 128) != 0);
                ((BaseTimer) device.getTimers().get(1)).setChained((timerv & 64) != 0);
                ((BaseTimer) device.getTimers().get(2)).setChained((timerv & 32) != 0);
                ((BaseTimer) device.getTimers().get(3)).setChained((timerv & 16) != 0);
                ((BaseTimer) device.getTimers().get(4)).setChained((timerv & 8) != 0);
            }

            dispatch(device, "timer", 0);
        }

        if (json.has("list_timers")) {
            // multicast is passed only to this parser.
            TimerJsonParser.applyTimers(device, multicast, json.getJSONArray("list_timers"));
            dispatch(device, "timers", 0);
        }

        if (json.has("list_timer")) {
            TimerJsonParser.applyChainedTimers(device, json.getJSONArray("list_timer"));
            dispatch(device, "timers", 0);
        }

        if (json.has("state")) {
            // Names map to fixed lock-state codes; any name not listed maps to 13.
            switch (json.getString("state")) {
                case "RESET": action = 0; break;
                case "OPEN": action = 1; break;
                case "CLOSED": action = 2; break;
                case "MOVING": action = 3; break;
                case "STOPPED": action = 4; break;
                case "GAP_VENT": action = 5; break;
                case "STOP_OVER": action = 6; break;
                case "CLOSED_WO_LOCK": action = 7; break;
                case "TILT_POS": action = 16; break;
                case "MANUAL":  action = 12; break;
                case "MOVING_STOPPABLE": action = 19; break;
                case "STOPPED_BLOCKED": action = 18; break;
                case "LEARNING_RESET":  action = 17; break;
                case "CLOSED_NOT_LOCKED": action = 11; break;

                case "TURN_POS_OPENED": action = 9; break;
                case "TURN_POS_CLOSED": action = 10; break;

                case "LOCKED_WING_OPENED":  action = 15; break;
                case "LOCKED_WING_CLOSED":  action = 14; break;

                default: action = 13; break;
            }
            device.setLockState( action );
            dispatch(device, "lock", 0);
        }

        if (json.has("states")) {
            JSONObject states = json.getJSONObject("states");
            // Key "0" sets the primary state and key "1" the secondary one. Their table is shorter
            // than the one for state, so "TILT_POS" maps to 16 under state but to 13 here.
            if (states.has("0")) {
                switch (states.getString("0")) {
                    case "RESET": action = 0; break;
                    case "OPEN": action = 1; break;
                    case "CLOSED": action = 2; break;
                    case "MOVING": action = 3; break;
                    case "STOPPED": action = 4; break;
                    case "GAP_VENT": action = 5; break;
                    case "STOP_OVER": action = 6; break;
                    case "CLOSED_WO_LOCK": action = 7; break;
                    default: action = 13; break;
                }
                device.setLockState( action );
            }

            if (states.has("1")) {
                switch (states.getString("1")) {
                    case "RESET": action = 0; break;
                    case "OPEN": action = 1; break;
                    case "CLOSED": action = 2; break;
                    case "MOVING": action = 3; break;
                    case "STOPPED": action = 4; break;
                    case "GAP_VENT": action = 5; break;
                    case "STOP_OVER": action = 6; break;
                    case "CLOSED_WO_LOCK": action = 7; break;
                    default: action = 13; break;
                }
                device.setSecondaryState( action );
            }

            dispatch(device, "lock", 0);
        }

        if (json.has("locked")) {
            device.setLocked(json.getBoolean("locked"));
            dispatch(device, "lock", 0);
        }

        if (json.has("reed_state")) {
            device.setReedState(json.getBoolean("reed_state"));
            dispatch(device, "lock", 0);
        }

        if (json.has("silent_state")) {
            device.setSilentState(json.getBoolean("silent_state"));
            dispatch(device, "lock", 0);
        }

        if (json.has("holidaymode")) {
            device.setHolidayMode(json.getBoolean("holidaymode"));
            dispatch(device, "lock", 0);
        }

        if (json.has("tilt_func")) {
            device.setTiltFunc(json.getInt("tilt_func"));
            dispatch(device, "lock", 0);
        }

        if (json.has("window_type")) {
            device.setWindowType(json.getInt("window_type"));
            dispatch(device, "lock", 0);
        }

        if (json.has("auto_lock")) {
            device.setAutoLock(json.getBoolean("auto_lock"));
            dispatch(device, "lock", 0);
        }

        if (json.has("stopover")) {
            device.setStopover(json.getInt("stopover"));
            dispatch(device, "lock", 0);
        }

        if (json.has("max_stopover")) {
            device.setMaxStopover(json.getInt("max_stopover"));
            dispatch(device, "lock", 0);
        }

        if (json.has("relais1")) {
            device.setRelais1(json.getBoolean("relais1"));
            dispatch(device, "lock", 0);
        }

        if (json.has("relais2")) {
            device.setRelais2(json.getBoolean("relais2"));
            dispatch(device, "lock", 0);
        }

        if (json.has("impulse")) {
            device.setImpulse(json.getBoolean("impulse"));
            dispatch(device, "impulse", 0);
        }

        if (json.has("impulseduration")) {
            device.setImpulseDuration(json.getInt("impulseduration"));
            dispatch(device, "impulse", 0);
        }

        if (json.has("acs_master")) {
            // io_smart maps to 1 and any other value to 0. bus_master below sets the same field,
            // so it wins when a message carries both.
            device.setAcsMasterType(json.getString("acs_master").equals("io_smart")?1:0);
            dispatch(device, "acs_master_type", 0);
        }

        if (json.has("bus_master")) {
            device.setAcsMasterType(json.getString("bus_master").equals("io_smart")?1:0);
            dispatch(device, "acs_master_type", 0);
        }

        if (json.has("battery")) {
            device.setBattery(json.getInt("battery"));
            dispatch(device, "battery", 0);
        }

        if (json.has("mode")) {
            // No device field changes here; the whole message is passed as the event payload.
            dispatch(device, "wifi", json);
        }

        if (json.has("cn")) {
            device.setCn(json.getString("cn"));
            dispatch(device, "cn", null);
        }

        if (json.has("remote_active")) {
            device.setRemoteActive(json.getBoolean("remote_active"));
            dispatch(device, "remote", null);
        }

        if (json.has("multiuser")) {
            JSONArray deviceArray = json.getJSONArray("multiuser");
            Set all = new HashSet();
            for (int s = 0; s < deviceArray.length(); s++) {
                JSONObject current = deviceArray.getJSONObject(s);
                int usernum = 0;
                // An entry without userid is filed under 0, which is not added to the seen set, so
                // the cleanup below removes key 0 unless another entry lists userid 0.
                if (current.has("userid")) {
                    usernum = current.getInt("userid");
                    all.add(usernum);
                }

                boolean apis = false;
                AccessEntry entry;
                // Existing entries are updated in place; only a new DefaultCodeEntry is put into
                // the map, after its fields are set.
                if (device.getEntryMap().get(usernum) != null) {
                    entry = (AccessEntry) device.getEntryMap().get(usernum);
                } else {
                    entry = new DefaultCodeEntry(usernum);
                    apis = true;
                }
                if (current.has("username")) {
                    entry.setName(current.getString("username"));
                }
                if (current.has("usertype")) {
                    switch (current.getInt("usertype")) {
                        case 1:
                            entry.setType(AccessEntry.UserType.ADMIN);
                            break;
                        case 2:
                            entry.setType(AccessEntry.UserType.USER);
                            break;
                        case 3:
                            entry.setType(AccessEntry.UserType.ONETIME);
                            break;
                        case 4:
                            entry.setType(AccessEntry.UserType.INTERVAL);
                            break;
                        default:
                            entry.setType(AccessEntry.UserType.NOT_SET);
                    }
                }
                if (current.has("starttime")) {
                    entry.setStartTime(current.getLong("starttime"));
                }
                if (current.has("stoptime")) {
                    entry.setEndTime(current.getLong("stoptime"));
                }
                if (current.has("isdisabled")) {
                    entry.setActive(current.getBoolean("isdisabled"));
                }
                if (apis) {
                    device.getEntryMap().put(usernum, entry);
                }
            }

            // Entries whose ids the message no longer lists are removed. Example: the map holds
            // {1, 2, 4} and the response lists [1, 4], so entry 2 is removed.
            Set<Integer> allDifference = new HashSet<>(device.getEntryMap().keySet());
            allDifference.removeAll(all);
            Iterator removedUserId = allDifference.iterator();

            while(removedUserId.hasNext()) {
                int ap = (Integer)removedUserId.next();
                device.getEntryMap().remove(ap);
            }
            // Calls the listeners directly rather than through dispatch, so with no listener
            // registered the multiuser event is not queued.
            for (EventListener l : (List<EventListener>) getEventListeners())
                l.onEvent(device, "multiuser", 0);
        }
    }
}
