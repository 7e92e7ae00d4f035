/*
 * Groups slots by credential kind, giving each group a slot count plus name, title and icon
 * resource ids. getSlots maps a group to its Slot constants.
 */
package com.garreno.si_comfort.backend;

import com.garreno.si_comfort.R;

import java.util.EnumSet;

public enum SlotGroup {

    FINGERPRINT_GRP(4, R.string.fingerprint_group, R.string.fingerprint_group_small,
            R.drawable.fingerprint),
    RFID_TAG_GRP(3, R.string.rfid_tag_group, R.string.rfid_tag_group_small,
            R.drawable.ic_header_rfid),
    PIN_CODE_GRP(1, R.string.pin_code_group, R.string.pin_code_group_small,
            R.drawable.ic_pincode),
    BT_DEVICE_GRP(3, R.string.bluetooth_group, R.string.bluetooth_group_small,
            R.drawable.bluetooth),
    BT_DEVICE_CODE_GRP(3, R.string.bluetooth_code_group, R.string.bluetooth_code_group_small,
            R.drawable.bluetooth),
    BT_TRANSMITTER_GRP(3, R.string.bluetooth_transmitter_group, R.string.bluetooth_transmitter_group_small,
            R.drawable.bluetooth),
    APP_GRP(1, R.string.app_group, R.string.other_group_small,
            R.drawable.ic_app),
    OTHER_GRP(9, R.string.other_group_small, R.string.other_group_small,
            R.drawable.ic_other);

    private final int nameRes;
    private final int titleRes;
    private final int iconRes;
    /**
     * Stored separately and not derived from getSlots. For OTHER_GRP it is 9, while getSlots
     * returns no slots.
     */
    private final int slotCount;

    /**
     * Arguments come in the order count, name, title, icon, which differs from the order the
     * fields are declared.
     */
    private SlotGroup(int slotCount, int name, int title, int icon) {
        nameRes = name;
        titleRes = title;
        iconRes = icon;
        this.slotCount = slotCount;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public int getNameRes() {
        return nameRes;
    }

    /**
     * EnumSet.range includes both ends and follows Slot declaration order, so FINGERPRINT_GRP
     * yields the four FP_FINGER constants and a single-constant range yields one slot. OTHER_GRP
     * has no case and falls through to an empty set. The raw return type leaves callers to cast
     * elements to Slot.
     */
    public static EnumSet getSlots(SlotGroup group) {
        switch (group) {
            case FINGERPRINT_GRP: {
                return EnumSet.range(Slot.FP_FINGER_1, Slot.FP_FINGER_4);
            }
            case RFID_TAG_GRP: {
                return EnumSet.range(Slot.RFID_TAG_1, Slot.RFID_TAG_3);
            }
            case PIN_CODE_GRP: {
                return EnumSet.range(Slot.PIN_CODE_1, Slot.PIN_CODE_1);
            }
            case BT_DEVICE_GRP: {
                return EnumSet.range(Slot.BT_DEVICE_1, Slot.BT_DEVICE_3);
            }
            case BT_DEVICE_CODE_GRP: {
                return EnumSet.range(Slot.BT_CODE_1, Slot.BT_CODE_3);
            }
            case BT_TRANSMITTER_GRP: {
                return EnumSet.range(Slot.BT_TRANSMITTER_1, Slot.BT_TRANSMITTER_3);
            }
            case APP_GRP: {
                return EnumSet.range(Slot.APP, Slot.APP);
            }
        }

        return EnumSet.noneOf(Slot.class);
    }
}
