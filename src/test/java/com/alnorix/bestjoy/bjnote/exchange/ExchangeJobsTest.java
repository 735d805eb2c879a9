/*
 * Exercises the exchange screens under Robolectric against a fresh StubServer, which setUp seeds
 * with two cards, A and B; each card number is a phone number followed by a six-digit password.
 * Topics are made and joined either through the screens or directly by HTTP GETs on the
 * Contents.MingDang URLs, the way another phone would. The server's XML replies are then searched
 * for expected tags. Screens are built with Robolectric.buildActivity, driven by typing and
 * clicks, and checked through started intents, toasts, list adapters and rows counted in the
 * BjnoteContent provider. waitUntil and waitToast poll for results that arrive asynchronously.
 */
package com.alnorix.bestjoy.bjnote.exchange;

import static com.alnorix.bestjoy.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.utils.DateUtils;
import com.alnorix.bestjoy.bjnote.utils.PhoneClickableSpan;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.StubServer;
import com.alnorix.bestjoy.stub.StubState;

/**
 * The exchange jobs through their screens, against the stand-in server: join a topic, create one,
 * a card's topic history, a topic's cards, preview a card, look up a card by number.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeJobsTest {

	private static final String TEL_A = "13800000001", TEL_B = "13900000002";
	/**
	 * Each card number is its eleven-digit phone followed by six password digits, e.g. MM_A is
	 * 13800000001 + 111111.
	 */
	private static final String MM_A = TEL_A + "111111", MM_B = TEL_B + "222222";

	private StubServer server;
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() {
		server = StandIns.install();
		card(MM_A, TEL_A, "Ann Lee", "Acme", "Buyer");
		card(MM_B, TEL_B, "Bo Chen", "Blue Ltd", "Engineer");
	}

	private void card(String mm, String tel, String name, String org, String title) {
		StubState.Card card = new StubState.Card();
		card.mm = mm;
		card.tel = tel;
		card.name = name;
		card.org = org;
		card.title = title;
		// The password is what follows the eleven-digit phone: "111111" for MM_A.
		card.password = mm.substring(11);
		server.state.cards.put(mm, card);
	}

	private static String get(String url) throws Exception {
		try (InputStream is = new URL(url).openStream(); Scanner s = new Scanner(is, "UTF-8")) {
			// The \A delimiter makes the whole body one token, and an empty body gives an empty
			// string.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** A topic made on the server by card A, as another phone would; its id. */
	private String topic(String pwd, String valid) throws Exception {
		get(Contents.MingDang.buildCreateExchangeBC(MM_A, pwd, TEL_A, valid, "Fair", "202612201430", "Hall 3"));
		// The topic's id is read from the reply to card A joining its own topic.
		return join(MM_A, TEL_A, pwd);
	}

	private static String join(String mm, String tel, String pwd) throws Exception {
		// Every non-digit around the number is stripped, so a reply holding one number such as
		// <id>42</id> gives "42".
		return get(Contents.MingDang.buildJoinExchangeBC(mm, pwd, tel)).replaceAll("\\D*(-?\\d+)\\D*", "$1");
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void waitToast(int id) throws Exception {
		// Polls until the latest toast is that resource's text.
		waitUntil(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static ListAdapter data(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwraps a header-wrapped adapter so that counts and positions cover only data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static Calendar days(int n) {
		Calendar c = Calendar.getInstance();
		// Keeps the current time of day and moves the date by n days; a negative n goes back.
		c.add(Calendar.DAY_OF_MONTH, n);
		return c;
	}

	/** Picks a date in the dialog that a button opens, and confirms it. */
	private static void pickDate(Activity a, int button, Calendar c) {
		click(a, button);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the dialog's listener posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ExchangeBusinessCardActivity joinScreen(String mm, String tel, String name) {
		// The join screen is opened for the given card, with a fixed org and no last extra.
		return Robolectric.buildActivity(ExchangeBusinessCardActivity.class,
				ExchangeBusinessCardActivity.createIntent(RuntimeEnvironment.getApplication(), mm, name, tel, "Blue Ltd", null))
				.setup().get();
	}

	@Test
	public void joinAddsTheCardAndOpensTheTopicsCards() throws Exception {
		String id = topic("fair", "30");
		ExchangeBusinessCardActivity join = joinScreen(MM_B, TEL_B, "Bo Chen");
		assertEquals("Bo Chen", text(join.getWindow().getDecorView(), R.id.exchange_bc_name));
		type(join, R.id.exchange_bc_password, "fair");
		click(join, R.id.button_join);
		// Peeking leaves the intent in place, so the next line can still take it.
		waitUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
		Intent next = shadowOf(join).getNextStartedActivity();
		assertEquals(ExchangeBusinessCardTopicElementsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("topic_id"));
		// The server's card list for the topic now holds B's number.
		assertTrue(get(Contents.MingDang.buildExchangeBCList(id)).contains("<mm>" + MM_B + "</mm>"));
	}

	@Test
	public void joinRefusesShortPasswordsBadNumbersUnknownAndExpiredTopics() throws Exception {
		// This topic's second argument makes it already expired, as the out-of-date toast below
		// shows.
		topic("old", "20200101");
		ExchangeBusinessCardActivity join = joinScreen(MM_B, TEL_B, "Bo Chen");
		type(join, R.id.exchange_bc_password, "ab");
		click(join, R.id.button_join);
		// A two-character password is refused at once, without a request.
		assertEquals(str(R.string.msg_exchange_bc_password), ShadowToast.getTextOfLatestToast());
		type(join, R.id.exchange_bc_password, "nosuch");
		click(join, R.id.button_join);
		// No topic has this password, so the server refuses it.
		waitToast(R.string.msg_join_exchange_failed_invalidpwd);
		type(join, R.id.exchange_bc_password, "old");
		click(join, R.id.button_join);
		waitToast(R.string.msg_join_exchange_failed_outofdate);
		// None of the refusals started the topic's card screen.
		assertNull(shadowOf(join).getNextStartedActivity());

		ExchangeBusinessCardActivity landline = joinScreen(MM_B, "6543210", "Bo Chen");
		type(landline, R.id.exchange_bc_password, "old");
		click(landline, R.id.button_join);
		// A seven-digit landline is refused before any request.
		assertEquals(str(R.string.msg_exchange_bc_invalid_tel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createdTopicIsFoundByJoiningWithItsPassword() throws Exception {
		ExchangeBusinessCardActivity join = joinScreen(MM_A, TEL_A, "Ann Lee");
		type(join, R.id.exchange_bc_password, "party");
		click(join, R.id.button_create);
		// The create button passes the typed password on in the intent that opens the create
		// screen.
		Intent intent = shadowOf(join).getNextStartedActivity();
		ExchangeBusinessCardCreateActivity create = Robolectric.buildActivity(ExchangeBusinessCardCreateActivity.class, intent).setup().get();
		type(create, R.id.exchange_topic_subject, "Trade fair");
		type(create, R.id.exchange_topic_place, "Hall 3");
		// This option sets the end to 30 days from today, as the history check shows.
		click(create, R.id.radiobutton2);
		click(create, R.id.button_back);
		waitToast(R.string.msg_create_exchange_topic_success);
		assertTrue(create.isFinishing());
		String history = get(Contents.MingDang.buildJoinExchangeBCHistory(MM_A));
		assertTrue(history, history.contains("<activityname>Trade fair</activityname>")
				&& history.contains("<end>" + DateUtils.TOPIC_CREATE_DATE_FORMAT.format(days(30).getTime()) + "</end>"));

		// After creating, joining with the same password finds the new topic.
		click(join, R.id.button_join);
		waitUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
		assertNotNull(shadowOf(join).getNextStartedActivity().getStringExtra("topic_id"));
	}

	@Test
	public void createScreenRefusesDatesOutOfRangeAndSendsThePickedOnes() throws Exception {
		ExchangeBusinessCardCreateActivity create = Robolectric.buildActivity(ExchangeBusinessCardCreateActivity.class,
				ExchangeBusinessCardCreateActivity.createIntent(RuntimeEnvironment.getApplication(), MM_A, TEL_A, "pwd")).setup().get();
		Button validity = (Button) create.findViewById(R.id.button_set_date);
		// The validity button starts out showing today.
		String today = validity.getText().toString();
		pickDate(create, R.id.button_set_date, days(40));
		// A date 40 days out is refused with a toast and the button keeps its text; a date two
		// days back is refused the same way.
		assertEquals(str(R.string.msg_exchange_bc_invalidate_time), ShadowToast.getTextOfLatestToast());
		assertEquals(today, validity.getText().toString());
		pickDate(create, R.id.button_set_date, days(-2));
		assertEquals(today, validity.getText().toString());
		pickDate(create, R.id.button_set_date, days(20));
		// Twenty days out is accepted.
		assertTrue(validity.getText().toString().startsWith(DateUtils.TOPIC_DATE_TIME_FORMAT.format(days(20).getTime())));

		Button topicDate = (Button) create.findViewById(R.id.exchange_topic_date);
		pickDate(create, R.id.exchange_topic_date, days(-2));
		// A topic date in the past is replaced by today.
		assertEquals(DateUtils.TOPIC_DATE_TIME_FORMAT.format(days(0).getTime()), topicDate.getText().toString());
		pickDate(create, R.id.exchange_topic_date, days(3));
		assertEquals(DateUtils.TOPIC_DATE_TIME_FORMAT.format(days(3).getTime()), topicDate.getText().toString());
		click(create, R.id.exchange_topic_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("18:30", text(create.getWindow().getDecorView(), R.id.exchange_topic_time));

		// With this option the end sent is the validity picked above, 20 days from today.
		click(create, R.id.radiobutton4);
		click(create, R.id.button_back);
		waitToast(R.string.msg_create_exchange_topic_success);
		String history = get(Contents.MingDang.buildJoinExchangeBCHistory(MM_A));
		assertTrue(history, history.contains("<end>" + DateUtils.TOPIC_CREATE_DATE_FORMAT.format(days(20).getTime()) + "</end>"));
		// The activity time is the topic date in the create format followed by hour and minute,
		// "1830".
		assertTrue(history, history.contains("<activityTime>" + DateUtils.TOPIC_CREATE_DATE_FORMAT.format(days(3).getTime()) + "1830</activityTime>"));
	}

	@Test
	public void historyListsTheTopicsOfTheCardAndOpensOne() throws Exception {
		String id = topic("fair", "30");
		topic("other", "10");
		// A has two topics, but B joins only "fair", so B's history holds one.
		join(MM_B, TEL_B, "fair");
		ExchangeBusinessCardActivity join = joinScreen(MM_B, TEL_B, "Bo Chen");
		// Refresh opens the history screen, which is then built from the started intent.
		click(join, R.id.button_refresh);
		ExchangeBusinessCardTopicActivity history = Robolectric.buildActivity(ExchangeBusinessCardTopicActivity.class,
				shadowOf(join).getNextStartedActivity()).setup().get();
		ListView list = history.mListView;
		waitUntil(() -> data(list).getCount() == 1);
		View row = data(list).getView(0, null, list);
		assertEquals("Fair", text(row, R.id.subject));
		assertEquals("2026-12-20 14:30", text(row, R.id.time));
		assertEquals("Hall 3", text(row, R.id.place));
		assertEquals("fair", text(row, R.id.password));
		// The topic is also stored once in the provider under B's card number.
		assertEquals(1, count(BjnoteContent.ExchangeTopic.CONTENT_URI, "topic_query=?", MM_B));
		// The click position counts the list's own positions, which include the header views
		// data() unwraps.
		list.performItemClick(row, 1, 0);
		assertEquals(id, shadowOf(history).getNextStartedActivity().getStringExtra("topic_id"));
	}

	@Test
	public void topicCardsAreListedOnceAndOpen() throws Exception {
		String id = topic("fair", "30");
		// The topic now holds A, who joined to read the id, and B: two cards.
		join(MM_B, TEL_B, "fair");
		Intent intent = ExchangeBusinessCardTopicElementsActivity.createIntent(RuntimeEnvironment.getApplication(), id);
		ExchangeBusinessCardTopicElementsActivity cards = Robolectric.buildActivity(ExchangeBusinessCardTopicElementsActivity.class, intent).setup().get();
		ListView list = (ListView) cards.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		waitToast(R.string.msg_refreshing_for_receive);
		// Row 1 is B's card.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bo Chen", text(row, R.id.name));
		assertEquals("Blue Ltd", text(row, R.id.org));
		assertEquals("Engineer", text(row, R.id.title));
		list.performItemClick(row, 1, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The row's menu: item 1 opens the card view, item 0 saves the card to contacts.
		shadowOf(menu).clickOnItem(1);
		Intent view = shadowOf(cards).getNextStartedActivity();
		assertEquals(ExchangeBusinessCardViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(MM_B, view.getStringExtra("bid"));
		assertEquals("Bo Chen", view.getStringExtra("name"));
		// The other item saves the card into the phone's contacts.
		list.performItemClick(row, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Saving adds exactly one contact, B.
		waitUntil(() -> Arrays.asList("Bo Chen").equals(contactNames()));

		// Opened again, the same cards are nothing new.
		ExchangeBusinessCardTopicElementsActivity again = Robolectric.buildActivity(ExchangeBusinessCardTopicElementsActivity.class, intent).setup().get();
		waitToast(R.string.msg_nonew_for_receive);
		// Opening the screen again still lists two cards.
		waitUntil(() -> ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
		// The provider holds one row per card, not a second copy per fetch.
		assertEquals(2, count(BjnoteContent.ExchangeTopicList.CONTENT_URI, "topic_id=?", id));
	}

	@Test
	public void leavingTheTopicsCardsClosesItsListAndStopsTheFetch() throws Exception {
		String id = topic("fair", "30");
		Intent intent = ExchangeBusinessCardTopicElementsActivity.createIntent(RuntimeEnvironment.getApplication(), id);
		ActivityController<ExchangeBusinessCardTopicElementsActivity> shown = Robolectric.buildActivity(ExchangeBusinessCardTopicElementsActivity.class, intent).setup();
		ListView list = (ListView) shown.get().findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		waitToast(R.string.msg_refreshing_for_receive);
		shown.pause().stop().destroy();
		// Destroying the screen closes its list's cursor, so the adapter holds none.
		assertNull(((CursorAdapter) list.getAdapter()).getCursor());
		// left while the fetch waits its turn: it is cancelled
		CountDownLatch hold = new CountDownLatch(1);
		// Fills the serial executor with a task blocked on hold, so a fetch queued on the same
		// executor cannot start until the screen is gone.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		Robolectric.buildActivity(ExchangeBusinessCardTopicElementsActivity.class, intent).setup().pause().stop().destroy();
		hold.countDown();
		// Once released, the queued fetch finds its screen destroyed and reports the cancel.
		waitToast(R.string.msg_cancel_for_receive);
	}

	@Test
	public void screensStartedWithoutACardNumberCloseWithoutACrash() {
		for (Class<? extends Activity> c : Arrays.asList(ExchangeBusinessCardActivity.class,
				ExchangeBusinessCardViewActivity.class, ExchangeBusinessCardTopicElementsActivity.class)) {
			// Each screen, started with no extras, finishes in create and can be destroyed without
			// a crash.
			assertTrue(Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).create().destroy().get().isFinishing());
		}
	}

	@Test
	public void previewShowsTheCardAndSavesItToTheContacts() throws Exception {
		ExchangeBusinessCardViewActivity view = Robolectric.buildActivity(ExchangeBusinessCardViewActivity.class,
				ExchangeBusinessCardViewActivity.createIntent(RuntimeEnvironment.getApplication(), MM_B, "Bo", TEL_B, null, null, true))
				.setup().get();
		View page = view.getWindow().getDecorView();
		// The preview fetches the card, so the name shown is the downloaded "Bo Chen", not the
		// intent's "Bo".
		waitToast(R.string.msg_update_card_success);
		assertEquals("Bo Chen", text(page, R.id.exchange_bc_name));
		assertEquals("Blue Ltd", text(page, R.id.exchange_bc_org));
		click(view, R.id.button_back);
		// The back button saves the shown card to contacts right away, with no wait needed.
		assertEquals(Arrays.asList("Bo Chen"), contactNames());

		TextView tel = (TextView) view.findViewById(R.id.exchange_bc_tel);
		((Spanned) tel.getText()).getSpans(0, tel.length(), PhoneClickableSpan.class)[0].onClick(tel);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent dial = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + TEL_B, dial.getDataString());
	}

	@Test
	public void lookUpByNumberSavesTheCardAsMine() throws Exception {
		BusinessCardActivity look = Robolectric.buildActivity(BusinessCardActivity.class,
				BusinessCardActivity.createIntent(RuntimeEnvironment.getApplication(), null, null, null, null, null)).setup().get();
		type(look, R.id.bc_mm, "12345");
		click(look, R.id.button_create_bc);
		// A five-digit number is refused at once with the tip.
		assertEquals(str(R.string.app_module_bid_name_tip), ShadowToast.getTextOfLatestToast());
		type(look, R.id.bc_mm, MM_B);
		click(look, R.id.button_create_bc);
		// A found card appears in the view layout.
		waitUntil(() -> look.findViewById(R.id.bc_view_layout).getVisibility() == View.VISIBLE);
		assertEquals("Bo Chen", text(look.getWindow().getDecorView(), R.id.exchange_bc_name));
		type(look, R.id.bc_type, "Work");
		click(look, R.id.button_save);
		waitToast(R.string.msg_bc_save_successful);
		// After saving, the screen returns to its lookup layout.
		assertEquals(View.VISIBLE, look.findViewById(R.id.bc_create_layout).getVisibility());
		// The saved row holds the number, the typed type and the downloaded name.
		assertEquals(1, count(BjnoteContent.MyCard.CONTENT_URI, "bid=? and type=? and name=?", MM_B, "Work", "Bo Chen"));
		click(look, R.id.button_create_bc);
		// Looking up a number already saved is refused.
		waitToast(R.string.msg_bc_exsited_nocreate);
	}

	@Test
	public void quickApplyChecksTheFieldsAndFillsTheNewNumber() throws Exception {
		BusinessCardActivity look = Robolectric.buildActivity(BusinessCardActivity.class,
				BusinessCardActivity.createIntent(RuntimeEnvironment.getApplication(), null, null, null, null, null)).setup().get();
		click(look, R.id.button_qucik_create);
		assertEquals(View.VISIBLE, look.findViewById(R.id.bc_apply_layout).getVisibility());
		type(look, R.id.bc_apply_name, "Cai Wu");
		type(look, R.id.bc_apply_tel, "13700000003");
		type(look, R.id.bc_apply_title, "Owner");
		type(look, R.id.bc_apply_password, "123456");
		click(look, R.id.button_bc_apply);
		// The password "123456" is refused as reserved, and the five-digit "12345" gets the
		// empty-password message.
		assertEquals(str(R.string.msg_card_password_reserved), ShadowToast.getTextOfLatestToast());
		type(look, R.id.bc_apply_password, "12345");
		click(look, R.id.button_bc_apply);
		assertEquals(str(R.string.card_apply_password_empty_msg), ShadowToast.getTextOfLatestToast());
		type(look, R.id.bc_apply_password, "654321");
		click(look, R.id.button_bc_apply);
		waitUntil(() -> look.findViewById(R.id.bc_create_layout).getVisibility() == View.VISIBLE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_success_register, "654321"),
				ShadowToast.getTextOfLatestToast());
		// The new card number is the phone followed by the password: 13700000003 + 654321.
		assertEquals("13700000003654321", ((EditText) look.findViewById(R.id.bc_mm)).getText().toString());
		assertEquals("Cai Wu", server.state.cards.get("13700000003654321").name);
		click(look, R.id.button_qucik_create);
		type(look, R.id.bc_apply_password, "654321");
		type(look, R.id.bc_apply_title, "Owner");
		click(look, R.id.button_bc_apply);
		// The same phone and password again is refused by the server as a duplicate.
		waitToast(R.string.msg_duplicated_register);
	}

	@Test
	public void aTopicListWithACountThatIsNoNumberAndEmptyFieldsIsRead() throws Exception {
		PageInfo page = new PageInfo();
		List<ExchangeTopicInfo> list = ExchangeTopicInfo.parseList(xml("<vcfs><vcfcount>abc</vcfcount>"
				+ "<vcf><id>7</id><address/></vcf><vcf><id>8</id></vcf></vcfs>"), page);
		// A count that is no number is read as 0.
		assertEquals(0, page.mTotalCount);
		// An empty address element gives an empty place, and both entries are still read: "7||8".
		assertEquals("7||8", list.get(0).mTopicId + "|" + list.get(0).mTopicWhere + "|" + list.get(1).mTopicId);
	}
}
