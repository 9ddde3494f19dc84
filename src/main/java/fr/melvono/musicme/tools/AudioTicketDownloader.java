/*
 * Turns a track barcode into an audio file URL by asking the ticket service, synchronously on the
 * caller's thread. start calls requestTicket, which retries with a fixed pause and gives up on a
 * 404, an interrupt or the last failed try. start then builds the URL from the ticket and both
 * reports it to the listener and returns it.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.IConstants;
import fr.fentefen.android.tools.debug.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets the URL of a track's audio file. It asks the ticket service for a ticket for the track
 * (GET WEBSERVICE_TICKET_URL + "ticket?barcode=..&radio=0|1&uid=..", the ticket being the whole
 * body of a 200 reply, a 404 meaning the track has no audio), trying up to
 * WEBSERVICE_MAX_TICKET_TRIES times, and builds the file URL
 * WEBSERVICE_AUDIO_FILE_URL + "audio?ticket=..".
 */
public class AudioTicketDownloader {

	public static final String TAG = "AudioTicketDownloader";

	// Pause between two tries, in ms
	private static final int RETRY_DELAY = 500;
	/**
	 * Connect and read timeout, in milliseconds, for each try.
	 */
	private static final int TIMEOUT = 15000;

	private final String mBarcode;
	private final boolean mIsRadio;
	private final IAudioFileURLGenerated mListener;

	/**
	 * @param pBarcode
	 *            The track's barcode.
	 * @param pIsRadio
	 *            True when the track plays in a radio or a music mix.
	 * @param pListener
	 *            Told the barcode and the URL (or null) on the thread that calls start(); may be
	 *            null.
	 */
	public AudioTicketDownloader(String pBarcode, boolean pIsRadio,
			IAudioFileURLGenerated pListener) {
		mBarcode = pBarcode;
		mIsRadio = pIsRadio;
		mListener = pListener;
	}

	/**
	 * Gets the ticket and builds the audio URL, on the calling thread, then calls the listener.
	 * 
	 * @return The audio file URL, or null when the track has no audio or no ticket came.
	 */
	public String start() {
		String lURL = null;
		String lTicket = requestTicket();
		if (lTicket != null) {
			// The ticket is URL-encoded because the service's reply is used as a query value as it
			// stands.
			lURL = IConstants.WEBSERVICE_AUDIO_FILE_URL + "audio?ticket=" + encode(lTicket);
		}
		if (mListener != null) {
			mListener.onAudioURLGenerated(mBarcode, lURL);
		}
		return lURL;
	}

	private String requestTicket() {
		String lTicketURL = IConstants.WEBSERVICE_TICKET_URL + "ticket?barcode="
				+ encode(mBarcode) + "&radio=" + (mIsRadio ? 1 : 0) + "&uid="
				+ Settings.getUserId();
		// With a limit of 3 tries, a service that always fails costs three requests and two 500 ms
		// pauses.
		for (int lTry = 1; lTry <= IConstants.WEBSERVICE_MAX_TICKET_TRIES; lTry++) {
			HttpURLConnection lConnection = null;
			try {
				lConnection = (HttpURLConnection) new URL(lTicketURL).openConnection();
				lConnection.setConnectTimeout(TIMEOUT);
				lConnection.setReadTimeout(TIMEOUT);
				int lCode = lConnection.getResponseCode();
				if (lCode == HttpURLConnection.HTTP_OK) {
					String lTicket = read(lConnection.getInputStream()).trim();
					// An empty body counts as a failed try and is retried.
					if (lTicket.length() > 0) {
						return lTicket;
					}
				} else if (lCode == HttpURLConnection.HTTP_NOT_FOUND) {
					Log.i(TAG, "No audio for " + mBarcode);
					return null;
				}
				// Any other code is logged and retried.
				Log.e(TAG, "Ticket try " + lTry + " for " + mBarcode + " got " + lCode);
			} catch (IOException e) {
				Log.e(TAG, "Ticket try " + lTry + " for " + mBarcode + " failed: " + e);
			} finally {
				if (lConnection != null) {
					lConnection.disconnect();
				}
			}
			// No pause after the last try.
			if (lTry < IConstants.WEBSERVICE_MAX_TICKET_TRIES) {
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					// An interrupt ends all tries at once, with the interrupt flag restored for
					// the caller.
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
		return null;
	}

	private static String read(InputStream pStream) throws IOException {
		try {
			ByteArrayOutputStream lOut = new ByteArrayOutputStream();
			byte[] lBuffer = new byte[256];
			int lRead;
			while ((lRead = pStream.read(lBuffer)) > 0) {
				lOut.write(lBuffer, 0, lRead);
			}
			// The body is gathered as bytes and decoded only at the end, so a multi-byte character
			// split across reads stays whole.
			return lOut.toString("UTF-8");
		} finally {
			pStream.close();
		}
	}

	private static String encode(String pText) {
		try {
			return URLEncoder.encode(pText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this is not expected to run.
			throw new RuntimeException(e);
		}
	}
}
