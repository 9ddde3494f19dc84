/*
 * Drives the pre-billing screen through the test store's purchase flow and checks what the app
 * keeps in Settings afterwards. Each test starts from a fresh device with the app started. The buy
 * helper taps the store button and answers the purchase screen the button opened. One test cancels
 * a purchase after an expired trial and then leaves the screen unpaid. The other has an activation
 * refused, left pending, then sent again by a sign-in and by the screen's own retry.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStore;

import fr.melvono.musicme.R;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/**
 * The pre-billing screen's flows (J58-J62) and the pending activation that sign-in finishes (J52).
 * An unpaid store, then a purchase with trial after a sign-up: subscription/MusicMeSubscriptionTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PreBillingActivityTest {
	@Before
	public void setUp() {
		Host.start();
		AccountScreens.newDevice();
		AccountScreens.startApp();
	}

	/** Leaves no store token or activation behind for the tests that follow. */
	@After
	public void tearDown() {
		// Resetting the device again means a token still waiting for validation cannot reach a
		// later test class.
		AccountScreens.newDevice();
	}

	@Test
	public void anExpiredTrialBuysWithoutTrialAndLeavingUnpaidSignsOut() {
		// The right button of the dialog the failed sign-in returns asks for the pre-billing
		// screen, which the next line starts.
		AccountScreens.signInFails("trialover@music.example", "trial123").findViewById(R.id.dialog_button_right).performClick();
		Activity lPreBilling = Host.startNextActivity();
		Host.run(300);
		// nanoTime makes this token differ from every token of earlier runs, so the server has
		// never seen it.
		PlayBillingStore.setNextPurchaseToken("token-" + System.nanoTime());
		// The purchase is cancelled, yet the product the screen asked for is the plain monthly
		// one, with no trial.
		assertEquals("musicme_monthly", buy(lPreBilling, Activity.RESULT_CANCELED));
		Host.run(300);
		assertFalse(Settings.isApplicationAuthorized());
		// The cancelled purchase leaves the user known but not authorized.
		assertEquals("u1003", Settings.getUserId());
		// Leaving the screen while unpaid signs the user out, which clears the user id.
		lPreBilling.onBackPressed();
		assertNull(Settings.getUserId());
	}

	@Test
	public void aRefusedActivationIsRetriedHereAndAtSignIn() {
		Activity lPreBilling = AccountScreens.signUpNewAccount();
		// The store hands a token the server holds for phone@music.example: refused for the new account
		PlayBillingStore.setNextPurchaseToken("play-token-phone-1");
		buy(lPreBilling, Activity.RESULT_OK);
		Host.run(300);
		Dialog lWait = ShadowDialog.getLatestDialog();
		assertTrue(lWait instanceof ProgressDialog && lWait.isShowing());
		// One token stays waiting for validation while the refusal keeps the app unauthorized.
		assertEquals(1, Settings.getPurchaseTokenNeedValidation());
		assertFalse(Settings.isApplicationAuthorized());

		// Sign-in sends the pending activation for the account signed in: accepted for phone@music.example
		assertTrue(Host.signIn("phone@music.example", "phone123"));
		assertTrue(Host.waitUntil(() -> Settings.getPurchaseTokenNeedValidation() == 0, 5000));

		// The screen's own retry, 15 s after the refusal, is now accepted and closes it
		assertTrue(Host.waitUntil(lPreBilling::isFinishing, 20000));
		assertFalse(lWait.isShowing());
	}

	/** Taps the store button and answers the store's purchase screen; returns the product bought. */
	private static String buy(Activity pPreBilling, int pResult) {
		pPreBilling.findViewById(R.id.layout_subscription_button_sign_up).performClick();
		ShadowActivity.IntentForResult lBuy = shadowOf(pPreBilling).getNextStartedActivityForResult();
		// Only a confirmed purchase carries the store's result data for the started intent; a
		// cancel sends null data.
		Intent lData = pResult == Activity.RESULT_OK ? PlayBillingStore.getPurchaseResultData(lBuy.intent) : null;
		shadowOf(pPreBilling).receiveResult(lBuy.intent, pResult, lData);
		// Read from the intent the screen started, so the product is known whatever the result
		// was.
		return lBuy.intent.getStringExtra(PlayBillingStore.PRODUCT_ID);
	}
}
