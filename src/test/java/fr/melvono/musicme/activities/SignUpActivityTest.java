/*
 * Drives the sign-up screen under Robolectric. fill opens a fresh SignUpActivity and types the
 * three fields. A tap on the accept button then either raises a toast from the screen's own
 * checks, or sends the form and ends in a dialog or a closed screen. signUpFails always submits
 * the same password twice, so the e-mail alone decides the server's answer. The stored user id is
 * read back to see whether an account was taken on.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.dialogs.DialogCustomError;
import fr.melvono.musicme.dialogs.DialogSignupArguments;
import fr.melvono.musicme.dialogs.DialogSignupDataMismatch;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/**
 * The sign-up screen (J55-J57). A new account's sign-up, which opens the pre-billing screen, is
 * AccountScreens.signUpNewAccount, used by PreBillingActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
	@Before
	public void setUp() {
		Host.start();
		AccountScreens.newDevice();
	}

	@Test
	public void anEmptyFieldOrPasswordsThatDifferStopItOnTheDevice() {
		// The confirmation is left empty, so the required-fields check fires before the two
		// passwords are ever compared.
		Activity lSignUp = fill("nobody.yet@music.example", "secret1", "");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		assertEquals("Tous les champs sont obligatoires", ShadowToast.getTextOfLatestToast());
		// Now every field is filled but the two passwords differ, so the second check's toast
		// replaces the first.
		AccountScreens.type(lSignUp, R.id.layout_subscription_sign_up_password_confirm, "secret2");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		assertEquals("Les mots de passe ne correspondent pas", ShadowToast.getTextOfLatestToast());
		// Letting 300 ms of tasks run and still finding no dialog shows that neither failure
		// reached the server, and the screen stays open.
		Host.run(300);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(lSignUp.isFinishing());
	}

	@Test
	public void eachAnswerOfTheServer() {
		// A blank e-mail passes the screen's check: the server finds it missing; then a malformed one
		assertTrue(signUpFails(" ") instanceof DialogSignupArguments);
		assertTrue(signUpFails("nobody.music.example") instanceof DialogSignupDataMismatch);
		// An existing account with another password: its id is not handed out
		assertTrue(signUpFails("listener@music.example") instanceof DialogSignupDataMismatch);
		// The mismatch must leave no user id stored, even though the account exists.
		assertNull(Settings.getUserId());
		Dialog lError = signUpFails("closed@music.example");
		assertTrue(lError instanceof DialogCustomError);
		assertEquals("This account is closed", ((TextView) lError.findViewById(R.id.dialog_title)).getText().toString());
		// Accepting the dialog only dismisses it; the sign-up is still not recorded afterwards.
		lError.findViewById(R.id.dialog_button_accept).performClick();
		assertFalse(lError.isShowing());
		assertNull(Settings.getUserId());

		// An existing account signs in with the same credentials, and the screen closes
		Activity lSignUp = fill("listener@music.example", "listen123", "listen123");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		// Success is seen as the screen finishing, polled for up to 10 s; the stored id then
		// proves the existing account was signed in.
		assertTrue(Host.waitUntil(lSignUp::isFinishing, 10000));
		assertEquals("u1001", Settings.getUserId());
	}

	@Test
	public void linksLeadToTheOfferAndToSignIn() {
		Activity lSignUp = AccountScreens.open(SignUpActivity.class);
		lSignUp.findViewById(R.id.layout_subscription_sign_up_presentation).performClick();
		// Each link opens its screen and closes this one, so a fresh sign-up screen is opened
		// before the second link is tried.
		SubscriptionActivityTest.assertLeadsTo(lSignUp, SubscriptionActivity.class);
		lSignUp = AccountScreens.open(SignUpActivity.class);
		lSignUp.findViewById(R.id.layout_subscription_sign_up_already_subscriber).performClick();
		SubscriptionActivityTest.assertLeadsTo(lSignUp, LoginScreenActivity.class);
	}

	/** Opens the screen and fills the form. */
	private static Activity fill(String pEmail, String pPassword, String pConfirmation) {
		Activity lSignUp = AccountScreens.open(SignUpActivity.class);
		AccountScreens.type(lSignUp, R.id.layout_subscription_sign_up_email, pEmail);
		AccountScreens.type(lSignUp, R.id.layout_subscription_sign_up_password, pPassword);
		AccountScreens.type(lSignUp, R.id.layout_subscription_sign_up_password_confirm, pConfirmation);
		return lSignUp;
	}

	/**
	 * The password and its confirmation are always the same, so an existing account whose stored
	 * password differs fails on the e-mail alone.
	 */
	private static Dialog signUpFails(String pEmail) {
		return AccountScreens.tapForDialog(fill(pEmail, "closed123", "closed123"), R.id.layout_subscription_sign_up_screen_button_accept);
	}
}
