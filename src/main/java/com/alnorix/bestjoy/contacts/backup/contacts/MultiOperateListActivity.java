/*
 * Runs one of two modes chosen by the intent action: checkIntent sets mExport for export or
 * mImportFile for import, and onCreate labels the title, the base class's refresh button and the
 * empty text for that mode. onCreate then starts LoadTask, which turns the phone's contacts or the
 * file's text into one vCard string each and lists their parsed names. The button shows a blocking
 * progress dialog and runs OperateTask over mVCards. OperateTask reports a string resource id, and
 * the screen closes only on success.
 */
package com.alnorix.bestjoy.contacts.backup.contacts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.VCardResultParser;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.CommonButtonTitleActivity;
import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.AsyncTaskUtils;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.contacts.AddrBookUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backs up and restores the address book. Export lists the phone's contacts; its button writes
 * them as one vCard file into the backup folder, named by ContactBackupManager, and uploads the
 * file to the backup service. Import lists the contacts of a vCard file; its button puts them into
 * the phone's contacts.
 */
public class MultiOperateListActivity extends CommonButtonTitleActivity {

	private static final String TAG = "MultiOperateListActivity";
	private static final String ACTION_EXPORT_TO_SDCARD = "com.alnorix.bestjoy.contacts.backup.EXPORT_TO_SDCARD";
	private static final String ACTION_IMPORT_FROM_SDCARD = "com.alnorix.bestjoy.contacts.backup.IMPORT_FROM_SDCARD";
	private static final String EXTRA_ACCOUNT = "account";
	private static final int DIALOG_OPERATE = 1;
	/**
	 * DOTALL lets . cross line breaks and the lazy .*? stops at the first END:VCARD, so each card
	 * in a file is matched on its own. Text between cards is ignored.
	 */
	private static final Pattern VCARD = Pattern.compile("BEGIN:VCARD.*?END:VCARD", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Stays false unless the export action was seen; every mode switch reads it.
	 */
	private boolean mExport;
	private String mAccount;
	private File mImportFile;
	private ListView mListView;
	private TextView mEmptyView;
	/** One vCard per listed contact, in the order of the list. */
	private List<String> mVCards;
	private LoadTask mLoadTask;
	private OperateTask mOperateTask;

	/**
	 * Backs up the phone's contacts for the account (its md names the backup file).
	 */
	public static Intent createExportToSdcardIntent(Context context, String account) {
		Intent intent = new Intent(context, MultiOperateListActivity.class);
		intent.setAction(ACTION_EXPORT_TO_SDCARD);
		intent.putExtra(EXTRA_ACCOUNT, account);
		return intent;
	}

	/**
	 * Restores the contacts of a vCard file (a file:// uri).
	 */
	public static Intent createImportFromSdcardIntent(Context context, Uri fileUri) {
		Intent intent = new Intent(context, MultiOperateListActivity.class);
		intent.setAction(ACTION_IMPORT_FROM_SDCARD);
		intent.setData(fileUri);
		return intent;
	}

	@Override
	protected boolean checkIntent(Intent intent) {
		if (ACTION_EXPORT_TO_SDCARD.equals(intent.getAction())) {
			mExport = true;
			mAccount = intent.getStringExtra(EXTRA_ACCOUNT);
			// Export needs a non-empty account because the account names the backup file.
			return !TextUtils.isEmpty(mAccount);
		} else if (ACTION_IMPORT_FROM_SDCARD.equals(intent.getAction()) && intent.getData() != null) {
			// Only the uri's path is used, so the uri is read as a local file whatever its scheme.
			mImportFile = new File(intent.getData().getPath());
			return true;
		}
		DebugLogger.logE(TAG, "checkIntent() failed " + intent);
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is already finishing after super.onCreate, no layout is set and no
		// load starts.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.multi_operate_list_content);
		setTitle(mExport ? R.string.export_contacts_to_sdcard : R.string.import_contacts);
		mRefreshBtn.setText(mExport ? R.string.export_to_sdcard : R.string.import_from_sdcard);
		mRefreshBtn.setVisibility(View.VISIBLE);
		// Stays disabled until LoadTask has found at least one contact, so OperateTask never runs
		// with mVCards unset or empty.
		mRefreshBtn.setEnabled(false);
		mListView = (ListView) findViewById(android.R.id.list);
		mEmptyView = (TextView) findViewById(android.R.id.empty);
		mEmptyView.setText(mExport ? R.string.composer_has_no_exportable_contact : R.string.fail_reason_no_vcard_entry);
		mListView.setEmptyView(mEmptyView);
		mLoadTask = new LoadTask();
		mLoadTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AsyncTaskUtils.cancelTask(mLoadTask);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_refresh) {
			// The dialog is shown before the task starts, so it stays up for the whole run. Any
			// earlier OperateTask is canceled first.
			showDialog(DIALOG_OPERATE);
			AsyncTaskUtils.cancelTask(mOperateTask);
			mOperateTask = new OperateTask();
			mOperateTask.execute();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_OPERATE) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(mExport ? R.string.msg_upload_contacts_backup_wait : R.string.importing_contacts));
			pd.setIndeterminate(true);
			// Not cancelable, so the user can't dismiss it while contacts are written or uploaded;
			// onPostExecute removes it.
			pd.setCancelable(false);
			return pd;
		}
		return super.onCreateDialog(id);
	}

	/** Reads the contacts to list: the phone's for export, the file's for import. */
	private class LoadTask extends AsyncTask<Void, Void, List<String>> {
		/**
		 * Filled on the worker thread and handed to the adapter only in onPostExecute. Entry i
		 * names entry i of mVCards.
		 */
		private final List<String> mNames = new ArrayList<String>();

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> vCards = mExport ? readPhoneContacts(getContentResolver()) : readVCardFile(mImportFile);
			for (String vCard : vCards) {
				AddressBookParsedResult parsed = parse(vCard);
				// A vCard that doesn't parse is still listed, with an empty name, and is still
				// exported or imported.
				mNames.add(parsed == null ? "" : parsed.getFirstName());
			}
			return vCards;
		}

		@Override
		protected void onPostExecute(List<String> vCards) {
			// mVCards is set on the main thread before the button can be enabled.
			mVCards = vCards;
			mListView.setAdapter(new ArrayAdapter<String>(MultiOperateListActivity.this, android.R.layout.simple_list_item_1, mNames));
			mRefreshBtn.setEnabled(!vCards.isEmpty());
		}
	}

	/** Writes and uploads the backup, or puts the file's contacts into the phone's contacts. */
	private class OperateTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return mExport ? exportToSdcard() : importFromSdcard();
		}

		@Override
		protected void onPostExecute(Integer messageId) {
			// removeDialog is used rather than dismiss, so the next run builds a fresh dialog with
			// the current message.
			removeDialog(DIALOG_OPERATE);
			BJfileApp.getInstance().showMessage(messageId);
			// On failure the screen stays open so the user can press the button again.
			if (messageId == R.string.msg_upload_contacts_backup_ok || messageId == R.string.import_ok) {
				finish();
			}
		}
	}

	private int exportToSdcard() {
		ContactBackupManager manager = ContactBackupManager.getInstance();
		File file = manager.getBackupContactsFile(mAccount);
		OutputStream out = null;
		try {
			// Truncates any earlier file at this path.
			out = new FileOutputStream(file);
			for (String vCard : mVCards) {
				// Cards are written back to back in UTF-8. Each already ends with CRLF, so the
				// file is a plain concatenation.
				out.write(vCard.getBytes("UTF-8"));
			}
			// Closed before the upload so the whole file is on disk. out is then cleared so
			// finally won't close it again.
			out.close();
			out = null;
			// An IOException anywhere in the try, writing included, gives the error message
			// instead of the failed one.
			return manager.uploadContactsBackupLocked(file.getAbsolutePath(), file.getName())
					? R.string.msg_upload_contacts_backup_ok : R.string.msg_upload_contacts_backup_failed;
		} catch (IOException e) {
			e.printStackTrace();
			return R.string.msg_upload_contacts_backup_error;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int importFromSdcard() {
		int saved = 0;
		for (String vCard : mVCards) {
			AddressBookParsedResult parsed = parse(vCard);
			if (parsed != null && AddrBookUtils.getInstance().createContactEntry(parsed) != null) {
				saved++;
			}
		}
		DebugLogger.logD(TAG, "imported " + saved + " of " + mVCards.size());
		// Success needs every card saved. With 10 cards and 9 saved the result is import_failed,
		// though the 9 contacts stay in the phone.
		return saved == mVCards.size() ? R.string.import_ok : R.string.import_failed;
	}

	private static AddressBookParsedResult parse(String vCard) {
		// zxing's parser takes a Result, so the text is wrapped with no raw bytes, points or
		// format. The parser returns null when the text isn't a vCard.
		return new VCardResultParser().parse(new Result(vCard, null, null, null));
	}

	/** The vCards of a backup file; none when it can't be read. */
	static List<String> readVCardFile(File file) {
		List<String> vCards = new ArrayList<String>();
		// Reuses the download reader: the whole file is read as UTF-8, and a read failure gives
		// null and so an empty list.
		String text = VcfAsyncDownloadTask.readDownloadedFile(file.getPath());
		if (text != null) {
			Matcher m = VCARD.matcher(text);
			while (m.find()) {
				// The match ends at END:VCARD, so a line break is added to end each card the way
				// toVCard's cards end.
				vCards.add(m.group() + "\r\n");
			}
		}
		return vCards;
	}

	/**
	 * The phone's contacts as vCards 3.0: name, phones, emails, company and title, addresses,
	 * note, web sites and photo.
	 */
	static List<String> readPhoneContacts(ContentResolver cr) {
		List<String> vCards = new ArrayList<String>();
		Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		if (contacts == null) {
			return vCards;
		}
		try {
			while (contacts.moveToNext()) {
				// toVCard runs one more Data query for each contact.
				vCards.add(toVCard(cr, contacts.getLong(0), contacts.getString(1)));
			}
		} finally {
			contacts.close();
		}
		return vCards;
	}

	private static String toVCard(ContentResolver cr, long contactId, String displayName) {
		StringBuilder v = new StringBuilder();
		line(v, "BEGIN:VCARD");
		line(v, "VERSION:3.0");
		String name = displayName;
		// Other properties are collected here because the name may only be known after the Data
		// rows are scanned, and N and FN are written before them.
		StringBuilder rest = new StringBuilder();
		Cursor data = cr.query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA15},
				Data.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)}, null);
		if (data != null) {
			try {
				while (data.moveToNext()) {
					String mime = data.getString(0);
					String data1 = data.getString(1);
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
						if (!TextUtils.isEmpty(data1)) {
							// A non-empty structured name in DATA1 replaces the Contacts
							// DISPLAY_NAME.
							name = data1;
						}
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
						// DATA2 is the phone type column; a null type is written as VOICE by way
						// of TYPE_OTHER.
						property(rest, "TEL;TYPE=" + phoneType(data.isNull(2) ? Phone.TYPE_OTHER : data.getInt(2)), data1);
					} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
						property(rest, "EMAIL;TYPE=INTERNET", data1);
					} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
						property(rest, "ORG", data1);
						// Column 4 is DATA4, the organization's title.
						property(rest, "TITLE", data.getString(4));
					} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
						if (!TextUtils.isEmpty(data1)) {
							// The whole formatted address goes in the street field of the seven
							// ADR parts; ;;street;;;; leaves the other six empty.
							line(rest, "ADR;TYPE=WORK:;;" + escape(data1) + ";;;;");
						}
					} else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
						property(rest, "NOTE", data1);
					} else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
						property(rest, "URL", data1);
					} else if (Photo.CONTENT_ITEM_TYPE.equals(mime) && data.getBlob(5) != null) {
						// Column 5 is DATA15, the photo blob. It is written as base64 on one line
						// with NO_WRAP and left to line() to fold.
						line(rest, "PHOTO;ENCODING=b;TYPE=PNG:" + Base64.encodeToString(data.getBlob(5), Base64.NO_WRAP));
					}
				}
			} finally {
				data.close();
			}
		}
		// A contact with no name gets empty N and FN lines rather than the text null.
		name = name == null ? "" : name;
		// N carries the whole name as the family name, followed by four empty parts.
		line(v, "N:" + escape(name) + ";;;;");
		line(v, "FN:" + escape(name));
		v.append(rest);
		line(v, "END:VCARD");
		return v.toString();
	}

	private static String phoneType(int type) {
		switch (type) {
		case Phone.TYPE_MOBILE:
			return "CELL";
		case Phone.TYPE_HOME:
			return "HOME";
		case Phone.TYPE_WORK:
			return "WORK";
		case Phone.TYPE_FAX_HOME:
			return "HOME,FAX";
		case Phone.TYPE_FAX_WORK:
			return "WORK,FAX";
		default:
			// Every other type, such as TYPE_OTHER or a custom one, is written as VOICE.
			return "VOICE";
		}
	}

	private static void property(StringBuilder v, String name, String value) {
		// Empty or null values produce no line at all.
		if (!TextUtils.isEmpty(value)) {
			line(v, name + ":" + escape(value));
		}
	}

	private static String escape(String value) {
		// Backslashes are doubled first, so the backslashes added for ; , and line feeds are not
		// doubled again: a;b\c becomes a\;b\\c.
		return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
	}

	/** A content line, folded at 75 characters. */
	private static void line(StringBuilder v, String line) {
		int start = 0;
		// Folds after every 75 characters, and each continuation starts with a space. A
		// 160-character line gives 75 characters, then a space and 75, then a space and 10, each
		// ended by CRLF.
		while (line.length() - start > 75) {
			v.append(line, start, start + 75).append("\r\n ");
			start += 75;
		}
		v.append(line, start, line.length()).append("\r\n");
	}
}
