package com.alnorix.bestjoy.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stand-in server keeps: the accounts and their cards. A Routes class may keep more
 * itself; reset() empties all of it.
 */
public class StubState {

	/** An account: its md, and the phone number and password it logs in with. */
	public static class Account {
		public String md;
		public String tel;
		public String password;
	}

	/** A card: its number mm (tel followed by the card password) and its fields. */
	public static class Card {
		public String mm;
		public String accountMd;
		public String name, org, title, tel, password, email, address, note;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	private final List<Runnable> mResetHooks = new ArrayList<Runnable>();
	private long mNextMd = 20100755000L;

	/** A new account md. */
	public synchronized String newMd() {
		return String.valueOf(++mNextMd);
	}

	public Account accountByTel(String tel) {
		for (Account a : accounts.values()) {
			if (a.tel.equals(tel)) {
				return a;
			}
		}
		return null;
	}

	/** Runs on reset, for the state a Routes class keeps itself. */
	public void onReset(Runnable hook) {
		mResetHooks.add(hook);
	}

	public synchronized void reset() {
		accounts.clear();
		cards.clear();
		for (Runnable hook : mResetHooks) {
			hook.run();
		}
	}
}
