/*
 * Single-button dialog showing a caller-supplied message in its title view.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.widget.TextView;

import fr.melvono.musicme.R;

public class DialogCustomError extends DialogBase
{
	private TextView 	mTextView;

	public DialogCustomError(Context context, String pErrorString ) 
	{
		super(context);
		initView(pErrorString);
	}

	/**
	 * Overloads rather than overrides initView(), so the base constructor runs only the
	 * no-argument version; the text is set afterwards, once the dialog is already showing.
	 */
	protected void initView(String pErrorString) 
	{
		super.initView();

		mTextView = (TextView)findViewById(R.id.dialog_title);
		mTextView.setText(pErrorString);
	}


	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_custom_error;
	}

	@Override
	protected void onAcceptButtonAction() 
	{

	}

}
