/*
 * End-to-end Robolectric tests. They drive the app's screens and broadcast receivers, then check
 * what reached the StubServer, the contacts provider, the cache files and the window manager.
 * setUp installs the StandIns and resets the monitor singletons. Each test then signs in or
 * switches monitors, starts the work, and uses waitUntil so the main looper delivers background
 * results before the assertions. Private helpers add contacts, send call-state and SMS broadcasts,
 * read the overlay card and look for open file descriptors.
 */
package com.alnorix.bestjoy.bjnote;

import static com.alnorix.bestjoy.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.passbook.zht.ZhtCardListActivity;
import com.alnorix.bestjoy.bjnote.passbook.zht.ZhtCardViewActivity;
import com.alnorix.bestjoy.bjnote.passbook.zht.ZhtWenjuan;
import com.alnorix.bestjoy.bjnote.privacy.ContactInfo;
import com.alnorix.bestjoy.bjnote.privacy.IncomingCallCallbackImp;
import com.alnorix.bestjoy.bjnote.privacy.IncomingSmsCallbackImp;
import com.alnorix.bestjoy.bjnote.privacy.MonitorSandbox;
import com.alnorix.bestjoy.bjnote.privacy.OutgoingCallCallbackImp;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtilsV2;
import com.alnorix.bestjoy.contacts.backup.contacts.ContactBackupManager;
import com.alnorix.bestjoy.contacts.backup.contacts.MultiOperateListActivity;
import com.alnorix.bestjoy.contacts.backup.contacts.RestoreContactsInfo;
import com.alnorix.bestjoy.contacts.backup.contacts.RestoreContactsListActivity;
import com.alnorix.bestjoy.stub.CardRoutes;
import com.alnorix.bestjoy.stub.DataRoutes;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The data jobs as the app joins them, against the stand-in server (exhibitions from
 * stubs/seed/zht.xml) and the contacts stand-in: exhibition cards and their survey, the address
 * book's backup and restore, and the caller-card monitor fed with the broadcasts Android sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

	/** Holds two exhibition cards in the seed: 3101 and 3102, both of guest Wang Fang. */
	private static final String TEL = "13900000000";
	/** Chen Jie of Harbor Tools, a guest of exhibition 3101. */
	private static final String CALLER = "13911112222";
	/**
	 * The device id that the backup test gives the telephony shadow. Backup file names carry it
	 * after the md.
	 */
	private static final String IMEI = "860000000000001";

	/**
	 * The current test's Robolectric application, set afresh in setUp.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		StandIns.install();
		app = RuntimeEnvironment.getApplication();
		BjnoteAccountsManager.getInstance().updateAccountLocked();
		// The monitors are singletons of the app's process, which here outlives a test: each test
		// starts them as a new process would, on this test's Application and settings.
		for (Class<?> c : new Class<?>[] {IncomingCallCallbackImp.class, OutgoingCallCallbackImp.class,
				IncomingSmsCallbackImp.class, MonitorSandbox.class}) {
			// The singleton is reached by reflection, so this loop needs each class to declare a
			// static field with exactly this name. A rename makes setUp fail with
			// NoSuchFieldException.
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Set after the reset, so the new instances hold this test's Application. MonitorSandbox
		// gets no context here.
		IncomingCallCallbackImp.getInstance().setContext(app);
		OutgoingCallCallbackImp.getInstance().setContext(app);
		IncomingSmsCallbackImp.getInstance().setContext(app);
	}

	/**
	 * ListView.getCount includes header and footer views, so the data rows are what remains.
	 * Example: 4 with one header and one footer leaves 2 rows.
	 */
	private static int rows(ListView lv) {
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void exhibitionCardsAreListedAndTheCardTurns() throws Exception {
		signIn(TEL);
		ZhtCardListActivity list = Robolectric.buildActivity(ZhtCardListActivity.class,
				ZhtCardListActivity.createIntent(app, TEL)).setup().get();
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The seed holds two exhibition cards for this number.
		waitUntil(() -> rows(lv) == 2);
		// the rows show the exhibitions' thumbnails
		waitUntil(() -> lv.getChildCount() > lv.getHeaderViewsCount()
				&& ((ImageView) lv.getChildAt(lv.getHeaderViewsCount()).findViewById(R.id.avator)).getDrawable() instanceof BitmapDrawable);

		// Item positions count the headers, so the first card sits at getHeaderViewsCount().
		shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
		// Under Robolectric the click only records the started intent, so the card screen is built
		// by hand from that intent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ZhtCardViewActivity.class.getName(), intent.getComponent().getClassName());
		ZhtCardViewActivity view = Robolectric.buildActivity(ZhtCardViewActivity.class, intent).setup().get();
		String mm = intent.getStringExtra("bid");
		// The card number starts with the account's number and then 310, which both seeded
		// exhibition ids begin with.
		assertTrue(mm, mm.startsWith(TEL + "310"));
		// the guest card, its QR code and the back image
		waitUntil(() -> "Wang Fang".contentEquals(((TextView) view.findViewById(R.id.name)).getText())
				&& ((ImageView) view.findViewById(R.id.qrbehind)).getDrawable() != null
				&& ((ImageView) view.findViewById(R.id.behindbg)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Bright Lamp Co.", ((TextView) view.findViewById(R.id.org)).getText().toString());
		assertEquals(mm, ((TextView) view.findViewById(R.id.mm)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.behind).getVisibility());
		// as the manifest's screenOrientation sets it on a phone; Robolectric leaves it unset
		view.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// a tap on the back turns the card to its front, in landscape, and back again
		view.findViewById(R.id.behind).performClick();
		// A click on the back view requests landscape and shows the front. A click on the front
		// then restores portrait and hides the front again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, view.getRequestedOrientation());
		assertEquals(View.VISIBLE, view.findViewById(R.id.front).getVisibility());
		waitUntil(() -> ((ImageView) view.findViewById(R.id.bg)).getDrawable() instanceof BitmapDrawable);
		view.findViewById(R.id.front).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, view.getRequestedOrientation());
		assertEquals(View.GONE, view.findViewById(R.id.front).getVisibility());
	}

	@Test
	public void surveyPageOfAnExhibitionIsShown() throws Exception {
		// The account's number followed by 310101.
		String mm = TEL + "310101";
		ZhtWenjuan survey = Robolectric.buildActivity(ZhtWenjuan.class,
				ZhtWenjuan.createIntent(app, "3101", "Spring Trade Fair", mm, TEL)).setup().get();
		String url = shadowOf((WebView) survey.findViewById(R.id.webview)).getLastLoadedUrl();
		// The survey address carries the exhibition id, the card number and the mobile number as
		// query parameters, in this order.
		assertEquals("http://www.survey-host.example/zht/zhtwj.aspx?zhid=3101&MM=" + mm + "&cell=" + TEL, url);
		assertEquals("Spring Trade Fair", ((TextView) survey.findViewById(R.id.bar_title)).getText().toString());
		// the right button reads "Back" and closes the page
		survey.findViewById(R.id.button_refresh).performClick();
		assertTrue(survey.isFinishing());
		// a number with its country code reaches the survey as it is
		survey = Robolectric.buildActivity(ZhtWenjuan.class,
				ZhtWenjuan.createIntent(app, "3101", "Spring Trade Fair", mm, "+86" + TEL)).setup().get();
		url = shadowOf((WebView) survey.findViewById(R.id.webview)).getLastLoadedUrl();
		// The '+' is percent-encoded as %2B, and the rest of the number arrives unchanged.
		assertTrue(url, url.endsWith("&cell=%2B86" + TEL));
	}

	/** A contact in the phone's contacts: its name and a mobile number. */
	private long contact(String name, String number) {
		// A raw contact is inserted empty. Its name and its number then go in as separate data
		// rows tied to its id.
		ContentResolver cr = app.getContentResolver();
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		// Typed as mobile, so a backup writes the number as TYPE=CELL, which the backup test looks
		// for.
		v.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		return raw;
	}

	@Test
	public void addressBookIsBackedUpUnderTheAccountAndDevice() throws Exception {
		String md = signIn(TEL);
		// The backup reads the device id, which needs READ_PHONE_STATE. With the permission
		// granted, the id set on the next line appears in the file name.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		contact("Ann Lee", "13700001111");
		contact("Bob Wu", "13700002222");

		MultiOperateListActivity backup = Robolectric.buildActivity(MultiOperateListActivity.class,
				ContactBackupManager.getInstance().launcheExportToSdcardIntent(md)).setup().get();
		final ListView lv = (ListView) backup.findViewById(android.R.id.list);
		// The adapter may be null until the contacts are loaded, so both the adapter and its count
		// are polled.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// button_refresh starts the backup of the listed contacts. The screen finishing marks the
		// end of the upload, and the success toast is checked right after.
		backup.findViewById(R.id.button_refresh).performClick();
		waitUntil(backup::isFinishing);
		assertEquals(app.getString(R.string.msg_upload_contacts_backup_ok), ShadowToast.getTextOfLatestToast());

		// one file "{md}-{IMEI}_{yyyyMMddHHmm}.vcf", the same on the SD card and on the service
		Map<String, byte[]> backups = DataRoutes.backups();
		assertEquals(1, backups.size());
		String name = backups.keySet().iterator().next();
		// The twelve digits are the yyyyMMddHHmm timestamp. Example: md 2010 and the IMEI above
		// give "2010-860000000000001_" followed by twelve digits and ".vcf".
		assertTrue(name, name.matches(md + "-" + IMEI + "_\\d{12}\\.vcf"));
		File local = ContactBackupManager.getInstance().getRestoreContactsFile(name);
		// The file kept on the SD card and the uploaded bytes must match byte for byte.
		assertArrayEquals(java.nio.file.Files.readAllBytes(local.toPath()), backups.get(name));
		String vcf = new String(backups.get(name), "UTF-8");
		// One contact's FN line and the other's CELL line show that both contacts were written.
		assertTrue(vcf, vcf.contains("FN:Ann Lee") && vcf.contains("TEL;TYPE=CELL:13700002222"));
	}

	@Test
	public void backupIsRestoredIntoThePhone() throws Exception {
		String md = signIn(TEL);
		// a backup on the service, uploaded as the backup screen uploads it
		File file = new File(app.getCacheDir(), "b.vcf");
		FileOutputStream out = new FileOutputStream(file);
		// Two vCards in one file with CRLF line ends. The second has no phone number and an
		// escaped comma in ORG.
		out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL;TYPE=CELL:13700001111\r\nEND:VCARD\r\n"
				+ "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Wu\r\nORG:Wu\\, Sons\r\nEND:VCARD\r\n").getBytes("UTF-8"));
		out.close();
		// The name follows the md-IMEI_timestamp pattern that the backup test checks.
		String name = md + "-" + IMEI + "_202612160541.vcf";
		assertTrue(ContactBackupManager.getInstance().uploadContactsBackupLocked(file.getPath(), name));
		// This contact exists before the restore. The final check expects only the two restored
		// names, so the restore must replace it.
		contact("Old Entry", "13700009999");

		RestoreContactsListActivity restore = Robolectric.buildActivity(RestoreContactsListActivity.class,
				RestoreContactsListActivity.createIntent(app, md)).setup().get();
		final ListView lv = ((PullToRefreshListView) restore.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Waits for the single backup row to be laid out before it is clicked.
		waitUntil(() -> rows(lv) == 1 && lv.getChildCount() > lv.getHeaderViewsCount());
		shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
		// The row click asks for confirmation, and the positive button starts the download.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A finished download starts the import screen. Its intent is taken below to build that
		// screen.
		waitUntil(() -> shadowOf(restore).peekNextStartedActivity() != null);
		assertEquals(app.getString(R.string.msg_download_contacts_backup_ok), ShadowToast.getTextOfLatestToast());

		MultiOperateListActivity imp = Robolectric.buildActivity(MultiOperateListActivity.class,
				shadowOf(restore).getNextStartedActivity()).setup().get();
		final ListView names = (ListView) imp.findViewById(android.R.id.list);
		waitUntil(() -> names.getAdapter() != null && names.getAdapter().getCount() == 2);
		// Confirms the import of both listed cards.
		imp.findViewById(R.id.button_refresh).performClick();
		waitUntil(imp::isFinishing);
		// The list is sorted and holds exactly the two restored names, so the earlier contact is
		// gone.
		assertEquals(Arrays.asList("Ann Lee", "Bob Wu"), contactNames());
	}

	@Test
	public void aBackupListWithNoFilesOrUnderAnotherRootIsRead() throws Exception {
		// A list document with an MD but no file entries parses to an empty file list.
		assertTrue(RestoreContactsInfo.parseList(xml("<info><MD>2010</MD></info>"), null).mBackupFileList.isEmpty());
		// A document under another root element gives null instead of a list.
		assertNull(RestoreContactsInfo.parseList(xml("<list><MD>2010</MD></list>"), null));
	}

	@Test
	public void aRestoreDownloadCancelledOrLeftKeepsTheContacts() throws Exception {
		String md = signIn(TEL);
		File file = new File(app.getCacheDir(), "c.vcf");
		FileOutputStream out = new FileOutputStream(file);
		out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n".getBytes("UTF-8"));
		out.close();
		String name = md + "-" + IMEI + "_202612160542.vcf";
		assertTrue(ContactBackupManager.getInstance().uploadContactsBackupLocked(file.getPath(), name));
		// A contact that must survive both abandoned restores.
		contact("Kept Entry", "13700008888");
		File local = ContactBackupManager.getInstance().getRestoreContactsFile(name);
		// The first pass cancels the progress dialog; the second leaves the screen by destroying
		// it.
		for (boolean leave : new boolean[] {false, true}) {
			ActivityController<RestoreContactsListActivity> screen = Robolectric.buildActivity(RestoreContactsListActivity.class,
					RestoreContactsListActivity.createIntent(app, md)).setup();
			final ListView lv = ((PullToRefreshListView) screen.get().findViewById(R.id.pull_refresh_list)).getRefreshableView();
			waitUntil(() -> rows(lv) == 1 && lv.getChildCount() > lv.getHeaderViewsCount());
			shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
			// the service answers once the download has been cancelled or the screen left
			synchronized (StubServer.start().state) {
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Idling lets the click start the download and show its dialog before the cancel
				// or destroy below.
				shadowOf(Looper.getMainLooper()).idle();
				if (leave) {
					screen.pause().stop().destroy();
				} else {
					ShadowDialog.getLatestDialog().cancel();
				}
				// Idles again so the cancel or destroy callbacks run while the server state is
				// still held.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// A no-op queued on AsyncTask's serial executor runs only after the tasks queued
			// before it. Once it counts down, the download task has finished; 10 seconds bounds
			// the wait.
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			// Runs the finished task's main-thread callbacks before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			// No local backup file is left, and the earlier contact is still there.
			assertFalse(local.exists());
			assertTrue(contactNames().contains("Kept Entry"));
		}
	}

	/** Whether the process holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// Lists the process's open descriptors under /proc/self/fd, which exists only on Linux.
		// Each entry is a symbolic link to the opened path.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// toRealPath resolves links in the expected path so the two compare equal. If
					// the file is missing, toRealPath throws and the catch skips the entry, so a
					// missing file counts as not open.
					if (Files.readSymbolicLink(fd).equals(file.toPath().toRealPath())) {
						return true;
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return false;
	}

	@Test
	public void photoBytesThatAreNoImageAreNeitherShownNorKept() throws Exception {
		// Makes Robolectric's bitmap decoding reject bytes that are not an image, so the decode
		// helpers see a failure.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File file = new File(app.getCacheDir(), "p.png");
		byte[] page = "<html>Not found</html>".getBytes("UTF-8");
		// Bytes of a text page passed as a photo are not decoded, and the check below shows they
		// are not written to the file either.
		assertNull(PhotoManagerUtilsV2.getInstance().decodeByteArray(file, page, PhotoManagerUtils.TaskType.ZHT));
		assertNull(PhotoManagerUtils.getInstance().decodeByteArray(file, page));
		assertFalse(file.exists());
		// The same bytes written straight into the file are also rejected when read back, and the
		// file must not be left open.
		Files.write(file.toPath(), page);
		assertNull(PhotoManagerUtils.getInstance().decodeFromCachedBitmapFile(file));
		assertNull(PhotoManagerUtilsV2.getInstance().decodeFromCachedBitmapFile(file, PhotoManagerUtils.TaskType.ZHT));
		assertFalse(isOpen(file));
	}

	@Test
	public void photoFilesAreClosedAndABrokenDownloadIsNotKept() throws Exception {
		File file = new File(app.getCacheDir(), "q.png");
		// A 4x4 bitmap is enough to produce a real PNG file.
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		assertTrue(PhotoManagerUtils.createCachedBitmapFile(file, image));
		assertFalse(isOpen(file));
		assertNotNull(PhotoManagerUtils.getInstance().decodeFromCachedBitmapFile(file));
		assertFalse(isOpen(file));
		assertTrue(PhotoManagerUtilsV2.createCachedBitmapFile(file, image));
		assertFalse(isOpen(file));
		assertNotNull(PhotoManagerUtilsV2.getInstance().decodeFromCachedBitmapFile(file, PhotoManagerUtils.TaskType.ZHT));
		assertFalse(isOpen(file));
		// the connection drops after the first bytes of the image
		byte[] png = Files.readAllBytes(file.toPath());
		// The broken stream yields the first 20 bytes of a real PNG and then throws on the next
		// read.
		for (Class<?> utils : new Class<?>[] {PhotoManagerUtils.class, PhotoManagerUtilsV2.class}) {
			InputStream broken = new SequenceInputStream(new ByteArrayInputStream(png, 0, 20), new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("connection reset");
				}
			});
			// The stream-to-file overload is looked up by reflection and made accessible. It is
			// static, so invoke takes null as the target.
			Method download = utils.getDeclaredMethod("createCachedBitmapFile", InputStream.class, File.class);
			download.setAccessible(true);
			download.invoke(null, broken, file);
			// The file from the earlier writes is gone, so a failed download deletes its target
			// instead of leaving a truncated image.
			assertFalse(file.exists());
		}
	}

	/** Switches the three monitors in Settings, as the user ticks the boxes. */
	private void monitors(boolean incoming, boolean outgoing, boolean sms) {
		// Each setChecked stores its preference on a live settings screen, the same path a tick
		// takes.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference(PreferencesActivity.KEY_PRIVACY_INCOMING_CALL)).setChecked(incoming);
		((CheckBoxPreference) settings.findPreference(PreferencesActivity.KEY_PRIVACY_OUTGOING_CALL)).setChecked(outgoing);
		((CheckBoxPreference) settings.findPreference(PreferencesActivity.KEY_PRIVACY_SMS)).setChecked(sms);
	}

	private void callState(String state, String number) {
		// The broadcast sent on call state changes. These tests pass a null number with IDLE.
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
	}

	/** The text of the card shown over the screen, or null. */
	private String overlay() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// Views added straight to the window manager, outside any screen, are found through the
		// shadow's list. The caller card is the TextView whose text starts with "Card: ".
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Card: ")) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void callerCardIsShownAndDownloaded() throws Exception {
		// signed in, the download is recorded as an exchange of the account (without an account,
		// as in the SMS tests below, the card is only saved)
		String md = signIn(TEL);
		monitors(true, false, false);
		// Ringing shows the caller's card over the screen. IDLE removes the card and asks whether
		// to download it.
		callState(TelephonyManager.EXTRA_STATE_RINGING, CALLER);
		waitUntil(() -> "Card: Chen Jie Harbor Tools".equals(overlay()));
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		waitUntil(() -> overlay() == null && ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.msg_privacy_unknowncall_download_tip), dialog.getTitle().toString());
		assertEquals("Chen Jie Harbor Tools", dialog.getMessage().toString());
		// Accepting saves the card as a contact and records one exchange. Its first entry is the
		// account's md; its second is the card number, which starts with the caller's number.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> contactNames().contains("Chen Jie") && CardRoutes.exchanges().size() == 1);
		assertEquals(md, CardRoutes.exchanges().get(0)[0]);
		assertTrue(CardRoutes.exchanges().get(0)[1].startsWith(CALLER));
	}

	/** An SMS-DELIVER PDU from a number, as the radio hands it to Android: no SMSC, UCS-2 text. */
	private static byte[] smsPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The address length counts digits, not bytes: 11 for an 11-digit number.
		pdu.write(new byte[] {0x00, 0x04, (byte) from.length(), (byte) 0x81});
		// An odd-length number is padded with F so that every byte holds two digits.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is stored low digit first: "13" becomes 0x31, and a padded tail "0F"
			// becomes 0xF0.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(new byte[] {0x00, 0x08, 0x62, 0x21, 0x61, 0x50, 0x14, 0x00, 0x00});
		byte[] body = text.getBytes("UTF-16BE");
		// The length is the byte count of the UTF-16 text, 10 for "Hello". It is written as a
		// single byte, so the text must stay under 256 bytes.
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}

	@Test
	public void outgoingCallAndMessageShowTheCard() throws Exception {
		monitors(false, true, true);
		// An outgoing call is announced by its own broadcast carrying the dialled number. IDLE
		// afterwards ends it the same way as an incoming call.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, CALLER));
		waitUntil(() -> "Card: Chen Jie Harbor Tools".equals(overlay()));
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		waitUntil(() -> overlay() == null && ShadowAlertDialog.getLatestAlertDialog() != null);
		// Declining the offer leaves the contacts unchanged before the SMS part.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// A text from the account's number leads to a download offer that names the sender's card.
		sms(TEL);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& app.getString(R.string.msg_privacy_sms_download_tip).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals("Wang Fang Bright Lamp Co.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	private void sms(String from) throws Exception {
		// The pdus and format extras are what Telephony.Sms.Intents.getMessagesFromIntent reads
		// from a received SMS broadcast.
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] {smsPdu(from, "Hello")});
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
	}

	@Test
	public void theCardChosenOfSeveralIsTheOneTakenOffTheList() throws Exception {
		monitors(false, false, true);
		sms(TEL);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		// A second text arrives while the first offer is still open, and both cards are then
		// offered together in one list.
		sms(CALLER);
		// the newest first
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != one);
		ShadowAlertDialog several = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Newest first puts the earlier text's card at index 1.
		assertEquals("Wang Fang Bright Lamp Co.", several.getItems()[1].toString());
		several.clickOnItem(1);
		// Choosing an item saves that card and reopens the offer for the remaining card alone.
		waitUntil(() -> contactNames().contains("Wang Fang") && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// left to offer: the other card alone
		assertEquals("Chen Jie Harbor Tools", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void aContactIsOldWhenAFieldChanged() throws Exception {
		ContactInfo known = new ContactInfo("Chen Jie", CALLER + "1", CALLER, "Harbor Tools", "Boss");
		assertFalse(known.isOld(known));
		// Copies made with new String count as unchanged, so isOld compares field contents rather
		// than references.
		assertFalse(known.isOld(new ContactInfo(new String("Chen Jie"), CALLER + "1", new String(CALLER), "Harbor Tools", new String("Boss"))));
		// A changed title alone makes the known entry old.
		assertTrue(known.isOld(new ContactInfo(new String("Chen Jie"), CALLER + "1", new String(CALLER), "Harbor Tools", "Manager")));
	}

	@Test
	public void switchedOffMonitorIgnoresACall() throws Exception {
		monitors(true, false, false);
		// Ticking the box on and then off leaves the incoming-call monitor off, so the ringing
		// below shows nothing.
		monitors(false, false, false);
		callState(TelephonyManager.EXTRA_STATE_RINGING, TEL);
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// switched on again, the next call is looked up; lookups run one after the other, so
		// the first call's card would have come first
		monitors(true, false, false);
		callState(TelephonyManager.EXTRA_STATE_RINGING, CALLER);
		waitUntil(() -> overlay() != null);
		assertEquals("Card: Chen Jie Harbor Tools", overlay());
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Chen Jie Harbor Tools", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}
}
