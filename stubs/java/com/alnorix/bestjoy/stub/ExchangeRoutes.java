package com.alnorix.bestjoy.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StubServer): card exchange topics. A card creates a topic
 * under a password; other cards join it with that password and then list each other's cards.
 * Dates are as the app sends them: the topic time yyyyMMddHHmm, the end of a topic either 10, 30
 * or 60 days from its creation or a day yyyyMMdd (the topic stays open through that day).
 */
class ExchangeRoutes {

	/** A topic: who made it, when and where it is, until when it is open, and its cards. */
	static class Topic {
		int id;
		String password, ownerMm, ownerCell, subject, time, place;
		String start, end;
		/** The cards that joined, in order: mm to the date they joined. */
		final Map<String, String> members = new LinkedHashMap<String, String>();
		/** The number each card joined with. */
		final Map<String, String> cells = new LinkedHashMap<String, String>();
	}

	private static final List<Topic> sTopics = new ArrayList<Topic>();
	private static int sNextId = 1000;

	static void register(StubServer server) {
		server.state.onReset(() -> {
			sTopics.clear();
			sNextId = 1000;
		});
		server.route("/cell/createExchange.aspx", req -> status(create(req)));
		server.route("/cell/joinExchange.aspx", req -> StubServer.Reply.xml("<vcf><id>" + join(req) + "</id></vcf>"));
		server.route("/cell/exchangeHistory.aspx", req -> history(req.q("MM")));
		server.route("/cell/exchangeList.aspx", req -> list(server.state, req.q("id")));
	}

	private static StubServer.Reply status(boolean created) {
		return StubServer.Reply.xml("<status>" + (created ? "sucessed" : "failed") + "</status>");
	}

	private static SimpleDateFormat day() {
		return new SimpleDateFormat("yyyyMMdd");
	}

	/** The topic open under a password: the newest with it. */
	private static Topic byPassword(String password) {
		for (int i = sTopics.size() - 1; i >= 0; i--) {
			if (sTopics.get(i).password.equals(password)) {
				return sTopics.get(i);
			}
		}
		return null;
	}

	private static boolean expired(Topic topic) {
		return day().format(new Date()).compareTo(topic.end) > 0;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static boolean create(StubServer.Request req) {
		String mm = req.q("MM"), pwd = req.q("pwd"), valid = req.q("valid"), time = req.q("time");
		if (empty(mm) || empty(pwd) || empty(valid)) {
			return false;
		}
		Topic open = byPassword(pwd);
		if (open != null && !expired(open)) {
			// The password names one open topic.
			return false;
		}
		Calendar end = Calendar.getInstance();
		if (valid.matches("10|30|60")) {
			end.add(Calendar.DAY_OF_MONTH, Integer.parseInt(valid));
		} else {
			try {
				SimpleDateFormat day = day();
				day.setLenient(false);
				end.setTime(day.parse(valid));
			} catch (ParseException e) {
				return false;
			}
		}
		if (!empty(time)) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
				format.setLenient(false);
				format.parse(time);
			} catch (ParseException e) {
				return false;
			}
		}
		Topic topic = new Topic();
		topic.id = ++sNextId;
		topic.password = pwd;
		topic.ownerMm = mm;
		topic.ownerCell = req.q("cell");
		topic.subject = req.q("subject");
		topic.time = time;
		topic.place = req.q("place");
		topic.start = day().format(new Date());
		topic.end = day().format(end.getTime());
		sTopics.add(topic);
		return true;
	}

	/** The topic id, -1 for a password no topic has, -2 for a topic past its end. */
	private static int join(StubServer.Request req) {
		String mm = req.q("MM"), pwd = req.q("pwd");
		Topic topic = empty(mm) || empty(pwd) ? null : byPassword(pwd);
		if (topic == null) {
			return -1;
		}
		if (expired(topic)) {
			return -2;
		}
		if (!topic.members.containsKey(mm)) {
			topic.members.put(mm, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			topic.cells.put(mm, req.q("cell"));
		}
		return topic.id;
	}

	/** The topics a card made or joined, newest first. */
	private static StubServer.Reply history(String mm) {
		List<Topic> topics = new ArrayList<Topic>();
		for (Topic topic : sTopics) {
			if (mm != null && (mm.equals(topic.ownerMm) || topic.members.containsKey(mm))) {
				topics.add(0, topic);
			}
		}
		StringBuilder xml = new StringBuilder("<vcfs><vcfcount>").append(topics.size()).append("</vcfcount>");
		for (Topic t : topics) {
			xml.append("<vcf>");
			element(xml, "id", String.valueOf(t.id));
			element(xml, "start", t.start);
			element(xml, "activityname", t.subject);
			element(xml, "activityTime", t.time);
			element(xml, "address", t.place);
			element(xml, "end", t.end);
			element(xml, "cell", t.ownerCell);
			element(xml, "pwd", t.password);
			element(xml, "mm", t.ownerMm);
			xml.append("</vcf>");
		}
		return StubServer.Reply.xml(xml.append("</vcfs>").toString());
	}

	/** The cards that joined a topic; none for a topic the server does not know. */
	private static StubServer.Reply list(StubState state, String id) {
		StringBuilder xml = new StringBuilder("<vcfs>");
		for (Topic t : sTopics) {
			if (String.valueOf(t.id).equals(id)) {
				for (Map.Entry<String, String> member : t.members.entrySet()) {
					StubState.Card card = state.cards.get(member.getKey());
					xml.append("<vcf>");
					element(xml, "date", member.getValue());
					element(xml, "cell", card != null && card.tel != null ? card.tel : t.cells.get(member.getKey()));
					element(xml, "mm", member.getKey());
					element(xml, "userName", card == null ? null : card.name);
					element(xml, "org", card == null ? null : card.org);
					element(xml, "tl", card == null ? null : card.title);
					element(xml, "id", String.valueOf(t.id));
					xml.append("</vcf>");
				}
			}
		}
		return StubServer.Reply.xml(xml.append("</vcfs>").toString());
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>');
		if (value != null) {
			xml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
	}
}
