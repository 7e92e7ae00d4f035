/*
 * Shows a row of three dot images whose drawables reflect an integer state. The constructor
 * inflates the layout into this view, loads four drawables and draws the initial state. setState
 * stores a new value and redraws through updateIcons, while setEnabled only changes the dots'
 * opacity.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

public class AirQualityView extends LinearLayout {
	
	/**
	 * Starts at 0, which falls to the default case, so all dots begin with the default drawable.
	 */
	private int state = 0;
	private ImageView dotLeft;
	private ImageView dotCenter;
	private ImageView dotRight;
	private Drawable iconPrimary;
	private Drawable iconSecondary;
	private Drawable iconAlert;
	private Drawable iconDefault;
	
	/**
	 * Must run before updateIcons or setEnabled, since both use the dot views and drawables
	 * assigned here. Inflating with this view as root attaches the layout as its children.
	 */
	private void initialize() {
		
		View inflatedLayout = View.inflate(getContext(), 2131493084, this);
		
		this.dotLeft = inflatedLayout.findViewById(R.id.left_dot);
		this.dotCenter = inflatedLayout.findViewById(R.id.center_dot);
		this.dotRight = inflatedLayout.findViewById(R.id.right_dot);
		this.iconPrimary = ResourcesCompat.getDrawable(getResources(),
			2131230805,
			getContext().getTheme());
		this.iconSecondary = ResourcesCompat.getDrawable(getResources(),
			2131230808,
			getContext().getTheme());
		this.iconAlert = ResourcesCompat.getDrawable(getResources(),
			2131230807,
			getContext().getTheme());
		this.iconDefault = ResourcesCompat.getDrawable(getResources(),
			2131230806,
			getContext().getTheme());

		updateIcons();
		
	}
	
	private void updateIcons() {
		// Cleared first so that a blink left over from state 6 or 7 stops when the state changes
		// to any other value.
		this.dotRight.clearAnimation();
		
		// States 1 to 7 each pick a combination of drawables. Any other value, including 0 and
		// negatives, shows the default drawable on all three dots.
		switch (this.getState()) {
			
			case(1):
				this.dotLeft.setImageDrawable(iconPrimary);
				this.dotCenter.setImageDrawable(iconDefault);
				this.dotRight.setImageDrawable(iconDefault);
				break;
			
			case(2):
				this.dotLeft.setImageDrawable(iconPrimary);
				this.dotCenter.setImageDrawable(iconSecondary);
				this.dotRight.setImageDrawable(iconDefault);
				break;
			
			case(3):
				this.dotLeft.setImageDrawable(iconDefault);
				this.dotCenter.setImageDrawable(iconSecondary);
				this.dotRight.setImageDrawable(iconDefault);
				break;
			
			case(4):
				this.dotLeft.setImageDrawable(iconDefault);
				this.dotCenter.setImageDrawable(iconSecondary);
				this.dotRight.setImageDrawable(iconAlert);
				break;
			
			case(5):
				this.dotLeft.setImageDrawable(iconDefault);
				this.dotCenter.setImageDrawable(iconDefault);
				this.dotRight.setImageDrawable(iconAlert);
				break;
			
			case(6):
				this.dotLeft.setImageDrawable(iconDefault);
				this.dotCenter.setImageDrawable(iconDefault);
				this.dotRight.setImageDrawable(iconAlert);
				// Blinks the right dot endlessly with an 800 ms cycle. State 7 does the same with
				// a 300 ms cycle, so it blinks faster.
				Animation loadAnimation = AnimationUtils.loadAnimation
					(getContext(), R.anim.blink);
				loadAnimation.reset();
				loadAnimation.setDuration(800);
				loadAnimation.setRepeatCount(Animation.INFINITE);
				this.dotRight.setAnimation(loadAnimation);
				break;
			
			case(7):
				this.dotLeft.setImageDrawable(iconDefault);
				this.dotCenter.setImageDrawable(iconDefault);
				this.dotRight.setImageDrawable(iconAlert);
				Animation loadAnimation1 = AnimationUtils.loadAnimation
					(getContext(), R.anim.blink);
				loadAnimation1.reset();
				loadAnimation1.setDuration(300);
				loadAnimation1.setRepeatCount(Animation.INFINITE);
				this.dotRight.setAnimation(loadAnimation1);
				break;
			
			default:
				this.dotLeft.setImageDrawable(iconDefault);
				this.dotCenter.setImageDrawable(iconDefault);
				this.dotRight.setImageDrawable(iconDefault);
				break;
			
		}
		
	}
	
	public AirQualityView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		this.initialize();
		
	}
	
	public int getState() {
		return state;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Disabled dots are drawn at 30% opacity. The drawables and any running animation are left
		// as they are.
		if(!enabled) {
			dotLeft.setAlpha(.3f);
			dotCenter.setAlpha(.3f);
			dotRight.setAlpha(.3f);
		} else {
			dotLeft.setAlpha(1f);
			dotCenter.setAlpha(1f);
			dotRight.setAlpha(1f);
		}
		
	}
	
	/**
	 * There is no range check, so for example setState(9) shows three default dots.
	 */
	public void setState(int value) {
		this.state = value;
		this.updateIcons();
	}
	
}
