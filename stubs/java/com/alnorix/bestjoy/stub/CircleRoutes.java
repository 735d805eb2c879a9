/*
 * Rebuilds circles, members, photo colours and seed messages from circles.xml on each reset,
 * putting each member's card into StubState.cards and its photo into CardRoutes, then answers
 * circle queries as XML or one-colour PNGs and appends posted guestbook messages.
 */
package com.alnorix.bestjoy.stub;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the stand-in server (see StubServer): the circles. No screen of the app creates
 * circles, members or photos, so they come from the seed file stubs/seed/circles.xml, read again
 * on every reset; the members' cards go into StubState.cards (served by /cell/getvcf.aspx) with
 * their avatars. The server answers the circles of a number, a circle's members and photos, a
 * member's photos, weibo and blog, draws each photo, icon and avatar as a PNG of one colour, and
 * keeps the messages the app posts to a circle's or a member's guestbook.
 */
public class CircleRoutes {

	/** The seed read on every reset. */
	private static final File SEED = new File("stubs/seed/circles.xml");

	static class Circle {
		String qmd, name, tag, summary, owner;
		int color;
		final List<Person> members = new ArrayList<Person>();
		final List<String> photos = new ArrayList<String>();
		final List<String> descs = new ArrayList<String>();
	}

	static class Person {
		String pmd, mm, name, org, title, weibo, blog;
		int color;
		final List<String> photos = new ArrayList<String>();
	}

	static class Message {
		String from, to, content, time;
		boolean open;
	}

	private static final Map<String, Circle> sCircles = new LinkedHashMap<String, Circle>();
	private static final Map<String, Person> sPeople = new LinkedHashMap<String, Person>();
	/** The colour of each photo by its name. */
	private static final Map<String, Integer> sPhotoColors = new LinkedHashMap<String, Integer>();
	/** Every message, oldest first. */
	private static final List<Message> sMessages = new ArrayList<Message>();

	static void register(StubServer server) {
		final StubState state = server.state;
		// Runs after StubState has emptied the cards and CardRoutes its avatars.
		state.onReset(() -> load(state));

		// BjnoteContent.CircleTopic.getCircleTopic: the circles with a member of this number.
		server.route("/quan/getQuans.aspx", req -> {
			String cell = req.q("cell");
			StringBuilder x = new StringBuilder("<Quans>");
			for (Circle c : sCircles.values()) {
				if (hasMemberOfNumber(c, cell)) {
					x.append("<Quan>").append(el("QMD", c.qmd)).append(el("QName", c.name))
							.append(el("QCount", String.valueOf(c.members.size()))).append("</Quan>");
				}
			}
			return StubServer.Reply.xml(x.append("</Quans>").toString());
		});

		// BjnoteContent.CircleTopic.getCircleTopicIcon
		server.route("/quan/quanIcon.aspx", req -> {
			Circle c = sCircles.get(req.q("QMD"));
			return c == null ? StubServer.Reply.notFound() : StubServer.Reply.png(c.color, 48, 48);
		});

		// BjnoteContent.CircleTopicList.getCircleTopicList: the members of a circle.
		server.route("/quan/getPeople.aspx", req -> {
			Circle c = sCircles.get(req.q("QMD"));
			if (c == null) {
				return StubServer.Reply.notFound();
			}
			StringBuilder x = new StringBuilder("<People>");
			for (Person p : c.members) {
				x.append("<Person>").append(el("PMD", p.pmd)).append(el("PNAME", p.name)).append(el("MM", p.mm))
						.append("</Person>");
			}
			return StubServer.Reply.xml(x.append("</People>").toString());
		});

		// BjnoteContent.CircleMemberDetail.getCircleMemberDetail: a member's weibo, blog and photos.
		server.route("/quan/getPerson.aspx", req -> {
			Person p = sPeople.get(req.q("PMD"));
			if (p == null) {
				return StubServer.Reply.notFound();
			}
			StringBuilder x = new StringBuilder("<person>").append(el("weibo", p.weibo)).append(el("blog", p.blog))
					.append(el("count", String.valueOf(p.photos.size())));
			for (String photo : p.photos) {
				x.append(el("photoaddr", photo));
			}
			return StubServer.Reply.xml(x.append("</person>").toString());
		});

		// BjnoteContent.CircleQuanDetail.getCircleQuanPhotoes: a circle's summary and photos.
		server.route("/quan/getQuanPhotos.aspx", req -> {
			Circle c = sCircles.get(req.q("QMD"));
			if (c == null) {
				return StubServer.Reply.notFound();
			}
			StringBuilder x = new StringBuilder("<info><quan>").append(el("tag", c.tag)).append(el("qname", c.name))
					.append(el("summary", c.summary)).append(el("qcontrol", c.owner));
			for (int i = 0; i < c.photos.size(); i++) {
				x.append(el("paddr", c.photos.get(i))).append(el("desc", c.descs.get(i)));
			}
			return StubServer.Reply.xml(x.append("</quan></info>").toString());
		});

		// BjnoteContent.CircleMemberDetail.getLargePhoto and getThumbnailPhoto
		server.routePrefix("/quan/photo/", req -> photo(req.path, 160, 120));
		server.routePrefix("/quan/thumbnail/", req -> photo(req.path, 40, 40));

		// Contents.MingDang.buildPmdAvatorUrl: the avatar of a person, for the guestbook rows.
		server.route("/cell/pmdavator.aspx", req -> {
			Person p = sPeople.get(req.q("PMD"));
			return p == null ? StubServer.Reply.notFound() : StubServer.Reply.png(p.color, 48, 48);
		});

		// BjnoteContent.Feedback.buildFeedback: the messages left for QMD (a circle or a member)
		// that PMD may read: the public ones, and the private ones PMD sent or received.
		server.route("/quan/getMessages.aspx", req -> {
			String to = req.q("QMD");
			String viewer = req.q("PMD");
			StringBuilder x = new StringBuilder("<messages>");
			for (int i = sMessages.size() - 1; i >= 0; i--) {
				Message m = sMessages.get(i);
				if (m.to.equals(to) && (m.open || m.from.equals(viewer) || m.to.equals(viewer))) {
					x.append("<message>").append(el("from", m.from)).append(el("fromName", nameOf(state, m.from)))
							.append(el("content", m.content)).append(el("mestime", m.time)).append("</message>");
				}
			}
			return StubServer.Reply.xml(x.append("</messages>").toString());
		});

		// BjnoteContent.Feedback.buildPostFeedbackBaseUrl: para=from|to|content|public (1, or 0
		// for private); the content is what lies between the second and the last '|'. The app
		// counts only "sussess" as success.
		server.route("/quan/postMessage.aspx", req -> {
			String para = req.q("para");
			String[] f = para == null ? new String[0] : para.split("\\|", -1);
			if (f.length < 4 || f[0].isEmpty() || !(sCircles.containsKey(f[1]) || sPeople.containsKey(f[1]))
					|| !("0".equals(f[f.length - 1]) || "1".equals(f[f.length - 1]))) {
				return StubServer.Reply.text("failed");
			}
			Message m = new Message();
			m.from = f[0];
			m.to = f[1];
			m.content = String.join("|", java.util.Arrays.copyOfRange(f, 2, f.length - 1)).trim();
			m.open = "1".equals(f[f.length - 1]);
			m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			if (m.content.isEmpty()) {
				return StubServer.Reply.text("failed");
			}
			sMessages.add(m);
			return StubServer.Reply.text("sussess");
		});
	}

	/** The messages kept so far, oldest first, as {from, to, content, public 1 or 0}. */
	public static List<String[]> messages() {
		synchronized (sMessages) {
			List<String[]> list = new ArrayList<String[]>();
			for (Message m : sMessages) {
				list.add(new String[] {m.from, m.to, m.content, m.open ? "1" : "0"});
			}
			return list;
		}
	}

	private static boolean hasMemberOfNumber(Circle c, String cell) {
		for (Person p : c.members) {
			if (p.mm.substring(0, 11).equals(cell)) {
				return true;
			}
		}
		return false;
	}

	/** A sender's name: the seed person's, or the name on a card of the account. */
	private static String nameOf(StubState state, String md) {
		Person p = sPeople.get(md);
		if (p != null) {
			return p.name;
		}
		for (StubState.Card card : state.cards.values()) {
			if (md.equals(card.accountMd)) {
				return card.name;
			}
		}
		return md;
	}

	private static StubServer.Reply photo(String path, int w, int h) {
		String name = StubServer.decode(path.substring(path.lastIndexOf('/') + 1));
		Integer color = sPhotoColors.get(name);
		return color == null ? StubServer.Reply.notFound() : StubServer.Reply.png(color, w, h);
	}


	private static String el(String tag, String text) {
		return "<" + tag + ">" + escape(text) + "</" + tag + ">";
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Empties the circles and reads the seed again; the members' cards go into state.cards. */
	private static void load(StubState state) {
		sCircles.clear();
		sPeople.clear();
		sPhotoColors.clear();
		synchronized (sMessages) {
			sMessages.clear();
		}
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SEED).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException("can't read the circles seed " + SEED.getAbsolutePath(), e);
		}
		for (Element ce : children(root, "circle")) {
			Circle c = new Circle();
			c.qmd = ce.getAttribute("qmd");
			c.name = ce.getAttribute("name");
			c.tag = ce.getAttribute("tag");
			c.summary = ce.getAttribute("summary");
			c.owner = ce.getAttribute("owner");
			c.color = color(ce.getAttribute("color"), c.qmd);
			for (Element me : children(ce, "member")) {
				Person p = sPeople.get(me.getAttribute("pmd"));
				if (p == null) {
					p = person(state, me);
				}
				c.members.add(p);
			}
			for (Element pe : children(ce, "photo")) {
				c.photos.add(photoOf(pe));
				c.descs.add(pe.getAttribute("desc"));
			}
			sCircles.put(c.qmd, c);
			for (Element msg : children(ce, "message")) {
				Message m = new Message();
				m.from = msg.getAttribute("from");
				m.to = msg.getAttribute("to");
				m.open = !"0".equals(msg.getAttribute("public"));
				m.time = msg.getAttribute("time");
				m.content = msg.getTextContent().trim();
				synchronized (sMessages) {
					sMessages.add(m);
				}
			}
		}
	}

	private static Person person(StubState state, Element me) {
		Person p = new Person();
		p.pmd = me.getAttribute("pmd");
		p.mm = me.getAttribute("mm");
		p.name = me.getAttribute("name");
		p.org = me.getAttribute("org");
		p.title = me.getAttribute("title");
		p.weibo = me.getAttribute("weibo");
		p.blog = me.getAttribute("blog");
		p.color = color(me.getAttribute("color"), p.pmd);
		for (Element pe : children(me, "photo")) {
			p.photos.add(photoOf(pe));
		}
		sPeople.put(p.pmd, p);
		StubState.Card card = new StubState.Card();
		card.mm = p.mm;
		card.accountMd = p.pmd;
		card.name = p.name;
		card.org = p.org;
		card.title = p.title;
		card.tel = p.mm.substring(0, 11);
		card.password = p.mm.substring(11);
		state.cards.put(card.mm, card);
		CardRoutes.setPhoto(card.mm, p.color);
		return p;
	}

	private static String photoOf(Element pe) {
		String name = pe.getAttribute("name");
		sPhotoColors.put(name, color(pe.getAttribute("color"), name));
		return name;
	}

	/** RRGGBB, or a colour made from the key when none is given. */
	private static int color(String rrggbb, String key) {
		if (rrggbb != null && !rrggbb.isEmpty()) {
			return Integer.parseInt(rrggbb, 16);
		}
		return (key.hashCode() & 0x7f7f7f) | 0x404040;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
