/*
 * Supplies photo item views from a list of photo address strings, and also holds the column
 * indexes, projection and selection strings used for member detail rows. The task type given at
 * construction picks the item layout, caps the count for thumbnails and is passed to
 * PhotoManagerService, which loads each image asynchronously under this class's token. The token
 * is requested in the constructor and given back in release, so each adapter should be released
 * when its view goes away.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils.TaskType;

import java.util.List;

public class CircleMemberDetailPhotoInfoAdapter extends BaseAdapter {

	/**
	 * Each INDEX_ constant is the position of its column in mProjection below; change both
	 * together.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_CIRCLE_TOPIC_ID = 1;
	public static final int INDEX_CIRCLE_MEMBER_PID = 2;
	public static final int INDEX_CIRCLE_MEMBER_BID = 3;
	public static final int INDEX_DATE = 4;
	public static final int INDEX_CIRCLE_MEMBER_BLOG = 5;
	public static final int INDEX_CIRCLE_MEMBER_WEIBO = 6;
	public static final int INDEX_CIRCLE_MEMBER_PHOTO_COUNT = 7;
	public static final int INDEX_CIRCLE_MEMBER_PHOTO = 8;

	public static String[] mProjection = new String[] { "_id", "qmd", "pmd", "bid", "date", "data2",
			"data1", "photoCount", "photoName" };
	
	public static final String CIRCLE_MD_SELECTION = "qmd=?";
	public static final String CIRCLE_PMD_SELECTION = "pmd=?";
	/**
	 * Matches one member detail row; arguments go in qmd, pmd, bid order.
	 */
	public static final String CIRCLE_MD_PMD_MM_SELECTION = "qmd=? and pmd=? and bid=?";
	public static final String MM_SELECTION = "bid=?";
	
	public static class ViewHolder {
		public ImageView qAvator;
		public TextView mTimestamp;
	}

	/**
	 * The class name, so every instance of this adapter shares one token.
	 */
	private static final String TOKEN = CircleMemberDetailPhotoInfoAdapter.class.getName();
	private Context mContext;
	public List<String> mPhotoList;
	private TaskType mTaskType;
	/**
	 * Cached size of mPhotoList, recomputed by checkCount whenever the list is replaced; a null
	 * list counts as 0.
	 */
	private int mCount;

	public CircleMemberDetailPhotoInfoAdapter(Context context, List<String> photolist, TaskType taskType) {
		mContext = context;
		mTaskType = taskType;
		mPhotoList = photolist;
		checkCount();
		PhotoManagerService.getInstance().requestToken(TOKEN);
	}

	/**
	 * Recounts before notifying so getCount reports the new size when views are rebuilt.
	 */
	public void changeData(List<String> photolist) {
		this.mPhotoList = photolist;
		checkCount();
		notifyDataSetChanged();
	}

	private void checkCount() {
		if (mPhotoList == null) {
			mCount = 0;
		} else {
			mCount = mPhotoList.size();
		}
	}

	/**
	 * Opens a viewer for the position appended to the CircleMemberDetail URI as a row id, e.g.
	 * position 3 gives .../3, declared as image/png.
	 */
	public void onClick(Context context, View v, int position) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri contentUri = ContentUris.withAppendedId(BjnoteContent.CircleMemberDetail.CONTENT_URI, position);
		DebugLogger.logD("photoOnClick", "photoOnClick " + contentUri.toString());
		intent.setDataAndType(contentUri, "image/png");
		context.startActivity(intent);
	}

	public void release() {
		PhotoManagerService.getInstance().releaseToken(TOKEN);
	}

	@Override
	public Object getItem(int position) {
		return mPhotoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// thumbnail lists show at most 8 photos
		return mTaskType == TaskType.CIRCLETHUMNAILPHOTO ? (mCount > 8 ? 8 : mCount) : mCount;
	}

	/**
	 * Builds a new item view and stores a ViewHolder on it as its tag; any type other than
	 * CIRCLEMOREPHOTO gets the thumbnail layout, whose root view is cast directly to ImageView.
	 */
	private View getTypeView(TaskType taskType, View convertview, ViewGroup parent) {
		ViewHolder viewholder = new ViewHolder();
		switch (taskType) {
		case CIRCLEPHOTO:
			// a plain photo takes the thumbnail's layout
		default:
			convertview = LayoutInflater.from(mContext).inflate(R.layout.circle_member_details_photo_thumbnail_item, parent, false);
			viewholder.qAvator = (ImageView) convertview;
			break;
		case CIRCLEMOREPHOTO:
			convertview = LayoutInflater.from(mContext).inflate(R.layout.circle_member_details_photo_more_item, parent, false);
			viewholder.qAvator = (ImageView) convertview.findViewById(R.id.avator);
			viewholder.mTimestamp = (TextView) convertview.findViewById(R.id.time);
			// The time label in this layout is hidden here and never filled by bindView.
			viewholder.mTimestamp.setVisibility(View.GONE);
			break;
		}
		convertview.setTag(viewholder);
		return convertview;
	}

	private void bindView(TaskType taskType, int position, View convertview) {
		ViewHolder viewholder = (ViewHolder) convertview.getTag();
		switch (taskType) {
		default:

			PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewholder.qAvator, mPhotoList.get(position), null, mTaskType);
			break;
		}
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		// Recycled views are reused without inflating again: mTaskType never changes after
		// construction, so a recycled view always has the layout this adapter builds.
		if (convertview == null) {
			convertview = getTypeView(mTaskType, convertview, parent);
		}

		bindView(mTaskType, position, convertview);

		return convertview;
	}

	/**
	 * Both loaders pass a fixed task type instead of mTaskType, so the same address can be shown
	 * large or as a thumbnail from any adapter.
	 */
	public void loadLargePhoto(int position, ImageView imageView) {
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, imageView, mPhotoList.get(position), null, TaskType.CIRCLEMOREPHOTO);
	}

	public void loadThumbnailPhoto(int position, ImageView imageView) {
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, imageView, mPhotoList.get(position), null, TaskType.CIRCLETHUMNAILPHOTO);
	}
}
