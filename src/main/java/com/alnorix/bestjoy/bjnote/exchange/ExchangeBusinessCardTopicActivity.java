/*
 * Shows the exchange topic history for one business card number as a pull-to-refresh list.
 * checkIntent reads the "bid" extra into mMM and rejects the intent unless it passes the
 * card-number check. mMM then keys the local query, the column stamped on saved rows, and the
 * service URL. Server results are parsed into topic info objects, stored tagged with that number,
 * and read back with the highest _id first. Tapping a row opens that topic's elements screen.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.AdapterWrapper;
import com.alnorix.bestjoy.bjnote.utils.Query;

import java.io.InputStream;
import java.util.List;

/**
 * ExchangeBusinessCardTopicActivity 这个针对名片的交流主题组件设计成支持下拉刷新的形式
 * 显示一个名片的交换主题历史列表
 */
public class ExchangeBusinessCardTopicActivity extends ExchangeBusinessCardPullToRefreshActivity{
	private static final String TAG = "ExchangeBusinessCardTopicActivity";
	/**
	 * Descending _id order puts rows with larger ids at the top of the list.
	 */
	private static final String SORT_BY_ID = "_id desc";
	
	/**
	 * Card number taken from the intent in checkIntent; every query and save depends on it.
	 */
	private String mMM;
	private ExchangeTopicInfoAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
	    	DebugLogger.logD(TAG, "onCreate()");
			setTitle(R.string.app_exchange_bc_topic_history);
		}
	}
	
	@Override
	protected AdapterWrapper<CursorAdapter> getAdapterWrapper() {
        return new AdapterWrapper<CursorAdapter>(new ExchangeTopicInfoAdapter(mContext, null, true));
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		boolean isOk = false;
		if (intent != null) {
			// mMM is assigned even when the check below fails, but checkIntent then returns false.
			mMM = intent.getStringExtra("bid");
			if (Contents.MingDang.isMingDangNo(mMM)) {
				isOk = true;
			}
		}
		return isOk;
	}

	@Override
	protected Cursor loadLocal(ContentResolver cr) {
		// Filters on topic_query, the same column savedIntoDatabase fills with mMM, so only this
		// card's topics are loaded.
		return cr.query(BjnoteContent.ExchangeTopic.CONTENT_URI, 
				ExchangeTopicInfoAdapter.mProjection,
				"topic_query=?",
				new String[]{mMM},
				SORT_BY_ID);
	}

	@Override
	protected int savedIntoDatabase(ContentResolver cr,
			List<? extends InfoInterface> infoObjects) {
		//需要将当前列表对应的名片号作为一个值存储下来
		ContentValues cupdate = new ContentValues(1);
		// Stamping every saved row with mMM is what lets loadLocal find these rows again.
		cupdate.put("topic_query", mMM);
		
		int change = 0;
		for (InfoInterface infoObject : infoObjects) {
			ExchangeTopicInfo topicInfo = (ExchangeTopicInfo) infoObject;
			if (topicInfo.saveInDatebase(cr, cupdate)) {
				change++;
				DebugLogger.logD(TAG, "insertOrUpdate successfully "+topicInfo.mTopicPassword);
			} else {
				DebugLogger.logD(TAG, "inser failedly "+topicInfo.mTopicPassword);
			}
		}
		// Counts only saves that returned true; failed saves are logged and skipped.
		return change;
	}

	@Override
	protected List<? extends InfoInterface> getServiceInfoList(
			InputStream is, PageInfo pageInfo) {
		return ExchangeTopicInfo.parseList(is, pageInfo);
	}

	@Override
	protected Query getQuery() {
		//查询参数就是名片号mMM,没有过滤器
		Query query = new Query();
		query.qServiceUrl = Contents.MingDang.buildJoinExchangeBCHistory(mMM);
		return query;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ExchangeTopicInfoAdapter.TopicInfoAdapterViewHolder viewHolder = (ExchangeTopicInfoAdapter.TopicInfoAdapterViewHolder) view.getTag();
		if(viewHolder != null) {
			String topicId = viewHolder.mTopicId;
			DebugLogger.logE(TAG, "onItemClick topicId is "+topicId);
			// Rows with a null or empty topic id do nothing when tapped.
			if (!TextUtils.isEmpty(topicId)) {
				Intent intent = ExchangeBusinessCardTopicElementsActivity.createIntent(mContext, topicId);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Stores the number under "bid", the key checkIntent reads.
	 */
	public static Intent createIntent(Context context, String mingdangNo) {
		Intent intent = new Intent(context, ExchangeBusinessCardTopicActivity.class);
		intent.putExtra("bid", mingdangNo);
		return intent;
	}
}
