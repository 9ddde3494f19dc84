/*
 * Signs a registered user in from a login and password entry, then acts on the numeric status the
 * sign-in service returns. Each error status opens its own dialog. Status 0 stores the user id and
 * trial duration, retries any pending purchase-token activation, refreshes the expiration
 * timestamp and user type, initializes the music database and closes the screen. A pending
 * activation is kept in Settings as a state: 0 means none, 1 means activate with trial, 2 means
 * activate without trial. While a request runs, the login button is hidden and a progress bar is
 * shown in its place.
 */
package fr.melvono.musicme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataSubscription;
import fr.melvono.musicme.data.IOnSubcriptionParsingFinished;
import fr.melvono.musicme.dialogs.DialogAccountNotFound;
import fr.melvono.musicme.dialogs.DialogAccountUpgrade;
import fr.melvono.musicme.dialogs.DialogCustomError;
import fr.melvono.musicme.dialogs.DialogInternalErrorSystem;
import fr.melvono.musicme.dialogs.DialogNotAvailable;
import fr.melvono.musicme.dialogs.DialogSignupArguments;
import fr.melvono.musicme.dialogs.DialogTrialExpired;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.debug.Log;

/**
 * 
 * 
 * Offers, for a user already registered into the back-end, the possibility to sign in with its credentials.
 * 
 * 
 */
public class LoginScreenActivity extends BaseActivity implements IConstants
{

	public static final String TAG = "LoginScreenActivity";

	/**
	 * Its visibility doubles as a busy flag: hidden while a sign-in request runs, and the password
	 * field's editor action checks it before starting one.
	 */
	Button mButtonLogin;
	EditText mPassword;
	EditText mLogin;
	ProgressBar mProgressBar;
	private TextView mTextViewHeaderTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_subscription_sign_in);

		initViewElementsAndControls();
	}

	/**
	 * The button is usable only while the application reports being online; the sign-in method
	 * checks the connection again in case this callback has not yet run.
	 */
	@Override
	public void onConnectionStateChanged()
	{
		super.onConnectionStateChanged();
		if (MusicMeApplication.isOnline())
		{
			mButtonLogin.setEnabled(true);
		}
		else
		{
			mButtonLogin.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled()
	{
		return false;
	}

	@Override
	public void initViewElementsAndControls()
	{
		// These lookups rely on onCreate having set the layout first; called before
		// setContentView, findViewById would return null and the setText calls would throw.
		mTextViewHeaderTitle = (TextView) findViewById(R.id.layout_header_title);
		mTextViewHeaderTitle.setText(R.string.STR_LOGINSCREEN_TEXT_HEADER_TITLE);
		mLogin = (EditText) findViewById(R.id.layout_login_screen_edittext_login);
		mLogin.setHint(R.string.STR_LOGINSCREEN_TEXT_LOGIN_DEFAULT);

		mPassword = (EditText) findViewById(R.id.layout_login_screen_edittext_password);
		mPassword.setHint(R.string.STR_LOGINSCREEN_TEXT_PASSWORD_DEFAULT);

		mButtonLogin = (Button) findViewById(R.id.layout_login_screen_button_accept);
		mProgressBar = (ProgressBar) findViewById(R.id.layout_login_screen_progress_bar);

		// Finishing after starting the subscription screen removes this screen from the back
		// stack, so Back does not return to the login form.
		Button lButtonShowSubscriptionPresentation = (Button) findViewById(R.id.layout_subscription_sign_in_second_button);
		lButtonShowSubscriptionPresentation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent lShowSubscriptionPresentation = new Intent(LoginScreenActivity.this, SubscriptionActivity.class);
				startActivity(lShowSubscriptionPresentation);
				finish();
			}
		});

		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Fires for every editor action id, and for both the key down and the key up of
				// Enter; as for the button, no second sign-in starts while one runs. Returning false
				// leaves the event unconsumed, so the default handling of that action still happens.
				if (mButtonLogin.getVisibility() == View.VISIBLE)
					signInAndDoProperAction();
				return false;
			}
		});

		// No busy check is needed here because the button is invisible, and so cannot be clicked,
		// while a request runs.
		mButtonLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				signInAndDoProperAction();
			}
		});
	}

	/**
	 * A status of 0 clears the pending state and refreshes the subscription data, then finishes
	 * the screen. A status of -1 sets the state back to 1, so a later check retries with trial. A
	 * null status or any other value changes nothing, and a non-numeric status makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private void activateWithTrial(String pUserId, String pSubscriptionToken)
	{
		WSManager.activateWithTrial(pUserId, pSubscriptionToken, new IOnSubcriptionParsingFinished()
		{
			@Override
			public void onParsingFinished(DataSubscription pResult)
			{
				if (pResult.mStatus != null)
				{
					switch (Integer.valueOf(pResult.mStatus))
					{
					case 0:
					{
						// subscription OK
						Settings.setPurchaseTokenNeedValidation(0);
						WSManager.checkUserSubscription(Settings.getUserId(), new IOnSubcriptionParsingFinished()
						{
							@Override
							public void onParsingFinished(DataSubscription pResult)
							{
								if (pResult.mExpirationDate != null)
								{
									// The expiration value arrives as a string; Long.valueOf
									// throws on anything non-numeric, so only a null value is
									// skipped safely.
									Settings.setSubscriptionTimestamp(Long.valueOf(pResult.mExpirationDate));
								}

								if (pResult.mUserType != null)
								{
									Settings.setUserType(Integer.valueOf(pResult.mUserType));
								}
								finish();
							}
						});

						break;
					}
					case -1:
					{
						// invalid token needs subscription
						Settings.setPurchaseTokenNeedValidation(1);
						break;
					}

					}
				}
			}
		});
	}

	/**
	 * This works like activateWithTrial except that a -1 status sets the pending state back to 2,
	 * keeping the next retry on the no-trial path.
	 */
	private void activateWithoutTrial(String pUserId, String pSubscriptionToken)
	{
		WSManager.activateWithoutTrial(pUserId, pSubscriptionToken, new IOnSubcriptionParsingFinished()
		{
			@Override
			public void onParsingFinished(DataSubscription pResult)
			{
				if (pResult.mStatus != null)
				{
					switch (Integer.valueOf(pResult.mStatus))
					{
					case 0:
					{
						// subscription OK
						Settings.setPurchaseTokenNeedValidation(0);
						WSManager.checkUserSubscription(Settings.getUserId(), new IOnSubcriptionParsingFinished()
						{
							@Override
							public void onParsingFinished(DataSubscription pResult)
							{
								if (pResult.mExpirationDate != null)
								{
									Settings.setSubscriptionTimestamp(Long.valueOf(pResult.mExpirationDate));
								}

								if (pResult.mUserType != null)
								{
									Settings.setUserType(Integer.valueOf(pResult.mUserType));
								}
								finish();
							}
						});

						break;
					}
					case -1:
					{
						// invalid token needs subscription
						Settings.setPurchaseTokenNeedValidation(2);
						break;
					}

					}
				}
			}
		});
	}

	/**
	 * Returns true once the state is nonzero, the device is online, and both a token and a user id
	 * are stored, even for a state other than 1 or 2, for which no call is made. For example,
	 * state 2 with token and user id "42" starts activateWithoutTrial and returns true, while
	 * state 0 returns false with no request.
	 */
	private boolean checkPurchaseTokenActivation()
	{
		boolean lResult = false;
		Log.v("debug", "plop");
		int lState = Settings.getPurchaseTokenNeedValidation();
		Log.v("debug", "state" + lState);
		// The isOnline check comes second, so a state of 0 never checks the connection.
		if (lState != 0 && MusicMeApplication.isOnline())
		{
			// treat trial by activate WS
			// 0 : active or OK
			// -1 : invalid token need subscription
			Log.v("debug", "online");
			String pSubscriptionToken = Settings.getSubscriptionToken();
			Log.v("debug", "token" + (pSubscriptionToken != null ? "present" : "null"));
			if (pSubscriptionToken != null)
			{
				String lUserId = Settings.getUserId();
				Log.v("debug", "userId" + lUserId);
				if (lUserId != null)
				{
					if (lState == 1)// trial
					{
						activateWithTrial(lUserId, pSubscriptionToken);
					}
					else if (lState == 2)// without trial
					{
						activateWithoutTrial(lUserId, pSubscriptionToken);
					}

					lResult = true;
				}
			}
		}
		return lResult;
	}

	/**
	 * When offline, this only shows a toast. Otherwise it starts one sign-in request and restores
	 * the button and progress bar in the callback, whatever the status.
	 */
	private void signInAndDoProperAction()
	{
		if (MusicMeApplication.isOnline())
		{
			mButtonLogin.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			WSManager.signIn(mLogin.getText().toString(), mPassword.getText().toString(),
					LoginScreenActivity.this, new IOnSubcriptionParsingFinished()
					{
						@Override
						public void onParsingFinished(DataSubscription pResult)
						{
							if (pResult.mStatus != null)
							{
								// parseInt throws NumberFormatException on a non-numeric status,
								// which would also skip restoring the button.
								switch (Integer.parseInt(pResult.mStatus))
								{
								// connection returns status
								case -1:
								{
									if (pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
									{
										new DialogCustomError(LoginScreenActivity.this,
												pResult.mErrorMsg);
									}
									else
									{
										new DialogInternalErrorSystem(LoginScreenActivity.this);
									}
									break;
								}
								// The user id is stored before checkPurchaseTokenActivation
								// because that method reads it from Settings. The expiration value
								// is parsed without a null check here, unlike in case 3.
								case 0:
								{
									// Store login info
									Settings.setUserId(pResult.mUserId);
									Settings.setSubscriptionDurationTrial(Long
											.parseLong(pResult.mExpirationDate));
									// The activation request and the subscription check below run
									// independently; the success path of either one can finish the
									// screen.
									LoginScreenActivity.this.checkPurchaseTokenActivation();

									// checkuser
									WSManager.checkUserSubscription(Settings.getUserId(),
											new IOnSubcriptionParsingFinished()
											{
												@Override
												public void onParsingFinished(
														DataSubscription pResult)
												{
													if (pResult.mExpirationDate != null)
													{
														Settings.setSubscriptionTimestamp(Long
																.valueOf(pResult.mExpirationDate));
													}

													if (pResult.mUserType != null)
													{
														Settings.setUserType(Integer
																.valueOf(pResult.mUserType));
													}

													// The stored user id is read again when the posted
													// block runs, so if it has been cleared by then,
													// neither the database initialization nor finish
													// happens.
													MusicMeApplication.post(new Runnable()
													{
														@Override
														public void run()
														{
															MusicMeApplication.post(new Runnable()
															{
																@Override
																public void run()
																{
																	if (Settings.getUserId() != null)
																	{
																		DBMyMusic
																				.init(LoginScreenActivity.this);
																		finish();
																	}
																}
															});
														}
													});
												}
											});

									break;
								}
								case 1:
								{
									new DialogAccountNotFound(LoginScreenActivity.this);
									break;
								}
								case 2:
								{
									// trial expires
									new DialogTrialExpired(LoginScreenActivity.this, null);
									// Its buttons log out or subscribe this account
									Settings.setUserId(pResult.mUserId);
									break;
								}
								// The account is stored even though a dialog is shown, and the
								// trial duration is updated only when the service sends an
								// expiration value.
								case 3:
								{
									// account upgrade
									new DialogAccountUpgrade(LoginScreenActivity.this);

									Settings.setUserId(pResult.mUserId);
									if (pResult.mExpirationDate != null)
									{
										Settings.setSubscriptionDurationTrial(Long
												.parseLong(pResult.mExpirationDate));
									}

									break;
								}
								case 4:
								{
									// account not available
									new DialogNotAvailable(LoginScreenActivity.this);
									break;
								}
								case 6:
								{
									// signup arguments
									new DialogSignupArguments(LoginScreenActivity.this);
									break;
								}
								// Status 5 and any other unlisted value show nothing; the form
								// simply becomes usable again below.
								default:
									break;
								}
							}

							// The button and progress bar come back after any dialog for the
							// status has been created, and also when no status was returned.
							mButtonLogin.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.INVISIBLE);
						}
					});
		}
		else
		{
			// No request is sent and the button is left visible, so the user can retry once a
			// connection returns.
			Toast.makeText(LoginScreenActivity.this, getString(R.string.STR_CONNECTION_ERROR),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean canWorkInOfflineMode()
	{
		return false;
	}

}
