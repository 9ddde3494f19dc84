package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play billing service (in-app billing, version 3), which cannot be had
 * here. It sells nothing by itself: getSubscriptionBuyIntent answers "billing unavailable" and
 * hands out no buy intent, so every purchase fails, unless a test has called
 * setNextPurchaseToken. Then it hands out one buy intent, getPurchaseResultData gives the store's
 * answer to it (a purchase with that token), and isPurchaseValid confirms that token only.
 * <p>
 * A test that buys:
 * 
 * <pre>
 * PlayBillingStore.setNextPurchaseToken("token");
 * // tap the store button, then:
 * Intent lBuyIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
 * shadowOf(activity).receiveResult(lBuyIntent, Activity.RESULT_OK, PlayBillingStore.getPurchaseResultData(lBuyIntent));
 * </pre>
 */
public final class PlayBillingStore {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String STORE_PACKAGE = "com.android.vending";

	/** Bundle and result extras */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String PURCHASE_TOKEN = "PURCHASE_TOKEN";
	private static final String PURCHASE_ID = "PURCHASE_ID";

	/** Response codes */
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ERROR = 6;

	private static String sNextPurchaseToken = null;
	private static int sLastPurchaseId = 0;
	/** Purchase id of a handed-out buy intent → { product id, token } */
	private static final Map<Integer, String[]> sPendingPurchases = new HashMap<Integer, String[]>();
	/** "product id" + "\n" + "token" of every completed purchase */
	private static final Set<String> sCompletedPurchases = new HashSet<String>();

	private PlayBillingStore() {
	}

	/**
	 * For tests only: the next purchase succeeds with this token; null makes purchases fail again.
	 */
	public static synchronized void setNextPurchaseToken(String pToken) {
		sNextPurchaseToken = pToken;
	}

	/**
	 * A bundle holding RESPONSE_CODE and, when it is RESULT_OK, the BUY_INTENT to start for a
	 * result. Without a token set by a test, the answer is RESULT_BILLING_UNAVAILABLE; a missing
	 * product gives RESULT_ITEM_UNAVAILABLE. The token set by the test is used once.
	 */
	public static synchronized Bundle getSubscriptionBuyIntent(String pProductId) {
		Bundle lResult = new Bundle();
		if (pProductId == null || pProductId.length() == 0) {
			lResult.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
		} else if (sNextPurchaseToken == null) {
			lResult.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
		} else {
			sLastPurchaseId++;
			sPendingPurchases.put(sLastPurchaseId, new String[] { pProductId, sNextPurchaseToken });
			sNextPurchaseToken = null;
			Intent lBuyIntent = new Intent(ACTION_PURCHASE);
			lBuyIntent.setPackage(STORE_PACKAGE);
			lBuyIntent.putExtra(PRODUCT_ID, pProductId);
			lBuyIntent.putExtra(PURCHASE_ID, sLastPurchaseId);
			lResult.putInt(RESPONSE_CODE, RESULT_OK);
			// BUY_INTENT holds a plain Intent here, while Google Play's in-app billing v3
			// getBuyIntent puts a PendingIntent under that key.
			lResult.putParcelable(BUY_INTENT, lBuyIntent);
		}
		return lResult;
	}

	/**
	 * The data the store's purchase screen returns for this buy intent: RESPONSE_CODE RESULT_OK,
	 * PRODUCT_ID and PURCHASE_TOKEN, and the purchase becomes valid. A buy intent the store did not
	 * hand out, or one already answered, gives RESPONSE_CODE RESULT_ERROR.
	 */
	public static synchronized Intent getPurchaseResultData(Intent pBuyIntent) {
		Intent lResult = new Intent();
		String[] lPurchase = (pBuyIntent != null) ? sPendingPurchases.remove(pBuyIntent.getIntExtra(PURCHASE_ID, 0)) : null;
		if (lPurchase == null) {
			lResult.putExtra(RESPONSE_CODE, RESULT_ERROR);
		} else {
			sCompletedPurchases.add(lPurchase[0] + "\n" + lPurchase[1]);
			lResult.putExtra(RESPONSE_CODE, RESULT_OK);
			// The real billing result carries the purchase as INAPP_PURCHASE_DATA JSON signed in
			// INAPP_DATA_SIGNATURE; this stub returns PRODUCT_ID and PURCHASE_TOKEN extras and no
			// signature.
			lResult.putExtra(PRODUCT_ID, lPurchase[0]);
			lResult.putExtra(PURCHASE_TOKEN, lPurchase[1]);
		}
		return lResult;
	}

	/**
	 * Whether the store sold this product with this token.
	 */
	public static synchronized boolean isPurchaseValid(String pProductId, String pPurchaseToken) {
		return sCompletedPurchases.contains(pProductId + "\n" + pPurchaseToken);
	}
}
