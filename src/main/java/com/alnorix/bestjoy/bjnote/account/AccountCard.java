/*
 * A plain holder of one mycard row. getFromCursor maps the row's columns into the public fields.
 * getFromDatabase runs a query for one account and card and reads the result through
 * getFromCursor. compareChange tells, field by field, whether another copy differs.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.database.Cursor;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;

/**
 * One row of the mycard table: an electronic card (mm, stored in bid) owned by an account (pmd).
 */
public class AccountCard {
	/** mycard _id */
	public long mId = -1;
	/** owning account md (account_pmd) */
	public String mPMD;
	/** owning account password (account_pwd) */
	public String mPMDPWD;
	/** card number, tel followed by the card password (bid) */
	public String mMM;
	public String mName;
	public String mTel;
	public String mNote;
	public String mType;
	public String mOrg;
	public String mTitle;
	/** card password (password) */
	public String mPwd;

	/**
	 * The card of an account that has just been registered, kept until its vCard is downloaded
	 * and the card can be saved in mycard.
	 */
	public static AccountCard mTempAccountCard;

	/**
	 * Reads the mycard row the cursor is on; the caller positions the cursor first.
	 */
	public static AccountCard getFromCursor(Cursor c) {
		// Each column is found by name, so the cursor must come from a query that returns the
		// mycard columns under these names.
		AccountCard card = new AccountCard();
		card.mId = c.getLong(c.getColumnIndex("_id"));
		card.mPMD = c.getString(c.getColumnIndex("account_pmd"));
		card.mPMDPWD = c.getString(c.getColumnIndex("account_pwd"));
		card.mMM = c.getString(c.getColumnIndex("bid"));
		card.mName = c.getString(c.getColumnIndex("name"));
		card.mTel = c.getString(c.getColumnIndex("tel"));
		card.mNote = c.getString(c.getColumnIndex("note"));
		card.mType = c.getString(c.getColumnIndex("type"));
		card.mOrg = c.getString(c.getColumnIndex("org"));
		card.mTitle = c.getString(c.getColumnIndex("title"));
		card.mPwd = c.getString(c.getColumnIndex("password"));
		return card;
	}

	/**
	 * The card mm of the account pmd in mycard, or null when there is none.
	 */
	public static AccountCard getFromDatabase(String pmd, String mm) {
		AccountCard card = null;
		// Passes the account md first and the card number second, the order of the selection's two
		// placeholders.
		Cursor c = BJfileApp.getInstance().getContentResolver().query(BjnoteContent.MyCard.CONTENT_URI, null,
				BjnoteAccountsManager.CARD_ACCOUNT_MD_CONTACT_MD_SELECTION, new String[]{pmd, mm}, null);
		if (c != null) {
			// Only the first matching row is read, and the cursor is closed either way.
			if (c.moveToNext()) {
				card = getFromCursor(c);
			}
			c.close();
		}
		return card;
	}

	/**
	 * @return true when any field of card differs from this one
	 */
	public boolean compareChange(AccountCard card) {
		if (card == null) {
			return true;
		}
		if (this == card) {
			return false;
		}
		// TextUtils.equals treats two nulls as equal, so a field left unset on both sides does not
		// count as a change.
		return mId != card.mId
				|| !TextUtils.equals(mPMD, card.mPMD)
				|| !TextUtils.equals(mPMDPWD, card.mPMDPWD)
				|| !TextUtils.equals(mMM, card.mMM)
				|| !TextUtils.equals(mName, card.mName)
				|| !TextUtils.equals(mTel, card.mTel)
				|| !TextUtils.equals(mNote, card.mNote)
				|| !TextUtils.equals(mType, card.mType)
				|| !TextUtils.equals(mOrg, card.mOrg)
				|| !TextUtils.equals(mTitle, card.mTitle)
				|| !TextUtils.equals(mPwd, card.mPwd);
	}
}
