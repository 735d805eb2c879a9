/*
 * Pull-to-refresh list of ZHT records for the one phone number passed as the "tel" extra. The
 * activity fills in hooks of PullToRefreshListWithoutPageActivity. getQuery builds the service URL
 * from the tel, and getServiceInfoList parses the response with ZhtCardInfo.parseList.
 * savedIntoDatabase stores each record tagged with that tel, and loadLocal reads rows for the same
 * tel back into ZhtCardInfoAdapter. The adapter's photo token is released in onDestroy.
 */
package com.alnorix.bestjoy.bjnote.passbook.zht;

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
import android.widget.ImageView;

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

public class ZhtCardListActivity extends PullToRefreshListWithoutPageActivity {
	private static final String TAG = "ZhtCardListActivity";
	private ImageView mZhtCardBg;
	private ZhtCardInfoAdapter mZhtCardInfoAdapter;
	private String mTel;
	private static boolean DEBUG = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup when super.onCreate has already started finishing the activity.
		if (isFinishing()) {
			return;
		}
		setTitle(R.string.zht_card_activity_title);
		DebugLogger.logD(TAG, "onCreate()");
	}
	private static final String SORT_BY_ID = "_id desc";
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mZhtCardInfoAdapter != null) {
			mZhtCardInfoAdapter.onClick(mContext, view);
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
	
	public static Intent createIntent(Context context, String tel) {
		Intent intent = new Intent(context, ZhtCardListActivity.class);
		// DEBUG is false, so the caller's tel is what gets passed.
		if (DEBUG) {
			intent.putExtra("tel", "13900000000");
		} else {
			intent.putExtra("tel", tel);
		}
		return intent;
	}
	
	@Override
	protected AdapterWrapper<? extends BaseAdapter> getAdapterWrapper() {
		// Created once with no cursor, so repeated calls wrap the same adapter instance.
		if (mZhtCardInfoAdapter == null) {
			mZhtCardInfoAdapter = new ZhtCardInfoAdapter(ZhtCardListActivity.this, null);
		}
		return new AdapterWrapper<BaseAdapter>(mZhtCardInfoAdapter);
	}
	@Override
	protected Cursor loadLocal(ContentResolver contentResovler) {
		return contentResovler.query(BjnoteContent.ZHT.CONTENT_URI, ZhtCardInfoAdapter.mProjection,
				ZhtCardInfoAdapter.TEL_SELECTION, new String[] {mTel}, null);
	}
	@Override
	protected int savedIntoDatabase(ContentResolver contentResovler, List<? extends InfoInterface> infoObjects) {
		ContentValues values = new ContentValues(1); 
		values.put("tel", mTel);
		int count = 0;
		for (InfoInterface infoInterface : infoObjects) {
			ZhtCardInfo cardInfo = (ZhtCardInfo) infoInterface;
			if (cardInfo.saveInDatebase(contentResovler, values)) {
				count++;
				DebugLogger.logD(TAG, "insertOrUpdate successfully " + cardInfo.mZhtId);
			} else {
				DebugLogger.logD(TAG, "inser failedly " + cardInfo.mZhtId);
			}
		}
		return count;
	}
	@Override
	protected List<? extends InfoInterface> getServiceInfoList(InputStream inputStream, PageInfo pageInfo) {
		return ZhtCardInfo.parseList(inputStream, pageInfo);
	}
	@Override
	protected Query getQuery() {
		Query query = new Query();
		query.qServiceUrl = BjnoteContent.ZHT.buildAllZhtCard(mTel);
		return query;
	}
	
	@Override
	public void onDestroy() {
		// Gives back the adapter's photo token before the base class tears down.
		if (mZhtCardInfoAdapter != null) {
			mZhtCardInfoAdapter.release();
		}
		super.onDestroy();
	}
	@Override
	protected int getContentLayout() {
		return R.layout.exchange_bc_pull_to_refresh_activity;
	}
}
