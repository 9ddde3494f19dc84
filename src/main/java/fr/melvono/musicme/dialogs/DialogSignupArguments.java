/*
 * Single-button sign-up notice shown on construction; accepting triggers no action beyond the
 * base's dismiss.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;

import fr.melvono.musicme.R;

public class DialogSignupArguments extends DialogBase
{
	public DialogSignupArguments(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_signup_arguments;
	}

	@Override
	protected void onAcceptButtonAction() {

	}
}
