package com.garreno.si_comfort;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
* This is a custom subclass of {@link SwitchCompat} that
* overrides the setter for the {@link SwitchCompat}'s
* {@link CompoundButton.OnCheckedChangeListener}.
*
* It introduces a new method {@code setSilentChecked()},
* that changes the switch's state without calling its regular
* {@link CompoundButton.OnCheckedChangeListener}.
*/
public class ProgSwitch extends SwitchCompat {

	/**
	* Stores the current {@link SwitchCompat}'s state change listener.
	*/
	private OnCheckedChangeListener checkedChangeListener;

	/**
	* Stores a custom {@link CompoundButton.OnCheckedChangeListener}
	* that is called when the state is set silently.
	*/
	private OnCheckedChangeListener silentCheckedChangeListener;

	/**
	* Creates a new {@link ProgSwitch} instance.
	* @param context The context of this {@link ProgSwitch}.
	* @param attrs A {@link AttributeSet} required by the superclass.
	*/
	public ProgSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A copy is kept because CompoundButton has no public getter for its listener.
	 * setSilentChecked needs that copy to restore it.
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(listener);
		checkedChangeListener = listener;
	}

	/**
	* Sets the {@link OnCheckedChangeListener} that will be
	* called if the state of this {@link SwitchCompat} is
	* set without firing the regular listener.
	* @param listener The {@link OnCheckedChangeListener} to be called.
	*/
	public void setOnSilentCheckedChangeListener(OnCheckedChangeListener listener) {
		silentCheckedChangeListener = listener;
	}

	/**
	* Set the checked state of this switch without calling
	* the regular {@link CompoundButton.OnCheckedChangeListener}
	* but only the silent listener, if one has been set
	* (see {@link #setOnSilentCheckedChangeListener(CompoundButton.OnCheckedChangeListener)}).
	* @param checked {@code true} if the {@link SwitchCompat} should be set to 'on'
	*/
	public void setSilentChecked(boolean checked) {
		// First we hide the 'real' listener
		OnCheckedChangeListener oldListener = checkedChangeListener;
		// This goes through the overriding setter, which also nulls checkedChangeListener. That is
		// why the old value is saved first.
		setOnCheckedChangeListener(null);
		setChecked(checked);
		// Call custom silent listener, if present
		if(silentCheckedChangeListener != null) {
			silentCheckedChangeListener.onCheckedChanged(this, checked);
		}
		// Then we restore the real listener.
		setOnCheckedChangeListener(oldListener);
	}
}
