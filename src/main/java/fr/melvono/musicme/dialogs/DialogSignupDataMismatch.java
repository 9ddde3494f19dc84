/*
 * Single-button dialog for mismatched sign-up data; it shows when built, and a click only
 * dismisses it.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;

import fr.melvono.musicme.R;

public class DialogSignupDataMismatch extends DialogBase
{
	public DialogSignupDataMismatch(Context context) {
		super(context);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.dialog_signup_data_mismatch;
	}

	@Override
	protected void onAcceptButtonAction() 
	{
		
	}
}
