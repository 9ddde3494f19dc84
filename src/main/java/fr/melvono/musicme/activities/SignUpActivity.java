/*
 * Runs the account creation screen. A tap on the accept button first checks locally that the email
 * and both password fields are non-empty and that the two passwords match. It then sends the email
 * and password through WSManager.signUp. The callback switches on the returned status string. A
 * new account stores the user id and moves on to PreBillingActivity. An existing trial account
 * chains a WSManager.signIn with the same field values, and its success path ends in
 * doLoginAction. Every other handled code opens a dialog. Two links replace this screen with the
 * offer screen or the login screen.
 */
package fr.melvono.musicme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import fr.melvono.musicme.dialogs.DialogSignupDataMismatch;
import fr.melvono.musicme.dialogs.DialogTrialExpired;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;

public class SignUpActivity extends BaseActivity
{
	public static final String TAG = "SignUpActivity";
	
	private EditText mEditTextLogin;
	private EditText mEditTextPassword;
	private EditText mEditTextReenterPassword;
	private Button mButtonValidation;
	private Button mButtonGoToOffer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initViewElementsAndControls();
	}

	@Override
	public void initViewElementsAndControls()
	{
		setContentView(R.layout.layout_subscription_sign_up);
		
		TextView lLogin = (TextView) findViewById(R.id.layout_subscription_sign_up_already_subscriber);
		
		// Html.fromHtml applies the u tag, so the already-subscriber label shows underlined; the
		// listener set on it further down opens the login screen.
		lLogin.setText(Html.fromHtml("<u>" + getString(R.string.STR_SUBSCRIPTION_SIGN_IN_ALREADY_SUBSCRIBER) + "</ u>"));
		
		mEditTextLogin = (EditText) findViewById(R.id.layout_subscription_sign_up_email);
		mEditTextPassword = (EditText) findViewById(R.id.layout_subscription_sign_up_password);
		mEditTextReenterPassword = (EditText) findViewById(R.id.layout_subscription_sign_up_password_confirm);
		mButtonValidation = (Button) findViewById(R.id.layout_subscription_sign_up_screen_button_accept);
		mButtonGoToOffer = (Button) findViewById(R.id.layout_subscription_sign_up_presentation);
		
		mButtonValidation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Emptiness is checked before the match, so two blank password fields report
				// missing fields rather than a mismatch.
				if(areFieldsFilled())
				{
					if(isPasswordMatches())
					{
						//Start signUp
						signUpAndDoProperAction();						
					}
					else
					{
						//Passwords does not match...
						Toast.makeText(SignUpActivity.this, getString(R.string.STR_SUBSCRIPTION_PASSWORDS_DOES_NOT_MATCH), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					//Missing args
					Toast.makeText(SignUpActivity.this, getString(R.string.STR_SUBSCRIPTION_ALL_FIELDS_REQUIRED), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mButtonGoToOffer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(SignUpActivity.this, SubscriptionActivity.class));
				finish();
			}
		});
		
		lLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				startActivity(new Intent(SignUpActivity.this, LoginScreenActivity.class));
				finish();
			}
		});
	}

	@Override
	public boolean canWorkInOfflineMode()
	{
		return false;
	}
	
	private boolean isPasswordMatches()
	{
		String lFirstPass = mEditTextPassword.getText().toString();
		String lSecondPass = mEditTextReenterPassword.getText().toString();
		
		// Plain String.equals: the comparison is exact and case-sensitive, with no trimming, so
		// "abc " and "abc" do not match.
		return lFirstPass.equals(lSecondPass);
	}
	
	private boolean areFieldsFilled()
	{
		// Only a literally empty string counts as missing; a field holding only spaces passes as
		// filled.
		return !(mEditTextLogin.getText().toString().equals("") || mEditTextPassword.getText().toString().equals("") || mEditTextReenterPassword.getText().toString().equals(""));
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled()
	{
		return false;
	}
	
	private void signUpAndDoProperAction()
	{
		// Only the login and the first password are sent; the confirmation field is used only by
		// the local match check.
		WSManager.signUp(mEditTextLogin.getText().toString(), mEditTextPassword.getText().toString(), SignUpActivity.this, new IOnSubcriptionParsingFinished()
		{
			@Override
			public void onParsingFinished(DataSubscription pResult)
			{
				if(pResult.mStatus != null)
				{
					// The status arrives as a string and is parsed as an int; codes without a case
					// below (for example 4) leave the screen unchanged with no message.
					switch(Integer.parseInt(pResult.mStatus))
					{
					// A non-empty server message is shown as it is; a null or empty one falls back
					// to the generic internal error dialog.
					case -1:
						//Error string present
						if(pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
						{
							new DialogCustomError(SignUpActivity.this, pResult.mErrorMsg);
						}
						else
						{
							new DialogInternalErrorSystem(SignUpActivity.this);
						}
						break;
					// The user id is stored before starting PreBillingActivity, and this screen is
					// finished so Back does not return to the form.
					case 0:
						//All is ok. Start login...
						Settings.setUserId(pResult.mUserId);
						startActivity(new Intent(SignUpActivity.this, PreBillingActivity.class));
						finish();
						break;
					case 1:
						//Signup args required!
						new DialogSignupArguments(SignUpActivity.this);
						break;
					case 2:
						//No user data mismatch
						new DialogSignupDataMismatch(SignUpActivity.this);
						break;
					// Code 3 means the email already belongs to a trial account: the id is stored,
					// then a sign-in is attempted with the same field values. The inner callback's
					// pResult hides the sign-up result.
					case 3:
						//Existing User Trial
						//Start login as a trial user...
						Settings.setUserId(pResult.mUserId);
						WSManager.signIn(mEditTextLogin.getText().toString(), mEditTextPassword.getText().toString(),
												SignUpActivity.this, new IOnSubcriptionParsingFinished()
												{
													@Override
													public void onParsingFinished(DataSubscription pResult)
													{
														if(pResult.mStatus != null)
														{
															switch(Integer.parseInt(pResult.mStatus))
															{
															case -1:
																//Error string present
																if(pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
																{
																	new DialogCustomError(SignUpActivity.this, pResult.mErrorMsg);
																}
																else
																{
																	new DialogInternalErrorSystem(SignUpActivity.this);
																}
																break;
															case 0:
																//Login is ok...
																Settings.setUserId(pResult.mUserId);
																// The expiration date string is parsed as a long and
																// stored as the trial duration before doLoginAction
																// runs.
																Settings.setSubscriptionDurationTrial(Long.parseLong(pResult.mExpirationDate));
																doLoginAction();
																break;
															case 1:
																//Account not found
																new DialogAccountNotFound(SignUpActivity.this);
																break;
															case 2:
																//Trial expired
																new DialogTrialExpired(SignUpActivity.this, null);
																break;
															// The upgrade dialog is created first, then the id
															// is stored; the expiration is stored only when the
															// reply carries one.
															case 3:
																new DialogAccountUpgrade(SignUpActivity.this);
																Settings.setUserId(pResult.mUserId);
																if(pResult.mExpirationDate != null)
																{
																	Settings.setSubscriptionDurationTrial(Long.parseLong(pResult.mExpirationDate));
																}
																break;
															case 4:
																//Device not allowed...
																new DialogNotAvailable(SignUpActivity.this);
																break;
															// Sign-in code 6 reuses the sign-up arguments
															// dialog; code 5 has no case and shows nothing.
															case 6:
																new DialogSignupArguments(SignUpActivity.this);
																break;
															}
														}
													}
												});
						break;
					}
				}
			}
		});
	}
	
	private void doLoginAction()
	{
		// The work is handed to MusicMeApplication.post. It only initialises DBMyMusic and closes
		// the screen if WSManager already reports a user id; otherwise the screen stays open.
		MusicMeApplication.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(WSManager.getUserId() != null)
				{
					DBMyMusic.init(SignUpActivity.this);
					
					SignUpActivity.this.finish();
				}
			}
		});
	}
}
