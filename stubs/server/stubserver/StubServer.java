/*
 * Replacement server (stubs/): stands in for the app's web services, which cannot be had. Written from the app's
 * callers (tools/WSManager.java, data/XMLParser.java, data/XMLSubscriptionParser.java, tools/ManagerSubscription.java,
 * data/XMLCreator.java, tools/ManagerEncryptStore.java). JDK only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * One HTTP server on 127.0.0.1:80 for every host the app calls, dispatching on the path:
 * <ul>
 * <li>/dataservice/... : the data service (catalogue reads, the user's library, playlists, favourites, history);</li>
 * <li>/android : the subscription service (ManagerEncryptStore's transform both ways);</li>
 * <li>/MobileMeteringAndroid.aspx : metering (POST keeps the statistics, GET lists them);</li>
 * <li>/mobile/ticket and /mobile/audio : the audio ticket and the audio file (WAV, PCM 8 kHz 8-bit mono);</li>
 * <li>/img/&lt;kind&gt;/&lt;id&gt;.png : generated cover images.</li>
 * </ul>
 * Every reply is computed from the catalogue file and from what clients sent; the state is kept in memory. Times
 * come from the real wall clock (Instant.now()), also when Robolectric loads this class in its sandbox.
 */
public class StubServer {

	/** Port of the app's plain http:// URLs. */
	private static final int PORT = 80;
	/** The loopback address the hosts file maps the app's host names to. */
	private static final String ADDRESS = System.getProperty("stubserver.address", "127.0.0.1");
	/** Items per page: the app pages by 15 everywhere. */
	private static final int PAGE_SIZE = 15;
	/** Entries kept in each search-history list. */
	private static final int HISTORY_SIZE = 100;
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** Host and path prefix of the generated images. */
	private static final String IMAGE_URL = "http://mobile.streaming.example/img/";
	/** The digits of pi that ManagerEncryptStore uses as its key. */
	private static final int[] KEY = { 3, 1, 4, 1, 5, 9, 2, 6 };
	/** Audio: samples (and bytes) a second. */
	private static final int SAMPLE_RATE = 8000;
	private static final int WAV_HEADER_SIZE = 44;
	private static final String XML_TYPE = "text/xml; charset=UTF-8";
	private static final String TEXT_TYPE = "text/plain; charset=UTF-8";

	private static boolean sStarted;
	private static StubServer sServer;

	// Catalogue
	private final Map<Integer, Artist> mArtists = new LinkedHashMap<Integer, Artist>();
	private final Map<String, Album> mAlbums = new LinkedHashMap<String, Album>();
	private final Map<String, Track> mTracks = new LinkedHashMap<String, Track>();
	private final Map<String, Song> mSongs = new LinkedHashMap<String, Song>();
	private final Map<String, Song> mSongsByTitle = new HashMap<String, Song>();
	private final Map<Integer, Theme> mThemes = new LinkedHashMap<Integer, Theme>();
	private final Map<Integer, Radio> mRadios = new LinkedHashMap<Integer, Radio>();
	private final List<Album> mFocusAlbums = new ArrayList<Album>();
	private String[] mBilling;

	// State
	private final Map<String, Account> mAccountsByEmail = new HashMap<String, Account>();
	private final Map<String, Account> mAccountsById = new HashMap<String, Account>();
	/** Store purchase token → user id of the account it was recorded for. */
	private final Map<String, String> mTokenOwners = new HashMap<String, String>();
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private final Map<String, Library> mLibraries = new HashMap<String, Library>();
	private final Map<Integer, Playlist> mPlaylists = new HashMap<Integer, Playlist>();
	private final List<Statistic> mStatistics = new ArrayList<Statistic>();
	private final Map<String, Track> mTickets = new ConcurrentHashMap<String, Track>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextUserId = 2001;
	private int mNextDeviceUserId = 5001;
	private int mNextPlaylistId = 501;

	/**
	 * Starts the server once: later calls, also from other class loaders in the same JVM (port 80 is then
	 * taken), return quietly. The catalogue is read from the system property stubserver.catalogue, else from
	 * stubs/server/catalogue.txt under the working directory. The server's threads are daemon threads.
	 */
	public static synchronized void start() {
		if (sStarted) {
			return;
		}
		final HttpServer lHttpServer;
		try {
			lHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), PORT), 64);
		} catch (BindException e) {
			if (e.getMessage() != null && e.getMessage().contains("in use")) {
				// An earlier start (another class loader) serves the port already
				sStarted = true;
				return;
			}
			throw new IllegalStateException("StubServer cannot listen on " + ADDRESS + ":" + PORT + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalStateException("StubServer cannot listen on " + ADDRESS + ":" + PORT + ": " + e.getMessage(), e);
		}
		final StubServer lServer = new StubServer();
		try {
			lServer.loadCatalogue(catalogueFile());
		} catch (RuntimeException e) {
			lHttpServer.stop(0);
			throw e;
		}
		lHttpServer.createContext("/", lServer::handle);
		ExecutorService lExecutor = Executors.newCachedThreadPool(r -> {
			Thread lThread = new Thread(r, "StubServer");
			lThread.setDaemon(true);
			return lThread;
		});
		lHttpServer.setExecutor(lExecutor);
		// The dispatcher thread takes the daemon state of the thread that starts it
		Thread lStarter = new Thread(lHttpServer::start, "StubServer-start");
		lStarter.setDaemon(true);
		lStarter.start();
		try {
			lStarter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		sServer = lServer;
		sStarted = true;
	}

	/**
	 * Runs the server until the process is stopped.
	 */
	public static void main(String[] pArgs) throws InterruptedException {
		start();
		if (sServer == null) {
			System.err.println("StubServer: " + ADDRESS + ":" + PORT + " is already in use");
			System.exit(1);
		}
		System.out.println("StubServer: serving http://" + ADDRESS + ":" + PORT + "/ from " + catalogueFile().toAbsolutePath());
		Thread.currentThread().join();
	}

	private static Path catalogueFile() {
		return Paths.get(System.getProperty("stubserver.catalogue", "stubs/server/catalogue.txt"));
	}

	private static long now() {
		return Instant.now().toEpochMilli();
	}

	// ---------------------------------------------------------------------------------------------
	// Catalogue
	// ---------------------------------------------------------------------------------------------

	private void loadCatalogue(Path pFile) {
		List<String> lLines;
		try {
			lLines = Files.readAllLines(pFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("StubServer cannot read the catalogue " + pFile.toAbsolutePath() + ": " + e, e);
		}
		long lStart = now();
		Album lAlbum = null;
		int lLineNumber = 0;
		for (String lLine : lLines) {
			lLineNumber++;
			lLine = lLine.trim();
			if (lLine.isEmpty() || lLine.startsWith("#")) {
				continue;
			}
			String[] lFields = lLine.split("\\|", -1);
			try {
				switch (lFields[0]) {
				case "artist":
					need(lFields, 4);
					Artist lArtist = new Artist();
					lArtist.mId = Integer.parseInt(lFields[1]);
					lArtist.mName = lFields[2];
					lArtist.mRelated = lFields[3];
					check(!lArtist.mName.isEmpty() && lArtist.mName.indexOf('/') < 0, "an artist name is non-empty, without '/'");
					check(mArtists.put(lArtist.mId, lArtist) == null, "duplicate artist id");
					break;
				case "album":
					need(lFields, 5);
					lAlbum = new Album();
					lAlbum.mBarcode = lFields[1];
					check(lAlbum.mBarcode.matches("\\d{13}"), "an album barcode has 13 digits");
					for (String lId : lFields[2].split(",")) {
						lAlbum.mArtists.add(artist(Integer.parseInt(lId.trim())));
					}
					lAlbum.mName = lFields[3];
					lAlbum.mDate = lFields[4];
					check(lAlbum.mDate.matches("\\d{4}-\\d{2}-\\d{2}"), "a street date is YYYY-MM-DD");
					check(mAlbums.put(lAlbum.mBarcode, lAlbum) == null, "duplicate album barcode");
					break;
				case "track":
					need(lFields, 5);
					check(lAlbum != null, "a track follows its album");
					Track lTrack = new Track();
					lTrack.mAlbum = lAlbum;
					int lDisc = Integer.parseInt(lFields[1]);
					int lNumber = Integer.parseInt(lFields[2]);
					check(lDisc > 0 && lDisc < 100 && lNumber > 0 && lNumber < 100, "disc and number are 1 to 99");
					lTrack.mBarcode = String.format(Locale.ROOT, "%s-%02d_%02d", lAlbum.mBarcode, lDisc, lNumber);
					lTrack.mTitle = lFields[3];
					lTrack.mDuration = Integer.parseInt(lFields[4]);
					check(lTrack.mDuration > 0, "a duration is positive");
					lTrack.mHasAudio = !(lFields.length > 5 && lFields[5].equals("noaudio"));
					check(mTracks.put(lTrack.mBarcode, lTrack) == null, "duplicate track");
					lAlbum.mTracks.add(lTrack);
					String lTitleKey = lTrack.mTitle.toLowerCase(Locale.ROOT);
					Song lSong = mSongsByTitle.get(lTitleKey);
					if (lSong == null) {
						lSong = new Song();
						lSong.mId = "s" + (mSongs.size() + 1);
						lSong.mName = lTrack.mTitle;
						mSongs.put(lSong.mId, lSong);
						mSongsByTitle.put(lTitleKey, lSong);
					}
					lSong.mVersions.add(lTrack);
					break;
				case "theme":
					need(lFields, 3);
					Theme lTheme = new Theme();
					lTheme.mId = Integer.parseInt(lFields[1]);
					lTheme.mName = lFields[2];
					check(mThemes.put(lTheme.mId, lTheme) == null, "duplicate theme id");
					break;
				case "radio":
					need(lFields, 5);
					Radio lRadio = new Radio();
					lRadio.mId = Integer.parseInt(lFields[1]);
					Theme lRadioTheme = mThemes.get(Integer.parseInt(lFields[2]));
					check(lRadioTheme != null, "a radio's theme comes before it");
					lRadio.mName = lFields[3];
					lRadio.mTracks.addAll(tracks(lFields[4]));
					check(mRadios.put(lRadio.mId, lRadio) == null, "duplicate radio id");
					lRadioTheme.mRadios.add(lRadio);
					break;
				case "mix":
					need(lFields, 3);
					artist(Integer.parseInt(lFields[1])).mMix = tracks(lFields[2]);
					break;
				case "focus":
					need(lFields, 2);
					for (String lBarcode : lFields[1].split(",")) {
						Album lFocusAlbum = mAlbums.get(lBarcode.trim());
						check(lFocusAlbum != null, "unknown album " + lBarcode);
						mFocusAlbums.add(lFocusAlbum);
					}
					break;
				case "billing":
					need(lFields, 7);
					for (int i = 1; i <= 3; i++) {
						Integer.parseInt(lFields[i]);
					}
					Integer.parseInt(lFields[6]);
					mBilling = lFields;
					break;
				case "account":
					need(lFields, 6);
					Account lAccount = new Account();
					lAccount.mEmail = lFields[1];
					lAccount.mPassword = lFields[2];
					lAccount.mUserId = lFields[3];
					lAccount.mPlan = lFields[4];
					check(lAccount.mPlan.matches("none|trial|paid|web|closed"), "a plan is none, trial, paid, web or closed");
					check(lAccount.mUserId.matches("[A-Za-z0-9]+"), "a user id is letters and digits");
					lAccount.mTrialUsed = lAccount.mPlan.equals("trial");
					lAccount.mExpiry = lAccount.mPlan.matches("none|web|closed") ? 0 : lStart + Long.parseLong(lFields[5]) * DAY;
					check(!mAccountsByEmail.containsKey(key(lAccount.mEmail)) && !mAccountsById.containsKey(lAccount.mUserId),
							"duplicate account");
					for (int i = 0; lFields.length > 6 && i < lFields[6].split(",").length; i++) {
						String lToken = lFields[6].split(",")[i].trim();
						check(!mTokenOwners.containsKey(lToken), "a purchase token belongs to one account");
						lAccount.mTokens.add(lToken);
						mTokenOwners.put(lToken, lAccount.mUserId);
					}
					mAccountsByEmail.put(key(lAccount.mEmail), lAccount);
					mAccountsById.put(lAccount.mUserId, lAccount);
					break;
				case "favourite":
					need(lFields, 4);
					Library lLibrary = library(lFields[1]);
					if (lFields[2].equals("artist")) {
						lLibrary.mArtists.add(artist(Integer.parseInt(lFields[3])).mId);
					} else if (lFields[2].equals("album")) {
						check(mAlbums.containsKey(lFields[3]), "unknown album " + lFields[3]);
						lLibrary.mAlbums.add(lFields[3]);
					} else {
						check(lFields[2].equals("track") && mTracks.containsKey(lFields[3]), "unknown favourite " + lFields[3]);
						lLibrary.mTracks.add(lFields[3]);
					}
					break;
				case "playlist":
					need(lFields, 4);
					Playlist lPlaylist = new Playlist();
					lPlaylist.mId = mNextPlaylistId++;
					lPlaylist.mOwner = lFields[1];
					lPlaylist.mName = lFields[2];
					lPlaylist.mTracks.addAll(tracks(lFields[3]));
					mPlaylists.put(lPlaylist.mId, lPlaylist);
					library(lPlaylist.mOwner).mPlaylists.add(lPlaylist.mId);
					break;
				default:
					check(false, "unknown record " + lFields[0]);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(pFile + ":" + lLineNumber + ": " + e.getMessage(), e);
			}
		}
		if (mBilling == null) {
			throw new IllegalArgumentException(pFile + ": no billing line");
		}
	}

	private static void need(String[] pFields, int pCount) {
		check(pFields.length >= pCount, "expected " + pCount + " fields");
	}

	private static void check(boolean pCondition, String pMessage) {
		if (!pCondition) {
			throw new IllegalArgumentException(pMessage);
		}
	}

	private Artist artist(int pId) {
		Artist lArtist = mArtists.get(pId);
		check(lArtist != null, "unknown artist " + pId);
		return lArtist;
	}

	private List<Track> tracks(String pBarcodes) {
		List<Track> lTracks = new ArrayList<Track>();
		for (String lBarcode : pBarcodes.split(",")) {
			if (!lBarcode.trim().isEmpty()) {
				Track lTrack = mTracks.get(lBarcode.trim());
				check(lTrack != null, "unknown track " + lBarcode);
				lTracks.add(lTrack);
			}
		}
		return lTracks;
	}

	private static String key(String pEmail) {
		return pEmail.trim().toLowerCase(Locale.ROOT);
	}

	private Library library(String pUserId) {
		Library lLibrary = mLibraries.get(pUserId);
		if (lLibrary == null) {
			lLibrary = new Library();
			mLibraries.put(pUserId, lLibrary);
		}
		return lLibrary;
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------------------------------

	private void handle(HttpExchange pExchange) throws IOException {
		try {
			String lPath = pExchange.getRequestURI().getRawPath();
			String lMethod = pExchange.getRequestMethod();
			Map<String, String> lQuery = parseQuery(pExchange.getRequestURI().getRawQuery());
			byte[] lBody = readAll(pExchange.getRequestBody());
			if (lPath.equals("/mobile/audio")) {
				sendAudio(pExchange, lQuery.get("ticket"));
				return;
			}
			Reply lReply;
			if (lPath.startsWith("/dataservice/")) {
				synchronized (this) {
					lReply = data(lMethod, lPath.substring("/dataservice/".length()), lQuery, lBody);
				}
			} else if (lPath.equals("/android") || lPath.equals("/android/debug")) {
				synchronized (this) {
					lReply = subscription(lBody);
				}
			} else if (lPath.equals("/MobileMeteringAndroid.aspx")) {
				synchronized (this) {
					lReply = lMethod.equals("GET") ? listStatistics() : metering(lBody);
				}
			} else if (lPath.equals("/mobile/ticket")) {
				lReply = ticket(lQuery);
			} else if (lPath.startsWith("/img/")) {
				lReply = image(lPath.substring("/img/".length()), lQuery.get("w"));
			} else {
				lReply = new Reply(404, TEXT_TYPE, "No such path\n");
			}
			send(pExchange, lReply);
		} catch (RuntimeException e) {
			send(pExchange, new Reply(500, TEXT_TYPE, "Server error: " + e + "\n"));
		} finally {
			pExchange.close();
		}
	}

	/**
	 * Sends a reply; there is always a body and an exact Content-Length. A 200 goes out as "HTTP/1.1 200 OK".
	 */
	private static void send(HttpExchange pExchange, Reply pReply) throws IOException {
		pExchange.getResponseHeaders().set("Content-Type", pReply.mContentType);
		pExchange.sendResponseHeaders(pReply.mStatus, pReply.mBody.length);
		OutputStream lOut = pExchange.getResponseBody();
		lOut.write(pReply.mBody);
		lOut.close();
	}

	private static byte[] readAll(InputStream pIn) throws IOException {
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		byte[] lBuffer = new byte[8192];
		int lRead;
		while ((lRead = pIn.read(lBuffer)) > 0) {
			lOut.write(lBuffer, 0, lRead);
		}
		return lOut.toByteArray();
	}

	/**
	 * Form-decodes a query string; a repeated parameter keeps its first value.
	 */
	private static Map<String, String> parseQuery(String pRawQuery) {
		Map<String, String> lParams = new HashMap<String, String>();
		if (pRawQuery != null) {
			for (String lPair : pRawQuery.split("&")) {
				int lEquals = lPair.indexOf('=');
				String lName = decode(lEquals < 0 ? lPair : lPair.substring(0, lEquals));
				String lValue = lEquals < 0 ? "" : decode(lPair.substring(lEquals + 1));
				if (!lName.isEmpty() && !lParams.containsKey(lName)) {
					lParams.put(lName, lValue);
				}
			}
		}
		return lParams;
	}

	private static String decode(String pText) {
		try {
			return URLDecoder.decode(pText, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return pText;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Data service
	// ---------------------------------------------------------------------------------------------

	private Reply data(String pMethod, String pPath, Map<String, String> pQuery, byte[] pBody) {
		try {
			if (pMethod.equals("GET")) {
				switch (pPath) {
				case "search/artists":
					return searchArtists(pQuery);
				case "search/albums":
					return searchAlbums(pQuery);
				case "search/songs":
					return searchSongs(pQuery);
				case "artistdetails":
					return artistDetails(pQuery);
				case "album":
					return albumTracks(pQuery);
				case "track":
					return track(pQuery);
				case "versions":
					return versions(pQuery);
				case "musicmix":
					return musicMix(pQuery);
				case "radiothemes":
					return radioThemes(pQuery);
				case "radios":
					return radios(pQuery);
				case "radio":
					return radioTracks(pQuery);
				case "focusalbums":
					return focusAlbums(pQuery);
				case "my/playlists":
					return userPlaylists(pQuery);
				case "my/artists":
					return userArtists(pQuery);
				case "my/albums":
					return userAlbums(pQuery);
				case "my/tracks":
					return userTracks(pQuery);
				case "playlist":
					return playlistTracks(pQuery);
				case "history/search/artists":
					return historyArtists(pQuery);
				case "history/search/albums":
					return historyAlbums(pQuery);
				case "history/search/songs":
					return historySongs(pQuery);
				default:
					break;
				}
			} else {
				String lXml = new String(pBody, StandardCharsets.UTF_8);
				switch (pMethod + " " + pPath) {
				case "POST my/playlist":
					return createPlaylist(pQuery, lXml);
				case "PUT my/playlist":
					return updatePlaylist(pQuery, lXml);
				case "DELETE my/playlist":
					return deletePlaylist(pQuery);
				case "POST my/playlist/tracks":
					return addPlaylistTracks(pQuery, lXml);
				case "DELETE my/playlist/tracks":
					return deletePlaylistTracks(pQuery);
				case "POST my/artist":
				case "DELETE my/artist":
					return favouriteArtist(pMethod.equals("POST"), pQuery);
				case "POST my/album":
				case "DELETE my/album":
					return favouriteAlbum(pMethod.equals("POST"), pQuery);
				case "POST my/track":
				case "DELETE my/track":
					return favouriteTrack(pMethod.equals("POST"), pQuery);
				default:
					break;
				}
			}
			return dataError(404, "not_found", "No data-service method " + pMethod + " " + pPath, false);
		} catch (BadRequest e) {
			// The app reads the meta of a search or versions reply whatever its status
			return dataError(e.mStatus, e.mStatus == 404 ? "not_found" : e.mStatus == 403 ? "forbidden" : "bad_request", e.getMessage(),
					pPath.startsWith("search/") || pPath.equals("versions"));
		}
	}

	private Reply searchArtists(Map<String, String> pQuery) {
		String lText = searchText(pQuery);
		boolean lMixOnly = "1".equals(pQuery.get("mmix"));
		List<Artist> lFound = new ArrayList<Artist>();
		for (Artist lArtist : mArtists.values()) {
			if (matches(lArtist.mName, lText) && (!lMixOnly || lArtist.mMix != null)) {
				lFound.add(lArtist);
			}
		}
		sortByMatch(lFound, a -> a.mName, lText);
		StringBuilder lOut = searchMeta(lText, lFound.size());
		for (Artist lArtist : page(lFound, pageNumber(pQuery))) {
			lOut.append("<artist>");
			tag(lOut, "id", lArtist.mId);
			tag(lOut, "name", lArtist.mName);
			tag(lOut, "match", highlight(lArtist.mName, lText));
			lOut.append("</artist>");
		}
		return xml(lOut);
	}

	private Reply searchAlbums(Map<String, String> pQuery) {
		String lText = searchText(pQuery);
		List<Album> lFound = new ArrayList<Album>();
		for (Album lAlbum : mAlbums.values()) {
			if (matches(lAlbum.mName, lText)) {
				lFound.add(lAlbum);
			}
		}
		sortByMatch(lFound, a -> a.mName, lText);
		StringBuilder lOut = searchMeta(lText, lFound.size());
		int lWidth = imageWidth(pQuery);
		for (Album lAlbum : page(lFound, pageNumber(pQuery))) {
			album(lOut, lAlbum, lWidth, highlight(lAlbum.mName, lText));
		}
		return xml(lOut);
	}

	private Reply searchSongs(Map<String, String> pQuery) {
		String lText = searchText(pQuery);
		List<Song> lFound = new ArrayList<Song>();
		for (Song lSong : mSongs.values()) {
			if (matches(lSong.mName, lText)) {
				lFound.add(lSong);
			}
		}
		sortByMatch(lFound, s -> s.mName, lText);
		StringBuilder lOut = searchMeta(lText, lFound.size());
		for (Song lSong : page(lFound, pageNumber(pQuery))) {
			song(lOut, lSong, highlight(lSong.mName, lText));
		}
		return xml(lOut);
	}

	private Reply artistDetails(Map<String, String> pQuery) {
		Artist lArtist = mArtists.get(intParam(pQuery, "aid"));
		if (lArtist == null) {
			throw new BadRequest(404, "No artist " + pQuery.get("aid"));
		}
		String lUser = user(pQuery);
		if (lUser != null && "1".equals(pQuery.get("usrsel"))) {
			remember(library(lUser).mHistoryArtists, lArtist.mId);
		}
		List<Album> lAlbums = new ArrayList<Album>();
		for (Album lAlbum : mAlbums.values()) {
			if (lAlbum.mArtists.contains(lArtist)) {
				lAlbums.add(lAlbum);
			}
		}
		lAlbums.sort(Comparator.comparing((Album a) -> a.mDate).reversed());
		int lWidth = imageWidth(pQuery);
		StringBuilder lOut = new StringBuilder("<meta>");
		tag(lOut, "nb", lAlbums.size());
		tag(lOut, "artistname", lArtist.mName);
		tag(lOut, "img_url", imageUrl("artist", String.valueOf(lArtist.mId), lWidth));
		lOut.append("</meta>");
		// The artist element makes the screen show the music-mix bar: only for artists with a mix
		if (lArtist.mMix != null) {
			lOut.append("<artist>");
			tag(lOut, "id", lArtist.mId);
			tag(lOut, "name", lArtist.mName);
			tag(lOut, "relatedartists", lArtist.mRelated);
			lOut.append("</artist>");
		}
		for (Album lAlbum : page(lAlbums, pageNumber(pQuery))) {
			album(lOut, lAlbum, lWidth, null);
		}
		return xml(lOut);
	}

	private Reply albumTracks(Map<String, String> pQuery) {
		Album lAlbum = mAlbums.get(pQuery.get("cb"));
		if (lAlbum == null) {
			throw new BadRequest(404, "No album " + pQuery.get("cb"));
		}
		String lUser = user(pQuery);
		if (lUser != null && "1".equals(pQuery.get("usrsel"))) {
			remember(library(lUser).mHistoryAlbums, lAlbum.mBarcode);
		}
		return trackList(lAlbum.mTracks, imageWidth(pQuery));
	}

	private Reply track(Map<String, String> pQuery) {
		Track lTrack = mTracks.get(pQuery.get("cb"));
		if (lTrack == null) {
			throw new BadRequest(404, "No track " + pQuery.get("cb"));
		}
		return trackList(List.of(lTrack), imageWidth(pQuery));
	}

	private Reply versions(Map<String, String> pQuery) {
		Song lSong = mSongs.get(pQuery.get("sid"));
		if (lSong == null) {
			throw new BadRequest(404, "No song " + pQuery.get("sid"));
		}
		String lUser = user(pQuery);
		if (lUser != null && "1".equals(pQuery.get("usrsel"))) {
			remember(library(lUser).mHistorySongs, lSong.mId);
		}
		// Grouped by first artist, as the screen groups consecutive tracks by it
		List<Track> lVersions = new ArrayList<Track>(lSong.mVersions);
		lVersions.sort(Comparator.comparing((Track t) -> t.mAlbum.mArtists.get(0).mName).thenComparing(t -> t.mAlbum.mDate));
		StringBuilder lOut = new StringBuilder("<meta>");
		tag(lOut, "title", lSong.mName);
		tag(lOut, "nb", lVersions.size());
		lOut.append("</meta>");
		int lWidth = imageWidth(pQuery);
		for (Track lTrack : page(lVersions, pageNumber(pQuery))) {
			track(lOut, lTrack, lWidth);
		}
		return xml(lOut);
	}

	private Reply musicMix(Map<String, String> pQuery) {
		Artist lArtist = mArtists.get(intParam(pQuery, "aid"));
		if (lArtist == null || lArtist.mMix == null) {
			throw new BadRequest(404, "No music mix for artist " + pQuery.get("aid"));
		}
		return trackList(lArtist.mMix, imageWidth(pQuery));
	}

	private Reply radioThemes(Map<String, String> pQuery) {
		int lWidth = imageWidth(pQuery);
		StringBuilder lOut = new StringBuilder();
		for (Theme lTheme : mThemes.values()) {
			lOut.append("<radiotheme>");
			tag(lOut, "id", lTheme.mId);
			tag(lOut, "name", lTheme.mName);
			tag(lOut, "radiocount", lTheme.mRadios.size());
			tag(lOut, "cover_url", imageUrl("radiotheme", String.valueOf(lTheme.mId), lWidth));
			lOut.append("</radiotheme>");
		}
		return xml(lOut);
	}

	private Reply radios(Map<String, String> pQuery) {
		Theme lTheme = mThemes.get(intParam(pQuery, "theme"));
		if (lTheme == null) {
			throw new BadRequest(404, "No radio theme " + pQuery.get("theme"));
		}
		int lWidth = imageWidth(pQuery);
		StringBuilder lOut = new StringBuilder();
		for (Radio lRadio : lTheme.mRadios) {
			lOut.append("<radio>");
			tag(lOut, "id", lRadio.mId);
			tag(lOut, "name", lRadio.mName);
			tag(lOut, "cover_url", imageUrl("radio", String.valueOf(lRadio.mId), lWidth));
			lOut.append("</radio>");
		}
		return xml(lOut);
	}

	private Reply radioTracks(Map<String, String> pQuery) {
		Radio lRadio = mRadios.get(intParam(pQuery, "rid"));
		if (lRadio == null) {
			throw new BadRequest(404, "No radio " + pQuery.get("rid"));
		}
		return trackList(lRadio.mTracks, imageWidth(pQuery));
	}

	private Reply focusAlbums(Map<String, String> pQuery) {
		int lWidth = imageWidth(pQuery);
		StringBuilder lOut = new StringBuilder();
		// The home screen has four places
		for (Album lAlbum : mFocusAlbums.subList(0, Math.min(4, mFocusAlbums.size()))) {
			album(lOut, lAlbum, lWidth, null);
		}
		return xml(lOut);
	}

	private Reply userPlaylists(Map<String, String> pQuery) {
		Library lLibrary = readLibrary(pQuery);
		StringBuilder lContent = new StringBuilder();
		for (Integer lId : lLibrary.mPlaylists) {
			Playlist lPlaylist = mPlaylists.get(lId);
			lContent.append("<playlist>");
			tag(lContent, "id", lPlaylist.mId);
			tag(lContent, "name", lPlaylist.mName);
			tag(lContent, "ntracks", lPlaylist.mTracks.size());
			tag(lContent, "duration", duration(lPlaylist.mTracks));
			lContent.append("</playlist>");
		}
		return xml(reshash(lContent));
	}

	private Reply userArtists(Map<String, String> pQuery) {
		StringBuilder lContent = new StringBuilder();
		for (Integer lId : readLibrary(pQuery).mArtists) {
			artistItem(lContent, mArtists.get(lId));
		}
		return xml(reshash(lContent));
	}

	private Reply userAlbums(Map<String, String> pQuery) {
		int lWidth = imageWidth(pQuery);
		StringBuilder lContent = new StringBuilder();
		for (String lBarcode : readLibrary(pQuery).mAlbums) {
			album(lContent, mAlbums.get(lBarcode), lWidth, null);
		}
		return xml(reshash(lContent));
	}

	private Reply userTracks(Map<String, String> pQuery) {
		int lWidth = imageWidth(pQuery);
		StringBuilder lContent = new StringBuilder();
		for (String lBarcode : readLibrary(pQuery).mTracks) {
			track(lContent, mTracks.get(lBarcode), lWidth);
		}
		return xml(reshash(lContent));
	}

	private Reply playlistTracks(Map<String, String> pQuery) {
		Playlist lPlaylist = mPlaylists.get(intParam(pQuery, "pid"));
		if (lPlaylist == null) {
			throw new BadRequest(404, "No playlist " + pQuery.get("pid"));
		}
		return trackList(lPlaylist.mTracks, imageWidth(pQuery));
	}

	private Reply historyArtists(Map<String, String> pQuery) {
		StringBuilder lOut = new StringBuilder();
		for (Integer lId : page(readLibrary(pQuery).mHistoryArtists, pageNumber(pQuery))) {
			artistItem(lOut, mArtists.get(lId));
		}
		return xml(lOut);
	}

	private Reply historyAlbums(Map<String, String> pQuery) {
		int lWidth = imageWidth(pQuery);
		StringBuilder lOut = new StringBuilder();
		for (String lBarcode : page(readLibrary(pQuery).mHistoryAlbums, pageNumber(pQuery))) {
			album(lOut, mAlbums.get(lBarcode), lWidth, null);
		}
		return xml(lOut);
	}

	private Reply historySongs(Map<String, String> pQuery) {
		StringBuilder lOut = new StringBuilder();
		for (String lId : page(readLibrary(pQuery).mHistorySongs, pageNumber(pQuery))) {
			song(lOut, mSongs.get(lId), null);
		}
		return xml(lOut);
	}

	private Reply createPlaylist(Map<String, String> pQuery, String pXml) {
		String lUser = writingUser(pQuery);
		String lName = firstValue(pXml, "name");
		if (lName == null || lName.trim().isEmpty()) {
			throw new BadRequest(400, "A playlist needs a name");
		}
		Playlist lPlaylist = new Playlist();
		lPlaylist.mTracks.addAll(bodyTracks(pXml));
		lPlaylist.mId = mNextPlaylistId++;
		lPlaylist.mOwner = lUser;
		lPlaylist.mName = lName;
		mPlaylists.put(lPlaylist.mId, lPlaylist);
		library(lUser).mPlaylists.add(lPlaylist.mId);
		StringBuilder lOut = new StringBuilder("<playlist>");
		tag(lOut, "id", lPlaylist.mId);
		tag(lOut, "name", lPlaylist.mName);
		tag(lOut, "ntracks", lPlaylist.mTracks.size());
		tag(lOut, "duration", duration(lPlaylist.mTracks));
		lOut.append("</playlist>");
		return xml(lOut);
	}

	private Reply updatePlaylist(Map<String, String> pQuery, String pXml) {
		String lUser = writingUser(pQuery);
		String lId = firstValue(pXml, "id");
		Playlist lPlaylist = ownPlaylist(lUser, lId);
		List<Track> lTracks = bodyTracks(pXml);
		lPlaylist.mTracks.clear();
		lPlaylist.mTracks.addAll(lTracks);
		return done();
	}

	private Reply deletePlaylist(Map<String, String> pQuery) {
		String lUser = writingUser(pQuery);
		Playlist lPlaylist = ownPlaylist(lUser, pQuery.get("pid"));
		mPlaylists.remove(lPlaylist.mId);
		library(lUser).mPlaylists.remove(Integer.valueOf(lPlaylist.mId));
		return done();
	}

	private Reply addPlaylistTracks(Map<String, String> pQuery, String pXml) {
		Playlist lPlaylist = ownPlaylist(writingUser(pQuery), pQuery.get("pid"));
		List<Track> lTracks = bodyTracks(pXml);
		if (lTracks.isEmpty()) {
			throw new BadRequest(400, "No track to add");
		}
		lPlaylist.mTracks.addAll(lTracks);
		return done();
	}

	private Reply deletePlaylistTracks(Map<String, String> pQuery) {
		Playlist lPlaylist = ownPlaylist(writingUser(pQuery), pQuery.get("pid"));
		TreeSet<Integer> lPositions = new TreeSet<Integer>(Comparator.reverseOrder());
		for (String lIndex : String.valueOf(pQuery.get("idx")).split(",")) {
			int lPosition = parseInt(lIndex.trim(), "idx");
			if (lPosition < 1 || lPosition > lPlaylist.mTracks.size()) {
				throw new BadRequest(400, "No position " + lPosition + " in playlist " + lPlaylist.mId);
			}
			lPositions.add(lPosition);
		}
		for (int lPosition : lPositions) {
			lPlaylist.mTracks.remove(lPosition - 1);
		}
		return done();
	}

	private Reply favouriteArtist(boolean pAdd, Map<String, String> pQuery) {
		String lUser = writingUser(pQuery);
		Artist lArtist = mArtists.get(intParam(pQuery, "aid"));
		if (lArtist == null) {
			throw new BadRequest(404, "No artist " + pQuery.get("aid"));
		}
		if (pAdd) {
			library(lUser).mArtists.add(lArtist.mId);
		} else {
			library(lUser).mArtists.remove(lArtist.mId);
		}
		return done();
	}

	private Reply favouriteAlbum(boolean pAdd, Map<String, String> pQuery) {
		String lUser = writingUser(pQuery);
		Album lAlbum = mAlbums.get(pQuery.get("cb"));
		if (lAlbum == null) {
			throw new BadRequest(404, "No album " + pQuery.get("cb"));
		}
		if (pAdd) {
			library(lUser).mAlbums.add(lAlbum.mBarcode);
		} else {
			library(lUser).mAlbums.remove(lAlbum.mBarcode);
		}
		return done();
	}

	private Reply favouriteTrack(boolean pAdd, Map<String, String> pQuery) {
		String lUser = writingUser(pQuery);
		String lBarcode = String.format(Locale.ROOT, "%s-%02d_%02d", pQuery.get("cb"), intParam(pQuery, "nd"), intParam(pQuery, "nt"));
		Track lTrack = mTracks.get(lBarcode);
		if (lTrack == null) {
			throw new BadRequest(404, "No track " + lBarcode);
		}
		if (pAdd) {
			library(lUser).mTracks.add(lTrack.mBarcode);
		} else {
			library(lUser).mTracks.remove(lTrack.mBarcode);
		}
		return done();
	}

	/** The user a request names, or null when nobody is logged in (the app then sends "null"). */
	private static String user(Map<String, String> pQuery) {
		String lUser = pQuery.get("uid");
		return lUser == null || lUser.isEmpty() || lUser.equals("null") ? null : lUser;
	}

	private String writingUser(Map<String, String> pQuery) {
		String lUser = user(pQuery);
		if (lUser == null) {
			throw new BadRequest(403, "No user");
		}
		return lUser;
	}

	/** The user's library, an empty one for an anonymous or unknown user. */
	private Library readLibrary(Map<String, String> pQuery) {
		String lUser = user(pQuery);
		Library lLibrary = lUser == null ? null : mLibraries.get(lUser);
		return lLibrary == null ? new Library() : lLibrary;
	}

	private Playlist ownPlaylist(String pUser, String pId) {
		Playlist lPlaylist = mPlaylists.get(parseInt(pId, "pid"));
		if (lPlaylist == null || !lPlaylist.mOwner.equals(pUser)) {
			throw new BadRequest(404, "No playlist " + pId + " for user " + pUser);
		}
		return lPlaylist;
	}

	private List<Track> bodyTracks(String pXml) {
		List<Track> lTracks = new ArrayList<Track>();
		for (String lBarcode : values(pXml, "barcode")) {
			Track lTrack = mTracks.get(lBarcode.trim());
			if (lTrack == null) {
				throw new BadRequest(400, "No track " + lBarcode);
			}
			lTracks.add(lTrack);
		}
		return lTracks;
	}

	private static <T> void remember(LinkedList<T> pHistory, T pItem) {
		pHistory.remove(pItem);
		pHistory.addFirst(pItem);
		while (pHistory.size() > HISTORY_SIZE) {
			pHistory.removeLast();
		}
	}

	/**
	 * Puts a meta element with a hash of the content before it: the hash changes whenever the content does.
	 */
	private static StringBuilder reshash(StringBuilder pContent) {
		CRC32 lCrc = new CRC32();
		lCrc.update(pContent.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder lOut = new StringBuilder("<meta>");
		tag(lOut, "reshash", String.format(Locale.ROOT, "%08x", lCrc.getValue()));
		lOut.append("</meta>");
		return lOut.append(pContent);
	}

	private static String searchText(Map<String, String> pQuery) {
		String lText = pQuery.get("query");
		return lText == null ? "" : lText.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean matches(String pName, String pText) {
		return pName.toLowerCase(Locale.ROOT).contains(pText);
	}

	/** Names that start with the query first, then by name. */
	private static <T> void sortByMatch(List<T> pList, Function<T, String> pName, String pText) {
		pList.sort(Comparator.comparing((T t) -> pName.apply(t).toLowerCase(Locale.ROOT).startsWith(pText) ? 0 : 1)
				.thenComparing(t -> pName.apply(t).toLowerCase(Locale.ROOT)));
	}

	/** The name with the matched part between braces, which the app turns to bold. */
	private static String highlight(String pName, String pText) {
		int lIndex = pName.toLowerCase(Locale.ROOT).indexOf(pText);
		if (pText.isEmpty() || lIndex < 0) {
			return pName;
		}
		return pName.substring(0, lIndex) + "{" + pName.substring(lIndex, lIndex + pText.length()) + "}"
				+ pName.substring(lIndex + pText.length());
	}

	private static StringBuilder searchMeta(String pText, int pCount) {
		StringBuilder lOut = new StringBuilder("<meta>");
		tag(lOut, "query", pText);
		tag(lOut, "nb", pCount);
		return lOut.append("</meta>");
	}

	private static <T> List<T> page(List<T> pList, int pPage) {
		int lFrom = Math.min((pPage - 1) * PAGE_SIZE, pList.size());
		return pList.subList(lFrom, Math.min(lFrom + PAGE_SIZE, pList.size()));
	}

	private static int pageNumber(Map<String, String> pQuery) {
		String lPage = pQuery.get("page");
		return lPage == null ? 1 : Math.max(1, parseInt(lPage, "page"));
	}

	private static int imageWidth(Map<String, String> pQuery) {
		String lWidth = pQuery.get("imgw");
		int lValue = 120;
		if (lWidth != null) {
			try {
				lValue = Integer.parseInt(lWidth);
			} catch (NumberFormatException e) {
				// A hint only
			}
		}
		return Math.max(16, Math.min(600, lValue));
	}

	private static int intParam(Map<String, String> pQuery, String pName) {
		return parseInt(pQuery.get(pName), pName);
	}

	private static int parseInt(String pValue, String pName) {
		try {
			return Integer.parseInt(pValue);
		} catch (NumberFormatException e) {
			throw new BadRequest(400, "Parameter " + pName + " is not a number: " + pValue);
		}
	}

	private static int duration(List<Track> pTracks) {
		int lSeconds = 0;
		for (Track lTrack : pTracks) {
			lSeconds += lTrack.mDuration;
		}
		return lSeconds;
	}

	private static String imageUrl(String pKind, String pId, int pWidth) {
		return IMAGE_URL + pKind + "/" + pId + ".png?w=" + pWidth;
	}

	private static void artistItem(StringBuilder pOut, Artist pArtist) {
		pOut.append("<artist>");
		tag(pOut, "id", pArtist.mId);
		tag(pOut, "name", pArtist.mName);
		pOut.append("</artist>");
	}

	private static void artists(StringBuilder pOut, List<Artist> pArtists) {
		pOut.append("<artists>");
		for (Artist lArtist : pArtists) {
			pOut.append("<artist>");
			tag(pOut, "id", lArtist.mId);
			tag(pOut, "name", lArtist.mName);
			pOut.append("</artist>");
		}
		pOut.append("</artists>");
	}

	private static void album(StringBuilder pOut, Album pAlbum, int pWidth, String pMatch) {
		pOut.append("<album>");
		tag(pOut, "barcode", pAlbum.mBarcode);
		tag(pOut, "name", pAlbum.mName);
		if (pMatch != null) {
			tag(pOut, "match", pMatch);
		}
		artists(pOut, pAlbum.mArtists);
		tag(pOut, "ntracks", pAlbum.mTracks.size());
		tag(pOut, "duration", duration(pAlbum.mTracks));
		tag(pOut, "streetdate", pAlbum.mDate);
		tag(pOut, "cover_url", imageUrl("album", pAlbum.mBarcode, pWidth));
		pOut.append("</album>");
	}

	private static void track(StringBuilder pOut, Track pTrack, int pWidth) {
		pOut.append("<track>");
		tag(pOut, "barcode", pTrack.mBarcode);
		tag(pOut, "title", pTrack.mTitle);
		tag(pOut, "album", pTrack.mAlbum.mName);
		artists(pOut, pTrack.mAlbum.mArtists);
		tag(pOut, "cover_url", imageUrl("album", pTrack.mAlbum.mBarcode, pWidth));
		tag(pOut, "duration", pTrack.mDuration);
		pOut.append("</track>");
	}

	private static void song(StringBuilder pOut, Song pSong, String pMatch) {
		Set<Artist> lPerformers = new LinkedHashSet<Artist>();
		for (Track lTrack : pSong.mVersions) {
			lPerformers.addAll(lTrack.mAlbum.mArtists);
		}
		pOut.append("<song>");
		tag(pOut, "id", pSong.mId);
		tag(pOut, "name", pSong.mName);
		tag(pOut, "match", pMatch == null ? pSong.mName : pMatch);
		tag(pOut, "nversions", pSong.mVersions.size());
		tag(pOut, "nperformers", lPerformers.size());
		pOut.append("</song>");
	}

	private static Reply trackList(Collection<Track> pTracks, int pWidth) {
		StringBuilder lOut = new StringBuilder();
		for (Track lTrack : pTracks) {
			track(lOut, lTrack, pWidth);
		}
		return xml(lOut);
	}

	private static Reply xml(StringBuilder pContent) {
		return new Reply(200, XML_TYPE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + pContent + "</response>");
	}

	private static Reply done() {
		return xml(new StringBuilder("<status>ok</status>"));
	}

	private static Reply dataError(int pStatus, String pType, String pMessage, boolean pWithMeta) {
		StringBuilder lOut = new StringBuilder(pWithMeta ? "<meta><nb>0</nb></meta><error>" : "<error>");
		tag(lOut, "code", pStatus);
		tag(lOut, "type", pType);
		tag(lOut, "message", pMessage);
		lOut.append("</error>");
		Reply lReply = xml(lOut);
		return new Reply(pStatus, lReply.mContentType, lReply.mBody);
	}

	// ---------------------------------------------------------------------------------------------
	// Subscription service
	// ---------------------------------------------------------------------------------------------

	private Reply subscription(byte[] pBody) {
		String lArguments;
		try {
			lArguments = decrypt(pBody);
		} catch (RuntimeException e) {
			return encrypted(result(-1).error("The request cannot be read"));
		}
		String lAction = firstValue(lArguments, "Action");
		if (lAction == null) {
			return encrypted(result(-1).error("No action"));
		}
		switch (lAction) {
		case "GetBillingConfig":
			return encrypted(result(0).field("FreeDays", mBilling[1]).field("TrialDays", mBilling[2])
					.field("SubscriptionPrice", mBilling[3]).field("GoogleWithTrialProductId", mBilling[4])
					.field("GoogleWithoutTrialProductId", mBilling[5]));
		case "SignIn":
			return encrypted(signIn(firstValue(lArguments, "Email"), firstValue(lArguments, "Password")));
		case "SignUp":
			return encrypted(signUp(firstValue(lArguments, "Email"), firstValue(lArguments, "Password")));
		case "CheckTrialEligibility":
			return encrypted(checkTrialEligibility(firstValue(lArguments, "UserId")));
		case "ActivateWithTrial":
			return encrypted(activate(firstValue(lArguments, "UserId"), firstValue(lArguments, "Token"), true));
		case "ActivateWithoutTrial":
			return encrypted(activate(firstValue(lArguments, "UserId"), firstValue(lArguments, "Token"), false));
		case "CheckUserSubscription":
			return encrypted(checkUserSubscription(firstValue(lArguments, "UserId")));
		case "CheckDeviceActivation":
			return encrypted(checkDeviceActivation(firstValue(lArguments, "DeviceId")));
		case "ActivateDevice":
			return encrypted(activateDevice(firstValue(lArguments, "DeviceId")));
		default:
			return encrypted(result(-1).error("Unknown action " + lAction));
		}
	}

	private Result signIn(String pEmail, String pPassword) {
		Account lAccount = pEmail == null ? null : mAccountsByEmail.get(key(pEmail));
		if (lAccount == null) {
			return result(1);
		}
		if (!lAccount.mPassword.equals(pPassword)) {
			return result(6);
		}
		if (lAccount.mPlan.equals("closed")) {
			return result(4);
		}
		if (lAccount.mPlan.equals("trial") && lAccount.mExpiry <= now()) {
			return result(2).field("UserId", lAccount.mUserId);
		}
		if (lAccount.mPlan.equals("web")) {
			// The web offer does not include the app: the account must take the store subscription
			return result(3).field("UserId", lAccount.mUserId);
		}
		return result(0).field("UserId", lAccount.mUserId).field("ExpirationDate", String.valueOf(lAccount.mExpiry));
	}

	private Result signUp(String pEmail, String pPassword) {
		if (pEmail == null || pEmail.trim().isEmpty() || pPassword == null || pPassword.isEmpty()) {
			return result(1);
		}
		if (!pEmail.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return result(2);
		}
		Account lAccount = mAccountsByEmail.get(key(pEmail));
		if (lAccount != null && lAccount.mPlan.equals("closed")) {
			return result(-1).error("This account is closed");
		}
		if (lAccount != null) {
			// Existing account: its id only with its own password (the app then signs in with it), else a mismatch
			return lAccount.mPassword.equals(pPassword) ? result(3).field("UserId", lAccount.mUserId) : result(2);
		}
		lAccount = new Account();
		lAccount.mEmail = pEmail.trim();
		lAccount.mPassword = pPassword;
		do {
			lAccount.mUserId = "u" + mNextUserId++;
		} while (mAccountsById.containsKey(lAccount.mUserId));
		lAccount.mPlan = "none";
		mAccountsByEmail.put(key(lAccount.mEmail), lAccount);
		mAccountsById.put(lAccount.mUserId, lAccount);
		return result(0).field("UserId", lAccount.mUserId);
	}

	private Result checkTrialEligibility(String pUserId) {
		Account lAccount = pUserId == null ? null : mAccountsById.get(pUserId);
		if (lAccount == null || lAccount.mEmail == null) {
			return result(-1).error("Unknown account");
		}
		return result(lAccount.mPlan.equals("none") && !lAccount.mTrialUsed ? 0 : 1);
	}

	/**
	 * Records a store purchase: with a trial (for an eligible account) the subscription runs for the trial days,
	 * otherwise one period is added. A token already recorded changes nothing; one recorded for another account is
	 * refused.
	 */
	private Result activate(String pUserId, String pToken, boolean pWithTrial) {
		Account lAccount = pUserId == null ? null : mAccountsById.get(pUserId);
		if (lAccount == null || lAccount.mEmail == null) {
			return result(-1).error("Unknown account");
		}
		if (pToken == null || pToken.trim().isEmpty()) {
			return result(-1).error("No purchase token");
		}
		String lOwner = mTokenOwners.putIfAbsent(pToken.trim(), lAccount.mUserId);
		if (lOwner != null && !lOwner.equals(lAccount.mUserId)) {
			return result(-1).error("This purchase belongs to another account");
		}
		if (lAccount.mTokens.add(pToken.trim())) {
			long lNow = now();
			if (pWithTrial && lAccount.mPlan.equals("none") && !lAccount.mTrialUsed) {
				lAccount.mPlan = "trial";
				lAccount.mTrialUsed = true;
				lAccount.mExpiry = lNow + Long.parseLong(mBilling[2]) * DAY;
			} else {
				lAccount.mPlan = "paid";
				lAccount.mExpiry = Math.max(lNow, lAccount.mExpiry) + Long.parseLong(mBilling[6]) * DAY;
			}
		}
		return result(0);
	}

	private Result checkUserSubscription(String pUserId) {
		Account lAccount = pUserId == null ? null : mAccountsById.get(pUserId);
		if (lAccount == null) {
			return result(1);
		}
		// A device's user has no subscription of its own: its free test is the device's
		int lStatus = lAccount.mExpiry > now() ? 0 : (lAccount.mPlan.equals("none") || lAccount.mEmail == null ? 3 : 2);
		return result(lStatus).field("ExpirationDate", String.valueOf(lAccount.mExpiry))
				.field("UserType", lAccount.mEmail == null ? "2" : "1");
	}

	private Result checkDeviceActivation(String pDeviceId) {
		if (pDeviceId == null || pDeviceId.trim().isEmpty()) {
			return result(-1).error("No device id");
		}
		Device lDevice = mDevices.get(pDeviceId);
		if (lDevice == null) {
			return result(1);
		}
		return result(lDevice.mFreeTestEnd > now() ? 0 : 2);
	}

	/**
	 * Gives a device its free test once: a user of its own and an end date. Asked again while the test runs, it
	 * answers the same user and end date.
	 */
	private Result activateDevice(String pDeviceId) {
		if (pDeviceId == null || pDeviceId.trim().isEmpty()) {
			return result(-1).error("No device id");
		}
		Device lDevice = mDevices.get(pDeviceId);
		if (lDevice == null) {
			Account lAccount = new Account();
			do {
				lAccount.mUserId = "d" + mNextDeviceUserId++;
			} while (mAccountsById.containsKey(lAccount.mUserId));
			lAccount.mPlan = "none";
			mAccountsById.put(lAccount.mUserId, lAccount);
			lDevice = new Device();
			lDevice.mUserId = lAccount.mUserId;
			lDevice.mFreeTestEnd = now() + Long.parseLong(mBilling[1]) * DAY;
			mDevices.put(pDeviceId, lDevice);
		} else if (lDevice.mFreeTestEnd <= now()) {
			return result(-1).error("The free test of this device is over");
		}
		return result(0).field("UserId", lDevice.mUserId).field("ExpirationDate", String.valueOf(lDevice.mFreeTestEnd));
	}

	private static Result result(int pStatus) {
		return new Result().field("Status", String.valueOf(pStatus));
	}

	/**
	 * ManagerEncryptStore.decrypt, as the server reads a request body "x=" + Base64 text.
	 */
	static String decrypt(byte[] pBody) {
		String lText = new String(pBody, StandardCharsets.ISO_8859_1).trim();
		if (lText.startsWith("x=")) {
			lText = lText.substring(2);
		}
		if (lText.indexOf('%') >= 0) {
			lText = URLDecoder.decode(lText.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		byte[] lBytes = Base64.getDecoder().decode(lText.replaceAll("\\s", ""));
		if (lBytes.length < 2) {
			throw new IllegalArgumentException("too short");
		}
		int lSeed = Integer.parseInt("" + (char) lBytes[0] + (char) lBytes[1], 16) % KEY.length;
		StringBuilder lOut = new StringBuilder();
		for (int i = 2; i < lBytes.length; i++) {
			int lValue = lBytes[i] & 0xFF;
			if (lValue < 20) {
				lValue += 245;
			}
			lOut.append((char) (lValue - KEY[(lSeed + i - 2) % KEY.length]));
		}
		return lOut.toString();
	}

	/**
	 * ManagerEncryptStore.encrypt's transform for a reply, which the app's decrypt reverses. The text is one line of
	 * printable ASCII.
	 */
	static String encrypt(String pText) {
		int lSum = 0;
		for (int i = 0; i < pText.length(); i++) {
			lSum += pText.charAt(i);
		}
		int lChecksum = lSum % 256;
		int lSeed = lChecksum % KEY.length;
		byte[] lOut = new byte[pText.length() + 2];
		byte[] lHeader = String.format(Locale.ROOT, "%02x", lChecksum).getBytes(StandardCharsets.US_ASCII);
		lOut[0] = lHeader[0];
		lOut[1] = lHeader[1];
		for (int i = 0; i < pText.length(); i++) {
			int lValue = pText.charAt(i) + KEY[(lSeed + i) % KEY.length];
			if (lValue > 255) {
				lValue -= 245;
			}
			lOut[i + 2] = (byte) lValue;
		}
		return Base64.getEncoder().encodeToString(lOut);
	}

	private static Reply encrypted(Result pResult) {
		return new Reply(200, "text/plain; charset=ISO-8859-1", encrypt("<AndroidResult>" + pResult.mXml + "</AndroidResult>"));
	}

	// ---------------------------------------------------------------------------------------------
	// Metering
	// ---------------------------------------------------------------------------------------------

	private Reply metering(byte[] pBody) {
		String lReport = parseQuery(new String(pBody, StandardCharsets.ISO_8859_1).trim()).get("metering");
		if (lReport == null) {
			return new Reply(400, TEXT_TYPE, "No metering report\n");
		}
		String lUser = firstValue(lReport, "UserID");
		List<Statistic> lReceived = new ArrayList<Statistic>();
		Matcher lData = Pattern.compile("<(?:\\w+:)?ReportData(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?ReportData\\s*>", Pattern.DOTALL).matcher(lReport);
		while (lData.find()) {
			Statistic lStatistic = new Statistic();
			lStatistic.mUserId = lUser == null || lUser.isEmpty() ? null : lUser;
			lStatistic.mBarcode = firstValue(lData.group(1), "Barcode");
			lStatistic.mListenDate = firstValue(lData.group(1), "ListenDate");
			lStatistic.mRadio = "true".equals(firstValue(lData.group(1), "Radio"));
			try {
				lStatistic.mDisc = Integer.parseInt(firstValue(lData.group(1), "Disk"));
				lStatistic.mTrack = Integer.parseInt(firstValue(lData.group(1), "Track"));
			} catch (NumberFormatException e) {
				return new Reply(400, TEXT_TYPE, "Disk and Track are numbers\n");
			}
			if (lStatistic.mBarcode == null || !lStatistic.mBarcode.matches("\\d{13}") || lStatistic.mListenDate == null) {
				return new Reply(400, TEXT_TYPE, "Each report needs a 13-digit Barcode and a ListenDate\n");
			}
			lReceived.add(lStatistic);
		}
		if (lReceived.isEmpty()) {
			return new Reply(400, TEXT_TYPE, "No ReportData\n");
		}
		mStatistics.addAll(lReceived);
		StringBuilder lOut = new StringBuilder("<MobileReportResult>");
		tag(lOut, "Received", lReceived.size());
		tag(lOut, "Total", mStatistics.size());
		lOut.append("</MobileReportResult>");
		return new Reply(200, XML_TYPE, lOut.toString());
	}

	/** The statistics received so far, for whoever checks them. */
	private Reply listStatistics() {
		StringBuilder lOut = new StringBuilder("<statistics>");
		for (Statistic lStatistic : mStatistics) {
			lOut.append("<statistic>");
			if (lStatistic.mUserId != null) {
				tag(lOut, "user", lStatistic.mUserId);
			}
			tag(lOut, "barcode", lStatistic.mBarcode);
			tag(lOut, "disc", lStatistic.mDisc);
			tag(lOut, "track", lStatistic.mTrack);
			tag(lOut, "listendate", lStatistic.mListenDate);
			tag(lOut, "radio", lStatistic.mRadio);
			lOut.append("</statistic>");
		}
		lOut.append("</statistics>");
		return new Reply(200, XML_TYPE, lOut.toString());
	}

	// ---------------------------------------------------------------------------------------------
	// Audio
	// ---------------------------------------------------------------------------------------------

	/**
	 * GET /mobile/ticket?barcode=..&radio=0|1&uid=..: the ticket (the whole body) for a track that has audio, 404
	 * for a track without audio or unknown.
	 */
	private Reply ticket(Map<String, String> pQuery) {
		String lBarcode = pQuery.get("barcode");
		if (lBarcode == null || lBarcode.isEmpty()) {
			return new Reply(400, TEXT_TYPE, "No barcode\n");
		}
		Track lTrack = mTracks.get(lBarcode);
		if (lTrack == null || !lTrack.mHasAudio) {
			return new Reply(404, TEXT_TYPE, "No audio for " + lBarcode + "\n");
		}
		byte[] lRandom = new byte[16];
		mRandom.nextBytes(lRandom);
		StringBuilder lTicket = new StringBuilder();
		for (byte lByte : lRandom) {
			lTicket.append(String.format(Locale.ROOT, "%02x", lByte & 0xFF));
		}
		mTickets.put(lTicket.toString(), lTrack);
		return new Reply(200, TEXT_TYPE, lTicket.toString());
	}

	/**
	 * GET /mobile/audio?ticket=..: the ticket's track as a WAV (PCM 8 kHz, 8-bit, mono), a tone as long as the
	 * track's catalogue duration.
	 */
	private void sendAudio(HttpExchange pExchange, String pTicket) throws IOException {
		Track lTrack = pTicket == null ? null : mTickets.get(pTicket);
		if (lTrack == null) {
			send(pExchange, new Reply(404, TEXT_TYPE, "No such ticket\n"));
			return;
		}
		long lDataSize = (long) SAMPLE_RATE * lTrack.mDuration;
		pExchange.getResponseHeaders().set("Content-Type", "audio/wav");
		pExchange.sendResponseHeaders(200, WAV_HEADER_SIZE + lDataSize);
		OutputStream lOut = pExchange.getResponseBody();
		lOut.write(wavHeader(lDataSize));
		// A whole number of hertz makes one second of samples repeat seamlessly
		CRC32 lCrc = new CRC32();
		lCrc.update(lTrack.mBarcode.getBytes(StandardCharsets.US_ASCII));
		int lFrequency = 220 + (int) (lCrc.getValue() % 24) * 20;
		byte[] lSecond = new byte[SAMPLE_RATE];
		for (int i = 0; i < SAMPLE_RATE; i++) {
			lSecond[i] = (byte) (128 + Math.round(48 * Math.sin(2 * Math.PI * lFrequency * i / SAMPLE_RATE)));
		}
		for (int i = 0; i < lTrack.mDuration; i++) {
			lOut.write(lSecond);
		}
		lOut.close();
	}

	private static byte[] wavHeader(long pDataSize) {
		java.nio.ByteBuffer lHeader = java.nio.ByteBuffer.allocate(WAV_HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		lHeader.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + pDataSize));
		lHeader.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		lHeader.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		lHeader.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
		lHeader.putShort((short) 1).putShort((short) 8);
		lHeader.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) pDataSize);
		return lHeader.array();
	}

	// ---------------------------------------------------------------------------------------------
	// Images
	// ---------------------------------------------------------------------------------------------

	/**
	 * /img/&lt;kind&gt;/&lt;id&gt;.png?w=..: a square PNG w pixels wide, in a colour of the item's own, with a
	 * lighter square in the middle.
	 */
	private Reply image(String pPath, String pWidth) {
		Matcher lMatcher = Pattern.compile("(album|artist|radio|radiotheme)/([0-9]+)\\.png").matcher(pPath);
		if (!lMatcher.matches() || !imageExists(lMatcher.group(1), lMatcher.group(2))) {
			return new Reply(404, TEXT_TYPE, "No such image\n");
		}
		Map<String, String> lQuery = new HashMap<String, String>();
		lQuery.put("imgw", pWidth);
		int lSize = imageWidth(lQuery);
		CRC32 lCrc = new CRC32();
		lCrc.update(pPath.getBytes(StandardCharsets.US_ASCII));
		long lHash = lCrc.getValue();
		int[] lColour = { 40 + (int) (lHash & 0x7F), 40 + (int) ((lHash >> 8) & 0x7F), 40 + (int) ((lHash >> 16) & 0x7F) };
		return new Reply(200, "image/png", png(lSize, lColour));
	}

	private boolean imageExists(String pKind, String pId) {
		if (pKind.equals("album")) {
			return mAlbums.containsKey(pId);
		}
		if (pId.length() > 9) {
			return false;
		}
		Integer lId = Integer.valueOf(pId);
		return pKind.equals("artist") ? mArtists.containsKey(lId) : pKind.equals("radio") ? mRadios.containsKey(lId) : mThemes.containsKey(lId);
	}

	private static byte[] png(int pSize, int[] pColour) {
		ByteArrayOutputStream lRaw = new ByteArrayOutputStream();
		for (int y = 0; y < pSize; y++) {
			// Filter type 0 for each row
			lRaw.write(0);
			for (int x = 0; x < pSize; x++) {
				boolean lInner = x >= pSize / 4 && x < pSize * 3 / 4 && y >= pSize / 4 && y < pSize * 3 / 4;
				for (int lComponent : pColour) {
					lRaw.write(lInner ? lComponent + 80 : lComponent);
				}
			}
		}
		Deflater lDeflater = new Deflater();
		lDeflater.setInput(lRaw.toByteArray());
		lDeflater.finish();
		ByteArrayOutputStream lCompressed = new ByteArrayOutputStream();
		byte[] lBuffer = new byte[8192];
		while (!lDeflater.finished()) {
			lCompressed.write(lBuffer, 0, lDeflater.deflate(lBuffer));
		}
		lDeflater.end();
		java.nio.ByteBuffer lHeader = java.nio.ByteBuffer.allocate(13);
		// Width, height, 8 bits, colour type 2 (RGB), deflate, filter 0, no interlace
		lHeader.putInt(pSize).putInt(pSize).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		lOut.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(lOut, "IHDR", lHeader.array());
		chunk(lOut, "IDAT", lCompressed.toByteArray());
		chunk(lOut, "IEND", new byte[0]);
		return lOut.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream pOut, String pType, byte[] pData) {
		byte[] lType = pType.getBytes(StandardCharsets.US_ASCII);
		CRC32 lCrc = new CRC32();
		lCrc.update(lType);
		lCrc.update(pData);
		pOut.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(pData.length).array());
		pOut.writeBytes(lType);
		pOut.writeBytes(pData);
		pOut.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) lCrc.getValue()).array());
	}

	// ---------------------------------------------------------------------------------------------
	// XML text
	// ---------------------------------------------------------------------------------------------

	private static void tag(StringBuilder pOut, String pName, Object pValue) {
		pOut.append('<').append(pName).append('>').append(escape(String.valueOf(pValue))).append("</").append(pName).append('>');
	}

	private static String escape(String pText) {
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The texts of every element of that local name (an empty element gives ""). */
	private static List<String> values(String pXml, String pName) {
		List<String> lValues = new ArrayList<String>();
		Matcher lMatcher = Pattern.compile("<(?:[\\w.-]+:)?" + pName + "(?:\\s[^>]*)?(?:/>|>([^<]*)</(?:[\\w.-]+:)?" + pName + "\\s*>)")
				.matcher(pXml);
		while (lMatcher.find()) {
			lValues.add(lMatcher.group(1) == null ? "" : unescape(lMatcher.group(1)));
		}
		return lValues;
	}

	private static String firstValue(String pXml, String pName) {
		List<String> lValues = values(pXml, pName);
		return lValues.isEmpty() ? null : lValues.get(0);
	}

	private static String unescape(String pText) {
		Matcher lMatcher = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);").matcher(pText);
		StringBuilder lOut = new StringBuilder();
		while (lMatcher.find()) {
			String lEntity = lMatcher.group(1);
			String lChar;
			switch (lEntity) {
			case "lt":
				lChar = "<";
				break;
			case "gt":
				lChar = ">";
				break;
			case "amp":
				lChar = "&";
				break;
			case "quot":
				lChar = "\"";
				break;
			case "apos":
				lChar = "'";
				break;
			default:
				lChar = new String(Character.toChars(lEntity.startsWith("#x") ? Integer.parseInt(lEntity.substring(2), 16)
						: Integer.parseInt(lEntity.substring(1))));
			}
			lMatcher.appendReplacement(lOut, Matcher.quoteReplacement(lChar));
		}
		lMatcher.appendTail(lOut);
		return lOut.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Records
	// ---------------------------------------------------------------------------------------------

	private static final class Reply {
		final int mStatus;
		final String mContentType;
		final byte[] mBody;

		Reply(int pStatus, String pContentType, byte[] pBody) {
			mStatus = pStatus;
			mContentType = pContentType;
			mBody = pBody;
		}

		Reply(int pStatus, String pContentType, String pBody) {
			this(pStatus, pContentType, pBody.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A subscription reply: its elements in order, one line without whitespace between them. */
	private static final class Result {
		final StringBuilder mXml = new StringBuilder();

		Result field(String pName, String pValue) {
			if (pValue != null) {
				tag(mXml, pName, pValue.replaceAll("[^\\x20-\\x7E]", ""));
			}
			return this;
		}

		Result error(String pMessage) {
			return field("ErrorMsg", pMessage);
		}
	}

	private static final class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int mStatus;

		BadRequest(int pStatus, String pMessage) {
			super(pMessage);
			mStatus = pStatus;
		}
	}

	private static final class Artist {
		int mId;
		String mName;
		String mRelated;
		/** The music mix, null for an artist without one. */
		List<Track> mMix;
	}

	private static final class Album {
		String mBarcode;
		final List<Artist> mArtists = new ArrayList<Artist>();
		String mName;
		String mDate;
		final List<Track> mTracks = new ArrayList<Track>();
	}

	private static final class Track {
		String mBarcode;
		Album mAlbum;
		String mTitle;
		int mDuration;
		boolean mHasAudio;
	}

	private static final class Song {
		String mId;
		String mName;
		final List<Track> mVersions = new ArrayList<Track>();
	}

	private static final class Theme {
		int mId;
		String mName;
		final List<Radio> mRadios = new ArrayList<Radio>();
	}

	private static final class Radio {
		int mId;
		String mName;
		final List<Track> mTracks = new ArrayList<Track>();
	}

	/** An account; a device's free-test user has no e-mail. */
	private static final class Account {
		String mEmail;
		String mPassword;
		String mUserId;
		/** none, trial, paid, web or closed. */
		String mPlan;
		/** End of the subscription or trial in epoch ms, 0 for none. */
		long mExpiry;
		boolean mTrialUsed;
		final Set<String> mTokens = new LinkedHashSet<String>();
	}

	private static final class Device {
		String mUserId;
		long mFreeTestEnd;
	}

	private static final class Library {
		final LinkedHashSet<Integer> mArtists = new LinkedHashSet<Integer>();
		final LinkedHashSet<String> mAlbums = new LinkedHashSet<String>();
		final LinkedHashSet<String> mTracks = new LinkedHashSet<String>();
		final List<Integer> mPlaylists = new ArrayList<Integer>();
		final LinkedList<Integer> mHistoryArtists = new LinkedList<Integer>();
		final LinkedList<String> mHistoryAlbums = new LinkedList<String>();
		final LinkedList<String> mHistorySongs = new LinkedList<String>();
	}

	private static final class Playlist {
		int mId;
		String mOwner;
		String mName;
		final List<Track> mTracks = new ArrayList<Track>();
	}

	private static final class Statistic {
		String mUserId;
		String mBarcode;
		int mDisc;
		int mTrack;
		String mListenDate;
		boolean mRadio;
	}
}
