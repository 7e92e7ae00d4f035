/*
 * Groups other devices and answers status questions by scanning its children. getChildDevices
 * returns one CompositeList built over the sensor and window lists from Device plus the three
 * lists held here. getMode and allDevicesReady both walk that combined sequence. isActive and
 * isPendingDevicesPresent only check whether the active list or the pending list is empty. The
 * other members keep timers, motor timing, lock, manual and busy flags, and presets in plain
 * fields.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.CompositeList;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.ToggleSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Chain of devices. Its children come only from its own lists (the window sensors and handles it
 * reports, then its three device lists), never from a caller-supplied list.
 */
public class DeviceChain extends Device {
    private int timerA;
    private int timerB;
    private int timerC;
    private int timerD;
    private int timerE;
    private int stepIndex;
    /**
     * getDevices, getActiveDevices and getPendingDevices return these list objects themselves, not
     * copies. Whatever a caller adds to or removes from them changes this chain's membership.
     */
    private final List devices = new ArrayList();
    private final List activeDevices = new ArrayList();
    private final List pendingDevices = new ArrayList();
    /**
     * Built once over the final lists. Because setChildDevices throws, changing membership
     * means changing these lists directly.
     */
    private final CompositeList deviceChain = new CompositeList(getSensors(), getWindows(), devices, activeDevices, pendingDevices);
    private boolean manualMode;
    private boolean locked;
    private boolean busy = false;

    public DeviceChain(Context context, String str, String str2, int id, String host, int port, int channelNumber, ConnectionInfo deviceOptions) {
        super(context, str, str2, id, host, port, channelNumber, deviceOptions);
    }

    @Override
    public int getDeviceType() {
        return 11;
    }

    private boolean hasPendingDevices() {
        return !this.pendingDevices.isEmpty();
    }

    @Override
    public boolean supportsStepControl() {
        return true;
    }
    @Override
    public boolean supportsTimers() {
        return true;
    }

    @Override
    public boolean supportsCalibration() {
        return true;
    }

    @Override
    public boolean supportsChainControl() {
        return true;
    }

    @Override
    public boolean supportsDirectControl() {
        return false;
    }

    @Override
    public boolean supportsGroupSettings() {
        return true;
    }

    @Override
    public int getMode() {
        // The result is -1 when there are no children. It is 1 as soon as any reachable child has
        // a status other than 1. It is 2 when every child is either unreachable or at status 1.
        // For example, children [unreachable, reachable with status 1] give 2, and adding a
        // reachable child with status 3 gives 1.
        if (getChildDevices() == null || getChildDevices().isEmpty()) {
            return -1;
        }
        Iterator it = getChildDevices().iterator();
        while (it.hasNext()) {
            Device device = (Device) it.next();
            if (device.isReachable() && device.getStatus() != 1) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    @Override
    public int getStepIndex() {
        return this.stepIndex;
    }

    @Override
    public List getChildDevices() {
        return this.deviceChain;
    }

    /**
     * This is a fixed cap of 20; nothing in this class compares the list sizes against it.
     */
    @Override
    public int getMaxChildDevices() {
        return 20;
    }

    @Override
    public boolean hasActiveDevices() {
        return !this.activeDevices.isEmpty();
    }

    @Override
    public int type_name() {
        return 2131821631;
    }
    @Override
    public int getIconRes() {
        return 2131230877;
    }
    @Override
    public int getImageRes() {
        return 2131230876;
    }
    @Override
    public int getColorRes() {
        return 2131099810;
    }

    @Override
    public List getPresets() {
        if (this.presets == null) {
            return createDefaultPresets();
        }
        return this.presets;
    }

    @Override
    public void setPresetIndex(int i) {
        this.presetIndex = i;
    }

    @Override
    public int getPresetIndex() {
        return this.presetIndex;
    }

    @Override
    public List createDefaultPresets() {
        // The list is reused in the same way as in the drive classes, but the entries are
        // ToggleSetting objects with ids 1 to 5, each left unchained.
        if (this.presets == null) {
            this.presets = new ArrayList();
        } else {
            this.presets.clear();
        }
        for (int id = 1; id <= 5; id++) {
            ToggleSetting preset = new ToggleSetting();
            preset.setId(id);
            preset.setChained(false);
            this.presets.add(preset);
        }
        return this.presets;
    }

    @Override
    public int getPresetCount() {return 11;}

    @Override
    public void setChildDevices(List list) {
        // This always throws. Generic code that assigns children to any Device has to expect
        // UnsupportedOperationException when the device is a chain.
        throw new UnsupportedOperationException("Cannot assign external devices to a chain.");
    }

    @Override
    public boolean isPendingDevicesPresent() {
        return hasPendingDevices();
    }

    @Override
    public List getPendingDevices() {
        return this.pendingDevices;
    }

    @Override
    public List getDevices() {
        return this.devices;
    }

    @Override
    public List getActiveDevices() {
        return this.activeDevices;
    }

    /**
     * All five timers are set together; there is no setter for a single timer.
     */
    @Override
    public void setTimers(int a, int b, int c, int d, int e) {
        this.timerA = a;
        this.timerB = b;
        this.timerC = c;
        this.timerD = d;
        this.timerE = e;
    }

    @Override
    public int getTimerA() {
        return this.timerA;
    }

    @Override
    public int getTimerB() {
        return this.timerB;
    }

    @Override
    public int getTimerC() {
        return this.timerC;
    }

    @Override
    public int getTimerD() {
        return this.timerD;
    }

    @Override
    public int getTimerE() {
        return this.timerE;
    }

    @Override
    public boolean isActive() {
        return hasActiveDevices();
    }

    @Override
    public boolean supportsDeviceList() {
        return true;
    }

    @Override
    public boolean supportsTimerSettings() {
        return true;
    }

    @Override
    public void setLocked(boolean z) {
        this.locked = z;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public void setManualMode(boolean z) {
        this.manualMode = z;
    }

    @Override
    public boolean isManualMode() {
        return this.manualMode;
    }

    @Override
    public boolean supportsMotorTiming() {
        return true;
    }

    @Override
    public int getMotorRunTime() {
        return this.motorRunTime;
    }

    @Override
    public int getMotorStopTime() {
        return this.motorStopTime;
    }

    @Override
    public void setMotorRunTime(int i) {
        this.motorRunTime = i;
    }

    @Override
    public void setMotorStopTime(int i) {
        this.motorStopTime = i;
    }

    @Override
    public boolean supportsSetup() {
        return true;
    }

    @Override
    public boolean supportsBusyState() {
        return true;
    }

    // False as soon as one child device is online and not faulted
    @Override
    public boolean allDevicesReady() {
        Iterator it;
        Device device;
        // A null or empty child list counts as ready.
        if (getChildDevices() == null || getChildDevices().isEmpty()) {
            return true;
        }
        it = getChildDevices().iterator();
        // The do-while skips every child that is offline or reports an error. It returns false at
        // the first child that is online without an error, and returns true once the iterator runs
        // out. For example, [offline, online with error] gives true, and adding an online
        // error-free child gives false.
        do {
            if (!it.hasNext()) {
                return true;
            }
            device = (Device) it.next();
        } while (!device.isOnline() || device.hasError());
        return false;
    }

    @Override
    public boolean isBusy() {
        return this.busy;
    }

    @Override
    public void setBusy(boolean z) {
        this.busy = z;
    }

    private int motorRunTime;
    private int motorStopTime;
    private int presetIndex;
    private List presets;
}
