/*
 * Parses a scanned text as a vCard into an AddressBookParsedResult. parse checks the BEGIN:VCARD
 * start and finds the names, from FN or else N. It gathers every other property through
 * matchVCardPrefixedField, which unfolds lines, splits each property into name, parameters and
 * value, and decodes quoted-printable. The helper methods then turn those raw matches, value first
 * and parameters after, into the result's strings and arrays. All methods but parse are static and
 * share no state.
 */
package com.google.zxing.client.result;

import android.util.Base64;

import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's own copy of zxing's vCard parser (it replaces zxing core's class of the same name on
 * the class path). Besides the contact fields it reads the card's own fields: the card number
 * from X-MM, the photo from a base64 PHOTO and the cloud address from URL.
 * matchVCardPrefixedField and matchSingleVCardPrefixedField keep the forms zxing core's
 * VEventResultParser calls: each match is the value followed by the property's parameters.
 */
public final class VCardResultParser extends ResultParser {

	/**
	 * A line break followed by a space or tab continues the previous line. Removing the break and
	 * that one whitespace character rejoins the two parts: "NOTE:ab\r\n cd" becomes "NOTE:abcd".
	 */
	private static final Pattern FOLDED_LINE = Pattern.compile("\r?\n[ \t]");
	private static final Pattern LINES = Pattern.compile("\r\n|\r|\n");

	@Override
	public AddressBookParsedResult parse(Result result) {
		String rawText = getMassagedText(result);
		// Leading whitespace is trimmed and the prefix is compared ignoring case, so "
		// begin:vcard" passes. A null result tells the caller the text is not a vCard.
		if (!rawText.trim().regionMatches(true, 0, "BEGIN:VCARD", 0, 11)) {
			return null;
		}
		String[] names = toValues(matchVCardPrefixedField("FN", rawText, true, false));
		// FN wins. N is assembled into names only when no FN line has a value.
		if (names == null) {
			names = toNames(matchVCardPrefixedField("N", rawText, true, true));
		}
		// A card with neither FN nor N gives no result at all, even if it has phones or emails.
		if (names == null) {
			return null;
		}
		// The TEL matches are gathered once, so the numbers and their types come from the same
		// list and stay index-aligned.
		List<List<String>> tels = matchVCardPrefixedField("TEL", rawText, true, false);
		AddressBookParsedResult parsed = new AddressBookParsedResult(names,
				null,
				toValues(tels),
				toTypes(tels),
				toValue(matchSingleVCardPrefixedField("NOTE", rawText, false, false)),
				toValues(matchVCardPrefixedField("EMAIL", rawText, true, false)),
				toComponents(matchSingleVCardPrefixedField("ORG", rawText, true, true)),
				toValue(matchSingleVCardPrefixedField("BDAY", rawText, true, false)),
				toAddresses(matchVCardPrefixedField("ADR", rawText, true, true)),
				toValues(matchVCardPrefixedField("URL", rawText, true, false)),
				rawText,
				toValue(matchSingleVCardPrefixedField("X-MM", rawText, true, false)));
		// The constructor takes no title, so it is set here afterwards.
		parsed.title = toValue(matchSingleVCardPrefixedField("TITLE", rawText, true, false));
		List<String> photo = matchSingleVCardPrefixedField("PHOTO", rawText, true, false);
		// Only a PHOTO whose parameters name base64 is decoded. A PHOTO given as a link, or with
		// no encoding parameter, leaves photo null.
		if (photo != null && isBase64(photo)) {
			try {
				// Only the first PHOTO is read. A value that is not valid base64 makes decode
				// throw, which leaves photo null instead of failing the whole card.
				parsed.photo = Base64.decode(photo.get(0), Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				parsed.photo = null;
			}
		}
		return parsed;
	}

	/**
	 * Every property named prefix in rawText (group prefixes such as "item1." ignored): its value,
	 * unescaped and decoded, followed by its parameters. With parseFieldDivider the components of a
	 * structured value are separated by '\n'. Empty values are skipped.
	 */
	static List<List<String>> matchVCardPrefixedField(CharSequence prefix, String rawText, boolean trim,
			boolean parseFieldDivider) {
		List<List<String>> matches = null;
		// Unfolding runs on the whole text before splitting, so a folded property is seen as one
		// line. The -1 limit keeps trailing empty lines; they have no colon and are skipped.
		String[] lines = LINES.split(FOLDED_LINE.matcher(rawText).replaceAll(""), -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// A colon inside a double-quoted parameter does not end the property head. In
			// TEL;TYPE="a:b":123 the value is 123.
			int colon = indexOfUnquoted(line, ':');
			if (colon < 0) {
				continue;
			}
			String[] head = line.substring(0, colon).split(";");
			// A group prefix is dropped: "item1.EMAIL" yields "EMAIL". With no dot, lastIndexOf
			// gives -1 and the whole name is kept.
			String name = head[0].substring(head[0].lastIndexOf('.') + 1);
			if (!name.equalsIgnoreCase(prefix.toString())) {
				continue;
			}
			List<String> match = new ArrayList<String>();
			boolean quotedPrintable = false;
			String charset = "UTF-8";
			// Every parameter is kept in the match, recognised or not, so toTypes and isBase64 can
			// read them later.
			for (int j = 1; j < head.length; j++) {
				String param = head[j];
				String upper = param.toUpperCase(Locale.ENGLISH);
				if (upper.equals("ENCODING=QUOTED-PRINTABLE") || upper.equals("QUOTED-PRINTABLE")) {
					quotedPrintable = true;
				} else if (upper.startsWith("CHARSET=")) {
					// The charset keeps its original case. decodeQuotedPrintable falls back to the
					// platform default charset when Java does not know this one.
					charset = param.substring(8);
				}
				match.add(param);
			}
			String value = line.substring(colon + 1);
			if (quotedPrintable) {
				// a '=' at the end of a line continues the value on the next line
				while (value.endsWith("=") && i + 1 < lines.length) {
					value = value.substring(0, value.length() - 1) + lines[++i];
				}
				value = decodeQuotedPrintable(value, charset);
			}
			if (trim) {
				value = value.trim();
			}
			// Structured values are split into components before unescaping, so an escaped \;
			// stays inside its component.
			if (parseFieldDivider) {
				value = splitComponents(value);
			} else {
				value = unescape(value);
			}
			// A property whose value is empty after trimming and unescaping is dropped entirely,
			// parameters included.
			if (value.length() == 0) {
				continue;
			}
			// Putting the value in front keeps index 0 as the value and indexes 1 and up as the
			// parameters, which every helper below relies on.
			match.add(0, value);
			if (matches == null) {
				matches = new ArrayList<List<String>>();
			}
			matches.add(match);
		}
		// The result is null, never an empty list, when nothing matched.
		return matches;
	}

	static List<String> matchSingleVCardPrefixedField(CharSequence prefix, String rawText, boolean trim,
			boolean parseFieldDivider) {
		List<List<String>> values = matchVCardPrefixedField(prefix, rawText, trim, parseFieldDivider);
		// Only the first match counts; later properties with the same name are ignored.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Each double quote toggles the quoted state, and quotes cannot be escaped. The result is -1
	 * when c appears only inside quotes.
	 */
	private static int indexOfUnquoted(String line, char c) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == c && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/** Unescaped components of a structured value (split on unescaped ';'), joined by '\n'. */
	private static String splitComponents(String value) {
		StringBuilder result = new StringBuilder(value.length());
		StringBuilder component = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// An escape pair is copied whole, so an escaped ';' does not split; unescape removes
			// the backslash later. Example: "Lee;Ann\;B;;" gives "Lee\nAnn;B\n\n".
			if (c == '\\' && i + 1 < value.length()) {
				component.append(c).append(value.charAt(++i));
			} else if (c == ';') {
				result.append(unescape(component.toString())).append('\n');
				component.setLength(0);
			} else {
				component.append(c);
			}
		}
		result.append(unescape(component.toString()));
		// a value of empty components only is empty
		return result.toString().trim().length() == 0 ? "" : result.toString();
	}

	private static String unescape(String value) {
		// A value without backslashes is returned unchanged.
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				// \n or \N becomes a newline, and any other escaped character is kept without its
				// backslash: "Wu\, Sons" becomes "Wu, Sons". A lone backslash at the end is kept.
				result.append(next == 'n' || next == 'N' ? '\n' : next);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static String decodeQuotedPrintable(String value, String charset) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only '=' followed by two hex digits is decoded, so a stray '=' passes through
			// literally. Example: "=C3=A9" yields the bytes 0xC3 0xA9, which UTF-8 reads as é.
			if (c == '=' && i + 2 < value.length() && parseHexDigit(value.charAt(i + 1)) >= 0
					&& parseHexDigit(value.charAt(i + 2)) >= 0) {
				bytes.write((parseHexDigit(value.charAt(i + 1)) << 4) + parseHexDigit(value.charAt(i + 2)));
				i += 2;
			} else {
				bytes.write(c);
			}
		}
		try {
			return bytes.toString(charset);
		} catch (UnsupportedEncodingException e) {
			return bytes.toString();
		}
	}

	private static boolean isBase64(List<String> match) {
		// Index 0 is the value, so the search starts at the parameters.
		for (int i = 1; i < match.size(); i++) {
			String param = match.get(i).toUpperCase(Locale.ENGLISH);
			if (param.equals("ENCODING=B") || param.equals("ENCODING=BASE64") || param.equals("BASE64")) {
				return true;
			}
		}
		return false;
	}

	private static String toValue(List<String> match) {
		return match == null ? null : match.get(0);
	}

	private static String[] toValues(List<List<String>> matches) {
		if (matches == null) {
			return null;
		}
		String[] values = new String[matches.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = matches.get(i).get(0);
		}
		return values;
	}

	/** The TYPE of each match ("CELL", "WORK,VOICE"...), null where it has none. */
	private static String[] toTypes(List<List<String>> matches) {
		if (matches == null) {
			return null;
		}
		String[] types = new String[matches.size()];
		for (int i = 0; i < types.length; i++) {
			StringBuilder type = new StringBuilder();
			List<String> match = matches.get(i);
			for (int j = 1; j < match.size(); j++) {
				String param = match.get(j);
				int equals = param.indexOf('=');
				// A bare parameter such as CELL counts as a type just like TYPE=CELL, and quotes
				// are removed. Example: TEL;TYPE=WORK;VOICE gives "WORK,VOICE", while CHARSET=...
				// is skipped.
				if (equals < 0 || param.substring(0, equals).equalsIgnoreCase("TYPE")) {
					if (type.length() > 0) {
						type.append(',');
					}
					type.append(param.substring(equals + 1).replace("\"", ""));
				}
			}
			types[i] = type.length() > 0 ? type.toString() : null;
		}
		return types;
	}

	/** The non-empty components of a structured value, joined by a space. */
	private static String toComponents(List<String> match) {
		if (match == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		// The components are the '\n'-separated parts made by splitComponents, and empty ones are
		// skipped. Example: ADR ";;1 Main St;Town;;;" gives "1 Main St Town".
		for (String component : match.get(0).split("\n")) {
			if (component.trim().length() > 0) {
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append(component.trim());
			}
		}
		return result.toString();
	}

	private static String[] toAddresses(List<List<String>> matches) {
		if (matches == null) {
			return null;
		}
		String[] addresses = new String[matches.size()];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = toComponents(matches.get(i));
		}
		return addresses;
	}

	/** N components (family;given;additional;prefix;suffix) as "prefix given additional family suffix". */
	private static String[] toNames(List<List<String>> matches) {
		if (matches == null) {
			return null;
		}
		String[] names = new String[matches.size()];
		// N lists family, given, additional, prefix and suffix. This order rebuilds the name as
		// prefix, given, additional, family, suffix. Example: N:Family;Given;;Dr.; gives "Dr.
		// Given Family".
		int[] order = {3, 1, 2, 0, 4};
		for (int i = 0; i < names.length; i++) {
			// The -1 limit keeps trailing empty components so the indexes line up. The bound check
			// still covers an N with fewer than five components.
			String[] components = matches.get(i).get(0).split("\n", -1);
			StringBuilder name = new StringBuilder();
			for (int index : order) {
				if (index < components.length && components[index].trim().length() > 0) {
					if (name.length() > 0) {
						name.append(' ');
					}
					name.append(components[index].trim());
				}
			}
			names[i] = name.toString();
		}
		return names;
	}
}
