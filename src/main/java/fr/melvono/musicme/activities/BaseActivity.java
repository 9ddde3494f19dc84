/*
 * Base for the app's screens. On creation it opens the statistics database and opens or discards
 * the user's music database according to the login settings. While the screen is visible, a
 * runnable posted through MusicMeApplication checks connectivity every second: it sends statistics
 * when the state becomes connected, refreshes the header player button, and finishes screens that
 * cannot work offline. The options menu is built from constant tables indexed by item id and
 * application state. Helpers format playlist and album text and build cover cells. Download
 * helpers mark items as downloading in DBMyMusic and queue ResourceManager tasks;
 * checkIsAudioDownloadCancelled reads that state back through each task's tag.
 */
package fr.melvono.musicme.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DBStatistics;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataRadio;
import fr.melvono.musicme.data.DataRadioTheme;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.tools.AESCrypter;
import fr.melvono.musicme.tools.AudioURLCreator;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.StatisticManager;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.customcomponents.CellElement;
import fr.fentefen.android.tools.debug.Log;
import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.FileCopier;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;
import fr.fentefen.android.tools.resource.IFileCopyProgress;
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.util.ArrayList;

/**
 *
 * BaseActivity - provide application menu and various helper functions.
 *
 */

public abstract class BaseActivity extends Activity implements IBaseActivityInterface, IConstants
{	

	/**
	 * The state starts as UNKNOWN, so the first checkOnline call always counts as a change and
	 * calls onConnectionStateChanged.
	 */
	private static final int CONNECTION_STATE_UNKNOWN = 0;
	private static final int CONNECTION_STATE_CONNECTED = 1;
	private static final int CONNECTION_STATE_NOT_CONNECTED = 2;
	
	protected DBMyMusic mDatabase;

	private Button          mPlayerButton;		
	private boolean 		mIsVisible;
	
	private int mCurrentConnectionState =  CONNECTION_STATE_UNKNOWN;
	
	/**
	 * Reposts itself every 1000 ms through the application handler; the chain ends on the first
	 * run that finds mIsVisible false, which onPause sets.
	 */
	private Runnable mConnectionCheck =  new Runnable() {
		
		public void run() {
			if (mIsVisible) {
				checkOnline();				
				MusicMeApplication.postDelayed(mConnectionCheck, 1000);
			}
		}
	};

	
	/**
	 * Hook for subclasses; by default it only refreshes the header button for the new state.
	 */
	public void onConnectionStateChanged() {
		configHeaderRightButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(getTAG(), "Created " + getTAG() + ".");			

		// A logged-in user who did not ask to stay logged in is logged out and the music database
		// destroyed; otherwise the database is initialised and, when online, the user's artists
		// are refreshed from the web service.
		DBStatistics.init(this);
        if (Settings.isUserLogged())
        {
            if (!Settings.isUserKeptLoggedIn())
            {
                WSManager.userLogout(null);
                DBMyMusic.destroyDatabase();
            }
            else
            {
                DBMyMusic.init(this);
                if (MusicMeApplication.isOnline())
                    DBMyMusic.updateUserArtistFromWS(null);
            }
        }
	
        // Read after the login branch so the field reflects any init or destroy done above.
        mDatabase = DBMyMusic.getInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Read again because DBMyMusic is a static instance that another screen's onCreate may
		// have initialised or destroyed since this screen was created.
		mDatabase = DBMyMusic.getInstance();
		configHeaderRightButton();
		Log.i(getTAG(), "Resumed " + getTAG() + ".");		
		// The first check runs at once, before the one-second polling loop starts, so a screen
		// that needs the network can finish immediately.
		checkOnline();		
		mIsVisible = true;	
		MusicMeApplication.postDelayed(mConnectionCheck, 1000);
	}
	
	/**
	 * Maps isOnline to CONNECTED or NOT_CONNECTED and acts only on a change: a switch to connected
	 * sends pending statistics, and any change calls onConnectionStateChanged.
	 */
	private void checkOnline() {
		int lState = MusicMeApplication.isOnline() ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_NOT_CONNECTED; 
		if (lState != mCurrentConnectionState) {				
			mCurrentConnectionState = lState;
			if (mCurrentConnectionState == CONNECTION_STATE_CONNECTED) {
				StatisticManager.sendStatistics();
			}
			onConnectionStateChanged();
		}		
		// Runs on every check, not only on a change, so a screen that needs the network finishes
		// on the first check that finds no connection.
		if (!this.canWorkInOfflineMode() && (mCurrentConnectionState == CONNECTION_STATE_NOT_CONNECTED)) {
			this.finish();
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();

        // The tracker is used only when getInstance returns one; the same check guards onStop and
        // trackAction.
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        if (easyTracker != null) {
        	easyTracker.activityStart(this);
        }
    }
	
	@Override
    public void onStop() {
        super.onStop();
        
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        if (easyTracker != null) {
	        easyTracker.activityStop(this);
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(getTAG(), "Paused " + getTAG() + ".");				
		mIsVisible = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			Log.i(getTAG(), "Activity " + getTAG() + " is being finished.");
		}
	}
	
	//---- Header -------
		
	public boolean isHeaderPlayerButtonEnabled() {	
		return true;
	}
	
	/**
	 * Looks up the button on each call, so every layout used by a subclass must contain
	 * R.id.layout_header_button_right; otherwise findViewById returns null and setVisibility
	 * throws.
	 */
	public void configHeaderRightButton() {		
		mPlayerButton = (Button) this.findViewById(R.id.layout_header_button_right);		
		// When the player button is disabled it is made INVISIBLE rather than GONE, so it still
		// takes its place in the header layout.
		if (isHeaderPlayerButtonEnabled()) {
			mPlayerButton.setVisibility(View.VISIBLE);
			mPlayerButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					Intent lIntent = new Intent(BaseActivity.this,PlayerActivity.class);
					startActivity(lIntent);	
				}
			});
		} else {
			mPlayerButton.setVisibility(View.INVISIBLE);
		}
		
	}	
	
	@Override
	public String getTAG() {
		return getClass().getSimpleName();
	}
			
	//------Menu ------	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Create the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu is shown, so it clears first to avoid duplicate items. Each
		// item gets id and order i, and its icon and enabled flag come from the tables at row i
		// and the current application-state column.
		menu.clear();
		if (isMenuEnabled()) {
			/* Build menu */
			MenuItem lItem;
			for(int i =0; i<MENU_ID_COUNTER; i++)
			{
				lItem = menu.add(Menu.NONE, i, i, MENU_NAMES_STRINGS[i]);
				lItem.setIcon(getResources().getDrawable(MENU_ICON_RESOURCE[i][MusicMeApplication.getApplicationState()]));	
				lItem.setEnabled(MENU_ENABLED_BOOLEANS[i][MusicMeApplication.getApplicationState()]);
			}
		}
		return true;
	}

	/**
	 * The item id, which is the row index set in onPrepareOptionsMenu, is cast to byte and selects
	 * the target class together with the current application state.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle item selection */
		Intent lNewActivity = new Intent(null,null,this,MENU_CLASS_NAMES[(byte)item.getItemId()][MusicMeApplication.getApplicationState()]);
		startActivity(lNewActivity);
		return true;
	}
	

	public boolean isMenuEnabled() {
		return true;
	}

	//------ Various helpers --------
	
	
	protected String createPlaylistDurationString(DataPlaylist pPlaylist) {
		// Duration is in seconds and truncated by integer division: 1 track of 245 s gives "1
		// <title> - 4 <minutes>"; 3 tracks give the plural title string.
		return  pPlaylist.mNumberOfTracks + " " 													// Numbers of tracks
				+ (pPlaylist.mNumberOfTracks == 1 ? getString(R.string.STR_MYMUSIC_SCREEN_TITLE): getString(R.string.STR_MYMUSIC_SCREEN_TITLES))+ " - " 	// titles
				+ pPlaylist.mDuration / 60 + " "														// Playlist duration in minutes
				+ getString(R.string.STR_MYMUSIC_SCREEN_MINUTES); 
	};

	
	
	/**
	 * @param pAlbum : DataAlbum data.
	 * @return String with format (date include)
	 * 		   NbTracks titre - Mois Annee
	 * 		   NbTracks titres - Mois Annee  (si plusieurs)
	 */
	protected String createAlbumTracksString(DataAlbum pAlbum) {
		// Only the track word differs. Counts of 0 and 1 both use the singular string, because the
		// test is strictly greater than 1.
		return pAlbum.mNumberOfTracks > 1 ? 
						(pAlbum.mNumberOfTracks + " " + getString(R.string.STR_ARTIST_TRACKS) + " - " + createAlbumReleaseDate(pAlbum.mDate)) :
						(pAlbum.mNumberOfTracks + " " + getString(R.string.STR_ARTIST_TRACK) + " - " + createAlbumReleaseDate(pAlbum.mDate));	
		
	}
	/**
	 * @param pDate : date of release
	 * @return String with format Mois Annee or ""
	 */
	protected String createAlbumReleaseDate(String pDate) {			
		// Expects a date starting "YYYY-MM". "2012-03-15" gives year "2012" and month 3, so
		// months[2] + " 2012". A null, too short or non-numeric date, or a month outside the
		// array, throws and yields "".
		try {
			String lReleaseDate = "";			
			String lYear = pDate.substring(0, 4);
			int lMonth = Integer.valueOf(pDate.substring(5, 7));
			String[] MonthsArray = getResources().getStringArray(R.array.months);
			lReleaseDate = MonthsArray[lMonth - 1] + " " + lYear; 			
			return lReleaseDate;
		}
		catch (Exception e) {
				return "";
		}
	}

	
	protected CellElement createTrackImageElement(DataTrack pTrack) {	
		// Each cell element pairs the remote cover URL with the local file name built by the
		// matching make*Name helper.
		return new CellElement(CellConfig.CELL_ELEMENT_IMAGE1, new ResourceDescriptor(pTrack.mCoverUrl, this.makeTrackCoverImageName(pTrack.mBarcode)));
	}
	
	
	protected CellElement createAlbumImageElement(DataAlbum pAlbum) {
		return new CellElement(CellConfig.CELL_ELEMENT_IMAGE1, new ResourceDescriptor(pAlbum.mCoverUrl, this.makeAlbumCoverImageName(pAlbum.mBarcode)));		
	}	
	
	protected CellElement createRadioThemeImageElement(DataRadioTheme pRadioTheme) {
		// Radio theme covers are the only ones that pass a scale type, FIT_XY.
		return new CellElement(CellConfig.CELL_ELEMENT_IMAGE1, new ResourceDescriptor(pRadioTheme.mCoverUrl, this.makeRadioThemeCoverImageName(pRadioTheme.mId), ImageView.ScaleType.FIT_XY));		
	}

	protected CellElement createRadioImageElement(DataRadio pRadio) {
		return new CellElement(CellConfig.CELL_ELEMENT_IMAGE1, new ResourceDescriptor(pRadio.mCoverUrl, this.makeRadioCoverImageName(pRadio.mId)));
	}
	

	/**
	 * Adds the track only when it is not yet a favourite, updating both the local database and the
	 * web service.
	 */
	protected void addTrackToFavoritesBeforeDownloading(DataTrack pTrack) {		
		if (!DBMyMusic.getInstance().isTrackInFavorite(pTrack.mBarcode)) {
			DBMyMusic.getInstance().addFavoriteTrack(pTrack);
			WSManager.addUserTrack(pTrack,null);
		}		
	}
	
	protected void startDownloadingTrack(DataTrack pTrack, final IDownloadFinishedListener pListener, Object pTrackAlbumOrPlaylist) {
		// The state is set before any task starts, so checkIsAudioDownloadCancelled sees
		// DOWNLOADING until something else changes it.
		DBMyMusic.getInstance().setTrackDownloadState(pTrack.mBarcode, DBMyMusic.STATE_DOWNLOADING);
		
		// If the track is in the audio cache, copy it instead of downloading it again
		if (ResourceManager.isFileAvailable("audiocache_" + pTrack.mBarcode) && !ResourceManager.isFileAvailable(this.makeAudioFileName(pTrack.mBarcode))) {
			final DownloadTask lFakeTask = new DownloadTask(new ResourceDescriptor("",this.makeAudioFileName(pTrack.mBarcode)), pListener, 0, null, 1, null, null);
			new FileCopier(this, 0, "audiocache_" + pTrack.mBarcode, 1, 
					this.makeAudioFileName(pTrack.mBarcode), false, true, new AESCrypter(), new IFileCopyProgress() {					
						
						@Override
						public void onCopyProgressUpdate(FileCopier pCopier, int pCurrentCopiedAmount, int pFileSize) {							
						}
						
						@Override
						public void onCopyFinished(FileCopier pCopier) {
							 MusicMeApplication.post( new Runnable() {
								 
								 @Override
								public void run() {
									 pListener.onDownloadTaskSuccessful(lFakeTask);
								}
							 });
						}
					}
			).copy();			
		}
		else {
			// Otherwise the audio is queued at the current minimum priority, with an empty URL, an
			// AudioURLCreator, and the track, album or playlist as its tag.
			ResourceManager.addTask(new ResourceDescriptor("",this.makeAudioFileName(pTrack.mBarcode)), ResourceManager.getCurrentMinPriority(), pListener, null, 1, new AESCrypter(), new AudioURLCreator(), pTrackAlbumOrPlaylist);
		}		
		// The track cover is queued at maximum priority on both paths.
		ResourceManager.addTask(new ResourceDescriptor(pTrack.mCoverUrl, this.makeTrackCoverImageName(pTrack.mBarcode)),ResourceManager.getCurrentMaxPriority(),null);	
		this.trackAction("startDownloadingTrack");
	}	
	
	protected void startDownloadingAlbum(final DataAlbum pAlbum, final ArrayList<DataTrack> pAlbumTracks, final IDownloadFinishedListener pListener) {
		// The album and its given tracks are added to favourites only when the album is not
		// already in the database.
		if (!DBMyMusic.getInstance().isAlbumInDatabase(pAlbum.mBarcode)) {
			DBMyMusic.getInstance().addFavoriteAlbum(pAlbum, pAlbumTracks);
			WSManager.addUserAlbum(pAlbum, null);
		}
		
		ArrayList<DataTrack> lTracksToAdd;
		lTracksToAdd = new ArrayList<DataTrack>();
				
		DBMyMusic.getInstance().setAlbumDownloadState(pAlbum.mBarcode, DBMyMusic.STATE_DOWNLOADING);				
		final ArrayList<DataTrack> lTracksToDownload = DBMyMusic.getInstance().getAlbumTracks(pAlbum.mBarcode, true);
		
		// If the database already holds the album's tracks, each is downloaded with the album as
		// tag; otherwise the tracks are fetched from the web service first.
		if (lTracksToDownload.size() > 0) {
			
			for (DataTrack lTrack : lTracksToDownload) {
				startDownloadingTrack(lTrack, pListener,pAlbum);	
			}
			ResourceManager.addTask(new ResourceDescriptor(pAlbum.mCoverUrl, this.makeAlbumCoverImageName(pAlbum.mBarcode)),ResourceManager.getCurrentMaxPriority(),null);
		}
		else {
			// Asynchronous: the callback receives lTracksToAdd filled by the web service, stores
			// it for the album, then starts each track and the album cover.
			WSManager.getAlbumTracks(pAlbum.mBarcode, lTracksToAdd, new IRefreshable() {
		
			public void refreshViewAndData() {				
				DBMyMusic.getInstance().setAlbumTracks(lTracksToAdd, pAlbum.mBarcode);
				for (DataTrack lTrack : lTracksToAdd) {
					startDownloadingTrack(lTrack, pListener,pAlbum);	
				}
				ResourceManager.addTask(new ResourceDescriptor(pAlbum.mCoverUrl, BaseActivity.this.makeAlbumCoverImageName(pAlbum.mBarcode)),ResourceManager.getCurrentMaxPriority(),null);				
			}			
				
			public void refreshView() {}
				}, true, false);  
		}	
		this.trackAction("startDownloadingAlbum");
	}	
	
	protected void startDownloadingPlaylist(final DataPlaylist pPlaylist, final IDownloadFinishedListener pListener) {
		// Playlist tracks always come from the web service; when it returns none, no track
		// download starts.
		DBMyMusic.getInstance().setPlaylistDownloadState(pPlaylist.mId, DBMyMusic.STATE_DOWNLOADING);
        final ArrayList<DataTrack> lPlaylistTracks = new ArrayList<DataTrack>();
		WSManager.getPlaylistTracks(pPlaylist.mId, lPlaylistTracks, new IRefreshable() {
			
			public void refreshViewAndData() {
				if (lPlaylistTracks.size() > 0) {	
					DBMyMusic.getInstance().setPlaylistTracks(lPlaylistTracks, pPlaylist.mId);    	
			    	for (DataTrack lTrack : lPlaylistTracks) {
			    		startDownloadingTrack(lTrack, pListener,pPlaylist);	
			    	}
				}
			}

			public void refreshView() {
			}
		}, true); 	
		this.trackAction("startDownloadingPlaylist");
	}
	
	/**
	 * @param pTask, associated with audio
	 * @return true is task associated with tag must not be downloading anymore
	 */
	protected boolean checkIsAudioDownloadCancelled(DownloadTask pTask) {
		// The tag is the object given to startDownloadingTrack; a task counts as cancelled once
		// that item's stored state is no longer DOWNLOADING. A null tag or another type returns
		// false.
		boolean lIsCancelled = false;
		Object lTag = pTask.getTag();
		if (lTag != null) {
			if (lTag instanceof DataTrack) {
				if (!(DBMyMusic.getInstance().getTrackDownloadState(((DataTrack)lTag).mBarcode) == DBMyMusic.STATE_DOWNLOADING)) {
					lIsCancelled = true;
				}
			}
			else if (lTag instanceof DataAlbum) {
				if (!(DBMyMusic.getInstance().getAlbumDownloadState(((DataAlbum)lTag).mBarcode) == DBMyMusic.STATE_DOWNLOADING)) {
					lIsCancelled = true;
				}
			}
			else if (lTag instanceof DataPlaylist) {
				if (!(DBMyMusic.getInstance().getPlaylistDownloadState(((DataPlaylist)lTag).mId) == DBMyMusic.STATE_DOWNLOADING)) {
					lIsCancelled = true;
				}
			}
		}
		return lIsCancelled;
	}
	
	/**
	 * Parse pTask to determine if it is used for download an audio and retrieve its barcode associated
	 * @param pTask
	 * @return
	 */
	public String getAudioBarcodeFromTask(DownloadTask pTask) {
		// "audio_123" gives "123"; any other name gives null, as does an exception such as a null
		// file name.
		String lResult = null;
		try {
			if (pTask.getFileName().startsWith("audio_")) {
				lResult = pTask.getFileName().substring(6, pTask.getFileName().length());
			}
		}
		catch (Exception e) {
			
		}
		return lResult;
	}
	
	/**
	 * These prefixes must match the names used when queuing tasks, because getAudioBarcodeFromTask
	 * and the cache check rely on them.
	 */
	public String makeAlbumCoverImageName(String pAlbumBarcode) {
		return "album_" + pAlbumBarcode;
	}
	
	public String makeTrackCoverImageName(String pTrackBarcode) {
		return "track_" + pTrackBarcode;
	}
	
	public String makeRadioCoverImageName(int pRadioId) {
		return "radio_" + pRadioId;
	}
	
	public String makeRadioThemeCoverImageName(int pRadioThemeId) {
		return "radiotheme_" + pRadioThemeId;
	}
	
	
	public String makeAudioFileName(String pTrackBarcode) {
		return "audio_" + pTrackBarcode;
	}
	
	public String makeArtistImageName(String pArtistName) {
		return "artist_" + pArtistName;
	}
	
	/**
	 * The search key opens SearchActivity instead of the system search dialog.
	 */
	public boolean onSearchRequested() {
		Intent lSearchIntent = new Intent(this, SearchActivity.class);
	    startActivity(lSearchIntent);
	    return true;
	}
	
	/**
	 * Sends an event in the "player" category with no value; the label may be null.
	 */
	protected void trackAction(String action, String label)
	{
		EasyTracker easyTracker = EasyTracker.getInstance(this);
        if (easyTracker != null) {
        	easyTracker.send(MapBuilder
                .createEvent("player",      // Event category (required)
                             action,  // Event action (required)
                             label,   // Event label
                             null)            // Event value
                .build()
            );
        }
	}
	
	protected void trackAction(String action)
	{
		trackAction(action,null);
	}
}
