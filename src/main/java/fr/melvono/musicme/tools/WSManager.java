/*
 * Connects the app to its remote music data service through static methods. Each read method
 * builds a query URL from its arguments, the user id kept in Settings and a pixel size from a
 * dimension resource, then hands the URL to XMLParser, whose IOnParsingFinished callback copies
 * parsed items into caller-owned lists and notifies an IRefreshable or search listener. Write
 * methods send POST, PUT or DELETE requests through shared helpers that report success only for an
 * exact "HTTP/1.1 200 OK" status line, and they mirror the change in DBMyMusic, either before a
 * background request or only after a blocking one succeeds. Subscription calls post encrypted text
 * and pass the decrypted reply to XMLSubscriptionParser, while audioDecrypt and stringDecrypt undo
 * XOR encodings. The class keeps no mutable state of its own: the user id, the playlist reshash
 * and the cached library all live in Settings and DBMyMusic.
 */
package fr.melvono.musicme.tools;

import android.content.Context;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.Data;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataArtist;
import fr.melvono.musicme.data.DataMeta;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataRadio;
import fr.melvono.musicme.data.DataRadioTheme;
import fr.melvono.musicme.data.DataSong;
import fr.melvono.musicme.data.DataStatistic;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.data.IOnParsingFinished;
import fr.melvono.musicme.data.IOnSubcriptionParsingFinished;
import fr.melvono.musicme.data.ParseResult;
import fr.melvono.musicme.data.XMLCreator;
import fr.melvono.musicme.data.XMLParser;
import fr.melvono.musicme.data.XMLSubscriptionParser;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.debug.Log;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Implementing IConstants lets the code below use its constants unqualified, such as
 * WEBSERVICE_HTTP_RESPONSE_CODE_ERROR, WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS and
 * DEFAULT_THUMBNAIL_WIDTH.
 */
public class WSManager implements IConstants {

	/**
	 * Log tag for most messages here; the HTTP exception logs use "DEBUG" and the statistic logs
	 * use "StatisticManager" instead.
	 */
	public static final String TAG = "WSManager";

	// Placeholder audio XOR key; set the real key here.
	public static final byte[] XOR_TABLE = new byte[] { 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, };

	/**
	 * Resets the Settings user data before notifying, so the listener runs after the reset has
	 * been applied; a null listener only skips the notification.
	 */
	public static void userLogout(IOnUserLogout pIOnUserLogout) {
		Settings.resetUserData();
		if (pIOnUserLogout != null) {
			pIOnUserLogout.onUserLogout();
		}
	}

	/**
	 * Reads Settings on every call, so URLs built afterwards pick up a login or logout at once;
	 * the value can be null, which getTrack checks before adding uid.
	 */
	public static String getUserId() {
		return Settings.getUserId();
	}

	public static int getUserLevel() {
		return Settings.getUserLevel();
	}

	/**
	 * Decodes a hex string in which every two characters hold one byte XORed with 0xAA. Each pair
	 * is parsed in base 16, XORed and stored as one char. For example, "CB" parses to 0xCB, and
	 * 0xCB ^ 0xAA = 0x61, which gives 'a'. A null input returns null, and any parse error is
	 * logged and also yields null.
	 */
	public static String stringDecrypt(String pString) {
		if (pString != null) {
			String lDecryptedString = null;
			try {
				char[] lStringChars;
				lStringChars = pString.toCharArray();
				int lStringCharsSize = lStringChars.length;
				// An odd trailing character is dropped, so "CBC" decodes the same as "CB".
				if (lStringCharsSize % 2 != 0) {
					lStringCharsSize--;
				}
				char[] lDecryptedChars = new char[lStringCharsSize / 2];
				for (int i = 0; i < lStringCharsSize; i += 2) {
					String lTmpHex = new String(lStringChars, i, 2);

					// Integer.parseInt accepts a leading sign, so a pair such as "-1" parses to
					// -1, which is byte 0xFF. Any other non-hex pair throws NumberFormatException,
					// which the catch below handles.
					byte lTmpByte = (byte) Integer.parseInt(lTmpHex.toString(),
							16);

					// The int mask has its upper bits set, but the compound assignment narrows the
					// result back to a byte, so only the low eight bits (0xAA) matter. A result of
					// 0x80 or more is negative as a byte and becomes a char in the range 0xFF80 to
					// 0xFFFF when widened.
					lTmpByte ^= 0xFFFFFFaa;
					lDecryptedChars[i / 2] = (char) lTmpByte;

				}
				lDecryptedString = new String(lDecryptedChars);
			} catch (Exception e) {
				Log.i(TAG, "Error in creating Decrypted String: " + e);
			}
			return lDecryptedString;
		} else {
			return pString;
		}
	}

	private static String StringToMD5(String pString) {
		MessageDigest lMessageDigest = null;
		try {
			lMessageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		lMessageDigest.update(pString.getBytes(), 0, pString.length());
		String lHash = new BigInteger(1, lMessageDigest.digest()).toString(16);
		return lHash;
	}

	/**
	 * Clears pList at once, then requests one track by its code. The callback appends the parsed
	 * tracks and always calls refreshViewAndData, even when the result is null, so pIRefreshable
	 * must not be null and the view redraws with an empty list on failure.
	 */
	public static void getTrack(String pTrackCode,
			final ArrayList<DataTrack> pList, final IRefreshable pIRefreshable) {
		pList.clear();

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("track");
		lStringBuffer.append("?cb=");
		// The track code is URL-encoded, unlike the ids in most other methods here. uid is added
		// only when a user id exists.
		lStringBuffer.append(URLEncoder.encode(pTrackCode));
		lStringBuffer.append("&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.COVER_SIZE_LIST));
		if (getUserId() != null) {
			lStringBuffer.append("&uid=");
			lStringBuffer.append(getUserId());
		}
		Log.d(TAG, "Created getTrack");
		Log.d(TAG, "data [TrackCode]: " + pTrackCode + " [User Id]:"
				+ getUserId());
		Log.d(TAG, lStringBuffer.toString());

		// Passes true as the parser's thread flag, the same argument that other methods here
		// expose to callers as pIsNewThread.
		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							pList.addAll(pResult.getTracks());
						}
						pIRefreshable.refreshViewAndData();
						Log.i(TAG, "Success in retrieving getTrack()");
					}
				});
	}

	/**
	 * Uses the same flow as getTrack for a whole album, but the caller chooses the parser's thread
	 * flag and may pass a null pIRefreshable. pIsFromSearch adds usrsel=1. The album code is
	 * appended without URL encoding, so it must already be URL-safe.
	 */
	public static void getAlbumTracks(String pAlbumCode,
			final ArrayList<DataTrack> pList, final IRefreshable pIRefreshable,
			boolean pIsNewThread, boolean pIsFromSearch) {

		pList.clear();
		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("album");
		lStringBuffer.append("?cb=");
		lStringBuffer.append(pAlbumCode);
		lStringBuffer.append("&uid=");
		lStringBuffer.append(getUserId());
		lStringBuffer.append("&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.COVER_SIZE_FOCUS));
		if (pIsFromSearch) {
			lStringBuffer.append("&usrsel=1");
		}
		Log.d(TAG, "Created getAlbumTracks");
		Log.d(TAG, "data [AlbumCode]: " + pAlbumCode + " [User Id]:"
				+ getUserId());
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), pIsNewThread,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						Log.i(TAG, "Success in retrieving getAlbumTracks()");
						if (pResult != null) {
							pList.addAll(pResult.getTracks());
						}
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}
					}
				});
	}

	/**
	 * Sends one page of an album query and reports through pIOnSearchFinished, passing pSearchId
	 * back unchanged so the listener can match a response to its request. The listener is called
	 * only when parsing produced a result, so a failed request gives no callback at all.
	 */
	public static void searchAlbum(String pAlbumQuery, int pPage,
			final IOnSearchFinished pIOnSearchFinished, final int pSearchId) {
		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("search/albums");
		lStringBuffer.append("?query=");
		lStringBuffer.append(URLEncoder.encode(pAlbumQuery));
		lStringBuffer.append("&page=" + pPage);
		lStringBuffer.append("&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.DIM_CELL_ALBUM_HEIGHT));
		Log.d(TAG, "Created searchAlbum");
		Log.d(TAG, "data [AlbumQuery]: " + pAlbumQuery);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving searchAlbum()");
							// Passes the first meta entry, or null when the meta list is empty.
							pIOnSearchFinished
									.onSearchFinishedResponse(pSearchId,
											pResult.getAlbum(), (pResult
													.getMeta().size() > 0) ? pResult.getMeta().get(0) : null);
						}
					}
				});
	}

	/**
	 * Follows the same pattern as searchAlbum for artists, but sends no image width, and sets
	 * chunk to 1 for a quick search and 0 otherwise.
	 */
	public static void searchArtist(String pArtistQuery, int pPage,
			final IOnSearchFinished pIOnSearchFinished, final int pSearchId,
			boolean pIsQuickSearch) {
		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("search/artists");
		lStringBuffer.append("?query=");
		lStringBuffer.append(URLEncoder.encode(pArtistQuery));
		lStringBuffer.append("&page=" + pPage);
		lStringBuffer.append(pIsQuickSearch ? "&chunk=1"
				: "&chunk=0");
		Log.d(TAG, "Created searchArtist");
		Log.d(TAG, "data [ArtistQuery]: " + pArtistQuery);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving searchArtist()");
							// Guards against both a null and an empty meta list before taking the
							// first entry.
							DataMeta meta = null;
							if (pResult.getMeta() != null
									&& pResult.getMeta().size() > 0) {
								meta = pResult.getMeta().get(0);
							}
							pIOnSearchFinished
									.onSearchFinishedResponse(pSearchId,
											pResult.getArtist(), meta);
						}
					}
				});
	}

	/**
	 * Fetches one page of an artist's details and appends meta, albums and artists to three caller
	 * lists. None of the lists is cleared, so loading page 1 and then page 2 accumulates both
	 * pages; the caller clears them to start over. pIRefreshable is called on every completion and
	 * must not be null.
	 */
	public static void getArtistDetails(String pAristId, int pPage,
			final ArrayList<DataMeta> pMetaList,
			final ArrayList<DataAlbum> pAlbumList,
			final ArrayList<DataArtist> pArtistList,
			final IRefreshable pIRefreshable, boolean pIsFromSearch) {

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("artistdetails");
		lStringBuffer.append("?aid=");
		lStringBuffer.append(pAristId);
		lStringBuffer.append("&uid=");
		lStringBuffer.append(getUserId());
		lStringBuffer.append("&imgw=");
		lStringBuffer.append(Settings
				.getDimensionPixelSize(R.dimen.DIM_CELL_ARTIST_ALBUM_IMAGE_HEIGHT));
		if (pIsFromSearch) {
			lStringBuffer.append("&usrsel=1");
		}
		lStringBuffer.append("&page=");
		lStringBuffer.append(pPage);

		Log.d(TAG, "Created getArtistDetails");
		Log.d(TAG, "data [pAristId]: " + pAristId);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG,
									"Success in retrieving getArtistDetails()");
							pMetaList.addAll(pResult.getMeta());
							pAlbumList.addAll(pResult.getAlbum());
							pArtistList.addAll(pResult.getArtist());
						}
						pIRefreshable.refreshViewAndData();
					}
				});
	}

	/**
	 * Paged song search. Results are delivered as DataSong items from getSongs, together with the
	 * first meta entry or null.
	 */
	public static void searchTracks(String pTrackQuery, int pPage,
			final IOnSearchFinished pIOnSearchFinished, final int pSearchId) {
		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("search/songs");
		lStringBuffer.append("?query=");
		lStringBuffer.append(URLEncoder.encode(pTrackQuery));
		lStringBuffer.append("&page=" + pPage);
		Log.d(TAG, "Created searchArtist");
		Log.d(TAG, "data [pTrackQuery]: " + pTrackQuery);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving searchTracks()");
							pIOnSearchFinished
									.onSearchFinishedResponse(pSearchId,
											pResult.getSongs(), (pResult
													.getMeta().size() > 0) ? pResult.getMeta().get(0) : null);
						}
					}
				});
	}

	/**
	 * Clears pList and loads the tracks of a music mix, with the mix id sent in the aid parameter.
	 * The imgw value sent is the COVER_SIZE_FOCUS dimension; DEFAULT_THUMBNAIL_WIDTH appears only
	 * in the log line. The caller chooses the thread flag, and a null pIRefreshable is allowed.
	 */
	public static void getMusicMixTracks(String pMusicMixId,
			final ArrayList<DataTrack> pList, boolean pIsNewThread,
			final IRefreshable pIRefreshable) {
		pList.clear();

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("musicmix");
		lStringBuffer.append("?aid=");
		lStringBuffer.append(pMusicMixId);
		lStringBuffer.append("&imgw=");
		lStringBuffer.append(Settings
				.getDimensionPixelSize(R.dimen.COVER_SIZE_FOCUS));
		Log.d(TAG, "Created getMusicMixTracks");
		Log.d(TAG, "data [ArtistQuery]: " + pMusicMixId
				+ " [Thumbnail Width]: " + DEFAULT_THUMBNAIL_WIDTH);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), pIsNewThread,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG,
									"Success in retrieving getMusicMixTracks()");
							pList.addAll(pResult.getTracks());
						}
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}
					}
				});
	}

	/**
	 * Clears pList and loads the radios of one theme id, with the theme id appended as given.
	 * pIRefreshable must be non-null because it is called even when the result is null.
	 */
	public static void getRadiosList(String pThemeId,
			final ArrayList<DataRadio> pList, final IRefreshable pIRefreshable) {
		pList.clear();

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("radios");
		lStringBuffer.append("?theme=");
		lStringBuffer.append(pThemeId);
		int coverSize = Settings
				.getDimensionPixelSize(R.dimen.DIM_CELL_RADIO_RADIO_IMAGE_HEIGHT);
		lStringBuffer.append("&imgw=" + coverSize);
		Log.d(TAG, "Created getRadiosList");
		Log.d(TAG, "data [ThemeId]: " + pThemeId);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getRadiosList()");
							pList.addAll(pResult.getRadio());
						}
						pIRefreshable.refreshViewAndData();
					}
				});
	}

	/**
	 * Clears pList and loads every radio theme; only the image width is sent. pIRefreshable is
	 * called on every completion and must be non-null.
	 */
	public static void getRadiosThemeList(final ArrayList<DataRadioTheme> pList,
			final IRefreshable pIRefreshable) {
		pList.clear();

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("radiothemes");
		lStringBuffer.append("?imgw=");
		lStringBuffer
				.append(Settings
						.getDimensionPixelSize(R.dimen.DIM_CELL_RADIO_RADIO_THEME_IMAGE_HEIGHT));
		Log.d(TAG, "Created getRadiosThemeList");
		Log.d(TAG, "data [ThumbnailWidth]: " + DEFAULT_THUMBNAIL_WIDTH);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getRadioTracks()");
							pList.addAll(pResult.getRadioTheme());
						}
						pIRefreshable.refreshViewAndData();
					}
				});
	}

	/**
	 * Loads the tracks of a radio identified by an int id. The caller chooses the parser's thread
	 * flag, and a null pIRefreshable is allowed.
	 */
	public static void getRadioTracks(int pRadioId,
			final ArrayList<DataTrack> pList, boolean pIsNewThread,
			final IRefreshable pIRefreshable) {
		pList.clear();

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("radio");
		lStringBuffer.append("?rid=");
		lStringBuffer.append(pRadioId);
		lStringBuffer.append("&imgw=");
		lStringBuffer.append(Settings
				.getDimensionPixelSize(R.dimen.COVER_SIZE_FOCUS));
		Log.d(TAG, "Created getRadioTracks");
		Log.d(TAG, "data [pRadioId]: " + pRadioId
				+ " [pThumbnailWidth]: " + DEFAULT_THUMBNAIL_WIDTH);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), pIsNewThread,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getRadioTracks()");
							pList.addAll(pResult.getTracks());
						}
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}
					}
				});
	}

	/**
	 * Searches artists using the same endpoint as searchArtist, but adds mmix=1 and always uses
	 * chunk mode. Results reach the caller only through pIOnSearchFinished; the return value is
	 * always null.
	 */
	public static ArrayList<? extends Data> getMusicMixSearch(
			String pArtistQuery, int pPage,
			final IOnSearchFinished pIOnSearchFinished, final int pSearchId) {

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();

		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("search/artists");
		lStringBuffer.append("?query=");
		lStringBuffer.append(URLEncoder.encode(pArtistQuery));
		lStringBuffer.append("&mmix=1");
		lStringBuffer.append("&page=" + pPage);
		lStringBuffer.append("&chunk=1");
		Log.d(TAG, "Created searchArtist");
		Log.d(TAG, "data [ArtistQuery]: " + pArtistQuery);
		Log.d(TAG, lStringBuffer.toString());

		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving searchArtist()");
							pIOnSearchFinished
									.onSearchFinishedResponse(pSearchId,
											pResult.getArtist(), pResult
													.getMeta().get(0));
						}
					}
				});
		return null;
	}

	/**
	 * Fetches one page of versions of a song. Only pMetaList is cleared, so tracks from successive
	 * pages accumulate in pList, while pMetaList holds just the first meta entry of the newest
	 * page, whose mNb is logged as the song count. pIRefreshable must be non-null.
	 */
	public static void getSongVersions(String pSongId, int pPage,
			final ArrayList<DataTrack> pList,
			final ArrayList<DataMeta> pMetaList,
			final IRefreshable pIRefreshable, boolean pIsFromSearch) {
		pMetaList.clear();

		// Constructing string
		StringBuffer lStringBuffer = new StringBuffer();
		lStringBuffer.append("http://mobile.streaming.example/dataservice/");
		lStringBuffer.append("versions");
		lStringBuffer.append("?sid=");
		lStringBuffer.append(pSongId);
		lStringBuffer.append("&uid=");
		lStringBuffer.append(getUserId());
		lStringBuffer.append("&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.COVER_SIZE_LIST));
		if (pIsFromSearch) {
			lStringBuffer.append("&usrsel=1");
		}
		lStringBuffer.append("&page=" + pPage);

		Log.d(TAG, "Created getSongVersions");

		Log.d(TAG, "data [pSongId]: " + pSongId);
		Log.d(TAG, lStringBuffer.toString());
		new XMLParser(lStringBuffer.toString(), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG,
									"Success in retrieving getSongVersions()");
							Log.i(TAG,
									"Count of songs: "
											+ pResult.getMeta().get(0).mNb);
							pList.addAll(pResult.getTracks());
							pMetaList.add(pResult.getMeta().get(0));
						}
						pIRefreshable.refreshViewAndData();
					}
				});
	}

	/**
	 * XORs pSize bytes of pData in place, starting at pOffset, and returns the same array. The
	 * table index counts from pInitialOffset rather than from the array position, so a stream
	 * decrypted in chunks stays aligned. For example, with pOffset 10 and pInitialOffset 20, byte
	 * 10 uses entry (0 + 20) % 16 = 4 and byte 11 uses entry 5. pOffset + pSize must not exceed
	 * pData.length. Running the method twice with the same offsets restores the input.
	 */
	public static byte[] audioDecrypt(byte[] pData, int pOffset, int pSize,
			int pInitialOffset) {
		for (int i = pOffset; i < pOffset + pSize; i++) {
			pData[i] ^= XOR_TABLE[(i - pOffset + pInitialOffset)
					% XOR_TABLE.length];
		}
		return pData;
	}

	/**
	 * Clears pList and loads the focus albums. This is the only read here whose URL goes through
	 * uncryptedRequest, so it carries the nocrypt flag and the key parameter. pIRefreshable must
	 * be non-null.
	 */
	public static void getWeeklyAlbums(final ArrayList<DataAlbum> pList,
			final IRefreshable pIRefreshable) {
		pList.clear();

		new XMLParser(
				uncryptedRequest("http://mobile.streaming.example/dataservice/"
						+ "focusalbums"
						+ "?imgw="
						+ Settings.getDimensionPixelSize(R.dimen.DIM_MAINSCREEN_IMAGES_HEIGHT)),
				true, new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG,
									"Success in retrieving getFocusedAlbums()");
							pList.addAll(pResult.getAlbum());
						}
						pIRefreshable.refreshViewAndData();
					}
				});
	}

	/*** UNCRYPTED WS CALLS ***/

	/**
	 * Appends to passed request standard params added on each uncrypted web
	 * service call.
	 * 
	 * @param request
	 *            The call to be appended.
	 * 
	 * @return The uncrypted call URL.
	 */
	public static String uncryptedRequest(String request) {
		// The added parameters start with '&', so the request must already contain a '?' query.
		// For example, a URL ending in "?imgw=120" becomes "...?imgw=120&nocrypt=1" followed by
		// the key parameter.
		return request + "&nocrypt=1" + "&key=YOUR_API_KEY";
	}

	/**
	 * Obtains an audio ticket through AudioTicketDownloader. When pIsNewThread is true, the
	 * download runs on a new thread and null is returned at once, so the caller gets nothing from
	 * the return value. Otherwise the caller blocks and receives the value returned by start().
	 */
	public static String getAudioFile(String pBarcode, final boolean pRadio,
			boolean pIsNewThread, final IAudioFileURLGenerated pListener) {
		// Copies the parameter into a final local so the anonymous Runnable can capture it.
		final String barcode = pBarcode;
		if (pIsNewThread) {
			Thread lGettingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					new AudioTicketDownloader(barcode, pRadio, pListener)
							.start();
				}
			});
			lGettingThread.start();
			return null;
		} else {
			return new AudioTicketDownloader(barcode, pRadio, pListener)
					.start();
		}
	}

	/**
	 * Loads the user's playlists with the parser's thread flag set to false. On success it stores
	 * the first meta entry's reshash in Settings before appending the playlists. The list is not
	 * cleared, and createUserPlaylist reads it right after this call returns.
	 */
	public static void getUserPlaylists(final ArrayList<DataPlaylist> pPlaylists) {
		Log.i(TAG, "Creating getUserPlaylists()");
		Log.i(TAG, "http://mobile.streaming.example/dataservice/" + "my/playlists"
				+ "?uid=" + getUserId());
		new XMLParser("http://mobile.streaming.example/dataservice/" + "my/playlists" + "?uid="
				+ getUserId(), false, new IOnParsingFinished() {

			@Override
			public void onParsingFinished(String pURL, ParseResult pResult) {
				if (pResult != null) {
					Log.i(TAG, "Success in retrieving getUserPlaylists()");
					Log.i(TAG,
							"Saving playlist ResHash: "
									+ pResult.getMeta().get(0).mReshash);
					Settings.setPlaylistReshash(pResult.getMeta().get(0).mReshash);
					pPlaylists.addAll(pResult.getPlaylist());
				}
			}
		});
	}

	/**
	 * Unlike most loaders here, clears pList only inside the callback and only on success, so a
	 * failed request leaves the previous artists in place. A null pIRefreshable is allowed.
	 */
	public static void getUserArtists(final ArrayList<DataArtist> pList,
			final IRefreshable pIRefreshable) {

		new XMLParser("http://mobile.streaming.example/dataservice/" + "my/artists" + "?uid="
				+ getUserId(), true, new IOnParsingFinished() {

			@Override
			public void onParsingFinished(String pURL, ParseResult pResult) {

				if (pResult != null) {

					Log.i(TAG, "Success in retrieving getUserArtists()");
					pList.clear();
					pList.addAll(pResult.getArtist());
				} else {
					Log.e(TAG, "Error in retrieving getUserArtists()");
				}
				if (pIRefreshable != null) {
					pIRefreshable.refreshViewAndData();
				}
			}
		});
	}

	/**
	 * Appends the user's saved albums using the parser's thread flag set to false. There is no
	 * refresh callback, so the caller reads pAlbums itself, and the list is not cleared first.
	 */
	public static void getUserAlbums(final ArrayList<DataAlbum> pAlbums) {
		new XMLParser(
				"http://mobile.streaming.example/dataservice/"
						+ "my/albums"
						+ "?uid="
						+ getUserId()
						+ "&imgw="
						+ Settings.getDimensionPixelSize(R.dimen.DIM_CELL_MY_MUSIC_ALBUMS_IMAGE_HEIGHT),
				false, new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.d(TAG, "Created getUserAlbums");
							Log.d(TAG, pURL);
							Log.i(TAG, "Success in retrieving getUserAlbums()");
							pAlbums.addAll(pResult.getAlbum());
						}
					}
				});

	}

	/**
	 * Appends the user's saved tracks with the thread flag set to false. It takes no refresh
	 * callback and does not clear pTracks.
	 */
	public static void getUserTracks(final ArrayList<DataTrack> pTracks) {
		new XMLParser(
				"http://mobile.streaming.example/dataservice/"
						+ "my/tracks"
						+ "?uid="
						+ getUserId()
						+ "&imgw="
						+ Settings.getDimensionPixelSize(R.dimen.DIM_CELL_MY_MUSIC_ALBUMS_IMAGE_HEIGHT),
				false, new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getUserTracks()");
							pTracks.addAll(pResult.getTracks());
						}
					}
				});
	}

	/**
	 * Clears pList and loads a playlist's tracks by numeric id. The URL is built twice, once for
	 * the log and once for the request, so any change must be made in both places.
	 */
	public static void getPlaylistTracks(int pId,
			final ArrayList<DataTrack> pList,
			final IRefreshable pIRefreshable, boolean pIsNewThread) {

		Log.i(TAG, "Creating getPlaylistTracks()");
		Log.d(TAG,
				"[url]: "
						+ "http://mobile.streaming.example/dataservice/"
								+ "playlist" + "?pid=" + pId
								+ "&imgw="
								+ Settings.getDimensionPixelSize(R.dimen.COVER_SIZE_FOCUS));
		pList.clear();
		new XMLParser("http://mobile.streaming.example/dataservice/" + "playlist" + "?pid=" + pId
				+ "&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.COVER_SIZE_FOCUS),
				pIsNewThread, new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getPlaylistTracks()");
							pList.addAll(pResult.getTracks());
						}
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}

					}
				});
	}

	/**
	 * Always requests page 1 of the artist search history, with no image width. pList is cleared
	 * before the request.
	 */
	public static void getUserHistorySearchArtists(
			final ArrayList<DataArtist> pList,
			final IRefreshable pIRefreshable) {

		pList.clear();
		new XMLParser("http://mobile.streaming.example/dataservice/" + "history/search/artists" + "?uid="
				+ getUserId() + "&page=" + 1, true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getUserHistorySearchArtists()");
							pList.addAll(pResult.getArtist());
						}
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}
					}
				});
	}

	/**
	 * Clears pList and loads page 1 of the album search history, using the My Music album image
	 * size.
	 */
	public static void getUserHistorySearchAlbums(
			final ArrayList<DataAlbum> pList,
			final IRefreshable pIRefreshable) {

		pList.clear();
		Log.i(TAG, "starting getUserHistorySearchAlbums()");
		Log.d(TAG,
				"http://mobile.streaming.example/dataservice/" + "history/search/albums"
						+ "?uid=" + getUserId() + "&page=" + 1
						+ "&imgw="
						+ Settings.getDimensionPixelSize(R.dimen.DIM_CELL_MY_MUSIC_ALBUMS_IMAGE_HEIGHT));

		new XMLParser("http://mobile.streaming.example/dataservice/" + "history/search/albums" + "?uid="
				+ getUserId() + "&page=" + 1 + "&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.DIM_CELL_MY_MUSIC_ALBUMS_IMAGE_HEIGHT), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							Log.i(TAG, "Success in retrieving getUserHistorySearchAlbums()");
							pList.addAll(pResult.getAlbum());
						}
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}
					}
				});
	}

	/**
	 * Fills pList with DataSong items from page 1 of the song search history. The success message
	 * is logged even when the result is null.
	 */
	public static void getUserHistorySearchTracks(
			final ArrayList<DataSong> pList, final IRefreshable pIRefreshable) {

		pList.clear();
		new XMLParser("http://mobile.streaming.example/dataservice/" + "history/search/songs" + "?uid="
				+ getUserId() + "&page=" + 1 + "&imgw="
				+ Settings.getDimensionPixelSize(R.dimen.DIM_CELL_MY_MUSIC_ALBUMS_IMAGE_HEIGHT), true,
				new IOnParsingFinished() {

					@Override
					public void onParsingFinished(String pURL,
							ParseResult pResult) {
						if (pResult != null) {
							pList.addAll(pResult.getSongs());
						}
						Log.i(TAG, "Success in retrieving getUserHistorySearchTracks()");
						if (pIRefreshable != null) {
							pIRefreshable.refreshViewAndData();
						}
					}
				});

	}

	/**
	 * Posts pContent as UTF-8 XML. Returns WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS only when the
	 * status line reads exactly "HTTP/1.1 200 OK"; any other status, such as 201 or an HTTP/1.0
	 * reply, and any exception return the error code. It blocks the calling thread for the whole
	 * exchange and creates a new DefaultHttpClient on every call.
	 */
	public static int sendHttpPostContent(String pContent, String pUrl,
			boolean pIsEncrypted) {
		int lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_ERROR;
		try {
			// When pIsEncrypted is true, the URL goes through uncryptedRequest, which adds the
			// nocrypt flag and key parameter; when false, the URL is used as given.
			HttpPost lHttpPost = new HttpPost(pIsEncrypted ? uncryptedRequest(pUrl)
					: pUrl);
			Log.i(TAG, "Sending POST to: " + pUrl);
			StringEntity lStringEntity = new StringEntity(pContent,
					"UTF-8");
			lStringEntity.setContentType("application/xml");
			lHttpPost
					.setHeader("Content-Type", "application/xml;charset=UTF-8");
			lHttpPost.setEntity(lStringEntity);
			HttpClient lHttpClient = new DefaultHttpClient();
			HttpResponse lHttpResponse = lHttpClient
					.execute(lHttpPost);
			Log.i(TAG, "Got response from HTTP: "
					+ lHttpResponse.getStatusLine());
			// Reading the body here consumes the response entity; its text goes only to the log.
			Log.i(TAG, "Body of response: "
					+ EntityUtils.toString(lHttpResponse.getEntity()));
			if (lHttpResponse.getStatusLine().toString().equals("HTTP/1.1 200 OK")) {
				lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS;
			}
		} catch (Exception e) {
			Log.e("DEBUG", "" + e, e);
		}
		return lSuccess;
	}
	
	
	/**
	 * Works like sendHttpPostContent, except the body is labelled form-encoded instead of XML.
	 * sendStatistic and sendStatistics use it for the metering endpoint.
	 */
	public static int sendHttpPostContentStatistic(String pContent, String pUrl,
			boolean pIsEncrypted) {
		int lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_ERROR;
		try {
			HttpPost lHttpPost = new HttpPost(pIsEncrypted ? uncryptedRequest(pUrl)
					: pUrl);
			Log.i(TAG, "Sending POST to: " + pUrl);
			StringEntity lStringEntity = new StringEntity(pContent,
					"UTF-8");
			lStringEntity.setContentType("application/x-www-form-urlencoded");
			lHttpPost
					.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			lHttpPost.setEntity(lStringEntity);
			HttpClient lHttpClient = new DefaultHttpClient();
			HttpResponse lHttpResponse = lHttpClient
					.execute(lHttpPost);
			Log.i(TAG, "Got response from HTTP: "
					+ lHttpResponse.getStatusLine());
			Log.i(TAG, "Body of response: "
					+ EntityUtils.toString(lHttpResponse.getEntity()));
			if (lHttpResponse.getStatusLine().toString().equals("HTTP/1.1 200 OK")) {
				lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS;
			}
		} catch (Exception e) {
			Log.e("DEBUG", "" + e, e);
		}
		return lSuccess;
	}
	

	/**
	 * Sends pContent as a UTF-8 XML PUT. When pIsParsingInNewThread is true, the request runs on a
	 * maximum-priority thread and the method returns the initial error code at once, because the
	 * outcome is only logged; in that branch the URL always goes through uncryptedRequest,
	 * whatever pIsEncrypted says. When false, the method blocks and returns success only for an
	 * exact "HTTP/1.1 200 OK" status line.
	 */
	public static int sendHtppPutContent(final String pContent,
			final String pUrl, boolean pIsParsingInNewThread,
			boolean pIsEncrypted) {
		int lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_ERROR;
		if (pIsParsingInNewThread) {

			Thread lParsingThead = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						HttpPut lHttpPut = new HttpPut(uncryptedRequest(pUrl));
						Log.i(TAG, "Sending PUT to: " + pUrl);
						StringEntity lStringEntity = new StringEntity(pContent,
								"UTF-8");
						lStringEntity.setContentType("application/xml");
						lHttpPut.setHeader("Content-Type",
								"application/xml;charset=UTF-8");
						lHttpPut.setEntity(lStringEntity);
						HttpClient lHttpClient = new DefaultHttpClient();
						HttpResponse lHttpResponse = lHttpClient
								.execute(lHttpPut);
						Log.i(TAG, "Got response from HTTP: "
								+ lHttpResponse.getStatusLine());
						if (lHttpResponse.getStatusLine().toString()
								.equals("HTTP/1.1 200 OK")) {
							Log.i(TAG, "Got response from HTTP: " + "ACCEPTED");
						}
					} catch (Exception e) {
						Log.e("DEBUG", "" + e, e);
					}
				}
			});

			lParsingThead.setPriority(Thread.MAX_PRIORITY);
			lParsingThead.start();

		} else {
			try {
				HttpPut lHttpPut = new HttpPut(pIsEncrypted ? uncryptedRequest(pUrl)
						: pUrl);
				Log.i(TAG, "Sending PUT to: " + pUrl);
				StringEntity lStringEntity = new StringEntity(pContent,
						"UTF-8");
				lStringEntity.setContentType("application/xml");
				lHttpPut.setHeader("Content-Type",
						"application/xml;charset=UTF-8");
				lHttpPut.setEntity(lStringEntity);
				HttpClient lHttpClient = new DefaultHttpClient();
				HttpResponse lHttpResponse = lHttpClient
						.execute(lHttpPut);
				Log.i(TAG, "Got response from HTTP: "
						+ lHttpResponse.getStatusLine());
				if (lHttpResponse.getStatusLine().toString()
						.equals("HTTP/1.1 200 OK")) {
					lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS;
				}
			} catch (Exception e) {
				Log.e("DEBUG", "" + e, e);
			}
		}

		return lSuccess;
	}

	/**
	 * Always passes pUrl through uncryptedRequest before sending the DELETE. Success again means
	 * the exact 200 status line, and any exception yields the error code.
	 */
	public static int sendHttpDeleteRequest(String pUrl) {
		int lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_ERROR;
		try {
			HttpDelete lHttpDelete = new HttpDelete(uncryptedRequest(pUrl));
			Log.i(TAG, "Sending DELETE to: " + pUrl);
			HttpClient lHttpClient = new DefaultHttpClient();
			HttpResponse lHttpResponse = lHttpClient
					.execute(lHttpDelete);
			Log.i(TAG, "Got response from HTTP: "
					+ lHttpResponse.getStatusLine());
			if (lHttpResponse.getStatusLine().toString().equals("HTTP/1.1 200 OK")) {
				lSuccess = WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS;
			}
		} catch (Exception e) {
			Log.e("DEBUG", "" + e, e);
		}
		return lSuccess;
	}

	/**
	 * Appends every meta entry of the playlists reply to pList, with the thread flag set to false.
	 * setPlaylistVersionAfterChanges reads the list right after this call.
	 */
	public static void getUserPlaylistMeta(final ArrayList<DataMeta> pList) {
		Log.i(TAG, "Creating getUserPlaylistMeta()");
		Log.i(TAG, "http://mobile.streaming.example/dataservice/" + "my/playlists"
				+ "?uid=" + getUserId() + "&page=9999");
		new XMLParser("http://mobile.streaming.example/dataservice/" + "my/playlists" + "?uid="
				+ getUserId(), false, new IOnParsingFinished() {

			@Override
			public void onParsingFinished(String pURL, ParseResult pResult) {
				if (pResult != null) {
					Log.i(TAG, "Success in retrieving getUserPlaylistMeta()");
					pList.addAll(pResult.getMeta());
				}
			}
		});
	}

	/**
	 * Creates a playlist on a background thread. It posts XML built from the name and track, then
	 * reloads the server's playlists and stores in DBMyMusic the first one whose id is not already
	 * saved, treating that one as the new playlist. Both success and failure end by handing
	 * refreshViewAndData to MusicMeApplication.post instead of calling it on the worker thread.
	 */
	public static void createUserPlaylist(final String pPlaylistName,
			final DataTrack pTrack, final IRefreshable pIRefreshable) {
		Log.i(TAG, "Starting createUserPlaylist()");
		Log.i(TAG, "Data: [pPlaylistName]" + pPlaylistName);
		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				String lXML = XMLCreator.createUserPlaylist(pPlaylistName,
						pTrack);
				int lResult = sendHttpPostContent(lXML,
						uncryptedRequest("http://mobile.streaming.example/dataservice/" + "my/playlist"
								+ "?uid=" + getUserId()), true);
				// Compares against the error code, so any other returned value counts as success.
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting createUserPlaylist()");
					ArrayList<DataPlaylist> lPlaylistList = new ArrayList<DataPlaylist>();
					// getUserPlaylists also stores the server's current reshash in Settings as a
					// side effect.
					getUserPlaylists(lPlaylistList);
					ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
					lTracks.add(pTrack);
					// Store the first server playlist not yet in the local database
					for (DataPlaylist lCurrentServerPlaylist : lPlaylistList) {
						if (!DBMyMusic.getInstance().isPlaylistInDatabase(
								lCurrentServerPlaylist.mId)) {
							DBMyMusic
									.getInstance()
									.addUserPlaylist(lCurrentServerPlaylist,
											null);
							// Stopping at the first match means only one playlist is added, even
							// if several server playlists are missing locally.
							break;
						}
					}
					if (pIRefreshable != null) {
						MusicMeApplication.post(new Runnable() {
							@Override
							public void run() {
								pIRefreshable.refreshViewAndData();
							}
						});
					}
				} else {
					Log.e(TAG, "Something went wrong on posting createUserPlaylist()");
					if (pIRefreshable != null) {
						MusicMeApplication.post(new Runnable() {
							@Override
							public void run() {
								pIRefreshable.refreshViewAndData();
							}
						});
					}
				}
			}
		});
		lNewThread.start();
	}
	
	
	/**
	 * Refetches the playlist meta and saves the first entry's reshash in Settings, so the stored
	 * version follows the server after a change. Nothing is saved when the meta list comes back
	 * empty.
	 */
	private static void setPlaylistVersionAfterChanges() { 
		ArrayList <DataMeta> playlistVersionMeta = new ArrayList<DataMeta>();
		getUserPlaylistMeta(playlistVersionMeta);
		if (playlistVersionMeta.size() > 0) {
			Settings.setPlaylistReshash(playlistVersionMeta.get(0).mReshash);
		}
	}

	/**
	 * Replaces a playlist's tracks on a background thread. It sends a blocking PUT of XML built
	 * from pId and pList, and on success writes the same list to DBMyMusic. The reshash update
	 * runs only when pIRefreshable is non-null, and refreshViewAndData is called directly on the
	 * worker thread, unlike in createUserPlaylist.
	 */
	public static void updateUserPlaylist(final int pId,
			final ArrayList<DataTrack> pList,
			final IRefreshable pIRefreshable) {
		Thread lThread = new Thread(new Runnable() {

			@Override
			public void run() {
				String lXML = XMLCreator.updateUserPlaylist(pId, pList);
				// Passes false for the thread flag, so this worker thread waits for the PUT and
				// gets a real result code.
				int lResult = sendHtppPutContent(lXML,
						uncryptedRequest("http://mobile.streaming.example/dataservice/" + "my/playlist"
								+ "?uid=" + getUserId()), false, true);
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting createUserPlaylist()");
					DBMyMusic.getInstance().setPlaylistTracks(pList, pId);
					if (pIRefreshable != null) {
						setPlaylistVersionAfterChanges();
						pIRefreshable.refreshViewAndData();
					}
				} else {
					Log.e(TAG, "Something went wrong on posting updateUserPlaylist()");
					if (pIRefreshable != null) {
						pIRefreshable.refreshViewAndData();
					}
				}

			}
		});
		lThread.start();
	}

	/**
	 * Removes the playlist locally and refreshes the view before the server is contacted. The
	 * DELETE then runs on a background thread, and a failure is only logged, leaving local and
	 * server state different. The reshash is refreshed only after a successful delete.
	 */
	public static void deleteUserPlaylist(final int pId,
			final IRefreshable pIRefreshable) {
		DBMyMusic.getInstance().removeUserPlaylist(pId);
		if (pIRefreshable != null) {
			pIRefreshable.refreshViewAndData();
		}

		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int lResult = sendHttpDeleteRequest("http://mobile.streaming.example/dataservice/"
						+ "my/playlist" + "?uid=" + getUserId()
						+ "&pid=" + pId);
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					setPlaylistVersionAfterChanges();
					Log.i(TAG, "Success on posting deleteUserPlaylist()");
				} else {
					Log.e(TAG, "Something went wrong on posting deleteUserPlaylist()");
				}

			}
		});
		lNewThread.start();
	}

	/**
	 * Blocks the calling thread for the POST and adds the track to DBMyMusic only after the server
	 * accepts it. The view is refreshed either way when pIRefreshable is non-null.
	 */
	public static void addTrackToPlaylist(int pId, DataTrack pTrack,
			IRefreshable pIRefreshable) {
		String lXML = XMLCreator.addTrackToPlaylist(pTrack);
		int lResult = sendHttpPostContent(lXML,
				uncryptedRequest("http://mobile.streaming.example/dataservice/" + "my/playlist/tracks" + "?uid="
						+ getUserId() + "&pid=" + pId), true);
		if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
			Log.i(TAG, "Success on posting addTrackToPlaylist()");
			DBMyMusic.getInstance().addTrackToPlaylist(pId, pTrack);
			if (pIRefreshable != null) {
				pIRefreshable.refreshViewAndData();
			}
		} else {
			Log.e(TAG, "Something went wrong on posting addTrackToPlaylist()");
			if (pIRefreshable != null) {
				pIRefreshable.refreshViewAndData();
			}
		}
	}

	/**
	 * Deletes tracks by position: pList holds zero-based indices that the server receives
	 * one-based, so [0, 2, 5] becomes idx=1,3,6. The DELETE blocks the calling thread, the local
	 * copy changes only on success, and pIRefreshable must be non-null because both paths call it.
	 * An empty pList sends an empty idx value.
	 */
	public static void deleteTracksFromPlaylist(final int pId,
			final ArrayList<Integer> pList, final IRefreshable pIRefreshable) {
		// Building string with selected tracks (1-based, comma separated)
		StringBuffer lSelectedTracks = new StringBuffer();

		for (int i = 0; i < pList.size(); i++) {
			// The last index gets no trailing comma.
			if (i == pList.size() - 1) {
				lSelectedTracks.append(pList.get(i) + 1);
			} else {
				lSelectedTracks.append((pList.get(i) + 1) + ",");
			}
		}

		int lResult = sendHttpDeleteRequest("http://mobile.streaming.example/dataservice/"
				+ "my/playlist/tracks" + "?uid=" + getUserId()
				+ "&pid=" + pId + "&idx=" + lSelectedTracks.toString());
		if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
			Log.i(TAG, "Success on posting deleteTrackFromPlaylist()");
			DBMyMusic.getInstance().removeTracksFromPlaylist(pId, pList);

			pIRefreshable.refreshViewAndData();
		} else {
			Log.e(TAG, "Something went wrong on posting deleteTrackFromPlaylist()");
			pIRefreshable.refreshViewAndData();
		}
	}

	/**
	 * Adds the artist to the local favourites and refreshes at once, then posts to the server with
	 * an empty body on a background thread. A server failure is only logged, and the local
	 * favourite stays.
	 */
	public static void addUserArtist(final int pArtistId,
			final String pArtistName, final IRefreshable pIRefreshable) {
		DBMyMusic.addArtistToFavorite(pArtistId, pArtistName);

		if (pIRefreshable != null) {
			pIRefreshable.refreshViewAndData();
		}

		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int lResult = sendHttpPostContent("",
						uncryptedRequest("http://mobile.streaming.example/dataservice/" + "my/artist"
								+ "?uid=" + getUserId() + "&aid="
								+ pArtistId), true);
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting addUserArtist()");
				} else {
					Log.e(TAG, "Something went wrong on posting addUserArtist()");
				}
			}
		});
		lNewThread.start();
	}

	/**
	 * Deletes the local favourite only if it is present, refreshes the view, then sends the DELETE
	 * in the background. A failure is logged, not rolled back.
	 */
	public static void deleteUserArtist(final int pArtistId,
			final String pArtistName, final IRefreshable pIRefreshable) {

		if (DBMyMusic.isArtistInFavorite(pArtistId)) {
			DBMyMusic.deleteArtistFromFavorite(pArtistId);
		}

		if (pIRefreshable != null) {
			pIRefreshable.refreshViewAndData();
		}

		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int lResult = sendHttpDeleteRequest(uncryptedRequest("http://mobile.streaming.example/dataservice/"
						+ "my/artist" + "?uid=" + getUserId()
						+ "&aid=" + pArtistId));
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting deleteUserArtist()");
				} else {
					Log.e(TAG, "Something went wrong on posting deleteUserArtist()");
				}
			}
		});
		lNewThread.start();
	}

	/**
	 * Skips the local insert when the barcode is already stored, so repeated calls add no
	 * duplicate, but the background server POST is still sent every time.
	 */
	public static void addUserAlbum(final DataAlbum pAlbum,
			final IRefreshable pIRefreshable) {
		if (!DBMyMusic.getInstance().isAlbumInDatabase(pAlbum.mBarcode)) {
			DBMyMusic.getInstance().addFavoriteAlbum(pAlbum, null);
		}

		if (pIRefreshable != null) {
			pIRefreshable.refreshViewAndData();
		}

		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int lResult = sendHttpPostContent("",
						uncryptedRequest("http://mobile.streaming.example/dataservice/" + "my/album"
								+ "?uid=" + getUserId() + "&cb="
								+ pAlbum.mBarcode), true);
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting addUserAlbum()");
				} else {
					Log.e(TAG, "Something went wrong on posting addUserAlbum()");
				}
			}
		});
		lNewThread.start();
	}

	/**
	 * Posts one statistic as form data on a background thread, without the nocrypt parameters
	 * because pIsEncrypted is false. It then calls pListener on that worker thread with the same
	 * object, so pListener must be non-null.
	 */
	public static void sendStatistic(final DataStatistic pDataStatistic,
			final IOnStatisticSendSuccess pListener) {
		Log.i("StatisticManager", "Sending statistic for: "
				+ pDataStatistic.mBarcode);

		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int lResult = sendHttpPostContentStatistic(XMLCreator.createStatistic(pDataStatistic), 
						"http://mp3streams.streaming.example/MobileMeteringAndroid.aspx", false);
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					pListener.onStatisticSendSuccess(pDataStatistic);
				} else {
					pListener.onStatisticSendError(pDataStatistic);
				}
			}
		});
		lNewThread.start();

	}

	/**
	 * Batch form of sendStatistic: all entries go in one request, so they succeed or fail
	 * together, and the whole list is handed back to pListener.
	 */
	public static void sendStatistics(
			final ArrayList<DataStatistic> pDataStatistics,
			final IOnStatisticsSendSuccess pListener) {
		Log.i("StatisticManager",
				"Sending statistic count: " + pDataStatistics.size());

		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int lResult = sendHttpPostContentStatistic(XMLCreator.createStatistics(pDataStatistics), 
						"http://mp3streams.streaming.example/MobileMeteringAndroid.aspx", false);
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					pListener.onStatisticsSendSuccess(pDataStatistics);
				} else {
					pListener.onStatisticsSendError(pDataStatistics);
				}
			}
		});
		lNewThread.start();

	}

	/**
	 * Removes the album locally and refreshes the view first, then sends the DELETE by barcode in
	 * the background. A failure is only logged.
	 */
	public static void deleteUserAlbum(final String pBarcode,
			final IRefreshable pIRefreshable) {

		DBMyMusic.getInstance().removeAlbumFromDatabase(pBarcode);

		if (pIRefreshable != null) {
			pIRefreshable.refreshViewAndData();
		}
		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {

				int lResult = sendHttpDeleteRequest(uncryptedRequest("http://mobile.streaming.example/dataservice/"
						+ "my/album" + "?uid=" + getUserId()
						+ "&cb=" + pBarcode));
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting deleteUserAlbum()");
				} else {
					Log.e(TAG, "Something went wrong on posting deleteUserAlbum()");
				}

			}
		});
		lNewThread.start();
	}

	/**
	 * Splits the barcode into album barcode, disc and track, so "123-1_4" gives cb=123, nd=1 and
	 * nt=4. A barcode without '-', or without '_' after it, throws ArrayIndexOutOfBoundsException
	 * before any request. The POST blocks the caller, and the local favourite is added only on
	 * success and skipped when already present.
	 */
	public static void addUserTrack(final DataTrack pTrack,
			final IRefreshable pIRefreshable) {
		// Build disc and track numbers from current track barcode
		String[] lTrackInfo = pTrack.mBarcode.split("-");
		String[] lTrackDiscAndNumber = lTrackInfo[1].split("_");

		int lResult = sendHttpPostContent("",
				uncryptedRequest("http://mobile.streaming.example/dataservice/" + "my/track" + "?uid="
						+ getUserId() + "&cb=" + lTrackInfo[0] + "&nd="
						+ lTrackDiscAndNumber[0] + "&nt="
						+ lTrackDiscAndNumber[1]), true);
		if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
			Log.i(TAG, "Success on posting addUserTrack()");
			if (!DBMyMusic.getInstance().isTrackInFavorite(pTrack.mBarcode)) {
				DBMyMusic.getInstance().addFavoriteTrack(pTrack);
			}
			if (pIRefreshable != null) {
				pIRefreshable.refreshViewAndData();
			}
		} else {
			Log.e(TAG, "Something went wrong on posting addUserTrack()");
			if (pIRefreshable != null) {
				pIRefreshable.refreshViewAndData();
			}
		}
	}

	/**
	 * Removes the track locally and refreshes the view first. The barcode is split as in
	 * addUserTrack, but inside the worker thread, so a malformed barcode throws there after the
	 * local entry is already gone.
	 */
	public static void deleteUserTrack(final String pBarcode,
			final IRefreshable pIRefreshable) {
		DBMyMusic.getInstance().removeTrackFromFavorites(pBarcode);
		if (pIRefreshable != null) {
			pIRefreshable.refreshViewAndData();
		}
		Thread lNewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "deleteUserTrack()");
				Log.d(TAG, "data[pBarcode]: " + pBarcode);
				// Build disc and track numbers from current track barcode
				String[] lTrackInfo = pBarcode.split("-");
				String[] lTrackDiscAndNumber = lTrackInfo[1].split("_");
				int lResult = sendHttpDeleteRequest(uncryptedRequest("http://mobile.streaming.example/dataservice/"
						+ "my/track" + "?uid=" + getUserId()
						+ "&cb=" + lTrackInfo[0] + "&nd="
						+ lTrackDiscAndNumber[0] + "&nt="
						+ lTrackDiscAndNumber[1]));
				if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
					Log.i(TAG, "Success on posting deleteUserTrack()");
				} else {
					Log.e(TAG, "Something went wrong on posting deleteUserTrack()");
				}
			}
		});
		lNewThread.start();
	}

	/*** IN APP SUBSCRIPTION HTTPPOST CALL ***/

	public static String sendHttpPostSubscription(String pContent) {
		// Sends pContent, encrypted by ManagerEncryptStore, as the single form field x, and blocks
		// until the reply arrives. The body is decrypted only for an exact "HTTP/1.1 200 OK"
		// status line; any other status or any exception returns an empty string.
		String responseBodyDecrypt;

		try {
			HttpPost httppost = new HttpPost(
					"http://anywhere.streaming.example/android");
			Log.i(TAG, "Sending POST to: http://anywhere.streaming.example/android");
			StringEntity lStringEntity = new StringEntity(
					"x=" + ManagerEncryptStore.encrypt(pContent), "UTF-8");
			lStringEntity.setContentType("application/x-www-form-urlencoded");
			httppost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			httppost.setEntity(lStringEntity);

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient
					.execute(httppost);

			// Read the response; it is decrypted only on success
			String responseBody = EntityUtils
					.toString(httpResponse.getEntity());

			if (httpResponse.getStatusLine().toString().equals("HTTP/1.1 200 OK")) {
				responseBodyDecrypt = ManagerEncryptStore.decrypt(responseBody);
			} else {
				responseBodyDecrypt = "";
			}
		} catch (Exception e) {
			Log.e("DEBUG", "" + e, e);
			responseBodyDecrypt = "";
		}

		return responseBodyDecrypt;
	}

	/*** IN APP SUBSCRIPTION HTTPPOST CALLS ***/

	public static void getBillingConfig(IOnSubcriptionParsingFinished pListener) {
		// As in every subscription call below, the encrypted HTTP exchange runs on the calling
		// thread before the XMLSubscriptionParser is created. The parser receives the decrypted
		// reply, or an empty string on failure, and reports to pListener.
		new XMLSubscriptionParser(
				sendHttpPostSubscription(ManagerSubscription
						.createBillingConfigXML()), true, pListener);
	}

	/**
	 * The Context is used only by ManagerSubscription to build the request text.
	 */
	public static void checkDeviceActivation(
			Context pContext,
			IOnSubcriptionParsingFinished pListener) { 
		new XMLSubscriptionParser(sendHttpPostSubscription(ManagerSubscription
				.createCheckDeviceActivationXML(pContext)), true, pListener);
	}

	public static void activateDevice(Context pContext,
			IOnSubcriptionParsingFinished pListener) {
		// The only subscription call that passes false as the parser's boolean flag.
		new XMLSubscriptionParser(sendHttpPostSubscription(ManagerSubscription
				.createActivateDeviceXML(pContext)), false, pListener);
	}

	/**
	 * Email and password go to ManagerSubscription.createSignIn, and the resulting text is
	 * encrypted as a whole before it is sent.
	 */
	public static void signIn(String pEmail, String pPassword, Context pContext,
			IOnSubcriptionParsingFinished pListener) {
		new XMLSubscriptionParser(
				sendHttpPostSubscription(ManagerSubscription.createSignIn(
						pEmail, pPassword, pContext)), true, pListener);
	}

	/**
	 * Follows the same path as signIn, with the text built by createSignUp.
	 */
	public static void signUp(String pEmail, String pPassword, Context pContext,
			IOnSubcriptionParsingFinished pListener) {
		new XMLSubscriptionParser(
				sendHttpPostSubscription(ManagerSubscription.createSignUp(
						pEmail, pPassword, pContext)), true, pListener);
	}

	/**
	 * Identifies the user by pUserId; the reply is parsed and reported like the other subscription
	 * calls.
	 */
	public static void checkTrialEligibility(String pUserId, Context pContext,
			IOnSubcriptionParsingFinished pListener) {
		new XMLSubscriptionParser(sendHttpPostSubscription(ManagerSubscription
				.createCheckTrialEligibility(pUserId, pContext)), true,
				pListener);
	}

	/**
	 * pGoogleToken is passed unchanged into the request text built by createActivateWithTrial.
	 */
	public static void activateWithTrial(String pUserId, String pGoogleToken,
			IOnSubcriptionParsingFinished pListener) {
		new XMLSubscriptionParser(sendHttpPostSubscription(ManagerSubscription
				.createActivateWithTrial(pUserId, pGoogleToken)), true,
				pListener);
	}

	/**
	 * Same as activateWithTrial, with the request text built by createActivateWithoutTrial.
	 */
	public static void activateWithoutTrial(String pUserId,
			String pGoogleToken, IOnSubcriptionParsingFinished pListener) {
		new XMLSubscriptionParser(sendHttpPostSubscription(ManagerSubscription
				.createActivateWithoutTrial(pUserId, pGoogleToken)), true,
				pListener);
	}

	/**
	 * Needs only the user id; no Context is involved.
	 */
	public static void checkUserSubscription(String pUserId,
			IOnSubcriptionParsingFinished pListener) {
		new XMLSubscriptionParser(sendHttpPostSubscription(ManagerSubscription
				.createCheckUserSubscription(pUserId)), true, pListener);
	}
	
	

	/**
	 * Builds the XML from pList, then clears pList before the blocking POST. The reply is never
	 * parsed, so the list stays empty, and pIRefreshable, which must be non-null, is called on
	 * both paths.
	 */
	@Deprecated
	public static void checkItems(ArrayList<DataTrack> pList, final IRefreshable pIRefreshable) {

		String lXML = XMLCreator.checkItems(pList);
		pList.clear();
		int lResult = sendHttpPostContent(lXML,
				uncryptedRequest("http://mobile.streaming.example/dataservice/" + "checkitems"), true);
		if (lResult != WEBSERVICE_HTTP_RESPONSE_CODE_ERROR) {
			Log.i(TAG, "Success on posting checkItems()");
			pIRefreshable.refreshViewAndData();
		} else {
			Log.e(TAG, "Something went wrong on posting checkItems()");
			pIRefreshable.refreshViewAndData();
		}

	}

}
