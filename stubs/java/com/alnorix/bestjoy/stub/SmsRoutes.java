package com.alnorix.bestjoy.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in server (see StubServer): cards sent to phone numbers. A send records the
 * card for each recipient number; the received list of a number gives those cards with their
 * fields from the state; a delete drops one record.
 */
public class SmsRoutes {

	/** The card numbers (mm) sent to each phone number, in the order they came. */
	private static final Map<String, Set<String>> sReceived = new LinkedHashMap<String, Set<String>>();

	static void register(final StubServer server) {
		final StubState state = server.state;
		state.onReset(new Runnable() {
			public void run() {
				synchronized (sReceived) {
					sReceived.clear();
				}
			}
		});

		// Contents.MingDang.buildSendUrl: cell=n1,n2&&MM=mm, "success" when the card exists.
		server.route("/cell/sendMM.aspx", req -> {
			String mm = req.q("MM");
			List<String> numbers = numbers(req.q("cell"));
			if (mm == null || !state.cards.containsKey(mm) || numbers.isEmpty()) {
				return StubServer.Reply.text("failed");
			}
			for (String number : numbers) {
				send(number, mm);
			}
			return StubServer.Reply.text("success");
		});

		// Contents.MingDang.builReceiveUrl: the cards sent to cell, as ContactInfo.parseList reads
		// them. Cards deleted from the state since are left out.
		server.route("/cell/getCellMM.aspx", req -> {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<contacts>");
			synchronized (sReceived) {
				Set<String> cards = sReceived.get(normalize(req.q("cell")));
				if (cards != null) {
					for (String mm : cards) {
						StubState.Card card = state.cards.get(mm);
						if (card == null) {
							continue;
						}
						xml.append("<contact>")
								.append(info("name", card.name))
								.append(info("mm", card.mm))
								.append(info("org", card.org))
								.append(info("title", card.title))
								.append("</contact>");
					}
				}
			}
			return StubServer.Reply.xml(xml.append("</contacts>").toString());
		});

		// ReceiveContactActivity's delete: cell=&MM=, "OK" once the record is gone.
		server.route("/cell/delCellMM.aspx", req -> {
			String cell = normalize(req.q("cell"));
			String mm = req.q("MM");
			if (cell.isEmpty() || mm == null || mm.isEmpty()) {
				return StubServer.Reply.text("failed");
			}
			synchronized (sReceived) {
				Set<String> cards = sReceived.get(cell);
				if (cards != null) {
					cards.remove(mm);
				}
			}
			return StubServer.Reply.text("OK");
		});
	}

	/** The cards recorded for a number, for tests. */
	public static List<String> receivedBy(String number) {
		synchronized (sReceived) {
			Set<String> cards = sReceived.get(normalize(number));
			return cards == null ? new ArrayList<String>() : new ArrayList<String>(cards);
		}
	}

	/** Records a card as sent to a number (also for tests, as a send from another phone). */
	public static void send(String number, String mm) {
		number = normalize(number);
		synchronized (sReceived) {
			Set<String> cards = sReceived.get(number);
			if (cards == null) {
				cards = new LinkedHashSet<String>();
				sReceived.put(number, cards);
			}
			cards.add(mm);
		}
	}

	private static List<String> numbers(String cell) {
		List<String> numbers = new ArrayList<String>();
		if (cell != null) {
			for (String n : cell.split(",")) {
				String number = normalize(n);
				if (!number.isEmpty()) {
					numbers.add(number);
				}
			}
		}
		return numbers;
	}

	/** The digits of a number, without the +86 country code. */
	static String normalize(String number) {
		if (number == null) {
			return "";
		}
		String digits = number.replaceAll("[^\\d]", "");
		if (number.trim().startsWith("+86")) {
			digits = digits.substring(2);
		}
		return digits;
	}

	private static String info(String name, String value) {
		return "<info " + name + "=\"" + escape(value == null ? "" : value) + "\"/>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
