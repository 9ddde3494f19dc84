/*
 * Covers the launcher splash and the home screen's jobs against the replacement server: the
 * billing configuration and hand-over, the free-test offer, the subscription check, weekly albums,
 * where each tile leads, logout, the rate prompt, the offline termination dialog and headset
 * unplugging. Each test first sets the Settings and network state it needs, and setUp stops
 * playback left over from earlier tests. The helpers open the home screen, wait for a given dialog
 * class, tap a view and report the screen it asked for, and repeat the rate prompt until it shows.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.dialogs.DialogFreeTest;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/**
 * The start and the home screen's jobs, from the launcher and the home screen, against the replacement server.
 * Settings outlive a test, so each test first puts the user it needs in place.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest implements IConstants {
	private Application mApp;

	@Before
	public void setUp() {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
		AudioPlayer.stopPlaying();
	}

	@Test
	public void splashStoresTheBillingConfigurationThenHandsOverToHome() {
		// Both product ids are cleared first, so the values asserted at the end can only have been
		// stored by this launch.
		Settings.setSubcriptionIdGoogleProductWithTrial(null);
		Settings.setSubcriptionIdGoogleProductWithoutTrial(null);
		Activity lSplash = Host.startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		assertTrue(lSplash instanceof SplashScreen);
		Host.run(1000);
		// During its first second the splash has not yet asked for any screen.
		assertNull(shadowOf(mApp).peekNextStartedActivity());
		// The splash's thread asks for the home, then finishes
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null && lSplash.isFinishing(), 5000));
		assertEquals(MusicMeMainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		assertEquals("musicme_monthly_with_trial", Settings.getSubcriptionIdGoogleProductWithTrial());
		assertEquals("musicme_monthly", Settings.getSubcriptionIdGoogleProductWithoutTrial());
	}

	@Test
	public void visitorIsOfferedTheFreeTestAndActivatesIt() {
		Settings.resetUserData();
		Activity lHome = home();
		Dialog lOffer = waitForDialog(DialogFreeTest.class);
		// A visitor starts with the My Music lock shown.
		assertEquals(View.VISIBLE, lHome.findViewById(R.id.layout_main_screen_option_my_music_lock).getVisibility());
		lOffer.findViewById(R.id.dialog_button_right).performClick();
		Host.run(100);
		assertFalse(lOffer.isShowing());
		// Accepting stores a user id that begins with "d" and a valid free test, and hides the
		// lock.
		assertTrue(Settings.getUserId().startsWith("d"));
		assertTrue(Settings.isFreeTestValid());
		assertEquals(View.INVISIBLE, lHome.findViewById(R.id.layout_main_screen_option_my_music_lock).getVisibility());
	}

	/** A running free test survives the next launch: the splash no longer stores the free days in its end time. */
	@Test
	public void splashKeepsARunningFreeTest() {
		activateFreeTest();
		Host.startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 5000));
		assertTrue(Settings.isFreeTestValid());
		assertTrue(Settings.isApplicationAuthorized());
	}

	/** The home checks a logged user's device (here the free test's user), then the subscription, which stores the user's type. */
	@Test
	public void homeChecksALoggedUsersSubscription() {
		activateFreeTest();
		// Reset to unknown, so the virtual-user type below can only have been stored by the home
		// screen's subscription check.
		Settings.setUserType(Settings.USER_TYPE_UNKNOWN);
		Activity lHome = home();
		assertTrue(Host.waitUntil(() -> Settings.getUserType() == Settings.USER_TYPE_VIRTUAL_USER, 5000));
		// The free test's user still sees the login header, which is the visitor's label.
		assertEquals(lHome.getString(R.string.STR_HEADER_LOGIN), ((TextView) lHome.findViewById(R.id.layout_header_button_left)).getText().toString());
		assertEquals(View.INVISIBLE, lHome.findViewById(R.id.layout_main_screen_option_my_music_lock).getVisibility());
	}

	@Test
	public void weeklyAlbumsShowTheirCoversAndOnePlaysWhenTapped() {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lHome = home();
		String[] lArtists = { "Velvet Almanac", "Mateo Brisa", "Nora Vale / Ilse Marr", "Ada Kwame" };
		for (int i = 0; i < 4; i++) {
			// Each WEEKLY_ALBUMS_LAYOUTS row holds the ids used here: the tappable slot, its cover
			// image and its artist text.
			ImageView lCover = lHome.findViewById(WEEKLY_ALBUMS_LAYOUTS[i][1]);
			assertTrue(Host.waitUntil(() -> lCover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) lCover.getDrawable()).getBitmap() != null, 10000));
			assertEquals(lArtists[i], ((TextView) lHome.findViewById(WEEKLY_ALBUMS_LAYOUTS[i][2])).getText().toString());
		}
		playFirstWeeklyAlbum(lHome);
		// The first slot's album, identified by its barcode, becomes the current album, and the
		// player screen is requested.
		assertEquals("3760001000189", AudioPlayer.getCurrentAlbum().mBarcode);
		assertEquals(PlayerActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tilesLeadWhereTheCodeSaysForAVisitorAndForALoggedUser() {
		Settings.resetUserData();
		Activity lHome = home();
		// A click listener on the first weekly slot shows that the home screen has finished
		// loading, so the tiles are wired before they are tapped.
		assertTrue(Host.waitUntil(() -> lHome.findViewById(WEEKLY_ALBUMS_LAYOUTS[0][0]).hasOnClickListeners(), 10000));
		// A visitor gets the offer screen for search, My Music and the weekly album (page 0, 0 and
		// 1), while radios and music mix open directly.
		assertEquals("SubscriptionActivity 0", tap(lHome, R.id.layout_main_screen_option_search));
		assertEquals("SubscriptionActivity 0", tap(lHome, R.id.layout_main_screen_option_my_music));
		assertEquals("RadiosActivity -1", tap(lHome, R.id.layout_main_screen_option_radios));
		assertEquals("MusicMixActivity -1", tap(lHome, R.id.layout_main_screen_option_music_mix));
		assertEquals("SubscriptionActivity 1", tap(lHome, WEEKLY_ALBUMS_LAYOUTS[0][0]));

		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lLoggedHome = home();
		assertEquals("SearchActivity -1", tap(lLoggedHome, R.id.layout_main_screen_option_search));
		assertEquals("MyMusicActivity -1", tap(lLoggedHome, R.id.layout_main_screen_option_my_music));
		assertEquals("RadiosActivity -1", tap(lLoggedHome, R.id.layout_main_screen_option_radios));
		assertEquals("MusicMixActivity -1", tap(lLoggedHome, R.id.layout_main_screen_option_music_mix));
	}

	/** Logout forgets the account and its subscription: an expired trial signed in next and leaving the store unpaid is signed out. */
	@Test
	public void loggedUserLogsOut() {
		AccountScreens.newDevice();
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lHome = home();
		TextView lHeader = lHome.findViewById(R.id.layout_header_button_left);
		assertEquals(lHome.getString(R.string.STR_HEADER_LOGOUT), lHeader.getText().toString());
		lHeader.performClick();
		Dialog lDialog = ShadowDialog.getLatestDialog();
		lDialog.findViewById(R.id.layout_app_logout_dialog_button_ok).performClick();
		assertFalse(lDialog.isShowing());
		assertNull(Settings.getUserId());
		assertNull(DBMyMusic.getInstance());
		assertEquals(lHome.getString(R.string.STR_HEADER_LOGIN), lHeader.getText().toString());
		assertEquals(View.VISIBLE, lHome.findViewById(R.id.layout_main_screen_option_my_music_lock).getVisibility());

		// The failed sign-in's dialog is answered with its right button, and the screen that opens
		// is then left with back.
		AccountScreens.signInFails("trialover@music.example", "trial123").findViewById(R.id.dialog_button_right).performClick();
		Host.startNextActivity().onBackPressed();
		lHome = home();
		// The expired-trial account did not stay signed in, so the login header and the lock come
		// back.
		assertEquals(lHome.getString(R.string.STR_HEADER_LOGIN), ((TextView) lHome.findViewById(R.id.layout_header_button_left)).getText().toString());
		assertEquals(View.VISIBLE, lHome.findViewById(R.id.layout_main_screen_option_my_music_lock).getVisibility());
	}

	/** Later, then no thanks (not asked again for this version), then after an update rate me (never asked again). */
	@Test
	public void ratePromptAnswers() {
		Activity lHome = home();
		// Fifteen tries are allowed for the first prompt to appear; "later" stores state 1.
		ratePrompt(lHome, 15).mButtonLater.performClick();
		assertEquals(1, Settings.getRateDialogState());
		ratePrompt(lHome, 10).mButtonNoTy.performClick();
		assertEquals(2, Settings.getRateDialogState());
		// After "no thanks" (state 2), twenty more tries never show it for the same version name.
		assertNull(ratePrompt(lHome, 20));
		// A new version name makes the prompt eligible again; the started-activity queue is
		// cleared so the store intent is the next one read.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "update";
		shadowOf(mApp).clearNextStartedActivities();
		ratePrompt(lHome, 1).mButtonRate.performClick();
		Intent lStore = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lStore.getAction());
		assertEquals(Uri.parse("market://details?id=" + mApp.getPackageName()), lStore.getData());
		// After "rate", twenty more tries show nothing.
		assertNull(ratePrompt(lHome, 20));
	}

	@Test
	public void terminationDialogOfflineWithNoUserClosesTheApp() {
		Settings.resetUserData();
		// A null active network is how the test puts the device offline.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity lHome = home();
		Dialog lDialog = ShadowDialog.getLatestDialog();
		// Offline, with nobody signed in, the search tile is disabled and the termination dialog's
		// button closes both itself and the home screen.
		assertFalse(lHome.findViewById(R.id.layout_main_screen_option_search).isEnabled());
		lDialog.findViewById(R.id.layout_app_termination_dialog_button).performClick();
		assertFalse(lDialog.isShowing());
		assertTrue(lHome.isFinishing());
	}

	@Test
	public void headsetUnplugPausesPlayback() {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		playFirstWeeklyAlbum(home());
		// A plug with state 1 leaves playback alone; only state 0, the unplug, pauses it.
		mApp.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Host.run(100);
		assertEquals(AudioPlayer.AUDIO_STATE_STARTED_PLAYING, AudioPlayer.getCurrentState());
		mApp.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Host.run(100);
		assertEquals(AudioPlayer.AUDIO_STATE_PAUSED, AudioPlayer.getCurrentState());
	}

	private Activity home() {
		return Host.startActivity(new Intent(mApp, MusicMeMainActivity.class));
	}

	/** A visitor takes the free test that the home offers. */
	private void activateFreeTest() {
		Settings.resetUserData();
		home();
		waitForDialog(DialogFreeTest.class).findViewById(R.id.dialog_button_right).performClick();
		assertTrue(Settings.isFreeTestValid());
	}

	private static Dialog waitForDialog(Class<? extends Dialog> pClass) {
		// A one-slot array lets the lambda pass out the match; when several dialogs of the class
		// are showing, the last one listed wins.
		Dialog[] lFound = new Dialog[1];
		assertTrue(Host.waitUntil(() -> {
			for (Dialog lDialog : ShadowDialog.getShownDialogs()) {
				if (pClass.isInstance(lDialog) && lDialog.isShowing()) {
					lFound[0] = lDialog;
				}
			}
			return lFound[0] != null;
		}, 10000));
		return lFound[0];
	}

	/** Taps the view; returns the screen it asked for, with its offer page (-1 for none). */
	private String tap(Activity pHome, int pId) {
		shadowOf(mApp).clearNextStartedActivities();
		pHome.findViewById(pId).performClick();
		// Assumes the tap requested a screen; if it did not, the intent is null and the next line
		// throws.
		Intent lIntent = shadowOf(mApp).getNextStartedActivity();
		// Drops the package part of the class name, e.g. "SubscriptionActivity 0", and reports -1
		// when the offer-page extra is absent.
		return lIntent.getComponent().getShortClassName().replaceFirst(".*\\.", "") + " "
				+ lIntent.getIntExtra("fentefen.fr.SubscriptionActivity.screen.id", -1);
	}

	/** Opens the home screen's rate prompt up to this many times; returns the one shown, or null. */
	private static AppRateDialog ratePrompt(Activity pHome, int pTimes) {
		for (int i = 0; i < pTimes; i++) {
			// Each try builds a new prompt; it counts as shown only when the latest showing
			// dialog's "later" view is that same prompt's mButtonLater.
			AppRateDialog lPrompt = new AppRateDialog(pHome);
			Dialog lShown = ShadowDialog.getLatestDialog();
			if (lShown != null && lShown.isShowing() && lShown.findViewById(R.id.layout_app_rate_dialog_later) == lPrompt.mButtonLater) {
				return lPrompt;
			}
		}
		return null;
	}

	private void playFirstWeeklyAlbum(Activity pHome) {
		assertTrue(Host.waitUntil(() -> pHome.findViewById(WEEKLY_ALBUMS_LAYOUTS[0][0]).hasOnClickListeners(), 10000));
		// Cleared so the caller's getNextStartedActivity sees the screen this tap requests, the
		// player screen.
		shadowOf(mApp).clearNextStartedActivities();
		pHome.findViewById(WEEKLY_ALBUMS_LAYOUTS[0][0]).performClick();
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 10000));
		assertNotNull(AudioPlayer.getCurrentTrack());
	}
}
