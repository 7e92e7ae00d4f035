/*
 * Extends EnOceanDevice with a fixed variant of 1 and a history of entries that is sorted newest
 * first when set, and also stores date, status, flagged and visible values. getAngle and
 * getOrientation derive their results from the stored state and type, and an explicitly set angle
 * takes priority in getAngle. Every other setter stores its value unchanged for the matching
 * getter.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SortedHistoryDevice extends EnOceanDevice {

    private boolean flagged;
    private boolean visible;
    /**
     * A value of -1 means no explicit angle is set, so getAngle derives one from state and type.
     */
    private int angle = -1;
    private int state;
    private int level;
    private int type;
    private int threshold;
    private int offset;

    @Override
    public List getEntries() {
        return entries;
    }

    /**
     * Holds the caller's own list, which setEntries sorts in place.
     */
    private List entries;

    // Orders dates newest first
    private static final Comparator DATE_DESC_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareDates((Date) o1,(Date) o2);
        }

        // Reversing the operands orders later dates first. A null date throws
        // NullPointerException.
        public int compareDates(final Date lhs, final Date rhs) {
            return rhs.compareTo(lhs);
        }
    };
    private int status;
    private Date date;

    @Override
    public int getColorRes() {
        return 2131099810;
    }

    @Override
    public int getDeviceType() {
        return -11;
    }

    @Override
    public int getIconRes() {
        return 2131230879;
    }

    @Override
    public int getImageRes() {
        return 2131230878;
    }

    @Override
    public int type_name() {
        return 2131821433;
    }

    /**
     * Fixed at 1, while ListHistoryDevice fixes it at 0.
     */
    @Override
    public int getVariant() {
        return 1;
    }

    @Override
    public boolean hasPosition() {
        return true;
    }

    @Override
    public boolean hasBattery() {
        return super.hasBattery();
    }

    @Override
    public boolean isSchedulable() {
        return true;
    }

    @Override
    public boolean isAdvanced() {
        return false;
    }

    @Override
    public boolean isControllable() {
        return true;
    }

    @Override
    public boolean isAdjustable() {
        return true;
    }

    @Override
    public boolean isPrimary() {
        return true;
    }

    /**
     * Returns the stored Date itself, which is null until setDate is called.
     */
    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean isTogglable() {
        return true;
    }

    /**
     * Uses the same derivation as ListHistoryDevice. Example: state 1 with type 1 gives 180, state
     * 2 gives 0 whatever the type, and an unknown state gives -1.
     */
    @Override
    public int getAngle() {
        int angle = this.angle;
        if (angle != -1) {
            return angle;
        }
        switch (getState()) {
            case 1:
                return (getType() == 1) ? 180 : 90;
            case 2:
                return 0;
            case 3:
                return (getType() == 1) ? 90 : 180;
        }
        return -1;
    }

    @Override
    public void setAngle(int angle) {
        this.angle = angle; }

    @Override
    public void setFlagged(boolean flagged) { this.flagged = flagged; }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public void setEntries(List entries) {
        this.entries = entries;
        // Throws for a null list, for elements that are not Date, or for a list that cannot be
        // modified, after the field has already been assigned.
        Collections.sort(entries, DATE_DESC_COMPARATOR);
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) { this.state = state; }

    @Override
    public int getOrientation() {
        // The result is 1 for state 2, or for state 3 with type 2. Otherwise it is 0 for state 1
        // or 3, then -1 for state 0, and 2 for anything else. Unlike ListHistoryDevice, no flag is
        // consulted. Example: state 3 with type 1 gives 0, and state 4 gives 2.
        return (getState() == 2 || (getState() == 3 && getType() == 2)) ? 1 : (getState() == 1 || getState() == 3) ? 0 : (getState() == 0) ? -1 : 2;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getThreshold() {
        return threshold;
    }

    @Override
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) { this.status = status; }

    @Override
    public int getOffset() { return offset; }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Both constructors forward to EnOceanDevice. angle starts at -1, and entries and date start
     * null.
     */
    public SortedHistoryDevice(Context context, String device_id, String ip_address, int port, String encryption_key, int xkey_virtual, int hw_type) {
        super(context, device_id, ip_address, port, encryption_key, xkey_virtual, hw_type);
    }

    public SortedHistoryDevice(Context context, String device_id, String ip_address, int port, String encryption_key, int xkey_virtual, int hw_type, Device.ConnectionInfo options) {
        super(context, device_id, ip_address, port, encryption_key, xkey_virtual, hw_type, options);
    }
}
