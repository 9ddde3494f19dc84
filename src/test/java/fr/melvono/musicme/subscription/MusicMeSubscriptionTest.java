/*
 * Runs the app from its launch screen to the pre-billing screen that follows a fresh sign-up, then
 * presses the subscribe button twice. Without a purchase token set on PlayBillingStore, nothing
 * may change in Settings or on the server. With one, the store's result must store the token, have
 * it validated by the server and authorize the app. serverExpiry asks the server for the account's
 * end date, both to show that nothing was activated and to match the stored timestamp.
 */
package fr.melvono.musicme.subscription;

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

import com.android.vending.billing.PlayBillingStore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.PreBillingActivity;
import fr.melvono.musicme.activities.SignUpActivity;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;

/**
 * Buying a subscription on the pre-billing screen that follows a sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicMeSubscriptionTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void onlyTheStoresPurchaseActivatesTheAccount() {
		Application lApp = RuntimeEnvironment.getApplication();
		// The splash fetches the billing configuration (the store's product ids)
		Host.startActivity(lApp.getPackageManager().getLaunchIntentForPackage(lApp.getPackageName()));
		// peek leaves the intent queued, so startNextActivity can take it next.
		assertTrue(Host.waitUntil(() -> shadowOf(lApp).peekNextStartedActivity() != null, 10000));
		Host.startNextActivity();
		Activity lSignUp = Host.startActivity(new Intent(lApp, SignUpActivity.class));
		// nanoTime makes the address differ from one run to the next.
		String lEmail = "buyer" + System.nanoTime() + "@music.example";
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_email)).setText(lEmail);
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_password)).setText("buy123");
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_password_confirm)).setText("buy123");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		assertTrue(Host.waitUntil(() -> lSignUp.isFinishing(), 10000));
		Activity lPreBilling = Host.startNextActivity();
		assertTrue(lPreBilling instanceof PreBillingActivity);
		// Runs the looper for a second, so work the pre-billing screen posts at start is done
		// before its results are read.
		Host.run(1000);

		// The store answers unpaid
		while (shadowOf(lPreBilling).getNextStartedActivityForResult() != null) {
			// Activities started before
		}
		// Saved so the failed attempt can be shown to leave all three settings as they were.
		String lOldToken = Settings.getSubscriptionToken();
		int lOldValidation = Settings.getPurchaseTokenNeedValidation();
		long lOldExpiry = Settings.getSubscriptionTimestamp();
		lPreBilling.findViewById(R.id.layout_subscription_button_sign_up).performClick();
		Host.run(1000);
		// With no token set, the click must start no purchase activity.
		assertNull(shadowOf(lPreBilling).getNextStartedActivityForResult());
		assertEquals(lOldToken, Settings.getSubscriptionToken());
		assertEquals(lOldValidation, Settings.getPurchaseTokenNeedValidation());
		assertEquals(lOldExpiry, Settings.getSubscriptionTimestamp());
		// The server still reports 0 as the account's end.
		assertEquals(0, serverExpiry());
		assertFalse(lPreBilling.isFinishing());

		String lToken = "token-" + lEmail;
		PlayBillingStore.setNextPurchaseToken(lToken);
		lPreBilling.findViewById(R.id.layout_subscription_button_sign_up).performClick();
		Intent lBuyIntent = shadowOf(lPreBilling).getNextStartedActivityForResult().intent;
		// Delivers the result the store gives for that intent, as Android hands it back to the
		// activity.
		shadowOf(lPreBilling).receiveResult(lBuyIntent, Activity.RESULT_OK, PlayBillingStore.getPurchaseResultData(lBuyIntent));
		assertEquals(lToken, Settings.getSubscriptionToken());
		// A new account has its trial: ActivateWithTrial was sent
		assertEquals(1, Settings.getPurchaseTokenNeedValidation());
		assertTrue(Host.waitUntil(() -> lPreBilling.isFinishing(), 10000));
		// By the time the screen finishes, the flag is back to 0.
		assertEquals(0, Settings.getPurchaseTokenNeedValidation());
		long lExpiry = serverExpiry();
		// 29 days is 2,505,600,000 ms, past the int range; the 1000L makes the product a long.
		assertTrue(lExpiry > System.currentTimeMillis() + 29 * 24 * 3600 * 1000L);
		assertEquals(lExpiry, Settings.getSubscriptionTimestamp());
		assertTrue(Settings.isApplicationAuthorized());
	}

	/** The subscription end of the signed-up account, as the server tells it. */
	private static long serverExpiry() {
		String[] lExpiry = new String[1];
		// The callback writes the expiry string into a one-element array that the lambda can
		// change; waitUntil runs the looper until the string arrives.
		WSManager.checkUserSubscription(Settings.getUserId(), pResult -> lExpiry[0] = pResult.mExpirationDate);
		assertTrue(Host.waitUntil(() -> lExpiry[0] != null, 5000));
		// Long.parseLong throws if the server's value is not a number, which fails the test.
		return Long.parseLong(lExpiry[0]);
	}
}
