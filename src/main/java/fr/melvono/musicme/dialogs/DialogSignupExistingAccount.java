/*
 * Single-button existing-account dialog; the caller learns it closed through the dismiss listener.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import fr.melvono.musicme.R;

public class DialogSignupExistingAccount extends DialogBase
{
	public DialogSignupExistingAccount(Context context, DialogInterface.OnDismissListener pListener) 
	{
		super(context);
        // The listener is set after the dialog is shown, but before any click can dismiss it.
        setOnDismissListener(pListener);
	}
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_signup_existing_account;
	}

	@Override
	protected void onAcceptButtonAction() 
	{
		
	}
}
