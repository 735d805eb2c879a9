/*
 * Shows a list of cards, each row holding a collapsed summary (date, name, tel) and a detail block
 * (name, tel, type, bid, org, title and, when the layout has it, password). At most one row is
 * expanded: onItemClick toggles mExpendedPosition and triggers a rebind, and bindView shows
 * details only for the row whose cursor position matches. viewCard and editCard read the row at a
 * position into an AccountCard and start the view or edit activity with its fields. Change
 * notifications are throttled to one per 300 ms.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;

public class AccountCardAdapter extends CursorAdapter{
	/**
	 * Cursor position of the expanded row; -1 means every row shows its summary.
	 */
	private int mExpendedPosition = -1;
	public AccountCardAdapter(Context context, Cursor c) {
		super(context, c, false);
	}

	public AccountCardAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	private long lastContentChangedTime;
	@Override
	protected void onContentChanged() {
		long now = System.currentTimeMillis();
		// Example: a change at t=1000 refreshes, one at t=1200 is dropped, and one at t=1400
		// refreshes since 400 > 300.
		if (now - lastContentChangedTime > 300L) {
			// Perform the default action only if it has been more than 300ms since the last
			// onContentChanged()
			super.onContentChanged();
			lastContentChangedTime = now;
		}
	}

	/**
	 * Views looked up once per row in newView so bindView does no lookups; memo_summary and
	 * memo_details are the two blocks switched on expansion.
	 */
	class ViewHolder {
		View memo_summary;
		TextView memo_date_summary;
		TextView memo_name_summary;
		TextView memo_tel_summary;

		View memo_details;
		TextView memo_name;
		TextView memo_tel;
		TextView memo_type;
		TextView memo_bid;
		TextView memo_org;
		TextView memo_title;
		
		TextView memo_password;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View itemLayout =
				inflater.inflate(R.layout.card_list_item, parent, false);

		final ViewHolder viewHolder = new ViewHolder();

		viewHolder.memo_summary = itemLayout.findViewById(R.id.bid_summary);
		viewHolder.memo_name_summary = (TextView) itemLayout.findViewById(R.id.bid_name_summary);
		viewHolder.memo_tel_summary = (TextView) itemLayout.findViewById(R.id.bid_tel_summary);

		viewHolder.memo_date_summary = (TextView) itemLayout.findViewById(R.id.bid_date_summary);

		viewHolder.memo_details = itemLayout.findViewById(R.id.bid_details);

		viewHolder.memo_name = (TextView) itemLayout.findViewById(R.id.bid_name);
		viewHolder.memo_tel = (TextView) itemLayout.findViewById(R.id.bid_tel);
		viewHolder.memo_type = (TextView) itemLayout.findViewById(R.id.bid_note);
		viewHolder.memo_bid = (TextView) itemLayout.findViewById(R.id.bid_bid); 
		viewHolder.memo_title = (TextView) itemLayout.findViewById(R.id.bid_title);
		viewHolder.memo_org = (TextView) itemLayout.findViewById(R.id.bid_org);

		viewHolder.memo_password = (TextView) itemLayout.findViewById(R.id.bid_password);
		
		itemLayout.setTag(viewHolder);
		return itemLayout;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.memo_date_summary.setText(cursor.getString(cursor.getColumnIndex("date")));
		viewHolder.memo_name_summary.setText(cursor.getString(cursor.getColumnIndex("name")));
		viewHolder.memo_tel_summary.setText(cursor.getString(cursor.getColumnIndex("tel")));
		
		
		viewHolder.memo_name.setText(cursor.getString(cursor.getColumnIndex("name")));
		viewHolder.memo_tel.setText(cursor.getString(cursor.getColumnIndex("tel")));
		viewHolder.memo_type.setText(cursor.getString(cursor.getColumnIndex("type")));
		viewHolder.memo_bid.setText(cursor.getString(cursor.getColumnIndex("bid")));
		viewHolder.memo_org.setText(cursor.getString(cursor.getColumnIndex("org")));
		viewHolder.memo_title.setText(cursor.getString(cursor.getColumnIndex("title")));
		
		// findViewById returns null when the inflated layout has no bid_password view, and then
		// the password column is not read.
		if (viewHolder.memo_password != null){
			String password = cursor.getString(cursor.getColumnIndex("password"));
			viewHolder.memo_password.setText(password);
		}
		
		// The match is by position, so after the cursor changes the same index stays expanded even
		// if it now holds another card.
		if (mExpendedPosition == cursor.getPosition()) {
			viewHolder.memo_summary.setVisibility(View.GONE);
			viewHolder.memo_details.setVisibility(View.VISIBLE);
		} else {
			viewHolder.memo_summary.setVisibility(View.VISIBLE);
			viewHolder.memo_details.setVisibility(View.GONE);
		}
		
	}
	
	public void onItemClick(int position) {
		// Example: clicking 3 expands row 3; clicking 3 again sets -1 and collapses it; clicking 5
		// while 3 is open moves the expansion to 5, collapsing 3.
		if (mExpendedPosition == position) {
			mExpendedPosition = -1;
		} else {
			mExpendedPosition = position;
		}
		// Re-runs bindView on the visible rows so the previously and newly expanded rows both
		// redraw.
		notifyDataSetChanged();
	}
	
	public int getExpendedPosition() {
		return mExpendedPosition;
	}
	
	public void viewCard(Context context, int position) {
		// getItem moves the adapter's cursor to this position, and getFromCursor reads the card
		// from that row.
		Cursor c = (Cursor)getItem(position);
		AccountCard data = AccountCard.getFromCursor(c);
		context.startActivity(CardViewActivity.createIntent(context, data.mPMD, data.mName, data.mMM, data.mTel,data.mOrg,data.mTitle));
	}
	public void editCard(Context context, int position) {
		Cursor c = (Cursor)getItem(position);
		AccountCard data = AccountCard.getFromCursor(c);
		// Only the pmd and mm fields go to the editor, while viewCard also passes name, tel, org
		// and title.
		context.startActivity(CardEditActivity.createEditCardIntent(context, data.mPMD, data.mMM));
	}
}
