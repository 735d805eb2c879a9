/*
 * A ClickableSpan whose tap opens an AlertDialog titled with the number. The dialog's listener
 * turns the chosen index into a dial intent or an sms intent.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A phone number in a text. A tap offers the given items for the number: item 0 dials it, item 1
 * writes it a text message.
 */
public class PhoneClickableSpan extends ClickableSpan {

	private String mPhoneNumber;
	private Context mContext;
	private String[] mItems;

	public PhoneClickableSpan(String phoneNumber, Context context, String[] items) {
		mPhoneNumber = phoneNumber;
		mContext = context;
		mItems = items;
	}

	@Override
	public void onClick(View widget) {
		// AlertDialog needs a context that can show windows, such as an Activity, so mContext
		// should be one.
		new AlertDialog.Builder(mContext)
		.setTitle(mPhoneNumber)
		.setItems(mItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// ACTION_DIAL only fills in the dialer and places no call until the user
					// confirms. Indexes past 1 do nothing.
					mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhoneNumber)));
				} else if (which == 1) {
					mContext.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhoneNumber)));
				}
			}
		})
		.show();
	}
}
