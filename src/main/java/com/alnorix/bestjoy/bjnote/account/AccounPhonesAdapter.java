/*
 * Shows one row per phone number from a cursor with a "tel" column, ticking the row whose number
 * equals the current account's mAccountTel. newView inflates each row once and keeps its views in
 * a ViewHolder set as the view's tag, which bindView reads back when the list reuses the row.
 * Content-change notifications are throttled to one per 300 ms.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;

public class AccounPhonesAdapter extends CursorAdapter{
	private static final String TOKEN = AccounPhonesAdapter.class.getName();
	private Context mContext;
	public AccounPhonesAdapter(Context context, Cursor c) {
		this(context, c, false);
	}

	public AccounPhonesAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
	}

	public void setEditMode(boolean isEdit) {
		notifyDataSetChanged();
	}
	
	/**
	 * Time of the last change notification let through; it starts at 0, so the first one always
	 * passes.
	 */
	private long lastContentChangedTime;
	@Override
	protected void onContentChanged() {
		long now = System.currentTimeMillis();
		// Example: a change at t=1000 refreshes, one at t=1200 is dropped, and one at t=1400
		// refreshes again since 1400 - 1000 = 400 > 300.
		if (now - lastContentChangedTime > 300L) {
			// Perform the default action only if it has been more than 300ms since the last
			// onContentChanged()
			super.onContentChanged();
			lastContentChangedTime = now;
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View itemLayout =
				inflater.inflate(R.layout.account_phones_list_item, parent, false);

		final ViewHolder viewHodler = new ViewHolder();
		viewHodler.name = (TextView) itemLayout.findViewById(R.id.name);
		viewHodler.checkbox = (CheckBox) itemLayout.findViewById(R.id.checkbox);
		itemLayout.setTag(viewHodler);
		return itemLayout;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder viewHodler = (ViewHolder) view.getTag();
		viewHodler.tel = cursor.getString(cursor.getColumnIndex("tel"));
		viewHodler.name.setText(viewHodler.tel);
		// equals is called on the account's number, so a null tel from the cursor leaves the box
		// unticked.
		if (BjnoteAccountsManager.getInstance().getCurrentAccount().mAccountTel.equals(viewHodler.tel)) {
			viewHodler.checkbox.setChecked(true);
		} else {
			viewHodler.checkbox.setChecked(false);
		}
	}
	public String getItemTel(int position) {
		// CursorAdapter.getItem moves the adapter's cursor to this position and returns it, or
		// returns null when there is no valid cursor, giving a null tel.
		Cursor cursor = (Cursor) getItem(position);
		String tel = null;
		if (cursor != null) {
			tel = cursor.getString(cursor.getColumnIndex("tel"));
		}
		return tel;
	}

	public static class ViewHolder {
		TextView name;
		CheckBox checkbox;
		String tel;
	}
	
	public void release(){
	}
}
