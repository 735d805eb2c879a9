/*
 * Collects the content URIs of the provider's tables together with builders for the service URLs
 * whose replies fill them. Each nested class pairs one table's CONTENT_URI with the URL builders
 * for its data. All table URIs hang off CONTENT_URI through table(). The URL builders start from
 * SERVICE, QUAN or ZHANHUI. Phone numbers are encoded with Contents.MingDang.encode, while md,
 * qmd, pmd and zhid values are appended as given.
 */
package com.alnorix.bestjoy.bjnote.provider;

import android.net.Uri;

import com.alnorix.bestjoy.bjnote.Contents;

/**
 * The addresses of BjnoteProvider's tables, and of the server data that fills them.
 */
public class BjnoteContent {

	public static final String AUTHORITY = "com.alnorix.bestjoy.bjnote.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * A projection for queries that need only the row id.
	 */
	public static final String[] ID_PROJECTION = new String[] { "_id" };

	private static final String SERVICE = "http://www.cardservice.example/";
	private static final String QUAN = SERVICE + "quan/";
	private static final String ZHANHUI = SERVICE + "zht/";

	/**
	 * Uri.withAppendedPath appends the path to CONTENT_URI as already encoded text.
	 */
	private static Uri table(String path) {
		return Uri.withAppendedPath(CONTENT_URI, path);
	}

	public static class MyCard {
		public static final Uri CONTENT_URI = table("mycard");
	}

	public static class ReceivedContact {
		public static final Uri CONTENT_URI = table("receive");
	}

	public static class ExchangeTopic {
		public static final Uri CONTENT_URI = table("exchangetopic");
	}

	public static class ExchangeTopicList {
		public static final Uri CONTENT_URI = table("exchangetopiclist");
	}

	public static class Accounts {
		public static final Uri CONTENT_URI = table("accounts");

		/**
		 * md is appended as given, without the encoding that the cell numbers below receive.
		 */
		public static String buildAccountAvator(String md) {
			return SERVICE + "cell/accountAvator.aspx?MD=" + md;
		}
	}

	public static class CircleTopic {
		public static final Uri CONTENT_URI = table("circletopic");

		/** The circles of a phone number. */
		public static String getCircleTopic(String tel) {
			// The number is encoded with Contents.MingDang.encode, as in MonitorSandbox's contact
			// query, before it joins the URL.
			return QUAN + "getQuans.aspx?cell=" + Contents.MingDang.encode(tel);
		}

		public static String getCircleTopicIcon(String qmd) {
			return QUAN + "quanIcon.aspx?QMD=" + qmd;
		}
	}

	public static class CircleTopicList {
		public static final Uri CONTENT_URI = table("circletopiclist");

		/** The members of a circle. */
		public static String getCircleTopicList(String qmd) {
			// qmd is appended as given, like every circle and member key in this class.
			return QUAN + "getPeople.aspx?QMD=" + qmd;
		}
	}

	public static class CircleMemberDetail {
		public static final Uri CONTENT_URI = table("circlememberdetail");

		public static String getCircleMemberDetail(String pmd) {
			return QUAN + "getPerson.aspx?PMD=" + pmd;
		}

		/**
		 * The large photo and the thumbnail differ only in their folder, and both take the file
		 * name as given.
		 */
		public static String getLargePhoto(String photoName) {
			return QUAN + "photo/" + photoName;
		}

		public static String getThumbnailPhoto(String photoName) {
			return QUAN + "thumbnail/" + photoName;
		}
	}

	public static class CircleQuanDetail {
		public static final Uri CONTENT_URI = table("quanphoto");

		public static String getCircleQuanPhotoes(String qmd) {
			return QUAN + "getQuanPhotos.aspx?QMD=" + qmd;
		}
	}

	public static class Feedback {
		public static final Uri CONTENT_URI = table("feedback");

		/** The messages left for a circle or member (qmd), as the viewer (pmd) may see them. */
		public static String buildFeedback(String qmd, String pmd) {
			// qmd and pmd are both appended without encoding.
			return QUAN + "getMessages.aspx?QMD=" + qmd + "&&PMD=" + pmd;
		}

		/** Callers append the encoded from|to|content|public. */
		public static String buildPostFeedbackBaseUrl() {
			return QUAN + "postMessage.aspx?para=";
		}
	}

	public static class ZHT {
		public static final Uri CONTENT_URI = table("zht");

		/** The exhibition cards of a phone number. */
		public static String buildAllZhtCard(String tel) {
			// tel is encoded the same way as in CircleTopic.getCircleTopic.
			return ZHANHUI + "getZht.aspx?cell=" + Contents.MingDang.encode(tel);
		}

		/**
		 * The full image and the thumbnail are fetched by the same zhid.
		 */
		public static String buildZhtCardImage(String zhid) {
			return ZHANHUI + "image.aspx?zhid=" + zhid;
		}

		public static String buildZhtCardThumbnailImage(String zhid) {
			return ZHANHUI + "thumbnail.aspx?zhid=" + zhid;
		}
	}
}
