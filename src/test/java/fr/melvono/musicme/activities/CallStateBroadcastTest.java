/*
 * Plays one track of an album through the AudioPlayer and then sends phone-state broadcasts to the
 * application, checking that only a ringing state pauses playback. Each broadcast is followed by a
 * short run so the receiver has handled it before the state is read, and tearDown stops playback
 * between tests.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.telephony.TelephonyManager;

import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.WSManager;

/**
 * The call-state receiver that MusicMeApplication registers, while AudioPlayer plays a track.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStateBroadcastTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	@Test
	public void ringingPausesThePlayingTrack() {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		// Fills lTracks with the album's tracks, and only the first one is played.
		WSManager.getAlbumTracks("3760001000011", lTracks, null, false, false);
		AudioPlayer.initWithSingleTrack(lTracks.get(0));
		AudioPlayer.startPlaying();
		// Starting playback can take a while, so up to 15 s are allowed before the state must read
		// as playing.
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 15000));

		// The end of a call changes nothing
		sendCallState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(AudioPlayer.AUDIO_STATE_STARTED_PLAYING, AudioPlayer.getCurrentState());
		sendCallState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(AudioPlayer.AUDIO_STATE_PAUSED, AudioPlayer.getCurrentState());
	}

	private static void sendCallState(String pState) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, pState));
		// 200 ms for the receiver to react before the caller checks the player's state.
		Host.run(200);
	}
}
