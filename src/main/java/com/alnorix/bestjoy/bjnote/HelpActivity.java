/*
 * Shows the help layout. Done starts BJFILE and then closes this screen.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the help. JumpActivity opens it on the first start (and after an update) and finishes, and
 * the home screen's menu opens it later; Done leads on to the home screen in both cases, bringing
 * back the one that is already open.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		findViewById(R.id.done_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, BJFILE.class);
		// CLEAR_TOP closes the screens above a running home screen, and SINGLE_TOP delivers the
		// intent to that instance instead of recreating it. A new one is created only when none is
		// running.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
