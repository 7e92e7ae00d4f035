/*
 * Pairs a Slot with an entry index and a Context used to turn the slot's resource ids into display
 * text.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;

import java.util.Objects;

public class SlotEntry {

    private final Context context;
    private final int index;
    private final Slot slot;
    /**
     * Copied from the slot at construction. getIconRes reads this copy while getGroup asks the
     * slot again, and both give the same group.
     */
    private final SlotGroup group;

    private boolean dirty;

    public Slot getSlot() {
        return slot;
    }

    public SlotGroup getGroup() {
        return slot.getGroup();
    }

    public int getIconRes() {
        return group.getIconRes();
    }

    public SlotEntry(Context context, int index, Slot slot) {
        this.context = context;
        this.index = index;
        this.slot = slot;
        group = slot.getGroup();

        dirty = false;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Two entries are equal when both index and slot match. Context and dirty are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        SlotEntry other = (SlotEntry) obj;
        return (Objects.equals(index, other.index)
                && Objects.equals(slot, other.slot));
    }

    @Override
    public String toString() {
        // Builds the label, then a space and the description, skipping any part whose resource id
        // is 0. PIN_CODE_1 yields only its label, and if both ids are 0 the result is an empty
        // string.
        String res = "";

        if (slot.getLabelRes() != 0) {
            res += context.getString(slot.getLabelRes());
        }
        if (slot.getDescriptionRes() != 0) {
            res += " " + context.getString(slot.getDescriptionRes());
        }

        return res;
    }
}
