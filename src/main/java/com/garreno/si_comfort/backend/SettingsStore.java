/*
 * Persists the app's device list, ignored-device list, sort order, location-awareness flag, EULA
 * acceptance and a critical app version in one SharedPreferences file. The constructor loads both
 * lists from JSON arrays, and only save writes them back. Sort order, location awareness and EULA
 * acceptance are written immediately by their setters.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsStore {
    private static final String LA_KEY = "la";
    private static final String KEY_CRITICAL_VERSION_MOBILE = "crit-app";
    private static final String KEY_DEVICES = "mdev";
    private static final String KEY_IGNORED = "ignore";
    private static final String KEY_SORT = "sort";
    private static final String KEY_EULA = "eula";
    private static final String META_KEY = "pref_main";
    private VersionNumber criticalApp;
    private Context context;
    private List devices;
    private boolean initialized = false;
    private List ignoredDevices;
    private boolean locationAware = false;
    private SharedPreferences prefs;
    private int sortOrder;

    public SettingsStore(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences(META_KEY, 0);
        // The synchronized wrappers guard single calls only. Iterating a list returned by the
        // getters still needs a synchronized block on that list.
        devices = Collections.synchronizedList(new ArrayList());
        ignoredDevices = Collections.synchronizedList(new ArrayList());
        load();
    }

    public List getDevices() {
        return devices;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public List getIgnoredDevices() {
        return ignoredDevices;
    }

    public boolean isLocationAware() {
        return locationAware;
    }

    /**
     * Appends to the current lists without clearing them, so a second call duplicates entries. A
     * JSONException stops loading at the failing step. Later fields, including sort order and
     * location awareness, then keep their current values.
     */
    public void load() {
        try {
            String devJson = prefs.getString(KEY_DEVICES, null);
            if (devJson != null) {
                JSONArray arr = new JSONArray(devJson);
                for (int i = 0; i < arr.length(); ++i) {
                    devices.add(Device.fromJson(context, arr.getString(i)));
                }
            }

            String ignoreJson = prefs.getString(KEY_IGNORED, null);
            if (ignoreJson != null) {
                JSONArray arr = new JSONArray(ignoreJson);
                for (int i = 0; i < arr.length(); ++i) {
                    ignoredDevices.add(Device.fromJson(context, arr.getString(i)));
                }
            }

            sortOrder = prefs.getInt(KEY_SORT, 0);
            locationAware = prefs.getBoolean(LA_KEY, false);
            // Removes an obsolete key if it is still stored.
            if (prefs.contains("crit-wss")) {
                prefs.edit().remove("crit-wss").apply();
            }
            // A missing value gives null, which VersionNumber parses to an empty list of parts.
            criticalApp = new VersionNumber(prefs.getString(KEY_CRITICAL_VERSION_MOBILE, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each device's toJson result goes into an array in the form load reads back. apply writes
     * asynchronously.
     */
    public void save() {
        JSONArray arr = new JSONArray();
        for (Device dev : (List<Device>) devices) {
            arr.put(dev.toJson());
        }
        JSONArray arr2 = new JSONArray();
        for (Device ign : (List<Device>) ignoredDevices) {
            arr2.put(ign.toJson());
        }
        prefs.edit().putString(KEY_DEVICES, arr.toString())
                .putString(KEY_IGNORED, arr2.toString()).apply();
    }

    public boolean isEulaAccepted() {
        return prefs.getBoolean(KEY_EULA, false);
    }

    public void setEulaAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_EULA, accepted).apply();
    }

    /**
     * Forgets every stored and ignored device and persists the empty lists. EULA acceptance, sort
     * order and location awareness stay.
     */
    public void clear() {
        devices.clear();
        ignoredDevices.clear();
        save();
    }

    public void setLocationAware(boolean laSetting) {
        locationAware = laSetting;
        prefs.edit().putBoolean(LA_KEY, locationAware).apply();
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt(KEY_SORT, sortOrder).apply();
    }

    public void updateDevice(Device update) {
        // indexOf matches through Device.equals, so the stored element equal to update is replaced
        // in place. An unknown device is ignored. Nothing is persisted until save is called.
        int top = devices.indexOf(update);
        if (top > -1) {
            devices.set(top, update);
        }
    }
}
