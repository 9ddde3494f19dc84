/*
 * Presents the subscription offer. A four-page UltraSwipe carousel is built with this activity as
 * both its data provider and its click listener, and it opens on the page id passed in the intent.
 * A price line is filled from Settings. Two buttons each record a tracking event, then replace
 * this screen with the login screen or the sign-up screen. The page id must be read before the
 * views are built, and the swipe must exist before its current item is set, which fixes the order
 * of calls in onCreate.
 */
package fr.melvono.musicme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.tools.Settings;
import fr.fentefen.android.tools.customcomponents.IUltraSwipeDataProvider;
import fr.fentefen.android.tools.customcomponents.IUltraSwipeOnClickListener;
import fr.fentefen.android.tools.customcomponents.UltraSwipe;
import fr.fentefen.android.tools.customcomponents.UltraSwipeIndicator;
import fr.fentefen.android.tools.customcomponents.UltraSwipeItem;

import java.util.ArrayList;

public class SubscriptionActivity extends BaseActivity implements IUltraSwipeOnClickListener, IUltraSwipeDataProvider, IConstants
{
	public static final String BUNDLE_PACKAGE_OPEN_SCREEN_ID 	= "fentefen.fr.SubscriptionActivity.screen.id";
	
	//View elements
    private UltraSwipeIndicator		mSwipeIndicator;
    private UltraSwipe				mSwipe;
    private TextView				mTextViewSubscription;
    private Button					mButtonSignIn;
    private Button					mButtonSignUp;
    
	// For bundle data passage
	public static final int	EMPTY_BUNDLE_PACKAGE = 1;
    
    //Selected screen
    private int						mCalledScreenId = EMPTY_BUNDLE_PACKAGE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Reads the page id before the views exist; the carousel is positioned only after
		// initViewElementsAndControls has created mSwipe.
		getIntentPassedData();
		
		initViewElementsAndControls();
		
		mSwipe.setCurrentItem(mCalledScreenId);
	}
	
	private void getIntentPassedData()
	{	
		//Get bundle
		Bundle lBundle = getIntent().getExtras();
		// Without extras the page is 0. With extras but no page key, Bundle.getInt also returns 0.
		// Either way the field's initial value of EMPTY_BUNDLE_PACKAGE is replaced before it is
		// used.
		if(lBundle != null)
		{
			mCalledScreenId = lBundle.getInt(BUNDLE_PACKAGE_OPEN_SCREEN_ID);
		}
		else
		{
			mCalledScreenId = 0;
		}
	} 
    
    @Override
    public ArrayList<UltraSwipeItem> getNewSwipeData(int pSwipeId)
    {
        ArrayList<UltraSwipeItem> lSwipeData = new ArrayList<UltraSwipeItem>();
        
        // pSwipeId is ignored; the carousel always holds these four pages, so valid page ids run
        // from 0 to 3.
        lSwipeData.add(new UltraSwipeItem(ConfigSwipe.SWIPE_TYPE_FIRST_SCREEN));
        lSwipeData.add(new UltraSwipeItem(ConfigSwipe.SWIPE_TYPE_SECOND_SCREEN));
        lSwipeData.add(new UltraSwipeItem(ConfigSwipe.SWIPE_TYPE_THIRD_SCREEN));
        lSwipeData.add(new UltraSwipeItem(ConfigSwipe.SWIPE_TYPE_FOURTH_SCREEN));
        
        return lSwipeData;
    }

    @Override
    public void onSwipeClick(Object pItem, int pPosition, UltraSwipeItem pUltraSwipeItem) {}

	@Override
	public void initViewElementsAndControls()
	{
		setContentView(R.layout.layout_subscription);
		
		// The static swipe configuration is set before the UltraSwipe that will render the items
		// is constructed.
		UltraSwipeItem.setSwipeCongiguration(new ConfigSwipe());
		mSwipeIndicator = (UltraSwipeIndicator)findViewById(R.id.ultra_indicator);
		mSwipe = new UltraSwipe(getApplicationContext(), getLayoutInflater(), 0, this, this, mSwipeIndicator);
		((LinearLayout)findViewById(R.id.ultra_swipe_container)).addView(mSwipe);
		
		mTextViewSubscription = (TextView) findViewById(R.id.layout_subscription_textview_payment);
		// The price string from Settings is inserted at every "xxx" in the amount template.
		mTextViewSubscription.setText(getString(R.string.STR_SUBSCRIPTION_AMOUNT).replace("xxx", Settings.getSubscriptionPrice()));

		mButtonSignIn = (Button) findViewById(R.id.layout_subscription_button_sign_in);
		mButtonSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tracking event is sent before the screen is replaced.
				trackAction("clicSignIn");
				
				Intent lIntent = new Intent(SubscriptionActivity.this, LoginScreenActivity.class);
				startActivity(lIntent);
				finish();
			}
		});
		
		mButtonSignUp = (Button) findViewById(R.id.layout_subscription_button_sign_up);
		mButtonSignUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				trackAction("clicSignUp");
				
				Intent lIntent = new Intent(SubscriptionActivity.this, SignUpActivity.class);
				startActivity(lIntent);
				finish();
			}
		});
	}

	@Override
	public boolean canWorkInOfflineMode()
	{
		return false;
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled()
	{
		return false;
	}
}
