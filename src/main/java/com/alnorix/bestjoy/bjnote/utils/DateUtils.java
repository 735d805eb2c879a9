/*
 * Holds shared date formats for topics and turns server times and calendar days into display text,
 * reading day names from the app's string resources.
 */
package com.alnorix.bestjoy.bjnote.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.alnorix.bestjoy.bjnote.BJfileApp;
import com.alnorix.bestjoy.bjnote.R;

/**
 * Date formats of exchange topics: shown, and sent to the server.
 */
public class DateUtils {

	public static final DateFormat TOPIC_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat TOPIC_TIME_FORMAT = new SimpleDateFormat("HH:mm");
	/** Sent to the server; also part of file names. */
	public static final DateFormat TOPIC_CREATE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	public static final DateFormat TOPIC_CREATE_DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
	private static final DateFormat ACTIVITY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static final int[] WEEK_DAYS = new int[] { R.string.sunday, R.string.monday, R.string.tuesday,
			R.string.wenesday, R.string.thursday, R.string.friday, R.string.saturday };
	private static final DateUtils mInstance = new DateUtils();

	public static DateUtils getInstance() {
		return mInstance;
	}

	public String getWeekDay(Calendar calendar) {
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives an index
		// from 0 to 6 into WEEK_DAYS; MONDAY (2) picks R.string.monday.
		return BJfileApp.getInstance().getString(WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]);
	}

	/** A topic time as the server sends it, for display. */
	public static String getActivityDate(String serverTime) {
		if (serverTime == null) {
			return "";
		}
		try {
			// Parses the yyyyMMddHHmm server form and rewrites it with a dashed date and a colon
			// time. Text that doesn't parse is shown as it came.
			return ACTIVITY_DATE_FORMAT.format(TOPIC_CREATE_DATE_TIME_FORMAT.parse(serverTime));
		} catch (ParseException e) {
			return serverTime;
		}
	}
}
