/*
 * Lists the cards stored for the current account and lets the user view, edit, create or delete
 * them. QueryCardsTask loads a Cursor for the account's mAccountMd and hands it to
 * AccountCardAdapter. DeletCardsTask removes cards, then restarts the query so the list reflects
 * the deletion. Each task is kept in a field, cancelled before a replacement starts, and cancelled
 * again in onDestroy. The current account is read from BjnoteAccountsManager on create and on
 * every resume, and the screen closes when there is none.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;

public class CardManagerActivity extends CommonButtonTitleActivity implements AdapterView.OnItemClickListener{
	
	private static final String TAG ="CardManagerActivity";
	protected TextView emptyView;
	protected ListView mCardsListView;
	protected Context context;
	private AccountCardAdapter mAccountCardAdapter;
	private QueryCardsTask mQueryCardsTask;
	private DeletCardsTask mDeletCardsTask;
	
	private BjnoteAccountsManager mAccountManager;
	private BjnoteAccountsManager.Account mAccount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountManager = BjnoteAccountsManager.getInstance();
		mAccount = mAccountManager.getCurrentAccount();
		// With no account nothing is set up, so mAccountCardAdapter stays null; onDestroy checks
		// for that.
		if (mAccount == null) {
			DebugLogger.logE(TAG, "have no current account, so we finish.");
			finish();
			return;
		}
		setContentView(R.layout.card_manager_activity);
		setTitle(R.string.app_card_manager);

		// Labels are set crosswise: mBackBtn gets the update text and mRefreshBtn the back text,
		// while onClick finishes on button_refresh and opens the update dialog on button_back, so
		// labels and handlers must be changed together.
		mBackBtn.setText(R.string.button_update_card);
		mRefreshBtn.setVisibility(View.VISIBLE);
		mRefreshBtn.setText(R.string.button_back);

		TextView buttonNewBc = (TextView) findViewById(R.id.button_new_bc);
		buttonNewBc.setText(R.string.card_create);
		buttonNewBc.setOnClickListener(this);
		
		context = this;
		
		mCardsListView = (ListView)findViewById(R.id.memo_list);
		emptyView = (TextView)findViewById(R.id.empty_memo);
		mCardsListView.setEmptyView(emptyView);
		registerForContextMenu(mCardsListView);
		mCardsListView.setOnItemClickListener(this);
		// The adapter starts with no cursor, and the list shows emptyView until the query started
		// from onResume delivers one.
		mAccountCardAdapter = new AccountCardAdapter(this, null, true);
		mCardsListView.setAdapter(mAccountCardAdapter);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reread on every resume so the query uses the account that is current now, not the one
		// seen at creation; with none the user is sent to the login screen.
		mAccount = mAccountManager.getCurrentAccount();
		if (mAccount == null) {
			DebugLogger.logE(TAG, "have no current account, so we finish.");
			BjnoteAccountsManager.startAccountLoginActivity(this);
			finish();
			return;
		}
		
		queryCardsForAccountAsync();

	}
	
	private void cancel(AsyncTask task) {
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Cancelling the previous query first means only the newest task reaches onPostExecute, since
	 * a cancelled AsyncTask skips it, so an older cursor cannot overwrite a newer one.
	 */
	private void queryCardsForAccountAsync() {
		cancel(mQueryCardsTask);
		mQueryCardsTask = new QueryCardsTask();
		mQueryCardsTask.execute();
	}
	
	private void deleteCard(int position, long id) {
		cancel(mDeletCardsTask);
		mDeletCardsTask = new DeletCardsTask(position, id);
		mDeletCardsTask.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled tasks skip onPostExecute, so they never touch the adapter after it is cleared
		// and nulled here.
		cancel(mQueryCardsTask);
		cancel(mDeletCardsTask);
		if (mAccountCardAdapter != null) {
			mAccountCardAdapter.changeCursor(null);
			mAccountCardAdapter = null;
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, R.id.dialog_card_view, 0, R.string.card_view);
		menu.add(0, R.id.dialog_card_edit, 0, R.string.card_edit);
		menu.add(0, R.id.dialog_card_delete, 0, R.string.card_delete);
		menu.add(0, R.id.dialog_card_delete_all, 0, R.string.card_delete_all);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();
		switch(id) {
		case R.id.dialog_card_edit:
			mAccountCardAdapter.editCard(context, info.position);
			return true;
		case R.id.dialog_card_view:
			mAccountCardAdapter.viewCard(context, info.position);
			return true;
		// Both delete cases break instead of returning, so the item still goes to
		// super.onContextItemSelected after the task starts.
		case R.id.dialog_card_delete:
			deleteCard(info.position, info.id);
			break;
		case R.id.dialog_card_delete_all:
			// Position -1 with id -1 is the delete-all request; position -1 also makes
			// DeletCardsTask reset the adapter's expanded row whichever it was.
			deleteCard(-1, -1);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAccountCardAdapter.onItemClick(position);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_refresh:
			finish();
			break;
		case R.id.button_back:
			startActivity(UpdateAccountDialogActivity.createIntent(mContext,
					mAccount.mAccountTel, mAccount.mAccountPwd, mAccount.mAccountMd));
			break;
		case R.id.button_new_bc:
			startActivity(CardCreateActivity.createNewCardIntent(context, mAccountManager.getCurrentAccountMd()));
			break;
		}
	}
	
	@Override
	protected boolean checkIntent(Intent intent) {
		return true;
	}
	
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, CardManagerActivity.class);
		return intent;
	}
	
	class QueryCardsTask extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... params) {
			return mAccountManager.getCardForAccount(mAccount.mAccountMd);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			mAccountCardAdapter.changeCursor(result);
		}
		
	}
	
	class DeletCardsTask extends AsyncTask<Void, Void, Boolean> {
		private int position = -1;
		private long cardId = -1;
		public DeletCardsTask(int position, long id) {
			this.position = position;
			this.cardId = id;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			int ret = mAccountManager.deleteCardForAccountLocked(mAccount.mAccountMd, cardId);
			// One or more deleted rows counts as success; zero is reported as failure.
			if (ret >= 1) {
				return Boolean.valueOf(true);
			}
			return Boolean.valueOf(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			DebugLogger.logD(TAG, "DeletCardsTask delete card where mAccountMd=" + mAccount.mAccountMd +
					" cardId=" + cardId + " ok? " + result);
			// The adapter gets onItemClick(-1), the call a row click makes but with no row, when
			// the deleted row was the expanded one or all cards went. Example: with row 3
			// expanded, deleting position 3 resets it, while deleting position 5 leaves row 3
			// expanded.
			if (mAccountCardAdapter.getExpendedPosition() == position || position == -1) {
				mAccountCardAdapter.onItemClick(-1);
			}
			BJfileApp.getInstance().showMessage(
					result.booleanValue() ? R.string.card_delete_ok:R.string.card_delete_failed);
			// The list is reloaded after a failed delete as well as a successful one.
			queryCardsForAccountAsync();
		}
	}
}
