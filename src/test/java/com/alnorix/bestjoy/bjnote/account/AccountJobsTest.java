package com.alnorix.bestjoy.bjnote.account;

import static com.alnorix.bestjoy.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.BJFILE;
import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.stub.AccountRoutes;
import com.alnorix.bestjoy.stub.CardRoutes;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.StubServer;
import com.alnorix.bestjoy.stub.StubState;

/**
 * The account jobs as the app joins them, against the stand-in server: log in, find the password,
 * register, and manage the accounts on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final String TEL = "13800000001";
	private static final String PWD = "654321";
	/**
	 * Robolectric system property; it is set in setUp and cleared in tearDown so that it does not
	 * leak into other test classes.
	 */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	private StubServer server;
	private ContentResolver cr;
	private BjnoteAccountsManager am;

	@Before
	public void setUp() throws Exception {
		// A spinner tells its listener of a selection once laid out, with the row's view, as on a
		// phone, rather than at once with no view.
		System.setProperty(REAL_SPINNER, "true");
		server = StandIns.install();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		am = BjnoteAccountsManager.getInstance();
		// The manager is a singleton that outlives the Application of the previous test, which it
		// keeps as its context: it is handed this test's Application, as at the app's start.
		Field context = BjnoteAccountsManager.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(am, null);
		am.setContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns the named column of the first matching row, or null when no row matches. The cursor
	 * is closed in finally, even when getColumnIndexOrThrow throws for an unknown column.
	 */
	private String column(Uri uri, String column, String selection, String... args) {
		Cursor c = cr.query(uri, null, selection, args, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}

	private static String toast(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/**
	 * For toasts raised by background work, which appear only after some delay.
	 */
	private static void waitForToast(final int resId) throws Exception {
		waitUntil(() -> toast(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static LoginActivity openLogin() {
		return Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
	}

	/** Types the number and password on the login screen, taps log in and runs the dialog it starts. */
	private Activity login(LoginActivity login, String tel, String pwd) throws Exception {
		type(login, R.id.tel, tel);
		type(login, R.id.password, pwd);
		login.findViewById(R.id.button_login).performClick();
		// Login must start UpdateAccountDialogActivity for a result. Its result is handed back
		// with receiveResult, as the system would deliver it, before the caller checks the login
		// screen.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(UpdateAccountDialogActivity.class.getName(), started.getComponent().getClassName());
		final Activity dialog = Robolectric.buildActivity(UpdateAccountDialogActivity.class, started).setup().get();
		waitUntil(() -> dialog.isFinishing());
		shadowOf(login).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return dialog;
	}

	@After
	public void tearDown() {
		System.clearProperty(REAL_SPINNER);
	}

	@Test
	public void logInSavesTheAccountItsCardsAndAvatarThenOpensTheCards() throws Exception {
		StubState.Account a = serverAccount(TEL, PWD);
		serverCard(a.md, TEL, "111111", "Ann");
		serverCard(a.md, TEL, "222222", "Ann 222222");
		AccountRoutes.setAvatar(a.md, 0x3366CC);
		LoginActivity login = openLogin();

		// The spaces around the number must be trimmed, since the saved row is matched on TEL
		// alone.
		Activity dialog = login(login, " " + TEL + " ", PWD);

		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// card_count=2 and hasPhoto=1 come from the two server cards and the avatar set above.
		assertEquals(1, count(BjnoteContent.Accounts.CONTENT_URI, "pmd=? and tel=? and password=? and card_count=2 and hasPhoto=1", a.md, TEL, PWD));
		assertEquals("Ann 222222", column(BjnoteContent.MyCard.CONTENT_URI, "name", "account_pmd=? and bid=?", a.md, TEL + "222222"));
		// The card's password column holds the digits that follow the phone number in its bid.
		assertEquals("222222", column(BjnoteContent.MyCard.CONTENT_URI, "password", "bid=?", TEL + "222222"));
		assertEquals(2, count(BjnoteContent.MyCard.CONTENT_URI, "account_pmd=?", a.md));
		assertTrue(BJfileApp.getInstance().getAccountThumbnailIcon(a.md).length() > 0);
		assertEquals(a.md, am.getCurrentAccountMd());
		assertEquals(CardManagerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInRefusesEmptyFieldsAndReportsAWrongPasswordNoAnswerOrACardItCannotGet() throws Exception {
		serverCard(serverAccount(TEL, PWD).md, TEL, "111111", "Ann");
		LoginActivity login = openLogin();

		// A phone field of spaces counts as empty, and then an empty password is refused; neither
		// check starts the dialog.
		type(login, R.id.tel, "  ");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(toast(R.string.loginin_tel_hint), ShadowToast.getTextOfLatestToast());
		type(login, R.id.tel, TEL);
		login.findViewById(R.id.button_login).performClick();
		assertEquals(toast(R.string.msg_loginin_password_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// A wrong password shows the error toast and cancels the dialog, saves no account row and
		// keeps the login screen open.
		Activity dialog = login(login, TEL, "000000");
		assertEquals(toast(R.string.msg_login_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertEquals(0, count(BjnoteContent.Accounts.CONTENT_URI, null));
		assertFalse(login.isFinishing());

		// A missing login route and a plain "busy" reply both show the network error, while a
		// missing vcard route shows the no-such-card message.
		server.route("/cell/login.aspx", req -> StubServer.Reply.notFound());
		try {
			dialog = login(login, TEL, PWD);
		} finally {
			AccountRoutes.restore(server);
		}
		assertEquals(toast(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertFalse(login.isFinishing());

		server.route("/cell/getvcf.aspx", req -> StubServer.Reply.notFound());
		try {
			dialog = login(login, TEL, PWD);
		} finally {
			CardRoutes.restore(server);
		}
		assertEquals(toast(R.string.msg_bc_no_this_mm), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertFalse(login.isFinishing());

		server.route("/cell/login.aspx", req -> StubServer.Reply.text("busy"));
		try {
			dialog = login(login, TEL, PWD);
		} finally {
			AccountRoutes.restore(server);
		}
		assertEquals(toast(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

		// a card number too short to be one
		serverCard(server.state.accountByTel(TEL).md, "1380000", "", "Ann");
		dialog = login(login, TEL, PWD);
		assertEquals(toast(R.string.msg_bc_no_this_mm), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}

	@Test
	public void logInKeepsACardWhoseVcardCarriesAShortNumber() throws Exception {
		serverCard(serverAccount(TEL, PWD).md, TEL, "111111", "Ann");
		// Here only the vcard carries the short number, in X-MM; the login still succeeds and the
		// card is saved under that bid.
		server.route("/cell/getvcf.aspx", req -> StubServer.Reply.text("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Ann;;;;\r\nX-MM:1380000\r\nEND:VCARD\r\n"));
		try {
			assertEquals(Activity.RESULT_OK, shadowOf(login(openLogin(), TEL, PWD)).getResultCode());
		} finally {
			CardRoutes.restore(server);
		}
		assertEquals("Ann", column(BjnoteContent.MyCard.CONTENT_URI, "name", "bid=?", "1380000"));
	}

	@Test
	public void findPasswordForAKnownAndAnUnknownNumber() throws Exception {
		serverAccount(TEL, PWD);
		LoginActivity login = openLogin();

		// A known number gets the success toast, an unknown one the failure toast, and a missing
		// route the network error.
		type(login, R.id.tel, TEL);
		login.findViewById(R.id.button_find_password).performClick();
		waitForToast(R.string.msg_find_password);

		type(login, R.id.tel, "13900000009");
		login.findViewById(R.id.button_find_password).performClick();
		waitForToast(R.string.msg_find_password_request_failed);

		server.route("/cell/findpwd.aspx", req -> StubServer.Reply.notFound());
		try {
			type(login, R.id.tel, TEL);
			login.findViewById(R.id.button_find_password).performClick();
			waitForToast(R.string.msg_network_error);
		} finally {
			AccountRoutes.restore(server);
		}
	}

	private NewAccountActivity fillRegistration(Intent intent, String tel, String pwd) {
		NewAccountActivity screen = Robolectric.buildActivity(NewAccountActivity.class, intent).setup().get();
		type(screen, R.id.name, "Bea");
		type(screen, R.id.tel, tel);
		type(screen, R.id.password, pwd);
		type(screen, R.id.org, "Acme");
		type(screen, R.id.title, "Chief");
		return screen;
	}

	@Test
	public void registerCreatesTheAccountAndItsFirstCard() throws Exception {
		LoginActivity login = openLogin();
		// The quick-create button opens the registration screen.
		login.findViewById(R.id.button_qucik_create).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(NewAccountActivity.class.getName(), started.getComponent().getClassName());
		final NewAccountActivity screen = fillRegistration(started, TEL, PWD);

		// Registration creates the account and the card TEL + PWD on the server, saves both on the
		// phone, makes the account current and opens the card manager.
		screen.findViewById(R.id.button_new_account).performClick();
		waitUntil(() -> screen.isFinishing());

		StubState.Account a = server.state.accountByTel(TEL);
		assertEquals(PWD, a.password);
		assertEquals("Chief", server.state.cards.get(TEL + PWD).title);
		assertEquals(1, count(BjnoteContent.Accounts.CONTENT_URI, "pmd=? and tel=? and password=?", a.md, TEL, PWD));
		assertEquals("Bea", column(BjnoteContent.MyCard.CONTENT_URI, "name", "account_pmd=? and bid=?", a.md, TEL + PWD));
		assertEquals(a.md, am.getCurrentAccountMd());
		assertEquals(CardManagerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerChecksTheFormAndRefusesARegisteredNumber() throws Exception {
		Intent intent = NewAccountActivity.createIntent(RuntimeEnvironment.getApplication());
		// A number starting with 2 is refused with the phone message, and the password 123456 as a
		// reserved word, both without a server call.
		NewAccountActivity screen = fillRegistration(intent, "23800000001", PWD);
		screen.findViewById(R.id.button_new_account).performClick();
		assertEquals(toast(R.string.card_apply_tel_empty_msg), ShadowToast.getTextOfLatestToast());
		screen = fillRegistration(intent, TEL, "123456");
		screen.findViewById(R.id.button_new_account).performClick();
		assertEquals(toast(R.string.msg_card_password_reserved), ShadowToast.getTextOfLatestToast());

		serverAccount(TEL, "777777");
		screen = fillRegistration(intent, TEL, PWD);
		screen.findViewById(R.id.button_new_account).performClick();
		// An already registered number gets the duplicate toast, saves no account and keeps the
		// screen open.
		waitForToast(R.string.msg_duplicated_register);
		assertEquals(0, count(BjnoteContent.Accounts.CONTENT_URI, null));
		assertFalse(screen.isFinishing());
	}

	/** An account on the phone, made the default as a login makes it, with a card per phone. */
	private String phoneAccount(String md, String... tels) {
		// The first phone becomes the account's tel. Each phone gets a card whose bid is that
		// phone followed by PWD.
		ContentValues v = new ContentValues();
		v.put("tel", tels[0]);
		v.put("password", PWD);
		v.put("hasPhoto", 0);
		am.addAccountLocked(md, v);
		for (String tel : tels) {
			ContentValues card = new ContentValues();
			card.put("bid", tel + PWD);
			card.put("tel", tel);
			card.put("name", "Cy");
			am.addCardForAccountLocked(md, card);
		}
		// syncLocked runs after the account and cards are added, as a login would; the account
		// added last is the current one.
		am.syncLocked();
		return md;
	}

	private AccountChooseManager openManager() throws Exception {
		final AccountChooseManager manager = Robolectric.buildActivity(AccountChooseManager.class, AccountChooseManager.createIntent(RuntimeEnvironment.getApplication())).setup().get();
		// The add button is waited on as the sign that the manager has finished loading, before
		// the spinners are read.
		waitUntil(() -> manager.findViewById(R.id.button_add_account).isEnabled());
		return manager;
	}

	@Test
	public void manageSwitchesAccountAndPhoneAddsAnAccountAndDeletesAnother() throws Exception {
		final String other = phoneAccount("20100755101", "13700000003");
		final String mine = phoneAccount("20100755102", TEL, "13900000002");
		AccountChooseManager manager = openManager();
		Spinner accounts = (Spinner) manager.findViewById(R.id.accounts);
		Spinner phones = (Spinner) manager.findViewById(R.id.account_phones);
		assertEquals(2, accounts.getCount());
		assertTrue(accounts.isEnabled());
		assertEquals(View.VISIBLE, phones.getVisibility());
		assertEquals(2, phones.getCount());

		// Adapter order is not fixed, so the row whose phone is not TEL is chosen. That makes
		// 13900000002 the default phone and the account's tel column.
		int pick = ((AccounPhonesAdapter) phones.getAdapter()).getItemTel(0).equals(TEL) ? 1 : 0;
		phones.setSelection(pick);
		waitUntil(() -> "13900000002".equals(am.getDefaultPhoneNumber()));
		assertEquals("13900000002", column(BjnoteContent.Accounts.CONTENT_URI, "tel", "pmd=?", mine));

		// Choosing the other account makes it current and sets mine's isDefault to 0.
		pick = ((AccounsAdapter) accounts.getAdapter()).getItemAccountMd(0).equals(other) ? 0 : 1;
		accounts.setSelection(pick);
		waitUntil(() -> other.equals(am.getCurrentAccountMd()));
		assertEquals("0", column(BjnoteContent.Accounts.CONTENT_URI, "isDefault", "pmd=?", mine));

		manager.findViewById(R.id.button_add_account).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());

		// button_back opens the account editor. The delete button is visible only on mine's row,
		// not on the current account's, and the row's name text holds the account key.
		waitUntil(() -> manager.findViewById(R.id.button_back).isEnabled());
		manager.findViewById(R.id.button_back).performClick();
		Intent edit = shadowOf(manager).getNextStartedActivity();
		final ListView list = (ListView) Robolectric.buildActivity(AccountEditActivity.class, edit).setup().get().findViewById(android.R.id.list);
		waitUntil(() -> list.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			String md = ((TextView) row.findViewById(R.id.name)).getText().toString();
			assertEquals(md.equals(mine), row.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE);
			if (md.equals(mine)) {
				row.findViewById(R.id.button_delete).performClick();
			}
		}
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(0, count(BjnoteContent.Accounts.CONTENT_URI, "pmd=?", mine));

		// button_refresh is shown here and finishes the manager.
		View close = manager.findViewById(R.id.button_refresh);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(manager.isFinishing());
	}

	@Test
	public void manageClearsTheCacheAndDeletesThisAccountsCardsThenAllAccounts() throws Exception {
		final String other = phoneAccount("20100755101", "13700000003");
		final String mine = phoneAccount("20100755102", TEL);
		// A file in the preview cache directory, which Clear cache must remove.
		final File cached = new File(new File(BJfileApp.getInstance().getCacheDir(), "preview"), "x.vcf");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		AccountChooseManager manager = openManager();

		manager.findViewById(R.id.button_clear_cache).performClick();
		waitUntil(() -> !cached.exists());

		// Deleting cards removes only the current account's cards, and the other account keeps its
		// own.
		manager.findViewById(R.id.button_delete_cards).performClick();
		waitUntil(() -> count(BjnoteContent.MyCard.CONTENT_URI, "account_pmd=?", mine) == 0);
		assertEquals(1, count(BjnoteContent.MyCard.CONTENT_URI, "account_pmd=?", other));

		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Deleting accounts empties the accounts table and starts home through the Application,
		// and the manager finishes.
		manager.findViewById(R.id.button_delete_accounts).performClick();
		waitUntil(() -> app.peekNextStartedActivity() != null);
		assertEquals(BJFILE.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, count(BjnoteContent.Accounts.CONTENT_URI, null));
		assertFalse(am.isHasAccount());
		waitUntil(() -> manager.isFinishing());
	}

	private static AsyncTask<?, ?, ?> task(Activity screen, String field) throws Exception {
		// Reads a private AsyncTask field of the screen by reflection.
		Field f = screen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (AsyncTask<?, ?, ?>) f.get(screen);
	}

	@Test
	public void leavingTheEditorWhileAnAccountIsDeletedDeletesItAndStartsNoReload() throws Exception {
		phoneAccount("20100755101", "13700000003");
		phoneAccount("20100755102", TEL);
		ActivityController<AccountEditActivity> editor = Robolectric.buildActivity(AccountEditActivity.class,
				AccountEditActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup();
		final ListView list = (ListView) editor.get().findViewById(android.R.id.list);
		waitUntil(() -> list.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			// Only the non-current account's row shows a delete button, so exactly one delete
			// starts.
			View delete = list.getChildAt(i).findViewById(R.id.button_delete);
			if (delete.getVisibility() == View.VISIBLE) {
				delete.performClick();
			}
		}
		// The delete task is captured before the screen is destroyed, so its end can still be
		// awaited.
		final AsyncTask<?, ?, ?> deleting = task(editor.get(), "mDeleteAccountTask");
		editor.pause().stop().destroy();
		waitUntil(() -> deleting.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, count(BjnoteContent.Accounts.CONTENT_URI, "pmd=?", "20100755101"));
		// a reload would hand its accounts to the released adapter
		assertNull(task(editor.get(), "mLoadAccountsTask"));
	}

	@Test
	public void aCardIsAddedForTheAccountItNamesWhenNoAccountIsCurrent() {
		ContentValues card = new ContentValues();
		// With no current account and a null account argument, the card is filed under the
		// account_pmd named in its values, and the call returns a non-null result.
		card.put("account_pmd", "20100755101");
		card.put("bid", TEL + PWD);
		assertNotNull(am.addCardForAccountLocked(null, card));
		assertEquals(1, count(BjnoteContent.MyCard.CONTENT_URI, "account_pmd=?", "20100755101"));
	}
}
