/*
 * Lets a user buy the subscription through the store and then has the server activate it on their
 * account. onCreate asks the server whether a free trial is available and stores the answer in
 * Settings. The store button builds a MusicMeSubscription whose product id depends on that flag;
 * its success callback saves the purchase token and calls activateWithTrial or
 * activateWithoutTrial. A failed activation retries itself every 15 seconds behind a progress
 * dialog, up to 10 retries counted in _retryCount. Success refreshes the expiration and user type
 * and then finishes the activity.
 */
package fr.melvono.musicme.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.data.DataSubscription;
import fr.melvono.musicme.data.IOnSubcriptionParsingFinished;
import fr.melvono.musicme.dialogs.DialogCustomError;
import fr.melvono.musicme.subscription.IOnSubcriptionReturn;
import fr.melvono.musicme.subscription.MusicMeSubscription;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Pre-billing activity. Offers the user to subscribe through the store and
 * activates the subscription on the user account.
 */
public class PreBillingActivity extends BaseActivity {

	/** UI Elements **/

	// Middle View
	private Button mButtonOpenStore;
	
	// Subscription management class
	private MusicMeSubscription mSub;
	
	// Executors for timers
	private ScheduledExecutorService _scheduler;
	
	// Progress dialog shown while the account activation is retried
	private ProgressDialog _waitDialog;
	/**
	 * Failed activation attempts, shared by both activation paths and reset to 0 only after giving
	 * up.
	 */
	private int _retryCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use designed xml layout for this activity
		initViewElementsAndControls();

		// The eligibility answer arrives asynchronously, so a tap on the store button before it
		// returns uses whatever trial flag Settings already holds.
		checkTrialAndDoProperAction();
		
		// A single worker thread, so scheduled activation retries run one at a time, off the UI
		// thread.
		_scheduler = Executors.newScheduledThreadPool(1);
		_waitDialog = new ProgressDialog(this);
		_waitDialog.setIndeterminate(true);
		// The dialog cannot be dismissed by the user; it closes only on activation success or once
		// the retries are exhausted.
		_waitDialog.setCancelable(false);
	}
	
	

	/**
	 * Initialize view elements of this activity
	 */
	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_pre_biling);

		// initialize
		mButtonOpenStore = (Button) findViewById(R.id.layout_subscription_button_sign_up);
		// The "xxx" placeholder in the text is replaced by the subscription price from Settings.
		TextView lPreBillingMiddleText = (TextView) findViewById(R.id.swipe_first_screen_middle_textview);
		
		// set text
		lPreBillingMiddleText.setText(getString(R.string.STR_PRE_BILING_CONTENT).replace("xxx", Settings.getSubscriptionPrice()));

		// actions
		// open store
		mButtonOpenStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in a field because onActivityResult forwards the store's result to its
				// mHelper.
				mSub = new MusicMeSubscription(PreBillingActivity.this,
						"MusicMeSubscription", Settings.getGoogleProductIdBasedOnFreeTrialAvailability(),
						new IOnSubcriptionReturn() {

					@Override
					public void onSubscriptionReturn(String pReturn) {
						// Stored first because each activation attempt, including retries, reads
						// the token back from Settings.
						Settings.setSubscriptionToken(pReturn);
						
						// Activate subscription for user account
						if (Settings.getIsFreeTrialAvailable()) {
							// The same trial flag that chose the product id chooses the activation
							// path.
							activateWithTrial();
						}
						else {
							activateWithoutTrial();
						}
					}

					// Errors are ignored here: no message is shown, and the button can be tapped
					// again.
					@Override
					public void onSubscriptionError() {
					}
				});
			}
		});
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		return false;
	}

	@Override
	public boolean canWorkInOfflineMode() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mSub stays null until the button is tapped, so results arriving before that are dropped.
		if (mSub != null) {
			mSub.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	private void checkTrialAndDoProperAction() {
		WSManager.checkTrialEligibility(Settings.getUserId(), this, new IOnSubcriptionParsingFinished() {

			@Override
			public void onParsingFinished(DataSubscription pResult) {
				if (pResult.mStatus != null) {
					// mStatus is text; a non-numeric value makes Integer.valueOf throw
					// NumberFormatException. A code other than 1, 0 or -1 leaves the trial flag
					// unchanged.
					switch (Integer.valueOf(pResult.mStatus)) {
					// User not eligible for trial
					case 1:
						// No trial for this account
						Settings.setIsFreeTrialAvailable(false);
						break;

					case 0:
						// Trial available
						Settings.setIsFreeTrialAvailable(true);						
						break;

					case -1:
						// Failed
						if (pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0) {
							// Failure shows a dialog only when the server sent a non-empty
							// message.
							new DialogCustomError(PreBillingActivity.this, pResult.mErrorMsg);
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Leaving before the account is authorized resets the stored user data; onBackPressed does
		// the same.
		if (!Settings.isApplicationAuthorized()) {
			Settings.resetUserData();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (!Settings.isApplicationAuthorized()) {
			Settings.resetUserData();
		}
		super.onBackPressed();
	}
	
	/**
	 * Marks the token with 1 while awaiting validation (activateWithoutTrial uses 2), and it is
	 * cleared to 0 once the server confirms.
	 */
	private void activateWithTrial() {
		// Mark the purchase token as awaiting validation (with trial)
		Settings.setPurchaseTokenNeedValidation(1);
		
		// Call it on server side
		WSManager.activateWithTrial(Settings.getUserId(), Settings.getSubscriptionToken(), new IOnSubcriptionParsingFinished() {
			
			@Override
			public void onParsingFinished(DataSubscription pResult) {
				if (pResult.mStatus != null) {
					switch (Integer.valueOf(pResult.mStatus)) {
					
					case 0:
						// Account activated
						Settings.setPurchaseTokenNeedValidation(0);
						// The dialog may not be showing here if the first attempt succeeds.
						_waitDialog.dismiss();
						WSManager.checkUserSubscription(Settings.getUserId(), 
								new IOnSubcriptionParsingFinished() {

									@Override
									public void onParsingFinished(DataSubscription pResult) {
										// Both values arrive as strings and are applied only when
										// present; the activity finishes either way.
										if (pResult.mExpirationDate != null) {
											Settings.setSubscriptionTimestamp(Long.valueOf(pResult.mExpirationDate));
										}
										if (pResult.mUserType != null) {
											Settings.setUserType(Integer.valueOf(pResult.mUserType));
										}
										PreBillingActivity.this.finish();
									}
						});
						break;
					case -1:
						// Failed
						if (++_retryCount > 10) {
							_waitDialog.dismiss();
							// Notify user that account will be activated in a few minutes
							new DialogCustomError(PreBillingActivity.this, "Votre compte sera activé dans quelques minutes");
							_retryCount = 0;
						}
						else {
							_waitDialog.show();
							// The retry reruns the whole method, so the validation mark and the
							// token are set and read again.
							_scheduler.schedule(new Runnable() { 
									@Override
									public void run() { 
										activateWithTrial();
									}
									}, 15, TimeUnit.SECONDS);
						}
					break;
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as activateWithTrial, but it marks the token with 2 and calls the no-trial server
	 * endpoint.
	 */
	private void activateWithoutTrial() {
		// Mark the purchase token as awaiting validation (without trial)
		Settings.setPurchaseTokenNeedValidation(2);
		
		// Call it on server side
		WSManager.activateWithoutTrial(Settings.getUserId(), Settings.getSubscriptionToken(), new IOnSubcriptionParsingFinished() {
			
			@Override
			public void onParsingFinished(DataSubscription pResult) {
				if (pResult.mStatus != null) {
					switch (Integer.valueOf(pResult.mStatus)) {
					
					case 0:
						// Account activated
						Settings.setPurchaseTokenNeedValidation(0);
						_waitDialog.dismiss();
						WSManager.checkUserSubscription(Settings.getUserId(), 
								new IOnSubcriptionParsingFinished() {

									@Override
									public void onParsingFinished(DataSubscription pResult) {
										if (pResult.mExpirationDate != null) {
											Settings.setSubscriptionTimestamp(Long.valueOf(pResult.mExpirationDate));
										}
										if (pResult.mUserType != null) {
											Settings.setUserType(Integer.valueOf(pResult.mUserType));
										}
										PreBillingActivity.this.finish();
									}
						});
						break;
					case -1:
						// Failed
						if (++_retryCount > 10) {
							_waitDialog.dismiss();
							// Notify user that account will be activated in a few minutes
							new DialogCustomError(PreBillingActivity.this, "Votre compte sera activé dans quelques minutes");
							_retryCount = 0;
						}
						else {
							_waitDialog.show();
							_scheduler.schedule(new Runnable() { 
									@Override
									public void run() { 
										activateWithoutTrial();
									}
									}, 15, TimeUnit.SECONDS);
						}
					break;
					}
				}
			}
		});
	}

}
