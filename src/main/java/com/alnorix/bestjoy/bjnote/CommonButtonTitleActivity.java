/*
 * Base class for screens that use the app's title bar. onCreate removes the system title and lets
 * the subclass check its Intent. setContentView then adds the bar around the layout when the
 * layout lacks it, and wires the back and right buttons to onClick. onClick closes the screen on
 * back and leaves the other buttons to subclasses.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A screen under the app's title bar: a back button on the left, the title, and a right button
 * (hidden until a screen shows it) beside a progress spinner.
 */
public abstract class CommonButtonTitleActivity extends Activity implements View.OnClickListener {

	protected Context mContext;
	protected Button mBackBtn;
	protected Button mRefreshBtn;
	protected ProgressBar mRefreshing;
	private TextView mTitleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		// finish only marks the screen to close, and a subclass's onCreate still continues after
		// super.onCreate. Subclasses therefore check isFinishing before building their views.
		if (!checkIntent(getIntent())) {
			finish();
		}
	}

	/** Reads the screen's extras; false finishes the screen. */
	protected abstract boolean checkIntent(Intent intent);

	/** Puts the layout under the title bar, unless the layout holds the bar itself. */
	@Override
	public void setContentView(int layoutResID) {
		View content = getLayoutInflater().inflate(layoutResID, null);
		if (content.findViewById(R.id.button_back) == null) {
			LinearLayout page = new LinearLayout(this);
			page.setOrientation(LinearLayout.VERTICAL);
			getLayoutInflater().inflate(R.layout.common_button_title, page);
			// Height 0 with weight 1 lets the content fill whatever space the bar leaves.
			page.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			content = page;
		}
		super.setContentView(content);
		// The layout, or the bar added around it, must contain bar_title, refreshing, button_back
		// and button_refresh for these lookups and listeners to work.
		mTitleView = (TextView) findViewById(R.id.bar_title);
		mTitleView.setText(getTitle());
		mRefreshing = (ProgressBar) findViewById(R.id.refreshing);
		mBackBtn = (Button) findViewById(R.id.button_back);
		mRefreshBtn = (Button) findViewById(R.id.button_refresh);
		mBackBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Null until setContentView has run. A title set before then is picked up from getTitle
		// inside setContentView.
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_back) {
			finish();
		}
	}
}
