/*
 * Keeps a checked flag and turns it into the state_checked drawable state, so a background
 * selector can draw ticked rows. setChecked and toggle change the flag and then ask for the
 * drawable state again, which runs onCreateDrawableState.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that a ListView in CHOICE_MODE_MULTIPLE can tick: it keeps the checked state and
 * shows it through state_checked in its background.
 */
public class CheckedLinearLayout extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean mChecked;

	public CheckedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change refreshes, so a ListView setting the same state on every bind causes
		// no extra redraw.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
