/*
 * Drives the send and receive screens end to end. The StubServer from StandIns holds cards by
 * their mm key, SmsRoutes records which cards each phone number has received, and phone contacts
 * are written through the ContactsContract provider. Sending goes from the recipient editor's
 * chips through a confirmation dialog to the server route and, with checkbox3 ticked, to a
 * multipart SMS seen by ShadowSmsManager. Receiving loads a number's cards into the
 * ReceivedContact table filtered by that number, and the list screen shows those rows. Work off
 * the main thread is awaited with waitUntil, and posted work by idling the main looper.
 */
package com.alnorix.bestjoy.bjnote.sms;

import static com.alnorix.bestjoy.TestUtil.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.Contents;
import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.exchange.ExchangeBusinessCardViewActivity;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.sms.ui.ContactsListActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.ReceiveContactActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.SendContactActivity;
import com.alnorix.bestjoy.bjnote.sms.ui.ShrinkableLayout;
import com.alnorix.bestjoy.stub.SmsRoutes;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.StubServer;
import com.alnorix.bestjoy.stub.StubState;

/**
 * Sending my card to phone numbers and the cards received for my number, through the screens
 * against the stand-in server and the stand-in phone contacts. Contacts are kept by number for
 * the life of the process, so each test uses numbers of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

	private static final String MY_TEL = "13800000001";
	/**
	 * MY_MM is MY_TEL followed by six more digits; card() takes a card's tel from the first 11
	 * characters, so "13800000001654321" gives back MY_TEL.
	 */
	private static final String MY_MM = "13800000001654321";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ContentResolver cr;

	@Before
	public void setUp() {
		server = StandIns.install();
		cr = app.getContentResolver();
		// Every test starts with my own card on the server, which the send screen's cloud link and
		// the server route refer to.
		card(MY_MM, "Zhang San", "Acme", "Boss");
	}

	private void card(String mm, String name, String org, String title) {
		StubState.Card c = new StubState.Card();
		c.mm = mm;
		c.name = name;
		c.org = org;
		c.title = title;
		c.tel = mm.substring(0, 11);
		server.state.cards.put(mm, c);
	}

	/** A contact in the phone with one number of the given type; its raw contact id. */
	private long phoneContact(String name, String number, int type) {
		// Inserting an empty raw contact yields the id that both data rows hang on: first a
		// structured name, then one phone number of the given type. The id is returned so a caller
		// can add more numbers to the same contact.
		long rawId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, rawId);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, rawId);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, type);
		cr.insert(Data.CONTENT_URI, v);
		return rawId;
	}

	private SendContactActivity sendScreen(String org, String email, String address) {
		// Name, tel and mm are always mine; org, email and address vary per test, with null passed
		// for email or address when there is none.
		Intent i = SendContactActivity.createIntent(app, org, "Zhang San", MY_TEL, MY_MM, email, address);
		return Robolectric.buildActivity(SendContactActivity.class, i).setup().get();
	}

	private static ShrinkableLayout chips(Activity a) {
		return (ShrinkableLayout) a.findViewById(R.id.contacts_container);
	}

	private static String chip(Activity a, int i) {
		return ((TextView) chips(a).getChildAt(i)).getText().toString();
	}

	private static void typeRecipients(Activity a, String text) {
		((EditText) a.findViewById(R.id.recipients_editor)).setText(text);
	}

	private String text(int resId, Object... args) {
		return app.getString(resId, args);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of the latest dialog; its listener runs from the main looper. */
	private static void tap(int which) {
		// Idling drains the main looper, so whatever the button's listener posts has run before
		// the caller asserts.
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	private void waitForToast(final String text) throws Exception {
		// The toast can follow work done off the main thread, so the latest toast's text is polled
		// until it matches rather than read once.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Taps a row of a list, laid out as on a phone screen. */
	private static void click(ListView list, int position) {
		// A ListView creates its row views only once measured and laid out, hence the 480 by 800
		// frame. getChildAt counts only visible rows, hence the position minus the first visible
		// one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		int first = list.getFirstVisiblePosition();
		list.performItemClick(list.getChildAt(position - first), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void sendMyCardToSuggestedAndPickedRecipients() throws Exception {
		phoneContact("Li Si", "139-0000-1002", Phone.TYPE_MOBILE);
		phoneContact("Sun Ba", "(150) 0000 1003", Phone.TYPE_WORK_MOBILE);
		phoneContact("Sun Home", "01000001004", Phone.TYPE_HOME);
		SendContactActivity a = sendScreen("Acme", null, "1 Main Road");
		EditText content = (EditText) a.findViewById(R.id.content);
		String cloud = text(R.string.option_send_include_cloudurl_format, Contents.MingDang.buildDirectCloudUri(MY_MM));
		// The text box starts as the share text built from org, name and tel, followed by the
		// cloud link for MY_MM.
		assertEquals(text(R.string.mycard_share, "Acme", "Zhang San", MY_TEL) + cloud, content.getText().toString());
		// With email null, checkbox2 is expected to be invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.checkbox2).getVisibility());
		((CheckBox) a.findViewById(R.id.checkbox1)).setChecked(true);
		// Ticking checkbox1 puts the address between the share text and the cloud link; this is
		// the text the recipients must get.
		String body = text(R.string.mycard_share, "Acme", "Zhang San", MY_TEL)
				+ text(R.string.option_send_include_addr_format, "1 Main Road") + cloud;
		assertEquals(body, content.getText().toString());

		// typing part of a name offers the contact's mobile numbers
		final AutoCompleteTextView editor = (AutoCompleteTextView) a.findViewById(R.id.recipients_editor);
		editor.append("Sun");
		// Suggestions are filtered off the main thread, so the adapter is polled. Only one match
		// is expected, since Sun Home's number is of the home type.
		waitUntil(() -> editor.getAdapter().getCount() == 1);
		editor.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting the first suggestion and completing turns it into a chip that shows the
		// contact's name rather than the number.
		editor.setListSelection(0);
		editor.performCompletion();
		assertEquals(1, chips(a).getChildCount());
		assertEquals("Sun Ba", chip(a, 0));

		a.findViewById(R.id.add_recipient).performClick();
		// The add button opens the picker for a result. The picker is built from that same intent,
		// and its result is handed back by hand as the system would.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ContactsListActivity.class.getName(), pick.intent.getComponent().getClassName());
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, pick.intent).setup().get();
		// Row 0 is expected to be Li Si's number, which becomes the second chip.
		click((ListView) list.findViewById(R.id.contact_list), 0);
		list.findViewById(R.id.comfirm_button).performClick();
		assertTrue(list.isFinishing());
		shadowOf(a).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(2, chips(a).getChildCount());
		assertEquals("Li Si", chip(a, 1));
		assertEquals(text(R.string.multiple_recipients, 2), ((TextView) a.findViewById(R.id.recipient_count)).getText().toString());

		((CheckBox) a.findViewById(R.id.checkbox3)).setChecked(true);
		// the text message carries what the user made of the text box
		content.append(" See you!");
		// Send first asks for confirmation, and only the positive button starts the job.
		a.findViewById(R.id.send).performClick();
		assertEquals(text(R.string.msg_send_confirm), String.valueOf(shadowOf(dialog()).getMessage()));
		tap(DialogInterface.BUTTON_POSITIVE);
		waitForToast(text(R.string.success_send_contact));

		// Both numbers reach the server route with their punctuation stripped: "(150) 0000 1003"
		// becomes 15000001003 and "139-0000-1002" becomes 13900001002.
		assertEquals(Collections.singletonList(MY_MM), SmsRoutes.receivedBy("15000001003"));
		assertEquals(Collections.singletonList(MY_MM), SmsRoutes.receivedBy("13900001002"));
		// The last SMS went to the second chip, and its parts joined back give the whole text box,
		// including the appended words.
		ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
		assertEquals("13900001002", sent.getDestinationAddress());
		assertEquals(body + " See you!", String.join("", sent.getParts()));
		// the screen offers to leave
		assertEquals(text(R.string.msg_send_confirm_exit), String.valueOf(shadowOf(dialog()).getMessage()));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void typedRecipientsBecomeButtonsAndAreChecked() throws Exception {
		phoneContact("Wang Wu", "13700002001", Phone.TYPE_MOBILE);
		SendContactActivity a = sendScreen("", null, null);
		// without an org the text names the sender and his number
		assertTrue(((EditText) a.findViewById(R.id.content)).getText().toString()
				.startsWith(text(R.string.mycard_share_no_org, "Zhang San", MY_TEL)));

		// A comma ends a recipient. The number matches Wang Wu once the brackets and dash are
		// dropped, so the chip shows the name.
		typeRecipients(a, "(137)0000-2001,");
		assertEquals("Wang Wu", chip(a, 0));
		// A full-width semicolon also ends a recipient. The same number again adds no chip, and a
		// toast names the duplicated contact.
		typeRecipients(a, "13700002001；");
		assertEquals(1, chips(a).getChildCount());
		assertEquals(text(R.string.has_reduplicated_recipient, "Wang Wu"), ShadowToast.getTextOfLatestToast());
		// A space ends "abc" as well. It is not a number, yet it still becomes a chip, and a toast
		// marks it invalid.
		typeRecipients(a, "abc ");
		assertEquals(2, chips(a).getChildCount());
		assertEquals(text(R.string.has_invalid_recipient, "abc"), ShadowToast.getTextOfLatestToast());

		// a valid and an invalid recipient: the user may send anyway
		a.findViewById(R.id.send).performClick();
		// With one valid and one invalid chip, the dialog is titled after the invalid one. The
		// negative button is taken, so nothing is sent and both chips stay for the delete steps.
		assertEquals(text(R.string.has_invalid_recipient, "abc"), title(dialog()));
		tap(DialogInterface.BUTTON_NEGATIVE);

		// delete in the empty editor drops the last button
		EditText editor = (EditText) a.findViewById(R.id.recipients_editor);
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// The first delete removed abc. The second one below removes Wang Wu and leaves the layout
		// empty.
		assertEquals(1, chips(a).getChildCount());
		assertEquals("Wang Wu", chip(a, 0));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

		// only invalid recipients can't be sent to; text left in the editor counts as one
		typeRecipients(a, "xyz");
		// The single chip counted is the one made from xyz at send time. With no valid chip left,
		// the dialog's title refuses to send.
		a.findViewById(R.id.send).performClick();
		assertEquals(1, chips(a).getChildCount());
		assertEquals(text(R.string.cannot_send_message), title(dialog()));
	}

	@Test
	public void chipsWrapAtTheOfferedWidthAndATapRemovesOne() throws Exception {
		// measured for the first time, inside a parent not measured yet
		android.widget.ScrollView parent = new android.widget.ScrollView(app);
		// The layout is measured inside a ScrollView with an exact width of 480 and no height
		// limit. It takes the full width, and its height equals one chip's, so both short number
		// chips share one line.
		ShrinkableLayout layout = new ShrinkableLayout(app);
		parent.addView(layout);
		layout.appendContactToRecipientButton("15000005001");
		layout.appendContactToRecipientButton("15000005002");
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(480, layout.getMeasuredWidth());
		assertEquals(layout.getChildAt(0).getMeasuredHeight(), layout.getMeasuredHeight());

		// a tap on the middle of a wide chip removes it, though the finger moves a little
		phoneContact("Margaret Anne Wilhelmina Fitzgerald", "15000005003", Phone.TYPE_MOBILE);
		// The long name makes the first chip wide. The second number has no contact, so its chip
		// shows the number itself.
		SendContactActivity a = sendScreen("Acme", null, null);
		typeRecipients(a, "15000005003,");
		typeRecipients(a, "15000005004,");
		// Idling lets the chips be laid out, so getWidth and getHeight are non-zero before the
		// touch is placed at the chip's middle.
		shadowOf(Looper.getMainLooper()).idle();
		View chip = chips(a).getChildAt(0);
		float x = chip.getWidth() / 2f, y = chip.getHeight() / 2f;
		// Between down and up the finger moves 2 px across and 1 px down. The chip still takes
		// this as a tap and removes itself, leaving the second chip at index 0.
		chip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		chip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 2, y + 1, 0));
		chip.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 2, y + 1, 0));
		assertEquals(1, chips(a).getChildCount());
		assertEquals("15000005004", chip(a, 0));
	}

	@Test
	public void noRecipientOrNoTextIsRefused() throws Exception {
		SendContactActivity a = sendScreen("Acme", null, null);
		View send = a.findViewById(R.id.send);
		// With no recipient the send button is disabled, but performClick runs its listener
		// anyway. The screen's own check then shows the reason toast and opens no dialog.
		assertFalse(send.isEnabled());
		send.performClick();
		assertEquals(text(R.string.cannot_send_message_reason), ShadowToast.getTextOfLatestToast());
		assertNull(dialog());

		typeRecipients(a, "15000003001,");
		assertTrue(send.isEnabled());
		((EditText) a.findViewById(R.id.content)).setText("  ");
		// The toast is reset so the null check below proves that text of only two spaces is
		// refused silently, with no toast and no dialog.
		ShadowToast.reset();
		send.performClick();
		assertNull(dialog());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCardTheServerDoesNotKnowIsNotTexted() throws Exception {
		// With no cards on the server, not even my own, the send job fails. The last SMS is
		// cleared first so that the null check sees only this send.
		server.state.cards.clear();
		sms().clearLastSentMultipartTextMessageParams();
		SendContactActivity a = sendScreen("Acme", null, null);
		typeRecipients(a, "15000004001,");
		((CheckBox) a.findViewById(R.id.checkbox3)).setChecked(true);
		a.findViewById(R.id.send).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		waitForToast(text(R.string.error_send_contact));
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertTrue(SmsRoutes.receivedBy("15000004001").isEmpty());
	}

	@Test
	public void pickerTogglesAndSearches() throws Exception {
		phoneContact("Amy", "13600005001", Phone.TYPE_MOBILE);
		phoneContact("Bob", "13600005002", Phone.TYPE_WORK_MOBILE);
		phoneContact("Cid", "02100005003", Phone.TYPE_HOME);
		ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.contact_list);
		// only mobile numbers are offered
		assertEquals(2, list.getCount());
		// Each tap toggles a row, and the title counts the picks: 1, then 0 again. Then row 1,
		// Bob, is picked and left picked.
		click(list, 0);
		assertEquals(text(R.string.contact_list_select_count, 1), a.getTitle().toString());
		click(list, 0);
		assertEquals(text(R.string.contact_list_select_count, 0), a.getTitle().toString());
		click(list, 1);

		((EditText) a.findViewById(R.id.contact_search_editbox)).setText("Amy");
		// The search narrows the list to Amy, whose row shows unchecked. Bob's pick survives the
		// filter and is returned together with hers.
		assertEquals(1, list.getCount());
		assertFalse(list.isItemChecked(0));
		click(list, 0);
		a.findViewById(R.id.comfirm_button).performClick();
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The numbers are sorted before comparing, so the test does not rely on the order the
		// picker returns them in.
		assertEquals(Arrays.asList("13600005001", "13600005002"), sorted(result.getStringArrayListExtra("numbers")));
	}

	@Test
	public void pickerKeepsEachNumberOfAContactAndClosesOldSearches() throws Exception {
		// Dan's raw contact id lets a second, work-mobile number be added to the same contact,
		// giving two picker rows for one person.
		long raw = phoneContact("Dan", "13600006001", Phone.TYPE_MOBILE);
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, "13600006002");
		v.put(Phone.TYPE, Phone.TYPE_WORK_MOBILE);
		cr.insert(Data.CONTENT_URI, v);
		ContactsListActivity a = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.contact_list);
		EditText search = (EditText) a.findViewById(R.id.contact_search_editbox);
		// each keystroke searches anew, and the result it replaces is closed
		search.setText("D");
		// The cursor behind the list for "D" is kept so it can be checked after the next keystroke
		// replaces it.
		Cursor first = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
		search.setText("Da");
		assertTrue(first.isClosed());
		assertEquals(2, list.getCount());
		// both numbers of one contact are picked, and unpicking one keeps the other
		click(list, 0);
		click(list, 1);
		assertEquals(text(R.string.contact_list_select_count, 2), a.getTitle().toString());
		click(list, 0);
		a.findViewById(R.id.comfirm_button).performClick();
		String kept = ((Cursor) list.getItemAtPosition(1)).getString(3);
		assertEquals(Collections.singletonList(kept), shadowOf(a).getResultIntent().getStringArrayListExtra("numbers"));
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	private static java.util.List<String> sorted(java.util.List<String> l) {
		Collections.sort(l);
		return l;
	}

	/** A card as the received screen keeps it for MY_TEL. */
	private void receivedRow(String mm, String name, String org, int deleted) {
		// bid holds the card's mm and filter ties the row to MY_TEL. deleted 1 marks a card
		// removed on the phone whose delete must still be sent to the server.
		ContentValues v = new ContentValues();
		v.put("bid", mm);
		v.put("name", name);
		v.put("org", org);
		v.put("filter", MY_TEL);
		v.put("deleted", deleted);
		cr.insert(BjnoteContent.ReceivedContact.CONTENT_URI, v);
	}

	private String rows() {
		StringBuilder sb = new StringBuilder();
		// Reads only MY_TEL's rows, ordered by bid, as lines of "bid name org title deleted". A
		// missing title prints as null, as in "Li Si Old Org null 0".
		Cursor c = cr.query(BjnoteContent.ReceivedContact.CONTENT_URI, new String[] { "bid", "name", "org", "title", "deleted" },
				"filter=?", new String[] { MY_TEL }, "bid");
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ')
					.append(c.getString(3)).append(' ').append(c.getInt(4)).append('\n');
		}
		c.close();
		return sb.toString();
	}

	private ReceiveContactActivity receiveScreen() {
		return Robolectric.buildActivity(ReceiveContactActivity.class,
				ReceiveContactActivity.createIntent(app, MY_TEL, MY_MM)).setup().get();
	}

	@Test
	public void receivedListHasNewKnownAndDeletedCards() throws Exception {
		// By their leading digits the keys sort as deleted (136), known (137), new (139), which
		// fixes the order of the lines from rows().
		String newMm = "13900006001111111", knownMm = "13700006002222222", deletedMm = "13600006003333333";
		card(newMm, "Li Si", "Beta", "CTO");
		card(knownMm, "Wang Wu", "Gamma", "CEO");
		card(deletedMm, "Zhao Liu", "Delta", "CFO");
		for (String mm : new String[] { newMm, knownMm, deletedMm }) {
			SmsRoutes.send(MY_TEL, mm);
		}
		receivedRow(knownMm, "Wang Wu", "Old Org", 0);
		// deleted on the phone while the server could not be reached: the delete is sent again
		receivedRow(deletedMm, "Zhao Liu", "Delta", 1);

		ReceiveContactActivity a = receiveScreen();
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		// The list is polled until it holds the two live cards and the refreshing lock is gone, so
		// the whole refresh has finished.
		waitUntil(() -> list.getCount() == 2 && a.findViewById(R.id.refreshingLock).getVisibility() == View.GONE);
		// The known row now carries the server's org and title instead of Old Org, the new card
		// has a row, and the deleted card's row is gone. On the server only the new and known
		// cards remain for MY_TEL, so the repeated delete took effect.
		assertEquals(knownMm + " Wang Wu Gamma CEO 0\n" + newMm + " Li Si Beta CTO 0\n", rows());
		assertEquals(Arrays.asList(newMm, knownMm), SmsRoutes.receivedBy(MY_TEL));

		// a card sent later comes with the next refresh
		String laterMm = "13500006004444444";
		card(laterMm, "Qian Qi", "Epsilon", "CIO");
		SmsRoutes.send(MY_TEL, laterMm);
		a.findViewById(R.id.button_refresh).performClick();
		// The refresh button fetches again, and the later card makes a third row.
		waitUntil(() -> list.getCount() == 3);
	}

	@Test
	public void aCardSentToTwoOfMyNumbersIsListedForEach() throws Exception {
		String mm = "13900008001111111", otherTel = "13800000009";
		card(mm, "Li Si", "Beta", "CTO");
		SmsRoutes.send(MY_TEL, mm);
		SmsRoutes.send(otherTel, mm);
		receivedRow(mm, "Li Si", "Old Org", 0);
		// The screen opens for otherTel with no mm and lists the card for that number. rows()
		// still shows MY_TEL's row as it was, with Old Org and no title, because only otherTel was
		// refreshed.
		ReceiveContactActivity a = Robolectric.buildActivity(ReceiveContactActivity.class,
				ReceiveContactActivity.createIntent(app, otherTel, null)).setup().get();
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		waitUntil(() -> list.getCount() == 1);
		assertEquals(mm + " Li Si Old Org null 0\n", rows());
	}

	@Test
	public void aReceivedCardIsViewedSavedOrDeleted() throws Exception {
		String savedMm = "13900007001111111", deletedMm = "13700007002222222";
		card(savedMm, "Li Si", "Beta", "CTO");
		card(deletedMm, "Wang Wu", "Gamma", "CEO");
		SmsRoutes.send(MY_TEL, savedMm);
		SmsRoutes.send(MY_TEL, deletedMm);
		ReceiveContactActivity a = receiveScreen();
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		waitUntil(() -> list.getCount() == 2);
		// The test does not fix the list order, so the saved card's position is found by its bid.
		int saved = savedMm.equals(rowMm(list, 0)) ? 0 : 1;

		click(list, saved);
		// The row dialog's items are taken by index: 0 opens the card view with the mm in its
		// extras, 1 saves the card to contacts, and 2 deletes it.
		shadowOf(dialog()).clickOnItem(0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ExchangeBusinessCardViewActivity.class.getName(), view.getComponent().getClassName());
		assertTrue(view.getExtras().toString().contains(savedMm));

		// saved to the phone's contacts, the card leaves the list
		click(list, saved);
		shadowOf(dialog()).clickOnItem(1);
		waitUntil(() -> list.getCount() == 1);
		// The saved contact is looked up by the card's tel, the first 11 digits of its mm, and
		// must carry the card's name.
		Cursor c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, "13900007001"),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Li Si", c.getString(0));
		c.close();

		click(list, 0);
		shadowOf(dialog()).clickOnItem(2);
		// A delete removes the card from the list and from the server route for MY_TEL. The empty
		// rows() then shows it has left the local table as well.
		waitUntil(() -> list.getCount() == 0 && !SmsRoutes.receivedBy(MY_TEL).contains(deletedMm));
		assertEquals("", rows());
	}

	private static String rowMm(ListView list, int position) {
		Cursor c = (Cursor) list.getItemAtPosition(position);
		// The bid column is found by name in the cursor behind the row.
		return c.getString(c.getColumnIndexOrThrow("bid"));
	}
}
