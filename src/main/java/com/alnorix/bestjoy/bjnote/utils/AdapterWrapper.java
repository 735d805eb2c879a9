/*
 * Wraps any BaseAdapter and passes cursor changes on only when it is a CursorAdapter; other
 * adapters ignore them.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.database.Cursor;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;

/**
 * Holds a list screen's adapter and hands it new cursors.
 */
public class AdapterWrapper<T extends BaseAdapter> {

	private final T mAdapter;

	public AdapterWrapper(T adapter) {
		mAdapter = adapter;
	}

	public T getAdapter() {
		return mAdapter;
	}

	public void changeCursor(Cursor cursor) {
		if (mAdapter instanceof CursorAdapter) {
			((CursorAdapter) mAdapter).changeCursor(cursor);
		}
	}

	/**
	 * Passing null makes a CursorAdapter close its current cursor and show no rows.
	 */
	public void releaseAdapter() {
		changeCursor(null);
	}
}
