package com.alnorix.bestjoy.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the card service, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers the app's requests by path, whatever host they name (stubs/hosts maps the hosts here).
 * It starts empty, keeps what the app sends it and computes each reply from that state.
 * The paths of each part of the app are in its own *Routes class.
 */
public class StubServer {

	/** One request: its path, its query (keys as sent), headers and body. */
	public static class Request {
		public String method;
		public String path;
		public final Map<String, String> query = new LinkedHashMap<String, String>();
		public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body;

		/** A query value, whatever the case of its key; null when absent. */
		public String q(String key) {
			for (Map.Entry<String, String> e : query.entrySet()) {
				if (e.getKey().equalsIgnoreCase(key)) {
					return e.getValue();
				}
			}
			return null;
		}
	}

	/** A reply: status, type, body, and the Last-Modified time when it is not 0. */
	public static class Reply {
		public int status = 200;
		public String contentType = "text/plain; charset=utf-8";
		public byte[] body = new byte[0];
		public long lastModified;

		public static Reply text(String text) {
			Reply r = new Reply();
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		public static Reply xml(String xml) {
			Reply r = text(xml);
			r.contentType = "text/xml; charset=utf-8";
			return r;
		}

		public static Reply bytes(byte[] body, String type) {
			Reply r = new Reply();
			r.body = body;
			r.contentType = type;
			return r;
		}

		/** A PNG of one colour (0xRRGGBB). */
		public static Reply png(int rgb, int width, int height) {
			return bytes(pngBytes(rgb, width, height), "image/png");
		}

		/** The reply of an ASMX web method that returns a string. */
		public static Reply asmxString(String value) {
			return xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<string xmlns=\"http://tempuri.org/\">" + value + "</string>");
		}

		public static Reply notFound() {
			Reply r = text("not found");
			r.status = 404;
			return r;
		}
	}

	/** The bytes of a PNG of one colour (0xRRGGBB). */
	public static byte[] pngBytes(int rgb, int width, int height) {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private static StubServer sInstance;

	private final HttpServer mServer;
	private final Map<String, Handler> mRoutes = new TreeMap<String, Handler>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Handler> mPrefixRoutes = new TreeMap<String, Handler>(String.CASE_INSENSITIVE_ORDER);
	public final StubState state = new StubState();

	private StubServer() throws IOException {
		AccountRoutes.register(this);
		CardRoutes.register(this);
		SmsRoutes.register(this);
		ExchangeRoutes.register(this);
		CircleRoutes.register(this);
		DataRoutes.register(this);
		UpdateRoutes.register(this);
		mServer = HttpServer.create(new InetSocketAddress(System.getProperty("stub.addr", "127.0.0.1"), 80), 50);
		mServer.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	/** Starts the server once, on port 80 of -Dstub.addr (127.0.0.1 when unset). */
	public static synchronized StubServer start() {
		if (sInstance == null) {
			try {
				sInstance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server could not start", e);
			}
		}
		return sInstance;
	}

	/** Empties the state, as a new server would start. */
	public void reset() {
		state.reset();
	}

	/** Serves one path, such as "/cell/login.aspx". */
	public void route(String path, Handler handler) {
		mRoutes.put(path, handler);
	}

	/** Serves every path under a prefix, such as "/quan/photo/". */
	public void routePrefix(String prefix, Handler handler) {
		mPrefixRoutes.put(prefix, handler);
	}

	private Handler find(String path) {
		Handler h = mRoutes.get(path);
		if (h == null) {
			for (Map.Entry<String, Handler> e : mPrefixRoutes.entrySet()) {
				if (path.toLowerCase().startsWith(e.getKey().toLowerCase())) {
					return e.getValue();
				}
			}
		}
		return h;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.path = exchange.getRequestURI().getRawPath();
			parseQuery(exchange.getRequestURI().getRawQuery(), request.query);
			for (Map.Entry<String, java.util.List<String>> e : exchange.getRequestHeaders().entrySet()) {
				request.headers.put(e.getKey(), e.getValue().get(0));
			}
			request.body = readAll(exchange.getRequestBody());
			Handler handler = find(decode(request.path));
			synchronized (state) {
				reply = handler == null ? Reply.notFound() : handler.handle(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text(String.valueOf(e));
			reply.status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		if (reply.lastModified != 0) {
			exchange.getResponseHeaders().set("Last-Modified",
					java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
							java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(reply.lastModified), java.time.ZoneOffset.UTC)));
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(reply.body);
		os.close();
		exchange.close();
	}

	/** Splits a query on '&' (the app also sends "&&"), decoding each value as UTF-8. */
	static void parseQuery(String raw, Map<String, String> out) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			out.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws InterruptedException {
		start().reset();
		System.out.println("stand-in server on " + System.getProperty("stub.addr", "127.0.0.1") + ":80");
		Thread.currentThread().join();
	}
}
