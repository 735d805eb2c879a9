/*
 * Runs HTTP GETs with a new DefaultHttpClient each time, serialized by one static lock, and reads
 * response bodies as UTF-8 text.
 */
package com.alnorix.bestjoy.bjnote.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP GET helpers, one request at a time.
 */
public class NetworkUtils {

	private static final Object mLock = new Object();

	/** The body of a GET, or null when the status is not OK or there is no body. */
	public static InputStream openContectionLocked(String url) throws ClientProtocolException, IOException {
		HttpResponse response = openContectionLockedV2(url);
		// Callers get null both for a non-200 status and for a missing entity, so they can't tell
		// the two apart.
		if (!httpStatusOk(response.getStatusLine().getStatusCode()) || response.getEntity() == null) {
			return null;
		}
		return response.getEntity().getContent();
	}

	public static HttpResponse openContectionLockedV2(String url) throws ClientProtocolException, IOException {
		// The lock covers only creating the client and executing the request; the body is read
		// after the lock is released.
		synchronized (mLock) {
			DefaultHttpClient client = new DefaultHttpClient();
			return client.execute(new HttpGet(url));
		}
	}

	public static boolean httpStatusOk(int status) {
		return status == HttpStatus.SC_OK;
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String getContentFromInput(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Decoding happens once, after all bytes are collected, so a multi-byte UTF-8
			// character split across two 4096-byte reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
