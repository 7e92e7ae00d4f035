package com.garreno.si_comfort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar for scrolling screens: while a finger drags the thumb, the scrolling parents may not
 * take the gesture over, so a slightly diagonal drag moves the thumb instead of the page.
 */
public class ScrollAwareSeekBar extends AppCompatSeekBar {

    public ScrollAwareSeekBar(Context context) {
        super(context);
    }

    public ScrollAwareSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollAwareSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null && isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
