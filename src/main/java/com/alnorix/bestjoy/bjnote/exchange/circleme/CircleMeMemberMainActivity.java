/*
 * Shows a grid of a circle's members with pull-to-refresh, keyed by the circle id "qmd", with the
 * circle name as the title. It fills in the base grid activity's hooks the same way as the topic
 * list: getQuery builds the URL from the id, savedIntoDatabase tags each parsed CircleMemberInfo
 * with qmd, and loadLocal reads back only rows with that tag. Two title-bar buttons open the
 * circle's photo page and its guestbook, passing the name, the circle id and the current account's
 * value from BjnoteAccountsManager.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.exchange.InfoInterface;
import com.alnorix.bestjoy.bjnote.exchange.PageInfo;
import com.alnorix.bestjoy.bjnote.exchange.PullToRefreshGridWithoutPageActivity;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.AdapterWrapper;
import com.alnorix.bestjoy.bjnote.utils.Query;

import java.io.InputStream;
import java.util.List;

public class CircleMeMemberMainActivity extends PullToRefreshGridWithoutPageActivity{
	private static final String TAG = "CircleMeMemberMainActivity";
	
	private String mQmd;
	private CircleMemberInfoAdapter mInternalCircleMemberInfoAdapter;
	private static final String SORT_BY_ID = "_id desc";
	private String qName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			DebugLogger.logD(TAG, "onCreate()");
			// qName is set in checkIntent, so the title depends on that hook having run during
			// super.onCreate.
			setTitle(qName);
			// button1 opens photos and button2 opens the guestbook; both are handled in onClick
			// below.
			TextView quanLiuYan = (TextView) findViewById(R.id.button2);
			TextView quanPhoto = (TextView) findViewById(R.id.button1);
			quanLiuYan.setOnClickListener(this);
			quanPhoto.setOnClickListener(this);
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button1: {
			this.startActivity(CircleMeQuanPhotoDetailsActivity.createIntent(this, 
					qName, 
					mQmd, 
					BjnoteAccountsManager.getInstance().getCurrentAccountMd())); 
		}
		break;
		case R.id.button2: {
			//留言簿
			this.startActivity(QuanFeedbackActivity.createIntent(mContext,
					qName, 
					mQmd, 
					BjnoteAccountsManager.getInstance().getCurrentAccountMd()));
		}
		break;
		// Any other id goes to the base class, which handles its own buttons.
		default:
			super.onClick(v);
		break;
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No null check here; the adapter is the one getAdapterWrapper created.
		mInternalCircleMemberInfoAdapter.onClick(this, view);
	}
	
	@Override
	protected boolean checkIntent(Intent intent) {
		// Succeeds only when both "qmd" and "name" are non-empty. mQmd is set even when the name
		// is missing and the check fails.
		if (intent != null) {
			mQmd = intent.getStringExtra("qmd");
			if (TextUtils.isEmpty(mQmd)) {
				DebugLogger.logE(TAG, "onCreate() no find qId from intent");
				
			} else {
				qName = intent.getStringExtra("name");
				if (TextUtils.isEmpty(qName)) {
					DebugLogger.logE(TAG, "onCreate() no find qName from intent");
				}else {
					return true;
				}
			}
		}
		return false;
	}

	public static Intent createIntent(Context context, String tel) {
		Intent intent = new Intent(context, CircleMeMemberMainActivity.class);
		intent.putExtra("tel", tel);
		return intent;
	}


	@Override
	protected AdapterWrapper<? extends BaseAdapter> getAdapterWrapper() {
		if (mInternalCircleMemberInfoAdapter == null) {
			// Created once with no cursor and reused across calls.
			mInternalCircleMemberInfoAdapter = new CircleMemberInfoAdapter(this, null);
		}
		return new AdapterWrapper<BaseAdapter>(mInternalCircleMemberInfoAdapter);
	}


	@Override
	protected Cursor loadLocal(ContentResolver cr) {
		// Reads rows tagged with the same qmd that savedIntoDatabase writes, unsorted.
		return cr.query(BjnoteContent.CircleTopicList.CONTENT_URI, 
				CircleMemberInfoAdapter.mProjection, "qmd"
				+ "=?", new String[] {
			mQmd
		}, null);
	}


	@Override
	protected int savedIntoDatabase(ContentResolver cr, List<? extends InfoInterface> list) {
		// Every item gets the same one-entry ContentValues with the circle id, and only successful
		// saves are counted; for example, 3 of 4 saved returns 3. The cast requires
		// CircleMemberInfo items.
		int count = 0;
		ContentValues cv = new ContentValues(1);
		cv.put("qmd", mQmd);
		for(InfoInterface e: list) {
			CircleMemberInfo info = (CircleMemberInfo)e;
			if (info.saveInDatebase(cr,cv)) {
				count++;
				DebugLogger.logD(TAG, "insertOrUpdate successfully " + info.mName);
			}else {
				DebugLogger.logD(TAG, "inser failedly " + info.mName);
			}
		}
		return count;
	}


	@Override
	protected List<? extends InfoInterface> getServiceInfoList(InputStream is, PageInfo pageInfo) {
		return CircleMemberInfo.parseList(is, pageInfo);
	}


	@Override
	protected Query getQuery() {
		Query q = new Query();
		// The service URL is derived from the circle id alone.
		q.qServiceUrl = BjnoteContent.CircleTopicList.getCircleTopicList(mQmd);
		return q;
	}
	
	@Override
	public void onDestroy() {
		if (mInternalCircleMemberInfoAdapter != null) {
			// Releases the adapter before the base class teardown.
			mInternalCircleMemberInfoAdapter.release();
		}
		super.onDestroy();
	}
	
	/**
	 * Fills exactly the two extras that checkIntent requires, "name" and "qmd".
	 */
	public static Intent getIntent(Context context, String name, String qId) {
		Intent intent = new Intent(context, CircleMeMemberMainActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("qmd", qId);
		return intent;
	}



	@Override
	protected int getContentLayout() {
		return R.layout.circle_member_main_activity;
	}
}
