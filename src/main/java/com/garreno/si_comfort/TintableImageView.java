/*
 * Image view that recolours its drawable whenever its drawable state changes. The colour for the
 * current state comes from a colour list set in the TintableImageView style attributes.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.TintableImageView, defStyleAttr, 0
        );

        // Index 0 is the first attribute of the styleable. It is null when unset, and then no tint
        // is applied.
        tintList = attributes.getColorStateList(0);

        attributes.recycle();
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null) {
            setColorFilter(tintList.getColorForState(
                    getDrawableState(), tintList.getDefaultColor()
            ), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
