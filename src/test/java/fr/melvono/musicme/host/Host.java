/*
 * Prepares each Robolectric test and runs the main looper in step with real time. start must come
 * first in every test. It ends the previous test's activities and player listeners, starts the
 * stub server, sets the app clock, signs out once the music database is idle, and installs the
 * file-descriptor transform that gives MediaPlayer each WAV file's duration. waitUntil is the loop
 * that the other helpers build on. startActivity records each controller in sControllers so that
 * the next start can destroy it.
 */
package fr.melvono.musicme.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.LoginScreenActivity;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;

import stubserver.StubServer;

/**
 * The host's part for running the app in Robolectric: starts the replacement server, sets the app's
 * clock to the real time (the server's), tells Robolectric's MediaPlayer the duration of each audio
 * file it is given, runs the main looper while background work goes on, and starts the activities
 * that the app asks for.
 */
public final class Host {
	/** The activities started here, ended when the next test starts, as Android ends a process's screens. */
	private static final List<ActivityController<? extends Activity>> sControllers = new ArrayList<ActivityController<? extends Activity>>();

	private Host() {
	}

	/** To be called before the app's first screen, in every test. */
	public static void start() {
		for (ActivityController<? extends Activity> lController : sControllers) {
			try {
				// Any lifecycle step can throw for an activity already gone. The error is ignored
				// so that one stale controller does not stop the others from being ended.
				lController.pause().stop().destroy();
			} catch (RuntimeException e) {
				// Already finished, or it belonged to an earlier test's application.
			}
		}
		sControllers.clear();
		// A new process's player has no listeners: the ended screens' ones go.
		try {
			// The static listener list is private, so it is reached by reflection. A missing field
			// becomes an IllegalStateException, which fails the test.
			java.lang.reflect.Field lListeners = fr.melvono.musicme.audio.AudioPlayer.class.getDeclaredField("sListeners");
			lListeners.setAccessible(true);
			((List<?>) lListeners.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		StubServer.start();
		// Sets the app's wall clock to real time, so times the app exchanges with the server
		// agree.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// A new install has nobody signed in: an earlier test's user and music database go, as the
		// app's logout does, once that database's sync with the server is over.
		waitUntil(() -> DBMyMusic.getInstance() == null || !(DBMyMusic.isStillLoading() || DBMyMusic.isStillSyncing()), 10000);
		WSManager.userLogout(null);
		DBMyMusic.destroyDatabase();
		DataSource.setFileDescriptorTransform((pFd, pOffset) -> {
			// The key depends only on the duration, so files of equal length share one data
			// source; registering its MediaInfo on every call keeps that entry present.
			int lDuration = wavDurationMs(pFd);
			String lKey = "wav:" + lDuration;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lKey), new ShadowMediaPlayer.MediaInfo(lDuration, 0));
			return lKey;
		});
	}

	/** The duration of a WAV file, from its header (complete even while the file is still being written). */
	private static int wavDurationMs(FileDescriptor pFd) {
		try {
			// Reads the 44-byte canonical WAV header at position 0 without moving the stream.
			// Offset 28 holds the byte rate and offset 40 the data size, both little-endian.
			ByteBuffer lHeader = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			new FileInputStream(pFd).getChannel().read(lHeader, 0);
			// Data size times 1000 divided by byte rate, computed in long to avoid overflow:
			// 882000 bytes at 176400 bytes/s gives 5000 ms. A zero byte rate or a read error ends
			// in the catch and gives 0.
			return (int) (lHeader.getInt(40) * 1000L / lHeader.getInt(28));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Runs the main looper until the condition holds (true) or the real time runs out (false). The
	 * app's clock moves on as much as the real one does, and stops at each task's time, so that
	 * delayed tasks run when they are due, as on a device.
	 */
	public static boolean waitUntil(BooleanSupplier pCondition, long pTimeoutMs) {
		// Real time: System.nanoTime() follows the app's clock in the sandbox.
		long lLast = Instant.now().toEpochMilli();
		long lEnd = lLast + pTimeoutMs;
		ShadowLooper lLooper = shadowOf(Looper.getMainLooper());
		while (true) {
			long lNow = Instant.now().toEpochMilli();
			// Moves the app clock by the real time elapsed since the last pass, at least 1 ms so
			// it always advances: 30 ms of real time gives uptime + 30.
			long lTarget = SystemClock.uptimeMillis() + Math.max(1, lNow - lLast);
			lLast = lNow;
			long lNext = lLooper.getNextScheduledTaskTime().toMillis();
			// Steps to each task due before the target one at a time, so that each task runs at
			// its own time and sees the clock there. A next time of zero ends the stepping.
			while (lNext > 0 && lNext <= lTarget) {
				lLooper.idleFor(Duration.ofMillis(Math.max(0, lNext - SystemClock.uptimeMillis())));
				lNext = lLooper.getNextScheduledTaskTime().toMillis();
			}
			lLooper.idleFor(Duration.ofMillis(Math.max(0, lTarget - SystemClock.uptimeMillis())));
			// The condition is checked after the looper runs and before the timeout test, so a
			// final check always follows the last advance.
			if (pCondition.getAsBoolean()) {
				return true;
			}
			if (lNow > lEnd) {
				return false;
			}
			try {
				// The pause gives background threads real time to work between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper for this long. */
	public static void run(long pMs) {
		// A condition that never holds makes waitUntil run the looper for the whole time and
		// return false.
		waitUntil(() -> false, pMs);
	}

	/** Starts the activity the app asked for last (or null), as Android would. */
	public static Activity startNextActivity() {
		Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the application's queue of started
		// activities, so each call starts a different one.
		return lIntent == null ? null : startActivity(lIntent);
	}

	/** Starts the activity of this intent and brings it to the resumed state. */
	public static Activity startActivity(Intent pIntent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> lClass = (Class<? extends Activity>) Class.forName(pIntent.getComponent().getClassName());
			ActivityController<? extends Activity> lController = Robolectric.buildActivity(lClass, pIntent);
			sControllers.add(lController);
			// setup drives the activity through create, start and resume. The controller is
			// recorded before setup, so start can end it even if setup throws.
			return lController.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs in through the app's own sign-in screen, as a person would, and waits until the app has
	 * stored the account and checked its subscription. Returns whether it did.
	 */
	public static boolean signIn(String pLogin, String pPassword) {
		Activity lLogin = startActivity(new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class));
		((EditText) lLogin.findViewById(R.id.layout_login_screen_edittext_login)).setText(pLogin);
		((EditText) lLogin.findViewById(R.id.layout_login_screen_edittext_password)).setText(pPassword);
		lLogin.findViewById(R.id.layout_login_screen_button_accept).performClick();
		// Success needs both the sign-in screen to be finishing and a user id stored in Settings;
		// otherwise it returns false after 10 s.
		return waitUntil(() -> lLogin.isFinishing() && Settings.getUserId() != null, 10000);
	}
}
