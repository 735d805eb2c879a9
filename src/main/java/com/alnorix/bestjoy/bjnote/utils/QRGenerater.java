/*
 * Encodes text into a QR BitMatrix with zxing on its own thread, turns the matrix into a
 * black-and-white bitmap and hands it to the listener. Set the dimensions and the listener before
 * start(), because run reads them once. Without a listener the result is dropped.
 */
package com.alnorix.bestjoy.bjnote.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * Encodes a text as a QR code off the UI thread. The listener is called on this worker thread
 * with the bitmap, or with null when the text can't be encoded.
 */
public class QRGenerater extends Thread {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * 0: URL, 1: Email, 2: Contact (MECARD: name, tel, org, title, url), 3: Geo, 4: Wifi
	 */
	private static final String[] CONTENT_FORMATS = {"%s", "%s", "MECARD:N:%s;TEL:%s;ORG:%s;TITLE:%s;URL:%s;;", "geo:%s,%s", "WIFI:T:%s;S:%s;P:%s;;"};

	public interface QRGeneratorFinishListener {
		void onQRGeneratorFinish(Bitmap bitmap);
	}

	private String mContent;
	/**
	 * Default size in pixels, used when setDimens isn't called.
	 */
	private int mWidth = 300, mHeight = 300;
	private QRGeneratorFinishListener mListener;

	public QRGenerater(String content) {
		mContent = content;
	}

	public static String getContentFormat(int type) {
		return CONTENT_FORMATS[type];
	}

	public void setDimens(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setQRGeneratorFinishListener(QRGeneratorFinishListener listener) {
		mListener = listener;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>(2);
			// The UTF-8 character set lets non-ASCII text, such as names on a card, be encoded.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix byteMatrix = qrCodeWriter.encode(mContent.replace("\n", "\r\n"), BarcodeFormat.QR_CODE, mWidth, mHeight, hints);
			// The writer may return a larger matrix than asked for.
			int width = byteMatrix.getWidth();
			int height = byteMatrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				// Pixels are laid out row by row: pixel (x, y) sits at y * width + x, which is
				// what setPixels expects with stride width. A 300 by 300 matrix fills 90000 ints.
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = byteMatrix.get(x, y) ? BLACK : WHITE;
				}
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// This line is reached after a caught WriterException or IllegalArgumentException too, so
		// the listener then gets null.
		if (mListener != null) {
			mListener.onQRGeneratorFinish(bitmap);
		}
	}
}
