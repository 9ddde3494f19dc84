/*
 * Single-button internal error dialog, shown on construction, whose accept action is empty, so a
 * click only dismisses it.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;

import fr.melvono.musicme.R;

public class DialogInternalErrorSystem extends DialogBase
{

	public DialogInternalErrorSystem(Context context) 
	{
		super(context);
	}
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_internal_error;
	}

	@Override
	protected void onAcceptButtonAction() 
	{

	}

}
