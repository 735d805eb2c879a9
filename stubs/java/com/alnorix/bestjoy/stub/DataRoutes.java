/*
 * Keeps seed exhibitions and uploaded backups in static maps under the sBackups lock, reloading
 * the seed and clearing backups on each reset and once at registration; routes list guest cards,
 * draw images, serve surveys, store and list backups, and find a card by number in
 * StubState.cards.
 */
package com.alnorix.bestjoy.stub;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in server (see StubServer): the exhibition cards, the address-book backups
 * and the lookup of a card by phone number.
 * The exhibitions come from the seed file stubs/seed/zht.xml (no screen of the app creates them),
 * loaded again on each reset; their guest cards go into StubState.cards. The backups are what the
 * app uploads, kept by file name.
 */
public class DataRoutes {

	/** The seed file, relative to the project folder, where the tests and the start command run. */
	static final File SEED = new File("stubs/seed/zht.xml");

	/** An exhibition of the seed: its id, name, colour, survey questions and guests. */
	static class Exhibition {
		String zhid, name;
		int rgb;
		final List<String> questions = new ArrayList<String>();
		/** The guests: phone number to guest card mm. */
		final Map<String, String> guests = new LinkedHashMap<String, String>();
	}

	private static final Map<String, Exhibition> sExhibitions = new LinkedHashMap<String, Exhibition>();
	/** The uploaded backups, by file name: the vCard file's bytes. */
	private static final Map<String, byte[]> sBackups = new LinkedHashMap<String, byte[]>();

	static void register(StubServer server) {
		final StubState state = server.state;
		Runnable reset = new Runnable() {
			public void run() {
				synchronized (sBackups) {
					sBackups.clear();
					sExhibitions.clear();
					loadSeed(state);
				}
			}
		};
		state.onReset(reset);
		reset.run();

		// BjnoteContent.ZHT.buildAllZhtCard: the guest cards that the number holds, per exhibition.
		server.route("/zht/getZht.aspx", req -> {
			String cell = req.q("cell");
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<zhanhui>");
			synchronized (sBackups) {
				for (Exhibition e : sExhibitions.values()) {
					String mm = e.guests.get(cell);
					if (mm != null) {
						xml.append("<eachzhanhui><zhanid>").append(esc(e.zhid)).append("</zhanid><GuestMM>")
								.append(esc(mm)).append("</GuestMM></eachzhanhui>");
					}
				}
			}
			return StubServer.Reply.xml(xml.append("</zhanhui>").toString());
		});

		// BjnoteContent.ZHT.buildZhtCardImage and buildZhtCardThumbnailImage: the exhibition's
		// front image and its thumbnail (which the card view shows as the back), in its colour.
		server.route("/zht/image.aspx", req -> image(req.q("zhid"), 480, 300, false));
		server.route("/zht/thumbnail.aspx", req -> image(req.q("zhid"), 160, 100, true));

		// ZhtWenjuan: the survey page of an exhibition for one of its guests.
		server.route("/zht/zhtwj.aspx", req -> {
			Exhibition e;
			synchronized (sBackups) {
				e = sExhibitions.get(req.q("zhid"));
			}
			String cell = req.q("cell");
			if (e == null || cell == null || req.q("MM") == null || !req.q("MM").equals(e.guests.get(cell))) {
				return StubServer.Reply.notFound();
			}
			StubState.Card guest = state.cards.get(req.q("MM"));
			StringBuilder html = new StringBuilder("<html><head><title>").append(esc(e.name))
					.append("</title></head><body><h1>").append(esc(e.name)).append("</h1><p>")
					.append(esc(guest == null ? cell : guest.name)).append("</p><form method=\"post\">");
			for (int i = 0; i < e.questions.size(); i++) {
				html.append("<p>").append(esc(e.questions.get(i))).append("<br><input name=\"q").append(i + 1).append("\"></p>");
			}
			StubServer.Reply reply = StubServer.Reply.text(html.append("<input type=\"submit\"></form></body></html>").toString());
			reply.contentType = "text/html; charset=utf-8";
			return reply;
		});

		// ContactBackupManager.uploadContactsBackupLocked: the file's bytes and "\r\n" as the whole
		// body, its name in the "filename" header; "success", or "failed" without a plain name.
		server.route("/cell/getVcf.ashx", req -> {
			String name = req.headers.get("filename");
			if (!"POST".equals(req.method) || !isPlainName(name)) {
				return StubServer.Reply.text("failed");
			}
			byte[] body = req.body;
			if (body.length >= 2 && body[body.length - 2] == '\r' && body[body.length - 1] == '\n') {
				body = Arrays.copyOf(body, body.length - 2);
			}
			synchronized (sBackups) {
				sBackups.put(name, body);
			}
			return StubServer.Reply.text("success");
		});

		// ContactBackupManager.getContactsBackupServiceUrl: the backups of an account (named
		// "{md}-{IMEI}_{time}.vcf"), as RestoreContactsInfo.parseList reads them.
		server.route("/cell/getVcfAddrByMD.ashx", req -> {
			String md = req.q("MD");
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info><MD>")
					.append(esc(md)).append("</MD>");
			synchronized (sBackups) {
				for (String name : sBackups.keySet()) {
					if (md != null && !md.isEmpty() && name.startsWith(md + "-")) {
						xml.append("<addr>").append(esc(name)).append("</addr>");
					}
				}
			}
			return StubServer.Reply.xml(xml.append("</info>").toString());
		});

		// ContactBackupManager.getContactsBackupServiceDownloadUrl: a backup file, or 404.
		server.routePrefix("/cell/savevcf/", req -> {
			String name = StubServer.decode(req.path.substring(req.path.lastIndexOf('/') + 1));
			byte[] file;
			synchronized (sBackups) {
				file = sBackups.get(name);
			}
			return file == null ? StubServer.Reply.notFound() : StubServer.Reply.bytes(file, "text/x-vcard; charset=utf-8");
		});

		// The caller-card monitor (MonitorSandbox): the card of a phone number, one attribute per
		// <info> as ContactInfo.parse reads them, "title" holding the company; <contact/> when
		// the number has no card. An account's own card comes before a guest card.
		server.route("/cell/getContactByCell.aspx", req -> {
			String cell = req.q("cell");
			StubState.Card found = null;
			for (StubState.Card card : state.cards.values()) {
				if (cell != null && cell.equals(card.tel) && (found == null || found.accountMd == null && card.accountMd != null)) {
					found = card;
				}
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<contact>");
			if (found != null) {
				xml.append("<info name=\"").append(esc(found.name)).append("\"/>");
				if (found.org != null && !found.org.isEmpty()) {
					xml.append("<info title=\"").append(esc(found.org)).append("\"/>");
				}
				xml.append("<info mm=\"").append(esc(found.mm)).append("\"/>");
			}
			return StubServer.Reply.xml(xml.append("</contact>").toString());
		});
	}

	/** The backups uploaded so far, by file name. */
	public static Map<String, byte[]> backups() {
		synchronized (sBackups) {
			return new LinkedHashMap<String, byte[]>(sBackups);
		}
	}

	/** Reads the seed's exhibitions and puts their guest cards into the state. */
	private static void loadSeed(StubState state) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SEED);
			NodeList list = doc.getDocumentElement().getElementsByTagName("exhibition");
			for (int i = 0; i < list.getLength(); i++) {
				Element ex = (Element) list.item(i);
				Exhibition e = new Exhibition();
				e.zhid = ex.getAttribute("zhid");
				e.name = ex.getAttribute("name");
				e.rgb = Integer.parseInt(ex.getAttribute("color"), 16);
				NodeList questions = ex.getElementsByTagName("question");
				for (int j = 0; j < questions.getLength(); j++) {
					e.questions.add(questions.item(j).getTextContent().trim());
				}
				NodeList guests = ex.getElementsByTagName("guest");
				for (int j = 0; j < guests.getLength(); j++) {
					Element g = (Element) guests.item(j);
					StubState.Card card = new StubState.Card();
					card.mm = g.getAttribute("mm");
					card.tel = g.getAttribute("cell");
					card.password = card.mm.substring(card.tel.length());
					card.name = g.getAttribute("name");
					card.org = g.getAttribute("org");
					card.title = g.getAttribute("title");
					e.guests.put(card.tel, card.mm);
					state.cards.put(card.mm, card);
				}
				sExhibitions.put(e.zhid, e);
			}
		} catch (Exception e) {
			throw new IllegalStateException("can't read the seed " + SEED.getAbsolutePath(), e);
		}
	}

	/** A PNG of the exhibition's colour (the thumbnail lighter), or 404 for an unknown zhid. */
	private static StubServer.Reply image(String zhid, int width, int height, boolean thumbnail) throws IOException {
		Exhibition e;
		synchronized (sBackups) {
			e = zhid == null ? null : sExhibitions.get(zhid);
		}
		if (e == null) {
			return StubServer.Reply.notFound();
		}
		Color color = new Color(e.rgb);
		if (thumbnail) {
			color = color.brighter();
		}
		return StubServer.Reply.png(color.getRGB() & 0xFFFFFF, width, height);
	}

	private static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
