/*
 * Lets the user choose SMS recipients and send a contact-card text built from the launching
 * intent's extras. The send first reports to a server URL, and only if a checkbox is ticked does
 * it also send SMS. onCreate validates the extras with checkIntent, wires the recipient editor
 * whose entries become buttons in a ShrinkableLayout container, and fills the body from
 * getShareContent. Every add or remove in the container goes through one listener that recounts
 * recipients, toggles the send button and queues a layout refresh on mHandler. Sending passes
 * through confirm dialogs into an AsyncTask whose onPostExecute re-registers the Contact listener,
 * dismisses the progress dialog and offers to exit.
 */
package com.alnorix.bestjoy.bjnote.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.sms.Contact;
import com.alnorix.bestjoy.bjnote.sms.ContactList;
import com.alnorix.bestjoy.bjnote.sms.Telephony;
import com.alnorix.bestjoy.bjnote.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * 调用方法是通过intent传递一个名片ID就可以了.
 * 
 * the interface to Send Contacts
 *
 */
public class SendContactActivity extends Activity
        implements View.OnClickListener, Contact.UpdateListener, CompoundButton.OnCheckedChangeListener{

    private static final String TAG = "SendContactActivity";
    public static final String EXTRA_BODY = "sms_body";
    
    /**
     * Filled by checkIntent from the launching intent's extras. mMmStr is guaranteed non-empty
     * once onCreate continues, while the others may be null. getShareContent uses them to build
     * the body, and mMmStr also goes into the send URL.
     */
    private String mMmStr, mTelStr, mNameStr, mAddressStr, mOrgStr, mEmailStr;
    /**
     * Checkboxes 1 and 2 add the address and email lines to the body and are hidden when that
     * value is empty. Checkbox 3 is read only at send time to decide whether SMS go out after the
     * server accepts.
     */
    private CheckBox mCheckBox1, mCheckBox2, mCheckBox3;
    
    private EditText mContentView;
    private Button mBackButton;

    /**
     * Set in onCreate only after checkIntent passes, and before any code that builds dialogs or
     * reads strings through it.
     */
    private Context mContext;
    public static final String ACTION = "com.alnorix.bestjoy.bjnote.sms.ACTION";
    /**
     * Request codes that onActivityResult switches on: 1 appends picked numbers as recipients, and
     * 2 reloads a contact after the contact editor returns.
     */
    public static final int REQUEST_CODE_CHOOSE_CONTACT = 1;
    public static final int REQUEST_CODE_ADD_CONTACT = 2;


    /**
     * The only message code mHandler handles; onUpdateLayout sends it after each change to the
     * recipient container.
     */
    private static final int REFRESH_RECIPIENTS_LAYOUT = 0;

    /**
     * Item ids added by mRecipientsMenuCreateListener and matched in
     * RecipientsMenuClickListener.onMenuItemClick.
     */
    private static final int MENU_VIEW_CONTACT = 12;
    private static final int MENU_ADD_TO_CONTACTS = 13;

    /**
     * Starts at 0, so the first count that differs from it, for example 1, updates it without a
     * toast unless that count is over the limit.
     */
    private int mLastRecipientCount;            // Used for warning the user on too many recipients.


    private TextView mRecipientsViewer;
    private TextView mRecipientsViewerHead;
    private TextView mRecipientsViewerCount;
    private Button mRecipientsChooser;
    private Button mSendButton;
    private RecipientsEditorForShrinkableLayout mRecipientsEditor;
    private ScrollView mRecipientScrollLayout;
    private ShrinkableLayout mRecipientContainer;
    private TextView mRecipientEditorCount;

    private LinearLayout mRecipientsEditorLinearLayout;
    private LinearLayout mRecipientsViewerLinearLayout;
    
    /**
     * Set true after contacts are picked. onStart then focuses the editor and clears the flag, and
     * the delayed onResume runnable skips collapsing the editor while the flag is still true.
     */
    private boolean mIsBackFromContactList;

    /**
     * Both are set together by the long-click listener and read later by the two dialog listeners,
     * which run after the dialog item is chosen.
     */
    private Contact mRecipientOnLongClick;// the contact of the recipient button on long click
    private View mRecipientViewOnLongClick;// the recipient button itself, for the remove item

    // Maximum number of recipients allowed for sending
    private static final int RECIPIENT_LIMIT = 99;
    // Maximum length for the recipient Edittext.
    private static final int RECIPIENTS_MAX_LENGTH = 4096;

    /**
     * Kept so that onActivityResult can read back the email or phone extra it was built with and
     * reload that contact.
     */
    private Intent mAddContactIntent;
    // Set when the user leaves via back key or back button.
    private boolean mIsBackKeyAct = false;

    /**
     * Set true when a send starts and set back to false in onPostExecute.
     */
    private boolean mSendingMessage;    // Indicates the current message is sending, and shouldn't send again.

	/**
	 * Shown non-cancelable by sendMessage so the user cannot dismiss it mid-send; only
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog mSendingProgressDialog;

    /**
     * Created as a field, so the Handler binds to the looper of the thread that constructs the
     * activity, and every message and posted runnable runs there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_RECIPIENTS_LAYOUT: {
                    // Picks the container's mode from its measured height. For example, with
                    // MAX_HEIGHT 200, a measured height of 150 gives RESIZE with a wrap-content
                    // scroll view, and 250 gives SCROLL with the scroll view fixed at MAX_WIDTH by
                    // MAX_HEIGHT. The type checks avoid resetting layout params when the mode is
                    // unchanged.
                    if (mRecipientContainer.getMeasuredHeight() <= mRecipientContainer.MAX_HEIGHT) {
                        if (mRecipientContainer.getLayoutType() != ShrinkableLayout.LayoutType.RESIZE) {
                            mRecipientContainer.setLayoutType(ShrinkableLayout.LayoutType.RESIZE);
                            mRecipientScrollLayout.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                            mRecipientScrollLayout.invalidate();
                        }
                    } else if (mRecipientContainer.getMeasuredHeight() > mRecipientContainer.MAX_HEIGHT) {
                        if (mRecipientContainer.getLayoutType() != ShrinkableLayout.LayoutType.SCROLL) {
                            mRecipientContainer.setLayoutType(ShrinkableLayout.LayoutType.SCROLL);
                            mRecipientScrollLayout.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            mRecipientContainer.MAX_WIDTH, mRecipientContainer.MAX_HEIGHT));
                            mRecipientScrollLayout.invalidate();
                        }
                        // Posting instead of scrolling inline lets the new layout params take
                        // effect before fullScroll moves to the newest button at the bottom.
                        if (mRecipientContainer.isNeedScroll()) {
                                mHandler.post(mScrollToBottomRunnable);
                        }
                    }
                }
                    break;
            }
        }
    };

    Runnable mScrollToBottomRunnable = new Runnable() {
        @Override
        public void run() {
            mRecipientScrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
        }
    };


    // Deleting in an empty recipients editor removes the last recipient button.
    View.OnKeyListener mRecipientWidgetOnKeyListener = new View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        	// Consumes only a delete key-down while the editor holds no non-blank text; text of
        	// only spaces counts as empty because of the trim. Any other key or action, or a
        	// non-empty editor, returns false so the editor handles it normally.
        	if (recipientsEditorHasText() || keyCode != android.view.KeyEvent.KEYCODE_DEL 
        		|| event.getAction() != android.view.KeyEvent.ACTION_DOWN) {
                return false;
            }

            Log.v("Main", "onKey del");

            // Removes the newest recipient button, the last child. With no buttons left, the
            // method returns false and the key falls through to the editor.
            if (mRecipientContainer.getChildCount() > 0) {
                mRecipientContainer.removeView(mRecipientContainer.getChildAt(mRecipientContainer.getChildCount() - 1));
                return true;
            }

            return false;
        }
    };

    View.OnLongClickListener mRecipientOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The cast assumes this listener is only attached to recipient buttons. The contact
            // and view are stored in fields because the dialog callbacks run later and need both.
            RecipientWidgetButton recipientButton = (RecipientWidgetButton)v;
            mRecipientOnLongClick = recipientButton.getContact();
            mRecipientViewOnLongClick = recipientButton;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mRecipientOnLongClick.getName());
            // Database contacts get view, edit and remove; other contacts get add, edit and remove
            // only if canAddToContacts allows. When neither applies, the dialog shows with just
            // the title.
            if (mRecipientOnLongClick.existsInDatabase()) {
                builder.setItems(new String[] {
                        getString(R.string.menu_view_contact),
                        getString(R.string.menu_edit),
                        getString(R.string.remove)}, mViewContactDialogInterface);
            } else if (canAddToContacts(mRecipientOnLongClick)) {
                builder.setItems(new String[] {
                        getString(R.string.menu_add_address_to_contacts),
                        getString(R.string.menu_edit),
                        getString(R.string.remove)}, mAddContactDialogInterface);
            }
            builder.show();
            // Returning false reports the long click as not consumed.
            return false;
        }
    };

    // Called whenever the recipient container changes; enforces the recipient
    // limit and refreshes the count and layout.
    ShrinkableLayout.AddOrRemoveChildViewListener mAddOrRemoveChildViewListener =
            new ShrinkableLayout.AddOrRemoveChildViewListener() {
        @Override
        public void onUpdateLayout() {
            // Order matters here: the limit check and send-button state use recipientCount first,
            // then the count label is refreshed, and the layout refresh is queued last.
            checkForTooManyRecipients();
            updateSendButtonState();
                        
            //the view count display
            int numRecipients = recipientCount();
            // With zero recipients the label is emptied and hidden. For example, with 3 buttons it
            // shows the multiple_recipients string formatted with 3.
            if (0 == numRecipients) {
                mRecipientEditorCount.setText("");
                mRecipientEditorCount.setVisibility(View.GONE);
            } else {
                mRecipientEditorCount.setVisibility(View.VISIBLE);
                String recipientCount = getString(R.string.multiple_recipients, numRecipients);
                mRecipientEditorCount.setText(recipientCount);
            }

            // Queued rather than run inline, so the handler reads the container's measured height
            // after this callback has returned.
            mHandler.sendEmptyMessage(REFRESH_RECIPIENTS_LAYOUT);
        }

    };

    private DialogInterface.OnClickListener mViewContactDialogInterface = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The which values follow the item order set in the long-click dialog: 0 is view, 1 is
            // edit, 2 is remove.
            switch (which) {
            case 0: {
                // View opens the stored contact's URI in whatever app handles ACTION_VIEW for it.
                Uri contactUri = mRecipientOnLongClick.getUri();
                Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
                break;
            }
            case 1: {
                // Edit opens the insert-or-edit contact screen prefilled with this number. The
                // stored intent is what onActivityResult reads back under
                // REQUEST_CODE_ADD_CONTACT.
                mAddContactIntent = createAddContactIntent(mRecipientOnLongClick.getNumber());
                mAddContactIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivityForResult(mAddContactIntent, REQUEST_CODE_ADD_CONTACT);
                break;
            }
            case 2:
                mRecipientContainer.removeView(mRecipientViewOnLongClick);
                break;

            }
            }

    };

    private DialogInterface.OnClickListener mAddContactDialogInterface = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 0 is add and 1 is edit, which both open the contact editor with the number; 2 is
            // remove.
            switch (which) {
            case 0:
            case 1: {
				// Storing the intent lets onActivityResult reload the contact by its email or
				// phone extra when the editor returns.
				mAddContactIntent = createAddContactIntent(mRecipientOnLongClick.getNumber());
                startActivityForResult(mAddContactIntent, REQUEST_CODE_ADD_CONTACT);
                break;
            }
            case 2:
                mRecipientContainer.removeView(mRecipientViewOnLongClick);
                break;

            }

        }

    };

    /**
     * Builds the container's context menu from the ContextMenuInfo that a recipient button
     * supplies; with null info no items are added. Contacts in the database get a view item. Other
     * contacts get an add item only when canAddToContacts passes.
     */
    private final View.OnCreateContextMenuListener mRecipientsMenuCreateListener =
        new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo != null) {
                Contact c = ((RecipientWidgetButton.RecipientWidgetContextMenuInfo) menuInfo).
                        getRecipient();
                RecipientsMenuClickListener l = new RecipientsMenuClickListener(c);
                menu.setHeaderTitle(c.getName());

                if (c.existsInDatabase()) {
                    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact)
                            .setOnMenuItemClickListener(l);
                } else {
                    // Allow user to add this contact to Contacts.
                    if (canAddToContacts(c)) {
                        menu.add(0, MENU_ADD_TO_CONTACTS, 0, R.string.menu_add_to_contacts)
                                .setOnMenuItemClickListener(l);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The activity cannot work without the extras, so a null intent or an empty bid ends it
        // before any view is set up.
        if (!checkIntent(intent)) {
            finish();
            return;
        }
        mContext = this;
        setContentView(R.layout.send_contact_activity);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.app_sms_send_label);
        mContentView = (EditText) findViewById(R.id.content);
        mBackButton = (Button) findViewById(R.id.button_back);
        mBackButton.setOnClickListener(this);
        // Registers this activity as a Contact listener so onUpdate can rebuild the buttons. It is
        // removed in onPause only after a back action, and also while a send is running.
        addRecipientsListeners();
        initRecipientsEditor();
        // initCheckboxLayout must run before getShareContent, because getShareContent reads the
        // checkbox states to decide which lines to append.
        initCheckboxLayout();
        mContentView.setText(getShareContent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After 100 ms, an unfocused editor has its pending text committed and is swapped for the
        // summary viewer. A focused editor is left as is, and the step is skipped right after
        // returning from the contact list.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsBackFromContactList) {
                    switchRecipientsEditViewStatus(mRecipientsEditor.hasFocus());
                }
            }
        }, 100L);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // && binds tighter than ||. The editor gets focus when it is empty and the body is not
        // focused, or when returning from the contact list; otherwise the body gets focus.
        if (TextUtils.isEmpty(mRecipientsEditor.getText()) && !mContentView.isFocused() || mIsBackFromContactList) {
            mRecipientsEditor.requestFocus();
            mIsBackFromContactList = false;
        } else {
            mContentView.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed only when leaving by back key or back button, so an ordinary pause keeps
        // receiving contact updates.
        if (mIsBackKeyAct) {
            removeRecipientsListeners();
        }
    }

    // Numbers or names starting with special characters can't be added to Contacts.
    private boolean canAddToContacts(Contact contact) {
        // Returns false when the number or the name starts with *, % or $. An empty number or name
        // skips its check. Otherwise it returns true only if the name looks like an email or phone
        // number, or the number is local. For example, the number "*123" returns false at once.
        final String string = contact.getName();
        if (!TextUtils.isEmpty(contact.getNumber())) {
            final char c = contact.getNumber().charAt(0);
            if (isSpecialChar(c)) {
                return false;
            }
        }
        if (!TextUtils.isEmpty(string)) {
            final char c = string.charAt(0);
            if (isSpecialChar(c)) {
                return false;
            }
        }

        if (Telephony.isEmailAddress(string) || Telephony.isPhoneNumber(string)
                || Telephony.isLocalNumber(contact.getNumber())) {
                return true;
            }

        return false;
    }

    private boolean isSpecialChar(final char c) {
        return (c == '*') || (c == '%') || (c == '$');
    }

    /**
     * Holds the contact taken from the menu info when the context menu was built, so each item
     * acts on that recipient.
     */
    private final class RecipientsMenuClickListener implements MenuItem.OnMenuItemClickListener {

        private final Contact mRecipient;

        RecipientsMenuClickListener(Contact recipient) {
            mRecipient = recipient;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {

                // Context menu handlers for recipient editor.
                case MENU_VIEW_CONTACT: {
                    Uri contactUri = mRecipient.getUri();
                    Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(intent);
                    return true;
                }

                case MENU_ADD_TO_CONTACTS: {
                    mAddContactIntent = createAddContactIntent(mRecipient.getNumber());
                    startActivityForResult(mAddContactIntent, REQUEST_CODE_ADD_CONTACT);
                    return true;
                }
            }

            // Any item id other than the two handled ones is left to the default handling.
            return false;
        }
    }

    /**
     * Initialize all ui elements from resources.
     */
    private void initRecipientsEditor() {
        mSendButton = (Button) findViewById(R.id.send);
        mSendButton.setOnClickListener(this);
        mRecipientsEditor = (RecipientsEditorForShrinkableLayout) findViewById(R.id.recipients_editor);
        mRecipientsChooser = (Button) findViewById(R.id.add_recipient);
        mRecipientContainer = (ShrinkableLayout) findViewById(R.id.contacts_container);
        // This listener fires on every add or remove of a recipient button, and it drives the
        // count label, the limit toast and the send button.
        mRecipientContainer.setAddOrRemoveChildViewListener(mAddOrRemoveChildViewListener);
        mRecipientContainer.setOnCreateContextMenuListener(mRecipientsMenuCreateListener);
        mRecipientContainer.setLongClickable(true);

        mRecipientScrollLayout = (ScrollView)findViewById(R.id.recipient_resized_layout);


        mRecipientsEditor.setOnKeyListener(mRecipientWidgetOnKeyListener);
        // The editor's drop-down suggestions come from RecipientsAdapter.
        mRecipientsEditor.setAdapter(new RecipientsAdapter(this));
        mRecipientsEditor.setDropDownBackgroundResource(R.drawable.auto_completation_bg);
        mRecipientEditorCount = (TextView)findViewById(R.id.recipient_count);


        // The watcher turns an entry ending in a separator into a recipient button, and the filter
        // caps the editor at RECIPIENTS_MAX_LENGTH characters.
        mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);
        mRecipientsEditor.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(RECIPIENTS_MAX_LENGTH) });

        // Losing focus commits pending text and collapses the editor into the one-line viewer;
        // gaining focus changes nothing.
        mRecipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                switchRecipientsEditViewStatus(hasFocus);
            }}
        );


        mRecipientsChooser.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // ContactsListActivity returns the picked numbers in a "numbers" string-list
                // extra, which onActivityResult appends.
                final Intent i = new Intent(mContext, ContactsListActivity.class);
                startActivityForResult(i, REQUEST_CODE_CHOOSE_CONTACT);
            }
        });

        // for recipient viewer
        mRecipientsViewerHead = (TextView) findViewById(R.id.recipients_viewer_head);
        mRecipientsViewer = (TextView) findViewById(R.id.recipients_viewer);
        mRecipientsViewerCount = (TextView) findViewById(R.id.recipients_viewer_count);

        mRecipientsEditorLinearLayout = (LinearLayout) findViewById(R.id.recipients_editor_linear);
        mRecipientsViewerLinearLayout = (LinearLayout) findViewById(R.id.recipients_viewer_linear);

        // Tapping the collapsed summary swaps back to the editor and focuses it; the focus
        // listener then sees focus gained and leaves it open.
        mRecipientsViewerLinearLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View view) {
                mRecipientsViewerLinearLayout.setVisibility(LinearLayout.GONE);
                mRecipientsEditorLinearLayout.setVisibility(LinearLayout.VISIBLE);
                mRecipientsEditor.requestFocus();
            }
        });

        mRecipientsEditor.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only on focus loss. Non-empty editor text becomes a button. Then, if any buttons exist,
     * the editor row fades out, the summary row fades in, and the summary shows the names and
     * count. With no buttons the editor stays visible.
     */
    private void switchRecipientsEditViewStatus(final boolean hasFocus) {
        if (!hasFocus) {
            if (mRecipientsEditor.getText().length() != 0) {
                mRecipientContainer.appendContactToRecipientButton(mRecipientsEditor.getText().toString());
                mRecipientsEditor.setText("");
            }

            if (mRecipientContainer.getChildCount() != 0) {
                final ContactList contacts = mRecipientContainer.constructContactsFromRecipientButtons();


                final Animation disappear = AnimationUtils
                        .loadAnimation(getBaseContext(),
                                R.anim.disappear);
                mRecipientsEditorLinearLayout.startAnimation(disappear);

                final Animation appear = AnimationUtils
                        .loadAnimation(getBaseContext(), R.anim.appear);
                mRecipientsViewerLinearLayout.startAnimation(appear);

                mRecipientsEditorLinearLayout.setVisibility(LinearLayout.GONE);
                mRecipientsViewerLinearLayout.setVisibility(LinearLayout.VISIBLE);

                // For example, two contacts show both names joined by ", " and the
                // multiple_recipients count for 2. One contact shows just its name, and zero shows
                // the "to" hint with the count hidden.
                final int cnt = contacts.size();
                if (cnt == 0) {
                    mRecipientsViewerHead.setText(getString(R.string.to_hint));
                    mRecipientsViewer.setText("");
                    mRecipientsViewerCount.setText("");
                    mRecipientsViewerCount.setVisibility(View.GONE);
                } else {
                    mRecipientsViewerHead.setText(getString(R.string.to_label));
                    mRecipientsViewer.setText((cnt == 1) ? contacts.get(0).getName()
                            : contacts.formatNames(", "));
                    mRecipientsViewerCount.setText(getString(
                            R.string.multiple_recipients, cnt));
                    mRecipientsViewerCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initCheckboxLayout() {
        mCheckBox1 = (CheckBox)findViewById(R.id.checkbox1);
        mCheckBox2 = (CheckBox)findViewById(R.id.checkbox2);
        mCheckBox3 = (CheckBox)findViewById(R.id.checkbox3);
        // INVISIBLE keeps the checkbox's space in the layout. Checkbox 3 is not hidden by this
        // method.
        if (TextUtils.isEmpty(mAddressStr)) {
            mCheckBox1.setVisibility(View.INVISIBLE);
        } else {
            mCheckBox1.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(mEmailStr)) {
            mCheckBox2.setVisibility(View.INVISIBLE);
        } else {
            mCheckBox2.setVisibility(View.VISIBLE);
        }

        mCheckBox1.setOnCheckedChangeListener(this);
        mCheckBox2.setOnCheckedChangeListener(this);
        mCheckBox3.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is reported as handled, so the default back handling never runs; only the
        // Runnable or the discard dialog finishes the activity.
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            mIsBackKeyAct = true;
            exitComposeMessageActivity(new Runnable() {
                @Override
                public void run() {
                    finish(); 
                }
            });
            break;
        }

        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }
        return handled;
    }

    private void exitComposeMessageActivity(final Runnable exit) {
        // A blank body exits at once. A body with text shows a discard confirmation whose positive
        // button finishes the activity and whose negative button only closes it.
        if (!hasText()){
            exit.run();
        } else if (!hasText() && recipientCount() <= 0) {
            exit.run();
        } else {
            showDiscardDraftConfirmDialog(this, new DiscardDraftListener());
        }
    }


    private void checkForTooManyRecipients() {
        // The toast fires only on a change in count. For example, going from 99 to 100 recipients
        // shows the too_many_recipients message with 100 and 99, while typing that leaves the
        // count at 100 shows nothing.
        final int recipientCount = recipientCount();
        boolean tooMany = recipientCount > RECIPIENT_LIMIT;
        if (recipientCount != mLastRecipientCount) {
            // Don't warn the user on every character they type when they're over the limit,
            // only when the actual # of recipients changes.
            mLastRecipientCount = recipientCount;
            if (tooMany) {
                String tooManyMsg = getString(R.string.too_many_recipients, recipientCount, RECIPIENT_LIMIT);
                Toast toast = Toast.makeText(mContext, tooManyMsg, Toast.LENGTH_LONG);
                toast.show();
            }
        } 
    }

    private int recipientCount() {
        // Non-blank text still in the editor counts as one extra recipient, because it is turned
        // into a button before sending.
        int recipientCount = mRecipientContainer.getChildCount();

        if (recipientsEditorHasText()) {
            recipientCount++;
        }
        return  recipientCount;
    }
    
    private boolean isPreparedForSending() {
        int recipientCount = recipientCount();

        // Ready means 1 to 99 recipients and a non-blank body. For example, no buttons but "123"
        // typed in the editor gives a count of 1, which qualifies.
        return recipientCount > 0 && recipientCount <= RECIPIENT_LIMIT
                && (hasText());
    }

    private boolean hasText() {
        return (mContentView.getText().toString().trim().length() > 0);
    }

    private boolean recipientsEditorHasText() {
        return (mRecipientsEditor.getText().toString().trim().length() > 0);
    }

    private void confirmSendMessageIfNeeded() {
        // add for invalid recipients stuff
        final String recipient = mRecipientsEditor.getText().toString().trim();
        if (recipient.length() != 0) {
            mRecipientsEditor.getText().clear();
            mRecipientContainer.appendContactToRecipientButton(recipient);
            checkForTooManyRecipients();
            updateSendButtonState();
        }
        // With a mix of valid and invalid recipients, the user may send anyway. With only invalid
        // recipients, sending is refused. With none invalid, a plain yes or cancel confirmation is
        // shown.
        if (mRecipientContainer.hasInvalidRecipient(false)) {
            if (mRecipientContainer.hasValidRecipient(false)) {
                String title = getString(R.string.has_invalid_recipient,
                        mRecipientContainer.formatInvalidNumbers(false));
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(R.string.invalid_recipient_message)
                        .setPositiveButton(R.string.try_to_send,
                                new SendIgnoreInvalidRecipientListener()).setNegativeButton(
                                android.R.string.no, new CancelSendingListener()).show();
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.cannot_send_message)
                        .setMessage(R.string.cannot_send_message_reason)
                        .setPositiveButton(android.R.string.yes, new CancelSendingListener()).show();
            }
        } else {
            // Ask user to confirm sending.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.msg_send_confirm)
                    .setPositiveButton(android.R.string.yes,
                            new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendMessage(true);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    private class CancelSendingListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Returns focus to the editor only when it is visible, so the user can correct
            // recipients.
            if (isRecipientsEditorVisible()) {
                mRecipientsEditor.requestFocus();
            }
            dialog.dismiss();
        }
    }

    private void sendMessage(boolean bCheckEcmMode) {
        mSendingMessage = true;
    	// The progress dialog stays up until onPostExecute dismisses it, blocking the UI during
    	// the whole network call and SMS loop.
    	mSendingProgressDialog = new ProgressDialog(mContext);
		mSendingProgressDialog.setCancelable(false);
		mSendingProgressDialog.setTitle(R.string.msg_send_inprogress_title);
		mSendingProgressDialog.setMessage(getString(R.string.msg_send_inprogress_summary));
		mSendingProgressDialog.show();
		SendMessageAsyncTask task = new SendMessageAsyncTask();
		task.execute();
    }

    /**
     * Runs the send off the UI thread. It reports to the server with the comma-joined numbers and
     * the bid, and treats only the exact body "success" as acceptance. It then optionally sends
     * the body as SMS to each number. Any exception or other response yields false.
     */
    private class SendMessageAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            mSendingMessage = true;
            // Contact updates are ignored while sending, so onUpdate cannot rebuild the buttons
            // mid-send; onPostExecute registers the listener again.
            removeRecipientsListeners();
            List<String> numbers = mRecipientContainer.getNumbers();
            StringBuilder sp = new StringBuilder();
            for (String num : numbers) {
                // Each number is normalized by buildValidPhoneNumber and followed by a comma. For
                // example, two numbers a and b give "a',b'," before the trailing comma is trimmed.
                sp.append(Contents.MingDang.buildValidPhoneNumber(num)).append(",");
            }
            // Drops the final comma; with no numbers the string stays empty.
            if (sp.length() > 0) {
                sp.deleteCharAt(sp.length() - 1);
            }
            InputStream is = null;
            try {
                is = NetworkUtils.openContectionLocked(
                        Contents.MingDang.buildSendUrl(sp.toString(), mMmStr));
                // Reads the whole response in 4096-byte chunks until read returns -1, then decodes
                // it as UTF-8.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                byte[] buffer = new byte[4096];
                int count = is.read(buffer);
                while (count != -1) {
                    baos.write(buffer, 0, count);
                    count = is.read(buffer);
                }
                final String resultCode = new String(baos.toByteArray(), "utf-8");
                baos.close();
                DebugLogger.logD(TAG, "send to service and return resultCode is " + resultCode);
                // The match is exact and case-sensitive, so any other body, including "success"
                // with surrounding whitespace, returns false.
                if ("success".equals(resultCode)) {
                    // SMS go out only after the server has accepted the send, and only when the
                    // third checkbox is ticked, and carry the text of the edit field.
                    if (mCheckBox3.isChecked()) {
                        // 发送短信
                        final SmsManager smsManager = SmsManager.getDefault();
                        final String textMessage = mContentView.getText().toString();
                        DebugLogger.logD(TAG, "begin to send a text based SMS..." + textMessage);
                        // divideMessage splits the text into parts that each fit one SMS. An empty
                        // result throws, which the generic catch below turns into false.
                        final ArrayList<String> messages = smsManager.divideMessage(textMessage.toString());
                        int messageCount = messages.size();
                        if (messageCount == 0) {
                            throw new Exception("SmsMessageSender.sendMessage:" +
                                    " divideMessage returned empty messages. Original message is \"" +
                                    textMessage + "\"");
                        }
                        DebugLogger.logD(TAG, "message count to send is " + messageCount);
                        // Every number receives the full multipart message with spaces removed. No
                        // sent or delivery intents are passed, so per-number SMS status is not
                        // reported back.
                        for (String num : numbers) {
                            DebugLogger.logD(TAG, "send to " + num);
                            if (messageCount == 1) {
                                smsManager.sendMultipartTextMessage(num.replaceAll(" ", ""), null, messages, 
                                        null, null);
                            } else {
                                smsManager.sendMultipartTextMessage(num.replaceAll(" ", ""), null, messages, 
                                        null, null);
                            }
                        }
                    } else {
                        DebugLogger.logContactAsyncDownload(TAG, "SendMessageAsyncTask no need to send sms.");
                    }
                } else {
                    return false;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every path, including early returns, so the stream is closed whether or
                // not reading succeeded.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            BJfileApp.getInstance().showMessageAsync(result ? R.string.success_send_contact : R.string.error_send_contact);
            addRecipientsListeners();
            mSendingProgressDialog.dismiss();
            mSendingMessage = false;
            if (result) {
                new AlertDialog.Builder(mContext)
                .setMessage(R.string.msg_send_confirm_exit)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                           .show();
            }
        }
    }
    private void updateSendButtonState() {
        boolean enable = false;
        if (isPreparedForSending()) {
            enable = true;
        }
        // Enabled and focusable both follow isPreparedForSending, so a disabled button also drops
        // out of focus navigation.
        mSendButton.setEnabled(enable);
        mSendButton.setFocusable(enable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results from either request are ignored.
        if (resultCode != RESULT_OK) {
            DebugLogger.logD(TAG, "bail due to resultCode=" + resultCode);
            return;
        }
        switch(requestCode){
            case REQUEST_CODE_CHOOSE_CONTACT: {
                // The picked numbers are appended as buttons. The flag makes onStart focus the
                // editor and keeps onResume from collapsing it.
                ArrayList<String> myContacts = data.getStringArrayListExtra("numbers");
                mRecipientContainer.appendContactToRecipientButton(myContacts);
                mIsBackFromContactList = true;
                checkForTooManyRecipients();
                updateSendButtonState();
                break;
            }
            case REQUEST_CODE_ADD_CONTACT: {
                if (mAddContactIntent != null) {
                    // The contact is looked up by the email extra, or by the phone extra when
                    // there is no email. Reloading it can notify listeners and so reach onUpdate.
                    String address = mAddContactIntent.getStringExtra("email");
                    if (address == null) {
                        address = mAddContactIntent.getStringExtra("phone");
                    }
                    if (address != null) {
                        Contact contact = Contact.get(address, false);
                        if (contact != null) {
                            contact.reload();
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Builds the launch intent; checkIntent reads back the same six keys. mm goes under "bid" and
     * must be non-empty, or the activity finishes at once.
     */
    public static Intent createIntent(Context context, String org, String name, String tel, String mm, String email, String address) {
    	Intent intent = new Intent(context, SendContactActivity.class);
    	intent.putExtra("org", org); // organization
    	intent.putExtra("name", name);
    	intent.putExtra("tel", tel);
    	intent.putExtra("bid", mm); // mingdang id
    	intent.putExtra("email", email);
    	intent.putExtra("address", address);
    	return intent;
    }
    
    /**
     * Fails on a null intent or an empty bid. The other extras are stored as given, possibly null.
     */
    private boolean checkIntent(Intent intent) {
    	if (intent == null) {
    		DebugLogger.logE(TAG, "checkIntent failed due to intent is null");
    		return false;
    	}
    	mMmStr = intent.getStringExtra("bid");
    	if (TextUtils.isEmpty(mMmStr)) {
    		DebugLogger.logE(TAG, "checkIntent failed due to mMmStr is null");
    		return false;
    	}
    	mTelStr = intent.getStringExtra("tel");
    	mNameStr = intent.getStringExtra("name");
        mOrgStr = intent.getStringExtra("org");
        mEmailStr = intent.getStringExtra("email");
        mAddressStr = intent.getStringExtra("address");

        return true;
    }
    
    private String getShareContent() {
    	// The body is the card line, then the address line if checkbox 1 is checked, then the
    	// email line if checkbox 2 is checked, then the cloud URL line every time. For example,
    	// with no org and only checkbox 2 checked, it is the no-org template with name and tel,
    	// then the email line, then the URL line.
    	final String cloudUrl = Contents.MingDang.buildDirectCloudUri(mMmStr);
        String string1 = "";
        if (TextUtils.isEmpty(mOrgStr)) {
            string1 = mContext.getString(R.string.mycard_share_no_org, mNameStr, mTelStr);
        } else {
            string1 = mContext.getString(R.string.mycard_share, mOrgStr, mNameStr, mTelStr);
        }
        final StringBuilder sb = new StringBuilder(string1);

        if (mCheckBox1.isChecked()) {
            sb.append(mContext.getString(R.string.option_send_include_addr_format, mAddressStr));
        }

        if (mCheckBox2.isChecked()) {
            sb.append(mContext.getString(R.string.option_send_include_email_format, mEmailStr));
        }

        sb.append(mContext.getString(R.string.option_send_include_cloudurl_format, cloudUrl));
        String s = sb.toString();
        DebugLogger.logD(TAG, "getShareContent() return "+s);
		return s;
	}

	@Override
    public void onClick(View view) {
                // The back button behaves like the back key. Send opens the confirm flow when
                // ready. When not ready but the body has text, it shows the reason sending is
                // impossible, and with a blank body it does nothing.
                switch (view.getId()) {
            case R.id.button_back: {
                mIsBackKeyAct = true;
                exitComposeMessageActivity(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                break;
            }
            case R.id.send: {
                if (isPreparedForSending()) {
                    confirmSendMessageIfNeeded();
                } else if (hasText()) {
                    BJfileApp.getInstance().showMessage(R.string.cannot_send_message_reason);
                }
                break;
            }
        }
    }

    /**
     * Static, so any context can show it. The positive button runs the given listener, and the
     * negative button just closes the dialog.
     */
    public static void showDiscardDraftConfirmDialog(Context context,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.msg_alert)
            .setMessage(R.string.msg_discard_send)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    private class DiscardDraftListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Starts the same send as the plain confirmation, without removing the invalid recipients
     * first.
     */
    private class SendIgnoreInvalidRecipientListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            sendMessage(true);
            dialog.dismiss();
        }
    }


	private boolean isRecipientsEditorVisible() {
	    // The null check covers calls made before initRecipientsEditor has assigned the field.
	    return mRecipientsEditor != null && mRecipientsEditor.getVisibility() == View.VISIBLE;
	}


		@Override
		public void onUpdate(final Contact updated) {
			// Posting moves the rebuild onto the handler's thread, whatever thread Contact used to
			// deliver the update.
			mHandler.post(new Runnable() {
				public void run() {
					DebugLogger.logSms(TAG, "update contactlist");
					// Rebuild the recipient buttons so they show the updated contact data.
					if (isRecipientsEditorVisible()) {
						// Rebuilds every button from the contacts the current buttons resolve to,
						// so names shown reflect the updated contact data.
						ContactList recipients = mRecipientContainer.constructContactsFromRecipientButtons();
						mRecipientContainer.removeAllViews();
						mRecipientContainer.populate(recipients);
					}
				}
			});
		}

		private void   addRecipientsListeners() {
			// Contact keeps a listener registry. This is called from onCreate and onPostExecute,
			// and its removal runs in onPause after a back action and at the start of a send.
			DebugLogger.logSms("ComposeMessage", "addRecipientsListeners");
			Contact.addListener(this);
		}

		private void  removeRecipientsListeners() {
			DebugLogger.logSms("ComposeMessage", "removeRecipientsListeners");
			 Contact.removeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    // Only checkboxes 1 and 2 change the body. Each change replaces the whole text with a
		    // fresh getShareContent result, and checkbox 3 is read only when sending.
		    if (buttonView == mCheckBox1 || buttonView == mCheckBox2) {
		        mContentView.setText(getShareContent());
		    }
		}

    private final TextWatcher mRecipientsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Tells the activity that the user interacted whenever the recipient text changes.
            onUserInteraction();
        }

        @Override
        public void afterTextChanged(Editable s) {


            // If a separator was typed, turn the entry into a recipient button.
            if (s.length() > 1) {

                if (mRecipientsEditor.hasSeparator(s.toString())) {
                    // Strips parentheses and hyphens and drops the final character, taken to be
                    // the separator. For example, "(010)-1234," becomes "0101234," and then
                    // "0101234".
                    String validNumberString = s.toString().replaceAll("[()-]", "");
                    s.clear();
                    mRecipientContainer.appendContactToRecipientButton(
                            validNumberString.substring(0, validNumberString.length() - 1));
                }
            }

        }
    };

    /**
     * Puts an email-shaped address under the "email" extra and anything else under "phone", the
     * two keys onActivityResult reads back. The MIME type targets a single contact item.
     */
    public static Intent createAddContactIntent(String address) {
        // address must be a single recipient
        final Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType("vnd.android.cursor.item/contact");
        if (Telephony.isEmailAddress(address)) {
            intent.putExtra("email", address);
        } else {
            intent.putExtra("phone", address);
            // mobile phone type
            intent.putExtra("phone_type", 2);
        }
        return intent;
    }
}
