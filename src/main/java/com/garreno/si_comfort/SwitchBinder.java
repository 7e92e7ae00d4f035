package com.garreno.si_comfort;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public final class SwitchBinder {

    /** The choice made in a single-choice dialog. */
    public static class SelectionHolder {
        public int index;
    }

    private SwitchBinder() {
    }

    /** A click anywhere on the row acts on its control (toggles a switch, opens a spinner). */
    public static void bindSwitchRow(final View control, View row) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                control.performClick();
            }
        });
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The text of a state code a device falls back to. */
    public static String describeCode(Context context, int code) {
        return context.getString(R.string.fallback_code, code);
    }
}
