/*
 * Drives the circle screens through Robolectric and checks their views, the intents they start,
 * the rows they store in the provider and the messages CircleRoutes records. Each test starts an
 * activity from an intent built by the activity's own factory method. It then waits with waitUntil
 * for background loads to finish before asserting anything. setUp registers BO as the account
 * before every test, so screens that post or pick out the current user act as BO. The helpers
 * list, rows, row and tap reach into pull-to-refresh lists the way a user would, loaded tells when
 * a thumbnail's load has ended, and viewed and column read data back through the ContentResolver.
 */
package com.alnorix.bestjoy.bjnote.exchange.circleme;

import static com.alnorix.bestjoy.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnorix.bestjoy.bjnote.R;
import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.bjnote.provider.BjnoteContent;
import com.alnorix.bestjoy.bjnote.service.PhotoManagerUtils.TaskType;
import com.alnorix.bestjoy.bjnote.utils.NotifyRegistrant;
import com.alnorix.bestjoy.stub.CircleRoutes;
import com.alnorix.bestjoy.stub.StandIns;

/**
 * The circle jobs through their screens, against the stand-in server and its seed
 * (stubs/seed/circles.xml): Bo Chen is signed in; his number is in two circles.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {

	/**
	 * Account ids and numbers that must match the seed the screens load; the *_MM values go into
	 * the member screens' intents next to the ids.
	 */
	private static final String BO = "20100755102", BO_TEL = "13900000002";
	private static final String ANN = "20100755101", ANN_MM = "13800000001111111";
	private static final String CAI = "20100755103", CAI_MM = "13700000003333333";

	/**
	 * The Robolectric application's resolver, so column and viewed read the same provider the
	 * screens wrote to.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() {
		// Runs once per test, before the account is added, because Robolectric gives each test a
		// fresh application.
		StandIns.install();
		BjnoteAccountsManager am = BjnoteAccountsManager.getInstance();
		ContentValues a = new ContentValues();
		a.put("tel", BO_TEL);
		a.put("password", "222222");
		a.put("isDefault", 1);
		// The account is added under BO with isDefault set to 1, and updateAccountLocked runs only
		// after the add; the class comment's signed-in user is this account.
		am.addAccountLocked(BO, a);
		am.updateAccountLocked();
	}

	/**
	 * Formats a resource through the app's own resources, so asserts compare against the exact
	 * text the screen renders.
	 */
	private static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The list or grid of a pull-to-refresh screen. */
	private static AbsListView list(Activity a, int id) {
		// The id names the PullToRefreshBase wrapper, not the list; getRefreshableView unwraps it,
		// and the AbsListView cast covers both the ListView and the GridView screens.
		return (AbsListView) ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) a.findViewById(id)).getRefreshableView();
	}

	/** The adapter's rows, without the list's header and footer. */
	private static int rows(AbsListView list) {
		ListAdapter adapter = list.getAdapter();
		// A missing adapter counts as zero rows, so a waitUntil on rows can poll before the screen
		// has set one. A ListView with one header, no footer and an adapter count of 3 gives 2. A
		// grid has no header or footer counts, so its adapter count is returned as is.
		return adapter == null ? 0 : list instanceof ListView
				? adapter.getCount() - ((ListView) list).getHeaderViewsCount() - ((ListView) list).getFooterViewsCount()
				: adapter.getCount();
	}

	/** Row i's view, scrolled to and laid out by the list. */
	private static View row(AbsListView list, int i) throws Exception {
		// Row index plus header count gives the adapter position; row 0 under one header is
		// position 1.
		int pos = i + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		list.setSelection(pos);
		// Children exist only for visible positions, so the wait lasts until layout has made a
		// child for pos after the scroll.
		waitUntil(() -> list.getChildCount() > pos - list.getFirstVisiblePosition());
		// Children are indexed from the first visible position: pos 9 with position 6 first
		// visible is child 3.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Taps row i as the user would; the row's view. */
	private static View tap(AbsListView list, int i) throws Exception {
		View row = row(list, i);
		// The position is read back from the view, so the click carries the position the list maps
		// the child to, headers included, and the item id the adapter gives for it.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		return row;
	}

	private static boolean loaded(View image) {
		// A thumbnail counts as loaded only when it shows a BitmapDrawable and no avatar task is
		// attached to it any more. A placeholder of another drawable type, or a task still
		// running, gives false.
		return ((ImageView) image).getDrawable() instanceof BitmapDrawable
				&& com.alnorix.bestjoy.bjnote.service.PhotoManagerUtilsV2.getAvatorAsyncTask((ImageView) image) == null;
	}

	/** The image an outside viewer reads through the provider, for an ACTION_VIEW intent. */
	private Bitmap viewed(Intent view) throws Exception {
		// Checks that the intent is one an image viewer would accept before its URI is read.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());
		// read as a viewer would; the descriptor is left open (closing it needs java.io opened to Robolectric)
		ParcelFileDescriptor pfd = cr.openFileDescriptor(view.getData(), "r");
		// Decodes straight from the descriptor the provider opened for the intent's URI, so the
		// size the tests assert is that of what the provider serves.
		return BitmapFactory.decodeStream(new FileInputStream(pfd.getFileDescriptor()));
	}

	/**
	 * Joins one column of every matching row, ordered by _id, with each value followed by ';'.
	 * Rows "x" and "y" give "x;y;", and no rows give "". The try block closes the cursor.
	 */
	private String column(Uri uri, String column, String selection, String... args) {
		StringBuilder s = new StringBuilder();
		try (Cursor c = cr.query(uri, new String[] {column}, selection, args, "_id")) {
			while (c.moveToNext()) {
				s.append(c.getString(0)).append(';');
			}
		}
		return s.toString();
	}

	@Test
	public void circleListShowsTheCirclesOfTheNumberAndOpensOne() throws Exception {
		CircleMeMainActivity a = start(CircleMeMainActivity.class, CircleMeMainActivity.createIntent(a(), BO_TEL));
		AbsListView list = list(a, R.id.pull_refresh_list);
		// The circles load in the background, so the test waits for both rows before reading the
		// provider.
		waitUntil(() -> rows(list) == 2);
		// The rows are stored with topic_query set to the number the screen was started with,
		// which is what lets the pull-down check below find them again.
		assertEquals("Alumni 2008;Hiking club;", column(BjnoteContent.CircleTopic.CONTENT_URI, "name", "topic_query=?", BO_TEL));
		View row = tap(list, 1);
		// The tapped row's qCount shows the circle's member count.
		assertEquals("3", text(row, R.id.qCount));
		waitUntil(() -> loaded(row.findViewById(R.id.avator)));
		// Tapping hands the circle's qmd and name to the member grid as extras.
		Intent members = shadowOf(a).getNextStartedActivity();
		assertEquals(CircleMeMemberMainActivity.class.getName(), members.getComponent().getClassName());
		assertEquals("q1002", members.getStringExtra("qmd"));
		assertEquals("Hiking club", members.getStringExtra("name"));
		// pulled down, the list is fetched and stored again
		cr.delete(BjnoteContent.CircleTopic.CONTENT_URI, null, null);
		pull(a.findViewById(R.id.pull_refresh_list));
		// The refetch is asynchronous, so the test polls the provider until the same two names are
		// back.
		waitUntil(() -> column(BjnoteContent.CircleTopic.CONTENT_URI, "name", "topic_query=?", BO_TEL).equals("Alumni 2008;Hiking club;"));
		// a number in no circle: an empty list
		CircleMeMainActivity none = start(CircleMeMainActivity.class, CircleMeMainActivity.createIntent(a(), "13500000009"));
		// Waiting for a toast lets the empty load finish before the empty list is checked.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(0, rows(list(none, R.id.pull_refresh_list)));
	}

	/** Drags a pull-to-refresh view down from its top and lets go. */
	private static void pull(View ptr) {
		// Every event shares one timestamp, and y runs from 10 down to 430 in steps of 20: 21
		// moves, a 420-pixel drag, then the release at 430.
		long t = android.os.SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 430; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 430, 0));
	}

	/**
	 * Short accessor used to build the intents.
	 */
	private static android.app.Application a() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void memberGridOpensAMemberTheCirclePhotosAndTheGuestbook() throws Exception {
		CircleMeMemberMainActivity a = start(CircleMeMemberMainActivity.class,
				CircleMeMemberMainActivity.getIntent(a(), "Alumni 2008", "q1001"));
		AbsListView grid = list(a, R.id.pull_refresh_grid);
		// Three members are expected once the grid's background load has filled it.
		waitUntil(() -> rows(grid) == 3);
		// Members are stored under the circle's qmd, in _id order.
		assertEquals("Ann Lee;Bo Chen;Cai Wen;", column(BjnoteContent.CircleTopicList.CONTENT_URI, "name", "qmd=?", "q1001"));
		// Tapping the first member opens the details with its md, bid and the circle's qmd.
		assertEquals("Ann Lee", text(tap(grid, 0), R.id.qname));
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(CircleMeMemberDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(ANN, details.getStringExtra("md"));
		assertEquals(ANN_MM, details.getStringExtra("bid"));
		assertEquals("q1001", details.getStringExtra("qmd"));
		// button1 opens the circle photos for the signed-in account, so md is BO.
		a.findViewById(R.id.button1).performClick();
		Intent photos = shadowOf(a).getNextStartedActivity();
		assertEquals(CircleMeQuanPhotoDetailsActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(BO, photos.getStringExtra("md"));
		// button2 opens the circle guestbook for the same qmd.
		a.findViewById(R.id.button2).performClick();
		Intent book = shadowOf(a).getNextStartedActivity();
		assertEquals(QuanFeedbackActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("q1001", book.getStringExtra("qmd"));
	}

	/**
	 * Controller of the last details screen built by details. It stays in a field so the teardown
	 * test can destroy that screen along with its own.
	 */
	private ActivityController<CircleMeMemberDetailsActivity> shown;

	/**
	 * Builds and fully sets up the details screen for one member of q1001. It waits for the name,
	 * the photo count and the guestbook count, which are filled by separate background loads, so
	 * callers can assert them at once.
	 */
	private CircleMeMemberDetailsActivity details(String pmd, String mm, String name) throws Exception {
		shown = Robolectric.buildActivity(CircleMeMemberDetailsActivity.class,
				CircleMeMemberDetailsActivity.createIntent(a(), name, "q1001", pmd, mm)).setup();
		CircleMeMemberDetailsActivity d = shown.get();
		waitUntil(() -> text(d.getWindow().getDecorView(), R.id.exchange_bc_name).equals(name)
				&& text(d.getWindow().getDecorView(), R.id.photoCount).length() > 0
				&& text(d.getWindow().getDecorView(), R.id.button_view_feedback).length() > 0);
		return d;
	}

	@Test
	public void memberDetailsShowTheCardAndEightPhotosAndOpenALargeOne() throws Exception {
		CircleMeMemberDetailsActivity d = details(ANN, ANN_MM, "Ann Lee");
		// The count says nine photos, while the grid shows only eight thumbnails.
		assertEquals(str(R.string.photo_count_format, 9), text(d.getWindow().getDecorView(), R.id.photoCount));
		AbsListView grid = list(d, R.id.pull_refresh_grid);
		assertEquals(8, rows(grid));
		// Bo may not read Cai's private message to Ann
		assertEquals("0", text(d.getWindow().getDecorView(), R.id.button_view_feedback));
		// save the card to the phone's contacts
		d.findViewById(R.id.button_back).performClick();
		// contactNames lists the names in the contacts provider, so this proves button_back wrote
		// the card.
		assertTrue(contactNames().contains("Ann Lee"));
		// a thumbnail opens the large photo in an outside viewer, through the provider
		waitUntil(() -> grid.getChildCount() > 2 && loaded(grid.getChildAt(2)));
		tap(grid, 2);
		// The loading overlay shows while the large photo is fetched.
		assertEquals(View.VISIBLE, d.findViewById(R.id.loadlayout).getVisibility());
		// the user leaves the app and comes back while it loads
		shown.pause().resume();
		// Polls with peek so the intent is still there for getNextStartedActivity.
		waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent view = shadowOf(d).getNextStartedActivity();
		// The URI path is the tapped index: the third thumbnail is "2", and wall row 8 below is
		// "8".
		assertEquals(Uri.withAppendedPath(BjnoteContent.CircleMemberDetail.CONTENT_URI, "2"), view.getData());
		assertEquals(160, viewed(view).getWidth());
		// The overlay is hidden again once the viewer intent has gone out.
		assertEquals(View.GONE, d.findViewById(R.id.loadlayout).getVisibility());
		// all nine photos, large, in the photo wall
		d.findViewById(R.id.button_more_photo).performClick();
		Intent more = shadowOf(d).getNextStartedActivity();
		// The wall is started from the intent the details screen produced, so its extras are
		// exactly those.
		CircleMeMemberDetailsMorePhotoActivity wall = start(CircleMeMemberDetailsMorePhotoActivity.class, more);
		AbsListView wallList = list(wall, R.id.pull_refresh_list);
		assertEquals(9, rows(wallList));
		tap(wallList, 8);
		assertEquals(Uri.withAppendedPath(BjnoteContent.CircleMemberDetail.CONTENT_URI, "8"), shadowOf(wall).getNextStartedActivity().getData());
	}

	/** Picks an item of the options popup of the details' bottom bar; the intent it starts. */
	private static Intent option(Activity d, int item) {
		d.findViewById(R.id.button_option).performClick();
		ListView options = (ListView) shadowOf(a()).getLatestPopupWindow()
				.getContentView().findViewById(android.R.id.list);
		View row = options.getAdapter().getView(item, null, options);
		options.performItemClick(row, item, item);
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void memberDetailsOptionsCallTextAndOpenTheBlogAndWeibo() throws Exception {
		CircleMeMemberDetailsActivity d = details(ANN, ANN_MM, "Ann Lee");
		// Items 0 to 3 are call, text, blog and weibo, in that order.
		Intent call = option(d, 0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		Intent sms = option(d, 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("http://blog.example/annlee", option(d, 2).getDataString());
		assertEquals("http://weibo.example/annlee", option(d, 3).getDataString());
	}

	@Test
	public void aMemberWithNoPhotos() throws Exception {
		CircleMeMemberDetailsActivity d = details(CAI, CAI_MM, "Cai Wen");
		// With no photos the count field shows the plain photo_text string instead of the
		// formatted count.
		assertEquals(str(R.string.photo_text), text(d.getWindow().getDecorView(), R.id.photoCount));
		assertEquals(View.GONE, d.findViewById(R.id.button_more_photo).getVisibility());
		assertEquals(0, rows(list(d, R.id.pull_refresh_grid)));
		// no weibo: nothing opens
		assertNull(option(d, 3));
	}

	@Test
	public void circlePhotosShowTheSummaryAndOpenThePhotos() throws Exception {
		ActivityController<CircleMeQuanPhotoDetailsActivity> c = Robolectric.buildActivity(CircleMeQuanPhotoDetailsActivity.class,
				CircleMeQuanPhotoDetailsActivity.createIntent(a(), "Alumni 2008", "q1001", BO)).setup();
		CircleMeQuanPhotoDetailsActivity q = c.get();
		View v = q.getWindow().getDecorView();
		// Both counts come from background loads; the test waits for both before asserting the
		// summary.
		waitUntil(() -> text(v, R.id.photoCount).length() > 0 && text(v, R.id.button_view_feedback).length() > 0);
		assertEquals("School", text(v, R.id.tag));
		assertEquals("Alumni 2008", text(v, R.id.name));
		assertEquals("Class of 2008: news and reunions", text(v, R.id.summary));
		assertEquals("Ann Lee", text(v, R.id.owner));
		assertEquals(str(R.string.photo_count_format, 3), text(v, R.id.photoCount));
		assertEquals("1", text(v, R.id.button_view_feedback));
		// The options button is hidden on the circle screen, unlike on a member's details.
		assertEquals(View.GONE, q.findViewById(R.id.button_option).getVisibility());
		AbsListView grid = list(q, R.id.pull_refresh_grid);
		// The first two thumbnails must be loaded, because both are tapped below.
		waitUntil(() -> grid.getChildCount() == 3 && loaded(grid.getChildAt(0)) && loaded(grid.getChildAt(1)));
		// paused and resumed while the large photo loads, back closes the overlay and stays
		tap(grid, 0);
		c.pause().resume();
		// With the overlay showing, back only closes the overlay, so the screen does not finish.
		q.onBackPressed();
		assertEquals(View.GONE, q.findViewById(R.id.loadlayout).getVisibility());
		assertFalse(q.isFinishing());
		tap(grid, 1);
		waitUntil(() -> shadowOf(q).peekNextStartedActivity() != null);
		Intent view = shadowOf(q).getNextStartedActivity();
		assertEquals(Uri.withAppendedPath(BjnoteContent.CircleQuanDetail.CONTENT_URI, "1"), view.getData());
		// The served photo is checked through the provider, as in the member test.
		assertEquals(160, viewed(view).getWidth());
		// the photo wall with the captions
		q.findViewById(R.id.button_more_photo).performClick();
		CircleMeMemberDetailsMorePhotoActivity wall = start(CircleMeMemberDetailsMorePhotoActivity.class,
				shadowOf(q).getNextStartedActivity());
		AbsListView wallList = list(wall, R.id.pull_refresh_list);
		assertEquals(3, rows(wallList));
		View row = tap(wallList, 2);
		// This row's time field shows the literal "---".
		assertEquals("---", text(row, R.id.time));
		Intent big = shadowOf(wall).getNextStartedActivity();
		assertEquals(Uri.withAppendedPath(BjnoteContent.CircleQuanDetail.CONTENT_URI, "2"), big.getData());
		waitUntil(() -> loaded(row.findViewById(R.id.avator)));
		// The image behind the third wall row decodes to a height of 120.
		assertEquals(120, viewed(big).getHeight());
	}

	@Test
	public void memberGuestbookListsPostsAndGivesTheCountBack() throws Exception {
		CircleMeMemberDetailsActivity d = details(ANN, ANN_MM, "Ann Lee");
		// leave a message from the bottom bar: the input method opens, the send button shows
		View root = d.findViewById(R.id.resizelayout);
		// Halving the resize layout's height mimics an input method taking the screen, which is
		// what makes the send button appear.
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, root.getHeight() / 2));
		waitUntil(() -> d.findViewById(R.id.button_feedback).getVisibility() == View.VISIBLE);
		((EditText) d.findViewById(R.id.input_liuyan)).setText("Great photos, Ann");
		d.findViewById(R.id.button_feedback).performClick();
		// The toast is awaited first, then the count, since the send and the recount both finish
		// in the background.
		waitUntil(() -> str(R.string.msg_feedback_success).equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> "1".equals(text(d.getWindow().getDecorView(), R.id.button_view_feedback)));
		// The record is sender, recipient, text and a flag. This public message has flag "1"; the
		// private one below, with the checkbox checked, has "0".
		assertArrayEquals(new String[] {BO, ANN, "Great photos, Ann", "1"}, last());
		// the guestbook lists it; a message left there, private, goes to Ann too
		d.findViewById(R.id.button_view_feedback).performClick();
		// The guestbook is started for a result, and that result is how the count travels back to
		// the details.
		Intent started = shadowOf(d).getNextStartedActivityForResult().intent;
		MemberFeedbackActivity book = start(MemberFeedbackActivity.class, started);
		AbsListView list = list(book, R.id.pull_refresh_list);
		waitUntil(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("Bo Chen", text(row, R.id.fromName));
		assertEquals("Great photos, Ann", text(row, R.id.content));
		book.findViewById(R.id.button_back).performClick();
		// In this screen button_back opens the compose dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("Call me soon");
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> rows(list) == 2);
		assertArrayEquals(new String[] {BO, ANN, "Call me soon", "0"}, last());
		// back: the count goes back to the details
		book.findViewById(R.id.button_refresh).performClick();
		// Robolectric does not deliver results across screens by itself, so the guestbook's result
		// is handed to the details here.
		shadowOf(d).receiveResult(started, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		assertEquals("2", text(d.getWindow().getDecorView(), R.id.button_view_feedback));
	}

	/**
	 * Newest message CircleRoutes recorded; throws when none was recorded.
	 */
	private static String[] last() {
		List<String[]> messages = CircleRoutes.messages();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void circleGuestbookListsAndPostsButRefusesAnEmptyMessage() throws Exception {
		QuanFeedbackActivity book = start(QuanFeedbackActivity.class,
				QuanFeedbackActivity.createIntent(a(), "Alumni 2008", "q1001", BO));
		AbsListView list = list(book, R.id.pull_refresh_list);
		waitUntil(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("See you all at the reunion!", text(row, R.id.content));
		assertEquals("2026-12-01 09:30", text(row, R.id.timestamp));
		// Message count before the blank send, so the later checks can prove that nothing extra
		// was sent.
		int kept = CircleRoutes.messages().size();
		// blank: nothing is sent
		book.findViewById(R.id.button_back).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("   ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main thread before the dialog and the count are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(kept, CircleRoutes.messages().size());
		// The screen shows the same dialog instance again, which is why the old reference is
		// reused.
		book.findViewById(R.id.button_back).performClick();
		((EditText) dialog.findViewById(R.id.content)).setText("Count me in");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> rows(list) == 2);
		// A circle message names the circle's qmd as recipient and has flag "1".
		assertArrayEquals(new String[] {BO, "q1001", "Count me in", "1"}, last());
		// the bottom bar of the details refuses a blank message too
		CircleMeQuanPhotoDetailsActivity q = start(CircleMeQuanPhotoDetailsActivity.class,
				CircleMeQuanPhotoDetailsActivity.createIntent(a(), "Alumni 2008", "q1001", BO));
		((EditText) q.findViewById(R.id.input_liuyan)).setText("  ");
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		q.findViewById(R.id.button_feedback).performClick();
		// No new dialog appears for a blank message; with the count check below, only the one real
		// post was sent.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(kept + 1, CircleRoutes.messages().size());
	}

	/** Waits while the app's background work runs on. */
	private static void settle() throws Exception {
		// Lets 1500 ms of wall-clock time pass through waitUntil, giving queued background work
		// that long to run.
		long end = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Types a message into a guestbook's dialog and sends it. */
	private static void post(Activity book) {
		book.findViewById(R.id.button_back).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("Bye");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work, so the send is queued before the next screen acts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingWhileAMessageIsPostedOrThePhotosLoadCrashesNothing() throws Exception {
		// Reads NotifyRegistrant's private mHandlers list by reflection, to count the handlers
		// registered before any screen starts. The final assert demands the same count, so every
		// handler a screen registers must be gone once the screen is destroyed.
		Field field = NotifyRegistrant.class.getDeclaredField("mHandlers");
		field.setAccessible(true);
		int handlers = ((List<?>) field.get(NotifyRegistrant.getInstance())).size();
		ActivityController<QuanFeedbackActivity> book = Robolectric.buildActivity(QuanFeedbackActivity.class,
				QuanFeedbackActivity.createIntent(a(), "Alumni 2008", "q1001", BO)).setup();
		waitUntil(() -> rows(list(book.get(), R.id.pull_refresh_list)) == 1);
		ActivityController<MemberFeedbackActivity> member = Robolectric.buildActivity(MemberFeedbackActivity.class,
				MemberFeedbackActivity.createIntent(a(), "Ann Lee", "q1001", ANN, ANN_MM)).setup();
		details(ANN, ANN_MM, "Ann Lee");
		// the app's background work waits until every screen is left
		CountDownLatch hold = new CountDownLatch(1);
		// AsyncTask's serial executor runs one task at a time, so this blocking task keeps every
		// send queued behind it from running until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		// Four sends are queued, one from each screen, while the executor is held.
		post(book.get());
		post(member.get());
		((EditText) shown.get().findViewById(R.id.input_liuyan)).setText("Bye");
		shown.get().findViewById(R.id.button_feedback).performClick();
		ActivityController<CircleMeQuanPhotoDetailsActivity> q = Robolectric.buildActivity(CircleMeQuanPhotoDetailsActivity.class,
				CircleMeQuanPhotoDetailsActivity.createIntent(a(), "Alumni 2008", "q1001", BO)).setup();
		((EditText) q.get().findViewById(R.id.input_liuyan)).setText("Bye");
		q.get().findViewById(R.id.button_feedback).performClick();
		// Each screen goes through pause, stop and destroy before any queued send can finish.
		for (ActivityController<?> c : Arrays.asList(book, member, shown, q)) {
			c.pause().stop().destroy();
		}
		// Opening the latch lets the queued sends complete against destroyed screens.
		hold.countDown();
		settle();
		assertEquals(handlers, ((List<?>) field.get(NotifyRegistrant.getInstance())).size());
	}

	@Test
	public void aCaptionWithSpacesIsReadBackWholeAndPlainPhotoRowsAreMade() {
		// Each paddr is paired with the desc that follows it; the captions contain spaces and must
		// be read back unsplit.
		CircleMeQuanDetailPhotoInfo info = CircleMeQuanDetailPhotoInfo.parseList(xml("<info><quan><paddr>a.png</paddr>"
				+ "<desc>Class of 2008</desc><paddr>b.png</paddr><desc>Picnic</desc></quan></info>"), null).get(0);
		ContentValues qmd = new ContentValues();
		qmd.put("qmd", "q9");
		// Stores the photos and captions under qmd q9, which the query below then selects on.
		info.saveInDatebase(cr, qmd);
		CircleMeQuanDetailPhotoInfo read = CircleMeQuanDetailPhotoInfo.populateCircleQuanDetailPhotoInfo(cr.query(
				BjnoteContent.CircleQuanDetail.CONTENT_URI, CircleMeQuanDetailPhotoInfoAdapter.mProjection, "qmd=?", new String[] {"q9"}, null));
		assertEquals(Arrays.asList("a.png", "b.png"), read.mPhotos);
		assertEquals(Arrays.asList("Class of 2008", "Picnic"), read.mPhotoDescList);
		ListView parent = new ListView(a());
		// Both adapters must build row 1 from a null convertView with the round-tripped lists.
		assertNotNull(new CircleMeQuanDetailPhotoInfoAdapter(a(), read, TaskType.CIRCLEPHOTO).getView(1, null, parent));
		assertNotNull(new CircleMemberDetailPhotoInfoAdapter(a(), read.mPhotos, TaskType.CIRCLEPHOTO).getView(1, null, parent));
	}

	@Test
	public void listsOpenedWithoutTheirCircleOrNumberCloseWithoutACrash() {
		// A member grid built from a number alone, and a circle list with an empty number, both
		// finish during create and do not crash.
		assertTrue(Robolectric.buildActivity(CircleMeMemberMainActivity.class,
				CircleMeMemberMainActivity.createIntent(a(), BO_TEL)).create().destroy().get().isFinishing());
		assertTrue(Robolectric.buildActivity(CircleMeMainActivity.class,
				CircleMeMainActivity.createIntent(a(), "")).create().destroy().get().isFinishing());
	}

	@Test
	public void listsUnderAnotherRootAndCountsThatAreNoNumberAreRead() {
		// A root other than the one parseList expects gives null, not an empty list.
		assertNull(CircleTopicInfo.parseList(xml("<People/>"), null));
		// A count that is not a number reads as 0, while the photo list is still read.
		CircleMemberDetailPhotoInfo person = CircleMemberDetailPhotoInfo.parseList(xml("<person><count>x</count>"
				+ "<photoaddr>a.png</photoaddr></person>"), null).get(0);
		assertEquals("0 [a.png]", person.mPhotosCount + " " + person.mPhotos);
	}
}
