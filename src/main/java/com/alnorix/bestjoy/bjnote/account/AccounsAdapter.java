/*
 * Lists accounts from a cursor with "pmd", "isDefault" and "hasPhoto" columns, showing the pmd as
 * the name, ticking the default account and loading an avatar through PhotoManagerService. The
 * constructor requests a photo token, each avatar load in bindView passes that same token, and
 * release() gives it back, so release() belongs where the adapter is discarded. setEditMode
 * toggles per-row delete buttons, whose clicks go to the listener set with
 * setOnAccountDeleteListener. Change notifications are throttled to one per 300 ms.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerService;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;

public class AccounsAdapter extends CursorAdapter{
	/**
	 * Every instance uses this same token string, the class name.
	 */
	private static final String TOKEN = AccounsAdapter.class.getName();
	private boolean mIsEditMode = false;
	private OnAccountDeleteListener mDeleteCallback; 
	public interface OnAccountDeleteListener {
		void onAccountDelete(String pmd);
	}
	public AccounsAdapter(Context context, Cursor c) {
		this(context, c, false);
	}

	public AccounsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		PhotoManagerService.getInstance().requestToken(TOKEN);
	}
	
	public void setOnAccountDeleteListener(OnAccountDeleteListener callback) {
		mDeleteCallback = callback;
	}
	
	public void setEditMode(boolean isEdit) {
		mIsEditMode = isEdit;
		notifyDataSetChanged();
	}
	
	private long lastContentChangedTime;
	@Override
	protected void onContentChanged() {
		long now = System.currentTimeMillis();
		if (now - lastContentChangedTime > 300L) {
			// Perform the default action only if it has been more than 300ms since the last
			// onContentChanged()
			super.onContentChanged();
			lastContentChangedTime = now;
		}
	}
	

	/**
	 * Holds the views found once in newView, plus the pmd and default flag of the row last bound
	 * to it.
	 */
	class ViewHolder {
		TextView name;
		ImageView avator;
		CheckBox checkbox;
		ImageButton deleteBtn;
		boolean isDefault;
		String md;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View itemLayout =
				inflater.inflate(R.layout.account_list_item, parent, false);

		final ViewHolder viewHodler = new ViewHolder();
		viewHodler.name = (TextView) itemLayout.findViewById(R.id.name);
		viewHodler.avator = (ImageView) itemLayout.findViewById(R.id.avator);
		viewHodler.checkbox = (CheckBox) itemLayout.findViewById(R.id.checkbox);
		viewHodler.deleteBtn = (ImageButton) itemLayout.findViewById(R.id.button_delete);
		itemLayout.setTag(viewHodler);
		return itemLayout;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder viewHodler = (ViewHolder) view.getTag();
		viewHodler.md = cursor.getString(cursor.getColumnIndex("pmd"));
		viewHodler.name.setText(viewHodler.md);
		// Only the value 1 counts as default; 0 or any other number does not.
		viewHodler.isDefault = cursor.getInt(cursor.getColumnIndex("isDefault")) == 1;
		viewHodler.checkbox.setChecked(viewHodler.isDefault);
		
		if (mIsEditMode) {
			// The default account's button is made INVISIBLE rather than GONE, so that account
			// cannot be deleted from its row while the row keeps the same layout as the others.
			if (viewHodler.isDefault) {
				viewHodler.deleteBtn.setVisibility(View.INVISIBLE);
			} else {
				viewHodler.deleteBtn.setVisibility(View.VISIBLE);
			}
			
			// The listener reads viewHodler.md at click time, so on a reused row it reports the
			// pmd that row shows now; mDeleteCallback is also read then, so a listener set after
			// binding still gets the click.
			viewHodler.deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mDeleteCallback != null) {
						mDeleteCallback.onAccountDelete(viewHodler.md);
					}
				}
			});
		} else {
			// Outside edit mode the button takes no space; a listener left from an earlier
			// edit-mode bind stays attached but a GONE view receives no clicks.
			viewHodler.deleteBtn.setVisibility(View.GONE);
		}
		
		
		final boolean hasAvator = cursor.getInt(cursor.getColumnIndex("hasPhoto")) == 1;
		if (hasAvator) {
			viewHodler.avator.setVisibility(View.VISIBLE);
			// The pmd is passed as the key for the account-avatar load.
			PhotoManagerService.getInstance().loadPhotoAsync(TOKEN,
					viewHodler.avator,
					viewHodler.md,
					null,
					PhotoManagerUtils.TaskType.ACCOUNTAVATOR);
		} else {
			// INVISIBLE keeps the avatar's space in the row.
			viewHodler.avator.setVisibility(View.INVISIBLE);
		}
	}
	
	public String getItemAccountMd(int position) {
		// getItem moves the adapter's cursor to this position and returns it, or null when there
		// is no valid cursor, in which case null is returned.
		Cursor cursor = (Cursor) getItem(position);
		String accountMd = null;
		if (cursor != null) {
			accountMd = cursor.getString(cursor.getColumnIndex("pmd"));
		}
		return accountMd;
	}

	public void release(){
		PhotoManagerService.getInstance().releaseToken(TOKEN);
	}
	
}
