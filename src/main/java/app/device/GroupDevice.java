/*
 * Models a device group that supports members and schedules, with no upper limit on member count.
 * Members and schedules are kept as the very lists passed to their setters and stay null until
 * set. The enabled flag and order are plain stored values, and the icon, colour, image, type code
 * and title are fixed ids that never depend on a variant.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

import java.util.List;

public class GroupDevice extends Device {

    private boolean enabled;

    @Override
    public List getSchedules() {
        return schedules;
    }

    /**
     * Null until setMembers is called, after which getMembers returns the caller's own list rather
     * than a copy.
     */
    private List members;

    private List schedules;
    private int order;

    @Override
    public boolean supportsSchedules() {
        return true;
    }

    @Override
    public void setMembers(List members) {
        this.members = members;
    }

    @Override
    public List getMembers() {
        return members;
    }

    @Override
    public void setSchedules(List schedules) {
        this.schedules = schedules;
    }

    @Override
    public int getOrder() { return order; }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean supportsMembers() {
        return true;
    }

    @Override
    public int getIconRes() {
        return 2131230896;
    }

    @Override
    public int getColorRes() {
        return 2131099813;
    }

    @Override
    public int getImageRes() {
        return 2131230895;
    }

    @Override
    public int getDeviceType() {
        return 4;
    }

    @Override
    public boolean isMultiChannel() {
        return true;
    }

    @Override
    public boolean isGroupEnabled() {
        return enabled;
    }

    @Override
    public void setGroupEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int type_name() {
        return 2131821711;
    }

    /**
     * Integer.MAX_VALUE means there is no practical cap on how many members a group may have.
     */
    @Override
    public int getMaxMembers() {
        return Integer.MAX_VALUE;
    }

    public GroupDevice(Context context, String deviceId, String ipAddress, int port, String deviceName, int action, int groupId, Device.ConnectionInfo deviceOptions) {
        super(context, deviceId, ipAddress, port, deviceName, action, groupId, deviceOptions);
    }
}
