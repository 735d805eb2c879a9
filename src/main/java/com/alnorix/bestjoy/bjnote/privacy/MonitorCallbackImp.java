/*
 * Monitors phone and SMS events, shows caller details in an on-screen overlay during calls, and
 * offers contacts found by background queries for download through a system alert dialog. A
 * subclass starts a lookup with doAsyncQuery; QueryAsyncTask runs doQueryInBackground off the UI
 * thread and puts any result at the head of mPendingCloudContacts. displayDownloadDialog lists
 * that queue, and a choice starts a download whose handler removes the saved contact and shows the
 * dialog again for the rest. setContext must be called first, since the overlay, dialog and
 * download paths all rely on the window manager and handler it creates.
 */
package com.alnorix.bestjoy.bjnote.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.utils.RecordDownloadUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class MonitorCallbackImp implements IMonitorCallback {
    protected Context mContext;
    private WindowManager mWm;
    /**
     * Positions in the array from getDownloadDialogStringRes: single-contact title, list title,
     * confirm button, cancel button, so that array needs at least four entries.
     */
    private static final int TITLE_INDEX = 0;
    private static final int TITLES_INDEX = 1;
    private static final int OK_BUTTON_INDEX = 2;
    private static final int CANCEL_BUTTON_INDEX = 3;
    
    protected String TAG = "MonitorCallbackImp";
    /**
     * Read when the object is constructed, so the application instance must already exist when a
     * subclass is created.
     */
    private SharedPreferences mPrefers = PreferenceManager.getDefaultSharedPreferences(BJfileApp.getInstance());
    /**
     * Phone and SMS handlers return at once while this is false; only toggle changes it.
     */
    protected boolean isEnabled = true;
    private AlertDialog mDownloadDialog;
    private VcfAsyncDownloadTask mVcfAsyncDownloadTask;
    private VcfAsyncDownloadUtils.VcfAsyncDownloadHandler mVcfAsyncDownloadHandler;
    private TextView mFlowDialog;
    private boolean mFlowDialogIsDisplay = false;
    /**
     * Set true when a call rings or is dialled and false on idle or off-hook; only
     * displayCallFlowDialog reads it.
     */
    protected boolean mNeedDisplayFlowDialog = false;
    /**
     * Ordered queue whose head is either the newest query result or the contact being downloaded.
     */
    protected LinkedList<ContactInfo> mPendingCloudContacts = new LinkedList<ContactInfo>();
    protected int[] mDownloadDialogResIds;
    
    public void setContext(Context context) {
        mContext = context;
        mWm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        
        // Both download paths report to this handler. doDownloadContact has moved the chosen
        // contact to the head, so removing index 0 drops exactly the saved one, and reopening the
        // dialog offers what remains or only closes it once the queue is empty.
        mVcfAsyncDownloadHandler = new VcfAsyncDownloadUtils.VcfAsyncDownloadHandler() {

            @Override
            public boolean onSaveFinished(Uri uri, String mm) {
                DebugLogger.logD(TAG, "onPostExecute mPendingCloudContacts.remove(0)");
                mPendingCloudContacts.remove(0);
                displayDownloadDialog();
                return true;
            }
            
        };
    }
    
    @Override
    public void onSmsReceive(SmsMessage[] messages) {
        if(!isEnabled) {
            return;
        }
    }
    
    @Override
    public void onPhoneRing(boolean fromFakeBase, String incomingNumber) {
        if(!isEnabled) {
            return;
        }
        // Allows displayCallFlowDialog to show caller details while the phone rings; clearing the
        // flag in the idle and off-hook handlers does not remove an overlay that is already shown.
        mNeedDisplayFlowDialog = true;
    }

    @Override
    public void onPhoneIdle(boolean fromFakeBase, String previousIncomingNumber) {
        if(!isEnabled) {
            return;
        }
        mNeedDisplayFlowDialog = false;
    }

    @Override
    public void onPhoneOffhook(boolean fromFakeBase, String incomingNumber) {
        if(!isEnabled) {
            return;
        }
        mNeedDisplayFlowDialog = false;
    }

    @Override
    public void onPhoneOutgoing(String outgoingNumber) {
        if(!isEnabled) {
            return;
        }
        mNeedDisplayFlowDialog = true;
    }

    @Override
    public void register(List<IMonitorCallback> listeners) {
        if (listeners != null && isEnabled(mPrefers)) {
            listeners.add(this);
        }
    }

    @Override
    public void unregister(List<IMonitorCallback> listeners) {
        if (listeners != null) {
            listeners.remove(this);
        }
    }
    
    @Override
    public void toggle(List<IMonitorCallback> listeners) {
        // Re-reads the subclass preference and adds or removes this callback to match; unlike
        // register it does not check listeners for null.
        isEnabled = isEnabled(mPrefers);
        if (isEnabled) {
            listeners.add(this);
        } else {
            listeners.remove(this);
        }
    }
    
    /**
     * 通话时显示联系人信息浮窗，已显示时只更新文字
     * @param contactInfo
     */
    protected synchronized void displayCallFlowDialog(ContactInfo contactInfo) {
        // Outside a ringing or outgoing call the overlay is never created or updated.
        if(!mNeedDisplayFlowDialog) {
            DebugLogger.logD(TAG, "we need not to displayCallFlowDialog");
            return;
        }

        // The first call creates and attaches one TextView, and later calls only replace its text,
        // so at most one overlay view is attached at a time.
        if(!mFlowDialogIsDisplay) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // Not focusable and not touch-modal, so touches outside the overlay and key input
            // still reach the call screen beneath it.
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            params.flags = flags;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mFlowDialog = new TextView(mContext);
            mFlowDialog.setText(mContext.getString(R.string.call_contact_info, contactInfo.toFriendlyString()));
            mWm.addView(mFlowDialog, params);
            mFlowDialogIsDisplay = true;
        } else {
            mFlowDialog.setText(mContext.getString(R.string.call_contact_info, contactInfo.toFriendlyString()));
        }
    }

    /**
     * 隐藏联系人信息浮窗
     */
    protected synchronized void hideCallFlowDialog() {
        if(!mFlowDialogIsDisplay) {
            return;
        }
        // The shown flag is cleared even when no view exists, so the next display creates a fresh
        // view.
        if(mFlowDialog != null) {
            mWm.removeView(mFlowDialog);
        }
        mFlowDialogIsDisplay = false;
    }
    
    protected void displayDownloadDialog() {
        // Any earlier dialog is dismissed before the empty check, so calling this with an empty
        // queue just closes the dialog.
        if(mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
        DialogInterface.OnClickListener onClickListener = null;
        
        final int count = mPendingCloudContacts.size();
        if(count <= 0) {
            return;
        }
        final int[] stringResIds = getDownloadDialogStringRes();
        AlertDialog.Builder builder = new AlertDialog.Builder(BJfileApp.getInstance().getApplicationContext());
        // A single contact is shown as a message with a confirm button for index 0. Several
        // contacts become a list built in queue order, so the tapped position matches the queue
        // index: with [A,B,C], tapping B gives which = 1.
        if(count == 1) {
            builder.setTitle(stringResIds[TITLE_INDEX]);
            builder.setMessage(mPendingCloudContacts.get(0).toFriendlyString());
            onClickListener = new DialogInterface.OnClickListener() {
              
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doDownloadContact(0);
                    }
            };
            builder.setPositiveButton(stringResIds[OK_BUTTON_INDEX], onClickListener);
        } else {
            String[] items = new String[count];
            Iterator<ContactInfo> iterator = mPendingCloudContacts.iterator();
            int index = 0;
            while(iterator.hasNext()) {
                ContactInfo ci = iterator.next();
                items[index] = ci.toFriendlyString();
                index ++;
            }
            builder.setTitle(stringResIds[TITLES_INDEX]);
            onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  doDownloadContact(which);
              }
          };
          builder.setItems(items, onClickListener);
        }
       // Cancel empties the whole queue, so no dialog reappears for the remaining contacts.
       onClickListener =  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPendingCloudContacts.clear();
                DebugLogger.logD(TAG, "click cancelBtn mPendingCloudContacts.clear()");
            }
       };
       builder.setNegativeButton(stringResIds[CANCEL_BUTTON_INDEX], onClickListener);
       mDownloadDialog = builder.create();
       // 对话框基于Application Context创建，需作为系统窗口显示
       mDownloadDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
       mDownloadDialog.show();
    }
    
    private void doDownloadContact(int index) {
        // The chosen contact goes to the head, which onSaveFinished drops once it is saved.
        ContactInfo ci = mPendingCloudContacts.remove(index);
        mPendingCloudContacts.add(0, ci);
        // The record-download path is used only when the subclass enables it and an account
        // exists. Otherwise any earlier vCard task is cancelled and the new one is stored for the
        // next cancel. Example: doDownloadContact(2) on [A,B,C] reorders the queue to [C,A,B]
        // before C downloads.
        if(isRecordDownload() && BjnoteAccountsManager.getInstance().isHasAccount()) {
            RecordDownloadUtils.downloadAndExchange(mContext, ci.getMM(),
                    mVcfAsyncDownloadHandler, true);
        } else {
            VcfAsyncDownloadUtils.cancel(mVcfAsyncDownloadTask, true);
            mVcfAsyncDownloadTask = VcfAsyncDownloadUtils.getInstance().executeTask(ci.getMM(),
                    false, mVcfAsyncDownloadHandler);
        }
    }
    
    protected void doAsyncQuery(String...args) {
        // Each query gets a new task, because an AsyncTask instance can run only once.
        QueryAsyncTask task = new QueryAsyncTask();
        task.execute(args);
    }
    
    private class QueryAsyncTask extends AsyncTask<String, Void, ContactInfo> {

        @Override
        protected ContactInfo doInBackground(String... args) {
            // Runs on a background thread, so the subclass implementation must not touch views.
            return doQueryInBackground(args);
        }

        @Override
        protected void onPostExecute(ContactInfo result) {
            super.onPostExecute(result);
            // A null result means nothing was found; the queue stays unchanged and
            // onQueryPostExecute is skipped.
            if(result == null) {
                return;
            }
            // Duplicates are detected with ContactInfo.equals. A repeated result is not queued
            // again, but onQueryPostExecute still runs for it.
            if (!mPendingCloudContacts.contains(result)) {
                // add to head
                mPendingCloudContacts.add(0, result);
                DebugLogger.logD(TAG, "mPendingCloudContacts add " + result);
            }
            onQueryPostExecute(result);
         }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onQueryPreExecute();
        }
    }
    
    /**
     * Hooks for subclasses: dialog strings in the index order above, work before and after each
     * query, the query itself, the enable preference and the choice of download path.
     */
    protected abstract int[] getDownloadDialogStringRes();
    protected abstract void onQueryPreExecute();
    protected abstract void onQueryPostExecute(ContactInfo result);
    protected abstract ContactInfo doQueryInBackground(String...args);
    protected abstract boolean isEnabled(SharedPreferences prefers);
    protected abstract boolean isRecordDownload();
}
