/*
 * Single-button not-authorized dialog that appears when built; its accept action is empty, leaving
 * dismissal to the base.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;

import fr.melvono.musicme.R;

public class DialogNotAuthorized extends DialogBase
{
	public DialogNotAuthorized(Context context) 
	{
		super(context);
	}
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_not_authorized;
	}
	
	@Override
	protected void onAcceptButtonAction() 
	{
		
	}

}
