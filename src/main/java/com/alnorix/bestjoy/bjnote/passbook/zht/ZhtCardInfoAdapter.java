/*
 * Binds rows of the ZHT provider table to list items that show one avatar image. That image is
 * loaded asynchronously through PhotoManagerService under a token shared by every instance of this
 * class. bindView copies row ids into a view holder, and onClick later reads them to open
 * ZhtCardViewActivity. The selection strings at the end are shared with ZhtCardInfo and
 * ZhtCardListActivity for querying the same table.
 */
package com.alnorix.bestjoy.bjnote.passbook.zht;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

public class ZhtCardInfoAdapter extends CursorAdapter{
	/**
	 * Column order must match the INDEX_ constants below; for example, INDEX_ZHT_ID 1 reads "zhid"
	 * and INDEX_CONTACT_BID 2 reads "bid".
	 */
	public static String[] mProjection = new String[]{
		"_id",
		"zhid",
		"bid",
		"tel",
		"date",
	};

	public final static int INDEX_ID = 0;
	public final static int INDEX_ZHT_ID = 1;
	public final static int INDEX_CONTACT_BID = 2;
	public final static int INDEX_CONTACT_TEL = 3;
	public final static int INDEX_DATE = 4;

	/**
	 * Time of the last content change passed on to super, used by onContentChanged to drop bursts.
	 */
	private long lastContentChangedTime;
	public ZhtCardInfoAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
	/**
	 * Static, so every adapter of this class requests and releases the same token string.
	 */
	private static final String TOKEN = ZhtCardInfoAdapter.class.getName();

	/**
	 * Only this constructor requests the photo token; release must be called later to give it
	 * back.
	 */
	public ZhtCardInfoAdapter(Context context, Cursor c) {
		this(context, c, false);
		PhotoManagerService.getInstance().requestToken(TOKEN);
	}
	
	@Override
	protected void onContentChanged() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastContentChangedTime > 300) {
			super.onContentChanged();
			lastContentChangedTime = currentTime;
		}
		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final InfoAdapterViewHolder viewHodler = (InfoAdapterViewHolder) view.getTag();
		viewHodler.mId = cursor.getString(INDEX_ID);
		viewHodler.mZhtId = cursor.getString(INDEX_ZHT_ID);
		viewHodler.mMm = cursor.getString(INDEX_CONTACT_BID);
		PhotoManagerService.getInstance().loadPhotoAsync(TOKEN, viewHodler.qAvator, viewHodler.mZhtId, null, PhotoManagerUtils.TaskType.ZHTTHUMBNAIL);
	}
	
	/**
	 * Returns source unless it is null or empty, in which case it returns replace.
	 */
	private String repalceNull(String source, String replace) {
		if (!TextUtils.isEmpty(source)) {
			return source;
		} else {
			return replace;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemview = LayoutInflater.from(context).inflate(R.layout.zht_card_item, parent, false);
		InfoAdapterViewHolder viewHodler = new InfoAdapterViewHolder();
		viewHodler.qAvator = (ImageView) itemview.findViewById(R.id.avator);
		itemview.setTag(viewHodler);
		return itemview;
	}
	
	/**
	 * Relies on the ids that bindView stored in the holder. The two-argument createIntent fills
	 * tel from the account's default phone number.
	 */
	public void onClick(Context context, View view) {
		InfoAdapterViewHolder viewHodler = (InfoAdapterViewHolder) view.getTag();
		context.startActivity(ZhtCardViewActivity.createIntent(context, viewHodler.mZhtId, viewHodler.mMm));
	}
	
	public void release() {
		PhotoManagerService.getInstance().releaseToken(TOKEN);
	}
	
	public static class InfoAdapterViewHolder {
		public ImageView qAvator;
		public String mId;
		public String mZhtId;
		public String mMm;
	}
	

	public final static String ZHTID_SELECTION = "zhid=?";
	public final static String MM_SELECTION = "bid=?";
	public final static String TEL_SELECTION = "tel=?";
	/**
	 * Arguments must be given in the order zhid, bid, tel.
	 */
	public final static String ZHTID_BID_TEL_SELECTION = "zhid=? and bid=? and tel=?";
}
