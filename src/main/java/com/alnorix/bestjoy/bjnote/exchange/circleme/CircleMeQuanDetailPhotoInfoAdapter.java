/*
 * Feeds a list or grid with the photos of one circle detail object, choosing item layout and count
 * by the task type fixed at construction. The item count comes from the object's mPhotosCount,
 * capped at 8 in thumbnail mode. getView inflates a view once per recycled slot, and bindView
 * loads the photo name asynchronously through PhotoManagerService under a token. The token is
 * requested in the constructor and must be given back through release. changeData swaps in a new
 * object, recounts and refreshes the views.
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
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils.TaskType;

/**
 * 圈子详情的照片适配器
 *
 */
public class CircleMeQuanDetailPhotoInfoAdapter extends BaseAdapter{

	private Context mContext;
	private PhotoManagerUtils.TaskType mTaskType;
	/**
	 * Built from the class name, so every instance of this adapter shares one token with the photo
	 * service.
	 */
	private static final String TOKEN = CircleMeQuanDetailPhotoInfoAdapter.class.getName();

	/**
	 * Same qmd selection that the detail info class uses for its existence check and update.
	 */
	public static final String CIRCLE_MD_SELECTION = "qmd=?";
	
	/**
	 * These indexes must match the mProjection order and the fixed indexes read in
	 * populateCircleQuanDetailPhotoInfo.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_QUAN_QMD = 1;
	public static final int INDEX_QUAN_DATE = 2;
	public static final int INDEX_QUAN_TAG = 3;
	public static final int INDEX_QUAN_NAME = 4;
	public static final int INDEX_QUAN_SUMMARY = 5;
	public static final int INDEX_QUAN_OWNER = 6;
	/**
	 * populateCircleQuanDetailPhotoInfo skips this column and rebuilds the count from the photo
	 * list.
	 */
	public static final int INDEX_QUAN_PHOTO_COUNT = 7;
	public static final int INDEX_QUAN_PHOTO_LIST = 8;
	public static final int INDEX_QUAN_PHOTO_DESC_LIST = 9;

	/**
	 * Order must stay as the INDEX_ constants give it.
	 */
	public static String[] mProjection = {
		"_id",
		"qmd",
		"date",
		"tag",
		"name",
		"summary",
		"owner",
		"photoCount",
		"photoName",
		"desc"
	};
	
	/**
	 * Photo count of the current object, or 0 when there is none; getCount caps it in thumbnail
	 * mode.
	 */
	private int mCount;
	private CircleMeQuanDetailPhotoInfo mCircleQuanDetailPhotoInfo;

	public CircleMeQuanDetailPhotoInfoAdapter(Context context, CircleMeQuanDetailPhotoInfo circleQuanDetailPhotoInfo,
			TaskType type) {
		mContext = context;
		mTaskType = type;
		mCircleQuanDetailPhotoInfo = circleQuanDetailPhotoInfo;
		checkCount();

		// Pair each adapter with a release() call to give this token back.
		PhotoManagerService.getInstance().requestToken(TOKEN);
	}

	public void changeData(CircleMeQuanDetailPhotoInfo circleQuanDetailPhotoInfo){
		mCircleQuanDetailPhotoInfo = circleQuanDetailPhotoInfo;
		checkCount();
		notifyDataSetChanged();
	}
	
	private void checkCount() {
		if (mCircleQuanDetailPhotoInfo == null) {
			mCount = 0;
		} else {
			mCount = mCircleQuanDetailPhotoInfo.mPhotosCount;
		}
	}
	public void onClick(Context context, View v, int position) {
		// Launch a photo gallery to view the photo.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The list position is appended as the row id on the detail URI, and the intent asks for
		// an image/png viewer.
		Uri uri = ContentUris.withAppendedId(BjnoteContent.CircleQuanDetail.CONTENT_URI, position);
		DebugLogger.logD("photoOnClick", "photoOnClick " + uri.toString());
		intent.setDataAndType(uri, "image/png");
		
		context.startActivity(intent);
	}

	public void release() {
		PhotoManagerService.getInstance().releaseToken(TOKEN);
	}

	public Object getItem(int position) {
		return mCircleQuanDetailPhotoInfo.mPhotos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 只显示部分缩略图，默认显示8张
	 * 
	 * @return
	 */
	public int getCount() {
		// For example, 12 photos in thumbnail mode show 8, while 5 photos show all 5.
		if (mTaskType == TaskType.CIRCLETHUMNAILPHOTO) {
			return mCount > 8 ? 8 : mCount;
		} else {
			return mCount;
		}
	}

	/**
	 * Views built on the default path use the thumbnail layout, whose root is the ImageView
	 * itself, so mTimestamp stays null there.
	 */
	private View getTypeView(TaskType type, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		switch (type) {
		// Falls through to CIRCLEMOREPHOTO.
		case CIRCLEPHOTO:
			// a plain photo takes the photo wall's layout; its caption stays empty
		case CIRCLEMOREPHOTO:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.circle_member_details_photo_more_item, parent,false);
			viewHolder.qAvator = (ImageView) convertView.findViewById(R.id.avator);
			viewHolder.mTimestamp = (TextView) convertView.findViewById(R.id.time);
			break;

		default:
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.circle_member_details_photo_thumbnail_item, parent,false);
			viewHolder.qAvator = (ImageView) convertView;
			break;
		}

		convertView.setTag(viewHolder);

		return convertView;
	}

	private void bindView(TaskType type, int position, View view) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		switch (type) {
		case CIRCLEMOREPHOTO:
			// Only this case touches mTimestamp, which exists only in the more-photo layout.
			// mPhotoDescList must hold an entry for every shown position.
			viewHolder.mTimestamp.setText(mCircleQuanDetailPhotoInfo.mPhotoDescList.get(position));
			break;

		default: 
			break;
		}
		
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHolder.qAvator,
				mCircleQuanDetailPhotoInfo.mPhotos.get(position), null, mTaskType);
	}
	
	/**
	 * 保存View组件的内部类
	 * 
	 *
	 */
	public static class ViewHolder{
		public ImageView qAvator;
		public TextView mTimestamp;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are; because mTaskType never changes in this adapter,
		// their layout always matches.
		if (convertView == null) {
			convertView = getTypeView(mTaskType, convertView, parent);
		}

		bindView(mTaskType, position, convertView);

		return convertView;
	}

	/**
	 * These load into a caller's own ImageView with a fixed task type, whatever this adapter's own
	 * type is.
	 */
	public void loadLargePhoto(int position, ImageView imageView) {
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, imageView,
				mCircleQuanDetailPhotoInfo.mPhotos.get(position), null, TaskType.CIRCLEMOREPHOTO);
	}

	public void loadThumbnailPhoto(int position, ImageView imageView) {
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, imageView,
				mCircleQuanDetailPhotoInfo.mPhotos.get(position), null, TaskType.CIRCLETHUMNAILPHOTO);
	}

}
