/*
 * Lists all accounts in edit mode so that each row can be deleted: the adapter reports a delete
 * through onAccountDelete, which starts DeleteAccountTask. A successful delete reloads the list
 * with LoadAccountsTask, which also runs on every onResume. A null accounts cursor sends the user
 * to login and closes the screen. No progress dialog is shown around a delete, although
 * onCreateDialog still builds one for three ids.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;

/***
 * 特定账户的管理,主要是删除帐号
 *
 */
public class AccountEditActivity extends CommonButtonTitleActivity implements AccounsAdapter.OnAccountDeleteListener{
    private static final String TAG = "AccountEditActivity";
    private static final int DIALOG_CLEAR_CACHE = 10000;
    private static final int DIALOG_DELETE_ACCOUNTS = 10001;
    private static final int DIALOG_DELETE_CARDS = 10002;
    private ListView mAccountListView;
    private LoadAccountsTask mLoadAccountsTask;
    private DeleteAccountTask mDeleteAccountTask;
    private BjnoteAccountsManager mAccountManager;
    private AccounsAdapter mAccountAdapter;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.account_edit_activity);
        setTitle(R.string.account_manager_text);
        mAccountManager = BjnoteAccountsManager.getInstance();
        initView();
        mAccountAdapter = new AccounsAdapter(this, null);
        // The delete listener is attached here, before the adapter is set on the list.
        mAccountAdapter.setOnAccountDeleteListener(this);
        mAccountAdapter.setEditMode(true);
        mAccountListView.setAdapter(mAccountAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAccountsAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadAccountsTask != null) {
            mLoadAccountsTask.cancel(true);
            mLoadAccountsTask = null;
        }
        // A delete under way still finishes, but starts no reload into the released adapter.
        if (mDeleteAccountTask != null) {
            mDeleteAccountTask.cancel(false);
        }
        mAccountAdapter.changeCursor(null);
        mAccountAdapter = null;
    }

    private void initView() {
        mAccountListView = (ListView)findViewById(android.R.id.list);
    }

    private void loadAccountsAsync() {
        // Only the newest load may deliver its cursor; an older one is cancelled first.
        if (mLoadAccountsTask != null) {
            mLoadAccountsTask.cancel(true);
        }
        mLoadAccountsTask = new LoadAccountsTask();
        mLoadAccountsTask.execute();

    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CLEAR_CACHE:
        case DIALOG_DELETE_ACCOUNTS:
        case DIALOG_DELETE_CARDS:
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_op_progress)
                    .setCancelable(false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        // A null intent is logged and rejected.
        if (intent == null) {
            DebugLogger.logE(TAG, "checkIntent failed intent is null");
            return false;
        }
        return true;
    }
    /**
     * Builds an explicit intent that opens this screen.
     */
    public static Intent createIntent(Context context, int defaultAccountPosition) {
        Intent intent = new Intent(context, AccountEditActivity.class);
        return intent;
    }

    private class LoadAccountsTask extends AsyncTask<Void, Void, Void> {
        private Cursor accountsCursor = null;
        @Override
        protected Void doInBackground(Void... params) {
            accountsCursor = mAccountManager.getAccounts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A load cancelled after its background step leaves the adapter alone.
            if (isCancelled()) {
                return ;
            }
            if (accountsCursor != null) {
                mAccountAdapter.changeCursor(accountsCursor);
            } else {
                BjnoteAccountsManager.startAccountLoginActivity(mContext);
                finish();
            }
        }
    }

    private class DeleteAccountTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Deletes the single account named by md. A count above zero gives true, for example 1
            // row; 0 rows gives false and no reload.
            int deleted = mAccountManager.deleteAccountLocked(params[0]);
            return deleted > 0 ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                loadAccountsAsync();
            }
        }
    }

    @Override
    public void onAccountDelete(String md) {
        deleteAccountAsync(md);
    }
    private void deleteAccountAsync(String md) {
        // A delete still pending for an earlier row is cancelled before the new one starts.
        if (mDeleteAccountTask != null) {
            mDeleteAccountTask.cancel(true);
        }
        mDeleteAccountTask = new DeleteAccountTask();
        mDeleteAccountTask.execute(md);
    }
}
