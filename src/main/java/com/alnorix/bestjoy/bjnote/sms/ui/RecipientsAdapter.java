/*
 * Supplies autocomplete rows of phone contacts for the recipients editor.
 * runQueryOnBackgroundThread sends the typed text to the Contacts phone filter URI. The query
 * keeps only mobile and work-mobile numbers, most contacted first. bindView fills each row with
 * the name, the number and the phone-type label. convertToString turns the chosen row into the
 * number, without separators, that the editor inserts. The index constants must match the order of
 * PROJECTION_PHONE.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.R;

public class RecipientsAdapter extends ResourceCursorAdapter {
    private final ContentResolver mContentResolver;
    private final Context mContext;

    private enum MatchType {
        NameMatch, NumberMatch, None
    }

    /**
     * Set only in runQueryOnBackgroundThread. A null constraint leaves the previous values in
     * place.
     */
    private String markMatchStr = "";
    private MatchType mMatchType = MatchType.None;

    public RecipientsAdapter(Context context) {
        // The layout inflates each row. The adapter starts with no cursor, and auto-requery is
        // off.
        super(context,
                R.layout.recipient_filter_item, null, false);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        String number = cursor.getString(NUMBER_INDEX);
        if (number == null) {
            number = "";
        } else {
            // Strips dashes, parentheses and spaces. For example, "(555) 123-4567" becomes
            // "5551234567". A null number gives "".
            number = number.replaceAll("[-() ]", "");
        }
        return number;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
    	
        TextView name = (TextView)view.findViewById(R.id.name);
        TextView number = (TextView)view.findViewById(R.id.number);
        name.setText(cursor.getString(NAME_INDEX));
        number.setText(cursor.getString(NUMBER_INDEX));
        TextView label = (TextView)view.findViewById(R.id.label);
        
        int type = cursor.getInt(TYPE_INDEX);
        // getTypeLabel returns the LABEL column for a custom type, and the standard label for the
        // type otherwise.
        CharSequence labelText = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                type , cursor.getString(LABEL_INDEX));
        
        
        // Hides the label when it is empty or a single non-breaking space.
        if (labelText.length() == 0 || (labelText.length() == 1 && labelText.charAt(0) == '\u00A0')) {
        	label.setVisibility(View.GONE);
        } else {
        	label.setText(labelText);
        	label.setVisibility(View.VISIBLE);
        }

        if (labelText.length() == 0) {
        	label.setVisibility(View.GONE);
        } else {
        	label.setText(labelText);
        	label.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String filter = null;
        Log.v("query", "" + constraint);
        if (constraint != null) {
            filter = constraint.toString();
            markMatchStr = filter;
            // The choice between number and name match depends only on the characters. For
            // example, "139" is NumberMatch and "Li" is NameMatch.
            if (TextUtils.isDigitsOnly(filter)) {
                mMatchType = MatchType.NumberMatch;
            } else {
                mMatchType = MatchType.NameMatch;
            }
        }

        // The text is URI-encoded and appended as a path segment, so the provider does the
        // matching against names and numbers.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(filter));

        // Rows are further limited by SELECTION, which has no selection arguments.
        Cursor phoneCursor = mContentResolver.query(uri,
                PROJECTION_PHONE, SELECTION, null,
                SORT_ORDER);

        Log.v("runQueryOnBackgroundThread", "phoneCursor "
                + phoneCursor.getCount());
        return phoneCursor;
    }

    /**
     * Returns true only when every character is 0–9, and true for an empty string. For example,
     * "+86" gives false at '+'.
     */
    private boolean usefulAsDigits(CharSequence filter) {
        int len = filter.length();
        for (int i = 0; i < len; i++) {
            char c = filter.charAt(i);
            if ((c < '0') || (c > '9')) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Most contacted first, then by the primary sort key of the name, then by phone type.
     */
    private static final String SORT_ORDER = ContactsContract.Contacts.TIMES_CONTACTED + " DESC,"
    + ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC,"
    + ContactsContract.CommonDataKinds.Phone.TYPE;

    /**
     * Column order sets the indices below: _ID 0, CONTACT_ID 1, TYPE 2, NUMBER 3, LABEL 4,
     * DISPLAY_NAME 5.
     */
    private static final String[] PROJECTION_PHONE = {
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    };

    public static final int CONTACT_ID_INDEX = 1;
    public static final int TYPE_INDEX = 2;
    public static final int NUMBER_INDEX = 3;
    public static final int LABEL_INDEX = 4;
    public static final int NAME_INDEX = 5;
    
    // Only mobile and work mobile numbers
    public static String SELECTION = String.format("%s=%s OR %s=%s", 
    ContactsContract.CommonDataKinds.Phone.TYPE, 
    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 
    ContactsContract.CommonDataKinds.Phone.TYPE, 
    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
}
