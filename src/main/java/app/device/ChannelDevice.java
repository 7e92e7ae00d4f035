/*
 * Models a channel device whose icons, images and titles are chosen from two codes, subvariant and
 * variant, and which keeps its per-channel code entries in one HashMap. Setters such as setRanges,
 * setLevel, setTimeout and setPosition only store their values, and the matching getters return
 * them unchanged, with no validation or clamping. Every add, get and remove call on entries goes
 * through channelMap, keyed by each entry's index, and both map getters hand out that same live
 * map. Firmware and hardware checks pass fixed version thresholds to helpers of the base Device
 * class.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.AccessEntry;
import com.garreno.si_comfort.backend.DefaultCodeEntry;
import com.garreno.si_comfort.backend.Device;

import java.util.HashMap;

public class ChannelDevice extends Device {
    private int count;
    private boolean enabled;
    private int speed;
    private int angle;
    private int timeout;
    private int level;
    private int stepSize;
    private int defaultValue;
    private int maxValue;
    private int minValue;
    private int extra;

    /**
     * Returns the live map, not a copy, so any change a caller makes is also seen by getChannel
     * and getEntryMap.
     */
    @Override
    public HashMap getCodeEntryMap() {
        return channelMap;
    }

    /**
     * Holds code entries keyed by each entry's getIndex value; a later entry with the same index
     * replaces the earlier one.
     */
    private HashMap channelMap = new HashMap();
    private int position;
    private int mode;
    private int offset;

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getStepSize() {
        return stepSize;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int getExtra() { return extra; }

    @Override
    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public int getMinValue() {
        return minValue;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getChannelAngle() {
        return angle;
    }

    @Override
    public boolean isDimmable() {
        return true;
    }

    /**
     * Only variant 2 counts as multi-mode, while isAvailableInMode and hasExtraControl instead
     * single out variant 3.
     */
    @Override
    public boolean isMultiMode() {
        return getVariant() == 2;
    }

    @Override
    public boolean isAvailableInMode() {
        return getVariant() != 3;
    }

    @Override
    public int getChannelOffset() {
        return offset;
    }

    @Override
    public HashMap getEntryMap() {
        return channelMap;
    }

    /**
     * Subvariants 2 and 3 have an icon for variant 3 only, while subvariants 0 and 1 each give
     * variants 1, 2 and 3 their own icon. Variant 3 maps to the same id in all four subvariants.
     * Any other pair, including subvariants outside 0 to 3, falls back to the id BasicDevice
     * returns from getImageRes. Example: subvariant 1 with variant 2 gives 2131230868, and
     * subvariant 2 with variant 1 gives the fallback.
     */
    @Override
    public int getIconRes() {
        switch (getSubvariant()) {
            case 2:
            case 3:
                switch (getVariant()) {
                    // The break leaves only the inner switch, so variant 3 reaches the return
                    // below it, while every other variant takes the fallback.
                    case 3: break;
                    default:
                        return 2131230992;
                }
                return 2131230892;
            case 1:
                switch (getVariant()) {
                    case 1:
                        return 2131230866;
                    case 2:
                        return 2131230868;
                    case 3:
                        return 2131230892;
                    default:
                        return 2131230992;
                }
            case 0:
                switch (getVariant()) {
                    case 1:
                        return 2131230889;
                    case 2:
                        return 2131230890;
                    case 3:
                        return 2131230892;
                    default:
                        return 2131230992;
                }
        }
        // Reached only for subvariants other than 0 to 3, because every inner case returns.
        return 2131230992;
    }

    /**
     * Mirrors getIconRes. Variant 2 gets the same alternate icon in subvariants 0 and 1.
     */
    @Override
    public int getImageRes() {
        // Has the same shape as getIconRes but uses a parallel set of ids, and variant 3 again
        // maps to one id in every subvariant.
        switch (getSubvariant()) {
            case 2:
            case 3:
                switch (getVariant()) {
                    case 3: break;
                    default:
                        return 2131230992;
                }
                return 2131230891;
            case 1:
                switch (getVariant()) {
                    case 1:
                        return 2131230865;
                    case 2:
                        return 2131230867;
                    case 3:
                        return 2131230891;
                    default:
                        return 2131230992;
                }
            case 0:
                switch (getVariant()) {
                    case 1:
                        return 2131230888;
                    case 2:
                        return 2131230867;
                    case 3:
                        return 2131230891;
                    default:
                        return 2131230992;
                }
        }
        return 2131230992;
    }

    /**
     * For variant 3, only getOffsetAlt2 returns a nonzero id. For every other variant,
     * getOffsetAlt and getOffsetAlt3 return nonzero ids and getOffsetAlt2 returns 0. getOffsetAlt2
     * and getOffsetAlt3 share the same id whenever it is nonzero.
     */
    @Override
    public int getOffsetAlt() {
        if (getVariant() == 3) {
            return 0;
        } else {
            return 2131231026;
        }
    }

    @Override
    public int getOffsetAlt2() {
        if (getVariant() == 3) {
            return 2131231028;
        } else {
            return 0;
        }
    }

    @Override
    public int getOffsetAlt3() {
        if (getVariant() == 3) {
            return 0;
        } else {
            return 2131231028;
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public int getDeviceType() {
        return 6;
    }

    /**
     * Chooses titles with the same nesting as getIconRes, but each of subvariants 0 to 3 gives
     * variant 3 a different title. Example: subvariant 3 with variant 3 gives 2131821701, and
     * subvariant 0 with variant 3 gives 2131821699. Unknown pairs fall back to the title id
     * BasicDevice returns.
     */
    @Override
    public int type_name() {
        switch (getSubvariant()) {
            case 3:
                switch (getVariant()) {
                    case 3: break;
                    default:
                        return 2131821721;
                }
                return 2131821701;
            case 2:
                switch (getVariant()) {
                    case 3: break;
                    default:
                        return 2131821721;
                }
                return 2131821702;
            case 1:
                switch (getVariant()) {
                    case 1:
                        return 2131821627;
                    case 2:
                        return 2131821628;
                    case 3:
                        return 2131821700;
                    default:
                        return 2131821721;
                }
            case 0:
                switch (getVariant()) {
                    case 1:
                        return 2131821697;
                    case 2:
                        return 2131821698;
                    case 3:
                        return 2131821699;
                    default:
                        return 2131821721;
                }
        }
        return 2131821721;
    }

    @Override
    public boolean isPulseCapable() {
        return true;
    }

    @Override
    public boolean hasBattery() {
        return true;
    }

    /**
     * Stores all five values as given. Nothing checks that minValue is below maxValue or that
     * defaultValue lies between them, and stepSize may be zero or negative.
     */
    @Override
    public void setRanges(int minValue, int maxValue, int stepSize, int defaultValue, int extra) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = stepSize;
        this.defaultValue = defaultValue;
        this.extra = extra;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean hasTimeout() {
        return true;
    }

    @Override
    public boolean hasRange() {
        return true;
    }

    @Override
    public boolean hasSteps() {
        return true;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setChannelAngle(int angle) {
        this.angle = angle;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void setChannelOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * True whenever the base class reports a hardware version below 1.1.
     */
    @Override
    public boolean needsHardwareUpgrade() {
        return !isHardwareVersionAtLeast("1.1");
    }

    /**
     * Uses put, so adding an entry whose index is already present overwrites the old entry instead
     * of keeping both.
     */
    @Override
    public void addCodeEntry(DefaultCodeEntry entry) {
        channelMap.put(entry.getIndex(), entry);
    }

    @Override
    public void addAccessEntry(AccessEntry entry) {
        // The cast throws ClassCastException for any AccessEntry that is not a DefaultCodeEntry.
        addCodeEntry((DefaultCodeEntry) entry);
    }

    @Override
    public void removeAccessEntry(Integer channel) {
        // Removing a channel that was never added leaves the map unchanged.
        channelMap.remove(channel);
    }

    /**
     * Treated as legacy when the base class reports a software version below 1.4.9, and
     * usesLegacyFirmware returns this same answer.
     */
    @Override
    public boolean isLegacyFirmware() {
        return !isSoftwareVersionAtLeast("1.4.9");
    }

    @Override
    public boolean usesLegacyFirmware() {
        return isLegacyFirmware();
    }

    /**
     * Returns null when no entry was added under this key, and the key must equal the value
     * addCodeEntry took from getIndex.
     */
    public DefaultCodeEntry getChannel(Integer channel) {
        return (DefaultCodeEntry) channelMap.get(channel);
    }

    @Override
    public AccessEntry getAccessEntry(Integer channel) {
        return getChannel(channel);
    }

    @Override
    public boolean hasExtraControl() {
        return getVariant() != 3;
    }

    /**
     * Uses the same colour id as BasicDevice, whatever the variant.
     */
    @Override
    public int getColorRes() {
        return 2131099812;
    }

    /**
     * Adds no state of its own: channelMap starts empty, every numeric field starts at 0 and
     * enabled starts false.
     */
    public ChannelDevice(Context context, String deviceId, String ipAddress, int port, String deviceKey, int mode, int variant, Device.ConnectionInfo options) {
        super(context, deviceId, ipAddress, port, deviceKey, mode, variant, options);
    }

    @Override
    public boolean isMotorized() {
        return true;
    }
}
