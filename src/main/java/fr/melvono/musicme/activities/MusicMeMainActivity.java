/*
 * Runs the app's home screen: a header login/logout button, four option tiles (search, my music,
 * radios, music mix) and a row of weekly album slots, all kept in line with the connection state
 * and with the login, authorization and user type held in Settings. onCreate first routes the
 * launch intent, then wires the views, then asks the web service about the device activation.
 * Depending on the status returned, that check can reset user data, show a trial or error dialog,
 * or fetch the subscription, and most outcomes end by re-running manageButtonStates. When online,
 * the weekly albums are fetched once per instance. Their artist text and downloaded cover file
 * names are cached in Settings, so onResume can redraw the slots from that cache. Cover downloads
 * report back through the IDownloadFinishedListener callbacks.
 */
package fr.melvono.musicme.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataSubscription;
import fr.melvono.musicme.data.IOnSubcriptionParsingFinished;
import fr.melvono.musicme.dialogs.DialogCustomError;
import fr.melvono.musicme.dialogs.DialogFreeTest;
import fr.melvono.musicme.dialogs.DialogTrial;
import fr.melvono.musicme.dialogs.DialogTrialExpired;
import fr.melvono.musicme.tools.IOnUserLogout;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.util.ArrayList;

/**
 * Also receives ResourceManager download results for the weekly covers, and reads the weekly slot
 * view ids and counts from IConstants.
 */
public class MusicMeMainActivity extends BaseActivity implements IDownloadFinishedListener, IConstants
{
    public static final String              TAG                                   = "MusicMeMainActivity";
    
    /**
     * The view fields are looked up in initViewElementsAndControls and again in
     * manageButtonStates. The three tile layouts (search, radios, music mix) are only assigned in
     * initViewElementsAndControls, so that method must run before any call to manageButtonStates.
     */
    private RelativeLayout                  mOptionMyMusic;
    private ImageView                       mOptionMyMusicLock;
    private ImageView                       mOptionMyMusicArrow;
    private RelativeLayout                  mOptionSearch;
    private ImageView                       mOptionSearchArrow;
    private ImageView                       mOptionSearchCornerIcon;
    private RelativeLayout                  mOptionRadios;
    
    private ImageView                       mOptionMusicMixInactiveLook;
    private ImageView                       mOptionSearchInactiveLook;
    private ImageView                       mOptionRadiosInactiveLook;
    
    private ImageView                       mOptionRadiosArrow;
    private ImageView                       mOptionRadiosCornerIcon;
    private RelativeLayout                  mOptionMusicMix;
    
    
    private Button                          mButtonLogout;
    private TextView                        mThisWeekTopText;
    private TextView                        mThisWeekOfflineText;
    /**
     * Filled in place by WSManager.getWeeklyAlbums. Slot click listeners later read from it by
     * index, so the order of its entries decides which album each slot plays.
     */
    private ArrayList<DataAlbum>            mWeeklyAlbums                         = new ArrayList<DataAlbum>();
    /**
     * Set before the weekly request starts and never cleared in this class, so each activity
     * instance requests the weekly list at most once, however often manageButtonStates runs.
     */
    private boolean                         mIsWeeklyAlbumInit                    = false;
    
    /**
     * Intent extra key. When its value is LAUNCH_MODE_PLAYER, the player screen opens on top of
     * this one; a missing extra counts as LAUNCH_MODE_NORMAL.
     */
    public static final String              MAIN_SCREEN_LAUNCH_MODE               = "fr.fentefen.android.musicme.mainscreenlaunchmode";
    public static final int                 LAUNCH_MODE_NORMAL                    = 0;
    public static final int                 LAUNCH_MODE_PLAYER                    = 1;
    
    //*****************************************************************************************
    //  Callback functions from Base class
    //*****************************************************************************************
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The order matters: the intent is handled before the layout is set, the views must exist
        // before the activation check, and the activation callbacks call manageButtonStates, which
        // needs those views.
        handleIncomingIntent(getIntent());
        initViewElementsAndControls();
        checkDeviceActivationCodeAndDoProperActions();
        // Constructed only for its own effect; no reference to the instance is kept.
        new AppRateDialog(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Without this, a relaunch of the already running activity would not open the player, and
        // getIntent would keep returning the first intent.
        handleIncomingIntent(intent);
    }
    
    private void handleIncomingIntent(Intent pIntent)
    {
        if (pIntent.getIntExtra(MAIN_SCREEN_LAUNCH_MODE, LAUNCH_MODE_NORMAL) == LAUNCH_MODE_PLAYER)
        {
            Intent lIntent = new Intent(this, PlayerActivity.class);
            startActivity(lIntent);
        }
        // Stores the latest intent so that later getIntent calls see it rather than the intent
        // that created the activity.
        setIntent(pIntent);
    }

    @Override
    public boolean isMenuEnabled()
    {
        return true;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        manageButtonStates();
        // Redraws the covers cached by onDownloadTaskSuccessful, using the slot count stored by
        // the last weekly fetch. Slots with no cached image keep whatever they currently show.
        for(int i = 0; i < Settings.getWeeklyAlbumsCount(); i++)
        {
            if(Settings.getWeeklyImage(i) != null)
            {
                setWeeklyImages(i, Settings.getWeeklyImage(i));
            }
        }
        
       
    }

    @Override
    public void onConnectionStateChanged()
    {
        super.onConnectionStateChanged();
        // Re-applies the online or offline look whenever connectivity changes. Going online for
        // the first time also triggers the weekly fetch.
        manageButtonStates();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    /**
     * Intentionally empty; each finished cover is handled in onDownloadTaskSuccessful instead.
     */
    @Override
    public void onDownloadingFinished()
    {
    }
    
    //*****************************************************************************************
    //  Other functions   
    //*****************************************************************************************  
    
    @Override
    public void initViewElementsAndControls()
    {
        setContentView(R.layout.layout_main_screen);
        
        mOptionMyMusicLock = (ImageView) findViewById(R.id.layout_main_screen_option_my_music_lock);
        mOptionSearchCornerIcon = (ImageView) findViewById(R.id.layout_main_screen_option_search_lock);
        mOptionMyMusicArrow = (ImageView) findViewById(R.id.layout_main_screen_option_my_music_arrow);
        mOptionSearchArrow = (ImageView) findViewById(R.id.layout_main_screen_option_search_arrow);
        mOptionSearchInactiveLook = (ImageView) findViewById(R.id.layout_main_screen_option_search_inactive);
        mOptionRadiosInactiveLook = (ImageView) findViewById(R.id.layout_main_screen_option_radios_inactive);
        mOptionMusicMixInactiveLook = (ImageView) findViewById(R.id.layout_main_screen_option_music_mix_inactive);
        mOptionRadiosArrow = (ImageView) findViewById(R.id.layout_main_screen_option_radios_arrow);
        mOptionRadiosCornerIcon = (ImageView) findViewById(R.id.layout_main_screen_option_radios_corner_icon);
        // The header's left button serves as both login and logout. manageButtonStates sets its
        // label, and this click handler decides the action.
        mButtonLogout = (Button) findViewById(R.id.layout_header_button_left);
        mButtonLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pView)
            {
                // Only a logged-in user of type 1 gets the logout confirmation, which matches the
                // case where manageButtonStates shows the logout label. Every other state opens
                // the login screen.
                if(Settings.isUserLogged() && Settings.getUserType() == 1)
                {
                    final Dialog lDialog = new Dialog(MusicMeMainActivity.this);
                    lDialog.setContentView(R.layout.layout_app_logout_dialog); // set our custom dialog layout
                    lDialog.setTitle(getString(R.string.STR_APP_LOGOUT_DIALOG_TITLE)); //set dialog title                
                    // Looks up the platform title view of the dialog so that a long title can wrap
                    // and be centred.
                    TextView lDialogTitle = (TextView) lDialog.findViewById(android.R.id.title);
                    lDialogTitle.setSingleLine(false);
                    lDialogTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    
                    Button lCancelButton = (Button)lDialog.findViewById(R.id.layout_app_logout_dialog_button_cancel);
                    lCancelButton.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View pView) {
                            lDialog.dismiss();
                            
                        }
                    });
                    Button lAccept = (Button)lDialog.findViewById(R.id.layout_app_logout_dialog_button_ok);
                    lAccept.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Playback stops before logout so that nothing keeps playing for a
                            // user who has left.
                            AudioPlayer.stopPlaying();
                            // The header and tiles refresh only when the logout callback fires.
                            // The local music database below is destroyed right away, without
                            // waiting for that callback.
                            WSManager.userLogout(new IOnUserLogout()
                            {
                                @Override
                                public void onUserLogout()
                                {
                                    configHeaderRightButton();
                                    manageButtonStates();
                                }                               
                            });
                            DBMyMusic.destroyDatabase();
                            lDialog.dismiss();
                        }
                    });
                    
                    lDialog.show();
                }
                else 
                {
                    Intent lIntent = new Intent(MusicMeMainActivity.this,LoginScreenActivity.class);
                    startActivity(lIntent);
                }               
            }
        });
        
        mOptionSearch = (RelativeLayout) findViewById(R.id.layout_main_screen_option_search);
        mOptionSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {  
                // Search needs a login. Logged-out users are sent to the subscription screen with
                // screen id 0, the same value the My Music tile uses. Weekly album slots pass 1
                // instead.
                if(Settings.isUserLogged())
                {                    
                    Intent lIntent = new Intent(MusicMeMainActivity.this,SearchActivity.class);
                    startActivity(lIntent);
                }
                else{
                    final Intent lSubAction = new Intent(MusicMeMainActivity.this.getApplicationContext(), SubscriptionActivity.class);
                    lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 0);
                    startActivity(lSubAction);
                }
            }
        });
        
        mOptionMyMusic = (RelativeLayout) findViewById(R.id.layout_main_screen_option_my_music);
        mOptionMyMusic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(Settings.isUserLogged())
                {
                    Intent lIntent = new Intent(MusicMeMainActivity.this,MyMusicActivity.class);
                    startActivity(lIntent);
                    
                }
                else 
                {
                  
                    final Intent lSubAction = new Intent(MusicMeMainActivity.this.getApplicationContext(), SubscriptionActivity.class);
                    lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 0);
                    startActivity(lSubAction);
                }
            }
        });
        
        // Radios and music mix open without a login check. Offline they are disabled by
        // manageButtonStates, so these clicks do nothing then.
        mOptionRadios = (RelativeLayout) findViewById(R.id.layout_main_screen_option_radios);
        mOptionRadios.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent lIntent = new Intent(MusicMeMainActivity.this,RadiosActivity.class);
                startActivity(lIntent);
            }
        });
        
        mOptionMusicMix = (RelativeLayout) findViewById(R.id.layout_main_screen_option_music_mix);
        mOptionMusicMix.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent lIntent = new Intent(MusicMeMainActivity.this,MusicMixActivity.class);
                startActivity(lIntent);                
            }
        });
        
        mThisWeekTopText = (TextView) findViewById(R.id.layout_main_screen_textview_this_week);
        mThisWeekOfflineText = (TextView) findViewById(R.id.layout_main_screen_album_image_text);
    }
    
    /**
     * Sets every tile's enabled state, arrow, lock, corner icon and inactive overlay, plus the
     * header button label and visibility. The result depends on three inputs: online or not,
     * logged and authorized or not, and user type 1 or another. For example, online with a logged,
     * authorized user of type 2 shows the search and radios corner icons and hides the My Music
     * lock.
     */
    private void manageButtonStates()
    {
        // The views are looked up again on each call. The three tile layouts are not looked up
        // here and come from initViewElementsAndControls.
        mOptionMyMusicLock = (ImageView) findViewById(R.id.layout_main_screen_option_my_music_lock);
        mOptionSearchCornerIcon = (ImageView) findViewById(R.id.layout_main_screen_option_search_lock);
        mOptionMyMusicArrow = (ImageView) findViewById(R.id.layout_main_screen_option_my_music_arrow);
        mOptionSearchArrow = (ImageView) findViewById(R.id.layout_main_screen_option_search_arrow);
        mOptionSearchInactiveLook = (ImageView) findViewById(R.id.layout_main_screen_option_search_inactive);
        mOptionRadiosInactiveLook = (ImageView) findViewById(R.id.layout_main_screen_option_radios_inactive);
        mOptionMusicMixInactiveLook = (ImageView) findViewById(R.id.layout_main_screen_option_music_mix_inactive);
        mOptionRadiosArrow = (ImageView) findViewById(R.id.layout_main_screen_option_radios_arrow);
        mOptionRadiosCornerIcon = (ImageView) findViewById(R.id.layout_main_screen_option_radios_corner_icon);
        mButtonLogout = (Button) findViewById(R.id.layout_header_button_left);
        
        // The logout label requires a logged-in, authorized user of type 1. Any other state gets
        // the login label.
        if (Settings.isUserLogged() && Settings.isApplicationAuthorized())
        {
            if (Settings.getUserType() == 1)
            {
                mButtonLogout.setText(getString(R.string.STR_HEADER_LOGOUT));
            }
            else
            {
                mButtonLogout.setText(getString(R.string.STR_HEADER_LOGIN));
            }
        }
        else
        {
            mButtonLogout.setText(getString(R.string.STR_HEADER_LOGIN));
        }
        
        if (MusicMeApplication.isOnline())
        {      
            setWeeklyAlbumsVisibility(true);
            mOptionMusicMixInactiveLook.setVisibility(View.INVISIBLE);
            mOptionRadiosInactiveLook.setVisibility(View.INVISIBLE);
            mOptionSearchInactiveLook.setVisibility(View.INVISIBLE);
            mOptionRadios.setEnabled(true);
            mOptionMusicMix.setEnabled(true);
            mOptionSearch.setEnabled(true);
            
            // The first call made while online starts the weekly fetch. Later calls skip it,
            // because the flag stays set.
            if (!mIsWeeklyAlbumInit)
            {
                initWeeklyAlbums();
            }
            
            if (Settings.isUserLogged() && Settings.isApplicationAuthorized())
            {
                
                if (Settings.getUserType() == 1)
                {
                    mOptionMyMusicLock.setVisibility(View.INVISIBLE);
                    mOptionSearch.setEnabled(true);
                    mButtonLogout.setVisibility(View.VISIBLE);
                    mOptionMyMusicArrow.setVisibility(View.VISIBLE);
                    mOptionSearchArrow.setVisibility(View.VISIBLE);
                    mOptionRadiosArrow.setVisibility(View.VISIBLE);
                    mOptionRadiosCornerIcon.setVisibility(View.INVISIBLE);
                    mOptionSearchCornerIcon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mOptionMyMusicLock.setVisibility(View.INVISIBLE);
                    mOptionSearchCornerIcon.setVisibility(View.VISIBLE);
                    mOptionMyMusicArrow.setVisibility(View.VISIBLE);
                    mOptionSearchArrow.setVisibility(View.VISIBLE);
                    mOptionSearch.setEnabled(true);
                    mButtonLogout.setVisibility(View.VISIBLE);
                    mOptionRadiosArrow.setVisibility(View.VISIBLE);
                    mOptionRadiosCornerIcon.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // A logged-out or unauthorized user online sees My Music and search locked with
                // their arrows hidden. The radios arrow is set to GONE, so it takes no layout
                // space.
                mOptionMyMusicLock.setVisibility(View.VISIBLE);
                mOptionSearchCornerIcon.setVisibility(View.VISIBLE);
                mOptionMyMusicArrow.setVisibility(View.INVISIBLE);
                mOptionSearchArrow.setVisibility(View.INVISIBLE);
                mButtonLogout.setVisibility(View.VISIBLE);
                mOptionRadiosArrow.setVisibility(View.GONE);
                mOptionRadiosCornerIcon.setVisibility(View.VISIBLE);
            }               
        }
        else
        {
            // Offline, the three online-only tiles are disabled and covered by their inactive
            // overlays. Only My Music stays usable.
            mOptionMusicMixInactiveLook.setVisibility(View.VISIBLE);
            mOptionRadiosInactiveLook.setVisibility(View.VISIBLE);
            mOptionSearchInactiveLook.setVisibility(View.VISIBLE);
            mOptionMusicMix.setEnabled(false);
            mOptionRadios.setEnabled(false);
            mOptionSearch.setEnabled(false);
            
            if (Settings.isUserLogged() && Settings.isApplicationAuthorized())
            {
                setWeeklyAlbumsVisibility(false);                
                mOptionMyMusicLock.setVisibility(View.INVISIBLE);
                mOptionSearchCornerIcon.setVisibility(View.INVISIBLE);
                mOptionMyMusicArrow.setVisibility(View.VISIBLE);
                mOptionSearchArrow.setVisibility(View.VISIBLE);      
                // Offline but logged and authorized, the header button is hidden, so the user
                // cannot log in or out without a connection.
                mButtonLogout.setVisibility(View.INVISIBLE);
            }
            else
            {
                setWeeklyAlbumsVisibility(false);
                mThisWeekOfflineText.setVisibility(View.INVISIBLE);
                // Offline with no valid login, the weekly area is hidden, the offline text too,
                // and the termination dialog is shown.
                new AppTerminationDialog(this);
            }
            
        }
    }
    
    /**
     * Showing the area makes visible only as many slots as the last fetch stored, while hiding it
     * covers all WEEKLY_ALBUMS_COUNT slots. This way unused slots stay hidden in both cases.
     */
    private void setWeeklyAlbumsVisibility(boolean pIsVisible)
    {
        if(pIsVisible)
        {
            mThisWeekTopText.setText(getString(R.string.STR_MAINSCREEN_LISTEN_THIS_WEEK));
            
            // Relies on the stored count being at most WEEKLY_ALBUMS_COUNT, because
            // WEEKLY_ALBUMS_LAYOUTS is indexed by slot.
            for(int i = 0; i < Settings.getWeeklyAlbumsCount(); i++)
            {
                ((RelativeLayout)findViewById(WEEKLY_ALBUMS_LAYOUTS[i][WEEKLY_ALBUMS_CONTAINER])).setVisibility(View.VISIBLE);
            }
            mThisWeekOfflineText.setVisibility(View.GONE);
        }
        else
        {
            for(int i = 0; i < WEEKLY_ALBUMS_COUNT; i++)
            {
                ((RelativeLayout)findViewById(WEEKLY_ALBUMS_LAYOUTS[i][WEEKLY_ALBUMS_CONTAINER])).setVisibility(View.GONE);
            }
            mThisWeekTopText.setText(getString(R.string.STR_MAINSCREEN_LISTEN_HORS_CONNEXION));
            mThisWeekOfflineText.setVisibility(View.VISIBLE);
        }  
    }
    
    /**
     * Starts the web request. When the list arrives, each filled slot is bound to its album, its
     * artist text is stored, and its cover download is queued. Unfilled slots are then hidden.
     */
    private void initWeeklyAlbums()
    {
        // Set before the request, so a second manageButtonStates call made while the request is
        // pending does not send another one.
        mIsWeeklyAlbumInit = true;
        WSManager.getWeeklyAlbums(mWeeklyAlbums, new IRefreshable()
        {
            @Override
            public void refreshViewAndData()
            {
                // The slot updates go through MusicMeApplication.post instead of running directly
                // inside the web service callback.
                MusicMeApplication.post(new Runnable()
                {
                    @Override
                    public void run()
                    {   
                        // The count is stored first so that onResume and setWeeklyAlbumsVisibility
                        // only touch slots that hold an album.
                        Settings.setWeeklyAlbumsCount(mWeeklyAlbums.size());
                        
                        for (int i = 0 ; i < mWeeklyAlbums.size(); i++)
                        {
                            RelativeLayout lSlotLayout = (RelativeLayout) findViewById(WEEKLY_ALBUMS_LAYOUTS[i][WEEKLY_ALBUMS_CONTAINER]);
                            // The slot index is kept as the view tag, which lets each click
                            // listener find its album in mWeeklyAlbums.
                            lSlotLayout.setTag(i);
                            lSlotLayout.setOnClickListener(new View.OnClickListener() 
                            {
                                
                                @Override
                                public void onClick(final View pView) 
                                {
                                    if(Settings.isUserLogged())
                                    {
                                        // A logged-in user starts playback of the tapped album.
                                        // Anyone else goes to the subscription screen with screen
                                        // id 1.
                                        new AudioLauncher(MusicMeMainActivity.this, mWeeklyAlbums.get((Integer)pView.getTag()), null , false); 
                                    }
                                    else
                                    {                                        
                                        final Intent lSubAction = new Intent(MusicMeMainActivity.this.getApplicationContext(), SubscriptionActivity.class);
                                        lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 1);
                                        startActivity(lSubAction);
                                    }
                                }
                            });
                            ((TextView) findViewById(WEEKLY_ALBUMS_LAYOUTS[i][WEEKLY_ALBUMS_TEXT]))
                                    .setText(mWeeklyAlbums.get(i).getMergedArtistNames());
                            Settings.setWeeklyText(mWeeklyAlbums.get(i).getMergedArtistNames(), i);
                            // The resource name ends with an underscore and the slot index. For
                            // slot 2 the name ends in "_2", and onDownloadTaskSuccessful reads
                            // that last character back as the index. The task is queued at the
                            // current maximum priority, with this activity as the listener.
                            ResourceManager.addTask(new ResourceDescriptor(mWeeklyAlbums.get(i).mCoverUrl, "weekly_album_" + mWeeklyAlbums.get(i).mBarcode+"_"+i), ResourceManager.getCurrentMaxPriority(), MusicMeMainActivity.this);
                  
                        }
                        // Example: with 3 albums, the slots from index 3 up to WEEKLY_ALBUMS_COUNT
                        // - 1 are hidden.
                        if (mWeeklyAlbums.size() < WEEKLY_ALBUMS_COUNT)
                        {
                            for (int i = mWeeklyAlbums.size(); i < WEEKLY_ALBUMS_COUNT; i++)
                            {
                                ((RelativeLayout) findViewById(WEEKLY_ALBUMS_LAYOUTS[i][WEEKLY_ALBUMS_CONTAINER])).setVisibility(View.GONE);
                            }
                        }
                        
                    }
                });
            }

            @Override
            public void refreshView()
            {
            }
        });
    }

    /**
     * Draws the cached cover file pName into slot pIndex, scaled with the COVER_SIZE_LIST
     * dimension resource for both sides, and restores the artist text stored for that slot.
     */
    private void setWeeklyImages(int pIndex, String pName)
    {
        ((ImageView) findViewById(WEEKLY_ALBUMS_LAYOUTS[pIndex][WEEKLY_ALBUMS_IMAGE]))
        .setImageDrawable(new BitmapDrawable(ResourceManager
                .getScaledBitmap(pName, R.dimen.COVER_SIZE_LIST, R.dimen.COVER_SIZE_LIST)));
        ((TextView) findViewById(WEEKLY_ALBUMS_LAYOUTS[pIndex][WEEKLY_ALBUMS_TEXT])).setText(Settings.getWeeklyText(pIndex));
        
    }
    
    @Override
    public void onDownloadTaskSuccessful(DownloadTask pTask)
    {
        // The album index is the last character of the file name
        String lIndex = pTask.getFileName().substring((pTask.getFileName().length()-1), pTask.getFileName().length());
        // Caches the file name under its slot, so onResume can redraw the cover later without
        // downloading it again.
        Settings.setWeeklyImage(pTask.getFileName(), Integer.valueOf(lIndex));
        setWeeklyImages(Integer.valueOf(lIndex), pTask.getFileName());        
    }

    /**
     * A failed cover download leaves its slot as it is, and nothing is retried here.
     */
    @Override
    public void onDownloadTaskFailed(DownloadTask pTask)
    {
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The current music database is cleaned and saved when the home screen is destroyed.
        DBMyMusic.cleanupAndSaveCurrentDatabase();
    }

    @Override
    public boolean isHeaderPlayerButtonEnabled()
    {
        // The header player button is enabled only when the audio player has a current track.
        return AudioPlayer.getCurrentTrack() != null;
    }

    @Override
    public boolean isDownloadCancelled(DownloadTask pTask)
    {        
        // This activity never cancels its cover downloads.
        return false;
    }
    
    @Override
    public boolean canWorkInOfflineMode()
    {
        // Returns true, since the offline branch of manageButtonStates gives this screen a working
        // offline look.
        return true;
    }
    
    //CHECK FOR PAYPLAN
    private void checkDeviceActivationCodeAndDoProperActions()
    {
        // Online, the device activation is checked whenever the user is not logged in, and checked
        // again when the user is logged in. Offline, only an unauthorized login is cleared.
        if(MusicMeApplication.isOnline())
        {
        if(!Settings.isUserLogged())
        {
            WSManager.checkDeviceActivation(getApplicationContext(), new IOnSubcriptionParsingFinished()
            {                      
                @Override
                public void onParsingFinished(DataSubscription pResult)
                {
                    // The status must be a numeric string, because Integer.valueOf throws on
                    // anything else. A null status does nothing.
                    if(pResult.mStatus != null)
                    {
                        switch(Integer.valueOf(pResult.mStatus))
                        {
                        case -1:
                            // Status -1 shows the server's message only if it is non-empty, then
                            // always clears the user data and refreshes the tiles.
                            if(pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
                            {
                                new DialogCustomError(MusicMeMainActivity.this, pResult.mErrorMsg);
                            }
                            //CLEAN ALL USER DATA ****************************************
                            Settings.resetUserData();
                            //************************************************************
                            manageButtonStates();
                            break;
                        // Status 3 clears the user data and refreshes the tiles before the trial
                        // dialog is shown.
                        case 3:

                            //CLEAN ALL USER DATA ****************************************
                            Settings.resetUserData();
                            //************************************************************
                            manageButtonStates();
                            new DialogTrial(MusicMeMainActivity.this);
                            break;
                        // Status 1 refreshes the tiles only after the free test dialog is
                        // dismissed, so any change made while the dialog is open becomes visible
                        // at that point.
                        case 1:
                            
                            new DialogFreeTest(MusicMeMainActivity.this, new DialogInterface.OnDismissListener()
                            {                              
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    manageButtonStates();                                       
                                }
                            });
                            break;
                        default:
                            break;
                        }
                    }                                           
            }});
        }
        
        if(Settings.isUserLogged())
        {
            // The statuses here are handled differently from the logged-out check above: 0 leads
            // to a subscription lookup, -1 clears the user data, and 2 is checked against the
            // authorization.
            WSManager.checkDeviceActivation(getApplicationContext(), new IOnSubcriptionParsingFinished()
            {                      
                @Override
                public void onParsingFinished(DataSubscription pResult)
                {
                    if(pResult.mStatus != null)
                    {
                        switch(Integer.valueOf(pResult.mStatus))
                        {
                        case 0:
                            // Stores the expiration timestamp and user type from the response,
                            // skipping each one when it is null, then refreshes the tiles so a
                            // changed user type shows up.
                            WSManager.checkUserSubscription(Settings.getUserId(), new IOnSubcriptionParsingFinished(){
                                
                                @Override
                                public void onParsingFinished(DataSubscription pResult) {
                                    if(pResult.mExpirationDate != null)
                                    {
                                        Settings.setSubscriptionTimestamp(Long.valueOf(pResult.mExpirationDate));
                                    }
                                    if(pResult.mUserType != null)
                                    {
                                        Settings.setUserType(Integer.valueOf(pResult.mUserType));
                                    }
                                    manageButtonStates();
                                }
                                
                            });
                            break;
                        case -1:
                            if(pResult.mErrorMsg != null && pResult.mErrorMsg.length() > 0)
                            {
                                new DialogCustomError(MusicMeMainActivity.this, pResult.mErrorMsg);
                            }
                            //CLEAN ALL USER DATA ****************************************
                            Settings.resetUserData();
                            //************************************************************
                            manageButtonStates();
                            break;
                        case 2:
                          
                            // Status 2 shows the expired dialog only when Settings no longer
                            // reports the app as authorized. The tiles refresh once that dialog is
                            // dismissed.
                            if(!Settings.isApplicationAuthorized())
                            {
                                new DialogTrialExpired(MusicMeMainActivity.this, new DialogInterface.OnDismissListener() {
                                    
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {                                   
                                            manageButtonStates();                                        
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                        }
                    }                                        
                }});
           
        }
        }
        else 
        {
            // Offline, a login that is no longer authorized is cleared and the tiles are
            // refreshed. A still-authorized login is kept.
            if(Settings.isUserLogged() && !Settings.isApplicationAuthorized())
            {
                Settings.resetUserData();
                manageButtonStates();
            }
        }
    }
   
}
