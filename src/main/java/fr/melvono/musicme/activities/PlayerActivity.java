/*
 * Runs the full-screen player screen, kept in step with AudioPlayer through the IAudioListener
 * callbacks registered in onCreate. The screen has two parts: a view with the cover, progress bar
 * and transport buttons, and a list of the player's current tracks. A single UltraList serves
 * every list on the screen. It moves between the track-list container and the add-to-playlist
 * panel, and getNewData builds its rows from whichever artist, playlist or track content the flags
 * select. Flags such as mIsSelectedPressed, mModifyIndex and mIsPlaylistActionFromList are shared
 * by the click handlers, the cell builders and the panel open and close helpers, so a change to
 * one handler's resets changes what the next list refresh draws. Favorite and download toggles
 * write local DBMyMusic state and call WSManager, then repaint the icons on both the player view
 * and the list view.
 */
package fr.melvono.musicme.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.audio.IAudioListener;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataArtist;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.customcomponents.CellElement;
import fr.fentefen.android.tools.customcomponents.IOnGestureFlingListener;
import fr.fentefen.android.tools.customcomponents.ITouchListListener;
import fr.fentefen.android.tools.customcomponents.IUltraListCellImageButtonClick;
import fr.fentefen.android.tools.customcomponents.IUltraListDataProvider;
import fr.fentefen.android.tools.customcomponents.IUltraListOnClickListener;
import fr.fentefen.android.tools.customcomponents.UltraGestureDetector;
import fr.fentefen.android.tools.customcomponents.UltraList;
import fr.fentefen.android.tools.customcomponents.UltraListCell;
import fr.fentefen.android.tools.customcomponents.UltraListTouch;
import fr.fentefen.android.tools.debug.Log;
import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The AudioPlayer callbacks all write to views, so onCreate registers this activity as a listener
 * only after initViewElementsAndControls has bound them. Downloads of covers and tracks report
 * back through the IDownloadFinishedListener methods. The list interfaces route row taps,
 * image-button taps and drag-and-drop from the shared UltraList back into this class.
 */
public class PlayerActivity extends BaseActivity implements IAudioListener, IDownloadFinishedListener, IUltraListDataProvider, IUltraListOnClickListener, ITouchListListener, IUltraListCellImageButtonClick
{
    public static final String TAG = "PlayerActivity";
    
    /**
     * Intent extra key read by getIntentPassedData. Its int value picks STATE_PLAYER or STATE_LIST
     * as the starting header state on phones.
     */
    public static final String BUNDLE_PACKAGE_STATE = "fentefen.fr.ArtistDetailsActivity.State";

    /**
     * Values stored in mInitState. STATE_PLAYER is 0, which is also what Bundle.getInt returns for
     * a missing key, so an intent without the extra starts in the player state.
     */
    public static final int STATE_PLAYER = 0;
    public static final int STATE_LIST = 1;
    
    /**
     * Set by openPlaylistAddView when the picker panel opens from a list row's control cell. The
     * exit button, the new-playlist submit and the artist and playlist row clicks test these flags
     * to return to the list view instead of leaving the player view showing.
     */
    boolean mIsPlaylistActionFromList = false;
    boolean mIsArtistActionFromList = false;
    /**
     * True while one track row is expanded with a control cell under it. mModifyIndex then holds
     * that row's track index, and every row after the control cell sits one list position above
     * its track index.
     */
    boolean mIsSelectedPressed = false;
    /**
     * Playlist edit mode, entered with the modify button. Rows switch to the MODIFY cell types,
     * which have a delete button and drag handles, and the server copy is updated only when the
     * modify OK button ends the mode.
     */
    boolean mIsModifyPressed = false;
    /**
     * These flags select what getNewData returns. With mIsArtistAction set it returns the current
     * track's artists. With mIsPlaylistAction set it returns the favorite playlists. With neither
     * set it returns track rows. The artist flag is tested first, so it wins when both are set.
     */
    boolean mIsPlaylistAction = false;
    boolean mIsArtistAction = false;
    /**
     * Set in initViewElementsAndControls when the layout has a header toggle declared GONE. Tablet
     * layouts bind the extra artist-name and next-song text views and never switch between the
     * player and list views.
     */
    boolean mIsTabletView = false;
    RelativeLayout mPlayerView;
    LinearLayout mPlaylistView;
    TextView mTitle;
    TextView mSubtitle;
    private LinearLayout mUltraListView;
    
    /**
     * A single widget is reused for the track rows, the artist picker and the playlist picker. A
     * view can have only one parent, so every move of this list first empties both containers with
     * removeAllViews.
     */
    private UltraList mUltraList;

    // "List view"
    private LinearLayout mListContainer;
    LinearLayout mPlaylistViewList;

    // "Player view"
    ImageView mCurrentTrackImage;
    ImageView mCurrentTrackImageSwap;
    TextView mCurrentTrackTime;
    TextView mCurrentTrackTimeLeft;
    ProgressBar mCurrentTrackProgress;
    View.OnTouchListener mGestureListener;
    ProgressBar mSpinner;

    // Buttons controls
    LinearLayout mListControlsContainer;
    LinearLayout mControlContainer;
    TextView mControlArtistText;
    ImageButton mControlArtist;
    ImageButton mControlDownload;
    TextView mControlDownloadText;
    TextView mControlPlaylistText;
    TextView mControlFavoriteText;
    ImageButton mControlPlaylist;
    Button mPlaylistViewButtonNew;
    Button mPlaylistViewButtonExit;
    ImageButton mControlFavorite;

    // Playback controls
    Button mPlayerNext;
    Button mPlayerPrevious;
    Button mPlayerPlayPause;
    Button mHeaderRightButton;
    Button mHeaderRightButtonInfo;
    
    // Modify list view UI elements
    ImageButton mListViewButtonFavorite;
    TextView mListViewButtonFavoriteText;
    RelativeLayout mListViewButtonFavoriteContainer;
    
    ImageButton mListViewButtonDownload;
    TextView mListViewButtonDownloadText;
    RelativeLayout mListViewButtonDownloadContainer;
    
    ImageButton mListViewButtonModify;
    TextView mListViewButtonModifyText;
    RelativeLayout mListViewButtonModifyContainer;
    
    ImageButton mListViewButtonModifyOk;
    RelativeLayout mListViewButtonModifyOkContainer;
    
    ImageButton mListViewButtonArtist;
    TextView mListViewButtonArtistText;
    RelativeLayout mListViewButtonArtistContainer;
    
    
    TextView mListViewTextAlbum;
    TextView mListViewTextTracksInfo;
    private ImageView mListViewImage;
    TextView mListViewTextTabletArtistName;
    TextView mListViewTextTabletNextSong;


    LinearLayout mPlayerNavigationContainer;

    /**
     * Track chosen through a control cell's playlist button. When this is null, a playlist pick or
     * a new playlist uses the current track instead. closePlaylistAddView and a playlist-row click
     * set it back to null.
     */
    DataTrack mTrackAddedToPlaylistFromSelection;

    // member variables
    int mModifyIndex = 0;
    /**
     * Starting view on phones, either STATE_PLAYER or STATE_LIST. The header toggles rewrite it,
     * so manageHeaderButtons in onResume restores the header for the view last chosen.
     */
    int mInitState;

    /**
     * The intent is read before the views are built because initViewElementsAndControls uses
     * mInitState to pick the header buttons. The audio listener is added only once the views
     * exist, because its callbacks write to them straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getIntentPassedData();
        initViewElementsAndControls();
        
        AudioPlayer.addListener(this);

        setVisibilityOfControls();
    }

    /**
     * Called on connectivity changes and again from onResume. It recomputes which button groups
     * are visible.
     */
    @Override
    public void onConnectionStateChanged()
    { 
        setVisibilityOfControls();
    }

    /**
     * Visibility rules. With a network and a logged-in user, both button groups show, except that
     * radio and music-mix modes hide the list-view group. Otherwise both groups are hidden, except
     * that radio mode keeps the player-view group, and the screen closes when nothing is loaded.
     */
    private void setVisibilityOfControls()
    { 
        if(MusicMeApplication.isOnline() && Settings.isUserLogged())
        {
            mControlContainer.setVisibility(View.VISIBLE);
            mListControlsContainer.setVisibility(View.VISIBLE);

            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_RADIO || AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_MUSICMIX)
            {
                mControlContainer.setVisibility(View.VISIBLE);
                mListControlsContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            // finish() only schedules the close, so the toast and visibility changes below still
            // run during this call.
            if(AudioPlayer.getCurrentTrack() == null)
            {
                finish();
            }

            // Warns only when the device has no network while the user's chosen connection mode is
            // online. A user who chose offline mode sees no toast.
            if(!MusicMeApplication.isOnline() && Settings.getUserConnectionModeIsOnline())
            {
                Toast lToast = Toast.makeText(getApplicationContext(), R.string.STR_CONNECTION_ERROR, Toast.LENGTH_LONG);
                lToast.show();
            }
            
            mControlContainer.setVisibility(View.GONE);
            mListControlsContainer.setVisibility(View.GONE);
            
            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_RADIO)
            {
                mControlContainer.setVisibility(View.VISIBLE);
                mListControlsContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause()
    { 
        super.onPause();
        
        // Saves the local music database each time the screen leaves the foreground, so favorite
        // and download states changed here persist.
        DBMyMusic.cleanupAndSaveCurrentDatabase();
    }
    
    /**
     * Picks the list class for a player mode. Playlist mode needs UltraListTouch, built with this
     * activity as the drag listener and R.id.cell_touch as the handle, so that onDropped can
     * reorder tracks. Other modes use a plain UltraList. A new list is built only when the current
     * one does not pass the instanceof test, so refreshes keep the same instance.
     */
    private void initUltraListForMode(int pPlayerMode)
    {
        if(pPlayerMode == AudioPlayer.PLAYER_MODE_PLAYLIST)
        { 
            if(mUltraList == null || !(mUltraList instanceof UltraListTouch) )
            {
                mUltraList = new UltraListTouch(this, getLayoutInflater(), 0, this, this, true, false, this, R.id.cell_touch, 0, null, null);
                mUltraList.setVerticalFadingEdgeEnabled(false);
                mUltraList.setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_PLAYER_DIVIDER)) );
                mUltraList.setDividerHeight(1);
                mUltraList.initialize();
            }
        }
        else
        { 
            if(mUltraList == null || !(mUltraList instanceof UltraList) )
            {
                mUltraList = new UltraList(this, getLayoutInflater(), 0, this, this, true, false, null, null);
                mUltraList.setVerticalFadingEdgeEnabled(false);
                mUltraList.setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_PLAYER_DIVIDER)) );
                mUltraList.setDividerHeight(1);
                mUltraList.initialize();
            }
        }
    }

    /**
     * Builds the whole screen once. It inflates the layout, binds the views, attaches the click,
     * touch and gesture handlers, and tells tablet layouts from phone layouts. The shared list is
     * created here but is placed into a container only later, by
     * initViewElementsAndControlsVisibility or the panel helpers.
     */
    @Override
    public void initViewElementsAndControls()
    {
        setContentView(R.layout.layout_player);
        mPlayerView = (RelativeLayout)findViewById(R.id.layout_player_player_container);

        mTitle = (TextView)findViewById(R.id.layout_header_title);
        mSubtitle = (TextView)findViewById(R.id.layout_header_subtitle);
        mSubtitle.setVisibility(View.VISIBLE);
        
        mListContainer = (LinearLayout)findViewById(R.id.layout_player_list_view_album_info_list);
        mUltraListView = (LinearLayout)findViewById(R.id.layout_player_list_view_container);
        
        // Creates the list for the mode current at startup. onModeChanged runs the same check
        // again whenever the player changes mode.
        initUltraListForMode(AudioPlayer.getCurrentMode());
      
        mPlaylistViewList = (LinearLayout)findViewById(R.id.layout_player_playlist_add_view_button_list);
        
        mPlaylistView = (LinearLayout)findViewById(R.id.layout_player_playlist_add_view);

        mListControlsContainer             = (LinearLayout)findViewById(R.id.layout_player_list_view_album_info_control_container);
        mListViewImage                     = (ImageView)findViewById(R.id.layout_player_list_view_album_info_image);
        mListViewTextAlbum                 = (TextView)findViewById(R.id.layout_player_list_view_album_info_artist);
        mListViewTextTracksInfo            = (TextView)findViewById(R.id.layout_player_list_view_album_info_title);
        
        //-------- Single buttons for list controls
        mListViewButtonArtistContainer     = (RelativeLayout)findViewById(R.id.layout_player_list_view_album_info_control_button_artist_container);
        mListViewButtonArtist              = (ImageButton)findViewById(R.id.layout_player_list_view_album_info_control_button_artist);
        mListViewButtonArtistText          = (TextView)findViewById(R.id.layout_player_list_view_album_info_control_button_artist_text);
        
        mListViewButtonDownloadContainer   = (RelativeLayout)findViewById(R.id.layout_player_list_view_album_info_control_button_download_container);
        mListViewButtonDownload            = (ImageButton)findViewById(R.id.layout_player_list_view_album_info_control_button_download);
        mListViewButtonDownloadText        = (TextView)findViewById(R.id.layout_player_list_view_album_info_control_button_download_text);
        
        mListViewButtonFavoriteContainer   = (RelativeLayout)findViewById(R.id.layout_player_list_view_album_info_control_button_favorite_container);
        mListViewButtonFavorite            = (ImageButton)findViewById(R.id.layout_player_list_view_album_info_control_button_favorite);
        mListViewButtonFavoriteText        = (TextView)findViewById(R.id.layout_player_list_view_album_info_control_button_favorite_text);
        
        mListViewButtonModifyContainer     = (RelativeLayout)findViewById(R.id.layout_player_list_view_album_info_control_button_modify_container);
        mListViewButtonModify              = (ImageButton)findViewById(R.id.layout_player_list_view_album_info_control_button_modify);
        mListViewButtonModifyText          = (TextView)findViewById(R.id.layout_player_list_view_album_info_control_button_modify_text);
        
        mListViewButtonModifyOkContainer   = (RelativeLayout)findViewById(R.id.layout_player_list_view_album_info_control_button_modify_ok_container);
        mListViewButtonModifyOk            = (ImageButton)findViewById(R.id.layout_player_list_view_album_info_control_button_modify_ok);

        mPlayerNavigationContainer = (LinearLayout)findViewById(R.id.layout_player_control_container);

        mHeaderRightButton = (Button)findViewById(R.id.layout_header_button_right);
        
        mHeaderRightButtonInfo = (Button)findViewById(R.id.layout_header_button_right_info);
        // Shows the track list. Any open picker panel is closed first, so the list is back in its
        // normal container with track rows. Then the header swaps to the hide-list button.
        mHeaderRightButtonInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closePlaylistAddView();
                
                mHeaderRightButton.setVisibility(View.VISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                // Under Playlist
                mPlayerView.setVisibility(View.INVISIBLE);
                mUltraListView.setVisibility(View.VISIBLE);

                // Remembered so that a later onResume restores the header for the list view rather
                // than the player view.
                mInitState = STATE_LIST;

                trackAction("clicViewPlaylist");
            }
        });

        // Opposite toggle. It hides the picker panel and the list, shows the player view and
        // records STATE_PLAYER for onResume.
        mHeaderRightButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mPlaylistView.setVisibility(View.INVISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.VISIBLE);
                mHeaderRightButton.setVisibility(View.INVISIBLE);

                // Under Playlist
                mUltraListView.setVisibility(View.INVISIBLE);

                mPlayerView.setVisibility(View.VISIBLE);

                mInitState = STATE_PLAYER;

                trackAction("clicHidePlaylist");
            }
        });

        mPlaylistViewButtonNew = (Button)findViewById(R.id.layout_player_playlist_add_view_button_new);

        //Artist and download, add to playlist and add to favorites
        mControlContainer = (LinearLayout)findViewById(R.id.layout_player_button_containter);
        
        mControlArtistText = (TextView)findViewById(R.id.layout_player_button_artist_text);
        mControlArtist = (ImageButton)findViewById(R.id.layout_player_button_artist);
        // Only users with an id may browse artists; others go to SubscriptionActivity with screen
        // id extra 1. A track with a single artist opens that artist's details directly. A track
        // with several artists opens the picker panel listing them.
        mControlArtist.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            { 
                if( Settings.getUserId() != null )
                {
                    trackAction("clicArtist");
                    
                    //if there is only one artist, navigate to the details
                    if(AudioPlayer.getCurrentTrack().isSingleArtist())
                    {
                        Intent lIntentArtistDetails = new Intent(PlayerActivity.this, ArtistDetailsActivity.class);
                        
                        lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, AudioPlayer.getCurrentTrack().getArtists().get(0).mId);
                        lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, AudioPlayer.getCurrentTrack().getArtists().get(0).mName);
                        
                        startActivity(lIntentArtistDetails);
                        
                        // If the panel was opened from a list row, the list view is restored after
                        // the details screen starts, so the user returns to the list. Otherwise
                        // the panel just closes and the player view stays.
                        if(mIsPlaylistActionFromList || mIsArtistActionFromList )
                        {
                            setPlaylistControls(false);
                            setArtististControls(false);
                            
                            mIsSelectedPressed = false;
                            mIsPlaylistActionFromList = false;
                            mIsArtistActionFromList = false;
                            
                            closePlaylistAddView();

                            mHeaderRightButton.setVisibility(View.VISIBLE);
                            mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                            // Under Playlist
                            mPlayerView.setVisibility(View.INVISIBLE);
                            mUltraListView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            closePlaylistAddView();
                        }
                    }
                    else
                    {
                        // Several artists. mIsArtistAction makes getNewData return one cell per
                        // artist. The refresh runs before the list is moved, so the panel opens
                        // with artists rather than tracks.
                        setPlaylistControls(false);
                        setArtististControls(true);

                        mIsPlaylistAction = false;
                        mIsArtistAction = true;
                        // The new-playlist button is hidden because this panel lists artists, not
                        // playlists.
                        mPlaylistViewButtonNew.setVisibility(View.GONE);

                        mUltraList.refreshViewAndData();

                        // Both containers are emptied before the list is added to the panel, since
                        // the list may still be attached to either one.
                        mListContainer.removeAllViews();
                        mPlaylistViewList.removeAllViews();

                        mPlaylistView.setVisibility(View.VISIBLE);

                        // The transport buttons are hidden while the panel is open, and
                        // closePlaylistAddView shows them again.
                        mPlayerNavigationContainer.setVisibility(View.GONE);
                        mPlaylistViewList.addView(mUltraList);
                    }
                }
                else
                {
                    trackAction("clicArtistToSubscription");
                    
                    Intent lSubAction = new Intent(getApplicationContext(), SubscriptionActivity.class);
                    lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 1);
                    startActivity(lSubAction);
                }
            }
        });
        
        mControlDownload = (ImageButton)findViewById(R.id.layout_player_button_download);
        // Toggles the current track's download. Users without an id go to SubscriptionActivity
        // with screen id extra 2. Logged-in users proceed only when getConnectionType() returns 2;
        // any other value shows the not-wifi toast and changes nothing.
        mControlDownload.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            {
                if( Settings.getUserId() != null )
                {
                    trackAction("clicDownload");
                    
                    if(ResourceManager.getConnectionType() == 2)
                    {
                        // Any state other than STATE_ONLINE_ONLY means downloading or downloaded,
                        // so this press undoes it by writing online-only. In single-track mode the
                        // list-view download button mirrors the player-view one.
                        if(mDatabase.getTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode) != DBMyMusic.STATE_ONLINE_ONLY)
                        {
                            setDownloadControls(false);
                            
                            mDatabase.setTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
                            
                            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                            {
                                setDownloadListControls(false);   
                            }
                        }
                        else
                        {
                            setDownloadControls(true);
                            
                            // The track is added to favorites before its download starts. This
                            // activity is passed as the download listener, so
                            // onDownloadTaskSuccessful marks the track offline when the file
                            // arrives.
                            addTrackToFavoritesBeforeDownloading(AudioPlayer.getCurrentTrack());
                            startDownloadingTrack(AudioPlayer.getCurrentTrack(), PlayerActivity.this, AudioPlayer.getCurrentTrack());
                            setFavoriteControls(true);
                            
                            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                            {
                                setDownloadListControls(true);
                                setFavoriteListControls(true);
                            }
                        }

                        // Runs after either branch, once the new download state has been written
                        // for the current track.
                        mDatabase.refreshTrackStates();
                    }
                    else
                    {
                        Toast lToast = Toast.makeText(getApplicationContext(), R.string.STR_CONNECTION_NOT_WIFI, Toast.LENGTH_LONG);
                        lToast.show();
                    }
                }
                else
                {
                    trackAction("clicDownloadToSubscription");
                    
                    Intent lSubAction = new Intent(getApplicationContext(), SubscriptionActivity.class);
                    lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 2);
                    startActivity(lSubAction);
                }
            }
        });
        
        mControlDownloadText = (TextView)findViewById(R.id.layout_player_button_download_text);

        mControlPlaylist = (ImageButton)findViewById(R.id.layout_player_button_playlist);
        mControlPlaylistText = (TextView)findViewById(R.id.layout_player_button_playlist_text);
        // Opens the playlist picker. mIsPlaylistAction makes getNewData list the user's favorite
        // playlists, and the new-playlist button is shown. Because the panel is not marked as
        // opened from a row here, exiting it leaves the player view in place.
        mControlPlaylist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if( Settings.getUserId() != null )
                {
                    trackAction("clicAddToPlaylist");
                    
                    mPlaylistViewButtonNew.setVisibility(View.VISIBLE);
                    setPlaylistControls(true);
                    setArtististControls(false);

                    mIsPlaylistAction = true;
                    mIsArtistAction = false;

                    mUltraList.refreshViewAndData();

                    mListContainer.removeAllViews();
                    mPlaylistViewList.removeAllViews();

                    mPlaylistView.setVisibility(View.VISIBLE);
                    mPlayerNavigationContainer.setVisibility(View.GONE);

                    mPlaylistViewList.addView(mUltraList);
                }
                else
                {
                    trackAction("clicAddToPlaylistToSubscription");
                    
                    Intent lSubAction = new Intent(getApplicationContext(), SubscriptionActivity.class);
                    lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 3);
                    startActivity(lSubAction);
                }
            }
        });
        
        mPlaylistViewButtonExit = (Button)findViewById(R.id.layout_player_playlist_add_view_button_cancel);
        // Closes the picker. If it was opened from a list row, the row's expansion is dropped and
        // the list view is shown again. Otherwise closePlaylistAddView alone runs and the player
        // view stays.
        mPlaylistViewButtonExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                trackAction("clicClosePlaylistAddView");
                
                if(mIsPlaylistActionFromList || mIsArtistActionFromList)
                {
                    setPlaylistControls(false);
                    setArtististControls(false);
                    
                    mIsSelectedPressed = false;
                    mIsPlaylistActionFromList = false;
                    mIsArtistActionFromList = false;
                    
                    closePlaylistAddView();

                    mHeaderRightButton.setVisibility(View.VISIBLE);
                    mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                    // Under Playlist
                    mPlayerView.setVisibility(View.INVISIBLE);
                    mUltraListView.setVisibility(View.VISIBLE);
                }
                else
                {
                    closePlaylistAddView();
                }
            }
        });
        
        mPlaylistViewButtonNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                trackAction("clicCreatePlaylist");
                
                // New-playlist dialog. Submitting creates a playlist on the server that holds only
                // the track picked from a row's control cell, else the current track.
                final DataTrack lTrack = (mTrackAddedToPlaylistFromSelection != null ? mTrackAddedToPlaylistFromSelection : AudioPlayer.getCurrentTrack());
                final Dialog lDialog = new Dialog(PlayerActivity.this);
                lDialog.setContentView(R.layout.layout_app_new_playlist_dialog);
                lDialog.setTitle(getString(R.string.STR_APP_RATE_PLAYLIST_DIALOG_TITLE));

                final EditText lEditText = (EditText)lDialog.findViewById(R.id.layout_app_new_playlist_dialog_edit);
                // Prefilled with the merged artist names, a dash and the title, which the user may
                // edit or clear.
                lEditText.setText(lTrack.getMergedArtistNames()+ " - "+lTrack.mTitle);

                Button lClearButton = (Button)lDialog.findViewById(R.id.layout_app_new_playlist_dialog_clear);
                lClearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        lEditText.setText("");
                    }
                });

                // The keyboard request is posted with a 10 ms delay rather than made at once,
                // because the dialog is only shown at the end of this handler.
                lEditText.requestFocus();
                lEditText.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(lEditText, 0);

                    }
                }, 10L);

                Button lCancel = (Button)lDialog.findViewById(R.id.layout_app_new_playlist_dialog_button_cancel);
                lCancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        InputMethodManager lImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        lImm.hideSoftInputFromWindow(lEditText.getWindowToken(), 0);
                        lDialog.dismiss();
                    }
                });

                final Button lSubmit = (Button)lDialog.findViewById(R.id.layout_app_new_playlist_dialog_button_submit);
                lSubmit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The keyboard is hidden through the edit field's window token before the
                        // dialog is dismissed, while that window still exists.
                        InputMethodManager lImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        lImm.hideSoftInputFromWindow(lEditText.getWindowToken(), 0);

                        lDialog.dismiss();

                        WSManager.createUserPlaylist(lEditText.getText().toString(), lTrack, null);
                        
                        // A panel opened from a list row returns to the list view after creation;
                        // otherwise only the panel closes.
                        if(mIsPlaylistActionFromList)
                        {
                            mIsSelectedPressed = false;
                            mIsPlaylistActionFromList = false;
                            
                            closePlaylistAddView();

                            mHeaderRightButton.setVisibility(View.VISIBLE);
                            mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                            // Under Playlist
                            mPlayerView.setVisibility(View.INVISIBLE);
                            mUltraListView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            closePlaylistAddView();
                        }
                    }
                });
                
                // The submit button is re-checked on every edit and enabled only while the name
                // holds at least one non-whitespace character. The prefilled text is set before
                // this watcher is added, so the button starts in whatever state the dialog layout
                // gives it.
                lEditText.addTextChangedListener(new TextWatcher() 
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) 
                    {
                        lSubmit.setEnabled(checkPlaylistName(s.toString()));
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
                    {}
                    
                    @Override
                    public void afterTextChanged(Editable s) 
                    {}
                });

                lDialog.show();
            }
        });

        mControlFavorite = (ImageButton)findViewById(R.id.layout_player_button_favorite);
        mControlFavoriteText = (TextView)findViewById(R.id.layout_player_button_favorite_text);
        // Toggles the current track in favorites for logged-in users; others go to
        // SubscriptionActivity with screen id extra 3. A null current track only resets the icon.
        mControlFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                if( Settings.getUserId() != null )
                {
                    trackAction("clicAddToFavorites");
                    
                    if(AudioPlayer.getCurrentTrack() == null )
                    {
                        setFavoriteControls(false);
                    }
                    else
                    {
                        // Removing a favorite also resets the download state to online-only and
                        // turns off the download icon, so a track is never shown as downloaded
                        // once it has left favorites.
                        if(mDatabase.isTrackInFavorite(AudioPlayer.getCurrentTrack().mBarcode))
                        {
                            mDatabase.setTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
                            WSManager.deleteUserTrack(AudioPlayer.getCurrentTrack().mBarcode, null);
                            setFavoriteControls(false);
                            setDownloadControls(false);
                            
                            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                            {
                                setFavoriteListControls(false);
                            }
                        }
                        else
                        {
                            WSManager.addUserTrack(AudioPlayer.getCurrentTrack(), null);
                            setFavoriteControls(true);
                            
                            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                            {
                                setFavoriteListControls(true);   
                            }
                        }
                    }
                }
                else
                {
                    trackAction("clicAddToFavoritesToSubscription");
                    
                    Intent lSubAction = new Intent(getApplicationContext(), SubscriptionActivity.class);
                    lSubAction.putExtra("fentefen.fr.SubscriptionActivity.screen.id", 3);
                    startActivity(lSubAction);
                }
            }
        });

        // Player controls
        mPlayerNext = (Button)findViewById(R.id.layout_player_button_next);
        mPlayerPrevious = (Button)findViewById(R.id.layout_player_button_prev);
        mPlayerPlayPause = (Button)findViewById(R.id.layout_player_button_play);

        // When no next track exists, the button disables itself instead of acting. After a forward
        // move the previous button is enabled, since a previous track now exists. Within this
        // class a transport button is re-enabled only by a move in the opposite direction.
        mPlayerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) 
            {
                if(AudioPlayer.isNextTrackAvailable())
                {
                    trackAction("clicCtrlNext");
                    AudioPlayer.playNextTrack();
                    
                    mPlayerPrevious.setEnabled(true);
                    
                }
                else 
                {
                    mPlayerNext.setEnabled(false);
                }
            }
        });

        mPlayerPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                if(AudioPlayer.isPreviousTrackAvailable())
                {
                    trackAction("clicCtrlPrevious");
                    AudioPlayer.playPreviousTrack();
                    
                    mPlayerNext.setEnabled(true);
                }
                else 
                {
                    mPlayerPrevious.setEnabled(false);
                }
            }
        });

        // Buffering counts as playing, so a press while loading pauses. Paused or finished starts
        // playback. Any other state ignores the press. The icon is not changed here;
        // onStateChanged repaints it when the player reports the new state.
        mPlayerPlayPause.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                switch (AudioPlayer.getCurrentState())
                {
                    case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                    case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                        AudioPlayer.pausePlaying();
                        
                        trackAction("clicCtrlPause");
                        break;

                    case AudioPlayer.AUDIO_STATE_PAUSED:
                    case AudioPlayer.AUDIO_STATE_FINISHED:
                        AudioPlayer.startPlaying();
                        
                        trackAction("clicCtrlPlay");
                        break;

                    default:
                        break;
                }
            }
        });

        mSpinner = (ProgressBar) findViewById(R.id.layout_player_spinner);
        // The spinner stays visible until a cover is shown, either by setCurrentTrackImage from a
        // cached file or by onDownloadTaskSuccessful once a cover download finishes.
        mSpinner.setVisibility(View.VISIBLE);
        // Second image stacked with the cover. setCurrentTrackImage copies the old cover into it
        // so the old and new covers can fade across each other.
        mCurrentTrackImageSwap = (ImageView)findViewById(R.id.layout_player_image_swap);
        mCurrentTrackImage = (ImageView)findViewById(R.id.layout_player_image);
        // Swipes on the cover change track only in single-track, album and playlist modes; radio
        // and music-mix ignore them. A right fling moves forward and a left fling moves back, with
        // the same enable and disable rules as the buttons.
        mCurrentTrackImage.setOnTouchListener(new UltraGestureDetector(new IOnGestureFlingListener()
        {
            @Override
            public void OnRightFling()
            {
                switch (AudioPlayer.getCurrentMode())
                {
                    case AudioPlayer.PLAYER_MODE_SINGLE_TRACK:
                    case AudioPlayer.PLAYER_MODE_ALBUM:
                    case AudioPlayer.PLAYER_MODE_PLAYLIST:
                        if(AudioPlayer.isNextTrackAvailable())
                        {
                            trackAction("swipeNext");
                            
                            AudioPlayer.playNextTrack();
                            mPlayerPrevious.setEnabled(true);
                        }
                        else
                        {
                            mPlayerNext.setEnabled(false);
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void OnLeftFling()
            {
                switch (AudioPlayer.getCurrentMode())
                {
                    case AudioPlayer.PLAYER_MODE_SINGLE_TRACK:
                    case AudioPlayer.PLAYER_MODE_ALBUM:
                    case AudioPlayer.PLAYER_MODE_PLAYLIST:
                        if(AudioPlayer.isPreviousTrackAvailable())
                        {
                            trackAction("swipePrevious");
                            
                            AudioPlayer.playPreviousTrack();
                            mPlayerNext.setEnabled(true);
                        }
                        else 
                        {
                            mPlayerPrevious.setEnabled(false);
                        }
                        break;

                    default:
                        break;
                }
            }
        }));
        
        // A long press on the cover opens the list view with fresh rows. Returning true consumes
        // the press so no click follows it.
        mCurrentTrackImage.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View view) {
                mHeaderRightButton.setVisibility(View.VISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                // Under Playlist
                mPlayerView.setVisibility(View.INVISIBLE);
                mUltraListView.setVisibility(View.VISIBLE);
                
                mUltraList.refreshViewAndData();
                
                trackAction("clicCoverToList");
                
                return true;
            }
        });

        mCurrentTrackTime = (TextView)findViewById(R.id.layout_player_time_current);
        mCurrentTrackTimeLeft = (TextView)findViewById(R.id.layout_player_time_to_end);
        mCurrentTrackProgress   = (ProgressBar) findViewById(R.id.layout_player_progress);
        mCurrentTrackProgress.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            { 
                // Seeks to the touched fraction of the bar's width, using float division because
                // getX() is a float. A touch at x = 150 on a 600-pixel bar gives 150 / 600 = 0.25,
                // a quarter of the way into the track.
                AudioPlayer.seekCurrentTrackTo(motionEvent.getX() / mCurrentTrackProgress.getWidth() );

                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        });
        
        // Tablet layouts are recognised by a header toggle declared GONE. Tablets then hide both
        // toggles for good and show the list container in place of the player view.
        if(mHeaderRightButton.getVisibility() == View.GONE ||
                mHeaderRightButtonInfo.getVisibility() == View.GONE)
        {
            mIsTabletView = true;
            
            //here tablets specific UI are found (elements that do not exit in mobile land/portrait mode)
            mListViewTextTabletArtistName = (TextView) findViewById(R.id.layout_player_list_view_tablet_artist_name);
            mListViewTextTabletNextSong   = (TextView) findViewById(R.id.layout_player_list_view_tablet_next_song);

            mHeaderRightButton.setVisibility(View.GONE);
            mHeaderRightButtonInfo.setVisibility(View.GONE);
            mUltraListView.setVisibility(View.VISIBLE);
            mPlayerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            // On phones the header shows the toggle that leads to the other view: the hide-list
            // button when the starting state is the list, the list button otherwise.
            if(mInitState == STATE_LIST)
            {
                mHeaderRightButton.setVisibility(View.VISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);
            }
            else
            {
                mHeaderRightButton.setVisibility(View.INVISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.VISIBLE);
            }
            
            mUltraListView.setVisibility(View.INVISIBLE);
            mPlayerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A playback state change alters which playing, buffering or paused cell types the rows use
     * and which play or pause icon shows, so both are redrawn.
     */
    @Override
    public void onStateChanged(int pPlayerState)
    { 
        mUltraList.refreshViewAndData();
        setPlayPauseButtonDrawable();
    }

    @Override
    public void onCachingProgressUpdate(int pPercentCached)
    { 
        // Feeds the secondary progress on the same bar whose main progress is set in
        // onPlayingProgressUpdate.
        mCurrentTrackProgress.setSecondaryProgress(pPercentCached);
    }

    /**
     * Each return to the screen re-applies the header state, the control visibility (which may
     * close the screen when nothing is loaded) and the cover, since any of them may have changed
     * while another screen was in front.
     */
    @Override
    public void onResume()
    { 
        super.onResume();
        
        manageHeaderButtons();
        onConnectionStateChanged();
        setCurrentTrackImage();
    }

    /**
     * Example: with 75 s played of a 200 s track the labels read "01:15" and "- 02:05", and the
     * percentage sets the main progress.
     */
    @Override
    public void onPlayingProgressUpdate(int pPercentPlayed, int pTimePlayerSeconds, int pDurationSeconds)
    {
        mCurrentTrackTime.setText(convertIntoMMSS(pTimePlayerSeconds, true));
        mCurrentTrackTimeLeft.setText("- " + convertIntoMMSS(pDurationSeconds - pTimePlayerSeconds, true));
        mCurrentTrackProgress.setProgress(pPercentPlayed);
    }

    /**
     * Refreshes everything tied to the current track: the cover, the favorite and download icons,
     * the list rows, and the header and list texts for the mode. A null track leaves all of these
     * except the cover untouched.
     */
    @Override
    public void onCurrentTrackUpdate(DataTrack pCurrentTrack, int pTrackPosition, int pNumberOfTracks)
    {
        // the database may have been created or recreated since this screen last resumed
        mDatabase = DBMyMusic.getInstance();
        // check if the global cover is available
        setCurrentTrackImage();               
        
        // check if this is a favorite
        if (pCurrentTrack != null)
        { 
            // The favorite and download icons reflect the user's library, so they are updated only
            // for a user with an id.
            if (Settings.getUserId() != null)
            {
                if (DBMyMusic.getInstance().isTrackInFavorite(pCurrentTrack.mBarcode))
                {
                    setFavoriteControls(true);
                }
                else
                {
                    setFavoriteControls(false);
                }                   

                // Download icons apply only to the track-based modes; radio and music-mix leave
                // them as they are. Both downloading and offline states show the pressed icon.
                switch (AudioPlayer.getCurrentMode())
                {
                    case AudioPlayer.PLAYER_MODE_SINGLE_TRACK:
                    case AudioPlayer.PLAYER_MODE_ALBUM:
                    case AudioPlayer.PLAYER_MODE_PLAYLIST:
                    {
                        // check if it needs to be marked as downloaded or not
                        switch(mDatabase.getTrackDownloadState(pCurrentTrack.mBarcode))
                        {
                            case DBMyMusic.STATE_DOWNLOADING:
                            {
                                setDownloadControls(true);
                                break;
                            }
                        
                            case DBMyMusic.STATE_OFFLINE:
                            {
                                setDownloadControls(true);
                                break;
                            }
                        
                            default:
                            {
                                setDownloadControls(false);
                                break;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

            // Rows are rebuilt so that the new current track gets its playing, buffering or paused
            // cell type.
            mUltraList.refreshViewAndData();

            switch (AudioPlayer.getCurrentMode())
            {
                case AudioPlayer.PLAYER_MODE_SINGLE_TRACK:
                {
                    // Tablets show the artist names and the track length in the info line, with
                    // the next-song text hidden. Phones hide the info line in this mode.
                    if(mIsTabletView)
                    {
                        mListViewTextTabletArtistName.setText(pCurrentTrack.getMergedArtistNames());

                        mListViewTextTabletNextSong.setVisibility(View.INVISIBLE);
                        mListViewTextTracksInfo.setVisibility(View.VISIBLE);
                        mListViewTextTracksInfo.setText(convertIntoMMSS(pCurrentTrack.mDuration, true));
                    }

                    mTitle.setText(pCurrentTrack.getMergedArtistNames());
                    mSubtitle.setText(pCurrentTrack.mTitle);
                    mListViewTextAlbum.setText(getString(R.string.STR_PLAYER_SINGLE_TRACK) + " " + pCurrentTrack.mTitle);
                    if(!mIsTabletView)
                    {
                        mListViewTextTracksInfo.setVisibility(View.GONE);
                    }
                    break;
                }

                case AudioPlayer.PLAYER_MODE_ALBUM:
                {
                    if(mIsTabletView)
                    {
                        mListViewTextTabletArtistName.setText(AudioPlayer.getCurrentTrack().getMergedArtistNames());

                        mListViewTextTabletNextSong.setVisibility(View.VISIBLE);
                        mListViewTextTabletNextSong.setText(getString(R.string.STR_PLAYER_NEXT_TRACK)+" "+AudioPlayer.getCurrentTrack().mTitle);
                    }

                    mListViewTextTracksInfo.setVisibility(View.VISIBLE);

                    mTitle.setText(pCurrentTrack.getMergedArtistNames());
                    mSubtitle.setText(pCurrentTrack.mTitle); //NOTE: remove subtitle on album details?
                    // Tablets drop the leading album label, leaving a space followed by the album
                    // name.
                    mListViewTextAlbum.setText((mIsTabletView==true?"":getString(R.string.STR_PLAYER_ALBUM_ALBUM)) +" "+pCurrentTrack.mAlbum);

                    // Builds the info line. Twelve tracks lasting 2,700 s give "12 <tracks> - 45
                    // <minutes>". Above 3,600 s, convertIntoMMSS already returns hours and minutes
                    // with their own units; for example 4,000 s gives "1h6mn", so the minutes word
                    // is left off.
                    mListViewTextTracksInfo.setText(AudioPlayer.getCurrentTrackList().size()+ " "
                            + getString(R.string.STR_PLAYER_ALBUM_TRACKS)
                            + " - " + convertIntoMMSS(getAlbumTracksLenght(), false) + 
                            (getAlbumTracksLenght() > 3600 ? "" : (" " + getString(R.string.STR_PLAYER_MINUTES))));
                    break;
                }

                case AudioPlayer.PLAYER_MODE_PLAYLIST:
                {
                    if(mIsTabletView)
                    {
                        mListViewTextTabletArtistName.setText(getString(R.string.STR_PLAYER_PLAYLIST));

                        mListViewTextTabletNextSong.setVisibility(View.VISIBLE);
                        mListViewTextTabletNextSong.setText(getString(R.string.STR_PLAYER_NEXT_TRACK)+pCurrentTrack.getMergedArtistNames()+" - "+pCurrentTrack.mTitle);
                    }

                    mListViewTextTracksInfo.setVisibility(View.VISIBLE);

                    // In playlist mode the header title shows the playlist name instead of the
                    // artists.
                    mTitle.setText(AudioPlayer.getCurrentPlaylist().mName);
                    mSubtitle.setText(pCurrentTrack.mTitle); // NOTE: remove on playlist details?
                    mListViewTextAlbum.setText((mIsTabletView==true?"":getString(R.string.STR_PLAYER_PLAYLIST_PLAYLIST)) + " " + AudioPlayer.getCurrentPlaylist().mName);

                    mListViewTextTracksInfo.setVisibility(View.VISIBLE);
                    mListViewTextTracksInfo.setText(AudioPlayer.getCurrentTrackList().size()
                            + " " + getString(R.string.STR_PLAYER_ALBUM_TRACKS)
                            + " - " + convertIntoMMSS(getAlbumTracksLenght(), false) + 
                            (getAlbumTracksLenght() > 3600 ? "" : (" " + getString(R.string.STR_PLAYER_MINUTES))));  
                    mListViewImage.setVisibility(View.INVISIBLE);

                    break;
                }

                case AudioPlayer.PLAYER_MODE_RADIO:
                {
                    mTitle.setText(pCurrentTrack.getMergedArtistNames());
                    mSubtitle.setText(pCurrentTrack.mTitle);
                    // Radio and music-mix show the radio name or the mix artist in place of an
                    // album and hide the track-count line.
                    mListViewTextAlbum.setText(getString(R.string.STR_PLAYER_RADIO_RADIO) + " " + AudioPlayer.getCurrentRadio().mName);
                    mListViewTextTracksInfo.setVisibility(View.GONE);
                    break;
                }
                case AudioPlayer.PLAYER_MODE_MUSICMIX:
                {
                    mTitle.setText(pCurrentTrack.getMergedArtistNames());
                    mSubtitle.setText(pCurrentTrack.mTitle);
                    // The music-mix artist text passes through capitalizeFirstLetters, so "the
                    // band" is shown as "The Band".
                    mListViewTextAlbum.setText(getString(R.string.STR_PLAYER_MUSIC_MIX_MUSIC_MIX) + " " + capitalizeFirstLetters(AudioPlayer.getCurrentMusicMixArtist()));
                    mListViewTextTracksInfo.setVisibility(View.GONE);
                    break;
                }

                default:
                    break;
            }
        }
    }
    
    /**
     * Uppercases the first character of every space-separated word and keeps the rest unchanged.
     * The tokenizer is created with returnDelims true, so each space comes back as its own token;
     * uppercasing a space leaves it as is, and "a  b" becomes "A  B" with both spaces kept. s must
     * not be null.
     */
    public static String capitalizeFirstLetters(String s)
    {
        StringTokenizer st = new StringTokenizer(s, " ", true);
        StringBuilder   sb = new StringBuilder();
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            token = String.format("%s%s", Character.toUpperCase(
               token.charAt(0)), token.substring(1));
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Shows the current track's cover, or the album cover in album mode. A cached file is used at
     * once; otherwise a download is queued and onDownloadTaskSuccessful fills the views later.
     * Nothing happens when there is no current track.
     */
    private void setCurrentTrackImage()
    { 
        String lFileName, lURL;

        if (AudioPlayer.getCurrentTrack() != null)
        {
            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_ALBUM)
            {
                lFileName = makeAlbumCoverImageName(AudioPlayer.getCurrentAlbum().mBarcode);
                lURL = AudioPlayer.getCurrentAlbum().mCoverUrl;
            }
            else
            {
                lFileName = makeTrackCoverImageName(AudioPlayer.getCurrentTrack().mBarcode);
                lURL = AudioPlayer.getCurrentTrack().mCoverUrl;
            }
    
            if (ResourceManager.isFileAvailable(lFileName))
            {
                mSpinner.setVisibility(View.GONE);

                // Set the image with a fade animation
                if(mCurrentTrackImage.getDrawable() == null)
                {
                    // The old cover, or a transparent drawable when there is none yet, is copied
                    // into the swap view underneath. The new cover then fades in while the copy
                    // fades out.
                    mCurrentTrackImageSwap.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                else
                {
                    mCurrentTrackImageSwap.setImageDrawable(mCurrentTrackImage.getDrawable());
                }
                
                // Decoded at 450 x 450, the same size onDownloadTaskSuccessful uses for a
                // downloaded cover. The same drawable also fills the list header image.
                Drawable lImage = ResourceManager.getScaledBitmapDrawable(lFileName, 450, 450);
                mListViewImage.setImageDrawable(lImage);
                mCurrentTrackImage.setImageDrawable(lImage);
                
                mCurrentTrackImageSwap.setAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_fade_out));
                mCurrentTrackImage.setAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_fade_in));
                
                mCurrentTrackImage.setVisibility(View.VISIBLE);
            }
            else
            {
                // Queued with this activity as listener. The spinner stays visible until
                // onDownloadTaskSuccessful hides it.
                ResourceManager.addTask(new ResourceDescriptor(lURL, lFileName), 0, this);
            }
        }

    }

    @Override
    public void onDownloadingFinished()
    {}

    /**
     * Handles both kinds of download this activity starts. A task that getAudioBarcodeFromTask
     * maps to a barcode is a finished track; any other task is treated as a cover image.
     */
    @Override
    public void onDownloadTaskSuccessful(DownloadTask pTask)
    {
        if(getAudioBarcodeFromTask(pTask) != null)
        {
            // Marks the track offline, runs the database's download-state check, and redraws the
            // rows so their control cells switch to the downloaded type.
            mDatabase.setTrackDownloadState(getAudioBarcodeFromTask(pTask), DBMyMusic.STATE_OFFLINE);
            mDatabase.checkAndFixDownloadStates();
    
            mUltraList.refreshViewAndData();
        }
        else
        {
            // A downloaded cover is set directly, without the cross-fade used for cached covers.
            Drawable lImage = ResourceManager.getScaledBitmapDrawable(pTask.getFileName(), 450, 450);
            mListViewImage.setImageDrawable(lImage);
            mCurrentTrackImage.setImageDrawable(lImage);
            
            mCurrentTrackImage.setVisibility(View.VISIBLE);
            mSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadTaskFailed(DownloadTask pTask)
    {}

    @Override
    public boolean isHeaderPlayerButtonEnabled()
    {
        return false;
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds. From one hour up, only hours and
     * minutes show: 3,725 s gives 1 h, 2 min and 5 s, so "1h2mn". Below one hour the minutes are
     * padded to two digits, and seconds are appended when asked: 65 s gives "01:05", or "01"
     * without seconds.
     */
    static String convertIntoMMSS(int pSeconds, boolean pAreSecondsEnabled)
    {
        int lHours, lMinutes, lSeconds, lRest;
        lHours = pSeconds/3600;
        lRest = pSeconds%3600;
        lMinutes = lRest/60;
        lSeconds = lRest%60;

        if(lHours > 0)
        {
            return lHours+"h"+lMinutes+"mn";
        }        
        else
        {
            return ((lMinutes < 10?"0":"") + lMinutes + ((pAreSecondsEnabled)?(":" + (lSeconds < 10 ? "0" : "") + lSeconds) : ""));
        }
    }


    /**
     * Rebuilds the list class and the list-view controls for the new mode, using a fresh database
     * instance first because the handlers bound there read mDatabase.
     */
    @Override
    public void onModeChanged(int pCurrentPlayerMode)
    {
        mDatabase = DBMyMusic.getInstance();
        initViewElementsAndControlsVisibility();
    }


    /**
     * Routes row taps by cell type. Artist rows open the artist screen. Album and playlist track
     * rows in normal, playing or selected state change the playing track. Playlist rows add a
     * track to that playlist. Other types, such as the control cell, do nothing.
     */
    @Override
    public void onUltraListClick(int pListId, int pPosition, UltraListCell pCell)
    {
        switch(pCell.getType())
        {
            case CellConfig.CELL_TYPE_MY_MUSIC_ARTIST: // Click on artist
            {
                Intent lIntentArtistDetails = new Intent(PlayerActivity.this, ArtistDetailsActivity.class);
                
                lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, ((DataArtist)pCell.getTag()).mId);
                lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, ((DataArtist)pCell.getTag()).mName);

                startActivity(lIntentArtistDetails);

                // The picker is closed after the details screen starts, so the list is back in its
                // normal container when the user returns.
                closePlaylistAddView();
                
                setPlaylistControls(false);
                setArtististControls(false);
                
                mIsArtistAction = false;
                mIsPlaylistAction = false;
                
                if(mIsPlaylistActionFromList || mIsArtistActionFromList )
                {
                    mIsPlaylistActionFromList = false;
                    mIsArtistActionFromList = false;

                    mHeaderRightButton.setVisibility(View.VISIBLE);
                    mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                    // Under Playlist
                    mPlayerView.setVisibility(View.INVISIBLE);
                    mUltraListView.setVisibility(View.VISIBLE);
                }

                break;
            }

            case CellConfig.CELL_TYPE_PLAYER_ALBUM_PLAYING:
            case CellConfig.CELL_TYPE_PLAYER_ALBUM_NORMAL:
            case CellConfig.CELL_TYPE_PLAYER_ALBUM_SELECTED:
            case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_NORMAL:
            case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_PLAYING:
            case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED:
            {
                // While a row is expanded, its control cell sits at list position mModifyIndex +
                // 1, so every later position is one above its track index. With mModifyIndex 2,
                // tapping list row 4 plays track 3, while rows 0 to 2 map straight to tracks 0 to
                // 2.
                if (mIsSelectedPressed)
                {
                    //check if we clicked lower than modify index, if so then play from pPosition, otherwise pPosition - 1 because the modify cell takes a space in the list
                    if(pPosition <= mModifyIndex)
                    {
                        AudioPlayer.changeTrack(pPosition);
                    }
                    else
                    {
                        AudioPlayer.changeTrack(pPosition-1);
                    }
                    break;      
                }
                else
                {
                    AudioPlayer.changeTrack(pPosition);
                }
                break;
            }

            case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_ADD:
            {
                DataPlaylist lPlaylist = (DataPlaylist)pCell.getTag();
                // A track chosen through a control cell takes precedence over the current track.
                if(mTrackAddedToPlaylistFromSelection != null)
                {
                    WSManager.addTrackToPlaylist(lPlaylist.mId, mTrackAddedToPlaylistFromSelection, null);
                }
                else
                {
                    WSManager.addTrackToPlaylist(lPlaylist.mId, AudioPlayer.getCurrentTrack(), null);
                }
                
                // Cleared at once so that the next playlist action defaults to the current track
                // again.
                mTrackAddedToPlaylistFromSelection = null;
                
                if(mIsPlaylistActionFromList)
                {
                    mIsSelectedPressed = false;
                    mIsPlaylistActionFromList = false;

                    closePlaylistAddView();

                    mHeaderRightButton.setVisibility(View.VISIBLE);
                    mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);

                    // Under Playlist
                    mPlayerView.setVisibility(View.INVISIBLE);
                    mUltraListView.setVisibility(View.VISIBLE);
                }

                else
                {
                    closePlaylistAddView();
                }
                
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onUltraListLongClick(int pListId, int pPosition, UltraListCell pCell)
    { 
        return false;
    }
    
    /**
     * Tag carried by track cells and control cells: the track and its index in the player's track
     * list. A control cell carries the index of the row it belongs to, and onImageButtonClick
     * reads both fields.
     */
    private class CellDataContainer
    {
        public int mPosition;
        public DataTrack mData;
        
        public CellDataContainer(DataTrack pData, int pPosition)
        {
            mData = pData;
            mPosition = pPosition;
        }
    }
    
    /**
     * Builds one track row. The shown number is the index plus one, so index 0 shows "1". The date
     * slot holds the duration as mm:ss. When requested, the first image button sends taps to
     * onImageButtonClick with this cell.
     */
    private void createTrackCellAndAddToList(ArrayList<UltraListCell> pCellList, int pCellType, int pPosition, DataTrack pTrack, boolean pIsWithImageButton)
    {
        UltraListCell lCell = new UltraListCell(pCellType, new CellElement(CellConfig.CELL_ELEMENT_POSITION, String.valueOf(pPosition+1)), 
                                                new CellElement(CellConfig.CELL_ELEMENT_TITLE, pTrack.mTitle), 
                                                new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, pTrack.getMergedArtistNames()), 
                                                new CellElement(CellConfig.CELL_ELEMENT_DATE, convertIntoMMSS(pTrack.mDuration, true)),
                                                (pIsWithImageButton?new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this):null) );
        lCell.setTag(new CellDataContainer(pTrack, pPosition));
        pCellList.add(lCell);
    }

    /**
     * Called by the list on each refresh. The player's track list is copied first so all rows are
     * built from one snapshot. The rows depend first on the picker flags, then on the player mode
     * and the expanded or modify state.
     */
    @Override
    public ArrayList<UltraListCell> getNewData(int pListId)
    {
        Log.i(TAG, "Getting new data...");

        ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();
        ArrayList<DataTrack> lList    = new ArrayList<DataTrack>();
        lList.addAll(AudioPlayer.getCurrentTrackList());

        // Artist picker: one title-only cell per artist of the current track, tagged with the
        // DataArtist that onUltraListClick reads.
        if(mIsArtistAction)
        {
            ArrayList<DataArtist> lArtists = AudioPlayer.getCurrentTrack().getArtists();

            for(DataArtist lArtist : lArtists)
            {
                UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_MY_MUSIC_ARTIST,
                                        new CellElement(CellConfig.CELL_ELEMENT_TITLE, lArtist.mName));
                lCell.setTag(lArtist);
                
                lResult.add(lCell);
            }
        }
        else if(mIsPlaylistAction)
        {
            // Playlist picker: one cell per favorite playlist from the local database, with the
            // playlist's duration text as subtitle and the DataPlaylist as tag.
            ArrayList<DataPlaylist> lPlaylists = mDatabase.getFavoritePlaylists(true);

            for(DataPlaylist lPlaylist : lPlaylists)
            {
                UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PLAYER_PLAYLIST_ADD, 
                                        new CellElement(CellConfig.CELL_ELEMENT_TITLE, lPlaylist.mName), 
                                        new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, 
                                                createPlaylistDurationString(lPlaylist)) );
                lCell.setTag(lPlaylist);
                
                lResult.add(lCell);
            }
        }
        else 
        {
            // When the expanded row is the last track, its control cell becomes the last row. The
            // scroll is posted so it runs after the list has taken the new rows. With 5 tracks and
            // mModifyIndex 4 there are 6 rows, and the selection moves to row 5.
            if (mIsSelectedPressed && mModifyIndex == lList.size() - 1)
            { 
                mUltraList.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mUltraList.setSelection(mUltraList.getCount() - 1 );
                    }
                });
            }

            switch(AudioPlayer.getCurrentMode())
            {
                // Every row here is given index 0, so each shows number "1" and expands with
                // mModifyIndex 0. The cell type follows the player state, using the SELECTED
                // variants while expanded. The control cell for index 0 goes at the end.
                case AudioPlayer.PLAYER_MODE_SINGLE_TRACK:
                    for (int i = 0; i < lList.size(); i++)
                    {
                        int lCellType;

                        switch (AudioPlayer.getCurrentState())
                        {
                            case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                            {
                                lCellType = (mIsSelectedPressed ? CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_BUFFERING_SELECTED : CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_BUFFERING);
                                break;
                            }
                            case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                            {
                                lCellType = (mIsSelectedPressed ? CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PLAYING_SELECTED : CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PLAYING);
                                break;
                            }
                            default:
                            {
                                lCellType = (mIsSelectedPressed ? CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PAUSED_SELECTED : CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PAUSED);
                                break;
                            }
                        }
                        
                        createTrackCellAndAddToList(lResult, lCellType, 0, lList.get(i), true);                        
                    }

                    if (mIsSelectedPressed)
                    {
                        lResult.add(createPlayerControlCell(lList, 0));
                    }
                    break;

                // Expanded album: the selected track gets a SELECTED cell, or a state-specific one
                // if it is the current track, followed directly by its control cell. All other
                // tracks use the normal album cells.
                case AudioPlayer.PLAYER_MODE_ALBUM:
                    {
                        if(mIsSelectedPressed)
                        {
                            for (int i = 0; i < lList.size(); i++)
                            {
                                // check if this is a modify action
                                if (i == mModifyIndex)
                                {
                                    int lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_SELECTED;

                                    if (AudioPlayer.getCurrentTrackPosition() == i)
                                    {
                                        // Playing
                                        switch (AudioPlayer.getCurrentState())
                                        {
                                            case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                                                lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_BUFFERING_SELECTED; break;
                                            case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                                                lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_PLAYING_SELECTED; break;
                                            default:
                                                lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_PAUSED_SELECTED;
                                        }
                                    }
                                    
                                    createTrackCellAndAddToList(lResult, lCellType, i, lList.get(i), true);
                                    
                                    lResult.add(createPlayerControlCell(lList, i));
                                    
                                }
                                else
                                {
                                    createPlayerAlbumCell(lResult, i, lList.get(i));
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < lList.size(); i++)
                            {
                                createPlayerAlbumCell(lResult, i, lList.get(i));
                            }
                            
                        }

                        break;
                    }

                case AudioPlayer.PLAYER_MODE_PLAYLIST:
                    {
                        // In modify mode the current track gets a state cell without an image
                        // button, so it cannot be removed from here. Every other track gets a
                        // MODIFY cell whose first button removes it.
                        if(mIsModifyPressed)
                        {
                            // Creating playlist modify view
                            for (int i = 0; i < lList.size(); i++)
                            {
                                if (AudioPlayer.getCurrentTrackPosition() == i)
                                {
                                    int lCellType ;

                                    switch (AudioPlayer.getCurrentState())
                                    {
                                        case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                                            lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_MODIFY_BUFFERING; break;
                                        case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                                            lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_MODIFY_PLAYING; break;
                                        default:
                                            lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_MODIFY_PAUSED;
                                    }
                                    
                                    createTrackCellAndAddToList(lResult, lCellType, i, lList.get(i), false);
                                }
                                else
                                {
                                    createTrackCellAndAddToList(lResult, CellConfig.CELL_TYPE_PLAYER_PLAYLIST_MODIFY, i, lList.get(i), true);                                  
                                }
                            }
                        }
                        else if(mIsSelectedPressed)
                        {
                            // Same expansion as album mode, using the playlist cell types.
                            for (int i = 0; i < lList.size(); i++)
                            {
                                // check if this is a modify action
                                if (i == mModifyIndex)
                                {
                                    int lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED;

                                    if (AudioPlayer.getCurrentTrackPosition() == i)
                                    {
                                        // Playing
                                        switch (AudioPlayer.getCurrentState())
                                        {
                                            case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                                                lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED_BUFFERING; break;
                                            case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                                                lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED_PLAYING; break;
                                            default:
                                            	lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED_PAUSE; break;
                                        }
                                    }
                                    
                                    createTrackCellAndAddToList(lResult, lCellType, i, lList.get(i), true);
                                    
                                    lResult.add(createPlayerControlCell(lList, i));
                                }
                                else
                                {
                                    createPlayerPlaylistCell(lResult, i, lList.get(i));
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < lList.size(); i++)
                            {
                                createPlayerPlaylistCell(lResult, i, lList.get(i));
                            }

                        }
                        
                        break;
                    }

                // Radio and music-mix share cell types. Expanded rows use the radio SELECTED
                // variants. Otherwise createPlayerRadioMusicMixCell chooses between the logged-in
                // and logged-out types.
                case AudioPlayer.PLAYER_MODE_RADIO:
                case AudioPlayer.PLAYER_MODE_MUSICMIX:
                {
                    if(mIsSelectedPressed)
                    {
                        for (int i = 0; i < lList.size(); i++)
                        {
                            // check if this is a modify action
                            if (i == mModifyIndex)
                            {
                                int lCellType = CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL_SELECTED; // Normal carousel state

                                if (AudioPlayer.getCurrentTrackPosition() == i)
                                {
                                    // Playing
                                    switch (AudioPlayer.getCurrentState())
                                    {
                                        case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                                            lCellType = CellConfig.CELL_TYPE_PLAYER_RADIO_BUFFERING_SELECTED; break;
                                        case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                                            lCellType = CellConfig.CELL_TYPE_PLAYER_RADIO_PLAYING_SELECTED; break;
                                        default:
                                            lCellType = CellConfig.CELL_TYPE_PLAYER_RADIO_PAUSED_SELECTED;
                                    }
                                }
                                
                                createTrackCellAndAddToList(lResult, lCellType, i, lList.get(i), true);
                                
                                if(mIsSelectedPressed)
                                {
                                    lResult.add(createPlayerControlCell(lList, i));
                                }
                            }
                            else
                            {
                                createTrackCellAndAddToList(lResult, CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL, i, lList.get(i), true);
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < lList.size(); i++)
                        {
                            createPlayerRadioMusicMixCell(lResult, i, lList.get(i));
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
        return lResult;
    }
    

    /**
     * Creates the control cell containing the download, add to playlist and add to favorite buttons
     * @param pList
     * @param pPosition
     * @return the created cell
     */
    private UltraListCell createPlayerControlCell(ArrayList<DataTrack> pList, int pPosition)
    {
        // The cell type tells onImageButtonClick what the first button does. Both FAVORITE types
        // remove the track from favorites, while the plain CONTROLLER type adds it. Favorite
        // status is checked only for tracks that are online-only.
        UltraListCell lControlCell;
        
        if(mDatabase.getTrackDownloadState(pList.get(pPosition).mBarcode) != DBMyMusic.STATE_ONLINE_ONLY)
        {
            // Download is already completed or in progress
            lControlCell = new UltraListCell(CellConfig.CELL_TYPE_PLAYER_SELECTED_CONTROLLER_FAVORITE_DOWNLOADED,  
                    new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this), 
                    new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON2, this), 
                    new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON3, this));
            
            lControlCell.setTag(new CellDataContainer(pList.get(pPosition), pPosition));
        }
        else
        {
            lControlCell = new UltraListCell((mDatabase.isTrackInFavorite(pList.get(pPosition).mBarcode)? CellConfig.CELL_TYPE_PLAYER_SELECTED_CONTROLLER_FAVORITE : CellConfig.CELL_TYPE_PLAYER_SELECTED_CONTROLLER),  
                    new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this), 
                    new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON2, this), 
                    new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON3, this));
            
            lControlCell.setTag(new CellDataContainer(pList.get(pPosition), pPosition));
        }
        
        return lControlCell;
    }
    
    /**
     * Users without an id get NOT_LOGGED cell types with no image button, so their rows cannot be
     * expanded.
     */
    private void createPlayerRadioMusicMixCell(ArrayList<UltraListCell> pCellList, int pPosition, DataTrack pTrack)
    {
        int lCellType;
        boolean lIsWithImageView = true;

        if(Settings.getUserId() != null)
        {
            lCellType = CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL;
        }
        else
        {
            lCellType = CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL_NOT_LOGGED;
        }
        
        if (AudioPlayer.getCurrentTrackPosition() == pPosition)
        {
            // Playing
            switch (AudioPlayer.getCurrentState())
            {
                case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                {
                    // The numbers assigned here are compared against the NOT_LOGGED constants in
                    // the switch below, which alone decides whether the row keeps its image
                    // button.
                    lCellType = (Settings.getUserId() != null ? 71 : 83);
                    break;
                }
                case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                {
                    lCellType = (Settings.getUserId() != null ? 69 : 81);
                    break;
                }
                default:
                {
                    lCellType = (Settings.getUserId() != null ? 70 : 82);
                    break;
                }
            }
        }
        
        switch(lCellType)
        {
            case CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL_NOT_LOGGED:
            case CellConfig.CELL_TYPE_PLAYER_RADIO_PLAYING_NOT_LOGGED:
            case CellConfig.CELL_TYPE_PLAYER_RADIO_PAUSED_NOT_LOGGED:
            case CellConfig.CELL_TYPE_PLAYER_RADIO_BUFFERING_NOT_LOGGED:
            {
                lIsWithImageView = false;
                break;
            }

            default:
                break;
        }
        
        createTrackCellAndAddToList(pCellList, lCellType, pPosition, pTrack, lIsWithImageView);
    }
    
    /**
     * The current track gets the buffering, playing or paused album type, and every other track
     * the normal one. All of these carry the expand button.
     */
    private void createPlayerAlbumCell(ArrayList<UltraListCell> pCellList, int pPosition, DataTrack pTrack)
    {
        int lCellType;

        // Album List
        lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_NORMAL;

        // Check if is in pause/playing
        if (AudioPlayer.getCurrentTrackPosition() == pPosition)
        {
            // Playing
            switch (AudioPlayer.getCurrentState())
            {
                case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                {
                    lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_BUFFERING;
                    break;
                }
                case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                {
                    lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_PLAYING;
                    break;
                }
                default:
                {
                    lCellType = CellConfig.CELL_TYPE_PLAYER_ALBUM_PAUSED;
                }
            }
        }
        
        createTrackCellAndAddToList(pCellList, lCellType, pPosition, pTrack, true);
    }

    /**
     * Creates a cell for a playlist track and adds it to the given list
     * @param pCellList - the list to add the cell to
     * @param pPosition - the position of the cell
     * @param pTrack - the track of the cell
     */
    private void createPlayerPlaylistCell(ArrayList<UltraListCell> pCellList, int pPosition, DataTrack pTrack)
    {
        int lCellType;

        // Playlist carousel
        lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_NORMAL;

        // Check if is in pause/playing
        if (AudioPlayer.getCurrentTrackPosition() == pPosition)
        {
            // Playing
            switch (AudioPlayer.getCurrentState())
            {
                case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
                    lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_BUFFERING;
                    break;
                case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                    lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_PLAYING;
                    break;
                default:
                    lCellType = CellConfig.CELL_TYPE_PLAYER_PLAYLIST_PAUSED;
                    break;
            }
        }

        createTrackCellAndAddToList(pCellList, lCellType, pPosition, pTrack, true);
    }
    
    private void refreshListData()
    { 
        mUltraList.refreshViewAndData();
    }

    /**
     * Runs on each mode change. It puts the list back into its normal container and rebinds the
     * list-view buttons for the new mode. Each track-based case replaces the click listeners, so
     * those buttons act on the new mode's track, album or playlist.
     */
    private void initViewElementsAndControlsVisibility()
    {
        // Both containers are emptied first, so the list has no parent wherever it was before
        // being added back.
        mListContainer.removeAllViews();
        mPlaylistViewList.removeAllViews();
        
        initUltraListForMode(AudioPlayer.getCurrentMode());
        mListContainer.addView(mUltraList);
        
        switch (AudioPlayer.getCurrentMode()) 
        {
            case AudioPlayer.PLAYER_MODE_SINGLE_TRACK:
            {
                if(AudioPlayer.getCurrentTrack() != null)
                {
                    // check it is in download or is downloaded, and set controls accordingly
                    if(mDatabase.getTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode) == DBMyMusic.STATE_OFFLINE
                            || mDatabase.getTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode) == DBMyMusic.STATE_DOWNLOADING)
                    {
                        setDownloadListControls(true);
                    }
                }
                else
                {
                    // With no current track in single-track mode the screen closes, but the code
                    // below still runs, which is why the track is checked for null again before it
                    // is used.
                    finish();
                }
                
                mPlayerNext.setVisibility(View.VISIBLE);
                mPlayerPrevious.setVisibility(View.VISIBLE);
                
                mListControlsContainer.setVisibility(View.VISIBLE);
                mListViewButtonFavoriteContainer.setVisibility(View.VISIBLE);
                if(AudioPlayer.getCurrentTrack() != null)
                {
                    if(mDatabase.isTrackInFavorite(AudioPlayer.getCurrentTrack().mBarcode))
                    {
                        setFavoriteListControls(true);
                        setFavoriteControls(true);
                    }
                    else
                    {
                        setFavoriteListControls(false);
                        setFavoriteControls(false);
                    }
                }
                
                // Toggles the current track in favorites from the list view and keeps both
                // favorite icons in step.
                mListViewButtonFavorite.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Removing the track from favorites also turns off both download icons.
                        if( mDatabase.isTrackInFavorite(AudioPlayer.getCurrentTrack().mBarcode))
                        {
                            WSManager.deleteUserTrack(AudioPlayer.getCurrentTrack().mBarcode, null);
                            
                            mUltraList.refreshViewAndData();
                            
                            setDownloadControls(false);
                            setDownloadListControls(false);
                            
                            setFavoriteListControls(false);
                            setFavoriteControls(false);
                        }
                        else
                        {
                            WSManager.addUserTrack(AudioPlayer.getCurrentTrack(), null);
                            
                            mUltraList.refreshViewAndData();
                            setFavoriteListControls(true);
                            setFavoriteControls(true);
                        }
                    }
                });

                mListViewButtonModifyContainer.setVisibility(View.GONE);
                mListViewButtonModifyOkContainer.setVisibility(View.GONE);

                mListViewButtonArtistContainer.setVisibility(View.VISIBLE);

                mListViewButtonArtist.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View arg0) {
                        //if there is only one artist, navigate to the details
                        if(AudioPlayer.getCurrentTrack().isSingleArtist())
                        {
                            Intent lIntentArtistDetails = new Intent(PlayerActivity.this, ArtistDetailsActivity.class);
                            
                            lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, AudioPlayer.getCurrentTrack().getArtists().get(0).mId);
                            lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, AudioPlayer.getCurrentTrack().getArtists().get(0).mName);
                            
                            startActivity(lIntentArtistDetails);
                        }
                        else
                        {
                            mIsPlaylistAction = false;
                            mIsArtistAction = true;

                            openPlaylistAddView();
                            setPlaylistControls(false);
                            setArtististControls(true);
                        }
                    }
                });

                mListViewButtonDownload.setVisibility(View.VISIBLE);
                
                // Toggles the current track's download from the list view. An online-only track is
                // added to favorites and starts downloading. Any other state is reset to
                // online-only. Both icon sets are updated each time.
                mListViewButtonDownload.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view) 
                    { 
                        if(mDatabase.getTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode) == DBMyMusic.STATE_ONLINE_ONLY)
                        {
                            setFavoriteControls(true);
                            setFavoriteListControls(true);
                            setDownloadListControls(true);
                            setDownloadControls(true);

                            addTrackToFavoritesBeforeDownloading(AudioPlayer.getCurrentTrack());
                            startDownloadingTrack(AudioPlayer.getCurrentTrack(), PlayerActivity.this, AudioPlayer.getCurrentTrack());

                            mDatabase.refreshTrackStates();
                        }
                        else
                        {
                            setDownloadListControls(false);
                            setDownloadControls(false);
                            
                            mDatabase.setTrackDownloadState(AudioPlayer.getCurrentTrack().mBarcode, DBMyMusic.STATE_ONLINE_ONLY);

                            mDatabase.refreshTrackStates();
                        }
                    }
                });
                break;
            }
            
            // Album mode reads the album's own download state and library membership, by album
            // barcode, to set the list buttons.
            case AudioPlayer.PLAYER_MODE_ALBUM:
            {
                // check it is in download or is downloaded, and set controls accordingly
                if(mDatabase.getAlbumDownloadState(AudioPlayer.getCurrentAlbum().mBarcode) == DBMyMusic.STATE_OFFLINE
                        || mDatabase.getAlbumDownloadState(AudioPlayer.getCurrentAlbum().mBarcode) == DBMyMusic.STATE_DOWNLOADING)
                {
                    setDownloadListControls(true);
                }
                
                mPlayerNext.setVisibility(View.VISIBLE);
                mPlayerPrevious.setVisibility(View.VISIBLE);
                
                mListControlsContainer.setVisibility(View.VISIBLE);
                mListViewButtonFavoriteContainer.setVisibility(View.VISIBLE);
                if(mDatabase.isAlbumInDatabase(AudioPlayer.getCurrentAlbum().mBarcode))
                {
                    setFavoriteListControls(true);   
                }
                else
                {
                    setFavoriteListControls(false);
                }

                
                mListViewButtonFavorite.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        if( mDatabase.isAlbumInDatabase(AudioPlayer.getCurrentAlbum().mBarcode) )
                        {
                            // Removing the album from the library also clears the list-view
                            // download icon.
                            WSManager.deleteUserAlbum(AudioPlayer.getCurrentAlbum().mBarcode, null);
                            
                            setDownloadListControls(false);
                            setFavoriteListControls(false);
                        }
                        else
                        {
                            WSManager.addUserAlbum(AudioPlayer.getCurrentAlbum(), null);
                            setFavoriteListControls(true);   
                        }
                    }
                });

                mListViewButtonModifyContainer.setVisibility(View.GONE);

                mListViewButtonDownloadContainer.setVisibility(View.VISIBLE);

                mListViewButtonDownload.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        // Album downloads go ahead only when getConnectionType() returns 2; any
                        // other value shows the not-wifi toast, as the player-view download button
                        // does.
                        if(ResourceManager.getConnectionType() == 2)
                        {
                            if(mDatabase.getAlbumDownloadState(AudioPlayer.getCurrentAlbum().mBarcode) == DBMyMusic.STATE_ONLINE_ONLY)
                            {
                                setDownloadListControls(true); 
                                // Downloads every track in the player's current list under the
                                // album, with this activity as listener.
                                startDownloadingAlbum(AudioPlayer.getCurrentAlbum(), AudioPlayer.getCurrentTrackList(), PlayerActivity.this);
                                setFavoriteListControls(true);
                                
                                mDatabase.refreshTrackStates();
                            }
                            else
                            {
                                setDownloadListControls(false);
                                mDatabase.setAlbumDownloadState(AudioPlayer.getCurrentAlbum().mBarcode, DBMyMusic.STATE_ONLINE_ONLY);

                                mDatabase.refreshTrackStates();
                            }
                        }
                        else
                        {
                            Toast lToast = Toast.makeText(getApplicationContext(), R.string.STR_CONNECTION_NOT_WIFI, Toast.LENGTH_LONG);
                            lToast.show();
                        }
                    }
                });       
                
                mListViewButtonArtistContainer.setVisibility(View.VISIBLE);
                
                mListViewButtonArtist.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View arg0) {
                        //if there is only one artist, navigate to the details
                        if(AudioPlayer.getCurrentTrack().isSingleArtist())
                        {
                            Intent lIntentArtistDetails = new Intent(PlayerActivity.this, ArtistDetailsActivity.class);
                            
                            lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, AudioPlayer.getCurrentTrack().getArtists().get(0).mId);
                            lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, AudioPlayer.getCurrentTrack().getArtists().get(0).mName);
                            
                            startActivity(lIntentArtistDetails);
                        }
                        else
                        {
                            mIsPlaylistAction = false;
                            mIsArtistAction = true;
                            
                            openPlaylistAddView();
                            setPlaylistControls(false);
                            setArtististControls(true);
                        }
                    }
                });
                        
                break;
            }
            
            // Playlists show no favorite or artist button here. Their list controls are modify,
            // the modify OK button and download, all keyed by the playlist id.
            case AudioPlayer.PLAYER_MODE_PLAYLIST:
            {
                if(mDatabase.getPlaylistDownloadState(AudioPlayer.getCurrentPlaylist().mId) != DBMyMusic.STATE_ONLINE_ONLY)
                {
                    setDownloadListControls(true);
                }
                
                mPlayerNext.setVisibility(View.VISIBLE);
                mPlayerPrevious.setVisibility(View.VISIBLE);
                
                mListControlsContainer.setVisibility(View.VISIBLE);
                mListViewButtonFavoriteContainer.setVisibility(View.GONE);

                mListViewButtonModifyContainer.setVisibility(View.VISIBLE);

                // Enters modify mode. The expansion is cleared first because getNewData tests
                // mIsModifyPressed before mIsSelectedPressed, and the two row layouts cannot be
                // shown together.
                mListViewButtonModify.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        mListViewButtonModifyOkContainer.setVisibility(View.VISIBLE);
                        setModifierListControls(true);

                        mIsSelectedPressed = false;
                        mIsModifyPressed = true;

                        refreshListData();
                    }
                });

                // Leaves modify mode and sends the whole reordered or shortened track list to the
                // server. Drags and removals before this point changed only the player's copy.
                mListViewButtonModifyOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListViewButtonModifyOkContainer.setVisibility(View.INVISIBLE);

                        mIsModifyPressed = false;

                        setModifierListControls(false);
                        WSManager.updateUserPlaylist(AudioPlayer.getCurrentPlaylist().mId, AudioPlayer.getCurrentTrackList(), null);

                        refreshListData();
                    }
                });

                mListViewButtonDownload.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view) 
                    {
                        if(mDatabase.getPlaylistDownloadState(AudioPlayer.getCurrentPlaylist().mId) == DBMyMusic.STATE_ONLINE_ONLY)
                        {
                            setDownloadListControls(true);
                            
                            startDownloadingPlaylist(AudioPlayer.getCurrentPlaylist(), PlayerActivity.this);
                            
                            mDatabase.refreshTrackStates(); 
                        }
                        else
                        {
                            setDownloadListControls(false);
                            mDatabase.setPlaylistDownloadState(AudioPlayer.getCurrentPlaylist().mId, DBMyMusic.STATE_ONLINE_ONLY);

                            mDatabase.refreshTrackStates();
                        }
                    }           
                });
                        
                mListViewButtonDownloadContainer.setVisibility(View.VISIBLE);
                
                mListViewButtonArtistContainer.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the OK button's space in the row until modify
                // mode shows it.
                mListViewButtonModifyOkContainer.setVisibility(View.INVISIBLE);

                break;
            }
            
            // Radio and music-mix offer no list controls and hide next and previous.
            // setVisibilityOfControls below still applies the online and login rules.
            case AudioPlayer.PLAYER_MODE_RADIO:
            case AudioPlayer.PLAYER_MODE_MUSICMIX:
            {
                mListControlsContainer.setVisibility(View.GONE);
                
                mPlayerNext.setVisibility(View.INVISIBLE);
                mPlayerPrevious.setVisibility(View.INVISIBLE);
                
                break;
            }

            default:
                break;
        }
        
        setVisibilityOfControls();
    }

    private void getIntentPassedData() 
    {
        Bundle lBundle = getIntent().getExtras(); 

        if(lBundle != null)
        {
            // A bundle without this key returns 0 from getInt, which equals STATE_PLAYER.
            mInitState = lBundle.getInt(BUNDLE_PACKAGE_STATE);
        }
        else
        {
            mInitState = STATE_PLAYER;
        }
    }

    /**
     * Sum of mDuration over a copy of the current track list, in seconds, or 0 for an empty list.
     * Both the album and playlist info lines use it.
     */
    private int getAlbumTracksLenght()
    {
        int lOverallDuration = 0;

        ArrayList<DataTrack> lData    = new ArrayList<DataTrack>();
        lData.addAll(AudioPlayer.getCurrentTrackList());

        for(int i=0; i < lData.size(); i++)
        {
            lOverallDuration += lData.get(i).mDuration;
        }
        return lOverallDuration;
    }
    

    /**
     * Reordering is applied only on drop; intermediate drag positions change nothing.
     */
    @Override
    public void onDragged(int pFrom, int pTo) 
    {}

    @Override
    public void onDropped(int pFrom, int pTo) 
    {
        // Moves the track in the player's list only. The server copy is updated when the modify OK
        // button is pressed.
        AudioPlayer.updatePlaylistTrackOrder(pFrom, pTo);
    }

    @Override
    public void onRemoved(int pWhich, UltraListCell pRemovedCell) 
    {}

    @Override
    public void onUltraListCellUpdated(int pListId, int pCellPosition, UltraListCell pCell, View pCellView) {
    }

    /**
     * Handles the three image buttons on list cells. Button 1 depends on the cell type: it expands
     * or collapses a track row, adds or removes a favorite on a control cell, or deletes a track
     * in modify mode. Button 2 opens the playlist picker for the row's track, and button 3 toggles
     * its download.
     */
    @Override
    public void onImageButtonClick(UltraListCell pCell, int pElementId) 
    { 
        switch(pElementId)
        {
            case CellConfig.CELL_ELEMENT_IMAGEBUTTON1:
                {
                    switch(pCell.getType())
                    {
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_PAUSED:
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_PLAYING:
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_NORMAL:
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_BUFFERING:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_NORMAL:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_PLAYING:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_PAUSED:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_BUFFERING:
                        case CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PLAYING:
                        case CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PAUSED:
                        case CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_BUFFERING:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_PLAYING:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_PAUSED:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_BUFFERING:
                        {
                            // Expanding works only with a network; taps while offline are ignored.
                            if(MusicMeApplication.isOnline())
                            {
                                mIsSelectedPressed = true;
                                mModifyIndex = ((CellDataContainer)pCell.getTag()).mPosition;

                                refreshListData();
                            }

                            break;
                        }

                        // Tapping the button on an expanded row collapses it.
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_BUFFERING_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_PLAYING_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_ALBUM_PAUSED_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED_PLAYING:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED_PAUSE:
                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_SELECTED_BUFFERING:
                        case CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PLAYING_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_PAUSED_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_SINGLE_TRACK_BUFFERING_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_NORMAL_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_PLAYING_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_PAUSED_SELECTED:
                        case CellConfig.CELL_TYPE_PLAYER_RADIO_BUFFERING_SELECTED:
                        {
                            if(MusicMeApplication.isOnline())
                            {
                                mIsSelectedPressed = false;
                                mModifyIndex = ((CellDataContainer)pCell.getTag()).mPosition;

                                refreshListData();  
                            }

                            break;
                        }

                        // Plain control cell: adds the row's track to favorites and redraws, so
                        // the cell switches to a FAVORITE type.
                        case CellConfig.CELL_TYPE_PLAYER_SELECTED_CONTROLLER:
                        {
                            WSManager.addUserTrack(((CellDataContainer)pCell.getTag()).mData, null);

                            setFavoriteControls(true);
                            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                            {
                                setFavoriteListControls(true);   
                            }

                            refreshListData();

                            break;
                        }

                        case CellConfig.CELL_TYPE_PLAYER_SELECTED_CONTROLLER_FAVORITE:
                        case CellConfig.CELL_TYPE_PLAYER_SELECTED_CONTROLLER_FAVORITE_DOWNLOADED:
                        {
                            // Removing a favorite resets the download state, removes the track
                            // from local favorites and deletes it on the server, in that order.
                            mDatabase.setTrackDownloadState(((CellDataContainer)pCell.getTag()).mData.mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
                            mDatabase.removeTrackFromFavorites(((CellDataContainer)pCell.getTag()).mData.mBarcode);
                            WSManager.deleteUserTrack(((CellDataContainer)pCell.getTag()).mData.mBarcode, null);
                            
                            setFavoriteControls(false);
                            if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                            {
                                setFavoriteListControls(false);   
                            }
                            
                            refreshListData();
                            break;
                        }

                        case CellConfig.CELL_TYPE_PLAYER_PLAYLIST_MODIFY:
                        {
                            int lDeletedTrackPosition = ((CellDataContainer)pCell.getTag()).mPosition;
                            
                            // Removes the track from the player's playlist, then rewrites the
                            // header texts because the track count and total length have changed.
                            AudioPlayer.removeTrackFromPlaylist(lDeletedTrackPosition);

                            mListViewTextAlbum.setText(getString(R.string.STR_PLAYER_PLAYLIST_PLAYLIST)+ " " + AudioPlayer.getCurrentPlaylist().mName);
                            mListViewTextTracksInfo.setText(AudioPlayer.getCurrentTrackList().size()+ " "
                                    + getString(R.string.STR_PLAYER_ALBUM_TRACKS)
                                    + " - "
                                    + convertIntoMMSS(getAlbumTracksLenght(), false)+ (getAlbumTracksLenght() > 3600 ? "" : (" " + getString(R.string.STR_PLAYER_MINUTES))));  

                            refreshListData();

                            break;
                        }

                        default:
                            break;
                    }

                    break;
                }

            case CellConfig.CELL_ELEMENT_IMAGEBUTTON2:
                // The chosen track is kept until the playlist panel closes, for its case 64 click or
                // its new playlist.
                mTrackAddedToPlaylistFromSelection = ((CellDataContainer)pCell.getTag()).mData;
                                
                // Set before openPlaylistAddView is called, which reads it to show the
                // new-playlist button.
                mIsPlaylistAction = true;
                openPlaylistAddView();

                break;

            case CellConfig.CELL_ELEMENT_IMAGEBUTTON3:
                // Download the track
                if(mDatabase.getTrackDownloadState(((CellDataContainer)pCell.getTag()).mData.mBarcode) == DBMyMusic.STATE_ONLINE_ONLY)
                {
                    // The state is set to offline as the download starts, so the control cell
                    // switches to the downloaded type on the next refresh.
                    mDatabase.setTrackDownloadState(((CellDataContainer)pCell.getTag()).mData.mBarcode, DBMyMusic.STATE_OFFLINE);

                    addTrackToFavoritesBeforeDownloading(((CellDataContainer)pCell.getTag()).mData);
                    startDownloadingTrack(((CellDataContainer)pCell.getTag()).mData, this, ((CellDataContainer)pCell.getTag()).mData);
                    
                    setFavoriteControls(true);
                    if(AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_SINGLE_TRACK)
                    {
                        setFavoriteListControls(true);   
                    }
                    
                    mDatabase.refreshTrackStates();
                }
                else
                {
                    // Any other state is reset to online-only.
                    mDatabase.setTrackDownloadState(((CellDataContainer)pCell.getTag()).mData.mBarcode, DBMyMusic.STATE_ONLINE_ONLY);

                    mDatabase.refreshTrackStates();
                }

                refreshListData();

                break;

            default:
                break;
        }
    }

    /**
     * Moves the shared list into the picker panel. Callers set mIsPlaylistAction or
     * mIsArtistAction first. The new-playlist button shows for playlist picks and on tablets. The
     * refresh runs before the move, so the panel opens with picker rows.
     */
    private void openPlaylistAddView()
    {
        if(!mIsPlaylistAction && !mIsTabletView)
        {
            mPlaylistViewButtonNew.setVisibility(View.GONE);
        }
        else
        {
            Log.i("TEST", "SHOWING");
            mPlaylistViewButtonNew.setVisibility(View.VISIBLE);            
        }

        setPlaylistControls(true);

        mListContainer.removeAllViews();
        mPlaylistViewList.removeAllViews();


        mIsPlaylistActionFromList = true;
        // getNewData tests mIsArtistAction first, so an artist picker keeps listing artists even
        // though this flag is also set.
        mIsPlaylistAction = true;

        mUltraList.refreshViewAndData();

        mUltraListView.setVisibility(View.INVISIBLE);
        mPlayerView.setVisibility(View.VISIBLE);

        mPlaylistView.setVisibility(View.VISIBLE);
        mPlayerView.setVisibility(View.VISIBLE);

        mPlaylistView.setVisibility(View.VISIBLE);
        mPlayerNavigationContainer.setVisibility(View.GONE);

        // The header shows the list toggle while the panel covers the player view.
        mHeaderRightButtonInfo.setVisibility(View.VISIBLE);
        mHeaderRightButton.setVisibility(View.INVISIBLE);

        mPlaylistViewList.addView(mUltraList);
    }

    /**
     * Clears every picker and expansion flag and the chosen track, then refreshes so that
     * getNewData returns track rows before the list goes back into its normal container.
     */
    private void closePlaylistAddView()
    {
        setPlaylistControls(false);
        setArtististControls(false);
        
        mIsPlaylistAction = false;
        mIsArtistAction = false;
        mIsSelectedPressed = false;
        mTrackAddedToPlaylistFromSelection = null;
        
        mUltraList.refreshViewAndData();

        mListContainer.removeAllViews();
        mPlaylistViewList.removeAllViews();

        // The list returns to the list-view container, whichever container held it before.
        mListContainer.addView(mUltraList);

        mPlaylistView.setVisibility(View.INVISIBLE);

        mPlayerNavigationContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the icon and text colour for the player-view favorite button. The other set*Controls
     * methods below follow the same pattern, each for its own button.
     */
    private void setFavoriteControls(boolean pIsInFavorite)
    {
        if(pIsInFavorite)
        {
            mControlFavorite.setImageResource(R.drawable.player_button_controls_favorite_in);
            mControlFavoriteText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
        }
        else
        {
            mControlFavorite.setImageResource(R.drawable.player_button_controls_favorite);
            mControlFavoriteText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }
    
    private void setFavoriteListControls(boolean pIsInFavorite)
    {
        if(pIsInFavorite)
        {
            mListViewButtonFavorite.setImageResource(R.drawable.player_button_controls_favorite_in);
            mListViewButtonFavoriteText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
        }
        else
        {
            mListViewButtonFavorite.setImageResource(R.drawable.player_button_controls_favorite);
            mListViewButtonFavoriteText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }

    /**
     * Both downloading and downloaded states use the pressed icon.
     */
    private void setDownloadControls(boolean pIsDownloaded)
    {
        if (pIsDownloaded)
        {
            mControlDownload.setImageResource(R.drawable.player_button_download_pressed);
            mControlDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));

        }
        else
        {
            mControlDownload.setImageResource(R.drawable.player_button_download);
            mControlDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }
    
    private void setPlaylistControls(boolean pIsPlaylistVisible)
    {
        if(pIsPlaylistVisible)
        {
            mControlPlaylist.setImageResource(R.drawable.player_button_controls_playlist_in);
            mControlPlaylistText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
        }
        else
        {
            mControlPlaylist.setImageResource(R.drawable.player_button_controls_playlist);
            mControlPlaylistText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }
    
    private void setArtististControls(boolean pIsArtistRequested)
    {
        if(pIsArtistRequested)
        {
            mControlArtist.setImageResource(R.drawable.player_button_controls_artist_in);
            mControlArtistText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
        }
        else
        {
            mControlArtist.setImageResource(R.drawable.player_button_controls_artist);
            mControlArtistText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }
    
    private void setDownloadListControls(boolean pIsDownloaded)
    {
        if (pIsDownloaded)
        {
            mListViewButtonDownload.setImageResource(R.drawable.player_button_download_pressed);
            mListViewButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));

        }
        else
        {
            mListViewButtonDownload.setImageResource(R.drawable.player_button_download);
            mListViewButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }

    private void setModifierListControls(boolean pIsActive)
    {
        if (pIsActive)
        {
            mListViewButtonModify.setImageResource(R.drawable.player_button_modify_pressed);
            mListViewButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
        }
        else
        {
            mListViewButtonModify.setImageResource(R.drawable.player_button_modify);
            mListViewButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
        }
    }

    /**
     * Buffering shows the pause icon, since a press during buffering pauses. States other than the
     * four listed leave the icon as it is.
     */
    private void setPlayPauseButtonDrawable()
    {
        switch (AudioPlayer.getCurrentState())
        {
            case AudioPlayer.AUDIO_STATE_STARTED_BUFFERING:
            case AudioPlayer.AUDIO_STATE_STARTED_PLAYING:
                mPlayerPlayPause.setBackgroundResource(R.drawable.player_button_style_pause);
                break;

            case AudioPlayer.AUDIO_STATE_PAUSED:
            case AudioPlayer.AUDIO_STATE_FINISHED:
                mPlayerPlayPause.setBackgroundResource(R.drawable.player_button_style_play);
                break;

            default:
                break;
        }
    }

    /**
     * Delegates to the inherited checkAudioDownloadCancelled for every task this activity listens
     * to.
     */
    @Override
    public boolean isDownloadCancelled(DownloadTask pTask)
    {
        return checkIsAudioDownloadCancelled(pTask);
    }

    @Override
    public boolean canWorkInOfflineMode() {
        return true;
    }
    
    /**
     * Returns true at the first character that Character.isSpace does not count as space, tab,
     * newline, form feed or carriage return. "" and "   " give false; "  a" gives true.
     */
    private boolean checkPlaylistName(String pPlaylistName)
    {
        for(int i = 0;i<pPlaylistName.length();i++)
        {
            if(!Character.isSpace(pPlaylistName.charAt(i))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Phones only; tablet layouts keep both toggles hidden. The header shows the toggle that leads
     * away from the view recorded in mInitState.
     */
    private void manageHeaderButtons()
    {
        if(!mIsTabletView)
        {
            if(mInitState == STATE_PLAYER)
            {
                mHeaderRightButton.setVisibility(View.INVISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.VISIBLE);
            }
            else
            {
                mHeaderRightButton.setVisibility(View.VISIBLE);
                mHeaderRightButtonInfo.setVisibility(View.INVISIBLE);
            }
        }
    }
}
