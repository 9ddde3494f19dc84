/*
 * Runs one subscription purchase at a time. launchSubscriptionPurchaseFlow asks the store for a
 * buy intent, records the product and listener, and starts the store screen. handleActivityResult
 * takes that record, checks the returned token with the store and tells the listener. The pending
 * product and listener are the only state shared by the two calls.
 */
package fr.melvono.musicme.subscription;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayBillingStore;

import fr.fentefen.android.tools.debug.Log;

/**
 * Talks to the store for MusicMeSubscription: asks it for a subscription buy intent, starts it for
 * a result, and reads the store's answer that the activity hands over from onActivityResult. A
 * token counts only when the store confirms it was sold for the product.
 */
public class SubscriptionHelper {
	/**
	 * handleActivityResult ignores results with any other request code, so the activity may pass
	 * every result through.
	 */
	public static final int PURCHASE_REQUEST_CODE = 10001;

	private final Activity mActivity;
	private final String mTag;

	/**
	 * Product and listener of the purchase in progress, null when none is.
	 */
	private String mProductId;
	private IOnSubcriptionReturn mListener;

	public SubscriptionHelper(Activity pActivity, String pTag) {
		mActivity = pActivity;
		mTag = pTag;
	}

	/**
	 * Called on the UI thread. A store refusal is reported at once through onSubscriptionError;
	 * otherwise the answer comes through handleActivityResult.
	 */
	public void launchSubscriptionPurchaseFlow(String pProductId, IOnSubcriptionReturn pListener) {
		Log.i(mTag, "Starting subscription purchase of " + pProductId);
		Bundle lBuyIntentBundle = PlayBillingStore.getSubscriptionBuyIntent(pProductId);
		// A bundle without a response code counts as an error.
		int lResponse = lBuyIntentBundle.getInt(PlayBillingStore.RESPONSE_CODE, PlayBillingStore.RESULT_ERROR);
		Intent lBuyIntent = lBuyIntentBundle.getParcelable(PlayBillingStore.BUY_INTENT);
		if (lResponse != PlayBillingStore.RESULT_OK || lBuyIntent == null) {
			Log.e(mTag, "Store refused the purchase, response " + lResponse);
			pListener.onSubscriptionError();
			return;
		}
		// Recorded before starting the screen and cleared again if it cannot start, so
		// handleActivityResult only answers a purchase that is really in progress.
		mProductId = pProductId;
		mListener = pListener;
		try {
			mActivity.startActivityForResult(lBuyIntent, PURCHASE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Log.e(mTag, "No store to buy from", e);
			mProductId = null;
			mListener = null;
			pListener.onSubscriptionError();
		}
	}

	/**
	 * Gives the store's answer to the listener: onSubscriptionReturn with the purchase token, or
	 * onSubscriptionError when the purchase was cancelled or failed or the store does not confirm
	 * the token.
	 * 
	 * @return false when the result is not the answer to a purchase in progress
	 */
	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		if (pRequestCode != PURCHASE_REQUEST_CODE || mListener == null) {
			return false;
		}
		IOnSubcriptionReturn lListener = mListener;
		String lProductId = mProductId;
		// Cleared before the listener runs, so a duplicate result returns false and a purchase
		// started by the listener keeps its own record.
		mListener = null;
		mProductId = null;

		String lToken = null;
		// The token is read only when both the activity result and the store's response code are
		// OK.
		if (pResultCode == Activity.RESULT_OK && pData != null
				&& pData.getIntExtra(PlayBillingStore.RESPONSE_CODE, PlayBillingStore.RESULT_ERROR) == PlayBillingStore.RESULT_OK) {
			lToken = pData.getStringExtra(PlayBillingStore.PURCHASE_TOKEN);
		}
		if (lToken != null && PlayBillingStore.isPurchaseValid(lProductId, lToken)) {
			Log.i(mTag, "Subscription purchased: " + lProductId);
			lListener.onSubscriptionReturn(lToken);
		} else {
			Log.e(mTag, "Subscription purchase failed or cancelled, result " + pResultCode);
			lListener.onSubscriptionError();
		}
		return true;
	}
}
