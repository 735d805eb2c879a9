/*
 * Passes every size change of this LinearLayout to one optional listener, so a screen can react
 * when the input method shrinks or grows its window; setOnResizeListener sets or replaces the
 * listener, and onSizeChanged calls it after the layout's own handling.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root of a screen with adjustResize: tells its listener each time its size changes, as it
 * does when the input method opens (smaller) or closes (bigger).
 */
public class ResizeLayout extends LinearLayout {

	public interface OnResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mListener;

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, size changes go no further than the layout itself.
		if (mListener != null) {
			mListener.onResize(w, h, oldw, oldh);
		}
	}
}
