/*
 * Lists the circle topics for one phone number with pull-to-refresh by filling in the hooks of its
 * base list activity. checkIntent reads the number, getQuery builds the service URL from it, and
 * getServiceInfoList parses the response into CircleTopicInfo items. savedIntoDatabase stores each
 * item tagged with the number in topic_query, and loadLocal reads back only rows with that tag, so
 * the same mTel links the cached and fetched data.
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

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.exchange.InfoInterface;
import com.alnorix.bestjoy.bjnote.exchange.PageInfo;
import com.alnorix.bestjoy.bjnote.exchange.PullToRefreshListWithoutPageActivity;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.AdapterWrapper;
import com.alnorix.bestjoy.bjnote.utils.Query;

import java.io.InputStream;
import java.util.List;

public class CircleMeMainActivity extends PullToRefreshListWithoutPageActivity{
	private static final String TAG = "CircleMeMainActivity";
	
	private String mTel;
	private CircleTopicInfoAdapter mInternalCircleTopicInfoAdapter;
	private static final String SORT_BY_ID = "_id desc";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!this.isFinishing()) {
			DebugLogger.logD(TAG, "onCreate()");
			setTitle(R.string.module_label_laquanzi);
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mInternalCircleTopicInfoAdapter != null) {
			mInternalCircleTopicInfoAdapter.onClick(mContext, view);
		}
	}
	
	@Override
	protected boolean checkIntent(Intent intent) {
		if (intent != null) {
			mTel = intent.getStringExtra("tel");
			if (TextUtils.isEmpty(mTel)) {
				DebugLogger.logE(TAG, "onCreate() no find tel from intent");
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the same "tel" key that checkIntent reads.
	 */
	public static Intent createIntent(Context context, String tel) {
		Intent intent = new Intent(context, CircleMeMainActivity.class);
		intent.putExtra("tel", tel);
		return intent;
	}


	@Override
	protected AdapterWrapper<? extends BaseAdapter> getAdapterWrapper() {
		// The adapter is created once with no cursor and reused; only the wrapper is new on each
		// call.
		if (mInternalCircleTopicInfoAdapter == null) {
			mInternalCircleTopicInfoAdapter = new CircleTopicInfoAdapter(this, null);
		}
		return new AdapterWrapper<BaseAdapter>(mInternalCircleTopicInfoAdapter);
	}


	@Override
	protected Cursor loadLocal(ContentResolver cr) {
		// Selects rows whose topic_query matches the tag written in savedIntoDatabase, with a null
		// sort order.
		return cr.query(BjnoteContent.CircleTopic.CONTENT_URI, CircleTopicInfoAdapter.mProjection, "topic_query"
				+ "=?", new String[] {
			mTel
		}, null);
	}


	@Override
	protected int savedIntoDatabase(ContentResolver cr, List<? extends InfoInterface> list) {
		// One ContentValues holding the tag is passed to every item, and count includes only
		// successful saves; for example, 5 items with 1 failure returns 4. The cast requires the
		// list to hold CircleTopicInfo items.
		int count = 0;
		ContentValues cv = new ContentValues(1);
		cv.put("topic_query", mTel);
		for(InfoInterface e: list) {
			CircleTopicInfo info = (CircleTopicInfo)e;
			if (info.saveInDatebase(cr,cv)) {
				count++;
				DebugLogger.logD(TAG, "insertOrUpdate successfully " + info.mCircleName);
			}else {
				DebugLogger.logD(TAG, "inser failedly " + info.mCircleName);
			}
		}
		return count;
	}


	@Override
	protected List<? extends InfoInterface> getServiceInfoList(InputStream is, PageInfo pageInfo) {
		return CircleTopicInfo.parseList(is, pageInfo);
	}


	@Override
	protected Query getQuery() {
		Query q = new Query();
		q.qServiceUrl = BjnoteContent.CircleTopic.getCircleTopic(mTel);
		return q;
	}
	
	@Override
	public void onDestroy() {
		if (mInternalCircleTopicInfoAdapter != null) {
			// Releases the adapter before the base class tears down.
			mInternalCircleTopicInfoAdapter.release();
		}
		super.onDestroy();
	}


	@Override
	protected int getContentLayout() {
		return R.layout.exchange_bc_pull_to_refresh_activity;
	}
}
