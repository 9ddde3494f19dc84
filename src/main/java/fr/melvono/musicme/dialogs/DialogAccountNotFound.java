/*
 * Two-button dialog that appears as soon as it is constructed; the left button only closes it,
 * while the right button also opens the sign-up screen.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.content.Intent;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.SignUpActivity;

public class DialogAccountNotFound extends DialogBaseDualButton
{
    public DialogAccountNotFound(final Context pContext)
    {
        super(pContext);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.dialog_account_not_found;
    }

    @Override
    void onLeftButtonAction()
    {

    }

    @Override
    void onRightButtonAction()
    {
        // The activity is started from the context the base stored at construction.
        Intent lIntent = new Intent(mContext, SignUpActivity.class);
        mContext.startActivity(lIntent);
    }
}
