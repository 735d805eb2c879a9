/*
 * Shows an account's avatar and name inside a preference row. Both setters store their value and
 * refresh the matching view only if onCreateView has already found it. Otherwise onCreateView
 * applies the stored values once the layout exists, so setters may be called before or after the
 * view is built. The avatar loads asynchronously through PhotoManagerService and is hidden when no
 * MD is set.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

public class AccountSettingPreference extends Preference {
	public String mAccountMd;
	private ImageView mAccountAvator;
	private TextView mAccountName;
	private String mAccountNameStr;

	/**
	 * The class name identifies this preference's avatar requests to PhotoManagerService.
	 */
	private static final String TOKEN = AccountSettingPreference.class.getName();
	
	private Context mContext;
	public AccountSettingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		return super.getView(convertView, parent);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View ret = super.onCreateView(parent);
		// The layout inflated by the base class must contain account_avator and account_name,
		// since both views are used without null checks.
		mAccountAvator = (ImageView)ret.findViewById(R.id.account_avator);
		loadImage();
		mAccountName = (TextView) ret.findViewById(R.id.account_name);
		loadAccountNameView();
		onBindView(ret);
		return ret;
	}
	
	private void loadImage() {
		if (mAccountMd != null) {
			mAccountAvator.setVisibility(View.VISIBLE);
			PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, mAccountAvator, 
					mAccountMd,
					null , PhotoManagerUtils.TaskType.ACCOUNTAVATOR);
		}else {
			// Clearing the bitmap prevents an earlier account's avatar from being shown if the
			// view is made visible again.
			mAccountAvator.setImageBitmap(null);
			mAccountAvator.setVisibility(View.GONE);
		}
	}
	
	private void loadAccountNameView() {
		mAccountName.setText(mAccountNameStr);
	}
	
	public void setAccountName(String accountName) {
		mAccountNameStr = accountName;
		// Before the view exists, the name is only stored and is applied later in onCreateView.
		if (mAccountName != null) {
			loadAccountNameView();
		}
	}
	
	public void setAccountMd(String accountMd) {
		mAccountMd = accountMd;
		if (mAccountAvator != null) {
			loadImage();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

	public ImageView getAccountAvator() {
		return mAccountAvator;
	}

}
