/*
 * Drives the scan screen under Robolectric without a real camera. scan() builds CaptureActivity
 * and fires surfaceCreated on its fake preview holder. frame() paints a zxing-encoded code into a
 * synthetic YUV buffer, and show() feeds that buffer through the shadow camera's preview callback.
 * status() reads the status text where results appear. setUp installs the stub server, and tests
 * seed its state before scanning. Decoding and downloading finish later, so tests poll with
 * waitUntil instead of asserting at once.
 */
package com.alnorix.bestjoy.bjnote;

import static com.alnorix.bestjoy.TestUtil.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alnorix.bestjoy.bjnote.account.BjnoteAccountsManager;
import com.alnorix.bestjoy.stub.StandIns;
import com.alnorix.bestjoy.stub.StubServer;
import com.alnorix.bestjoy.stub.StubState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * The scan screen decodes the camera's frames. The shadow camera stands in for the
 * device; each test hands it a frame that shows a code made with zxing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Keys the stub card, is embedded in the scanned cloud URI, and is expected back as the status
	 * text.
	 */
	private static final String MM = "13700000003135790";

	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		server = StandIns.install();
		app = RuntimeEnvironment.getApplication();
		BjnoteAccountsManager.getInstance().updateAccountLocked();
	}

	/** Opens the scan screen; the device then creates the preview surface. */
	private static CaptureActivity scan() {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Iterates over a copy so callbacks that add or remove themselves during surfaceCreated
		// cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	/** A preview frame of the shadow camera (640x480, YUV) showing the code on white. */
	private static byte[] frame(String text, BarcodeFormat format) throws Exception {
		int w = 640, h = 480;
		// Requested sizes fit inside the 640x480 frame, so the centring offsets stay non-negative:
		// a 300x200 QR gives left (640-300)/2=170 and top (480-200)/2=140.
		BitMatrix code = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 300 : 500, 200);
		// A luma plane of w*h bytes followed by half as many chroma bytes: 640*480*3/2 = 460800.
		byte[] yuv = new byte[w * h * 3 / 2];
		// 128 in the chroma bytes means no colour.
		Arrays.fill(yuv, (byte) 128);
		// Makes the whole luma plane white before the dark modules are drawn.
		Arrays.fill(yuv, 0, w * h, (byte) 255);
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// A set module becomes a black luma byte at row-major offset (top+y)*w +
					// left+x.
					yuv[(top + y) * w + left + x] = 0;
				}
			}
		}
		return yuv;
	}

	private static void show(CaptureActivity capture, byte[] frame) {
		// Reads the activity's camera field directly, so scan() must have run first.
		shadowOf(capture.mCamera).invokePreviewCallback(frame);
	}

	private static String status(CaptureActivity capture) {
		return ((TextView) capture.findViewById(R.id.status_view)).getText().toString();
	}

	@Test
	public void cardCodeDownloadsTheCardAndPlainTextIsShown() throws Exception {
		StubState.Card card = new StubState.Card();
		card.mm = MM;
		card.name = "Bob";
		card.tel = MM.substring(0, 11);
		server.state.cards.put(MM, card);
		// Vibration is switched on so the 200 ms check below can pass.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.KEY_VIBRATE, true).commit();

		// a contact card made by the app's QR maker holds the card's address
		final CaptureActivity capture = scan();
		show(capture, frame("MECARD:N:Bob;TEL:13700000003;ORG:;URL:" + Contents.MingDang.buildCloudUri(MM) + ";;", BarcodeFormat.QR_CODE));
		// The cached file appears only once the download started by the decode has finished.
		final File downloaded = BJfileApp.getInstance().getCachedPreviewContactFile(MM);
		waitUntil(() -> downloaded.exists());
		assertEquals(MM, status(capture));
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// a bar code with plain text: the text is shown
		final CaptureActivity again = scan();
		show(again, frame("Meet at 10", BarcodeFormat.CODE_128));
		waitUntil(() -> "Meet at 10".equals(status(again)));
	}

	@Test
	public void formatSwitchedOffInSettingsIsNotDecoded() throws Exception {
		// QR decoding is switched off, so the QR frame below must yield nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.KEY_DECODE_QR, false).commit();
		final CaptureActivity capture = scan();
		// Taken before any frame, so any change means something was decoded.
		final String prompt = status(capture);
		show(capture, frame(MM, BarcodeFormat.QR_CODE));
		// the next frames, with a bar code, are read once the QR frame has been given up
		final byte[] next = frame("next", BarcodeFormat.CODE_128);
		waitUntil(() -> {
			// Resends the frame on every poll so that one copy arrives after the QR frame has been
			// given up.
			show(capture, next);
			return !prompt.equals(status(capture));
		});
		// The text must be the CODE_128 content, proving the QR code was never read.
		assertEquals("next", status(capture));
	}
}
