/*
 * A NumberPicker whose selection divider takes the theme's colorAccent and whose input EditText
 * uses text size 25. Both constructors apply the divider color, and the three addView overrides
 * size any EditText added through them, including children the picker adds for itself.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.garreno.si_comfort.R;

import java.lang.reflect.Field;

public class SizedNumberPicker extends NumberPicker {

    public SizedNumberPicker(Context context) {
        super(context);
        applySelectionDividerColor();
    }

    public SizedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySelectionDividerColor();
    }

    private void applySelectionDividerColor() {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, tv.data holds the color when the attribute resolves to a color
        // value.
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        int primiaryColor = tv.data;
        try {
            // Replaces the private divider drawable through reflection. Any exception is printed
            // and the default divider stays.
            Field selectionDivider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            selectionDivider.setAccessible(true);
            selectionDivider.set(this, new ColorDrawable(primiaryColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void styleEditText(View view) {
        // The single-argument setTextSize takes scaled pixels, so the size follows the user's font
        // scale.
        if (view instanceof EditText) {
            ((EditText) view).setTextSize(25);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

}
