/*
 * Single-button dialog that keeps a reference to itself and dismisses through it when accepted,
 * before the base dismisses as well.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;

import fr.melvono.musicme.R;

public class DialogNotAvailable extends DialogBase 
{
	private DialogNotAvailable mInstance;
	
	public DialogNotAvailable(Context context) 
	{
		super(context);
		mInstance = this;
		
		show();
	}
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_not_available;
	}
	
	@Override
	protected void onAcceptButtonAction() 
	{
		mInstance.dismiss();
	}

}
