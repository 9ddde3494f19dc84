/*
 * Shows the launch screen and starts crash reporting. When the device is online it fires two web
 * requests without waiting for them: the billing configuration, whose values are saved to Settings
 * on status 0, and, for a logged user, the subscription expiry and user type. In parallel, a
 * low-priority thread sleeps for SPLASH_TIMEOUT, then opens MusicMeMainActivity and finishes this
 * screen. That handover happens whether or not the requests have answered. The first press of the
 * Back key is swallowed, so the splash cannot be left early that way.
 */
package fr.melvono.musicme.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.data.DataSubscription;
import fr.melvono.musicme.data.IOnSubcriptionParsingFinished;
import fr.melvono.musicme.dialogs.DialogCustomError;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.debug.Log;

public class SplashScreen extends Activity implements IConstants
{
	public static final String TAG = "SplashScreen";
	
	// Mon instance
	private SplashScreen mInstance;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		/* TRACKING */
		Crashlytics.start(this);
		
		// Kept so the timer thread can finish this activity and then drop the reference.
		mInstance = this;
		Log.i(TAG, "Showing splash screen...");

		// On attache l'interface graphique
		setContentView(R.layout.layout_splash_screen);

		if(MusicMeApplication.isOnline())
		{
			WSManager.getBillingConfig(new IOnSubcriptionParsingFinished()
			{
				@Override
				public void onParsingFinished(DataSubscription pResult)
				{
					if(pResult.mStatus != null)
					{
						// Trial days are stored only when present. Price and product ids are stored
						// as received, null included. The free days are not stored: that key holds
						// the free test's end time, which its activation (DialogFreeTest) sets.
						if(Integer.parseInt(pResult.mStatus) == 0)
						{
							if(pResult.mTrialDays != null)
								Settings.setSubscriptionDurationTrial(Integer.parseInt(pResult.mTrialDays));
							Settings.setSubscriptionPrice(pResult.mSubscriptionPrice);
							Settings.setSubcriptionIdGoogleProductWithTrial(pResult.mGoogleWithTrialProductId);
							Settings.setSubcriptionIdGoogleProductWithoutTrial(pResult.mGoogleNoTrialProductId);
						}
						else if(Integer.parseInt(pResult.mStatus) == -1)
						{
							if(pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
							{
								new DialogCustomError(SplashScreen.this, pResult.mErrorMsg);
							}
						}
					}
					
					// This check runs for any status, a null one included, so an error message
					// that arrives without a status still opens a dialog.
					if(pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
					{
						new DialogCustomError(SplashScreen.this, pResult.mErrorMsg);
					}
				}
			});
			
			// Issued right after the billing request without waiting for it; the two replies may
			// arrive in either order.
			if(Settings.isUserLogged())
			{
				WSManager.checkUserSubscription(Settings.getUserId(), new IOnSubcriptionParsingFinished()
				{
					@Override
					public void onParsingFinished(DataSubscription pResult)
					{
						// Each value is stored only when present, so a partial reply keeps the
						// previously stored timestamp or user type.
						if(pResult.mExpirationDate != null)
							Settings.setSubscriptionTimestamp(Long.valueOf(pResult.mExpirationDate));
						if(pResult.mUserType != null)
							Settings.setUserType(Integer.valueOf(pResult.mUserType));
					}
				});
			}
		}
		
		// On va dormir quelques secondes
		Thread lSplashThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// SPLASH_TIMEOUT comes from IConstants; the wait runs on this background
					// thread, not in onCreate.
					Thread.sleep(SPLASH_TIMEOUT);
					Log.i(TAG, "Time for Main Activity!");
					final Intent lIntentMain = new Intent(SplashScreen.this,
							MusicMeMainActivity.class);

					startActivity(lIntentMain);
					finish();
				}
				catch(Exception e)
				{
				}
				// Reached after the try block even when the sleep is interrupted or the start
				// fails, so the splash always closes.
				mInstance.finish();
				mInstance = null;
			}
		});
		lSplashThread.setPriority(Thread.MIN_PRIORITY);
		lSplashThread.start();
	}

	/**
	 * Intercepte la touche retour
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Only the initial Back press is consumed; auto-repeated Back events and all other keys go
		// to the default handler.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
}
