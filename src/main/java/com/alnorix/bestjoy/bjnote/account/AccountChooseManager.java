/*
 * Shows the accounts and the current account's phone numbers in two spinners, and runs account
 * operations off the UI thread: switching the account or its default phone, clearing the app cache
 * directory, deleting all accounts, and deleting the current account's cards. Each operation has a
 * start method that cancels its earlier task, shows a progress dialog by id and launches an
 * AsyncTask. That task's onPostExecute or onCancelled dismisses the same dialog id. onResume and
 * each successful change call loadAccountsAsync, which disables the controls, reads cursors in the
 * background, then installs them, selects the current entries and re-enables controls by row
 * count. Spinner selections come back through onItemSelected and start a change task only when the
 * chosen value differs from the current one.
 */
package com.alnorix.bestjoy.bjnote.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;

import java.io.File;

/***
 * 包含当前账户的多项功能，主要是切换帐号，删除帐号，清除帐号缓存
 *
 */
public class AccountChooseManager extends CommonButtonTitleActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "AccountChooseManager";
    /**
     * Dialog ids for showDialog and dismissDialog. onCreateDialog maps all five to the same
     * progress dialog, so the ids only need to be distinct, and each task must dismiss the id its
     * start method showed.
     */
    private static final int DIALOG_CLEAR_CACHE = 10000;
    private static final int DIALOG_DELETE_ACCOUNTS = 10001;
    private static final int DIALOG_DELETE_CARDS = 10002;
    private static final int DIALOG_CHANGE_ACCOUNT = 10003;
    private static final int DIALOG_CHANGE_ACCOUNT_PHONE = 10004;
    private Spinner mAccountsSpinner;
    private Spinner mAccountPhonesSpinner;
    private TextView mAccountDefaultPhoneTextView;
    private Button mAccountAddBtn, mDeleteAccounts, mDeleteCards, mClearCacheBtn;
    private LoadAccountsTask mLoadAccountsTask;
    private ClearCacheTask mClearCacheTask;
    private DeleteAccountsTask mDeleteAccountsTask;
    private DeleteAccountCardsTask mDeleteAccountCardsTask;
    private ChangeAccountPhoneTask mChangeAccountPhoneTask;
    private ChangeAccountTask mChangeAccountTask;
    private BjnoteAccountsManager mAccountManager;
    private AccounsAdapter mAccountAdapter;
    private AccounPhonesAdapter mAccountPhonesAdapter;
    private View mAccountExtraLayout;
    private View mAccountSwitchLayout;
    /**
     * Row position of the current account in the last loaded accounts cursor. It is passed to
     * AccountEditActivity.createIntent when button_back is clicked.
     */
    private int mCurrentAccountPositionInSpinner;
    private int mCurrentAccountPhonePositionInSpinner;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // An activity that is already finishing gets no layout and no adapters, and onDestroy
        // checks for that case.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.account_choose_manager_activity);
        setTitle(R.string.account_text);
        mAccountManager = BjnoteAccountsManager.getInstance();
        initView();

        // The adapters start with a null cursor; LoadAccountsTask swaps in real cursors in
        // onPostExecute.
        mAccountAdapter = new AccounsAdapter(this, null);
        mAccountsSpinner.setAdapter(mAccountAdapter);
        mAccountsSpinner.setOnItemSelectedListener(this);
        // The inherited title buttons are relabelled. onClick finishes the screen for
        // button_refresh and opens AccountEditActivity for button_back.
        mBackBtn.setText(R.string.account_manager_text);
        mRefreshBtn.setText(R.string.button_back);
        mRefreshBtn.setVisibility(View.VISIBLE);

        mAccountPhonesAdapter =  new AccounPhonesAdapter(this, null);
        mAccountPhonesSpinner.setAdapter(mAccountPhonesAdapter);
        mAccountPhonesSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns, so accounts added in LoginActivity or removed in
        // AccountEditActivity are shown.
        loadAccountsAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a
        // late load never writes into the adapters released below.
        if (mLoadAccountsTask != null) {
            mLoadAccountsTask.cancel(true);
        }
        // onCreate returned early: no adapters were made.
        if (mAccountAdapter == null) {
            return;
        }
        // Gives each adapter a null cursor so neither keeps the loaded cursor once the screen is
        // gone.
        mAccountPhonesAdapter.changeCursor(null);
        mAccountPhonesAdapter = null;

        mAccountAdapter.changeCursor(null);
        mAccountAdapter = null;
    }

    private void initView() {
        mAccountsSpinner = (Spinner)findViewById(R.id.accounts);
        mAccountPhonesSpinner = (Spinner)findViewById(R.id.account_phones);
        mAccountDefaultPhoneTextView = (TextView) findViewById(R.id.account_default_phone);
        mAccountAddBtn = (Button) findViewById(R.id.button_add_account);
        mAccountAddBtn.setOnClickListener(this);

        mClearCacheBtn = (Button) findViewById(R.id.button_clear_cache);
        mClearCacheBtn.setOnClickListener(this);

        mDeleteCards = (Button) findViewById(R.id.button_delete_cards);
        mDeleteCards.setOnClickListener(this);

        mDeleteAccounts = (Button) findViewById(R.id.button_delete_accounts);
        mDeleteAccounts.setOnClickListener(this);
    }

    /**
     * Only called with false in this class. Re-enabling happens control by control in
     * LoadAccountsTask.onPostExecute, so a control that code skips stays disabled.
     */
    private void enableView(boolean enable) {
        mAccountsSpinner.setEnabled(enable);
        mAccountPhonesSpinner.setEnabled(enable);
        mAccountAddBtn.setEnabled(enable);
        mAccountAddBtn.setEnabled(enable);
        mClearCacheBtn.setEnabled(enable);
        mDeleteCards.setEnabled(enable);
        mDeleteAccounts.setEnabled(enable);
        mBackBtn.setEnabled(enable);
    }

    private void loadAccountsAsync() {
        // Only the newest load may deliver its cursors; an older one is cancelled first.
        if (mLoadAccountsTask != null) {
            mLoadAccountsTask.cancel(true);
        }
        // The controls stay disabled while cursors are being replaced, so no click or spinner
        // selection can start another operation on half-loaded data.
        enableView(false);
        mLoadAccountsTask = new LoadAccountsTask();
        mLoadAccountsTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_add_account :
                startActivity(LoginActivity.createIntent(mContext));
                break;
            case R.id.button_clear_cache:
                clearCacheAsync();
                break;
            case R.id.button_delete_cards:
                deleteAccountCardsAsync();
                break;
            case R.id.button_delete_accounts:
                deleteAccountsAsync();
                break;
            case R.id.button_refresh:
                finish();
                break;
            case R.id.button_back:
                startActivity(AccountEditActivity.createIntent(mContext, mCurrentAccountPositionInSpinner));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void clearCacheAsync(){
        // The dialog is shown before execute, because dismissDialog throws for an id that was
        // never shown and the task dismisses it when it ends.
        if (mClearCacheTask != null) {
            mClearCacheTask.cancel(true);
        }
        showDialog(DIALOG_CLEAR_CACHE);
        mClearCacheTask = new ClearCacheTask();
        mClearCacheTask.execute();
    }

    /**
     * Removes every account, as opposed to AccountEditActivity, which removes one by md.
     */
    private void deleteAccountsAsync() {
        if (mDeleteAccountsTask != null) {
            mDeleteAccountsTask.cancel(true);
        }
        showDialog(DIALOG_DELETE_ACCOUNTS);
        mDeleteAccountsTask = new DeleteAccountsTask();
        mDeleteAccountsTask.execute();
    }

    /**
     * Removes the cards of the current account only; the account rows stay.
     */
    private void deleteAccountCardsAsync() {
        if (mDeleteAccountCardsTask != null) {
            mDeleteAccountCardsTask.cancel(true);
        }
        showDialog(DIALOG_DELETE_CARDS);
        mDeleteAccountCardsTask = new DeleteAccountCardsTask();
        mDeleteAccountCardsTask.execute();
    }

    /**
     * 改变默认帐号电话号码
     */
    private void changeAccountPhoneAsync(String telTo) {
        if (mChangeAccountPhoneTask != null) {
            mChangeAccountPhoneTask.cancel(true);
        }
        showDialog(DIALOG_CHANGE_ACCOUNT_PHONE);
        mChangeAccountPhoneTask = new ChangeAccountPhoneTask();
        mChangeAccountPhoneTask.execute(telTo);
    }
    /**
     * 改变默认帐号
     */
    private void changeAccountAsync(String accountTo) {
        if (mChangeAccountTask != null) {
            mChangeAccountTask.cancel(true);
        }
        showDialog(DIALOG_CHANGE_ACCOUNT);
        mChangeAccountTask = new ChangeAccountTask();
        mChangeAccountTask.execute(accountTo);
    }

    /**
     * All five ids share one progress message. setCancelable(false) keeps the back key from
     * closing it, so only the task's dismissDialog removes it.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CLEAR_CACHE:
        case DIALOG_DELETE_ACCOUNTS:
        case DIALOG_DELETE_CARDS:
        case DIALOG_CHANGE_ACCOUNT:
        case DIALOG_CHANGE_ACCOUNT_PHONE:
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_op_progress)
                    .setCancelable(false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        return true;
    }
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AccountChooseManager.class);
        return intent;
    }

    /**
     * The cursors and positions are filled on the worker thread and read only in onPostExecute on
     * the UI thread.
     */
    private class LoadAccountsTask extends AsyncTask<Void, Void, Void> {
        private Cursor accountsCursor = null;
        private Cursor accountPhonesCursor = null;
        private int currentAccountPositionInSpinner = 0;
        private int currentAccountPhonePositionInSpinner = 0;
        @Override
        protected Void doInBackground(Void... params) {
            accountsCursor = mAccountManager.getAccounts();
            if (accountsCursor != null) {
                String _md;
                String currentAcocuntMd = mAccountManager.getCurrentAccountMd();
                // Scans every row and keeps the position of the row whose pmd matches. For
                // example, with rows A, B, C and current md B the result is 1. With no match it
                // stays 0, so the first row is selected.
                while (accountsCursor.moveToNext()) {
                    _md = accountsCursor.getString(accountsCursor.getColumnIndex("pmd"));
                    if (_md.equals(currentAcocuntMd)) {
                        currentAccountPositionInSpinner = accountsCursor.getPosition();
                    }
                }
                String currentAccountTel = mAccountManager.getCurrentAccount().mAccountTel;
                // The phone list is read for the current account's md, not for every account.
                accountPhonesCursor = mAccountManager.getTelsForAccount(currentAcocuntMd);
                if (accountPhonesCursor != null) {
                    String tel;
                    // Same scan for the phone whose tel equals the current account's tel; with no
                    // match the first phone is selected.
                    while(accountPhonesCursor.moveToNext()) {
                        tel = accountPhonesCursor.getString(accountPhonesCursor.getColumnIndex("tel"));
                        if (tel.equals(currentAccountTel)) {
                            currentAccountPhonePositionInSpinner = accountPhonesCursor.getPosition();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checked again on the UI thread so that a load cancelled after doInBackground does
            // not touch the adapters.
            if (isCancelled()) {
                return ;
            }
            if (accountsCursor != null) {
                mAccountAdapter.changeCursor(accountsCursor);
                // Selecting the current account's row fires onItemSelected with the current md,
                // which onItemSelected ignores, so this starts no change task.
                mAccountsSpinner.setSelection(currentAccountPositionInSpinner);
                mCurrentAccountPositionInSpinner = currentAccountPositionInSpinner;
                // The account spinner and mBackBtn are re-enabled only when there are at least two
                // accounts; with one account they stay disabled.
                if (mAccountAdapter.getCount() > 1) {
                    mAccountsSpinner.setEnabled(true);
                    mBackBtn.setEnabled(true);
                }


                // 只有在已经登陆的情况下才会有这些选项的
                if (mAccountManager.getCurrentAccount() != null) {
                    mClearCacheBtn.setEnabled(true);
                    mDeleteCards.setEnabled(true);
                }
                // Adding and deleting accounts are re-enabled whenever the accounts cursor is
                // non-null, even when no account is current.
                mAccountAddBtn.setEnabled(true);
                mDeleteAccounts.setEnabled(true);

                if (accountPhonesCursor != null) {
                    mAccountPhonesAdapter.changeCursor(accountPhonesCursor);
                    mAccountPhonesSpinner.setSelection(currentAccountPhonePositionInSpinner);
                    // With two or more phones the spinner replaces the text view. With zero or one
                    // phone the text view shows getDefaultPhoneNumber and the spinner stays hidden
                    // and disabled.
                    if (mAccountPhonesAdapter.getCount() > 1) {
                        mAccountPhonesSpinner.setEnabled(true);
                        mAccountDefaultPhoneTextView.setVisibility(View.GONE);
                        mAccountPhonesSpinner.setVisibility(View.VISIBLE);
                    } else {
                        mAccountDefaultPhoneTextView.setVisibility(View.VISIBLE);
                        mAccountDefaultPhoneTextView.setText(mAccountManager.getDefaultPhoneNumber());
                        mAccountPhonesSpinner.setVisibility(View.GONE);
                    }
                }

            } else {
                // A null accounts cursor leaves nothing to show, so the user is sent to login and
                // this screen closes.
                BjnoteAccountsManager.startAccountLoginActivity(mContext);
                finish();
            }
        }
    }

    /**
     * Removes the app cache directory and everything below it, then dismisses the progress dialog.
     */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            File cacheDir = BJfileApp.getInstance().getCacheDir();
            if (cacheDir.exists()) {
                deleteFile(cacheDir);
            }
            return null;
        }

        /**
         * Children are deleted before their directory because File.delete does not remove a
         * directory that still has entries; the boolean each delete returns is not checked.
         */
        private void deleteFile(File file) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f);
                }
                file.delete();
                DebugLogger.logD(TAG, "delete cached dir " + file.getAbsolutePath());
            } else {
                DebugLogger.logD(TAG, "delete cached file " + file.getAbsolutePath());
                file.delete();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissDialog(DIALOG_CLEAR_CACHE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog(DIALOG_CLEAR_CACHE);
        }
    }

    private class DeleteAccountsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The content observer is off while rows are deleted and synced, and registered again
            // before the task returns.
            mAccountManager.unregisterContentObserver();
            // Passes null as the account md; the returned count is only logged, and the reload in
            // onPostExecute runs regardless.
            int count = mAccountManager.deleteAccountLocked(null);
            DebugLogger.logD(TAG, "deleteAccountLocked " + count);
            mAccountManager.syncLocked();
            mAccountManager.registerContentObserver();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissDialog(DIALOG_DELETE_ACCOUNTS);
            // With no accounts left the reload sends the user to login and closes this screen.
            loadAccountsAsync();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog(DIALOG_DELETE_ACCOUNTS);
        }
    }

    private class DeleteAccountCardsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            mAccountManager.unregisterContentObserver();
            // The card count drives the result: when nothing is deleted, onPostExecute skips the
            // reload.
            int count = mAccountManager.deleteCardForAccountLocked(mAccountManager.getCurrentAccountMd(), -1L);
            DebugLogger.logD(TAG, "deleteAccountLocked" + count);
            mAccountManager.syncLocked();
            mAccountManager.registerContentObserver();
            // For example, 3 deleted cards gives true and a reload, while 0 gives false and the
            // screen is left as it was.
            return count != 0 ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissDialog(DIALOG_DELETE_CARDS);
            if (result) {
                loadAccountsAsync();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog(DIALOG_DELETE_CARDS);
        }
    }
    /**
     * 修改当前帐号的电话
     *
     */
    private class ChangeAccountPhoneTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Returns whatever setDefaultPhoneNumberLocked reports for the tel chosen in the
            // phones spinner.
            return mAccountManager.setDefaultPhoneNumberLocked(params[0]);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissDialog(DIALOG_CHANGE_ACCOUNT_PHONE);
            if (result) {
                // On success the phone list is only redrawn, not reloaded, so the stored selection
                // positions are not recomputed.
                mAccountPhonesAdapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog(DIALOG_CHANGE_ACCOUNT_PHONE);
        }
    }
    /*
     * 修改当前账户AsyncTask
     */
    private class ChangeAccountTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            //停止监听内容变化
            mAccountManager.unregisterContentObserver();
            // Sync runs only when the switch succeeded; the observer is registered again in both
            // cases.
            boolean result = mAccountManager.setDefaultAccount(params[0]);
            if (result) {
                //同步和当前用户相关的内容
                mAccountManager.syncLocked();
            }

            //重新注册内容监听
            mAccountManager.registerContentObserver();
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dismissDialog(DIALOG_CHANGE_ACCOUNT);
            if (result) {
                // Reloading after a switch fetches the phone list of the newly current account and
                // re-selects its rows.
                loadAccountsAsync();
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog(DIALOG_CHANGE_ACCOUNT);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
            // 说明目标是AccountsSpinner
            if (parent == mAccountsSpinner) {
                AccounsAdapter.ViewHolder viewHolder = (AccounsAdapter.ViewHolder) view.getTag();
                // Choosing the account that is already current does nothing, which keeps the
                // programmatic setSelection during a load from starting a switch.
                if (!mAccountManager.getCurrentAccountMd().equals(viewHolder.md)) {
                    changeAccountAsync(viewHolder.md);
                }
            } else if (parent == mAccountPhonesSpinner) {
                AccounPhonesAdapter.ViewHolder viewHolder = (AccounPhonesAdapter.ViewHolder) view.getTag();
                // Likewise, choosing the phone that is already the default starts no task.
                if (! mAccountManager.getDefaultPhoneNumber().equals(viewHolder.tel)) {
                    changeAccountPhoneAsync(viewHolder.tel);
                }
            }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
