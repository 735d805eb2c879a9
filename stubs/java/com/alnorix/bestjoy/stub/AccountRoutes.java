/*
 * Answers the account paths from the shared StubState and keeps a one-colour PNG avatar per
 * account md in a static map, which the reset hook registered before the routes empties.
 */
package com.alnorix.bestjoy.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Part of the stand-in server (see StubServer): the accounts. Login, the find-password request,
 * the quick registration that creates an account with its first card, and the account avatars.
 */
public class AccountRoutes {

	/** The avatar of each account md, as PNG bytes; an account without one answers 404. */
	private static final Map<String, byte[]> sAvatars = new LinkedHashMap<String, byte[]>();

	static void register(StubServer server) {
		server.state.onReset(new Runnable() {
			public void run() {
				synchronized (sAvatars) {
					sAvatars.clear();
				}
			}
		});
		restore(server);
	}

	/** Serves the account paths, again after a test has put another answer on one of them. */
	public static void restore(StubServer server) {
		final StubState state = server.state;
		// Contents.MingDang.buildLogin: the account md and its card numbers, or "login failed".
		server.route("/cell/login.aspx", req -> {
			StubState.Account account = state.accountByTel(req.q("cell"));
			if (account == null || account.password == null || !account.password.equals(req.q("pwd"))) {
				return StubServer.Reply.text("login failed");
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info>");
			xml.append("<MD>").append(account.md).append("</MD>");
			for (String mm : cardsOf(state, account)) {
				xml.append("<mm>").append(mm).append("</mm>");
			}
			return StubServer.Reply.xml(xml.append("</info>").toString());
		});

		// Contents.MingDang.buildFindPassword: the password goes to a registered number by text.
		server.route("/cell/findpwd.aspx", req -> StubServer.Reply.text(
				state.accountByTel(req.q("cell")) != null ? "seceessful" : "no such number"));

		// NewAccountActivity: para=name|org|title|tel|pwd makes an account and its first card and
		// answers "md|pwd" as an ASMX string, or 000000 when the number is registered already.
		server.route("/ljzc.asmx/quickCreate", req -> {
			String para = req.q("para");
			String[] fields = para == null ? new String[0] : para.split("\\|", -1);
			if (fields.length != 5 || fields[3].isEmpty() || fields[4].isEmpty()) {
				StubServer.Reply bad = StubServer.Reply.text("para must be name|org|title|tel|pwd");
				bad.status = 400;
				return bad;
			}
			if (state.accountByTel(fields[3]) != null) {
				return StubServer.Reply.asmxString("000000");
			}
			StubState.Account account = new StubState.Account();
			account.md = state.newMd();
			account.tel = fields[3];
			account.password = fields[4];
			state.accounts.put(account.md, account);
			CardRoutes.addCard(state, account, fields);
			return StubServer.Reply.asmxString(account.md + "|" + account.password);
		});

		// BjnoteContent.Accounts.buildAccountAvator
		server.route("/cell/accountAvator.aspx", req -> {
			byte[] png;
			synchronized (sAvatars) {
				png = sAvatars.get(req.q("MD"));
			}
			return png == null ? StubServer.Reply.notFound() : StubServer.Reply.bytes(png, "image/png");
		});
	}

	/** Gives the account an avatar of one colour (0xRRGGBB), as the service keeps one per account. */
	public static void setAvatar(String md, int rgb) {
		synchronized (sAvatars) {
			sAvatars.put(md, StubServer.pngBytes(rgb, 48, 48));
		}
	}

	/** The card numbers of an account: every card that names it. */
	private static List<String> cardsOf(StubState state, StubState.Account account) {
		List<String> mms = new ArrayList<String>();
		for (StubState.Card card : state.cards.values()) {
			if (account.md.equals(card.accountMd)) {
				mms.add(card.mm);
			}
		}
		return mms;
	}

}
