/*
 * Shows a pull-to-refresh list of photos whose data is not in the intent but in static fields of
 * two other activities. The boolean extra from createIntent chooses the source: member photos from
 * CircleMeMemberDetailsActivity, or circle photos from CircleMeQuanPhotoDetailsActivity.
 * checkIntent reads that flag, and onCreate, onItemClick and onDestroy each use the same flag to
 * pick the matching adapter.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

public class CircleMeMemberDetailsMorePhotoActivity extends CommonButtonTitleActivity implements AdapterView.OnItemClickListener{
	private static final String TAG = "CircleMeMemberDetailsActivity";
	private CircleMemberDetailPhotoInfoAdapter mAdapter;
	private CircleMeQuanDetailPhotoInfoAdapter mQuanAdapter;
	private static final String TOKEN = CircleMeMemberDetailsMorePhotoActivity.class.getName();
	private PullToRefreshListView mPullRefreshListView;
	private CircleMemberDetailPhotoInfo mCircleMemberDetailPhotoInfo;
	private static final String EXTRA_QUAN = "isQuan";
	private boolean mIsQuan = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			DebugLogger.logD(TAG, "onCreate()");
			setContentView(R.layout.circle_member_details_photo_more_activity);
			setTitle(R.string.app_module_name_photowall);
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			ListView mListView = mPullRefreshListView.getRefreshableView();
			// mIsQuan is read after super.onCreate, so it depends on checkIntent having stored the
			// flag by this point; otherwise it stays false and the member source is used.
			if (!mIsQuan) {
				mAdapter = new CircleMemberDetailPhotoInfoAdapter(this, CircleMeMemberDetailsActivity.mPhotos, PhotoManagerUtils.TaskType.CIRCLEMOREPHOTO);
				mListView.setAdapter(mAdapter);
			} else {
				mQuanAdapter = 
						new CircleMeQuanDetailPhotoInfoAdapter(this,
								CircleMeQuanPhotoDetailsActivity.mExtraCircleMeQuanDetailPhotoInfo,
								PhotoManagerUtils.TaskType.CIRCLEMOREPHOTO);
				mListView.setAdapter(mQuanAdapter);
			}
			mListView.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only the adapter that onCreate built for the chosen source.
		if (!mIsQuan) {
			if (mAdapter != null) 
				mAdapter.release();
		} else {
			if (mQuanAdapter != null)
				mQuanAdapter.release();
		}
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		boolean checkOK = false;
		// && binds tighter than ||, so the check passes if the member list is non-empty or the
		// circle data is non-null, whichever the flag names; for example, an empty member list
		// with circle data present still passes.
		if (CircleMeMemberDetailsActivity.mPhotos != null 
				&& CircleMeMemberDetailsActivity.mPhotos.size() != 0
				|| CircleMeQuanPhotoDetailsActivity.mExtraCircleMeQuanDetailPhotoInfo != null) {
			mIsQuan = intent.getBooleanExtra(EXTRA_QUAN, false);
			checkOK = true;
		} else {
			Log.w(TAG, "checkIntent failed due to no CircleMeMemberDetailsActivity.mPhotos or CircleMeQuanPhotoDetailsActivity.mExtraCircleMeQuanDetailPhotoInfo");
		}
		return checkOK;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mIsQuan) {
			// Forwards the position as well, so the adapter can find the clicked photo.
			mAdapter.onClick(mContext, view, position);
		} else {
			mQuanAdapter.onClick(mContext, view, position);
		}
	}

	/**
	 * Carries only the flag; the matching static data must already be filled in before this
	 * activity starts.
	 */
	public static Intent createIntent(Context context, boolean isQuan) {
		Intent intent = new Intent(context, CircleMeMemberDetailsMorePhotoActivity.class);
		intent.putExtra(EXTRA_QUAN, isQuan);
		return intent;
	}
}
