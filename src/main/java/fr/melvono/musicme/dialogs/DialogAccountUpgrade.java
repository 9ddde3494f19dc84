/*
 * Two-button dialog shown on construction; the right button starts the pre-billing screen and the
 * left one just closes it, because the base dismisses after handling either click.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.content.Intent;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.PreBillingActivity;

/**
 * Dialog de prevention d'une entree dans le tunnel d'achat
 */
public class DialogAccountUpgrade extends DialogBaseDualButton
{
    public DialogAccountUpgrade(final Context pContext)
    {
        super(pContext);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.dialog_account_upgrade;
    }

    @Override
    void onLeftButtonAction()
    {

    }

    @Override
    void onRightButtonAction()
    {
        mContext.startActivity(new Intent(mContext, PreBillingActivity.class));
    }
}
