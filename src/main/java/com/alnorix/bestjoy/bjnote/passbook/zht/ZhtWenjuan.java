/*
 * An activity that shows a web page in a WebView with zoom and JavaScript turned on, built from
 * four string values passed in the launching Intent. createIntent puts those values under the same
 * keys that checkIntent reads back into fields. onCreate then uses those fields for the title and,
 * after URL-encoding, for the page address. The only way out is the relabelled refresh button,
 * which finishes the activity.
 */
package com.alnorix.bestjoy.bjnote.passbook.zht;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;

public class ZhtWenjuan extends CommonButtonTitleActivity{
	private static final String TAG = "ZhtWenjuan";

	/**
	 * 格式需要注意：
	 * zhid					智密通的ID
	 * MM					用户的MM
	 * cell					用户的手机号码
	 * 
	 */
	private static final String ZHT_FORMAT = "http://www.survey-host.example/zht/zhtwj.aspx?zhid=%s&MM=%s&cell=%s";
	private WebView mWebView;
	private String mZhtName;
	private String mZhid;
	private String mMm;
	private String mTel;
	
	@Override
	protected boolean checkIntent(Intent intent) {
        if(intent == null) {
        	DebugLogger.logD(TAG, "checkIntent failed due to intent is null");
        	return false;
        }
        mMm = intent.getStringExtra("bid");
        if(TextUtils.isEmpty(mMm)) {
        	DebugLogger.logD(TAG, "checkIntent failed due to mm is empty");
        	return false;
        }
        mTel = intent.getStringExtra("tel");
        if(TextUtils.isEmpty(mTel)) {
        	DebugLogger.logD(TAG, "checkIntent failed due to mTel is empty");
        	return false;
        }
        mZhid = intent.getStringExtra("_id");
        if(TextUtils.isEmpty(mZhid)) {
        	DebugLogger.logD(TAG, "checkIntent failed due to mZhid is empty");
        	return false;
        }
        mZhtName = intent.getStringExtra("name");
        if(TextUtils.isEmpty(mZhtName)) {
        	DebugLogger.logD(TAG, "checkIntent failed due to mZhtName is empty");
        	return false;
        }
        
        return true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zht_wenjuan_layout);
		setTitle(mZhtName);
		// The back button is hidden and the refresh button takes the back label, so the refresh
		// case in onClick is the visible exit.
		mBackBtn.setVisibility(View.INVISIBLE);
		mRefreshBtn.setVisibility(View.VISIBLE);
		mRefreshBtn.setText(R.string.button_back);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		loadWenjuan(getUrl());
	}
	
	private String getUrl() {
		// Uri.encode escapes each value so characters such as '&' or spaces cannot split the
		// query; argument order follows the placeholders zhid, MM, cell.
		return String.format(ZHT_FORMAT, Uri.encode(mZhid), Uri.encode(mMm), Uri.encode(mTel));
	}
	
	private void loadWenjuan(String url) {
		DebugLogger.logD(TAG, "loadWenjuan() " + url);
		mWebView.loadUrl(url);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_refresh:
			finish();
			break;
		default:
			super.onClick(v);
			break;
		}
	
	}
	
	/**
	 * The keys must match checkIntent: mm goes under "bid", zhid under "_id", the name under
	 * "name" and the number under "tel".
	 */
	public static Intent createIntent(Context context, String zhid, String zhtName, String mm, String myNumber) {
		Intent intent = new Intent(context, ZhtWenjuan.class);
		intent.putExtra("bid", mm);
		intent.putExtra("_id", zhid);
		intent.putExtra("name", zhtName);
		intent.putExtra("tel", myNumber);
		return intent;
	}

}
