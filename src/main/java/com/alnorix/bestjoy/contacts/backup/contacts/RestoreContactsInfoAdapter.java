/*
 * Shows backup file names as single-choice rows and keeps track of one checked row. onClick
 * records a position and redraws, getView then checks only the row at that position, and setData
 * swaps in a new list and clears the choice.
 */
package com.alnorix.bestjoy.contacts.backup.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The backup files that the backup service holds for an account, one row per file name; the
 * row chosen last is checked.
 */
public class RestoreContactsInfoAdapter extends BaseAdapter {

	private List<String> mData;
	private final Context mContext;
	/**
	 * The value -1 matches no position, so no row is checked until onClick runs. setData resets it
	 * because an old position may not exist in the new list, or may point at a different file
	 * there.
	 */
	private int mChosen = -1;

	public RestoreContactsInfoAdapter(List<String> data, Context context) {
		mData = data;
		mContext = context;
	}

	/** The file names to show; null shows none. */
	public void setData(List<String> data) {
		mData = data;
		mChosen = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so a list view asks this adapter for no rows at all.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemFileName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getItemFileName(int position) {
		return mData.get(position);
	}

	/** Checks the row at position, the backup about to be restored. */
	public void onClick(int position, View view) {
		mChosen = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Both its text and its check state are set below for
		// every position, so nothing carries over from the row it showed before.
		CheckedTextView view = (CheckedTextView) convertView;
		if (view == null) {
			view = (CheckedTextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		view.setText(getItemFileName(position));
		view.setChecked(position == mChosen);
		return view;
	}
}
