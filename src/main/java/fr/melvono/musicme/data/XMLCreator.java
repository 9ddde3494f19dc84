/*
 * Builds the XML request bodies for playlist, track and listen-report calls with the Android
 * XmlSerializer writing into a StringWriter. Each public method opens the output, writes nested
 * elements, calls endDocument and returns the text. No startDocument call is made, so the output
 * has no XML declaration. Any exception escaping the body is rethrown as RuntimeException. The two
 * statistics builders also URL-encode the XML and prefix it with "metering=" for a form post. The
 * two private helpers emit either one value element or a parent wrapping one child.
 */
package fr.melvono.musicme.data;

import android.util.Xml;

import fr.fentefen.android.tools.debug.Log;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class XMLCreator {

	public static final String TAG = "XMLCreator";

	/**
	 * For name "Mix" and barcode "123" the result is
	 * <playlist><name>Mix</name><tracks><track><barcode>123</barcode></track></tracks></playlist>.
	 */
	public static String createUserPlaylist(String pPlaylistName, DataTrack pTrack) {
		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", "playlist");
			lSerializer.startTag("", "name");
			lSerializer.text(pPlaylistName);
			lSerializer.endTag("", "name");
			lSerializer.startTag("", "tracks");

			putTagInTag(lSerializer, "track", "barcode", pTrack.mBarcode);

			lSerializer.endTag("", "tracks");
			lSerializer.endTag("", "playlist");
			lSerializer.endDocument();

			String lCreatedXML = lWriter.toString();

			Log.i("TEST", lCreatedXML);

			return lCreatedXML;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the playlist id first, then one track/barcode pair per list entry in list order; an
	 * empty list yields an empty tracks element.
	 */
	public static String updateUserPlaylist(int pId, ArrayList<DataTrack> pList) {
		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", "playlist");
			putValueInTag(lSerializer, "id", String.valueOf(pId));

			lSerializer.startTag("", "tracks");

			for (DataTrack track : pList) {
				putTagInTag(lSerializer, "track", "barcode", track.mBarcode);
			}

			lSerializer.endTag("", "tracks");
			lSerializer.endTag("", "playlist");
			lSerializer.endDocument();
			return lWriter.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Produces only the tracks fragment for a single track, without any playlist wrapper.
	 */
	public static String addTrackToPlaylist(DataTrack pTrack) {
		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", "tracks");
			putTagInTag(lSerializer, "track", "barcode", pTrack.mBarcode);
			lSerializer.endTag("", "tracks");
			lSerializer.endDocument();
			return lWriter.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same tracks layout as updateUserPlaylist but without the playlist wrapper or id.
	 */
	public static String checkItems(ArrayList<DataTrack> pList) {
		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", "tracks");

			for (DataTrack track : pList) {
				putTagInTag(lSerializer, "track", "barcode", track.mBarcode);
			}

			lSerializer.endTag("", "tracks");
			lSerializer.endDocument();

			return lWriter.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a report with a single ReportData entry; the two attributes bind the default
	 * namespace and the i prefix used later for nil values.
	 */
	public static String createStatistic(DataStatistic pDataStatistic) {
		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", "MobileReport");
			lSerializer.attribute("", "xmlns:i", "http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns", "http://reporting.example/streamReports");

			lSerializer.startTag("", "ReportUsers");
			lSerializer.startTag("", "ReportUser");

			lSerializer.startTag("", "ReportContent");
			lSerializer.startTag("", "ReportData");

			// substring(0, 13) requires a barcode of at least 13 characters; shorter ones throw
			// StringIndexOutOfBoundsException, which the outer catch rethrows as RuntimeException.
			putValueInTag(lSerializer, "Barcode", pDataStatistic.mBarcode.substring(0, 13));

			putValueInTag(lSerializer, "Disk", String.valueOf(pDataStatistic.mDiscNumber));
			putValueInTag(lSerializer, "ListenDate", pDataStatistic.mListenDate);
			putValueInTag(lSerializer, "Radio", String.valueOf(pDataStatistic.mIsRadio));
			putValueInTag(lSerializer, "Track", String.valueOf(pDataStatistic.mTrackNumber));

			lSerializer.endTag("", "ReportData");
			lSerializer.endTag("", "ReportContent");

			putValueInTag(lSerializer, "UserID", pDataStatistic.mUserId);

			lSerializer.endTag("", "ReportUser");
			lSerializer.endTag("", "ReportUsers");
			lSerializer.endTag("", "MobileReport");

			lSerializer.endDocument();

			// The one-argument URLEncoder.encode uses the platform default charset, so spaces
			// become "+" and markup characters are percent-encoded for the form field.
			return "metering=" + URLEncoder.encode(lWriter.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same report shape as createStatistic, but each statistic adds its own ReportData under one
	 * ReportContent, in list order.
	 */
	public static String createStatistics(ArrayList<DataStatistic> pDataStatistics) {
		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", "MobileReport");
			lSerializer.attribute("", "xmlns:i", "http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns", "http://reporting.example/streamReports");

			lSerializer.startTag("", "ReportUsers");
			lSerializer.startTag("", "ReportUser");

			lSerializer.startTag("", "ReportContent");

			for (DataStatistic lStatistic : pDataStatistics) {
				lSerializer.startTag("", "ReportData");

				putValueInTag(lSerializer, "Barcode", lStatistic.mBarcode.substring(0, 13));

				putValueInTag(lSerializer, "Disk", String.valueOf(lStatistic.mDiscNumber));
				putValueInTag(lSerializer, "ListenDate", lStatistic.mListenDate);
				putValueInTag(lSerializer, "Radio", String.valueOf(lStatistic.mIsRadio));
				putValueInTag(lSerializer, "Track", String.valueOf(lStatistic.mTrackNumber));

				lSerializer.endTag("", "ReportData");
			}

			lSerializer.endTag("", "ReportContent");

			// The user id is taken only from the first entry, so the list must be non-empty and
			// all entries are reported under that one user; an empty list throws and is rethrown
			// as RuntimeException.
			putValueInTag(lSerializer, "UserID", pDataStatistics.get(0).mUserId);

			lSerializer.endTag("", "ReportUser");
			lSerializer.endTag("", "ReportUsers");
			lSerializer.endTag("", "MobileReport");

			lSerializer.endDocument();

			return "metering=" + URLEncoder.encode(lWriter.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every value written through here is checked against the sentinel, not just UserID; the i:nil
	 * attribute relies on the xmlns:i binding written on MobileReport. Exceptions raised inside
	 * are caught and dropped here, so they never reach the caller's catch.
	 */
	private static void putValueInTag(XmlSerializer pSerializer, String pTag, String pValue) {
		try {
			pSerializer.startTag("", pTag);

			// a user who is not logged in is sent as a nil element
			if (pValue.equals("MusicMeUserNotLogged"))
				pSerializer.attribute("", "i:nil", "true");
			else
				pSerializer.text(pValue);

			pSerializer.endTag("", pTag);
		} catch (Exception e) {

		}
	}

	/**
	 * Writes <parent><child>value</child></parent>; as in putValueInTag, exceptions are caught and
	 * dropped locally.
	 */
	private static void putTagInTag(XmlSerializer pSerializer, String pParentTag, String pChildTag, String pValue) {
		try {
			pSerializer.startTag("", pParentTag);
			pSerializer.startTag("", pChildTag);
			pSerializer.text(pValue);
			pSerializer.endTag("", pChildTag);
			pSerializer.endTag("", pParentTag);
		} catch (Exception e) {

		}
	}
}
