/*
 * Two-button trial dialog; the left button only closes it, and the right one opens the
 * subscription screen.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.content.Intent;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.SubscriptionActivity;

public class DialogTrial extends DialogBaseDualButton
{
	public DialogTrial(Context pContext)
	{
		super(pContext);
	}

	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_free_trial;
	}

    @Override
    void onLeftButtonAction()
    {

    }

    @Override
    void onRightButtonAction()
    {
        // The intent's component is built from the application context, while the activity is
        // launched from mContext.
        Intent lSubAction = new Intent(mContext.getApplicationContext(), SubscriptionActivity.class);
        lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 0);
        mContext.startActivity(lSubAction);
    }
}
