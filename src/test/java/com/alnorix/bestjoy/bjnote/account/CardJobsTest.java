/*
 * Drives the app's card screens under Robolectric against a StubServer installed fresh before each
 * test, and checks both sides of each job: the server's state and what lands on the phone, meaning
 * the account-card database, downloaded vCard files and the contacts provider. Each test signs in
 * or not, seeds cards with the card helper, then drives an activity by typing and clicking.
 * Results arrive asynchronously and show only as a toast, a finishing activity or a changed row,
 * so the tests poll with waitUntil. Contacts are read back through AddrBookUtils and the Data
 * table, and Capture collects a VcfAsyncDownloadUtils result the way a screen's handler would.
 */
package com.alnorix.bestjoy.bjnote.account;

import static com.alnorix.bestjoy.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.KeyInputActivity;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.utils.QRGenerater;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadTask;
import com.alnorix.bestjoy.bjnote.utils.VcfAsyncDownloadUtils;
import com.alnorix.bestjoy.contacts.AddrBookUtils;
import com.alnorix.bestjoy.stub.CardRoutes;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.StubServer;
import com.alnorix.bestjoy.stub.StubState;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The card jobs as the app joins them, against the stand-in server and the contacts stand-in:
 * create, edit, view and manage the account's cards, and download a card by its number into the
 * phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

	/**
	 * The signed-in account's number. Card numbers here are this number followed by the six-digit
	 * card password, e.g. TEL + "246802" gives 13500000005246802.
	 */
	private static final String TEL = "13500000005";
	/**
	 * A second account, whose cards are downloaded into this phone's contacts.
	 */
	private static final String OTHER_TEL = "13300000007";

	private StubServer server;
	private Application app;
	private BjnoteAccountsManager am;

	@Before
	public void setUp() {
		// Routes changed by a test are put back with CardRoutes.restore in that test's finally
		// block.
		server = StandIns.install();
		app = RuntimeEnvironment.getApplication();
		am = BjnoteAccountsManager.getInstance();
		// The manager is a singleton that outlives the Application of the previous test.
		am.updateAccountLocked();
	}

	/** A card of the signed-in account on the server and, saved as CardCreateActivity saves it, on the phone. */
	private StubState.Card card(String md, String cardPwd, String name) {
		// The server copy supplies mm, org and title, so the phone copy matches what the server
		// holds.
		StubState.Card c = serverCard(md, TEL, cardPwd, name);
		AccountCard card = new AccountCard();
		card.mPMD = md;
		card.mMM = c.mm;
		card.mName = name;
		card.mTel = TEL;
		card.mPwd = cardPwd;
		card.mOrg = c.org;
		card.mTitle = c.title;
		card.mType = "work";
		// The phone copy is keyed by account md and card number, and
		// AccountCard.getFromDatabase(md, mm) reads it back.
		am.addCardForAccountLocked(card);
		return c;
	}

	private String toast(int resId) {
		// Toasts are compared with resolved resource strings, so the assertions follow whatever
		// text the resources hold.
		return app.getString(resId);
	}

	/** Picks an item of CardManagerActivity's long-press menu on a row of the list. */
	private static void longPressMenu(Activity a, ListView list, int position, final int itemId) {
		// The row id comes from the list's adapter at that position, so the screen receives the
		// same info a real long press would give, only with no target view.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
				list.getAdapter().getItemId(position));
		// A dynamic proxy implements MenuItem with just getItemId and getMenuInfo answering. Every
		// other method returns null, which fails with a NullPointerException for any method whose
		// return type is a primitive.
		MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
				(proxy, method, args) -> "getItemId".equals(method.getName()) ? (Object) itemId
						: "getMenuInfo".equals(method.getName()) ? info : null);
		// Calls the activity's handler directly, without opening a menu.
		a.onContextItemSelected(item);
	}

	/** A column of the first contact saved with the number: its data row of the given kind, or null. */
	private String contactData(String number, String mimetype, String column) {
		Cursor lookup = AddrBookUtils.getInstance().queryContactEntry(number);
		// Takes the _id of the first contact that the number lookup finds, and the Data query
		// below filters by that contact and by the row's mimetype.
		String contactId = lookup.moveToFirst() ? lookup.getString(lookup.getColumnIndex("_id")) : null;
		lookup.close();
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				"contact_id=? AND mimetype=?", new String[]{contactId, mimetype}, null);
		try {
			// Only the first matching data row is read, and no row gives null.
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}

	private static String contactName(String number) {
		Cursor c = AddrBookUtils.getInstance().queryContactEntry(number);
		try {
			// No contact with that number gives null, which waitUntil callers treat as not yet
			// saved.
			return c.moveToFirst() ? c.getString(c.getColumnIndex("display_name")) : null;
		} finally {
			c.close();
		}
	}

	/** Takes what the download hands to a handler, as MMContentLayout does. */
	private static class Capture extends VcfAsyncDownloadUtils.VcfAsyncDownloadHandler {
		AddressBookParsedResult result;
		String message;
		/**
		 * done is what download polls on, and result and message are set before it.
		 */
		boolean done;

		@Override
		public boolean onDownloadFinished(AddressBookParsedResult r, String m) {
			result = r;
			message = m;
			done = true;
			return true;
		}
	}

	private static Capture download(String mm) throws Exception {
		final Capture capture = new Capture();
		VcfAsyncDownloadUtils.getInstance().executeTask(mm, false, capture);
		// Blocks until the handler has been called once, whatever the outcome.
		waitUntil(() -> capture.done);
		return capture;
	}

	@Test
	public void createCardAddsItOnTheServerThenSavesItAndItsVcard() throws Exception {
		String md = signIn(TEL);
		final CardCreateActivity create = start(CardCreateActivity.class, CardCreateActivity.createNewCardIntent(app, md));
		// A new card starts with the account's own number filled in.
		assertEquals(TEL, text(create, R.id.tel));
		type(create, R.id.name, "Bo Li");
		type(create, R.id.password, "246802");
		type(create, R.id.title, "CTO");
		type(create, R.id.type, "work");

		create.findViewById(R.id.button_new_card).performClick();
		// The screen finishes only after the server has accepted the card and the save has
		// completed.
		waitUntil(() -> create.isFinishing());

		// The server keys the card by tel plus password: 13500000005 + 246802.
		String mm = TEL + "246802";
		assertEquals(toast(R.string.msg_save_card_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(md, server.state.cards.get(mm).accountMd);
		AccountCard saved = AccountCard.getFromDatabase(md, mm);
		assertEquals("Bo Li", saved.mName);
		assertEquals("CTO", saved.mTitle);
		assertEquals("246802", saved.mPwd);
		assertEquals("work", saved.mType);
		// The vCard written for the card holds an X-MM line naming its number.
		assertTrue(VcfAsyncDownloadTask.readDownloadedFile(BJfileApp.getInstance().getAccountCardFile(md, mm).getPath()).contains("X-MM:" + mm));
	}

	@Test
	public void cancellingTheCardDownloadOfANewOrAnEditedCardStopsIt() throws Exception {
		String md = signIn(TEL);
		StubState.Card c = card(md, "111111", "Ann");
		final AtomicInteger asked = new AtomicInteger();
		// each download waits for its own answer, a 404
		final CountDownLatch[] answer = {new CountDownLatch(1), new CountDownLatch(1)};
		server.route("/cell/getvcf.aspx", req -> {
			// Math.min maps the first request to answer[0] and the second and any later one to
			// answer[1]. Each request waits up to 30 seconds for its latch, then answers 404.
			answer[Math.min(asked.incrementAndGet(), 2) - 1].await(30, TimeUnit.SECONDS);
			return StubServer.Reply.notFound();
		});
		try {
			CardCreateActivity create = start(CardCreateActivity.class, CardCreateActivity.createNewCardIntent(app, md));
			type(create, R.id.name, "Bo Li");
			type(create, R.id.password, "246802");
			type(create, R.id.type, "work");
			create.findViewById(R.id.button_new_card).performClick();
			waitUntil(() -> asked.get() == 1);
			// Cancels the progress dialog while the first download is still held by the server.
			ShadowDialog.getLatestDialog().cancel();
			waitUntil(() -> toast(R.string.msg_download_card_failed).equals(ShadowToast.getTextOfLatestToast()));
			// The create screen reports the failure and stays open.
			assertFalse(create.isFinishing());
			// Frees the held request so it does not keep a server thread busy.
			answer[0].countDown();

			final CardEditActivity edit = start(CardEditActivity.class, CardEditActivity.createEditCardIntent(app, md, c.mm));
			waitUntil(() -> "Ann".equals(text(edit, R.id.name)));
			type(edit, R.id.title, "CEO");
			edit.findViewById(R.id.button_back).performClick();
			waitUntil(() -> asked.get() == 2);
			ShadowDialog.getLatestDialog().cancel();
			// The edit screen reports the same cancel as a cancelled download rather than a failed
			// one.
			waitUntil(() -> toast(R.string.msg_download_card_canceled).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Both latches are released and the routes restored even if an assertion fails, so
			// later tests see the normal routes.
			answer[0].countDown();
			answer[1].countDown();
			CardRoutes.restore(server);
		}
	}

	@Test
	public void createCardRefusesAMissingNameOrPhoneAndATakenNumber() throws Exception {
		String md = signIn(TEL);
		card(md, "111111", "Ann");
		final CardCreateActivity create = start(CardCreateActivity.class, CardCreateActivity.createNewCardIntent(app, md));
		type(create, R.id.password, "222222");
		type(create, R.id.type, "work");
		create.findViewById(R.id.button_new_card).performClick();
		// The empty name is caught first, before any request.
		assertEquals(toast(R.string.card_name_empty_msg), ShadowToast.getTextOfLatestToast());

		type(create, R.id.name, "Ann");
		// A number of one space is refused as an empty number.
		type(create, R.id.tel, " ");
		create.findViewById(R.id.button_new_card).performClick();
		assertEquals(toast(R.string.card_apply_tel_empty_msg), ShadowToast.getTextOfLatestToast());
		// Neither refusal sent the card to the server.
		assertFalse(server.state.cards.containsKey(TEL + "222222"));

		// the server already has this number (made elsewhere), the phone does not
		serverCard(md, TEL, "222222", "Ann");
		type(create, R.id.tel, TEL);
		create.findViewById(R.id.button_new_card).performClick();
		// The server's refusal ends in the duplicate toast, with no phone copy and the screen
		// still open.
		waitUntil(() -> toast(R.string.msg_duplicated_register).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(AccountCard.getFromDatabase(md, TEL + "222222"));
		assertFalse(create.isFinishing());
	}

	@Test
	public void editCardChangesItOnTheServerAndThePhoneThenDownloadsItAgain() throws Exception {
		String md = signIn(TEL);
		StubState.Card c = card(md, "111111", "Ann");
		// The file path is computed before the edit so the wait below can watch it.
		final File vcf = BJfileApp.getInstance().getAccountCardFile(md, c.mm);
		final CardEditActivity edit = start(CardEditActivity.class, CardEditActivity.createEditCardIntent(app, md, c.mm));
		waitUntil(() -> "Ann".equals(text(edit, R.id.name)));
		// The edit screen shows the stored card password.
		assertEquals("111111", text(edit, R.id.password));
		type(edit, R.id.title, "CEO");
		// The note field appears only after its button is pressed.
		edit.findViewById(R.id.button_note_layout).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.note).getVisibility());
		type(edit, R.id.note, "Mornings only");

		edit.findViewById(R.id.button_back).performClick();
		// Saving an edit ends with a fresh download, so the wait holds until the file carries the
		// new title.
		waitUntil(() -> vcf.exists() && VcfAsyncDownloadTask.readDownloadedFile(vcf.getPath()).contains("TITLE:CEO"));

		// The card object returned by card() reflects the edit, so the server received the new
		// title and note.
		assertEquals("CEO", c.title);
		assertEquals("Mornings only", c.note);
		AccountCard saved = AccountCard.getFromDatabase(md, c.mm);
		assertEquals("CEO", saved.mTitle);
		assertEquals("Mornings only", saved.mNote);
	}

	@Test
	public void editOfACardTheServerDoesNotKnowIsReportedAndTheCardKept() throws Exception {
		String md = signIn(TEL);
		StubState.Card c = card(md, "111111", "Ann");
		// Removed only on the server; the phone copy remains.
		server.state.cards.remove(c.mm);
		final CardEditActivity edit = start(CardEditActivity.class, CardEditActivity.createEditCardIntent(app, md, c.mm));
		waitUntil(() -> "Ann".equals(text(edit, R.id.name)));
		type(edit, R.id.name, "Anna");

		edit.findViewById(R.id.button_back).performClick();
		waitUntil(() -> toast(R.string.msg_update_card_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The failed update leaves the phone copy's old name in place.
		assertEquals("Ann", AccountCard.getFromDatabase(md, c.mm).mName);
	}

	@Test
	public void manageCardsListsTheAccountsCardsAndViewsEditsDeletesOneOrAll() throws Exception {
		String md = signIn(TEL);
		card(md, "111111", "Ann");
		StubState.Card bob = card(md, "222222", "Bob");
		final CardManagerActivity manager = start(CardManagerActivity.class, CardManagerActivity.createIntent(app));
		final ListView list = (ListView) manager.findViewById(R.id.memo_list);
		waitUntil(() -> list.getChildCount() == 2);
		// Row 0 is Bob's card, the one added last, as the view and edit intents below show.
		assertEquals(TEL, text(list.getChildAt(0), R.id.bid_tel_summary));

		longPressMenu(manager, list, 0, R.id.dialog_card_view);
		Intent view = shadowOf(manager).getNextStartedActivity();
		assertEquals(CardViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(bob.mm, view.getStringExtra("bid"));
		// The view intent carries the card's title as saved on the phone.
		assertEquals("Boss", view.getStringExtra("title"));
		longPressMenu(manager, list, 0, R.id.dialog_card_edit);
		Intent edit = shadowOf(manager).getNextStartedActivity();
		assertEquals(CardEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(md, edit.getStringExtra("md"));
		assertEquals(bob.mm, edit.getStringExtra("bid"));

		longPressMenu(manager, list, 0, R.id.dialog_card_delete);
		// Deleting Bob's row drops the adapter count from 2 to 1, and the phone copy goes with it.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(toast(R.string.card_delete_ok), ShadowToast.getTextOfLatestToast());
		assertNull(AccountCard.getFromDatabase(md, bob.mm));

		longPressMenu(manager, list, 0, R.id.dialog_card_delete_all);
		// Delete-all on the remaining row empties the list, and the empty view is shown.
		waitUntil(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, manager.findViewById(R.id.empty_memo).getVisibility());
	}

	@Test
	public void viewMyCardShowsTheDownloadedCardAndAQrCodeWithItsCloudAddress() throws Exception {
		String md = signIn(TEL);
		StubState.Card c = card(md, "111111", "Ann");
		final CardViewActivity view = start(CardViewActivity.class,
				CardViewActivity.createIntent(app, md, "Ann", c.mm, TEL, "Acme", "Boss"));
		final ImageView qr = (ImageView) view.findViewById(R.id.qrimage);
		// Both the downloaded name and the QR image must be present before reading either.
		waitUntil(() -> "Ann".equals(text(view, R.id.exchange_bc_name)) && qr.getDrawable() != null);
		assertEquals(c.mm, text(view, R.id.bc_mm));
		assertEquals(TEL, text(view, R.id.exchange_bc_tel));
		// The org shown is the downloaded one, not the "Acme" passed in the intent.
		assertEquals("Acme; Sons", text(view, R.id.exchange_bc_org));

		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// The bitmap's ARGB pixels are decoded with the ZXing QR reader to get back the text the
		// screen encoded.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		// The QR text is format 2 filled from the intent's values, including its org "Acme",
		// followed by the card's cloud URI.
		assertEquals(String.format(QRGenerater.getContentFormat(2), "Ann", TEL, "Acme", "Boss",
				Contents.MingDang.buildDirectCloudUri(c.mm)), content);

		// without the account md the screen closes at once and goes cleanly
		CardViewActivity closed = Robolectric.buildActivity(CardViewActivity.class,
				CardViewActivity.createIntent(app, null, "Ann", c.mm, TEL, "Acme", "Boss")).setup().destroy().get();
		assertTrue(closed.isFinishing());
	}

	@Test
	public void downloadByNumberSavesTheCardToTheContactsAndRecordsTheExchangeWhenSignedIn() throws Exception {
		StubState.Account other = serverAccount(OTHER_TEL, "135790");
		StubState.Card dee = serverCard(other.md, OTHER_TEL, "999999", "Dee");
		// Gives Dee's card a photo, which must reach the contact as a Photo data row.
		CardRoutes.setPhoto(dee.mm, 0x3366CC);
		StubState.Card eve = serverCard(other.md, OTHER_TEL, "888888", "Eve");

		// no account: the card is only downloaded and saved
		KeyInputActivity keys = start(KeyInputActivity.class, new Intent(app, KeyInputActivity.class));
		type(keys, R.id.digits, dee.mm);
		keys.findViewById(R.id.get).performClick();
		waitUntil(() -> "Dee".equals(contactName(OTHER_TEL)));
		// In the Organization row, data1 holds the company and data4 the title.
		assertEquals("Acme; Sons", contactData(OTHER_TEL, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1"));
		assertEquals("Boss", contactData(OTHER_TEL, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data4"));
		assertEquals("dee@acme.example", contactData(OTHER_TEL, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1"));
		assertNotNull(contactData(OTHER_TEL, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "_id"));
		// With no account signed in, no exchange is recorded on the server.
		assertTrue(CardRoutes.exchanges().isEmpty());

		// signed in: the exchange is recorded for the account
		String md = signIn(TEL);
		keys = start(KeyInputActivity.class, new Intent(app, KeyInputActivity.class));
		type(keys, R.id.digits, eve.mm);
		keys.findViewById(R.id.get).performClick();
		waitUntil(() -> CardRoutes.exchanges().size() == 1);
		// The recorded exchange pairs the signed-in account's md with the downloaded card's
		// number.
		assertArrayEquals(new String[]{md, eve.mm}, CardRoutes.exchanges().get(0));
		// Eve is saved as a second contact with the same number, so the lookup finds two rows.
		waitUntil(() -> AddrBookUtils.getInstance().queryContactEntry(OTHER_TEL).getCount() == 2);
	}

	@Test
	public void aCardNumberThatIsNotValidIsRefusedBeforeAnyRequest() throws Exception {
		// A ten-digit number ends with no result and the download-failed message.
		Capture capture = download("1390000000");
		assertNull(capture.result);
		assertEquals(toast(R.string.msg_download_card_failed), capture.message);

		String md = signIn(TEL);
		int cards = server.state.cards.size();
		CardCreateActivity create = start(CardCreateActivity.class, CardCreateActivity.createNewCardIntent(app, md));
		type(create, R.id.name, "Ann");
		// A seven-digit phone is refused with the number tip, and the server's card count stays
		// the same.
		type(create, R.id.tel, "1390000");
		type(create, R.id.type, "work");
		create.findViewById(R.id.button_new_card).performClick();
		assertEquals(toast(R.string.app_module_bid_name_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(cards, server.state.cards.size());
	}

	@Test
	public void aFailedDownloadOrAnUnreadableVcardIsReportedAndLeavesNoFile() throws Exception {
		// No card on the server has this number.
		String unknown = OTHER_TEL + "999999";
		Capture capture = download(unknown);
		assertNull(capture.result);
		assertEquals(toast(R.string.msg_download_card_failed), capture.message);
		File preview = BJfileApp.getInstance().getCachedPreviewContactFile(unknown);
		// A failed download leaves no preview file behind.
		assertFalse(preview.exists());

		// a cached copy that is no vCard
		FileOutputStream out = new FileOutputStream(preview);
		out.write("<html>busy</html>".getBytes("UTF-8"));
		out.close();
		// This time the download finds the cached file, reports a vCard format error instead of a
		// failed download, and deletes the file.
		capture = download(unknown);
		assertNull(capture.result);
		assertEquals(toast(R.string.msg_bc_vcf_format_error), capture.message);
		assertFalse(preview.exists());
	}
}
