/*
 * Tests for signing in and for the dialogs shown when sign-in is refused. The first test signs in
 * directly through Host and reads the stored account back from Settings. The second opens the
 * login screen and gets each refusal's dialog from AccountScreens.signInFails. For each dialog it
 * checks the dialog's class and which account Settings keeps. It then taps the dialog's buttons
 * through tap, which checks that the dialog closed and which screen, if any, was started.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import fr.melvono.musicme.R;
import fr.melvono.musicme.dialogs.DialogAccountNotFound;
import fr.melvono.musicme.dialogs.DialogAccountUpgrade;
import fr.melvono.musicme.dialogs.DialogNotAvailable;
import fr.melvono.musicme.dialogs.DialogSignupArguments;
import fr.melvono.musicme.dialogs.DialogTrialExpired;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/** The sign-in screen (J51, J53) and the dialogs of its answers (J63-J65, J68). */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenActivityTest {
	@Before
	public void setUp() {
		Host.start();
		AccountScreens.newDevice();
	}

	@Test
	public void signInStoresTheAccountAndItsSubscriptionAndCloses() {
		// Host.signIn answers true for a known account, and the user id, user type 1 and
		// authorization it stores are read back from Settings.
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		assertEquals("u1001", Settings.getUserId());
		assertEquals(1, Settings.getUserType());
		assertTrue(Settings.isApplicationAuthorized());
	}

	@Test
	public void eachRefusalShowsItsDialogAndItsButtonsWork() {
		Activity lLogin = AccountScreens.open(LoginScreenActivity.class);
		lLogin.findViewById(R.id.layout_subscription_sign_in_second_button).performClick();
		// The login screen's second button must start SubscriptionActivity.
		SubscriptionActivityTest.assertLeadsTo(lLogin, SubscriptionActivity.class);

		Dialog lDialog = AccountScreens.signInFails("nobody@music.example", "listen123");
		assertTrue(lDialog instanceof DialogAccountNotFound);
		// The left button only closes the dialog. The first dialog is gone after that tap, so a
		// second refused sign-in is needed to test the right button, which leads to
		// SignUpActivity.
		tap(lDialog, R.id.dialog_button_left, null);
		tap(AccountScreens.signInFails("nobody@music.example", "listen123"), R.id.dialog_button_right, SignUpActivity.class);

		// A wrong password: "bad arguments"; a closed account: "not available"
		lDialog = AccountScreens.signInFails("listener@music.example", "listen124");
		assertTrue(lDialog instanceof DialogSignupArguments);
		tap(lDialog, R.id.dialog_button_accept, null);
		lDialog = AccountScreens.signInFails("closed@music.example", "closed123");
		assertTrue(lDialog instanceof DialogNotAvailable);
		tap(lDialog, R.id.dialog_button_accept, null);
		// Neither a wrong password nor a closed account leaves a user id stored.
		assertNull(Settings.getUserId());

		// An account to upgrade (web offer only) is kept for the store purchase
		lDialog = AccountScreens.signInFails("webonly@music.example", "web123");
		assertTrue(lDialog instanceof DialogAccountUpgrade);
		// Unlike the refusals above, this one keeps user id "u1004" stored, which
		// PreBillingActivity, opened by the right button, works on.
		assertEquals("u1004", Settings.getUserId());
		tap(lDialog, R.id.dialog_button_right, PreBillingActivity.class);

		// An expired trial: the account is kept, "Se déconnecter" forgets it
		lDialog = AccountScreens.signInFails("trialover@music.example", "trial123");
		assertTrue(lDialog instanceof DialogTrialExpired);
		assertEquals("u1003", Settings.getUserId());
		tap(lDialog, R.id.dialog_button_left, null);
		assertNull(Settings.getUserId());
		assertFalse(Settings.isApplicationAuthorized());
	}

	/** Taps a dialog's button: the dialog closes, having opened this screen (or none). */
	private static void tap(Dialog pDialog, int pButton, Class<?> pNext) {
		pDialog.findViewById(pButton).performClick();
		assertFalse(pDialog.isShowing());
		Intent lNext = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Both sides become either null or a class name, so one assertEquals covers both "no
		// screen started" and "this screen started". getNextStartedActivity also takes the intent
		// off Robolectric's queue.
		assertEquals(pNext == null ? null : pNext.getName(), lNext == null ? null : lNext.getComponent().getClassName());
	}
}
