/*
 * Starts the store purchase inside its constructor, so a store refusal reaches the listener's
 * onSubscriptionError before the caller even holds the object.
 */
package fr.melvono.musicme.subscription;

import android.app.Activity;

/**
 * A store subscription purchase, started as soon as it is built. The activity must hand its
 * onActivityResult to mHelper, which then gives the answer to the listener.
 */
public class MusicMeSubscription {

	/**
	 * Public so that the activity can pass its results to handleActivityResult.
	 */
	public SubscriptionHelper mHelper;

	/**
	 * @param pActivity starts the store's purchase screen for a result
	 * @param pTag log tag
	 * @param pProductId the subscription's store product id
	 */
	public MusicMeSubscription(Activity pActivity, String pTag, String pProductId, IOnSubcriptionReturn pListener) {
		mHelper = new SubscriptionHelper(pActivity, pTag);
		mHelper.launchSubscriptionPurchaseFlow(pProductId, pListener);
	}
}
