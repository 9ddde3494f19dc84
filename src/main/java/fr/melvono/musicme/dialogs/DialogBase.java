/*
 * Single-button base: the constructor inflates the layout named by getLayoutId(), wires the accept
 * button and shows the dialog, so building any subclass displays it. A click runs
 * onAcceptButtonAction() and then dismisses.
 */
package fr.melvono.musicme.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import fr.melvono.musicme.R;

public abstract class DialogBase extends Dialog implements View.OnClickListener
{
	protected Button 	mButtonAccept;
	public Context 		mContext;
	
	public DialogBase(Context context) 
	{
		super(context,R.style.STYLE_ULTRA_DIALOG);
		
		mContext = context;
		
		// Back presses and outside taps do not close the dialog; only the click path dismisses it.
		this.setCancelable(false);
		// This runs before any subclass constructor body, so getLayoutId() in subclasses must not
		// depend on their own fields.
		this.setContentView(getLayoutId());
	}

	protected void setListeners() 
	{	
		mButtonAccept.setOnClickListener(this);
	}
	
	protected void initView() 
	{
		mButtonAccept = (Button)findViewById(R.id.dialog_button_accept);
	}
	
	@Override
	public void setContentView(int layoutResID) 
	{
		// Android requires this before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(getLayoutId());
		
		getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT; //LayoutParams.WRAP_CONTENT
		
		initView();
		setListeners();
		show();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.dialog_button_accept:
		{
			onAcceptButtonAction();
			break;
		}
		default:
			break;
		}
		dismiss();
	}
	
	protected abstract int getLayoutId();
	protected abstract void onAcceptButtonAction();

}
