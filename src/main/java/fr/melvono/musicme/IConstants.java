/*
 * Shared constants for the app, grouped as parallel tables that must stay in step with the index
 * constants declared beside them. The DATA_ values select a row of PARSER_TAG and PARSER_SUBTAGS,
 * and the matching SUB_ values select a column, so parsed XML names map to numeric slots. MENU_ID_
 * values index the menu tables, whose four columns line up across icons, target activities and
 * enabled flags. The rest sets filter indexes, login states and callers, local file name prefixes,
 * service endpoints and timing thresholds. The interface also inherits the build switches of
 * IDefines.
 */
package fr.melvono.musicme;

import fr.melvono.musicme.activities.LoginScreenActivity;
import fr.melvono.musicme.activities.MusicMeMainActivity;
import fr.melvono.musicme.activities.MusicMixActivity;
import fr.melvono.musicme.activities.MyMusicActivity;
import fr.melvono.musicme.activities.OptionsActivity;
import fr.melvono.musicme.activities.RadiosActivity;
import fr.melvono.musicme.activities.SearchActivity;

/**
 * Implementing this interface brings every constant here and in IDefines into the implementer's
 * scope without qualification, so a field of the same name declared in an implementing class hides
 * the one here.
 */
public interface IConstants extends IDefines {

	// Marker for an unknown field
	public final static int UNKNOWN_FIELD = -1;

	// Temporary Key for encryption
	public final static byte TMP_KEY = (byte) 0xaa;
	
	// ENUM FOR CLICK ACTIONS
	public final static byte MENU_ID_SEARCH = 0;
	public final static byte MENU_ID_MY_MUSIC = 1;
	public final static byte MENU_ID_RADIOS = 2;
	public final static byte MENU_ID_MUSIC_MIX = 3;
	public final static byte MENU_ID_OPTIONS = 4;
	/**
	 * Equals the number of menu rows. MENU_NAMES_STRINGS, MENU_ICON_RESOURCE, MENU_CLASS_NAMES and
	 * MENU_ENABLED_BOOLEANS each hold five rows in the order 0 to 4 above, so adding a menu entry
	 * needs a row in all four tables and a raised count.
	 */
	public final static byte MENU_ID_COUNTER = 5;

	// ENUM FOR DATA PARSING
	public final static int DATA_META = 0;
	public final static int DATA_RADIOTHEME = 1;
	public final static int DATA_ARTIST = 2;
	public final static int DATA_ALBUM = 3;
	public final static int DATA_TRACK = 4;
	public final static int DATA_RADIO = 5;
	public final static int DATA_USER = 6;
	public final static int DATA_ERROR = 7;
	public final static int DATA_PLAYLIST = 8;
	public final static int DATA_SONG = 9;
	public final static int DATA_SUBSCRIPTION = 10;
	/**
	 * Must equal PARSER_TAG.length and the number of rows in PARSER_SUBTAGS, which is 11. Each
	 * DATA_ value above is the position of its tag, e.g. DATA_SUBSCRIPTION 10 selects the last
	 * tag.
	 */
	public final static int NUMBER_OF_MAIN_DATAS = 11;

	// SUB FOR DATA META
	public final static int SUB_META_TITLE = 0;
	public final static int SUB_META_QUERY = 1;
	public final static int SUB_META_NB = 2;
	public final static int SUB_META_CHUNK = 3;
	public final static int SUB_META_MMIX = 4;
	public final static int SUB_META_ARTISTNAME = 5;
	public final static int SUB_META_TRACK = 6;
	public final static int SUB_META_DURATION = 7;
	public final static int SUB_META_VARIOUS = 8;
	public final static int SUB_META_FAVORITE = 9;
	public final static int SUB_META_ARTIST_ID = 10;
	public final static int SUB_META_ARTIST_NAME = 11;
	public final static int SUB_META_ARTIST_IMAGE = 12;
	/**
	 * The meta values index the first PARSER_SUBTAGS row, which has 14 names, so 13 is its last
	 * slot. Some names differ from their constant, e.g. SUB_META_ARTIST_IMAGE 12 maps to img_url
	 * and SUB_META_VARIOUS 8 maps to various_artists.
	 */
	public final static int SUB_META_RESHASH = 13;

	// SUBS FOR DATA RADIOTHEME
	public final static int SUB_RADIOTHEME_ID = 0;
	public final static int SUB_RADIOTHEME_NAME = 1;
	public final static int SUB_RADIOTHEME_RADIOCOUNT = 2;
	public final static int SUB_RADIOTHEME_COVERURL = 3;

	// SUBS FOR DATA ARTIST
	public final static int SUB_ARTIST_ID = 0;
	public final static int SUB_ARTIST_NAME = 1;
	public final static int SUB_ARTIST_MATCH = 2;
	public final static int SUB_ARTIST_RELATED_ARTISTS = 3;

	// SUBS FOR DATA ALBUM
	public final static int SUB_ALBUM_BARCODE = 0;
	public final static int SUB_ALBUM_NAME = 1;
	public final static int SUB_ALBUM_MATCH = 2;
	public final static int SUB_ALBUM_ARTIST_ID = 3;
	public final static int SUB_ALBUM_ARTIST_NAME = 4;
	public final static int SUB_ALBUM_NUMBER_TRACKS = 5;
	public final static int SUB_ALBUM_DURATION = 6;
	/**
	 * Slot 7 of the album row holds streetdate, not a tag named date.
	 */
	public final static int SUB_ALBUM_DATE = 7;
	public final static int SUB_ALBUM_COVER_URL = 8;

	// SUBS FOR DATA TRACK
	public final static int SUB_TRACK_BARCODE = 0;
	public final static int SUB_TRACK_COVER_URL = 1;
	public final static int SUB_TRACK_ARTIST_ID = 2;
	public final static int SUB_TRACK_ARTIST_NAME = 3;
	public final static int SUB_TRACK_ALBUM = 4;
	public final static int SUB_TRACK_TITLE = 5;
	public final static int SUB_TRACK_DURATION = 6;

	// SUBS FOR DATA RADIO
	public final static int SUB_RADIO_ID = 0;
	public final static int SUB_RADIO_NAME = 1;
	public final static int SUB_RADIO_COVER_URL = 2;

	// SUBS FOR DATA USER
	public final static int SUB_USER_ID = 0;
	public final static int SUB_USER_EMAIL = 1;
	public final static int SUB_USER_PASSWORD = 2;
	public final static int SUB_USER_FIRSTNAME = 3;
	public final static int SUB_USER_LASTNAME = 4;
	public final static int SUB_USER_LEVEL = 5;

	// SUBS FOR ERROR
	public final static int SUB_ERROR_CODE = 0;
	public final static int SUB_ERROR_TYPE = 1;
	public final static int SUB_ERROR_MESSAGE = 2;

	// SUB FOR DATA PLAYLIST
	public final static int SUB_PLAYLIST_ID = 0;
	public final static int SUB_PLAYLIST_NAME = 1;
	public final static int SUB_PLAYLIST_NUMBER_TRACKS = 2;
	public final static int SUB_PLAYLIST_DURATION = 3;

	// SUB FOR DATA SONG
	public final static int SUB_SONG_ID = 0;
	public final static int SUB_SONG_NAME = 1;
	public final static int SUB_SONG_MATCH = 2;
	public final static int SUB_SONG_NUMBER_VERSIONS = 3;
	public final static int SUB_SONG_NUMBER_PERFORMERS = 4;

	// SUB FOR DATA SUBSCRIPTION
	public final static int SUB_SUBSCRIPTION_STATUS = 0;
	public final static int SUB_SUBSCRIPTION_MESSAGE = 1;
	public final static int SUB_SUBSCRIPTION_SCRAMBLE = 2;
	public final static int SUB_SUBSCRIPTION_USER_ID = 3;
	public final static int SUB_SUBSCRIPTION_EXPIRATION_DATE = 4;
	public final static int SUB_SUBSCRIPTION_ERROR_MSG = 5;
	public final static int SUB_SUBSCRIPTION_USER_TYPE = 6;
	public final static int SUB_SUBSCRIPTION_FREE_DAYS = 7;
	public final static int SUB_SUBSCRIPTION_TRIAL_DAYS = 8;
	public final static int SUB_SUBSCRIPTION_SUBSCRIPTION_PRICE = 9;
	public final static int SUB_SUBSCRIPTION_GOOGLE_WITH_TRIAL_PRODUCT_ID = 10;
	/**
	 * Slot 11 holds GoogleWithoutTrialProductId. Unlike the other rows, the subscription tag names
	 * start with capitals, and XML names are case sensitive, so the spelling here must match the
	 * document exactly.
	 */
	public final static int SUB_SUBSCRIPTION_GOOGLE_NO_TRIAL_PRODUCT_ID = 11;

	public final static int ERROR_CODE_WRONG_PASSWORD = 102;

	// IMAGE SIZES
	public final static int DEFAULT_THUMBNAIL_WIDTH = R.dimen.COVER_SIZE_LIST;
	public final static int DEFAULT_FOCUS_WIDTH = R.dimen.COVER_SIZE_FOCUS;

	// XMLPARSER DATA
	public final static String[] PARSER_TAG = { "meta", "radiotheme", "artist",
			"album", "track", "radio", "user", "error", "playlist", "song", "subscription" };
	/**
	 * Row i holds the child names for PARSER_TAG[i], and column j holds the name for the SUB_
	 * constant with value j. So PARSER_SUBTAGS[DATA_TRACK][SUB_TRACK_TITLE], that is [4][5], is
	 * title. Reordering a row without renumbering its constants shifts every later field.
	 */
	public final static String[][] PARSER_SUBTAGS = {
			{ "title", "query", "nb", "chunk", "mmix", "artistname", "track",
					"duration", "various_artists", "favorite",
					"artists-artist-id", "artists-artist-name", "img_url", "reshash" },
			{ "id", "name", "radiocount", "cover_url" },
			{ "id", "name", "match", "relatedartists" },
			{ "barcode", "name", "match", "artists-artist-id",
					"artists-artist-name", "ntracks", "duration", "streetdate",
					"cover_url" },
			{ "barcode", "cover_url", "artists-artist-id",
					"artists-artist-name", "album", "title", "duration" },
			{ "id", "name", "cover_url" },
			{ "id", "email", "password", "firstname", "lastname", "level" },
			{ "code", "type", "message" }, { "id", "name", "ntracks", "duration" },
			{ "id", "name", "match", "nversions", "nperformers" }, 
			{ "Status", "Message", "Scramble", "UserId", "ExpirationDate", "ErrorMsg", "UserType", 
			        "FreeDays", "TrialDays", "SubscriptionPrice", "GoogleWithTrialProductId", "GoogleWithoutTrialProductId" }
	};
	public static final boolean XMLPARSER_BOOL = false;

	// MENU DATA
	public final static int[] MENU_NAMES_STRINGS = {

			// Search
			R.string.STR_MENU_SEARCH,
			// My Music
			R.string.STR_MENU_MY_MUSIC,
			// Radios
			R.string.STR_MENU_RADIOS,
			// MusicMix
			R.string.STR_MENU_MUSIC_MIX,
			// Options
			R.string.STR_MENU_OPTIONS };

	/**
	 * Rows follow MENU_ID_ order, and each row has four columns parallel to MENU_CLASS_NAMES and
	 * MENU_ENABLED_BOOLEANS. Every column of a row repeats one icon, so the column choice changes
	 * the target but not the picture.
	 */
	public final static int[][] MENU_ICON_RESOURCE = {

			// Search
			{ R.drawable.menu_icon_search, R.drawable.menu_icon_search,
					R.drawable.menu_icon_search, R.drawable.menu_icon_search },
			// My Music
			{ R.drawable.menu_icon_mymusic, R.drawable.menu_icon_mymusic,
					R.drawable.menu_icon_mymusic, R.drawable.menu_icon_mymusic },
			// Radios
			{ R.drawable.menu_icon_radios, R.drawable.menu_icon_radios,
					R.drawable.menu_icon_radios, R.drawable.menu_icon_radios },
			// MusicMix
			{ R.drawable.menu_icon_musicmix, R.drawable.menu_icon_musicmix,
					R.drawable.menu_icon_musicmix, R.drawable.menu_icon_musicmix },
			// Options
			{ R.drawable.menu_icon_options, R.drawable.menu_icon_options,
					R.drawable.menu_icon_options, R.drawable.menu_icon_options }

	};

	/**
	 * Activity opened for a menu entry, per row and column. A null entry appears exactly where
	 * MENU_ENABLED_BOOLEANS holds false, so a caller that checks the flag first never gets a null
	 * class. In column 2, the Search and My Music rows lead to LoginScreenActivity instead of
	 * their own screens.
	 */
	public final static Class<?>[][] MENU_CLASS_NAMES = {

			// Search
			{ SearchActivity.class, null, LoginScreenActivity.class, null },
			// My Music
			{ MyMusicActivity.class, MyMusicActivity.class,
					LoginScreenActivity.class, null },
			// Radios
			{ RadiosActivity.class, null, RadiosActivity.class, null },
			// MusicMix
			{ MusicMixActivity.class, null, MusicMixActivity.class, null },
			// Options
			{ OptionsActivity.class, OptionsActivity.class,
					OptionsActivity.class, OptionsActivity.class } };

	/**
	 * Must mirror the null pattern of MENU_CLASS_NAMES cell by cell. For example, Search is {true,
	 * false, true, false} against {SearchActivity, null, LoginScreenActivity, null}, and enabling
	 * a cell whose class is null would point at no activity.
	 */
	public final static boolean[][] MENU_ENABLED_BOOLEANS = {

			// Search
			{ true, false, true, false },
			// My Music
			{ true, true, true, false },
			// Radios
			{ true, false, true, false },
			// MusicMix
			{ true, false, true, false },
			// Options
			{ true, true, true, true }

	};

	// SEARCH DATA
	public final static int[] SEARCH_STRINGS = {
			// Artist
			R.string.STR_SEARCH_FILTER_HEADER_ARTIST,
			// Album
			R.string.STR_SEARCH_FILTER_HEADER_ALBUM,
			// Song
			R.string.STR_SEARCH_FILTER_HEADER_SONG };

	/**
	 * Indexed by SEARCH_ARTIST, SEARCH_ALBUM and SEARCH_SONG, like SEARCH_STRINGS. The trailing
	 * comma adds no element, so both arrays have length 3, equal to SEARCH_FILTER_COUNT. The song
	 * slot uses the TITLE text resource.
	 */
	public final static int[] SEARCH_FIELD_STRINGS = {
			// Artist
			R.string.STR_SEARCH_FIELD_TEXT_ARTIST,
			// Album
			R.string.STR_SEARCH_FIELD_TEXT_ALBUM,
			// Song
			R.string.STR_SEARCH_FIELD_TEXT_TITLE, };

	/**
	 * A hand-kept count rather than SEARCH_STRINGS.length, so it must change along with both
	 * search arrays.
	 */
	public final static int SEARCH_FILTER_COUNT = 3;

	public final static int SEARCH_ARTIST = 0;
	public final static int SEARCH_ALBUM = 1;
	public final static int SEARCH_SONG = 2;

	/**
	 * Int flags standing for a boolean, 0 for false and 1 for true.
	 */
	public final static int SEARCH_CALL_FALSE = 0;
	public final static int SEARCH_CALL_TRUE = 1;

	// MY MUSIC DATA
	public final static int[] MY_MUSIC_STRINGS = { R.string.STR_MY_MUSIC_FILTER_BUTTON_PLAYLISTS,
			R.string.STR_MY_MUSIC_FILTER_BUTTON_ARTISTS,
			R.string.STR_MY_MUSIC_FILTER_BUTTON_ALBUMS,
			R.string.STR_MY_MUSIC_FILTER_BUTTON_SONGS };

	/**
	 * Equals the length of MY_MUSIC_STRINGS, whose entries follow the index order below: playlists
	 * 0, artists 1, albums 2, songs 3.
	 */
	public final static int MY_MUSIC_FILTER_COUNT = 4;

	public final static int MY_MUSIC_PLAYLISTS = 0;
	public final static int MY_MUSIC_ARTISTS = 1;
	public final static int MY_MUSIC_ALBUMS = 2;
	public final static int MY_MUSIC_SONGS = 3;

	/**
	 * Mutually exclusive states numbered 0 to 2.
	 */
	public final static int MY_MUSIC_STATE_NORMAL = 0;
	public final static int MY_MUSIC_STATE_MODIFY = 1;
	public final static int MY_MUSIC_STATE_DOWNLOAD = 2;

	// LOGIN DATA
	public final static Class<?>[] LOGIN_CLASS = { SearchActivity.class,
			MyMusicActivity.class, MusicMeMainActivity.class };

	/**
	 * Four states built from two flags, logged in or not and connected or not. Their values 0 to 3
	 * equal in count the four columns of the menu tables.
	 */
	public final static int STATE_LOGGED_CONNECTED = 0;
	public final static int STATE_LOGGED_NOT_CONNECTED = 1;
	public final static int STATE_NOT_LOGGED_CONNECTED = 2;
	public final static int STATE_NOT_LOGGED_NOT_CONNECTED = 3;

	/**
	 * Each caller value indexes LOGIN_CLASS: 0 gives SearchActivity, 1 gives MyMusicActivity and 2
	 * gives MusicMeMainActivity, so the two must be reordered together.
	 */
	public final static int LOGIN_CALLER_SEARCH = 0;
	public final static int LOGIN_CALLER_MY_MUSIC = 1;
	public final static int LOGIN_CALLER_MUSIC_ME_MAIN_ACTIVITY = 2;

	// WEEKLY BEST ALBUMS
	public final static int WEEKLY_ALBUMS_COUNT = 4;

	/**
	 * One row per album slot, four rows to match WEEKLY_ALBUMS_COUNT, with columns picked by the
	 * three index constants below. For example, WEEKLY_ALBUMS_LAYOUTS[2][WEEKLY_ALBUMS_IMAGE] is
	 * layout_main_screen_album_image_3, since rows count from 0 and view names from 1.
	 */
	public final static int[][] WEEKLY_ALBUMS_LAYOUTS = {
			{ R.id.layout_main_screen_album_1, R.id.layout_main_screen_album_image_1,
					R.id.layout_main_screen_album_text_1 },
			{ R.id.layout_main_screen_album_2, R.id.layout_main_screen_album_image_2,
					R.id.layout_main_screen_album_text_2 },
			{ R.id.layout_main_screen_album_3, R.id.layout_main_screen_album_image_3,
					R.id.layout_main_screen_album_text_3 },
			{ R.id.layout_main_screen_album_4, R.id.layout_main_screen_album_image_4,
					R.id.layout_main_screen_album_text_4 } };

	public final static int WEEKLY_ALBUMS_CONTAINER = 0;
	public final static int WEEKLY_ALBUMS_IMAGE = 1;
	public final static int WEEKLY_ALBUMS_TEXT = 2;

	// URLS
	public static final String WEBSERVICE_URL = "http://mobile.service.example/dataservice/";
	public static final String WEBSERVICE_AUDIO_FILE_URL = "http://streams.service.example/mobile/";
	public static final String WEBSERVICE_STATISTICS_URL = "http://streams.service.example/MobileMeteringAndroid.aspx";
	/**
	 * Holds the same value as WEBSERVICE_AUDIO_FILE_URL.
	 */
	public static final String WEBSERVICE_TICKET_URL = "http://streams.service.example/mobile/";
	public static final String WEBSERVICE_NOCRYPT = "&nocrypt=1&key=YOUR_API_KEY";
	/**
	 * A complete HTTP status line, so a text comparison succeeds only for that exact protocol
	 * version, code and reason phrase.
	 */
	public static final String WEBSERVICE_HTTP_POST_ACCEPTED = "HTTP/1.1 200 OK";
	public static final String WEBSERVICE_SUBSCRIPTION_URL = "http://subscription.service.example/android";
	public static final String WEBSERVICE_SUBSCRIPTION_URL_DEBUG = "http://dev.subscription.service.example/android/debug";
	
	/**
	 * Two-valued result code, 0 for error and 1 for success.
	 */
	public static final int WEBSERVICE_HTTP_RESPONSE_CODE_ERROR = 0;
	public static final int WEBSERVICE_HTTP_RESPONSE_CODE_SUCCESS = 1;
	/**
	 * Upper bound on attempts to obtain a ticket.
	 */
	public static final int WEBSERVICE_MAX_TICKET_TRIES = 5;

	public static final String LOGIN = "user@mail.example";
	public static final String PASS = "YOUR_PASSWORD";

	/**
	 * Milliseconds in a day: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int. In int
	 * arithmetic, multiplying by more than 24 days overflows, since 25 * 86,400,000 =
	 * 2,160,000,000 exceeds 2,147,483,647. RATE_DIALOG_DEFAULT_DAYS 10 gives 864,000,000 and stays
	 * in range.
	 */
	public static final int ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Prefixes for names of locally stored files. album_ is not a prefix of weekly_album_, and
	 * audio_ is not a prefix of audiocache_, so prefix tests keep those apart.
	 */
	public static final String FILE_NAME_PREFIX_ALBUM = "album_";
	public static final String FILE_NAME_PREFIX_WEEKLY_ALBUM = "weekly_album_";
	public static final String FILE_NAME_PREFIX_TRACK = "track_";
	public static final String FILE_NAME_PREFIX_RADIO = "radio_";
	public static final String FILE_NAME_PREFIX_ARTIST = "artist_";
	public static final String FILE_NAME_PREFIX_RADIOTHEME = "radiotheme_";
	public static final String FILE_NAME_PREFIX_TEMPORARY = "temp_";
	/**
	 * Begins with FILE_NAME_PREFIX_TEMPORARY, so any test for names starting with temp_ also
	 * matches radio cache files.
	 */
	public static final String FILE_NAME_PREFIX_RADIOCACHE = "temp_radiocache_";
	public static final String FILE_NAME_PREFIX_AUDIO = "audio_";
	public static final String FILE_NAME_PREFIX_AUDIOCACHE = "audiocache_";
	/**
	 * Ends with an empty id parameter, so a package name must be appended to form a complete store
	 * address.
	 */
	public static final String MARKET_URL = "market://details?id=";

	/**
	 * Written as 5 * 1000, the same form ONE_DAY uses for its seconds factor, giving 5000.
	 */
	public static final int PLAYER_MINIMAL_TIME_TO_RESET = 5 * 1000;

	// Statistics
	public static final int PLAYER_SECS_TO_SEND_STATISTIC = 31;

	/**
	 * Default thresholds for the rate dialog as a count and a number of days, with a second,
	 * smaller pair for the remind values.
	 */
	public static final int RATE_DIALOG_DEFAULT_NUMBER = 15;
	public static final int RATE_DIALOG_DEFAULT_DAYS = 10;
	public static final int RATE_DIALOG_DEFAULT_REMIND_NUMBER = 10;
	public static final int RATE_DIALOG_DEFAULT_REMIND_DAYS = 7;
	/**
	 * States 0 to 3 form one sequence, even though the last name drops STATE_.
	 */
	public static final int RATE_DIALOG_STATE_FRESH = 0;
	public static final int RATE_DIALOG_STATE_LATER = 1;
	public static final int RATE_DIALOG_STATE_NO_TY = 2;
	public static final int RATE_DIALOG_RATED = 3;
	public static final int SPLASH_TIMEOUT = 3000;
	
	// Radio selection
	public static final int RADIO_SCREEN_RADIO_THEME = 0;
	public static final int RADIO_SCREEN_RADIO_RADIO = 1;
	
}
