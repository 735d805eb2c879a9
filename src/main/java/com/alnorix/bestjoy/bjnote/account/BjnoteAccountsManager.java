/*
 * Keeps one process-wide instance that loads the default account (the accounts row with
 * isDefault=1) from the accounts content provider, caches it in mCurrentAccount and tells
 * registered listeners when it differs from the last account announced. setContext must be called
 * first: it sets up the resolver, handler and preferences, does the first load and registers a
 * content observer. Each accounts change then runs SyncAccountTask in the background, which calls
 * syncLocked and then updateAccountLocked again. The remaining methods wrap queries, inserts,
 * updates and deletes on the account and card tables, keyed by account md (pmd / account_pmd) and
 * card bid, and most use the current account's md when none is given. It also removes cached card
 * files for an account and downloads a card avatar into a local PNG file.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.alnorix.bestjoy.bjnote.BJFILE;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtilsV2;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * 此类用于处理当前帐号， 包括当前帐号的加载，释放， 并提供修改当前帐号的接口
 */
public class BjnoteAccountsManager {
	private static final String TAG = "AccountManager";
	/**
	 * Selections use ? placeholders that are bound, in order, by the selectionArgs passed with
	 * them, so argument order must follow the column order in each string.
	 */
	public static final String CONTACT_MD_SELECTION = "bid=?";
	public static final String ACCOUNT_SELECTION = "pmd=?";
	/**
	 * Takes the card row _id first and the account md second; deleteCardForAccountLocked builds
	 * its arguments in that order.
	 */
	public static final String CARD_ACCOUNT_MD_SELECTION = "_id=? and account_pmd=?";
	public static final String CARD_ACCOUNT_MD_CONTACT_MD_SELECTION = "account_pmd=? and bid=?";
	public static final String ACCOUNT_MD_SELECTION = "account_pmd=?";
	public static final String DEFAULT_SELECTION = "isDefault=1";
	
	public static final String PREFERENCE_FILE_NAME = "accounts";
	public static final String PREFERENCE_ACCOUNT_MD = "account_md";
	public static final String PREFERENCE_ACCOUNT_ID = "account_id";
	public static final String PREFERENCE_ACCOUNT_TEL = "account_tel";
	public static final String PREFERENCE_ACCOUNT_NAME = "account_name";
	public static final String PREFERENCE_ACCOUNT_CARD_COUNT = "account_card_count";
	
	/**
	 * Created eagerly when the class loads, but the instance cannot be used until setContext has
	 * supplied a Context, since the resolver, handler and preferences are all set there.
	 */
	public static BjnoteAccountsManager mInstance = new BjnoteAccountsManager();
	//我的帐号
	private Account mLastAccount;
	/**
	 * Default account from the most recent load; it is null when the provider has no isDefault=1
	 * row.
	 */
	private Account mCurrentAccount;
	/**
	 * Kept free of duplicates by addAccountChangeListener, so a listener is called at most once
	 * per notification.
	 */
	private LinkedList<AccountChangeListener> mAccountChangeListenerList = new LinkedList<AccountChangeListener>();
	private ContentObserver mContentObserver;
	/**
	 * Bound to the looper of the thread that first calls setContext; notifyAccountChangedLocked
	 * posts listener calls to it.
	 */
	private Handler mHandler;
	/**
	 * Shared static formatter used to stamp the date column of new cards as yyyy-MM-dd HH:mm:ss in
	 * local time.
	 */
	public static DateFormat MODIFIED_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	public ContentResolver mContentResolver;
	/**
	 * Projection used only by getTelsForAccount: the tel column and the row _id.
	 */
	private static final String[] PHONES_PROJECTION = new String[]{
		"tel",
		"_id"
	};
	/**
	 * Last number given to setDefaultPhoneNumberLocked, kept so the same number is not written
	 * twice in a row.
	 */
	private String mAccountDefaultPhoneNumber;
	
	private BjnoteAccountsManager() {
	}

	public static BjnoteAccountsManager getInstance() {
		return mInstance;
	}

	public void setContext(Context context) {
		// Only the first call has an effect; later calls, even with a different Context, are
		// ignored.
		if (mContext == null) {
			this.mContext = context;
			mHandler = new Handler();
			mSharedPrefs = mContext.getSharedPreferences(PREFERENCE_FILE_NAME,
					Context.MODE_PRIVATE);
			mContentResolver = mContext.getContentResolver();
			// Loads the default account before the observer exists, so this first load notifies
			// listeners through the handler and not through SyncAccountTask.
			updateAccountLocked();
			// The observer's Handler belongs to the calling thread, so onChange runs there; the
			// work is passed to an AsyncTask to keep the provider query off that thread.
			mContentObserver = new ContentObserver(new Handler()) {
				
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					DebugLogger.logD(TAG, "account onChange()");
					// Each change notification starts a new task, so several quick changes lead to
					// several syncs, which the synchronized syncLocked runs one after another.
					new SyncAccountTask().execute();
				}
				
			};
			registerContentObserver();
		}
	}
	
	public void registerContentObserver() {
		// Passing false for notifyForDescendants means only notifications for the accounts URI
		// itself reach the observer, not those for child URIs.
		mContentResolver.registerContentObserver(
				BjnoteContent.Accounts.CONTENT_URI, false, mContentObserver);
	}

	public void unregisterContentObserver() {
		mContentResolver.unregisterContentObserver(mContentObserver);
	}

	public static interface AccountChangeListener {
		void onAccountChanged(Account a);
	}

	public void addAccountChangeListener(AccountChangeListener accountChangeListener) {
		if (!mAccountChangeListenerList.contains(accountChangeListener)) {
			mAccountChangeListenerList.add(accountChangeListener);
		}
	}

	public void removeAccountChangeListener(AccountChangeListener accountChangeListener) {
		if (mAccountChangeListenerList.contains(accountChangeListener)) {
			mAccountChangeListenerList.remove(accountChangeListener);
		}
	}
	
	/**
	 * Calls listeners directly on the caller's thread, unlike notifyAccountChangedLocked, which
	 * posts them to mHandler.
	 */
	private void notifyAccountChanged(final Account newAccount) {
		mLastAccount = newAccount;
		if (newAccount != null) {
			// Pushes the new account's tel through setDefaultPhoneNumberLocked, which writes it to
			// the provider only when it differs from the cached number.
			setDefaultPhoneNumberLocked(newAccount.mAccountTel);
		}
		for(AccountChangeListener accountChangeListener:mAccountChangeListenerList) {
			accountChangeListener.onAccountChanged(newAccount);
		}
	}
	
	private void notifyAccountChangedLocked(final Account newAccount) {
		mLastAccount = newAccount;
		if (newAccount != null) {
			setDefaultPhoneNumberLocked(newAccount.mAccountTel);
		}
		// Posting runs the listeners on the handler's thread after the synchronized caller has
		// returned, even when the caller is the SyncAccountTask background thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for(AccountChangeListener accountChangeListener:mAccountChangeListenerList) {
					accountChangeListener.onAccountChanged(newAccount);
				}
			}
		});
	}

	public String getDefaultPhoneNumber() {
		// Reads the cached account's tel, not mAccountDefaultPhoneNumber, so it is null whenever
		// there is no current account.
		return mCurrentAccount == null ? null : mCurrentAccount.mAccountTel;
	}
	
	/**
	 * 设置当前账户的默认电话
	 */
	public synchronized boolean setDefaultPhoneNumberLocked(String newPhoneNumber) {
		DebugLogger.logD(TAG, "setDefaultPhoneNumber "+newPhoneNumber);
		if (TextUtils.isEmpty(newPhoneNumber)) {
			throw new IllegalArgumentException("setDefaultPhoneNumber "
					+ "need non-empty phone number but newPhoneNumber="+newPhoneNumber);
		}
		if (mCurrentAccount == null) {
			throw new IllegalArgumentException("setDefaultPhoneNumber "
					+ "require mCurrentAccount !=null, but mCurrentAccount = "+mCurrentAccount);
		}
		// A repeated number returns false before any provider write, which saves a redundant
		// update.
		if (mAccountDefaultPhoneNumber != null && mAccountDefaultPhoneNumber.equals(newPhoneNumber)) {
			return false;
		}
		// The cache is updated before the write result is known, so the next call with this number
		// returns false whatever the write returned.
		mAccountDefaultPhoneNumber = newPhoneNumber;
		ContentValues values = new ContentValues();
		values.put("tel", newPhoneNumber);
		// Updates only the row whose pmd equals the current account's md; the cached tel is
		// changed only when at least one row was updated.
		int updateNum = updateAccountLocked(values, ACCOUNT_SELECTION, new String[]{mCurrentAccount.mAccountMd});
		if (updateNum > 0) {
			mCurrentAccount.mAccountTel = newPhoneNumber;
			DebugLogger.logD(TAG, "setDefaultPhoneNumber successfully for new phoneNumber "+newPhoneNumber);
		} else {
			DebugLogger.logD(TAG, "setDefaultPhoneNumber failed for new phoneNumber "+newPhoneNumber);
		}
		return updateNum > 0;
	}

	public synchronized boolean setDefaultAccount(String newAccountMd) {
		if (TextUtils.isEmpty(newAccountMd)) {
			throw new IllegalArgumentException("setDefaultAccount "
					+ "require non-empty accountMd but accountMd="+newAccountMd);
		}
		// Returns false without a current account, or when the requested md is already the current
		// one.
		if (mCurrentAccount != null) {
			if (mCurrentAccount.mAccountMd.equals(newAccountMd)) {
				DebugLogger.logD(TAG, "setDefaultAccount was ignored for new accountMd "+newAccountMd
						+ " because current account has same accountMd");
				return false;
			}
		} else {
			return false;
		}
		ContentValues values = new ContentValues();
		// Sets isDefault only on the matching row and clears no other row's flag; mCurrentAccount
		// stays unchanged until updateAccountLocked runs again.
		values.put("isDefault", 1);
		int updateNum = updateAccountLocked(values, ACCOUNT_SELECTION, new String[]{newAccountMd});
		if (updateNum > 0) {
			DebugLogger.logD(TAG, "setDefaultAccount successfully for new accountMd "+newAccountMd);
		} else {
			DebugLogger.logD(TAG, "setDefaultAccount failed for new accountMd "+newAccountMd);
		}
		return updateNum > 0;
	}
	
	/**
	 * 重新加载默认帐号，帐号有变化时通知所有监听者
	 */
	public synchronized void updateAccountLocked() {
		Cursor accounts = mContentResolver.query(
				BjnoteContent.Accounts.CONTENT_URI, null, DEFAULT_SELECTION, null, null);
		// Only the first row matching isDefault=1 is used, even if several rows are flagged.
		if (accounts != null && accounts.getCount() > 0) {
			accounts.moveToNext();
			mCurrentAccount = Account.getAccountFromCursor(accounts);
			if (accounts != null) {
				accounts.close();
			}
			// Notifies only when compareChange finds a difference from the last announced account,
			// so an unchanged reload is silent.
			if (mLastAccount != null) {
				if (mLastAccount.compareChange(mCurrentAccount)) {
					notifyAccountChangedLocked(mCurrentAccount);
				}
			} else {
				// With nothing announced before, as on the first load, any parsed account is
				// announced.
				if (mCurrentAccount != null) {
					notifyAccountChangedLocked(mCurrentAccount);
				}
			}
		} else {
			if (accounts != null) {
				accounts.close();
			}
			// With no default row, listeners receive null every time this branch runs, even if the
			// account was already null.
			mCurrentAccount = null;
			notifyAccountChangedLocked(mCurrentAccount);
		}
	}
	
	/**
	 * @return true 如果当前有帐号
	 */
	public synchronized boolean isHasAccount() {
		return mCurrentAccount != null;
	}
	/**
	 * @return true 如果当前有电子名片
	 */
	public synchronized boolean isHasCard() {
		return mCurrentAccount != null && mCurrentAccount.mCardCount > 0;
	}

	/**
	 * @return true 如果帐号发生了变化
	 */
	public boolean isAccountChanged() {
		// Checks in both directions because compareChange returns true for a null argument: last
		// null and current set makes the second term true, both null gives false, and two equal
		// accounts give false.
		return  (mLastAccount != null && mLastAccount.compareChange(mCurrentAccount)) ||
		(mCurrentAccount != null && mCurrentAccount.compareChange(mLastAccount));
	}
	
	public synchronized Account getCurrentAccount() {
		return mCurrentAccount;
	}
	
	/**
	 * 获取当前帐号的md, 没有当前帐号时抛出RuntimeException
	 */
	public synchronized String getCurrentAccountMd() {
		if (mCurrentAccount == null) {
			// Callers must check isHasAccount first, since a missing account throws here instead
			// of returning null.
			throw new RuntimeException("can't get current account md");
		}
		return mCurrentAccount.mAccountMd;
	}


	/**
	 * * 当前帐号可能对应多张名片， 因为同一个电话号码可能有不同的身份（个人、公司）<br>
	 * 用于返回当前帐号的所有电子名片的游标, </p>
	 * 有些电子名片跟帐号手机号码是共用的，存在数据重复的问题， 因此根据得到的电子名片，看自己的需要是否去除重复的电子名片
	 */
	public synchronized Cursor getCardForAccount(String accountMd) {
		Cursor c = null;
		// Returns null when there is no current account, even if an explicit accountMd is given;
		// otherwise the caller owns and must close the cursor. Rows come newest _id first.
		if (mCurrentAccount != null) {
			if (accountMd == null) {
				accountMd = mCurrentAccount.mAccountMd;
			}
			c = mContentResolver.query(BjnoteContent.MyCard.CONTENT_URI, 
					null, 
					ACCOUNT_MD_SELECTION, 
					new String[]{String.valueOf(accountMd)}, 
					"_id desc");
		}
		return c;
	}
	/**
	 * 返回当前帐号所有已经存储的电话号码（按号码分组）
	 * @param accountMd
	 */
	public synchronized Cursor getTelsForAccount(String accountMd) {
		Cursor c = null;
		if (mCurrentAccount != null) {
			if (accountMd == null) {
				accountMd = mCurrentAccount.mAccountMd;
			}
			// The group by clause is carried inside the selection text because query() has no
			// separate grouping argument; the aim is one row per distinct tel.
			c = mContentResolver.query(BjnoteContent.MyCard.CONTENT_URI, 
					PHONES_PROJECTION, 
					"account_pmd=? group by tel", 
					new String[]{accountMd}, 
					"_id desc");
		}
		return c;
	}
	
	/**
	 * 返回当前帐号指定电子名片的游标
	 * @param cardMm
	 */
	public synchronized Cursor getCard(String accountMd, String cardMm) {
		Cursor c = null;
		if (mCurrentAccount != null) {
			if (accountMd == null) {
				accountMd = mCurrentAccount.mAccountMd;
			}
			// Arguments are the account md then the card bid, matching
			// CARD_ACCOUNT_MD_CONTACT_MD_SELECTION.
			c = mContentResolver.query(BjnoteContent.MyCard.CONTENT_URI, 
					null, 
					CARD_ACCOUNT_MD_CONTACT_MD_SELECTION, 
					new String[]{accountMd, cardMm}, 
					"_id desc");
		}
		return c;
	}

	/**
	 * 返回当前帐号的电子名片个数
	 */
	public synchronized int getCardCountForAccountLocked(String accountMd) {
		// Counts the rows returned by getCardForAccount and closes the cursor; gives 0 when there
		// is no current account or the query returns null.
		Cursor c = getCardForAccount(accountMd);
		int accountCardCount = 0;
		if (c != null) {
			accountCardCount = c.getCount();
			c.close();
		}
		return accountCardCount;
	}

	public synchronized Uri addCardForAccountLocked(String accountMd, ContentValues values) {
		if (mCurrentAccount == null) {
			// Without a current account, the account md must come either from the argument or from
			// an account_pmd already in values.
			if (accountMd == null && !values.containsKey("account_pmd")){
				DebugLogger.logE(TAG, "addCardForAccountLocked failed, you must apply accountMd");
				throw new IllegalArgumentException("addCardForAccountLocked failed, you must apply accountMd");
			} 
		}
		
		// Order of priority for account_pmd: an explicit accountMd, then the current account's md,
		// then any value already in values. For example, with both an argument and a current
		// account, the argument wins and overwrites values.
		if (accountMd != null) {
			values.put("account_pmd", accountMd);
		} else {
			if (mCurrentAccount != null) {
				values.put("account_pmd", mCurrentAccount.mAccountMd);
			} else {
				//说明要添加的名片对应的帐号还未创建
				if (!values.containsKey("account_pmd")) {
					DebugLogger.logE(TAG, "addCardForAccountLocked"
							+ " failed accountMd is null, and mCurrentAccount == null");
					return null;
				}
			}
			
		}
		// The password is copied from the current account only when the caller did not supply
		// account_pwd. The caller's ContentValues is changed in place.
		if (!values.containsKey("account_pwd") && mCurrentAccount != null) {
			values.put("account_pwd", mCurrentAccount.mAccountPwd);
		} 
		return mContentResolver.insert(BjnoteContent.MyCard.CONTENT_URI, values);
	}
	
	public synchronized Uri addCardForAccountLocked(AccountCard accountCard) {
		// Copies each AccountCard field into its column and stamps date with the current time.
		ContentValues values = new ContentValues(10);
		values.put("account_pmd", accountCard.mPMD);
		values.put("account_pwd", accountCard.mPMDPWD);
		values.put("bid", accountCard.mMM);
		values.put("name", accountCard.mName);
		values.put("tel", accountCard.mTel);
		values.put("note", accountCard.mNote);
		values.put("type", accountCard.mType);
		values.put("org", accountCard.mOrg);
		values.put("password", accountCard.mPwd);
		values.put("title", accountCard.mTitle);
		values.put("date", MODIFIED_DATE_TIME.format(new Date()));
		
		return mContentResolver.insert(BjnoteContent.MyCard.CONTENT_URI, values);
	}

	public synchronized int updateCardForAccountLocked(String accountMd, String cardMm, ContentValues values) {
		// No current account check is done here; both md and bid must be supplied and are bound in
		// that order.
		return mContentResolver.update(BjnoteContent.MyCard.CONTENT_URI, 
				values, 
				CARD_ACCOUNT_MD_CONTACT_MD_SELECTION, 
				new String[]{accountMd, cardMm});
	}

	public synchronized Uri addAccountLocked(String accountMd, ContentValues values) {
		// Same rule as for cards: an explicit accountMd overrides any pmd in values, and at least
		// one of the two must be present.
		if (accountMd == null && !values.containsKey("pmd")){
			DebugLogger.logE(TAG, "addCardForAccountLocked failed, you must apply ContactsDBHelper.ACCOUNT_MD");
			throw new IllegalArgumentException("addCardForAccountLocked failed, you must apply ContactsDBHelper.ACCOUNT_MD");
		} 
		if (accountMd != null) {
			values.put("pmd", accountMd);
		} 
		return mContentResolver.insert(BjnoteContent.Accounts.CONTENT_URI, values);
	}

	/**
	 * 更新帐号
	 * @param values
	 * @param selection 如 pmd=?
	 * @param selectionArgs
	 */
	public synchronized int updateAccountLocked(ContentValues values, String selection, String[] selectionArgs) {
		return mContentResolver.update(BjnoteContent.Accounts.CONTENT_URI, values, selection, selectionArgs);
	}

	/**
	 * 删除指定帐号，accountMd为空时删除所有帐号
	 */
	public synchronized int deleteAccountLocked(String accountMd) {
		if (accountMd == null) {
			// A null accountMd deletes every account row; the return value is the number of rows
			// removed.
			return mContentResolver.delete(BjnoteContent.Accounts.CONTENT_URI, 
					null, 
					null);
		}
		return mContentResolver.delete(BjnoteContent.Accounts.CONTENT_URI, 
				ACCOUNT_SELECTION, 
				new String[]{accountMd});
	}

	/**
	 * 为指定账户删除指定电子名片，id为-1时删除所有电子名片
	 * @param accountMd 帐号pmd
	 */
	public synchronized int deleteCardForAccountLocked(String accountMd, long id) {
		String selection = CARD_ACCOUNT_MD_SELECTION;
		// By default deletes a single card matched by row _id and account md, with arguments in
		// the order the selection needs.
		String[] selectionArgs = new String[]{String.valueOf(id), accountMd};
		int delete = 0;
		// A null accountMd only logs and returns 0; it never widens the delete to all accounts.
		if (accountMd == null) {
			DebugLogger.logD(TAG, "deleteAllCardForAccountLocked for accountMd "+accountMd+" cardId is "+id);
		} else {
			// An id of -1 switches to deleting every card of the given account.
			if (id == -1L) {
				selection = ACCOUNT_MD_SELECTION;
				selectionArgs = new String[]{accountMd};
			}
			if (accountMd != null) {
				delete = mContentResolver.delete(BjnoteContent.MyCard.CONTENT_URI, 
						selection, 
						selectionArgs);
			}
			DebugLogger.logD(TAG, "deleteAllCardForAccountLocked for accountMd "+accountMd+" cardId is "+id);
		}
		return delete;
	}
	/**
	 * 删除指定帐号对应的名片缓存文件
	 * @param accountMd
	 */
	public void deleteCardFileForAccountLocked(String accountMd) {
		if (accountMd == null) {
			DebugLogger.logE(TAG, "deleteCardFileForAccountLocked() accountMd is "+accountMd+", we just ignore the op.");
			return;
		}
		DebugLogger.logD(TAG, "deleteCardFileForAccountLocked for accountMd "+accountMd);
		// Deletes only the top-level entries of the account directory; File.delete fails quietly
		// on a non-empty subdirectory, and the directory delete that follows also fails while any
		// entry remains.
		File[] files = BJfileApp.getInstance().getAccountDir(accountMd).listFiles();
		if (files != null) {
			for(File file:files) {
				file.delete();
			}
		}
		BJfileApp.getInstance().getAccountDir(accountMd).delete();
	}
	
	/**
	 * 删除指定帐号的指定名片缓存文件
	 * @param accountMd
	 * @param acrdMm
	 */
	public void deleteCardFileLocked(String accountMd, String acrdMm) {
		DebugLogger.logD(TAG, "enter deleteCardFileForAccountLocked for accountMd "+accountMd+" acrdMm "+acrdMm);
		if (accountMd == null) {
			DebugLogger.logE(TAG, "deleteCardFileForAccountLocked() accountMd is "+accountMd+", we just ignore the op.");
			return;
		}
		if (acrdMm == null) {
			DebugLogger.logE(TAG, "deleteCardFileForAccountLocked() cardMm is "+acrdMm+", we just ignore the op.");
			return;
		}
		// Two cached files are removed per card, the card file and its avatar file, each only if
		// it exists.
		File cardFile = BJfileApp.getInstance().getAccountCardFile(accountMd, acrdMm);
		if (cardFile.exists()) {
			DebugLogger.logD(TAG, "deleteCardFileLocked cached vcf "+cardFile.getAbsolutePath());
			cardFile.delete();
		}
		cardFile = BJfileApp.getInstance().getAccountCardAvatorFile(accountMd, acrdMm);
		if (cardFile.exists()) {
			DebugLogger.logD(TAG, "deleteCardFileLocked cached avator "+cardFile.getAbsolutePath());
			cardFile.delete();
		}
	}
	
	
	/**
	 * Plain holder for one accounts row, filled by getAccountFromCursor and compared with
	 * compareChange to decide whether listeners are notified.
	 */
	public static class Account {
		/**
		 * 当前默认帐户id
		 */
		public long mAccountId;
		/**
		 * 当前默认帐户md
		 */
		public String mAccountMd;

		/**
		 * 当前帐户名
		 */
		public String mAccountName;

		/**
		 * 当前帐号默认电话
		 */
		public String mAccountTel;

		/**
		 * 当前帐号密码
		 */
		public String mAccountPwd;
		
		/**
		 * 当前帐号电子名片总数
		 */
		public int mCardCount;
		
		/**
		 * 当前帐号的手机号码
		 */
		public String mMobilePhoneNumbers;
		
		/**
		 * 帐号名对应的头像
		 */
		public boolean mHasPhoto = false;
		
		/**
		 * 用于比较新的account和旧的account差异
		 * @param a
		 * @return false 如果账户没有改变
		 */
		public boolean compareChange(Account a) {
			// Starts as true, so a null argument counts as a change; the same object is never a
			// change.
			boolean changed = true;
			if (a != null) {
				if (this == a) {
					return false;
				}
				// Any single differing field makes the result true; only when every compared field
				// matches does it become false.
				if (!TextUtils.equals(mAccountMd, a.mAccountMd) || 
						!TextUtils.equals(mAccountName, a.mAccountName) ||
						!TextUtils.equals(mAccountTel, a.mAccountTel)) 
					changed = true;
				else if (!TextUtils.equals(mAccountPwd, a.mAccountPwd)) 
					changed = true;
				else if (mCardCount != a.mCardCount) 
					changed = true;
				else if (!TextUtils.equals(mMobilePhoneNumbers, a.mMobilePhoneNumbers)) 
					changed = true;
				else if (mHasPhoto != a.mHasPhoto) 
					changed = true;
				else  
					changed = false;
			} 
			
			return changed;
		}
		
		/**
		 * Reads the row the cursor is already on, so the caller must move it first; returns null
		 * for a null or empty cursor.
		 */
		public static Account getAccountFromCursor(Cursor c) {
			Account account = null;
			if (c != null && c.getCount() != 0) {
				account = new Account();
				account.mAccountMd = c.getString(c.getColumnIndex("pmd"));
				account.mAccountId = c.getLong(c.getColumnIndex("_id"));
				account.mAccountTel = c.getString(c.getColumnIndex("tel"));
				account.mAccountPwd = c.getString(c.getColumnIndex("password"));
				account.mCardCount = c.getInt(c.getColumnIndex("card_count"));
				
				account.mMobilePhoneNumbers = c.getString(c.getColumnIndex("phones"));
				// The hasPhoto column is true only when it equals 1; any other value, 0 included,
				// gives false.
				boolean hasPhoto = c.getInt(c.getColumnIndex("hasPhoto")) == 1;
				account.mHasPhoto = hasPhoto;
			} 
			return account;
		}
	}
	
	/**
	 * 获取指定帐号的游标，accountMd为空时返回所有帐号
	 */
	public synchronized Cursor getAccountCursor(String accountMd) {
		// A null accountMd leaves the selection empty so every account row is returned; the caller
		// must close the cursor.
		String selection = null;
		String[] selectionArgs = null;
		if (accountMd != null) {
			selection = ACCOUNT_SELECTION;
			selectionArgs = new String[]{accountMd};
		}
		return mContentResolver.query(
				BjnoteContent.Accounts.CONTENT_URI, null, selection,selectionArgs, null);
	}
	
	/**
	 * 获取当前帐号个数
	 */
	public synchronized int getAccountCount() {
		int accountCount = 0;
		// Returns 0 while there is no current account, even if account rows exist.
		if (mCurrentAccount != null) {
			Cursor accountCursor = getAccountCursor(null);
			if (accountCursor != null) {
				accountCount = accountCursor.getCount();
				accountCursor.close();
			}
		}
		return accountCount;
	}
	
	public synchronized Cursor getAccounts() {
		Cursor accountCursor = null;
		// Returns null while there is no current account; otherwise the caller owns the cursor of
		// all accounts.
		if (mCurrentAccount != null) {
			accountCursor = getAccountCursor(null);
		}
		return accountCursor;
	}
	
	public static String convertSetToString(Set<String> l, String delimeter) {
		// A null or empty set gives null instead of an empty string; a null delimiter defaults to
		// "|".
		if (l == null || l.size() == 0) {
			return null;
		}
		if (delimeter == null) {
			delimeter = "|";
		}
		StringBuilder sb = new StringBuilder();
		for(String phoneNumber: l) {
			sb.append(phoneNumber).append(delimeter);
		}
		//去除最后一个分隔符
		int index = sb.lastIndexOf(delimeter);
		if (index == sb.length()-1) {
			sb.deleteCharAt(index);
		}
		DebugLogger.logD(TAG, "convertListToString "+sb.toString());
		return sb.toString();
	}
	public static List<String> convertStringToList(String s, String delimeter) {
		// Empty or null input gives null. A caller-supplied delimiter is also a regex, so
		// characters such as "." must be escaped by the caller.
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		if (delimeter == null) {
			// split() takes a regex, so the default "|" separator must be escaped
			delimeter = "\\|";
		}
		String[] ss = s.split(delimeter);
		// Arrays.asList returns a fixed-size list backed by the array, so add or remove throws
		// UnsupportedOperationException. For example, "a|b" gives [a, b].
		List<String> l =  Arrays.asList(ss);
		DebugLogger.logD(TAG, "convertStringToList "+l.toString());
		return l;
	}
	
	/**
	 * 返回当前帐号的所有电话号码
	 */
	public synchronized List<String> getAllTelsForAccount(String accountMd) {
		Cursor accountCursor = getAccountCursor(accountMd);
		List<String> allPhones = null;
		// Uses only the first matching row's tel column and splits it on "|"; with a null
		// accountMd that is simply the first of all accounts.
		if (accountCursor != null && accountCursor.moveToNext()) {
			String phoneNumbers = accountCursor.getString(accountCursor.getColumnIndex("tel"));
			accountCursor.close();
			allPhones = convertStringToList(phoneNumbers, null);
		}
		return allPhones;
	}
	
	/**
	 * 启动登陆或注册页面
	 * @param context
	 */
	public static void startAccountLoginActivity(Context context) {
		Intent accountLoginIntent = new Intent(context, BJFILE.class);
		// NEW_TASK lets a non-Activity Context start the login screen, and CLEAR_TOP brings an
		// existing instance forward instead of stacking a new one.
		accountLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		accountLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(accountLoginIntent);
		DebugLogger.logD(TAG, "startAccountLoginActivity");
	}
	
	/**
	 * 同步最新的帐号，没有任何帐号时启动登陆页面
	 */
	public synchronized void syncLocked() {
		Cursor allAccountCursor = mContentResolver.query(BjnoteContent.Accounts.CONTENT_URI, null, null, null, null);
		// With no account rows at all, the cache is cleared, listeners get null and the login
		// screen opens.
		if (allAccountCursor == null || allAccountCursor.getCount() == 0) {
			mCurrentAccount = null;
			notifyAccountChangedLocked(mCurrentAccount);
			startAccountLoginActivity(mContext);
			return;
		} 
		int accountCount = allAccountCursor.getCount();
		allAccountCursor.close();
		// When rows exist, reloads the default account; mCurrentAccount can still be null if no
		// row has isDefault=1, which is only logged.
		updateAccountLocked();
		if (mCurrentAccount == null) {
			DebugLogger.logD(TAG, "syncLocked current account is null and accountCount is "+accountCount);
		}
	}

	/**
	 * Runs syncLocked on a background thread; because syncLocked is synchronized, it runs one at a
	 * time with the other synchronized methods.
	 */
	class SyncAccountTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DebugLogger.logD(TAG, "SyncAccountTask.doInBackground");
			syncLocked();
			return null;
		}
	}
	
	/**
	 * 下载名片头像并保存到本地
	 * 
	 * @param acrdMm
	 * @return true 如果下载成功
	 */
	public boolean downloadCardAvatorLocked(String acrdMm) {
		// Returns true only when the stream opens, decodes to a bitmap and is written to the
		// preview file; every failure path leaves it false.
		boolean downloadCardAvator = false;
		try {
			InputStream cardAvatarStream = NetworkUtils
					.openContectionLocked(Contents.MingDang.buildAvatorUrl(acrdMm));
			if (cardAvatarStream == null) {
				DebugLogger.logE(TAG, "no find account avator");
				downloadCardAvator = false;
			} else {
				try {
					Bitmap cardAvatar = BitmapFactory.decodeStream(cardAvatarStream);
					if (cardAvatar == null) {
						downloadCardAvator = false;
					} else {
						// Any existing preview file for this card is deleted before the new image
						// is written.
						File preview = PhotoManagerUtilsV2.getFileToSave(PhotoManagerUtils.TaskType.MYPREVIEW, acrdMm);
						if (preview.exists()) {
							preview.delete();
						}
						try {
							FileOutputStream out = new FileOutputStream(preview);
							// PNG is lossless, so the quality value of 100 is ignored; recycle
							// frees the bitmap once it has been written.
							cardAvatar.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
							cardAvatar.recycle();
							downloadCardAvator = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();

						}
					}
				} catch(OutOfMemoryError e) {
					e.printStackTrace();
					downloadCardAvator = false;
				} finally {
					// The network stream is closed in finally whether decoding succeeds or not; a
					// close failure goes to the IOException handler.
					cardAvatarStream.close();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloadCardAvator;
	}
}
