/*
 * Keeps the application settings in one private SharedPreferences file and caches several of them
 * in static fields. init must run first: it opens the preferences, loads or creates a 16-byte AES
 * key and an XOR key, and records the screen density; every other method reads sPrefs or sContext,
 * which stay null until then. Setters write through with a synchronous commit, and most of them
 * also update the matching static cache. Cached getters treat a sentinel (-1, null or the empty
 * literal) as not yet loaded and read the preference once. The subscription and free-test values
 * are stored times in milliseconds that are compared with the current time to decide whether the
 * application is authorized.
 */
package fr.melvono.musicme.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.fentefen.android.tools.debug.Log;

import java.security.SecureRandom;

/**
 * This class manages the application settings stored in the shared preferences.
 * <p>
 * {@link #init(Context)} must be called before any other method.
 */
public class Settings implements IConstants {

	// ---------------------------------------------
	// Constants
	// ---------------------------------------------

	/** The class tag. */
	public static final String TAG = "Settings";

	// ---------------------------------------------
	// Private variables
	// ---------------------------------------------

	private static final int KEY_SIZE = 16;

	/** The shared preferences name. */
	private static final String PREFERENCES_NAME = "musicMePreferences";

	/** The preferences manager. */
	private static SharedPreferences sPrefs;

	/** The XOR value for encryption. */
	private static int sXORKey;

	/** The AES value for encryption. */
	private static byte[] sAESKey;

	/** The tells whether this class has been initialized. */
	private static boolean sIsInitialized = false;

	/** The current application context. */
	private static Context sContext;

	// --------------------------------------------------------------------------------------------------------------------
	// Acces to the user ID
	// --------------------------------------------------------------------------------------------------------------------

	/** The default value for the current user's ID. */
	public static final String DEFAULT_USER_ID = null;

	/** The default value for the current user's level. */
	public static final int DEFAULT_USER_LEVEL = 0;

	/** The current user ID. */
	public static String sUserId = null;

	/** The current user's level. */
	public static int sUserLevel = -1;

	// --------------------------------------------------------------------------------------------------------------------
	// Application Versions
	// --------------------------------------------------------------------------------------------------------------------

	/** The playlist reshash returned by getPlaylistReshash(). */
	public final static String sPlaylistReshash = "";

	// --------------------------------------------------------------------------------------------------------------------
	// Rate
	// --------------------------------------------------------------------------------------------------------------------

	/** The number of times the application has been launched. */
	public static int sRateDialogRunCounter = -1;

	/**
	 * Holds -1 until getRateDialogState loads the stored state or a setter replaces it.
	 */
	public static int sRateDialogState = -1;

	/** The timestamp when the rate dialog was shown. */
	public static long sRateDialogTimestamp = -1;

	/** The application version. */
	public static String sRateDialogAppVersion = "";

	// --------------------------------------------------------------------------------------------------------------------
	// Statistics
	// --------------------------------------------------------------------------------------------------------------------

	/** The key for the playlist reshash. */
	final public static String KEY_PLAYLIST_RESHASH = "KeyPlaylistHash";

	// --------------------------------------------------------------------------------------------------------------------
	// Keys declaration
	// --------------------------------------------------------------------------------------------------------------------

	/** The key for XOR encryption. */
	public static final String KEY_ENCRYPTION_XOR = "KeyXor";

	/** The key for AES encryption. */
	public static final String KEY_ENCRYPTION_KEY = "KeyByte";

	/** The key telling whether the purchase token needs validation. */
	public static final String KEY_PURCHASE_TOKEN_NEED_VALIDATION = "PurchaseTokenValidated";

	/* The number of weekly albums to display */
	final public static String KEY_WEEKLY_COUNT = "KeyWeeklyCount";

	/* url for weekly albums images */
	final public static String KEY_WEEKLY_IMAGE = "KeyWeeklyImage";
	/**
	 * One slot per weekly album index from 0 to WEEKLY_ALBUMS_COUNT - 1; null marks a slot not yet
	 * read, and an index outside that range throws ArrayIndexOutOfBoundsException in the
	 * accessors.
	 */
	public static String[] sWeeklyImage = new String[WEEKLY_ALBUMS_COUNT];

	/* album informations */
	final public static String KEY_WEEKLY_TEXT = "KeyWeeklyText";
	/**
	 * Indexed the same way as sWeeklyImage, and a null slot is read again from preferences on the
	 * next call.
	 */
	public static String[] sWeeklyText = new String[WEEKLY_ALBUMS_COUNT];

	// --------------------------------------------------------------------------------------------------------------------
	// User Account
	// --------------------------------------------------------------------------------------------------------------------

	/** The key for user email. */
	final public static String KEY_USER_EMAIL = "KeyUserEmail";

	/** The key for user password. */
	final public static String KEY_USER_PASSWORD = "KeyUserPassword";

	/** The key for user ID. */
	final public static String KEY_USER_ID = "KeyUserId";

	/** The key user's level. */
	final public static String KEY_USER_LEVEL = "KeyUserLevel";

	/**
	 * Boolean key read by getUserConnectionModeIsOnline; when it is absent the user counts as
	 * online.
	 */
	final public static String KEY_USER_CONNECTION_MODE = "KeyUserConnectionMode";

	/**
	 * Boolean key read by isUserKeptLoggedIn, which defaults to true when nothing has been stored.
	 */
	final public static String KEY_KEEP_USER_LOGGED_INT = "KeyKeepUserLoggedIn";

	// --------------------------------------------------------------------------------------------------------------------
	// Rate
	// --------------------------------------------------------------------------------------------------------------------

	/** The key to store in the app version in the shared preference. */
	final public static String KEY_RATE_DIALOG_APP_VERSION = "KeyRateDialogAppVersion";

	/** The key to store in the timestamp in the shared preference. */
	final public static String KEY_RATE_DIALOG_TIMESTAMP = "KeyRateDialogTimestamp";

	/** The key to store in the launch counter in the shared preference. */
	final public static String KEY_RATE_DIALOG_COUNTER = "KeyRateDialogCounter";

	/** The key to store in the rate state in the shared preference. */
	final public static String KEY_RATE_DIALOG_STATE = "KeyRateDialogState";

	// --------------------------------------------------------------------------------------------------------------------
	// Subscription
	// --------------------------------------------------------------------------------------------------------------------

	/** The key to store the free test duration in the shared preference. */
	final public static String KEY_SUBSCRIPTION_DURATION_FREE_TEST = "KeySubscriptionDurationFreeTest";

	/** The key to store the trial duration in the shared preference. */
	final public static String KEY_SUBSCRIPTION_DURATION_TRIAL = "KeySubscriptionDurationTrial";

	/** The key to store the subscription price in the shared preference. */
	final public static String KEY_SUBSCRIPTION_PRICE = "KeySubscriptionPrice";

	/** The key to store the subscription google product ID - with trial - in the shared preference. */
	final public static String KEY_SUBSCRIPTION_GOOGLE_WITH_TRIAL = "KeySubscriptionGoogleWithTrial";

	/** The key to store the subscription google product ID - without trial - in the shared preference. */
	final public static String KEY_SUBSCRIPTION_GOOGLE_WITHOUT_TRIAL = "KeySubscriptionGoogeWitourTrial";

	/** The key to store the timestamp until which the subscription is valid. */
	final public static String KEY_SUBSCRIPTION_IS_VALID = "KeySubcsriptionIsValid";

	/**
	 * Boolean key whose value, false when absent, decides which product ID
	 * getGoogleProductIdBasedOnFreeTrialAvailability returns.
	 */
	public static final String KEY_IS_FREE_TRIAL = "KeyIsFreeTrial";

	/**
	 * String key for the subscription token; getSubscriptionToken returns an empty string when it
	 * is absent.
	 */
	public static final String KEY_SUBSCRIPTION_TOKEN = "KeySubscriptionToken";

	// --------------------------------------------------------------------------------------------------------------------
	// Various
	// --------------------------------------------------------------------------------------------------------------------

	/** The different user types. */
	final public static int USER_TYPE_UNKNOWN = 0;
	/**
	 * These values are stored under KEY_USER_TYPE; resetUserData sets the type back to
	 * USER_TYPE_UNKNOWN, which is also the default for a missing key.
	 */
	final public static int USER_TYPE_REAL_USER = 1;
	final public static int USER_TYPE_VIRTUAL_USER = 2;

	/** The key for the user type. */
	final public static String KEY_USER_TYPE = "KeyUserType";

	/**
	 * Float key written once by initScreenDensity during init and read by getScreenDensity and
	 * getPixelSize.
	 */
	final public static String KEY_SCREEN_DENSITY = "KeyScreenDensity";

	/** The key for the maximum cache size. */
	final public static String KEY_MAX_CACHE_PERCENT = "KeyMaxCachePercent";

	// --------------------------------------------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------------------------------------------

	public static int getPurchaseTokenNeedValidation() {
		// Not cached, so every call reads preferences; the result is 0 when nothing has been
		// stored.
		return sPrefs.getInt(KEY_PURCHASE_TOKEN_NEED_VALIDATION, 0);
	}

	/**
	 * Writes and commits the int straight away; unlike the rate-dialog setters, there is no static
	 * copy to keep in step.
	 */
	public static void setPurchaseTokenNeedValidation(final int value) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_PURCHASE_TOKEN_NEED_VALIDATION, value);
		lEditor.commit();
	}

	/**
	 * This allows to store the playlist reshash.
	 * <p>
	 * 
	 * @param pPlaylistReshash
	 *            The new reshash.
	 *
	 * @return void.
	 */
	public static void setPlaylistReshash(final String pPlaylistReshash) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_PLAYLIST_RESHASH, pPlaylistReshash);
		lEditor.commit();
	}

	/**
	 * This allows to get the playlist reshash.
	 * <p>
	 *
	 * @params: void.
	 * @return: the stored reshash.
	 */
	public static String getPlaylistReshash() {
		// Returns "a" when no reshash has been stored yet, so a missing key never yields null
		// here.
		return sPrefs.getString(KEY_PLAYLIST_RESHASH, "a");
	}

	/**
	 * This allows to define the maximum cache size for the audio cache system.
	 * <p>
	 * 
	 * @param pCacheSizePercent
	 *            The max cache size.
	 *
	 * @return void.
	 */
	public static void setMaxCacheSizePercent(final int pCacheSizePercent) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_MAX_CACHE_PERCENT, pCacheSizePercent);
		lEditor.commit();
		// The limit goes to AudioPlayer only after it has been persisted, so the running player
		// and later reads of the preference agree.
		AudioPlayer.setMaxCachingPercent(pCacheSizePercent);
	}

	/**
	 * This is the the maximum cache size defined by the user.
	 * <p>
	 *
	 * @params: void.
	 * @return: the max cache size.
	 */
	public static int getMaxCacheSizePercent() {
		// Returns 50 percent when the user has never chosen a size.
		return sPrefs.getInt(KEY_MAX_CACHE_PERCENT, 50);
	}

	/**
	 * This allows to store whether the user explicitly chose the online mode in the settings screen.
	 * <p>
	 * 
	 * @param pIsOnline
	 *            is user online explicitly set.
	 *
	 * @return void.
	 */
	public static void setUserConnectionModeIsOnline(final boolean pIsOnline) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putBoolean(KEY_USER_CONNECTION_MODE, pIsOnline);
		lEditor.commit();
	}

	/**
	 * This allows to know whether the user chose the online mode in the settings screen.
	 * <p>
	 *
	 * @params: void.
	 * @return: true if the user is in online mode.
	 */
	public static boolean getUserConnectionModeIsOnline() {
		// Defaults to true, so the application stays in online mode until the user stores false.
		return sPrefs.getBoolean(KEY_USER_CONNECTION_MODE, true);
	}

	/**
	 * This allows to store whether the user wants to stay logged in.
	 * <p>
	 * 
	 * @param pIsKeptLoggedIn
	 *            whether the user stays logged in.
	 *
	 * @return void.
	 */
	public static void setUserKeepLoggedIn(final boolean pIsKeptLoggedIn) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putBoolean(KEY_KEEP_USER_LOGGED_INT, pIsKeptLoggedIn);
		lEditor.commit();
	}

	/**
	 * This allows to know if the user want to stay logged in.
	 * <p>
	 *
	 * @params: void.
	 * @return: if user stay logged on.
	 */
	public static boolean isUserKeptLoggedIn() {
		return sPrefs.getBoolean(KEY_KEEP_USER_LOGGED_INT, true);
	}

	/**
	 * This allows to store the application version used by the rate dialog.
	 * <p>
	 * 
	 * @param pApplicationVersion
	 *            The new app version.
	 *
	 * @return void.
	 */
	synchronized public static void setRateDialogApplicationVersion(final String pApplicationVersion) {
		// The cache is updated first so that checkRateDialogApplicationVersionChange compares
		// against this value without reading preferences again.
		sRateDialogAppVersion = pApplicationVersion;
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_RATE_DIALOG_APP_VERSION, sRateDialogAppVersion);
		lEditor.commit();
	}

	/**
	 * This allows to know if the application version differs from the one stored for the rate dialog.
	 * <p>
	 * 
	 * @param void.
	 *
	 * @return true if version has changed.
	 */
	synchronized public static boolean checkRateDialogApplicationVersionChange() {

		// not loaded yet
		if (sRateDialogAppVersion == "") {
			// The field starts as the empty literal, which marks it as not loaded;
			// increaseRateDialogCounter stores a version on first run, so this is expected to run
			// after it.
			sRateDialogAppVersion = sPrefs.getString(KEY_RATE_DIALOG_APP_VERSION, null);
		}
		// version has changed
		if (!sRateDialogAppVersion.equals(Settings.getApplicationVersion())) {
			return true;
		}
		return false;
	}

	/**
	 * This allows to get the must recent timestamp of displaying rate dialog.
	 * <p>
	 * 
	 * @param void.
	 *
	 * @return The timestamp as long.
	 */
	synchronized public static long getRateDialogTimestamp() {
		// -1 is the not-loaded sentinel; after the first call the cached value is returned without
		// touching preferences.
		if (sRateDialogTimestamp == -1) {
			sRateDialogTimestamp = sPrefs.getLong(KEY_RATE_DIALOG_TIMESTAMP, 0);
			// The nested call sees the field already loaded and just returns it; a stored 0 means
			// no timestamp yet, so the current time is saved and becomes the starting point for
			// later rate-dialog timing.
			if (Settings.getRateDialogTimestamp() == 0) {
				Settings.setRateDialogTimestamp(System.currentTimeMillis());
			}
		}
		return sRateDialogTimestamp;
	}

	/**
	 * This allows to set the must recent timestamp of displaying rate dialog.
	 * <p>
	 * 
	 * @param pRateDialogTimestamp
	 *            the timestamp to append RateDialog timestamp variable.
	 *
	 * @return void.
	 */
	synchronized public static void setRateDialogTimestamp(final long pRateDialogTimestamp) {
		// Updates the cache and the preference together, so the getter's cached value and the
		// stored one match.
		sRateDialogTimestamp = pRateDialogTimestamp;
		final Editor lEditor = sPrefs.edit();
		lEditor.putLong(KEY_RATE_DIALOG_TIMESTAMP, sRateDialogTimestamp);
		lEditor.commit();
	}

	/**
	 * This allows to get the number of times the application has been launched.
	 * <p>
	 * 
	 * @param void.
	 *
	 * @return Return the number of run the application.
	 */
	synchronized public static int getRateDialogCounter() {
		// A missing key loads as 0, which replaces the -1 sentinel.
		if (sRateDialogRunCounter == -1) {
			sRateDialogRunCounter = sPrefs.getInt(KEY_RATE_DIALOG_COUNTER, 0);
		}
		return sRateDialogRunCounter;
	}

	/**
	 * This allows to set the rate dialog run counter to zero.
	 * <p>
	 * 
	 * @param void.
	 *
	 * @return void.
	 */
	synchronized public static void resetRateDialogCounter() {
		sRateDialogRunCounter = 0;
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_RATE_DIALOG_COUNTER, sRateDialogRunCounter);
		lEditor.commit();
		// The field is already 0 and no longer the sentinel, so this getter call returns the cache
		// without reading preferences.
		getRateDialogCounter();
	}

	/**
	 * This allows to increase the number of times the application has been launched.
	 * <p>
	 * 
	 * @param void.
	 *
	 * @return void.
	 */
	synchronized public static void increaseRateDialogCounter() {
		// hard requirement to get the value first if not done before
		if (sRateDialogRunCounter == -1) {
			// The default -2 cannot be a stored count, so it tells a missing preference apart from
			// a counter that has been reset to 0.
			sRateDialogRunCounter = sPrefs.getInt(KEY_RATE_DIALOG_COUNTER, -2);
			// It's the first time this var is used
			if (sRateDialogRunCounter == -2)// The preference doesn't exist
			{
				// On the very first launch the counter starts at 0, the dialog state is set to
				// fresh and the current version is recorded as the baseline for the version-change
				// check.
				sRateDialogRunCounter = 0;
				Settings.setRateDialogState(RATE_DIALOG_STATE_FRESH);
				Settings.setRateDialogApplicationVersion(Settings.getApplicationVersion());
			}
		}
		// For example, on first launch the count goes from 0 to 1; with 5 already stored it
		// becomes 6, and each new value is committed immediately.
		sRateDialogRunCounter++;
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_RATE_DIALOG_COUNTER, sRateDialogRunCounter);
		lEditor.commit();
	}

	/**
	 * This allows to get the rate dialog state.
	 * <p>
	 * 
	 * @param void.
	 *
	 * @return Return the rate dialog state.
	 */
	synchronized public static int getRateDialogState() {
		if (sRateDialogState == -1) {
			// A missing key defaults to RATE_DIALOG_STATE_FRESH.
			sRateDialogState = sPrefs.getInt(KEY_RATE_DIALOG_STATE, RATE_DIALOG_STATE_FRESH);
		}
		return sRateDialogState;
	}

	/**
	 * This allows to set the rate dialog state.
	 * <p>
	 * 
	 * @param pRateDialogState
	 *            the new rate dialog state.
	 *
	 * @return void.
	 */
	synchronized public static void setRateDialogState(final int pRateDialogState) {
		sRateDialogState = pRateDialogState;
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_RATE_DIALOG_STATE, pRateDialogState);
		lEditor.commit();

		// The field already holds the new state, so this getter returns it without a preference
		// read.
		getRateDialogState();

	}

	/**
	 * Gets the AES key.
	 * 
	 * @return The AES key.
	 */
	public static byte[] getAESKey() {
		// Returns the class's own array, which stays null until init, so a caller that changes its
		// contents changes the key that every other caller sees.
		return sAESKey;
	}

	/**
	 * Gets the XOR key.
	 * 
	 * @return The XOR key.
	 */
	public static byte getXORKey() {
		// The stored value is in the range 0 to 255 and the cast keeps its low 8 bits; for
		// example, 200 comes back as the byte -56.
		return (byte) sXORKey;
	}

	/**
	 * Fills KEY_SIZE random bytes and stores each under KEY_ENCRYPTION_KEY followed by its index,
	 * so init can rebuild the same key on later launches.
	 */
	private static byte[] generateKey() {
		final SecureRandom lRandom = new SecureRandom();
		final byte[] lKey = new byte[KEY_SIZE];

		final Editor lEditor = sPrefs.edit();

		for (int i = 0; i < KEY_SIZE; i++) {
			// nextInt() % 256 lies between -255 and 255 and Math.abs folds it into 0..255; for
			// example, -300 % 256 is -44, which becomes 44.
			lKey[i] = (byte) Math.abs(lRandom.nextInt() % 256);
			// Stored unsigned (0..255), so a byte 0xFF is not read back as the "no key" -1.
			lEditor.putInt(KEY_ENCRYPTION_KEY + i, lKey[i] & 0xFF);
		}

		// A single commit writes all sixteen entries together after the loop.
		lEditor.commit();

		return lKey;
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Weekly albums
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * This allows to set the number of weekly albums to use/download to display.
	 * <p>
	 * 
	 * @param pCount
	 *            The number of weakly albums.
	 * 
	 * @return void.
	 */
	synchronized public static void setWeeklyAlbumsCount(final int pCount) {
		// The cache and the preference are set together, so getWeeklyAlbumsCount returns the new
		// count at once.
		sWeeklyCount = pCount;
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_WEEKLY_COUNT, pCount);
		lEditor.commit();
	}

	/**
	 * This allows to get the number of weekly albums to use/download to display.
	 * <p>
	 * 
	 * @return The number of weekly albums to use/download to display.
	 */
	synchronized public static int getWeeklyAlbumsCount() {
		// -1 marks the count as not loaded; a missing key yields WEEKLY_ALBUMS_COUNT.
		if (sWeeklyCount == -1) {
			sWeeklyCount = sPrefs.getInt(KEY_WEEKLY_COUNT, WEEKLY_ALBUMS_COUNT);
		}
		return sWeeklyCount;
	}

	/** The number of weekly albums to display. */
	public static int sWeeklyCount = -1;

	/**
	 * This allows to set the local url where to find the weekly's image.
	 * 
	 * @param pUrl
	 *            The local url of the weekly's image.
	 * @param pIndex
	 *            The weekly Id.
	 * 
	 * @return void.
	 */
	synchronized public static void setWeeklyImage(final String pUrl, final int pIndex) {
		// The preference key ends with the index; for example, index 2 is stored under
		// "KeyWeeklyImage2".
		sWeeklyImage[pIndex] = pUrl;
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_WEEKLY_IMAGE + pIndex, pUrl);
		lEditor.commit();
	}

	/**
	 * This allows to get the local url of a Weekly's image.
	 * <p>
	 * 
	 * @param pIndex
	 *            The Weekly index.
	 * 
	 * @return The local url of a Weekly's image.
	 */
	synchronized public static String getWeeklyImage(final int pIndex) {
		// A missing key leaves the slot null, so preferences are read again on every call until
		// setWeeklyImage stores a URL.
		if (sWeeklyImage[pIndex] == null) {
			sWeeklyImage[pIndex] = sPrefs.getString(KEY_WEEKLY_IMAGE + pIndex, null);
		}
		return sWeeklyImage[pIndex];
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Weekly albums
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * This allows to set the text associated to a Weekly.
	 * <p>
	 * 
	 * @param pText
	 *            The Weekly's title and artist.
	 * @param pIndex
	 *            The Weekly index.
	 * 
	 * @return void.
	 */
	synchronized public static void setWeeklyText(final String pText, final int pIndex) {
		// The key is KEY_WEEKLY_TEXT followed by the index, matching the layout used for the
		// images.
		sWeeklyText[pIndex] = pText;
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_WEEKLY_TEXT + pIndex, pText);
		lEditor.commit();
	}

	/**
	 * This allows to get the text associated to a weekly.
	 * <p>
	 * 
	 * @param pIndex
	 *            The Weekly index.
	 * 
	 * @return The text associated to the Weekly.
	 */
	synchronized public static String getWeeklyText(final int pIndex) {
		// As with the images, a null slot triggers a preference read, and a missing key keeps it
		// null.
		if (sWeeklyText[pIndex] == null) {
			sWeeklyText[pIndex] = sPrefs.getString(KEY_WEEKLY_TEXT + pIndex, null);
		}
		return sWeeklyText[pIndex];
	}

	// --------------------------------------------------------------------------------------------------------------------
	// User access
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * This allows to reset user Id to the default value.
	 * <p>
	 * 
	 * @return void.
	 */
	synchronized public static void resetUserId() {
		// DEFAULT_USER_ID is null, so after this call isUserLogged returns false and getUserId
		// reads preferences again.
		sUserId = DEFAULT_USER_ID;
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_USER_ID, DEFAULT_USER_ID);
		lEditor.commit();
	}

	/**
	 * This allows to reset user email by empty string.
	 * <p>
	 * 
	 * @return void.
	 */
	synchronized public static void resetUserEmail() {
		final Editor lEditor = sPrefs.edit();
		// The email is stored as an empty string, the same value getUserEmail returns for a
		// missing key.
		lEditor.putString(KEY_USER_EMAIL, "");
		lEditor.commit();
	}

	/**
	 * This allows to reset user password by empty string.
	 * <p>
	 * 
	 * @return void.
	 */
	synchronized public static void resetUserPassword() {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_USER_PASSWORD, "");
		lEditor.commit();
	}

	/**
	 * This allows to get the current user Id.
	 * <p>
	 * 
	 * @return The current user Id.
	 */
	synchronized public static String getUserId() {
		// null is both the not-loaded marker and the logged-out value, so while no user is set
		// every call reads preferences.
		if (sUserId == null) {
			sUserId = sPrefs.getString(KEY_USER_ID, DEFAULT_USER_ID);
		}

		return sUserId;
	}

	/**
	 * This allows to set the current user Id.
	 * <p>
	 * 
	 * @param pUserId
	 *            The new current user Id.
	 * 
	 * @return void.
	 */
	synchronized public static void setUserId(final String pUserId) {
		sUserId = pUserId;
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_USER_ID, pUserId);
		lEditor.commit();
	}

	/**
	 * Queries if the user is logged in regarding its ID.
	 * 
	 * @return True if he user is logged in, otherwise, return false.
	 */
	synchronized public static boolean isUserLogged() {
		// Being logged in means only that the ID is non-null; an empty string counts as logged in.
		return getUserId() != null;
	}

	/**
	 * This allows to reset user level to its default value.
	 * <p>
	 * 
	 * @return void.
	 */
	synchronized public static void resetUserLevel() {
		// Stores 0 rather than -1, because -1 is the cache sentinel that getUserLevel uses to
		// decide to load.
		sUserLevel = Settings.DEFAULT_USER_LEVEL;
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_USER_LEVEL, Settings.DEFAULT_USER_LEVEL);
		lEditor.commit();
	}

	/**
	 * This allows to get the user level.
	 * <p>
	 * 
	 * @return The user level.
	 */
	synchronized public static int getUserLevel() {
		// -1 marks the level as not loaded; a missing key yields DEFAULT_USER_LEVEL, which is 0.
		if (sUserLevel == -1) {
			sUserLevel = sPrefs.getInt(KEY_USER_LEVEL, Settings.DEFAULT_USER_LEVEL);
		}

		return sUserLevel;
	}

	/**
	 * This allows to set the user level.
	 * <p>
	 * 
	 * @param pUserLevel
	 *            The user level.
	 * 
	 * @return void.
	 */
	synchronized public static void setUserLevel(final int pUserLevel) {
		sUserLevel = pUserLevel;
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_USER_LEVEL, pUserLevel);
		lEditor.commit();
	}

	/**
	 * This allows to reset all user data (ID, level, subscription, type...) to default value.
	 * <p>
	 * 
	 * @return void.
	 */
	synchronized public static void resetUserData() {
		// Clears the ID, level and credentials, sets the subscription end time to 0 so
		// isSubscriptionValid returns false, and marks the type unknown; the free-test time,
		// product IDs and token are left as they are.
		resetUserId();
		resetUserLevel();
		resetUserEmail();
		resetUserPassword();
		setSubscriptionTimestamp(0);
		setUserType(USER_TYPE_UNKNOWN);
	}

	/**
	 * This allows to set the user type.
	 * <p>
	 * 
	 * @param pUserType
	 *            The user type (Settings.USER_TYPE_*)
	 * 
	 * @return void.
	 */
	synchronized public static void setUserType(final int pUserType) {
		// No cache is kept for the type; getUserType reads preferences on every call.
		final Editor lEditor = sPrefs.edit();
		lEditor.putInt(KEY_USER_TYPE, pUserType);
		lEditor.commit();
	}

	/**
	 * This allows to get the user type.
	 * <p>
	 * 
	 * @return The user type (Settings.USER_TYPE_*)
	 */
	public static int getUserType() {
		return sPrefs.getInt(KEY_USER_TYPE, USER_TYPE_UNKNOWN);
	}

	/**
	 * Reads versionName from the package manager through sContext, so init must have run; it
	 * returns an empty string if the package lookup fails.
	 */
	public static String getApplicationVersion() {
		String version = "";
		try {
			final PackageInfo pInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * The value is an absolute time in milliseconds, which isFreeTestValid compares with
	 * System.currentTimeMillis().
	 */
	public static synchronized void setSubscriptionDurationFreeTest(final long pValue) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putLong(KEY_SUBSCRIPTION_DURATION_FREE_TEST, pValue);
		lEditor.commit();
	}

	/**
	 * The default of 0 lies in the past, so with nothing stored isFreeTestValid returns false.
	 */
	public static synchronized long getSubscritpionDurationFreeTest() {
		return sPrefs.getLong(KEY_SUBSCRIPTION_DURATION_FREE_TEST, 0);
	}

	public static synchronized void setSubscriptionDurationTrial(final long pValue) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putLong(KEY_SUBSCRIPTION_DURATION_TRIAL, pValue);
		lEditor.commit();
	}

	public static synchronized String getSubscriptionPrice() {
		// The price is stored as a string in hundredths and defaults to "1399"; a stored string
		// that is not numeric makes Double.valueOf throw NumberFormatException.
		final String lPrice = sPrefs.getString(KEY_SUBSCRIPTION_PRICE, "1399");
		final Double lPriceValue = Double.valueOf(lPrice);
		// For example, "1399" gives 13.99 and then "13,99", while "1300" gives 13.0 and then
		// "13,0"; the comma is used whatever the device locale.
		final String lFormattedPrice = String.valueOf(lPriceValue / 100).replace(".", ",");
		return lFormattedPrice;
	}

	public static synchronized void setSubscriptionPrice(final String pPrice) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_SUBSCRIPTION_PRICE, pPrice);
		lEditor.commit();
	}

	public static synchronized void setSubcriptionIdGoogleProductWithTrial(final String pId) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_SUBSCRIPTION_GOOGLE_WITH_TRIAL, pId);
		lEditor.commit();
	}

	public static synchronized String getSubcriptionIdGoogleProductWithTrial() {
		// Returns an empty string when no product ID has been stored.
		return sPrefs.getString(KEY_SUBSCRIPTION_GOOGLE_WITH_TRIAL, "");
	}

	public static synchronized void setSubcriptionIdGoogleProductWithoutTrial(final String pId) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_SUBSCRIPTION_GOOGLE_WITHOUT_TRIAL, pId);
		lEditor.commit();
	}

	public static synchronized String getSubcriptionIdGoogleProductWithoutTrial() {
		return sPrefs.getString(KEY_SUBSCRIPTION_GOOGLE_WITHOUT_TRIAL, "");
	}

	public static synchronized long getSubscriptionTimestamp() {
		// Holds the subscription end time in milliseconds; 0 when it is absent or after
		// resetUserData.
		return sPrefs.getLong(KEY_SUBSCRIPTION_IS_VALID, 0);
	}

	public static synchronized void setSubscriptionTimestamp(final long pIsValidTimestamp) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putLong(KEY_SUBSCRIPTION_IS_VALID, pIsValidTimestamp);
		lEditor.commit();
	}

	public static synchronized boolean isFreeTestValid() {
		Log.i(TAG, "[isFreeTestValid] Current timestamp: " + System.currentTimeMillis());
		Log.i(TAG, "[isFreeTestValid] FreeTest timestamp: " + getSubscritpionDurationFreeTest());

		// The comparison is strict, so a free test ending at 1000 is still valid at time 1000 and
		// invalid at 1001.
		if (System.currentTimeMillis() > getSubscritpionDurationFreeTest()) {
			Log.i(TAG, "[isFreeTestValid] is not valid");
			return false;
		} else {
			Log.i(TAG, "[isFreeTestValid] is valid");
			return true;
		}
	}

	public static synchronized boolean isSubscriptionValid() {
		Log.i(TAG, "[isSubscriptionValid] Current timestamp: " + System.currentTimeMillis());
		Log.i(TAG, "[isSubscriptionValid] Subscription timestamp: " + getSubscriptionTimestamp());

		// Same rule as the free test: the subscription stays valid up to and including the stored
		// millisecond.
		if (System.currentTimeMillis() > getSubscriptionTimestamp()) {
			Log.i(TAG, "[isSubscriptionValid] is not valid");
			return false;
		} else {
			Log.i(TAG, "[isSubscriptionValid] is valid");
			return true;
		}
	}

	public static synchronized boolean isApplicationAuthorized() {
		// Short-circuits, so the subscription is neither checked nor logged while the free test is
		// valid.
		return (isFreeTestValid() || isSubscriptionValid());
	}

	public static synchronized void setUserPassword(final String pUserPassword) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_USER_PASSWORD, pUserPassword);
		lEditor.commit();
	}

	public static synchronized void setUserEmail(final String pUserEmail) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_USER_EMAIL, pUserEmail);
		lEditor.commit();
	}

	public static String getUserPassword() {
		return sPrefs.getString(KEY_USER_PASSWORD, "");
	}

	public static String getUserEmail() {
		return sPrefs.getString(KEY_USER_EMAIL, "");
	}

	public static synchronized void setIsFreeTrialAvailable(final boolean pIsFreeTrialAvailable) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putBoolean(KEY_IS_FREE_TRIAL, pIsFreeTrialAvailable);
		lEditor.commit();
	}

	public static boolean getIsFreeTrialAvailable() {
		return sPrefs.getBoolean(KEY_IS_FREE_TRIAL, false);
	}

	public static String getGoogleProductIdBasedOnFreeTrialAvailability() {
		// With the flag absent, which means false, this returns the without-trial ID, or an empty
		// string if that ID is also unset.
		return getIsFreeTrialAvailable() ? getSubcriptionIdGoogleProductWithTrial()
				: getSubcriptionIdGoogleProductWithoutTrial();
	}

	public static synchronized void setSubscriptionToken(final String pSubscriptionToken) {
		final Editor lEditor = sPrefs.edit();
		lEditor.putString(KEY_SUBSCRIPTION_TOKEN, pSubscriptionToken);
		lEditor.commit();
	}

	public static String getSubscriptionToken() {
		return sPrefs.getString(KEY_SUBSCRIPTION_TOKEN, "");
	}

	/**
	 * Called only from init, so the density is recorded once per process when the class is first
	 * initialized.
	 */
	private synchronized static void initScreenDensity() {
		final DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
		final Editor lEditor = sPrefs.edit();
		lEditor.putFloat(KEY_SCREEN_DENSITY, metrics.density);
		lEditor.commit();
	}

	public static float getScreenDensity() {
		// Returns 0 when init has not stored a density, which getPixelSize treats as unknown.
		return sPrefs.getFloat(KEY_SCREEN_DENSITY, 0);
	}

	public static int getPixelSize(final int dp) {
		final float density = getScreenDensity();
		// For example, 10 dp at density 1.5 gives 15 px, and with density 0 it falls back to 20
		// px; the int cast truncates, so 3 dp at 1.5 gives 4.
		return density == 0 ? dp * 2 : (int) (dp * density);
	}

	public static int getDimensionPixelSize(final int resId) {
		// Resolves the resource through sContext, so it needs init to have run.
		return sContext.getResources().getDimensionPixelSize(resId);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Init
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * Init the application settings.
	 * <p>
	 * 
	 * @param pContext
	 *            The current application context.
	 * 
	 * @return void.
	 */
	public static void init(final Context pContext) {
		// the class has not been iniatilzed yet
		if (!sIsInitialized) {
			// save the context
			sContext = pContext;

			// shared preferences
			sPrefs = sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

			// encryption AES
			final int lFirstAESKeyByte = sPrefs.getInt(KEY_ENCRYPTION_KEY + 0, -1);
			// first time we access the keys
			if (lFirstAESKeyByte == -1) {
				// A missing first entry means no key has been saved yet, so a new one is generated
				// and persisted.
				sAESKey = generateKey();
			} else {
				sAESKey = new byte[KEY_SIZE];
				for (int i = 0; i < KEY_SIZE; i++) {
					// Each stored value from 0 to 255 is narrowed back to a byte; for example, 255
					// becomes -1, the same byte generateKey produced.
					sAESKey[i] = (byte) sPrefs.getInt(KEY_ENCRYPTION_KEY + i, -1);
				}
			}

			// encryption XOR
			sXORKey = sPrefs.getInt(KEY_ENCRYPTION_XOR, -1);
			// Stored XOR values lie in 0..255, so -1 can only mean the key is absent.
			if (sXORKey == -1) {
				// The same abs-of-modulo step as generateKey, giving a value from 0 to 255.
				sXORKey = Math.abs(new SecureRandom().nextInt() % 256);
				final Editor lEditor = sPrefs.edit();
				lEditor.putInt(KEY_ENCRYPTION_XOR, sXORKey);
				lEditor.commit();
			}

			// Runs inside the sIsInitialized guard, so later init calls neither refresh the
			// density nor replace the keys.
			initScreenDensity();

			// the class is now initialized
			sIsInitialized = true;
		}
	}
} // end class
