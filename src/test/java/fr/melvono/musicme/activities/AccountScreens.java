/*
 * Test helpers for the account screens, run on the Robolectric application: they reset the stored
 * account state, start the app, open a screen, type into fields and tap buttons, and return the
 * dialog or the next screen that results. Settings outlive a single test within the JVM, so
 * newDevice is meant to run before any flow that depends on the user state. signUpNewAccount makes
 * up a unique email on each call and throws as soon as the flow stops early.
 */
package fr.melvono.musicme.activities;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import fr.melvono.musicme.R;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/**
 * Steps shared by the account screens' tests, each done through the screens as a person would.
 */
final class AccountScreens {
	/**
	 * Counts the sign-ups made in this JVM; combined with System.nanoTime it keeps every generated
	 * email distinct.
	 */
	private static int sAccounts;

	/**
	 * Static helpers only; there is never an instance.
	 */
	private AccountScreens() {
	}

	/**
	 * The device as just installed: nobody signed in, no free test, subscription or store activation
	 * left over by other tests in this JVM. It only closes the licence, as a new install has it.
	 */
	static void newDevice() {
		Settings.resetUserData();
		Settings.setSubscriptionDurationFreeTest(0);
		Settings.setPurchaseTokenNeedValidation(0);
		Settings.setSubscriptionToken("");
	}

	/** Starts the app from its launcher and lets the splash fetch the billing configuration and hand over. */
	static void startApp() {
		Application lApp = RuntimeEnvironment.getApplication();
		Host.startActivity(lApp.getPackageManager().getLaunchIntentForPackage(lApp.getPackageName()));
		Host.waitUntil(() -> shadowOf(lApp).peekNextStartedActivity() != null, 10000);
		// Discards the queued request for the next screen without starting it, so a later peek or
		// startNextActivity only sees what the test itself triggers.
		shadowOf(lApp).clearNextStartedActivities();
	}

	static Activity open(Class<? extends Activity> pScreen) {
		return Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), pScreen));
	}

	static void type(Activity pScreen, int pField, String pText) {
		((EditText) pScreen.findViewById(pField)).setText(pText);
	}

	/** Taps the view and returns the dialog it led to, or null when none came within 10 s. */
	static Dialog tapForDialog(Activity pScreen, int pButton) {
		// Compared by identity afterwards, so a dialog counts only if it is newer than the one
		// that was latest before the tap.
		Dialog lBefore = ShadowDialog.getLatestDialog();
		pScreen.findViewById(pButton).performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != lBefore, 10000);
		// When the 10 s run out with no new dialog, null is returned rather than the older dialog.
		return ShadowDialog.getLatestDialog() == lBefore ? null : ShadowDialog.getLatestDialog();
	}

	/** Signs in on the sign-in screen with an answer other than success, and returns the dialog shown. */
	static Dialog signInFails(String pLogin, String pPassword) {
		Activity lLogin = open(LoginScreenActivity.class);
		type(lLogin, R.id.layout_login_screen_edittext_login, pLogin);
		type(lLogin, R.id.layout_login_screen_edittext_password, pPassword);
		return tapForDialog(lLogin, R.id.layout_login_screen_button_accept);
	}

	/** Signs up a new account on the sign-up screen and returns the pre-billing screen it opens. */
	static Activity signUpNewAccount() {
		Activity lSignUp = open(SignUpActivity.class);
		String lEmail = "new" + (++sAccounts) + "." + System.nanoTime() + "@music.example";
		type(lSignUp, R.id.layout_subscription_sign_up_email, lEmail);
		type(lSignUp, R.id.layout_subscription_sign_up_password, "secret1");
		type(lSignUp, R.id.layout_subscription_sign_up_password_confirm, "secret1");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		// The sign-up screen finishes once the account is accepted; the screen it asked for is
		// then started below.
		Host.waitUntil(lSignUp::isFinishing, 10000);
		Activity lNext = Host.startNextActivity();
		// Fails straight away when the next screen is not PreBillingActivity or when no user id
		// was stored.
		if (!(lNext instanceof PreBillingActivity) || Settings.getUserId() == null) {
			throw new AssertionError("sign-up did not store the account and open the pre-billing screen: " + lNext);
		}
		// Lets the pre-billing screen's first posted work run before it is handed back.
		Host.run(300);
		return lNext;
	}
}
