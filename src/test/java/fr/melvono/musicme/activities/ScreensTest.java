/*
 * Checks the app's resources the way its screens and dialogs use them. One test starts every
 * screen in turn from an ordered map of intent to view id, checks each resumed with that view,
 * then checks the help page and the player reached from a home album. Another test opens each of
 * the app's dialog classes and counts the buttons and texts it shows. A third compares every R
 * field with the id the packaged resources give its name. check, shown and texts are the shared
 * helpers, and mApp is the application that every intent and lookup goes through.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.dialogs.DialogAccountNotFound;
import fr.melvono.musicme.dialogs.DialogAccountUpgrade;
import fr.melvono.musicme.dialogs.DialogBaseDualButton;
import fr.melvono.musicme.dialogs.DialogCustomError;
import fr.melvono.musicme.dialogs.DialogFreeTest;
import fr.melvono.musicme.dialogs.DialogInternalErrorSystem;
import fr.melvono.musicme.dialogs.DialogNotAuthorized;
import fr.melvono.musicme.dialogs.DialogNotAvailable;
import fr.melvono.musicme.dialogs.DialogSignupArguments;
import fr.melvono.musicme.dialogs.DialogSignupDataMismatch;
import fr.melvono.musicme.dialogs.DialogSignupExistingAccount;
import fr.melvono.musicme.dialogs.DialogTrial;
import fr.melvono.musicme.dialogs.DialogTrialExpired;
import fr.melvono.musicme.host.Host;

/**
 * The resources as the screens and dialogs use them: every screen opens with the views its code
 * looks up, every dialog opens with its text, and R.java's ids are the packaged resources' ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	@Test
	public void everyScreenResumesWithItsViews() throws Exception {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		// Insertion order is kept, so screens start in this order and lReached.get(15) below is
		// the help screen, the sixteenth entry.
		Map<Intent, Integer> lScreens = new LinkedHashMap<Intent, Integer>();
		// A view id of 0 tells check to look for no view beyond the header.
		lScreens.put(screen(SplashScreen.class), 0);
		lScreens.put(screen(MusicMeMainActivity.class), R.id.layout_main_screen_album_text_1);
		lScreens.put(screen(LoginScreenActivity.class), R.id.layout_login_screen_button_accept);
		lScreens.put(screen(SubscriptionActivity.class), R.id.ultra_indicator);
		lScreens.put(screen(SignUpActivity.class), R.id.layout_subscription_sign_up_screen_button_accept);
		lScreens.put(screen(PreBillingActivity.class), R.id.swipe_first_screen_middle_textview);
		lScreens.put(screen(SearchActivity.class), R.id.layout_search_search_list_container);
		lScreens.put(screen(MyMusicActivity.class), R.id.layout_my_music_list_container);
		lScreens.put(screen(RadiosActivity.class), R.id.layout_radios_list_container);
		// These screens read their id and name from the intent, so they get the extras they need
		// to resume.
		lScreens.put(screen(RadiosThematicsActivity.class).putExtra(RadiosThematicsActivity.BUNDLE_PACKAGE_ID, 1)
				.putExtra(RadiosThematicsActivity.BUNDLE_PACKAGE_NAME, "Calm"), R.id.layout_header_title);
		lScreens.put(screen(MusicMixActivity.class), R.id.layout_music_mix_field);
		lScreens.put(screen(TrackDetailsActivity.class).putExtra("fentefen.fr.TrackDetailsActivity.Id", "s1")
				.putExtra("fentefen.fr.TrackDetailsActivity.Name", "Low Tide"), R.id.layout_header_title);
		lScreens.put(screen(ArtistDetailsActivity.class).putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, 1)
				.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, "Nora Vale"), R.id.layout_artist_details_info_image);
		lScreens.put(screen(OptionsActivity.class), R.id.layout_options_delete_cache_button);
		lScreens.put(screen(OptionsAboutActivity.class), R.id.layout_header_button_right);
		lScreens.put(screen(OptionsHelpActivity.class), R.id.layout_options_help_webview);

		List<Activity> lReached = new ArrayList<Activity>();
		for (Map.Entry<Intent, Integer> lScreen : lScreens.entrySet()) {
			Activity lActivity = Host.startActivity(lScreen.getKey());
			// Lets server replies and posted work run before the screen is checked.
			Host.run(300);
			check(lActivity, lScreen.getValue());
			lReached.add(lActivity);
		}
		WebView lHelp = (WebView) lReached.get(15).findViewById(R.id.layout_options_help_webview);
		assertEquals("file:///android_asset/Help/Help.htm", shadowOf(lHelp).getLastLoadedUrl());
		// The page the help screen loads must exist as a non-empty asset, not only be asked for.
		assertTrue(mApp.getAssets().open("Help/Help.htm").available() > 0);

		// The player, from a tap on one of this week's albums.
		Activity lHome = Host.startActivity(screen(MusicMeMainActivity.class));
		// The texts may come from the settings' cache: the tap listener comes with the server's reply
		Host.waitUntil(() -> lHome.findViewById(R.id.layout_main_screen_album_1).hasOnClickListeners(), 10000);
		// Clears earlier start requests so the wait below sees only the one the album tap makes.
		shadowOf(mApp).clearNextStartedActivities();
		lHome.findViewById(R.id.layout_main_screen_album_1).performClick();
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
		Activity lPlayer = Host.startNextActivity();
		check(lPlayer, R.id.layout_player_control_container);
	}

	/** The app's own dialog classes (those on plain Dialogs are opened by the screens' tests). */
	@Test
	public void everyDialogOpensWithItsText() {
		Activity lScreen = Host.startActivity(screen(LoginScreenActivity.class));
		// Each dialog must already show once built, since shown asserts isShowing without calling
		// show.
		Dialog[] lDialogs = { new DialogAccountNotFound(lScreen), new DialogAccountUpgrade(lScreen), new DialogCustomError(lScreen, "Erreur"),
				new DialogFreeTest(lScreen, null), new DialogTrial(lScreen), new DialogInternalErrorSystem(lScreen),
				new DialogNotAuthorized(lScreen), new DialogNotAvailable(lScreen), new DialogSignupArguments(lScreen),
				new DialogSignupDataMismatch(lScreen), new DialogSignupExistingAccount(lScreen, null), new DialogTrialExpired(lScreen, null) };
		for (Dialog lDialog : lDialogs) {
			// Dual-button dialogs must show two buttons with text; every other dialog shows one.
			shown(lDialog, (lDialog instanceof DialogBaseDualButton) ? 2 : 1);
		}
	}

	@Test
	public void rJavaIdsAreThePackagedResourcesOfTheirNames() throws Exception {
		Resources lResources = mApp.getResources();
		int lChecked = 0;
		// R's nested classes (id, layout, string and so on) give the resource type name for each
		// lookup.
		for (Class<?> lType : R.class.getClasses()) {
			for (Field lField : lType.getFields()) {
				int lId = lResources.getIdentifier(lField.getName(), lType.getSimpleName(), mApp.getPackageName());
				// A zero means no packaged resource of that type has the name, so the field is
				// skipped and not counted.
				if (lId != 0) {
					assertEquals(lType.getSimpleName() + "." + lField.getName(), lField.getInt(null), lId);
					lChecked++;
				}
			}
		}
		// Keeps the test from passing while checking almost nothing, as it would if the lookups
		// all returned zero.
		assertTrue(lChecked > 400);
		// Checks the lookup in the reverse direction as well, from id to name.
		assertEquals("layout_search", lResources.getResourceEntryName(R.layout.layout_search));
	}

	/** The screen reached its resumed state with its header (BaseActivity) and the view given. */
	private static void check(Activity pActivity, int pViewId) {
		String lName = pActivity.getClass().getSimpleName();
		// The class name in each message tells which screen failed.
		assertTrue(lName, pActivity.isResumed());
		if (pActivity instanceof BaseActivity) {
			assertNotNull(lName, pActivity.findViewById(R.id.layout_header_button_right));
		}
		if (pViewId != 0) {
			assertNotNull(lName, pActivity.findViewById(pViewId));
		}
	}

	/** The dialog is showing, with this many buttons and a text besides them; then it is closed. */
	private static void shown(Dialog pDialog, int pButtons) {
		String lName = pDialog.getClass().getSimpleName();
		assertTrue(lName, pDialog.isShowing());
		// A dialog with a title, a message and two buttons counts 2 here and 2 on the next line.
		assertEquals(lName, pButtons, texts(pDialog.getWindow().getDecorView(), true));
		assertTrue(lName, texts(pDialog.getWindow().getDecorView(), false) >= 1);
		// Dismissed so that no dialog window stays open while the next one is counted.
		pDialog.dismiss();
	}

	/** Number of shown buttons (or of shown texts that are no buttons) with a text. */
	private static int texts(View pView, boolean pIsButton) {
		// An invisible or gone view counts nothing, and neither does anything inside it.
		if (pView.getVisibility() != View.VISIBLE) {
			return 0;
		}
		// Button extends TextView, so comparing instanceof Button with pIsButton splits texts into
		// button texts and other texts; empty texts never count.
		int lCount = (pView instanceof TextView && (pView instanceof Button) == pIsButton && ((TextView) pView).getText().length() > 0) ? 1 : 0;
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			lCount += texts(((ViewGroup) pView).getChildAt(i), pIsButton);
		}
		return lCount;
	}

	private Intent screen(Class<? extends Activity> pClass) {
		return new Intent(mApp, pClass);
	}
}
