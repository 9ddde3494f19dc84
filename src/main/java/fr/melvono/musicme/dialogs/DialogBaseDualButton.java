/*
 * Two-button counterpart of DialogBase: construction inflates the subclass layout, finds the left
 * and right buttons, attaches this as their click listener and shows the dialog. Each click
 * dispatches to the matching abstract action and then dismisses, so subclasses supply only a
 * layout id and two actions.
 */
package fr.melvono.musicme.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import fr.melvono.musicme.R;

public abstract class DialogBaseDualButton extends Dialog implements View.OnClickListener
{
    protected Button 				mButtonLeft;
    protected Button 				mButtonRight;
    public Context 					mContext;

    /**
     * Code in subclass constructors runs after the dialog is already visible, for example when
     * setting a dismiss listener.
     */
    public DialogBaseDualButton(Context context)
    {
        super(context,R.style.STYLE_ULTRA_DIALOG);

        mContext = context;

        this.setCancelable(false);
        this.setContentView(getLayoutId());
    }

    protected void setListeners()
    {
        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
    }

    protected void initView()
    {
        mButtonLeft = (Button)findViewById(R.id.dialog_button_left);
        mButtonRight = (Button)findViewById(R.id.dialog_button_right);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout comes from getLayoutId(); the layoutResID argument is not used.
        super.setContentView(getLayoutId());

        getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT; //LayoutParams.WRAP_CONTENT

        // The views can only be found after inflation, and listeners need those buttons, which
        // fixes the order of these three calls.
        initView();
        setListeners();
        show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dialog_button_left:
            {
                onLeftButtonAction();
                break;
            }
            case R.id.dialog_button_right:
            {
                onRightButtonAction();
                break;
            }
            default:
                break;
        }
        // Runs for any click, so an action that starts an activity still closes the dialog.
        dismiss();
    }

    protected abstract int getLayoutId();

    abstract void onLeftButtonAction();

    abstract void onRightButtonAction();
}
