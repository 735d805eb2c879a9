/*
 * Serves cards from StubState.cards as vCard 3.0 text folded at 75 characters, with PNG photos,
 * and adds or edits cards and records exchanges; photos and exchanges share the sPhotos lock and
 * are emptied by the reset hook.
 */
package com.alnorix.bestjoy.stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Part of the stand-in server (see StubServer): the cards. The vCard of a card by its number,
 * built from the stored card; the card avatars; quickCreateMM, which adds a card to an account;
 * updatevcf.aspx, which changes a stored card; and recordExchange.aspx, where the app records
 * that an account received a card.
 */
public class CardRoutes {

	/** The photo of each card mm, as PNG bytes; a card without one has no PHOTO and no avatar. */
	private static final Map<String, byte[]> sPhotos = new LinkedHashMap<String, byte[]>();
	/** The exchanges recorded, as {account md, card mm}, in order. */
	private static final List<String[]> sExchanges = new ArrayList<String[]>();

	static void register(StubServer server) {
		server.state.onReset(new Runnable() {
			public void run() {
				synchronized (sPhotos) {
					sPhotos.clear();
					sExchanges.clear();
				}
			}
		});
		restore(server);
	}

	/** Serves the card paths, again after a test has put another answer on one of them. */
	public static void restore(StubServer server) {
		final StubState state = server.state;

		// Contents.MingDang.buildDownloadUri: the card as a vCard 3.0, or 404 for an unknown mm.
		server.route("/cell/getvcf.aspx", req -> {
			StubState.Card card = state.cards.get(req.q("MM"));
			if (card == null) {
				return StubServer.Reply.notFound();
			}
			StubServer.Reply reply = StubServer.Reply.text(vCard(card, photo(card.mm)));
			reply.contentType = "text/x-vcard; charset=utf-8";
			return reply;
		});

		// Contents.MingDang.buildAvatorUrl: the card's photo, or 404.
		server.route("/cell/avator.aspx", req -> {
			byte[] png = photo(req.q("MM"));
			return png == null ? StubServer.Reply.notFound() : StubServer.Reply.bytes(png, "image/png");
		});

		// CardCreateActivity: para=name|org|title|tel|password|accountMd adds a card to the account
		// and answers its password as an ASMX string; 000000 when the card number is taken.
		server.route("/ljzc.asmx/quickCreateMM", req -> {
			String para = req.q("para");
			String[] fields = para == null ? new String[0] : para.split("\\|", -1);
			StubState.Account account = fields.length == 6 ? state.accounts.get(fields[5]) : null;
			if (account == null || fields[3].isEmpty() || fields[4].isEmpty()) {
				StubServer.Reply bad = StubServer.Reply.text("para must be name|org|title|tel|password|accountMd of an account");
				bad.status = 400;
				return bad;
			}
			String mm = fields[3] + fields[4];
			if (state.cards.containsKey(mm)) {
				return StubServer.Reply.asmxString("000000");
			}
			return StubServer.Reply.asmxString(addCard(state, account, fields).password);
		});

		// CardEditActivity: MM, org, username, title, memo change the stored card; "failed" when
		// there is no card MM.
		server.route("/cell/updatevcf.aspx", req -> {
			StubState.Card card = state.cards.get(req.q("MM"));
			if (card == null) {
				return StubServer.Reply.text("failed");
			}
			card.org = req.q("org");
			card.name = req.q("username");
			card.title = req.q("title");
			card.note = req.q("memo");
			return StubServer.Reply.text("success");
		});

		// RecordDownloadUtils: the account MD received the card MM; "ok", or "failed" when either
		// is unknown.
		server.route("/cell/recordExchange.aspx", req -> {
			String md = req.q("MD");
			String mm = req.q("MM");
			if (!state.accounts.containsKey(md) || !state.cards.containsKey(mm)) {
				return StubServer.Reply.text("failed");
			}
			synchronized (sPhotos) {
				sExchanges.add(new String[]{md, mm});
			}
			return StubServer.Reply.text("ok");
		});
	}

	/** Adds the card name|org|title|tel|password (the first fields of a quick create) to the account. */
	static StubState.Card addCard(StubState state, StubState.Account account, String[] fields) {
		StubState.Card card = new StubState.Card();
		card.name = fields[0];
		card.org = fields[1];
		card.title = fields[2];
		card.tel = fields[3];
		card.password = fields[4];
		card.mm = card.tel + card.password;
		card.accountMd = account.md;
		state.cards.put(card.mm, card);
		return card;
	}

	/** Gives the card a photo of one colour (0xRRGGBB). */
	public static void setPhoto(String mm, int rgb) {
		synchronized (sPhotos) {
			sPhotos.put(mm, StubServer.pngBytes(rgb, 48, 48));
		}
	}

	/** The exchanges recorded so far, as {account md, card mm}. */
	public static List<String[]> exchanges() {
		synchronized (sPhotos) {
			return new ArrayList<String[]>(sExchanges);
		}
	}

	private static byte[] photo(String mm) {
		synchronized (sPhotos) {
			return mm == null ? null : sPhotos.get(mm);
		}
	}

	/**
	 * The card as a vCard 3.0: N/FN, ORG, TITLE, TEL (CELL for a mobile number), EMAIL, ADR, NOTE,
	 * URL (the card's cloud address), X-MM (the card number) and PHOTO when there is one.
	 */
	static String vCard(StubState.Card card, byte[] photo) {
		StringBuilder v = new StringBuilder();
		line(v, "BEGIN:VCARD");
		line(v, "VERSION:3.0");
		line(v, "N:" + escape(card.name) + ";;;;");
		line(v, "FN:" + escape(card.name));
		property(v, "ORG", card.org);
		property(v, "TITLE", card.title);
		property(v, card.tel != null && card.tel.matches("1\\d{10}") ? "TEL;TYPE=CELL" : "TEL;TYPE=WORK", card.tel);
		property(v, "EMAIL;TYPE=INTERNET", card.email);
		if (card.address != null && !card.address.isEmpty()) {
			line(v, "ADR;TYPE=WORK:;;" + escape(card.address) + ";;;;");
		}
		property(v, "NOTE", card.note);
		line(v, "URL:http://www.cardservice.example/" + card.mm);
		line(v, "X-MM:" + card.mm);
		if (photo != null) {
			line(v, "PHOTO;ENCODING=b;TYPE=PNG:" + Base64.getEncoder().encodeToString(photo));
		}
		line(v, "END:VCARD");
		return v.toString();
	}

	private static void property(StringBuilder v, String name, String value) {
		if (value != null && !value.isEmpty()) {
			line(v, name + ":" + escape(value));
		}
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
	}

	/** A content line, folded at 75 characters. */
	private static void line(StringBuilder v, String line) {
		int start = 0;
		while (line.length() - start > 75) {
			v.append(line, start, start + 75).append("\r\n ");
			start += 75;
		}
		v.append(line, start, line.length()).append("\r\n");
	}

}
