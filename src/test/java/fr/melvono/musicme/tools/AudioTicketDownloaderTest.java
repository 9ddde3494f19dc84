/*
 * Checks how a track's audio address is fetched after Host.start() and what the player does with a
 * track that has no audio. setUp runs before each test and tearDown stops the player after it, so
 * no playback carries over to the next test. The first test opens the returned URL and checks its
 * prefix and byte count, then checks the listener's call for a track without audio. The second
 * plays such a track from a radio's list and expects playback to move past it.
 */
package fr.melvono.musicme.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DataRadio;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.host.Host;

/**
 * The audio URL of a track, from the ticket service, as WSManager.getAudioFile gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTicketDownloaderTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	@Test
	public void trackURLComesFromTheTicketService() throws Exception {
		// "Salt and Cedar", 74 s of 8-bit 8 kHz WAV
		URLConnection lAudio = new URL(WSManager.getAudioFile("3760001000011-01_03", false, false, null)).openConnection();
		assertTrue(lAudio.getURL().toString().startsWith(IConstants.WEBSERVICE_AUDIO_FILE_URL));
		// The length is the 44-byte WAV header plus 8000 one-byte samples for each of the 74
		// seconds: 44 + 592000 = 592044.
		assertEquals(44 + 8000 * 74, lAudio.getContentLength());

		// A track without audio: the listener hears its barcode and no URL, on the calling thread
		String[] lHeard = new String[2];
		Thread lCaller = Thread.currentThread();
		assertNull(WSManager.getAudioFile("3760001000127-01_01", true, false, (pBarcode, pURL) -> {
			// Storing "another thread" instead of the barcode makes the assertion below fail if
			// the listener runs off the calling thread.
			lHeard[0] = lCaller == Thread.currentThread() ? pBarcode : "another thread";
			lHeard[1] = pURL;
		}));
		assertEquals("3760001000127-01_01", lHeard[0]);
		assertNull(lHeard[1]);
	}

	@Test
	public void radioTrackWithoutAudioIsSkipped() {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		WSManager.getRadioTracks(201, lTracks, false, null);
		int lNoAudio = 0;
		// Finds the position of the track without audio; if the radio's list lacks it, get throws
		// IndexOutOfBoundsException and the test fails.
		while (!lTracks.get(lNoAudio).mBarcode.equals("3760001000127-01_01")) {
			lNoAudio++;
		}
		DataRadio lRadio = new DataRadio();
		lRadio.mId = 201;
		AudioPlayer.initWithRadio(lRadio, lTracks);
		AudioPlayer.changeTrack(lNoAudio);
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 15000));
		// Playback started one position later, so the player went past the track without audio
		// instead of stopping on it.
		assertEquals(lNoAudio + 1, AudioPlayer.getCurrentTrackPosition());
	}
}
