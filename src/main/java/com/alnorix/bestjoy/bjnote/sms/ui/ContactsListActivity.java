/*
 * Shows the phone numbers of the device's contacts as a list with several choices allowed, and
 * returns the numbers the user ticks to the calling activity. A tap on a row adds or removes its
 * number in mNumberMap, which is keyed by phone row id, so picks survive when the list is rebuilt.
 * Typing in the search box swaps in a filtered adapter, and any change to contact data rebuilds
 * the current adapter; after either swap, syncCheckedNumbers ticks the rows again from the map. OK
 * returns the picked numbers as a string-list extra named "numbers", and Cancel returns
 * RESULT_CANCELED.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alnorix.bestjoy.bjnote.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ContactsListActivity extends Activity {
	
	private final static String TAG = "ContactsListActivity";
	private static final boolean DEBUG = true;

	private ListView mContactsList;
	private RecipientsAdapter mAdapter;
	private Button mCancelButton, mOKButton;
	private EditText mSearchBox;
	private  HashMap<Long, String> mNumberMap; // phone row _id -> numberString
	/**
	 * Raised and lowered only by row taps, and read only by the OK button to decide whether to ask
	 * before returning.
	 */
	private int defaultSelectedCount = 0;
	
	/**
	 * Rows are sorted ascending by the contact's primary sort key, so a person's numbers appear
	 * next to each other.
	 */
	private static final String SORT_ORDER = Contacts.SORT_KEY_PRIMARY
			+ " ASC";
	private static final String[] PROJECTION_PHONE = new String[] {
			Phone._ID,
			Phone.CONTACT_ID,
			Phone.TYPE,
			Phone.NUMBER,
			Phone.LABEL,
			Phone.DISPLAY_NAME };

	/**
	 * Registered in onCreate and unregistered in onDestroy. Its Handler is made while the activity
	 * is built, so onChange runs on that thread and may swap adapters there.
	 */
	private ContentObserver sContactsObserver = new ContentObserver(new Handler()) {
		@Override public void onChange(boolean selfUpdate) {
			onUpdate();
		}
	};
	
	private View mScrollReboundView;
	private boolean iphone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_chooser);
		mScrollReboundView = findViewById(R.id.scrollView);
		mNumberMap = new HashMap<Long, String>();
		// The title shows the pick count, which is zero here; every change to the map updates it.
		setTitle(getString(R.string.contact_list_select_count, mNumberMap.size()));
		// A null text gives the unfiltered list. This adapter is kept in mAdapter and reused
		// whenever the search box is empty.
		mAdapter = initAdapter(null);
		// The true flag also reports changes under any child URI of Data.CONTENT_URI, so editing
		// any contact data rebuilds the list.
		getContentResolver().registerContentObserver(
				Data.CONTENT_URI, true, sContactsObserver);
		mContactsList = (ListView) findViewById(R.id.contact_list);
		mContactsList.setAdapter(mAdapter);
		// In multiple-choice mode the list keeps one checked flag per position; the row layout
		// shows that flag.
		mContactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mContactsList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				if (view instanceof CheckedLinearLayout) {
					CheckedLinearLayout cll = (CheckedLinearLayout)view;
					
					RecipientsAdapter adapter = (RecipientsAdapter)parent.getAdapter();
					Cursor c = (Cursor)adapter.getItem(position);
					// The string the adapter makes for the row is what gets stored and later
					// returned.
					String n = adapter.convertToString(c).toString();
					if (DEBUG) Log.v("onItemClick", "isChecked " + cll.isChecked());
					// The list has already toggled the row: a row now unchecked is being
					// deselected, and a checked one selected.
					if (!cll.isChecked()) {
						// Column 0 is read as the phone row's id, matching the order of
						// PROJECTION_PHONE; moving that column changes the key. Because the map is
						// keyed by number row, each number of a contact is picked and unpicked on
						// its own.
						mNumberMap.remove(c.getLong(0));
						defaultSelectedCount--;
					}else {
						defaultSelectedCount++;
						mNumberMap.put(c.getLong(0), n);
					}
					setTitle(getString(R.string.contact_list_select_count, mNumberMap.size()));
					if (DEBUG) Log.v("onItemClick", "defaultSelectedCount " + defaultSelectedCount);
				}
			}
		});
		
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mOKButton = (Button) findViewById(R.id.comfirm_button);	
		mOKButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// When nothing was picked, a dialog asks before returning; on yes the result may
				// be an empty list.
				if (defaultSelectedCount>0) {
					Intent i = new Intent();
					i.putStringArrayListExtra("numbers", convertToCharSequenceArrayList());
					
					setResult(RESULT_OK, i);
					finish();
				}else {
					new AlertDialog.Builder(ContactsListActivity.this)
					.setMessage(R.string.contact_list_empty)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.putStringArrayListExtra("numbers", convertToCharSequenceArrayList());
							
							setResult(RESULT_OK, i);
							finish();
						}
					})
					.setNegativeButton(android.R.string.no, null).show();
				}
			}
		});
		
		mSearchBox = (EditText) findViewById(R.id.contact_search_editbox);
		mSearchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSearchBox.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				String text = s.toString();
				RecipientsAdapter old = (RecipientsAdapter) mContactsList.getAdapter();
				// Non-empty text builds a new adapter on each change, so every keystroke runs a
				// fresh query.
				if (!TextUtils.isEmpty(text)) {
					RecipientsAdapter a = initAdapter(text);
					mContactsList.setAdapter(a);
				}else {
					mContactsList.setAdapter(mAdapter);
				}
				// A replaced search result's cursor is closed; mAdapter's is kept for later.
				if (old != mAdapter) {
					old.changeCursor(null);
				}
				// The swapped-in adapter starts with no rows checked, so ticks are restored from
				// the map.
				syncCheckedNumbers(mContactsList, mNumberMap);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
		
		mGestureDetector = new GestureDetector(ContactsListActivity.this,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (DEBUG) Log.v(TAG, "onFling");
						if (DEBUG) Log.v(TAG, "velocityX " + velocityX);
						if (DEBUG) Log.v(TAG, "velocityY " + velocityY);
						if (DEBUG) Log.v(TAG, "onFling#y " + Math.abs(e2.getY()-e1.getY()));
						if (DEBUG) Log.v(TAG, "onFling#x " + Math.abs(e2.getX()-e1.getX()));
						// Logs only: the return value comes from the superclass whatever the
						// branch.
						if (Math.abs(e2.getY()-e1.getY()) < 20.0f && Math.abs(velocityX) >  150.0f) {
							if (Math.abs(velocityY) <  150.0f) {
								if (DEBUG) Log.v(TAG, "del#y " + Math.abs(e2.getY()-e1.getY()));
								if (DEBUG) Log.v(TAG, "del#x " + Math.abs(e2.getX()-e1.getX()));
							}
						}
						return super.onFling(e1, e2, velocityX, velocityY);
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if (DEBUG) Log.v(TAG, "onScroll");
						if (DEBUG) Log.v(TAG, "distanceX " + distanceX);
						if (DEBUG) Log.v(TAG, "distanceY " + distanceY);
						
						// distanceY is negative while the finger moves down. With the list at its
						// top, the rebound view is shifted by that amount. For example, e1.y=100,
						// e2.y=140, distanceY=-5 and first visible 0 give scrollBy(0, -5).
						if (Math.abs(e2.getX()-e1.getX()) < 150.0f && Math.abs(e2.getY()-e1.getY()) > 30.0f && distanceY < 0 && mContactsList.getFirstVisiblePosition()==0) {
							
							if (DEBUG) Log.v(TAG, "down#x " + Math.abs(e2.getX()-e1.getX()));
							if (DEBUG) Log.v(TAG, "down#y " + Math.abs(e2.getY()-e1.getY()));
							iphone = true;
							mScrollReboundView.scrollBy(0, (int)distanceY);
						}else if (e1.getY()-e2.getY() > 30.0f && distanceY > 0 && mContactsList.getLastVisiblePosition()==mContactsList.getCount()-1) {
							if (DEBUG) Log.v(TAG, "up#x " + Math.abs(e2.getX()-e1.getX()));
							if (DEBUG) Log.v(TAG, "up#y " + (e2.getY()-e1.getY()));
							iphone = true;
							mScrollReboundView.scrollBy(0, (int)distanceY);
						}else if (e2.getY()-e1.getY() < -50) {
							if (DEBUG) Log.v(TAG, "up#x " + Math.abs(e2.getX()-e1.getX()));
							if (DEBUG) Log.v(TAG, "up#y " + (e2.getY()-e1.getY()));
						}
						
						
						return super.onScroll(e1, e2, distanceX, distanceY);
					}
					
				});

	}
	
	
	/**
	 * With text, the query is left to the adapter's own filter method. Without it, every phone row
	 * matching the adapter's SELECTION is read with PROJECTION_PHONE in SORT_ORDER. The new
	 * adapter owns the returned cursor.
	 */
	private RecipientsAdapter initAdapter(String text) {
		Log.v("ContactsListActivity", "initAdapter");
		RecipientsAdapter a = new RecipientsAdapter(this);
		a.setViewResource(R.layout.recipients_list);
		Cursor c =null;
		if (text!=null) {
			Log.v("ContactsListActivity", "start runQuery");
			
			c = a.runQueryOnBackgroundThread(text);
		}else{
			c = getContentResolver().query(Phone.CONTENT_URI, 
					PROJECTION_PHONE,
					RecipientsAdapter.SELECTION, null, SORT_ORDER);
		}

				
		a.changeCursor(c);
		return a;
	}
	
	/**
	 * 同步已选号码在列表中的勾选显示
	 */
	private void syncCheckedNumbers(ListView listView, HashMap<Long, String> numbers) {
	//先访问所有显示的条目，看是否存在在numbers中，
		final RecipientsAdapter adapter = (RecipientsAdapter)listView.getAdapter();
		// This only ever checks rows and never clears them. Every row whose phone row id is in the
		// map is checked, so the numbers picked appear ticked.
		for (int i = 0; i < listView.getCount(); i++ ) {
			Cursor c = (Cursor)adapter.getItem(i);
			// Column 0 is the phone row _id, the same key that onItemClick stores.
			long rowId = c.getLong(0);
			if (numbers.containsKey(rowId)) {
				// Each check is looked up by position, so the loop costs one cursor move and one
				// map lookup per row.
				listView.setItemChecked(i, true);
			}
		}
	}
	
	/**
	 * Two phone rows with the same number string collapse to one entry: a map {5:"123", 9:"123",
	 * 12:"456"} gives two strings. The order follows the HashSet, not the order of picking.
	 */
	private  ArrayList<String> convertToCharSequenceArrayList() {
		HashSet<String> numbers = new HashSet<String>();
		Iterator<String> i = mNumberMap.values().iterator();
		while (i.hasNext()) {
			numbers.add(i.next());
		}
		ArrayList<String> result = new ArrayList<String>(numbers.size());
		result.addAll(numbers);
        return result;
    }

	/**
	 * The search text decides which adapter is rebuilt. With an empty box a new unfiltered adapter
	 * replaces mAdapter; otherwise the current text is queried again.
	 */
	public void onUpdate() {

		RecipientsAdapter old = (RecipientsAdapter) mContactsList.getAdapter();
		if (mSearchBox.getText().toString().length()==0) {
			mAdapter = initAdapter(null);
			mContactsList.setAdapter(mAdapter);
		}else {
			mContactsList.setAdapter(initAdapter(mSearchBox.getText().toString()));
		}
		// The replaced adapter's cursor is closed.
		old.changeCursor(null);

		syncCheckedNumbers(mContactsList, mNumberMap);
	}

	private GestureDetector mGestureDetector;
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		getContentResolver().unregisterContentObserver(sContactsObserver);
	}



}
