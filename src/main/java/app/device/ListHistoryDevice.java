/*
 * Extends EnOceanDevice with a fixed variant of 0 and keeps a history of entries that is sorted
 * newest first whenever it is set. getAngle and getOrientation are derived from the stored state,
 * type and flag, unless an explicit angle has been set, so setState, setType and setFlag change
 * what those two methods return. The remaining setters only store values for their getters.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ListHistoryDevice extends EnOceanDevice {

    private int state;
    private int level;
    private int type;
    private int flag;
    private int offset;
    private int threshold;

    @Override
    public List getEntries() {
        return entries;
    }

    /**
     * Holds the list passed to setEntries itself, so the sort there also reorders the caller's
     * list.
     */
    private List entries;

    // Orders dates newest first
    private static final Comparator DATE_DESC_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareDates((Date) o1,(Date) o2);
        }

        // Swapping the operands reverses Date's natural order, so a later date sorts before an
        // earlier one. A null element makes compareTo throw NullPointerException.
        public int compareDates(final Date lhs, final Date rhs) {
            return rhs.compareTo(lhs);
        }
    };
    /**
     * A value of -1 marks that no explicit angle was set, which makes getAngle derive one; setting
     * -1 again restores that derivation.
     */
    private int angle = -1;
    private List items;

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
        return 2131230881;
    }

    @Override
    public int getImageRes() {
        return 2131230880;
    }

    @Override
    public int type_name() {
        return 2131821444;
    }

    /**
     * Fixed at 0 whatever was passed to the constructor, while SortedHistoryDevice fixes it at 1.
     */
    @Override
    public int getVariant() {
        return 0;
    }

    @Override
    public boolean supportsHistory() {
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
    public boolean isControllable() {
        return true;
    }

    @Override
    public boolean isAdjustable() {
        return true;
    }

    @Override
    public boolean supportsListing() {
        return true;
    }

    @Override
    public boolean supportsSorting() {
        return true;
    }

    @Override
    public boolean isTogglable() {
        return true;
    }

    /**
     * An explicit angle other than -1 always wins. Otherwise, state 1 gives 180 for type 1 and 90
     * for other types, state 2 gives 0, and state 3 gives 90 for type 1 and 180 for other types.
     * Any other state gives -1. Example: state 3 with type 2 gives 180.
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
    public void setAngle(int angle) { this.angle = angle; }

    @Override
    public void setEntries(List entries) {
        this.entries = entries;
        // Sorting in place throws for a null list, for elements that are not Date, or for a list
        // that cannot be modified; in each case the field has already been assigned when the throw
        // happens.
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
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) { this.state = state; }

    @Override
    public int getOrientation() {
        // The tests run in order. The result is 1 for state 2 with flag 2, or for state 3 with
        // flag 3 and type 2. Otherwise it is 0 for state 1 with flag 1 or 2, or for state 3 with
        // flag 2 or 3. Otherwise it is -1 if the flag or the state is 0, and 2 in every remaining
        // case. Example: state 3, flag 3 and type 1 misses the first test and gives 0, while state
        // 2 with flag 1 gives 2.
        return (getState() == 2 && getFlag() == 2) || (getState() == 3 && getFlag() == 3 && getType() == 2) ? 1 : (getState() == 1 && (getFlag() == 2 || getFlag() == 1)) || (getState() == 3 && (getFlag() == 2 || getFlag() == 3)) ? 0 : (getFlag() == 0 || getState() == 0) ? -1 : 2;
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
    public int getFlag() {
        return flag;
    }

    @Override
    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getOffset() { return offset; }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public List getItems2() {
        return items;
    }

    @Override
    public void setItems(List items) { this.items = items; }

    /**
     * All three constructors forward to the matching EnOceanDevice constructors, and each one
     * leaves angle at -1 and entries and items null.
     */
    public ListHistoryDevice(Context context, String device_id, String ip_address, int port, String encryption_key, int xkey_virtual, int hw_type) {
        super(context, device_id, ip_address, port, encryption_key, xkey_virtual, hw_type);
    }

    public ListHistoryDevice(Context context, String device_id, String ip_address, int port, int xkey_virtual) {
        super(context, device_id, ip_address, port, xkey_virtual);
    }

    public ListHistoryDevice(Context context, String device_id, String ip_address, int port, String encryption_key, int xkey_virtual, int hw_type, Device.ConnectionInfo options) {
        super(context, device_id, ip_address, port, encryption_key, xkey_virtual, hw_type, options);
    }

}
