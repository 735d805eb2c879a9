package com.alnorix.bestjoy.bjnote;

import static com.alnorix.bestjoy.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnorix.bestjoy.bjnote.account.AccountChooseManager;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.account.CardManagerActivity;
import com.alnorix.bestjoy.bjnote.account.CardViewActivity;
import com.alnorix.bestjoy.bjnote.account.LoginActivity;
import com.alnorix.bestjoy.bjnote.exchange.ExchangeBusinessCardActivity;
import com.alnorix.bestjoy.bjnote.exchange.circleme.CircleMeMainActivity;
import com.alnorix.bestjoy.bjnote.modules.ModuleSettings;
import com.alnorix.bestjoy.bjnote.passbook.zht.ZhtCardListActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.ReceiveContactActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.SendContactActivity;
import com.alnorix.bestjoy.contacts.backup.contacts.MultiOperateListActivity;
import com.alnorix.bestjoy.contacts.backup.contacts.RestoreContactsListActivity;
import com.alnorix.bestjoy.qrcode.QRGenerateActivity;
import com.alnorix.bestjoy.qrcode.QRGenerateActivityEarly;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.UpdateRoutes;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.result.ProductVerifyParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The first start and the update gate, the home screen and its module checks, the number keypad,
 * the product check, Settings, the update and the QR maker.
 */
@RunWith(RobolectricTestRunner.class)
public class TopJobsTest {

	/**
	 * TEL is the test account's phone number, and MM appends six digits to it to form a card
	 * number (bid) that begins with that phone. MD is the account key passed to addAccountLocked.
	 */
	private static final String TEL = "13900000002";
	private static final String MM = TEL + "246810";
	private static final String MD = "20100755001";

	/**
	 * Each update() call takes a fresh directory from this rule, and the rule deletes the
	 * directories after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private SharedPreferences prefs;
	private BjnoteAccountsManager am;

	@Before
	public void setUp() {
		StandIns.install();
		app = RuntimeEnvironment.getApplication();
		// These default preferences hold the start-up flags that JumpActivity and the update flow
		// read and write: the help version shown, the latest version, its level and its install
		// flag.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		am = BjnoteAccountsManager.getInstance();
		// The manager is a singleton that outlives the Application of the previous test.
		am.updateAccountLocked();
	}

	/**
	 * Consumes one recorded activity start from the activity's shadow. It returns the component's
	 * class name, or the data string for intents that have no component (the web addresses opened
	 * by the home screen and the about dialog), or null when nothing was started.
	 */
	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	/**
	 * Resolves strings against this test's Application, so expectations follow the app's own
	 * resource texts.
	 */
	private String s(int resId) {
		return app.getString(resId);
	}

	/**
	 * A ProgressDialog is also an AlertDialog, so callers waiting for a plain alert must check the
	 * type themselves, as the update test does.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the dialog on top; the dialog hands the tap on through the main looper. */
	private static void tap(int which) {
		// The button's click reaches the dialog's listener only through the main looper, so
		// without idle() the assertion after a tap would run before the listener.
		dialog().getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String message() {
		// String.valueOf turns a missing message into the text "null" instead of throwing, so a
		// dialog with no message simply fails the equality check.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** A signed-in account with the given card types (one card each). */
	private void account(String... cardTypes) {
		// isDefault set to 1 makes this account the current one once updateAccountLocked reloads
		// the manager.
		ContentValues a = new ContentValues();
		a.put("tel", TEL);
		a.put("password", "111111");
		a.put("isDefault", 1);
		am.addAccountLocked(MD, a);
		// The reload must come before card(), because the cards are added with no account key and
		// rely on this account already being current.
		am.updateAccountLocked();
		for (String type : cardTypes) {
			card(type);
		}
	}

	/**
	 * Every card shares the bid MM and the phone TEL and differs only by type, which the card
	 * chooser shows as the row label.
	 */
	private void card(String type) {
		ContentValues c = new ContentValues();
		c.put("bid", MM);
		c.put("name", "Ann");
		c.put("tel", TEL);
		c.put("type", type);
		am.addCardForAccountLocked(null, c);
	}

	private void awaitCardDownloaded(String mm) throws Exception {
		// The finished download is seen only through the cached preview file for that card number,
		// which waitUntil waits to appear.
		final File f = BJfileApp.getInstance().getCachedPreviewContactFile(mm);
		waitUntil(() -> f.exists());
	}

	@Test
	public void firstStartShowsHelpThenHome() {
		// First start, with no help version stored: JumpActivity starts Help at once and finishes,
		// stores 20 as the help version shown and marks the latest version as installed.
		JumpActivity jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
		assertEquals(HelpActivity.class.getName(), started(jump));
		assertTrue(jump.isFinishing());
		assertEquals(20, prefs.getInt("preferences_help_version_shown", 0));
		assertTrue(prefs.getBoolean("preferences_latest_version_install", false));

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Done on the help screen goes to the home screen and closes help.
		help.findViewById(R.id.done_button).performClick();
		assertEquals(BJFILE.class.getName(), started(help));
		assertTrue(help.isFinishing());
	}

	@Test
	public void laterStartOpensHomeAfterTwoSeconds() {
		// Storing help version 20 marks help as already seen, so JumpActivity starts nothing at
		// first and waits on a delay.
		prefs.edit().putInt("preferences_help_version_shown", 20).commit();
		JumpActivity jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
		assertNull(started(jump));
		// idleFor moves the looper's clock on two seconds; without it the delayed start of home
		// never runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(BJFILE.class.getName(), started(jump));
		assertTrue(jump.isFinishing());
	}

	@Test
	public void downloadedUpdateNotInstalledAsksFirst() throws Exception {
		// level 0: update or not now; not now marks it installed and goes on home
		prefs.edit().putInt("preferences_help_version_shown", 20)
				.putBoolean("preferences_latest_version_install", false).putLong("preferences_latest_version_level", 0).commit();
		// Level 0, with the install flag cleared, makes the start screen ask about the downloaded
		// but uninstalled update.
		JumpActivity jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
		assertEquals(s(R.string.app_update_not_install), message());
		// Not now sets the install flag, and home then opens after the usual two-second delay.
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("preferences_latest_version_install", false));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(BJFILE.class.getName(), started(jump));

		// another level: update or quit; Update installs the downloaded package
		prefs.edit().putBoolean("preferences_latest_version_install", false).putLong("preferences_latest_version_level", 1).commit();
		// The install intent points at bjnote.apk in external storage, so the file has to exist
		// for Update to reach the installer.
		File apk = new File(Environment.getExternalStorageDirectory(), "bjnote.apk");
		apk.createNewFile();
		jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
		tap(DialogInterface.BUTTON_POSITIVE);
		// Update starts a view intent for the package file with the package-archive MIME type.
		Intent install = shadowOf(jump).getNextStartedActivity();
		assertEquals(android.net.Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A third start at the same level: the negative choice now quits, so the screen finishes
		// without starting even home.
		jump = Robolectric.buildActivity(JumpActivity.class).setup().get();
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(jump.isFinishing());
		assertNull(started(jump));
	}

	@Test
	public void homeScreenOpensEachModuleAndItsMenu() {
		// Building home with setup() runs its full start, which also starts UpdateService.
		BJFILE home = Robolectric.buildActivity(BJFILE.class).setup().get();
		LinearLayout content = (LinearLayout) home.findViewById(R.id.content);
		// The content layout is expected to hold eight module rows.
		assertEquals(8, content.getChildCount());
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// ids and screens are parallel arrays: the k-th button must start the k-th screen. The
		// login module opens a web address, which started() returns as the data string.
		int[] ids = {R.id.app_module_image_scan_btn, R.id.app_module_bid_input_btn, R.id.app_module_verify_btn,
				R.id.app_module_qr_btn, R.id.app_module_login_btn};
		String[] screens = {CaptureActivity.class.getName(), KeyInputActivity.class.getName(),
				ProductVerifyActivity.class.getName(), PreferencesActivity.class.getName(), "http://www.mingdown.com/"};
		for (int k = 0; k < ids.length; k++) {
			home.findViewById(ids[k]).performClick();
			assertEquals(screens[k], started(home));
		}
		// the single row of my card has its label
		assertEquals(s(R.string.module_label_mycard), ((android.widget.TextView) home.findViewById(R.id.module1_label)).getText().toString());

		// the menu: Settings, Help and About
		shadowOf(home).clickMenuItem(android.view.Menu.FIRST);
		// Menu item ids count from Menu.FIRST: FIRST is Settings, FIRST + 1 is Help and FIRST + 2
		// is About.
		assertEquals(PreferencesActivity.class.getName(), started(home));
		shadowOf(home).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals(HelpActivity.class.getName(), started(home));
		shadowOf(home).clickMenuItem(android.view.Menu.FIRST + 2);
		// The About dialog's positive button opens the bestjoy_url address.
		assertEquals("BJ Note 2.0", String.valueOf(shadowOf(dialog()).getTitle()));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.bestjoy_url), started(home));

		// Back asks first
		home.onBackPressed();
		// Back shows an exit confirmation instead of finishing at once; negative keeps home open
		// and positive finishes it.
		assertEquals(s(R.string.button_exit_confirm), message());
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		home.onBackPressed();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void moduleChecks() throws Exception {
		// No account is added here, so every module that needs one stops at a prompt.
		BJFILE home = Robolectric.buildActivity(BJFILE.class).setup().get();
		// no account: the login prompt, for the card modules and the phone-number modules alike
		for (int id : new int[] {R.id.app_module_send_btn, R.id.app_module_receive_btn, R.id.app_module_backup_addressbook_btn}) {
			// Each of the three clicks shows the same login prompt; only the latest dialog is
			// tapped below, since dialog() reads the most recent one.
			home.findViewById(id).performClick();
			assertEquals(s(R.string.message_login_confim), message());
		}
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), started(home));

		// an account without a card: the create-card prompt
		account();
		// Once an account exists but has no cards, my card asks whether to create one.
		home.findViewById(R.id.app_module_mycard_btn).performClick();
		assertEquals(s(R.string.message_create_card_confim), message());

		// no default phone number: its message
		am.getCurrentAccount().mAccountTel = null;
		// Clearing mAccountTel directly on the current account leaves it with no default number,
		// which the laquanzi module reports in a toast.
		home.findViewById(R.id.app_module_laquanzi_btn).performClick();
		assertEquals(s(R.string.message_need_set_default_account_number), ShadowToast.getTextOfLatestToast());

		// storage: not mounted, then too little room, then enough
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Restoring the address book first needs mounted storage; with storage removed it shows
		// the unmount toast.
		home.findViewById(R.id.app_module_restore_addressbook_btn).performClick();
		assertEquals(s(R.string.msg_unmount_usb), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.findViewById(R.id.app_module_restore_addressbook_btn).performClick();
		// Mounted, but without registered StatFs figures, the free-space check fails and the toast
		// is formatted with 10.
		assertEquals(app.getString(R.string.msg_backup_contacts_available_size_error, 10), ShadowToast.getTextOfLatestToast());
		// Registers 100000 blocks for the storage directory, 50000 of them free and available,
		// which is enough for restore and backup to open their lists.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		home.findViewById(R.id.app_module_restore_addressbook_btn).performClick();
		assertEquals(RestoreContactsListActivity.class.getName(), started(home));
		home.findViewById(R.id.app_module_backup_addressbook_btn).performClick();
		assertEquals(MultiOperateListActivity.class.getName(), started(home));
	}

	@Test
	public void signedInModulesOpenTheirScreensWithTheOnlyCardOrAskWhichOne() {
		// With one Personal card, each signed-in module opens its screen directly, with no
		// chooser.
		account("Personal");
		BJFILE home = Robolectric.buildActivity(BJFILE.class).setup().get();
		int[] ids = {R.id.app_module_send_btn, R.id.app_module_exchange_btn, R.id.app_module_mycard_btn,
				R.id.app_module_receive_btn, R.id.app_module_laquanzi_btn, R.id.app_module_zht_btn};
		Class<?>[] screens = {SendContactActivity.class, ExchangeBusinessCardActivity.class, CardViewActivity.class,
				ReceiveContactActivity.class, CircleMeMainActivity.class, ZhtCardListActivity.class};
		for (int k = 0; k < ids.length; k++) {
			home.findViewById(ids[k]).performClick();
			assertEquals(screens[k].getName(), started(home));
		}

		// A second card makes my card ask which card to use. The newer card, Company, is the first
		// item, so clicking item 1 picks the Personal card and still opens the card view.
		card("Company");
		home.findViewById(R.id.app_module_mycard_btn).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Company", shadowOf(chooser).getItems()[0]);
		shadowOf(chooser).clickOnItem(1);
		assertEquals(CardViewActivity.class.getName(), started(home));
	}

	/**
	 * Maps each character to its key id by ch - '0', so "2345" clicks the two, three, four and
	 * five keys; a non-digit character would index outside the array and throw.
	 */
	private static void press(Activity a, String digits) {
		int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
		for (char ch : digits.toCharArray()) {
			a.findViewById(keys[ch - '0']).performClick();
		}
	}

	@Test
	public void keypadNumberRules() throws Exception {
		KeyInputActivity keypad = Robolectric.buildActivity(KeyInputActivity.class).setup().get();
		EditText digits = (EditText) keypad.findViewById(R.id.digits);
		// Get with nothing typed shows the hint toast.
		keypad.findViewById(R.id.get).performClick();
		assertEquals(s(R.string.app_module_bid_name_tip), ShadowToast.getTextOfLatestToast());
		// a full number may not end with the merchants' password
		press(keypad, TEL + "123456");
		// A full phone number followed by 123456 is refused as the merchants' reserved password.
		keypad.findViewById(R.id.get).performClick();
		assertEquals(s(R.string.msg_merchant_reserved_word), ShadowToast.getTextOfLatestToast());
		// long-press Del clears; a short number is a merchant number, too short for a card here
		keypad.findViewById(R.id.del).performLongClick();
		assertEquals(0, digits.length());
		press(keypad, "2345");
		keypad.findViewById(R.id.get).performClick();
		assertEquals(s(R.string.app_module_bid_name_v), ShadowToast.getTextOfLatestToast());

		// a merchant's own number gets the merchant's card
		digits.getText().clear();
		serverCard(null, TEL, "123456", "Bob");
		press(keypad, TEL);
		keypad.findViewById(R.id.get).performClick();
		awaitCardDownloaded(TEL + "123456");
	}

	@Test
	public void productCheckOpensTheThreePages() {
		// Two fields take the digits: the first code (digits) and the second code (num_digits).
		// The second field appears only after thirteen digits in the first, and the three buttons
		// appear only after eight digits in the second.
		ProductVerifyActivity verify = Robolectric.buildActivity(ProductVerifyActivity.class).setup().get();
		View buttons = verify.findViewById(R.id.product_verify);
		View second = verify.findViewById(R.id.num_digits);
		// Traced: twelve digits keep the second field hidden, and the thirteenth ("3") shows it.
		// Seven digits then go to the second field and keep the buttons hidden, and the eighth
		// ("1") shows them.
		press(verify, "123456789012");
		assertEquals(View.INVISIBLE, second.getVisibility());
		press(verify, "3");
		assertEquals(View.VISIBLE, second.getVisibility());
		press(verify, "8765432");
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		press(verify, "1");
		assertEquals(View.VISIBLE, buttons.getVisibility());
		// Built from the same two codes, this result gives the image, info and guide addresses
		// that the three buttons must open.
		ProductVerifyParsedResult codes = new ProductVerifyParsedResult("1234567890123", "87654321");
		verify.findViewById(R.id.verify_image).performClick();
		assertEquals(codes.getVerifyImage(), started(verify));
		verify.findViewById(R.id.product_info).performClick();
		assertEquals(codes.getVerifyHtml(), started(verify));
		verify.findViewById(R.id.product_guide).performClick();
		assertEquals(codes.getVerifyGuide(), started(verify));
		// deleting the last digit of the first code hides the buttons again
		for (int k = 0; k < 9; k++) {
			verify.findViewById(R.id.del).performClick();
		}
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		assertEquals("123456789012", ((EditText) verify.findViewById(R.id.digits)).getText().toString());
		// with the first code complete, a digit typed after emptying the second code starts it again
		press(verify, "38");
		verify.findViewById(R.id.del).performClick();
		press(verify, "5");
		assertEquals("1234567890123", ((EditText) verify.findViewById(R.id.digits)).getText().toString());
		assertEquals("5", ((EditText) verify.findViewById(R.id.num_digits)).getText().toString());
	}

	@Test
	public void settingsKeepOneFormatAndOpenTheAccountRows() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// These rows are expected to be missing from the screen.
		assertNull(settings.findPreference("preference_weather_settings"));
		assertNull(settings.findPreference("preferences_result_category"));
		CheckBoxPreference oneD = (CheckBoxPreference) settings.findPreference(PreferencesActivity.KEY_DECODE_1D);
		CheckBoxPreference qr = (CheckBoxPreference) settings.findPreference(PreferencesActivity.KEY_DECODE_QR);
		CheckBoxPreference dm = (CheckBoxPreference) settings.findPreference(PreferencesActivity.KEY_DECODE_DATA_MATRIX);
		// The format checkboxes always keep one format checked by disabling the last one left.
		// Traced: 1D off leaves QR and Data Matrix, both still enabled; Data Matrix off leaves QR
		// alone, so it is disabled while unchecked 1D stays enabled; 1D on enables QR again.
		oneD.setChecked(false);
		assertTrue(dm.isEnabled());
		dm.setChecked(false);
		assertFalse(qr.isEnabled());
		assertTrue(oneD.isEnabled());
		oneD.setChecked(true);
		assertTrue(qr.isEnabled());

		// no account: the card row is off and the account row signs in
		assertFalse(settings.findPreference(PreferencesActivity.KEY_CARD_SETTING).isEnabled());
		// With no account, the card row is disabled and clicking the account row opens login.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(PreferencesActivity.KEY_ACCOUNT_SETTING));
		assertEquals(LoginActivity.class.getName(), started(settings));

		// signed in meanwhile: the account row chooses accounts and the card row manages the cards
		account();
		// Idling lets the screen apply the account change before the rows are checked.
		ShadowLooper.idleMainLooper();
		for (String key : new String[] {PreferencesActivity.KEY_ACCOUNT_SETTING, PreferencesActivity.KEY_CARD_SETTING}) {
			assertTrue(settings.findPreference(key).isEnabled());
			settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
		}
		// The card row's screen is read before the account row's, although it was clicked second,
		// so started() hands back the latest start first.
		assertEquals(CardManagerActivity.class.getName(), started(settings));
		assertEquals(AccountChooseManager.class.getName(), started(settings));
	}

	@Test
	public void settingsOpenWithTheWeatherAndFastPhotoRows() {
		// Stores a weather city and a fast-photo value and turns both modules on so that their
		// rows exist. The flags are static, so finally turns them off again to keep them from
		// leaking into other tests.
		prefs.edit().putString(PreferencesActivity.KEY_WEATHER_CITY, "Harbin").putString(PreferencesActivity.KEY_FAST_PHOTO, "7").commit();
		ModuleSettings.MODULE_WEATHER_ENABLE = ModuleSettings.MODULE_PHOTO_ENABLE = true;
		try {
			PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
			assertEquals(app.getString(R.string.preference_weather_city_current_summary, "Harbin"),
					settings.findPreference(PreferencesActivity.KEY_WEATHER_CITY).getSummary());
			assertEquals(app.getString(R.string.preferences_fastphoto_current_summary, "7"),
					settings.findPreference(PreferencesActivity.KEY_FAST_PHOTO).getSummary());
		} finally {
			ModuleSettings.MODULE_WEATHER_ENABLE = ModuleSettings.MODULE_PHOTO_ENABLE = false;
		}
	}

	/** Serves an update of the given level, modified at the given time. */
	private long update(String level, long modified) throws Exception {
		File dir = tmp.newFolder();
		File txt = new File(dir, "bjnote.txt");
		java.nio.file.Files.write(txt.toPath(), (level + "\nFaster cards\n").getBytes("gb2312"));
		txt.setLastModified(modified);
		java.nio.file.Files.copy(new File(UpdateRoutes.DEFAULT_UPDATES_DIR, "bjnote.apk").toPath(), new File(dir, "bjnote.apk").toPath());
		UpdateRoutes.updatesDir = dir;
		// Returns the modification time rounded down to whole seconds as the version the app is
		// expected to record; for example, 1700000000999 gives 1700000000000.
		return modified / 1000 * 1000;
	}

	private UpdateActivity checkForUpdate() throws Exception {
		// Runs one update check: the service is expected to start UpdateActivity when it finds a
		// newer version.
		Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The dialog showing beforehand is remembered, so that a stale dialog does not end the
		// wait for UpdateActivity's own.
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before);
		return update;
	}

	@Test
	public void updateDownloadsThePackageAndOffersToInstallIt() throws Exception {
		long version = update("0", 1700000000000L);
		UpdateActivity update = checkForUpdate();
		// The version found travels to UpdateActivity as the VERSITON extra.
		assertEquals(version, update.getIntent().getLongExtra(UpdateService.VERSITON, 0));
		assertEquals(s(R.string.app_update_tip) + "\nFaster cards", message());
		final AlertDialog notes = dialog();
		// Update starts the download, and the wait passes over the progress dialog until the plain
		// alert that reports the finish appears.
		notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != notes && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertEquals(s(R.string.button_update_finish), message());
		// After the download, the version is recorded, the install flag is false and the copied
		// package has the source file's length.
		assertEquals(version, prefs.getLong("preferences_latest_version", 0));
		assertFalse(prefs.getBoolean("preferences_latest_version_install", true));
		File apk = new File(Environment.getExternalStorageDirectory(), "bjnote.apk");
		assertEquals(new File(UpdateRoutes.DEFAULT_UPDATES_DIR, "bjnote.apk").length(), apk.length());
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals("application/vnd.android.package-archive", shadowOf(update).getNextStartedActivity().getType());

		// the next start offers it again; when the package has gone, Update fetches it again
		apk.delete();
		prefs.edit().putInt("preferences_help_version_shown", 20).commit();
		Robolectric.buildActivity(JumpActivity.class).setup();
		tap(DialogInterface.BUTTON_POSITIVE);
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		checkForUpdate();
		assertEquals(s(R.string.app_update_tip) + "\nFaster cards", message());
	}

	@Test
	public void updateLevelLineDecidesNotNow() throws Exception {
		// level 0: not now skips this version, and it is not offered again
		long version = update("0", 1700000000000L);
		checkForUpdate();
		// Not now on a level-0 update records its version. A second check then finds nothing
		// newer, so the service stops itself without starting an activity.
		tap(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(version, prefs.getLong("preferences_latest_version", 0));
		final UpdateService service = Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1).get();
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app).getNextStartedActivity());

		// any other level: no not now, and the notes can't be dismissed
		update("1", 1800000000000L);
		checkForUpdate();
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog()).isCancelable());

		// notes whose first line is no level: the update closes
		update("", 1900000000000L);
		Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		UpdateActivity noLevel = Robolectric.buildActivity(UpdateActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitUntil(noLevel::isFinishing);
	}

	@Test
	public void qrMakerEncodesAContactCard() throws Exception {
		QRGenerateActivity qr = Robolectric.buildActivity(QRGenerateActivity.class).setup().get();
		((android.widget.Spinner) qr.findViewById(R.id.qr_content)).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, qr.findViewById(R.id.contact_bid).getVisibility());
		assertEquals(View.GONE, qr.findViewById(R.id.qr_url).getVisibility());
		// The contact template encodes a MECARD with an empty ORG field and the cloud address that
		// buildCloudUri makes from MM.
		assertEquals("MECARD:N:Ann;TEL:" + TEL + ";ORG:;URL:" + Contents.MingDang.buildCloudUri(MM) + ";;", generate(qr));
		assertTrue(qr.findViewById(R.id.bid_save).isEnabled());
		// saving needs the storage card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Saving needs mounted storage; with it removed, Save shows the not-mounted toast.
		qr.findViewById(R.id.bid_save).performClick();
		assertEquals(s(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void earlyQrMakerEncodesTheCardTemplate() throws Exception {
		QRGenerateActivityEarly qr = Robolectric.buildActivity(QRGenerateActivityEarly.class).setup().get();
		// The early maker's MECARD has no ORG field.
		assertEquals("MECARD:N:Ann;TEL:" + TEL + ";URL:" + Contents.MingDang.buildCloudUri(MM) + ";;", generate(qr));
		assertTrue(qr.findViewById(R.id.bid_save).isEnabled());
	}

	@Test
	public void earlyQrMakerCancelledLeavesSaveOffAndGeneratesAgain() throws Exception {
		QRGenerateActivityEarly qr = Robolectric.buildActivity(QRGenerateActivityEarly.class).setup().get();
		generate(qr);
		// the next generation waits at its start, reading the name, until the user has cancelled it
		final CountDownLatch cancelled = new CountDownLatch(1);
		EditText name = (EditText) qr.findViewById(R.id.bid_name);
		name.setEditableFactory(new Editable.Factory() {
			@Override
			public Editable newEditable(CharSequence source) {
				return new SpannableStringBuilder(source) {
					@Override
					public String toString() {
						if (Looper.myLooper() != Looper.getMainLooper()) {
							try {
								cancelled.await();
							} catch (InterruptedException e) {
								throw new AssertionError(e);
							}
						}
						return super.toString();
					}
				};
			}
		});
		name.setText("Bob");
		qr.findViewById(R.id.bid_generate).performClick();
		// The cancel is handled on the main looper before the worker is released. The cancelled
		// generation must leave Save disabled, and with the latch already open a second Generate
		// runs through and enables Save again.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		cancelled.countDown();
		final View save = qr.findViewById(R.id.bid_save);
		waitUntil(() -> !save.isEnabled());
		qr.findViewById(R.id.bid_generate).performClick();
		waitUntil(save::isEnabled);
	}

	@Test
	public void locatingShowsTheFixAndLetsTheScreenSleepAfter() throws Exception {
		// the network on and GPS off: Robolectric refuses the GPS status listener that GPS locating adds
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
		// With GPS off and the network on, the listener locates only through the network provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		new GPSDialogListener(ProgressDialog.show(a, null, "Locating"), lm, a);
		// The listener takes a wake lock while it locates, and the latest wake lock is that one.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// no address is found here: the position alone; Map shows it and lets the screen sleep
		assertTrue(message(), message().contains("39.9/116.4"));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(started(a).endsWith("39.9,116.4"));
		assertFalse(lock.isHeld());

		// the new helper, handed its wake lock by the caller: Copy copies the position and lets go of it
		PowerManager.WakeLock wl = ((PowerManager) a.getSystemService(Activity.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "t");
		wl.acquire();
		// This listener is handed a held lock by the caller. It has received no fix, so Copy puts
		// "0.0,0.0" on the clipboard, and it releases the lock.
		new GPSDialogListenerNew(dialog(), lm, a, wl).onClick(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("0.0,0.0", ((android.content.ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(wl.isHeld());
	}

	/** Fills in Ann's card, taps Generate and reads back the QR code that the screen shows. */
	private static String generate(Activity qr) throws Exception {
		((EditText) qr.findViewById(R.id.bid_bid)).setText(MM);
		((EditText) qr.findViewById(R.id.bid_name)).setText("Ann");
		((EditText) qr.findViewById(R.id.bid_tel)).setText(TEL);
		// Fills in card number MM, name Ann and phone TEL, so every caller encodes the same card.
		qr.findViewById(R.id.bid_generate).performClick();
		final ImageView image = (ImageView) qr.findViewById(R.id.bid_image);
		// Generation runs in the background, so the test waits until the image holds a bitmap.
		waitUntil(() -> image.getDrawable() != null && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != null);
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
		// Reads the bitmap's ARGB pixels, which RGBLuminanceSource takes row by row.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// Decodes the shown image with ZXing's QR reader, so the tests compare the encoded text
		// instead of the pixels.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
	}
}
