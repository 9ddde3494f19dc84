/*
 * Builds a DataStatistic record for a played track and triggers the upload of cached statistics.
 * createStatistic parses the disc and track number from fixed positions in the track's barcode,
 * adds the current UTC time, the WSManager user ID or a placeholder, and an online flag, then
 * keeps the record in sDataStatistic and returns it. Both the online flag and sendStatistics
 * require network availability together with the online-mode setting from Settings, so
 * Settings.init must have run first.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.data.DataStatistic;
import fr.melvono.musicme.data.DataTrack;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class manages the listening statistics.
 **/
public class StatisticManager {

	public static final String TAG = "StatisticManager";

	// ---------------------------------------------
	// Private variables
	// ---------------------------------------------

	private static DataStatistic sDataStatistic;
	/**
	 * Sent as the user ID whenever WSManager reports no user.
	 */
	public static final String USER_NOT_LOGGED = "MusicMeUserNotLogged";

	/**
	 * This method allow to create a Statistic object.
	 * =======================================
	 * <p>
	 * 
	 * @param pTrack
	 *            The track object to log inside the statistic Object.
	 * @param isListenInRadioMode The radio mode detection
	 * @return The created statistic.
	 */
	public static DataStatistic createStatistic(final DataTrack pTrack, boolean isListenInRadioMode) {
		// The barcode must be at least 19 characters long with digits at the disc and track
		// positions, or the parsing helpers throw; the last argument is true only when a
		// connection exists and online mode is on.
		sDataStatistic = new DataStatistic(
				pTrack.mBarcode, 
				getTrackDisc(pTrack), 
				getTrackNumber(pTrack), 
				getCurrentDate(), 
				getUserIDInfo(), 
				isListenInRadioMode, 
				ResourceManager.isConnectionAvailable() && Settings.getUserConnectionModeIsOnline()
		);
		return sDataStatistic;
	}
	
	/**
	 * This method allow to initialise the field UserId of the object statistic.
	 * =======================================
	 * <p>
	 * 
	 * @return The actual userId if it's not null, otherwise USER_NOT_LOGGED.
	 */
	private static String getUserIDInfo() {
		// Falls back to USER_NOT_LOGGED when WSManager.getUserId() returns null, so the record
		// always carries a non-null user ID.
		return WSManager.getUserId() == null ? USER_NOT_LOGGED : WSManager.getUserId();
	}

	/**
	 * This method allow to get the track's disc from the barcode.
	 * =======================================
	 * <p>
	 * 
	 * @param pTrack
	 *            The track to get the disc.
	 * @return int - The track's disc.
	 */
	private static int getTrackDisc(final DataTrack pTrack) {
		// Takes characters 14 and 15; for example, "02" at those positions gives disc 2, and
		// non-digits there make Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(pTrack.mBarcode.substring(14, 16));
	}

	/**
	 * This method allow to get the track's number from the barcode.
	 * =======================================
	 * <p>
	 * 
	 * @param pTrack
	 *            The track to get the number.
	 * @return int - The track's number.
	 */
	private static int getTrackNumber(final DataTrack pTrack) {
		// Takes characters 17 and 18; for example, "07" gives track 7.
		return Integer.valueOf(pTrack.mBarcode.substring(17, 19));
	}

	/**
	 * This method allow to get the current date in the format:
	 * yyyy-MM-ddTHH:mm:ssZ.
	 * =======================================
	 * <p>
	 * 
	 *
	 * @return The current date in UTC.
	 */
	public static String getCurrentDate() {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Without this the pattern would format in the device's time zone.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		final Date lDate = new Date();

		// The pattern has no zone field, so the literal "Z" is appended after formatting in UTC.
		return simpleDateFormat.format(lDate) + "Z";
	}

	/**
	 * This method starts sending the cached statistics to the server when the
	 * connection is available and the user is in online mode.
	 * =======================================
	 * <p>
	 * 
	 *
	 * @param void
	 * @return void
	 */
	public static void sendStatistics() {
		// send track statistic
		if (ResourceManager.isConnectionAvailable() && Settings.getUserConnectionModeIsOnline()) {
			// Nothing is started when there is no connection or the user has chosen offline mode.
			ResourceManager.startSendingStatistics();
		}
	}

} // end class
