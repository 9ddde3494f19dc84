/*
 * Runs a screen that lists the user's saved playlists, artists, albums and songs, with one
 * UltraList per category and three modes: normal, modify and download. getNewData builds the cells
 * from the database for the current category and mode, and cell clicks, image-button clicks and
 * checkbox changes all call back into this activity. In download mode, ticks and unticks are
 * collected in per-category selected and unselected lists, and the accept button turns them into
 * downloads or file deletions on the connection type the code accepts. In modify mode, each delete
 * button acts at once through the web service. Connection changes, database load or sync
 * completion and finished downloads all refresh the visible list.
 */
package fr.melvono.musicme.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.Data;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataArtist;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.data.IDBMyMusicLoaded;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.customcomponents.CellElement;
import fr.fentefen.android.tools.customcomponents.IUltraListCellCheckBoxChecked;
import fr.fentefen.android.tools.customcomponents.IUltraListCellImageButtonClick;
import fr.fentefen.android.tools.customcomponents.IUltraListDataProvider;
import fr.fentefen.android.tools.customcomponents.IUltraListFastScrollLetters;
import fr.fentefen.android.tools.customcomponents.IUltraListOnClickListener;
import fr.fentefen.android.tools.customcomponents.UltraList;
import fr.fentefen.android.tools.customcomponents.UltraListCell;
import fr.fentefen.android.tools.debug.Log;
import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as data provider, click listener, checkbox and image-button handler and fast-scroll
 * letter source for all of its UltraLists, so every callback branches on the current filter, the
 * current mode or the cell type.
 */
public class MyMusicActivity extends BaseActivity implements IConstants,
		IRefreshable, 
		IUltraListDataProvider,
		IUltraListOnClickListener,
		IDBMyMusicLoaded,
		IDownloadFinishedListener,
		IUltraListCellImageButtonClick,
		IUltraListCellCheckBoxChecked,
		IUltraListFastScrollLetters{
	
	public static final String TAG = "MyMusicActivity";
	
	//User interface elements
	TextView mTitle;
	Button mPlayerButton;
	/**
	 * Holds one list per category filter, indexed by the filter constant. Only the list for
	 * mCurrentCategoryFilter is attached to mUltraListContainer at any time.
	 */
	UltraList[] mUltraList;
	LinearLayout mUltraListContainer;
	ToggleButton mPlaylistToggleButton;
	ToggleButton mAlbumToggleButton;
	ToggleButton mArtistToggleButton;
	ToggleButton mSongToggleButton;
	TextView mButtonDownloadText;
	RelativeLayout mButtonDownloadContainer;
	TextView mButtonModifyText;
	/**
	 * Its tag holds MY_MUSIC_STATE_DOWNLOAD, which the mode listener reads back as the new mode.
	 */
	ToggleButton mButtonDownload;
	/**
	 * Its tag holds MY_MUSIC_STATE_MODIFY, which the mode listener reads back as the new mode.
	 */
	ToggleButton mButtonModify;
	RelativeLayout mButtonAcceptChangesContainer;
	ImageButton mButtonAcceptChanges;
	
	//Variables for keeping track of application state
	int mCurrentCategoryFilter;
	/**
	 * Holds MY_MUSIC_STATE_NORMAL, MY_MUSIC_STATE_MODIFY or MY_MUSIC_STATE_DOWNLOAD. getNewData
	 * picks the cell layout from it, and any other value makes getNewData return null.
	 */
	private int mCurrentDownloadModifyState;
	private boolean mIsContentRefreshNeeded;
	
	//Items checked or unchecked for download, applied when the changes are accepted
	private ArrayList<DataPlaylist> mSelectedPlaylistList = new ArrayList<DataPlaylist>();
	/**
	 * Collects items the user unticked in download mode. On accept, their tracks' audio files are
	 * deleted and the items are set back to online-only.
	 */
	private ArrayList<DataPlaylist> mUnSelectedPlaylistList = new ArrayList<DataPlaylist>();
	
	private ArrayList<DataAlbum> mSelectedAlbumList = new ArrayList<DataAlbum>();
	private ArrayList<DataAlbum> mUnSelectedAlbumList = new ArrayList<DataAlbum>();
	
	private ArrayList<DataTrack> mSelectedTrackList = new ArrayList<DataTrack>();
	private ArrayList<DataTrack> mUnSelectedTrackList = new ArrayList<DataTrack>();
	
	/**
	 * When true, the accept button applies the selected and unselected lists. When false, it only
	 * resets the controls.
	 */
	private boolean mIsDownloadAction; 
	
	//The CellDataContainer contains a Data object and a name used for the fast scroll letters
	private class CellDataContainer {
		public Data mData;
		public String mName;
		
		public CellDataContainer(Data pData, String pName) {
			mData = pData;
			mName = pName;
		}
	}
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the database is ready, track states are refreshed now. Otherwise this activity
		// registers to be told later, and onDBMyMusicIsLoaded or onDBMyMusicIsSynced refreshes the
		// list.
		if (!DBMyMusic.isStillLoading() && !DBMyMusic.isStillSyncing()) {
			mDatabase.refreshTrackStates();
		}
		else {
			Log.i(TAG, "Database is still loading, adding listener...");
			DBMyMusic.setOnLoadListener(this);
		}
		// Must run before checkArtistCategoryVisibility, which uses the artist toggle button
		// created here.
		initViewElementsAndControls();
		checkArtistCategoryVisibility();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the database on every pause, so changes made on this screen persist even if the
		// activity is not resumed.
		DBMyMusic.cleanupAndSaveCurrentDatabase();
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkArtistCategoryVisibility();
		
		switch (mCurrentCategoryFilter) {
		case MY_MUSIC_ARTISTS:
			// The artist list comes from the web service, so it is only reloaded when online.
			if (MusicMeApplication.isOnline())
			{
	        	DBMyMusic.updateUserArtistFromWS(this);
			}
			break;
		default:
			break;
		}
        
        mUltraList[mCurrentCategoryFilter].refreshViewAndData();
        
        // The artist category is unavailable offline. If it was showing, the screen falls back to
        // playlists.
        if (!MusicMeApplication.isOnline()) {
        	if (mCurrentCategoryFilter == MY_MUSIC_ARTISTS) {
        		mCurrentCategoryFilter = MY_MUSIC_PLAYLISTS;
        		mUltraList[mCurrentCategoryFilter].refreshViewAndData();
        		
        		// setChecked fires the shared filter listener when the state changes. That
        		// listener swaps the container to the playlist list and resets the download and
        		// modify mode.
        		mPlaylistToggleButton.setChecked(true);
        		mArtistToggleButton.setChecked(false);
        		mAlbumToggleButton.setChecked(false);
        		mSongToggleButton.setChecked(false);
        	}
        }
	}
	

	@Override
	public void onConnectionStateChanged() {
		super.onConnectionStateChanged();
		// Enables or disables the modify and download buttons to match the new connection state
		// before the list is rebuilt.
		manageModifyAndDownloadControls();
		
		if (!MusicMeApplication.isOnline())
		{
			// The toast is shown only when a download was actually in progress. Cancelling runs in
			// every offline case.
			if (mDatabase.isAnyFileDownloading()) {
				Toast lToastConnectionError = Toast.makeText(getApplicationContext(), getText(R.string.STR_CONNECTION_ERROR), Toast.LENGTH_SHORT);
				lToastConnectionError.show();
			}
			mDatabase.cancelAllDownloadingFiles();
		}
		
        mUltraList[mCurrentCategoryFilter].refreshViewAndData();
	}

	/**
	 * Download and modify actions need a connection, so both buttons are enabled only when online.
	 */
	private void manageModifyAndDownloadControls()
	{
		if (MusicMeApplication.isOnline())
		{
			mButtonModify.setEnabled(true);
			mButtonDownload.setEnabled(true);
		}
		else
		{
			mButtonModify.setEnabled(false);
			mButtonDownload.setEnabled(false);
		}
	}
	
	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_my_music);
		
		mUltraListContainer = (LinearLayout) findViewById(R.id.layout_my_music_list_container);
		// Builds all category lists up front, each with its own id. The same id comes back in
		// getNewData and the other callbacks, although those callbacks decide from
		// mCurrentCategoryFilter and the cell type.
		mUltraList = new UltraList[MY_MUSIC_FILTER_COUNT];
		for (int i = 0; i < MY_MUSIC_FILTER_COUNT; i++) {
			mUltraList[i] = new UltraList(this, getLayoutInflater(), i, this, this, true, false, this, null);
			mUltraList[i].initialize();
			mUltraList[i].setVerticalFadingEdgeEnabled(false);
			mUltraList[i].setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER)));
			mUltraList[i].setDividerHeight(1);
		}
		mUltraListContainer.addView(mUltraList[mCurrentCategoryFilter]);
		// The screen always starts on playlists in normal mode, with nothing pending to download.
		mCurrentCategoryFilter = MY_MUSIC_PLAYLISTS;		
		mCurrentDownloadModifyState = MY_MUSIC_STATE_NORMAL;
		mIsContentRefreshNeeded = false;
		mIsDownloadAction = false;
		mPlayerButton = (Button) findViewById(R.id.layout_header_button_right);
		mPlaylistToggleButton = (ToggleButton) findViewById(R.id.layout_my_music_filter_button_playlists);
		// The filter constant is stored as the tag so the shared listener can tell which category
		// a button stands for.
		mPlaylistToggleButton.setTag(Integer.valueOf(MY_MUSIC_PLAYLISTS));
		mArtistToggleButton = (ToggleButton) findViewById(R.id.layout_my_music_filter_button_artists);
		mArtistToggleButton.setTag(Integer.valueOf(MY_MUSIC_ARTISTS));
		mAlbumToggleButton = (ToggleButton) findViewById(R.id.layout_my_music_filter_button_albums);
		mAlbumToggleButton.setTag(Integer.valueOf(MY_MUSIC_ALBUMS));
		mSongToggleButton = (ToggleButton) findViewById(R.id.layout_my_music_filter_button_songs);
		mSongToggleButton.setTag(Integer.valueOf(MY_MUSIC_SONGS));
		mCurrentCategoryFilter = MY_MUSIC_PLAYLISTS;
		
		//Listener for filter buttons
		CompoundButton.OnCheckedChangeListener lOnCheckedChangeListenerFilterButton  = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				
				// A ToggleButton flips on each tap, so tapping the filter already shown unchecks
				// it. This branch re-checks it and leaves any active modify or download mode.
				if ((Integer)buttonView.getTag() == mCurrentCategoryFilter) {
					buttonView.setChecked(true);
					
					//Set the download and modify button back to normal if selected
					if (mCurrentDownloadModifyState != MY_MUSIC_STATE_NORMAL) {
						mButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
						mButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
						mCurrentDownloadModifyState = MY_MUSIC_STATE_NORMAL;
						mUltraList[mCurrentCategoryFilter].refreshViewAndData();
						mButtonDownload.setChecked(false);
						mButtonModify.setChecked(false);
						mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
					}
				}
				
				if (isChecked) {
					// Switching category swaps the attached list and returns to normal mode. The
					// tapped button is checked again after all four are cleared, so it ends up as
					// the only checked filter.
					mCurrentCategoryFilter = (Integer)buttonView.getTag();
					mUltraListContainer.removeAllViews();
					mUltraListContainer.addView(mUltraList[mCurrentCategoryFilter]);
					mButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
					mButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
					mPlaylistToggleButton.setChecked(false);
					mArtistToggleButton.setChecked(false);
					mAlbumToggleButton.setChecked(false);
					mSongToggleButton.setChecked(false);
					buttonView.setChecked(true);
					
					//Manage Download-Modify Button states
					mCurrentDownloadModifyState = MY_MUSIC_STATE_NORMAL;
					mButtonDownload.setChecked(false);
					mButtonModify.setChecked(false);
					if (mCurrentCategoryFilter == MY_MUSIC_ARTISTS)
					{
						if (MusicMeApplication.isOnline())
						{
			        		DBMyMusic.updateUserArtistFromWS(MyMusicActivity.this);
						}
					}
					refreshViewAndData();
					// Shows or hides the download button for the new category, and hides the
					// accept button.
					manageModifyAndDownloadButtonStates();
				}
			}
		};
		
		mPlaylistToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListenerFilterButton);
		mArtistToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListenerFilterButton);
		mAlbumToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListenerFilterButton);
		mSongToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListenerFilterButton);

		mTitle = (TextView) findViewById(R.id.layout_header_title);
		mTitle.setText(getString(R.string.STR_HEADER_TITLE_MY_MUSIC));
		
		mButtonAcceptChangesContainer = (RelativeLayout) findViewById(R.id.layout_my_music_modify_button_ok_container);
		mButtonAcceptChanges = (ImageButton) findViewById(R.id.layout_my_music_modify_button_ok);
		// Applies the choices of the mode that was active and then returns to normal mode. The
		// reset at the end runs in every case, even when nothing was applied.
		mButtonAcceptChanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsDownloadAction)
				{
					//Downloads are only allowed over a WiFi connection
					if (ResourceManager.getConnectionType() == 2)
					{
						// Only the choices of the category now shown are applied. Choices left in
						// another category's lists stay until the next download session clears
						// them.
						switch (mCurrentCategoryFilter) {
						case MY_MUSIC_PLAYLISTS:
						{
							Iterator<DataPlaylist> lIterator = mSelectedPlaylistList.iterator();
							while (lIterator.hasNext()) {
								DataPlaylist lPlaylist = lIterator.next();
								// Each ticked playlist is passed to startDownloadingPlaylist,
								// along with this activity.
								startDownloadingPlaylist(lPlaylist, MyMusicActivity.this);
							}
							lIterator = mUnSelectedPlaylistList.iterator();
							while (lIterator.hasNext()) {
								DataPlaylist lPlaylist = lIterator.next();
								// For each unticked playlist, every track's audio file is deleted
								// and the track is marked online-only, and then the playlist
								// itself is marked online-only.
								ArrayList<DataTrack> lTracksToDelete = mDatabase.getPlaylistTracks(lPlaylist.mId, true);
								Iterator<DataTrack> lIteratorTracks = lTracksToDelete.iterator();
								while (lIteratorTracks.hasNext()) {
									DataTrack lDeletedTrack = lIteratorTracks.next();
									ResourceManager.deleteFile(makeAudioFileName(lDeletedTrack.mBarcode));
									mDatabase.setTrackDownloadState(lDeletedTrack.mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
								}
								mDatabase.setPlaylistDownloadState(lPlaylist.mId, DBMyMusic.STATE_ONLINE_ONLY);
							}
							mSelectedPlaylistList.clear();
							mUnSelectedPlaylistList.clear();
							break;
						}
						case MY_MUSIC_ARTISTS:
							// Artists cannot be downloaded, so the download lists have nothing to
							// apply here.
							break;
						case MY_MUSIC_ALBUMS:
							Iterator<DataAlbum> lAlbumIterator = mSelectedAlbumList.iterator();
							while (lAlbumIterator.hasNext()) {
								DataAlbum lAlbum = lAlbumIterator.next();
								// The album's tracks are fetched from the database and passed
								// along with the album to start the download.
								startDownloadingAlbum(lAlbum, mDatabase.getAlbumTracks(lAlbum.mBarcode, true), MyMusicActivity.this);
							}
							lAlbumIterator = mUnSelectedAlbumList.iterator();
							while (lAlbumIterator.hasNext()) {
								DataAlbum lAlbum = lAlbumIterator.next();
								ArrayList<DataTrack> lTracksToDelete = mDatabase.getAlbumTracks(lAlbum.mBarcode, true);
								Iterator<DataTrack> lIterator = lTracksToDelete.iterator();
								while (lIterator.hasNext()) {
									DataTrack lDeletedTrack = lIterator.next();
									ResourceManager.deleteFile(makeAudioFileName(lDeletedTrack.mBarcode));
									mDatabase.setTrackDownloadState(lDeletedTrack.mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
								}
								mDatabase.setAlbumDownloadState(lAlbum.mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
							}
							mSelectedAlbumList.clear();
							mUnSelectedAlbumList.clear();
							break;
						case MY_MUSIC_SONGS:
							Iterator<DataTrack> lTrackIterator = mSelectedTrackList.iterator();
							while (lTrackIterator.hasNext()) {
								DataTrack lTrack = lTrackIterator.next();
								// The track is passed both as the item to download and as the last
								// argument of startDownloadingTrack.
								startDownloadingTrack(lTrack, MyMusicActivity.this, lTrack);
							}
							lTrackIterator = mUnSelectedTrackList.iterator();
							while (lTrackIterator.hasNext()) {
								DataTrack lTrack = lTrackIterator.next();
								ResourceManager.deleteFile(makeAudioFileName(lTrack.mBarcode));
								mDatabase.setTrackDownloadState(lTrack.mBarcode, DBMyMusic.STATE_ONLINE_ONLY);
							}
							mSelectedTrackList.clear();
							mUnSelectedTrackList.clear();
							break;
						default:
							break;
						}
					}
					else
					{
						// In this branch nothing is applied and the lists are not cleared. The
						// next entry into download mode clears them.
						Toast lToast = Toast.makeText(getApplicationContext(), R.string.STR_CONNECTION_NOT_WIFI, Toast.LENGTH_LONG);
						lToast.show();
					}
				}
				mIsDownloadAction = false;
				// Track states are refreshed after any downloads start and any deletions finish,
				// so the list rebuilt below shows the new states.
				mDatabase.refreshTrackStates();
				mButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
				mButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
				mButtonModify.setChecked(false);
				mButtonDownload.setChecked(false);
				mCurrentDownloadModifyState = MY_MUSIC_STATE_NORMAL;
				mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
				mUltraList[mCurrentCategoryFilter].refreshViewAndData();
			}
		});
		
		
		mButtonDownload = (ToggleButton) findViewById(R.id.layout_my_music_modify_button_download);
		mButtonDownloadContainer = (RelativeLayout) findViewById(R.id.layout_my_music_modify_button_download_container);
		mButtonDownloadText = (TextView) findViewById(R.id.layout_my_music_modify_button_download_text);
		mButtonDownload.setTag(Integer.valueOf(MY_MUSIC_STATE_DOWNLOAD));
		
		mButtonModify = (ToggleButton) findViewById(R.id.layout_my_music_modify_button_modify);
		mButtonModifyText = (TextView) findViewById(R.id.layout_my_music_modify_button_modify_text);
		mButtonModify.setTag(Integer.valueOf(MY_MUSIC_STATE_MODIFY));
		
		// Shared by the download and modify buttons. The tag of the tapped button becomes the new
		// mode.
		CompoundButton.OnCheckedChangeListener lOnCheckedChangeListenerStateButton  = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Tapping the active mode button a second time leaves the mode. The selected lists
				// are cleared here; a new download session clears both kinds of list.
				if ((Integer)buttonView.getTag() == mCurrentDownloadModifyState) {
					buttonView.setChecked(false);
					mCurrentDownloadModifyState = MY_MUSIC_STATE_NORMAL;
					mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
					mButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
					mButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
					mUltraList[mCurrentCategoryFilter].refreshViewAndData();
					mSelectedAlbumList.clear();
					mSelectedPlaylistList.clear();
					mSelectedTrackList.clear();
				}
				
				if (isChecked) {
					
					// Both mode buttons are unchecked and then the tapped one is checked again, so
					// only one mode button stays on.
					mCurrentDownloadModifyState = (Integer)buttonView.getTag();
					mButtonDownload.setChecked(false);
					mButtonModify.setChecked(false);
					buttonView.setChecked(true);
					
					switch (mCurrentDownloadModifyState) {
					case MY_MUSIC_STATE_MODIFY:
						mButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
						mButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
						// Modify mode has nothing to apply on accept, because each delete button
						// acts immediately in onImageButtonClick.
						mIsDownloadAction = false;
						break;
					case MY_MUSIC_STATE_DOWNLOAD:
						mButtonModifyText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_NORMAL));
						mButtonDownloadText.setTextColor(getResources().getColor(R.color.COLOR_CONTROL_SELECTED));
						// Set back to false by the accept button and by choosing the modify mode. The
						// choices of a session left without accepting it are dropped here.
						mIsDownloadAction = true;
						mSelectedAlbumList.clear();
						mSelectedPlaylistList.clear();
						mSelectedTrackList.clear();
						mUnSelectedAlbumList.clear();
						mUnSelectedPlaylistList.clear();
						mUnSelectedTrackList.clear();
						break;
					default:
						break;
					}
					// Rebuilds the list so getNewData produces the mode's cells (checkboxes or
					// delete buttons), and shows the accept button.
					mUltraList[mCurrentCategoryFilter].refreshViewAndData();
					mButtonAcceptChangesContainer.setVisibility(View.VISIBLE);
				}
			}
		};
		mButtonDownload.setOnCheckedChangeListener(lOnCheckedChangeListenerStateButton);
		mButtonModify.setOnCheckedChangeListener(lOnCheckedChangeListenerStateButton);
	}
	
	/**
	 * The artist filter depends on the web service, so it can be chosen only when online.
	 */
	private void checkArtistCategoryVisibility()
	{
		if (MusicMeApplication.isOnline())
		{
			mArtistToggleButton.setEnabled(true);
		}
		else
		{
			mArtistToggleButton.setEnabled(false);
		}
	}


	/**
	 * This method is called when we click on a cell of Ultra List
	 */
	@Override
	public void onUltraListClick(final int pListId, int pPosition, UltraListCell pCell) {
		// Only normal-mode cells for playlists, albums, songs and artists react. Downloading cells
		// and modify or download mode cells fall to the default case and do nothing.
		switch (pCell.getType()) {
		case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST:
		case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADED:
		case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADED_PARTIALLY:
        	//Start playing audio
        	new AudioLauncher (this, ((DataPlaylist) ((CellDataContainer)pCell.getTag()).mData));
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_ARTIST:
        	//Start artist details activity after cell has been clicked
            Intent lIntentArtistDetails = new Intent(this, ArtistDetailsActivity.class);
            // The artist's id and name are passed as extras so the details screen knows which
            // artist to show.
            lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, ((DataArtist) ((CellDataContainer)pCell.getTag()).mData).mId);
            lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, ((DataArtist) ((CellDataContainer)pCell.getTag()).mData).mName);
        	startActivity(lIntentArtistDetails);
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM:
		case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED:
		case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED_PARTIALLY:
        	//Start playing audio
        	new AudioLauncher(this, ((DataAlbum)((CellDataContainer)pCell.getTag()).mData), null, false);
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_SONG:
		case CellConfig.CELL_TYPE_MY_MUSIC_SONG_DOWNLOADED:
            new AudioLauncher(this, ((DataTrack) ((CellDataContainer)pCell.getTag()).mData));
			break;
        default:
            break;
        }
	}

	@Override
	public boolean onUltraListLongClick(int pListId, int pPosition, UltraListCell pCell) {
		// Returning false leaves long presses unhandled.
		return false;
	}

	//This method is called to fill out the Ultra List
	@Override
	public ArrayList<UltraListCell> getNewData(int pListId) {
		Log.i(TAG, "Getting new data...");

		ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();
		// While the database loads, or syncs while online, the list shows a single progress cell.
		// Its tag name is a space, so getFirstLetter returns " " for it. Syncing while offline
		// falls through to the normal data.
		if (DBMyMusic.isStillLoading()) {
			UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
			lCell.setTag(new CellDataContainer(null, " "));
			lResult.add(lCell);
		}
		else if (DBMyMusic.isStillSyncing() && MusicMeApplication.isOnline()) {
			UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
			lCell.setTag(new CellDataContainer(null, " "));
			lResult.add(lCell);
		}
		else {
			switch (mCurrentDownloadModifyState) {
			case MY_MUSIC_STATE_NORMAL:
				//DEFAULT MODE
				switch (mCurrentCategoryFilter) {
		        case MY_MUSIC_PLAYLISTS:
		        {
		        	// The online flag is passed to the query, so the set of playlists listed can
		        	// depend on the connection.
		        	ArrayList<DataPlaylist> lCurrentPlaylists = mDatabase.getFavoritePlaylists(MusicMeApplication.isOnline());
		        	Iterator<DataPlaylist> lIteratorPlaylist = lCurrentPlaylists.iterator();
		        	while (lIteratorPlaylist.hasNext()) {
		        		DataPlaylist lPlaylist = lIteratorPlaylist.next();
		        		
		        		int lCellType = CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST;
		        		// Picks the cell type from the stored state. Downloading and fully offline
		        		// have their own types. For any other state, the database is asked whether
		        		// only some tracks are offline.
		        		switch (mDatabase.getPlaylistDownloadState(lPlaylist.mId)) {
		        		case DBMyMusic.STATE_DOWNLOADING:
		        			lCellType = CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADING;
		        			break;
		        		case DBMyMusic.STATE_OFFLINE:
		        			lCellType = CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADED;
		        			break;
	        			default:
	        				if (mDatabase.checkIfPlaylistIsPartiallyDownloaded(lPlaylist.mId))
	        				{
	        					lCellType = CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADED_PARTIALLY;
	        				}
		        		}
		        		
		    			UltraListCell lCell = new UltraListCell(	lCellType,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lPlaylist.mName),
		    					(lCellType == CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADING) ? null : new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, createPlaylistDurationString(lPlaylist))
		    					);
		    			lCell.setTag(new CellDataContainer(lPlaylist, lPlaylist.mName));
		    			lResult.add(lCell);
		    		}
		            break;
		        }
		        case MY_MUSIC_ARTISTS:
		        {
		        	ArrayList<DataArtist> lFavoriteArtists = DBMyMusic.getUserArtists();
		        	Iterator<DataArtist> lIteratorArtist = lFavoriteArtists.iterator();
		        	while (lIteratorArtist.hasNext()) {
		        		DataArtist lArtist = lIteratorArtist.next();
		        		
		        		UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_ARTIST,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lArtist.mName)
		    					);
		    			lCell.setTag(new CellDataContainer(lArtist, lArtist.mName));
		    			lResult.add(lCell);
		    		}
		            break;
		        }
		        case MY_MUSIC_ALBUMS:
		        {
		        	ArrayList<DataAlbum> lCurrentAlbums = mDatabase.getFavoriteAlbums(MusicMeApplication.isOnline());
		        	Iterator<DataAlbum> lIteratorAlbum = lCurrentAlbums.iterator();
		        	while (lIteratorAlbum.hasNext()) {
		        		DataAlbum lAlbum = lIteratorAlbum.next();
		        		
		        		int lCellType = CellConfig.CELL_TYPE_MY_MUSIC_ALBUM;
		        		switch (mDatabase.getAlbumDownloadState(lAlbum.mBarcode)) {
		        		case DBMyMusic.STATE_DOWNLOADING:
		        			lCellType = CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADING;
		        			break;
		        		case DBMyMusic.STATE_OFFLINE:
		        			lCellType = CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED;
		        			break;
	        			default:
	        				if (mDatabase.checkIfAlbumIsPartiallyDownloaded(lAlbum.mBarcode)) {
	        					lCellType = CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED_PARTIALLY;
	        				}
		        		}
		        		
		        		UltraListCell lCell = new UltraListCell(	lCellType,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lAlbum.mName),
		    					((lCellType == CellConfig.CELL_TYPE_MY_MUSIC_ALBUM) || (lCellType == CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED) || (lCellType == CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED_PARTIALLY)) ? 
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lAlbum.getMergedArtistNames()) : null,
		    					createAlbumImageElement(lAlbum)
		    					);
		    			// Album cells use the merged artist names rather than the album title as
		    			// the fast-scroll name, so letters follow the artist.
		    			lCell.setTag(new CellDataContainer(lAlbum, lAlbum.getMergedArtistNames()));
		    			lResult.add(lCell);
		    		}
		            break;
		        }
		        case MY_MUSIC_SONGS:
		        {
		        	ArrayList<DataTrack> lCurrentTracks = mDatabase.getFavoriteTracks(MusicMeApplication.isOnline());
		        	Iterator<DataTrack> lIteratorTrack = lCurrentTracks.iterator();
		        	while (lIteratorTrack.hasNext()) {
		        		DataTrack lTrack = lIteratorTrack.next();
		
		        		int lCellType = CellConfig.CELL_TYPE_MY_MUSIC_SONG;
		        		// Songs have no partial state. Any state other than downloading or offline
		        		// keeps the plain song type.
		        		switch (mDatabase.getTrackDownloadState(lTrack.mBarcode)) {
		        		case DBMyMusic.STATE_DOWNLOADING:
		        			lCellType = CellConfig.CELL_TYPE_MY_MUSIC_SONG_DOWNLOADING;
		        			break;
		        		case DBMyMusic.STATE_OFFLINE:
		        			lCellType = CellConfig.CELL_TYPE_MY_MUSIC_SONG_DOWNLOADED;
		        			break;
		        		}
		        		UltraListCell lCell = new UltraListCell(	lCellType,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lTrack.mTitle),
		    					((lCellType == CellConfig.CELL_TYPE_MY_MUSIC_SONG) || (lCellType == CellConfig.CELL_TYPE_MY_MUSIC_SONG_DOWNLOADED)) ? new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lTrack.getMergedArtistNames()) : null,
		    					createTrackImageElement(lTrack)
		    					);
		    			lCell.setTag(new CellDataContainer(lTrack, lTrack.mTitle));
		    			lResult.add(lCell);
		    		}
		            break;
		        }
		        default:
		            break;
		        }
				break;
			case MY_MUSIC_STATE_MODIFY:
				//MODIFY MODE
				switch (mCurrentCategoryFilter) {
		        case MY_MUSIC_PLAYLISTS:
		        	ArrayList<DataPlaylist> lCurrentPlaylists = mDatabase.getFavoritePlaylists(MusicMeApplication.isOnline());
		        	Iterator<DataPlaylist> lIteratorDataPlaylist = lCurrentPlaylists.iterator();
		        	while (lIteratorDataPlaylist.hasNext()) {
		    			DataPlaylist lPlaylist = lIteratorDataPlaylist.next();
		    			// Every modify-mode cell carries an image button wired to this activity,
		    			// so taps reach onImageButtonClick.
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_MODIFY,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lPlaylist.mName),
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, createPlaylistDurationString(lPlaylist)),
		    					new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lPlaylist, lPlaylist.mName));
		    			lResult.add(lCell);
		    		}
		            break;
		        case MY_MUSIC_ARTISTS:
		        	ArrayList<DataArtist> lFavoriteArtists = DBMyMusic.getUserArtists();
		        	Iterator<DataArtist> lIteratorDataArtist = lFavoriteArtists.iterator();
		        	while (lIteratorDataArtist.hasNext()) {
		    			DataArtist lArtist = lIteratorDataArtist.next();
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_ARTIST_STATE_MODIFY,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lArtist.mName),
		    					new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lArtist, lArtist.mName));
		    			lResult.add(lCell);
		    		}
		            break;
		        case MY_MUSIC_ALBUMS:
		        	ArrayList<DataAlbum> lCurrentAlbums = mDatabase.getFavoriteAlbums(MusicMeApplication.isOnline());
		        	Iterator<DataAlbum> lIteratorDataAlbum = lCurrentAlbums.iterator();
		        	while (lIteratorDataAlbum.hasNext())
			        {
		        		DataAlbum lAlbum = lIteratorDataAlbum.next();
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_STATE_MODIFY,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lAlbum.mName),
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lAlbum.getMergedArtistNames()),
		    					createAlbumImageElement(lAlbum),
		    					new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lAlbum, lAlbum.getMergedArtistNames()));
		    			lResult.add(lCell);
			        }
		            break;
		        case MY_MUSIC_SONGS:
		        	ArrayList<DataTrack> lCurrentTracks = mDatabase.getFavoriteTracks(MusicMeApplication.isOnline());
		        	Iterator<DataTrack> lIteratorDataTrack = lCurrentTracks.iterator();
		        	while (lIteratorDataTrack.hasNext())
			        {
		        		DataTrack lTrack = lIteratorDataTrack.next();
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_SONG_STATE_MODIFY,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lTrack.mTitle),
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lTrack.getMergedArtistNames()),
		    					createTrackImageElement(lTrack),
		    					new CellElement(CellConfig.CELL_ELEMENT_IMAGEBUTTON1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lTrack, lTrack.mTitle));
		    			lResult.add(lCell);
			        }
		            break;
		        default:
		            break;
		        }
				break;
			case MY_MUSIC_STATE_DOWNLOAD:
				//DOWNLOAD MODE
				switch (mCurrentCategoryFilter) {
		        case MY_MUSIC_PLAYLISTS:
		        	ArrayList<DataPlaylist> lCurrentPlaylists = mDatabase.getFavoritePlaylists(MusicMeApplication.isOnline());
		    		Iterator<DataPlaylist> lIteratorPlaylist = lCurrentPlaylists.iterator();
		    		while (lIteratorPlaylist.hasNext()) {
		    			DataPlaylist lPlaylist = lIteratorPlaylist.next();
		    			// Every download-mode cell carries a checkbox wired to this activity. Its
		    			// first state comes from getInitialCheckboxIsChecked, and its changes go
		    			// to onCheckBoxCheckedChanged.
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_DOWNLOAD,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lPlaylist.mName),
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, createPlaylistDurationString(lPlaylist)),
		    					new CellElement(CellConfig.CELL_ELEMENT_CHECKBOX1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lPlaylist, lPlaylist.mName));
		    			lResult.add(lCell);
		    		}
		            break;
		        case MY_MUSIC_ALBUMS:
		        	ArrayList<DataAlbum> lCurrentAlbums = mDatabase.getFavoriteAlbums(MusicMeApplication.isOnline());
		    		Iterator<DataAlbum> lIteratorAlbum = lCurrentAlbums.iterator();
		    		while (lIteratorAlbum.hasNext()) {
		    			DataAlbum lAlbum = lIteratorAlbum.next();
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_STATE_DOWNLOAD,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lAlbum.mName),
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lAlbum.getMergedArtistNames()),
		    					createAlbumImageElement(lAlbum),
		    					new CellElement(CellConfig.CELL_ELEMENT_CHECKBOX1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lAlbum, lAlbum.getMergedArtistNames()));
		    			lResult.add(lCell);
		    		}
		            break;
		        case MY_MUSIC_SONGS:
		        	ArrayList<DataTrack> lCurrentTracks = mDatabase.getFavoriteTracks(MusicMeApplication.isOnline());
		    		Iterator<DataTrack> lIteratorTrack = lCurrentTracks.iterator();
		    		while (lIteratorTrack.hasNext()) {
		    			DataTrack lTrack = lIteratorTrack.next();
		    			UltraListCell lCell = new UltraListCell(	CellConfig.CELL_TYPE_MY_MUSIC_SONG_STATE_DOWNLOAD,
		    					new CellElement(CellConfig.CELL_ELEMENT_TITLE, lTrack.mTitle),
		    					new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lTrack.getMergedArtistNames()),
		    					createTrackImageElement(lTrack),
		    					new CellElement(CellConfig.CELL_ELEMENT_CHECKBOX1, this)
		    					);
		    			lCell.setTag(new CellDataContainer(lTrack, lTrack.mTitle));
		    			lResult.add(lCell);
		    		}
		    		break;
		        case MY_MUSIC_ARTISTS:
		        	//No download for this item
		        	break;
		        default:
		            break;
		        }
				break;
			default:
				// A mode value outside the three known ones yields null instead of an empty list.
				lResult = null;
				break;
			}
		}
		return lResult;
	}
	
	
	@Override
	public void refreshViewAndData() {
        // Only the list for the current category is rebuilt. Lists for the other categories are
        // rebuilt when they are next shown.
        mUltraList[mCurrentCategoryFilter].refreshViewAndData();
	}
	
	@Override
	public void refreshView() {
		
	}
	

	/**
	 * The download button is shown for every category except artists. The accept button is hidden
	 * each time, because switching category returns to normal mode.
	 */
	public void manageModifyAndDownloadButtonStates() {
		switch (mCurrentCategoryFilter) {
		case MY_MUSIC_PLAYLISTS:
			mButtonDownloadContainer.setVisibility(View.VISIBLE);
			mButtonModify.setVisibility(View.VISIBLE);
			mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
			break;
		case MY_MUSIC_ARTISTS:
			mButtonDownloadContainer.setVisibility(View.INVISIBLE);
			mButtonModify.setVisibility(View.VISIBLE);
        	mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
			break;
		case MY_MUSIC_ALBUMS:
			mButtonDownloadContainer.setVisibility(View.VISIBLE);
			mButtonModify.setVisibility(View.VISIBLE);
        	mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
			break;
		case MY_MUSIC_SONGS:
			mButtonDownloadContainer.setVisibility(View.VISIBLE);
			mButtonModify.setVisibility(View.VISIBLE);
        	mButtonAcceptChangesContainer.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
	
	
	/****
	 * @param pList list of checked items
	 * @return Comma separated string of indexes
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private String createModifiedIndexesOfTracks(ArrayList<Integer> pList) {
		// Joins the values with commas and then drops the trailing comma. For example, [3, 7, 9]
		// builds "3,7,9," and returns "3,7,9". A null or empty list returns "".
		String lText = "";
		if (pList != null && pList.size() > 0) {
			StringBuffer lIndexes = new StringBuffer();
			for (int i = 0; i < pList.size(); i++) {
				lIndexes.append(String.valueOf(pList.get(i))+',');
			}
			lIndexes.deleteCharAt(lIndexes.length()-1);
			lText = lIndexes.toString();
		}
		return lText;
	}
	
	@Override
	public void onDownloadingFinished() {
	}

	@Override
	public void onDownloadTaskSuccessful(DownloadTask pTask) {
		Log.i(TAG, "Finished downloading "+pTask.getFileName());
		// Tasks that carry no audio barcode are ignored. Otherwise the track is marked offline,
		// download states are checked, and the list is redrawn.
		if (getAudioBarcodeFromTask(pTask) != null)
		{
			mDatabase.setTrackDownloadState(getAudioBarcodeFromTask(pTask), DBMyMusic.STATE_OFFLINE);
			mDatabase.checkAndFixDownloadStates();
			refreshViewAndData();
		}
	}

	@Override
	public void onDownloadTaskFailed(DownloadTask pTask) {
	}
	
	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		// The header player button is enabled only while the player has a current track.
		if (AudioPlayer.getCurrentTrack() != null) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void onUltraListCellUpdated(int pListId, int pCellPosition,
			UltraListCell pCell, View pCellView) {
		// Only downloading cells have a progress bar. For a playlist or album, it shows offline
		// tracks over total tracks: an album with 12 tracks, 5 of them offline, shows 5/12.
		switch (pCell.getType()) {
		case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADING:
			DataPlaylist lPlaylist = (DataPlaylist) ((CellDataContainer)pCell.getTag()).mData;
			findAndUpdateProgressBar(pCellView, mDatabase.getNumberOfOfflinePlaylistTracks(lPlaylist.mId), lPlaylist.mNumberOfTracks);
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADING:
			DataAlbum lAlbum = (DataAlbum) ((CellDataContainer)pCell.getTag()).mData;
			findAndUpdateProgressBar(pCellView, mDatabase.getNumberOfOfflineAlbumTracks(lAlbum.mBarcode), lAlbum.mNumberOfTracks);
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_SONG_DOWNLOADING:
			// A single song has no partial count, so its bar is always drawn as 0/1 until the
			// download finishes and the cell type changes.
			findAndUpdateProgressBar(pCellView, 0, 1);
			break;
		}
	}

	/**
	 * Expects the cell view to contain both cell_progress_bar and cell_progress_text. The max is
	 * set before the progress so the value is measured against the new range.
	 */
	private void findAndUpdateProgressBar(View pCellView, int pCurrentValue, int pMaxValue) {
		ProgressBar lProgressBar = (ProgressBar) pCellView.findViewById(R.id.cell_progress_bar);
		lProgressBar.setMax(pMaxValue);
		lProgressBar.setProgress(pCurrentValue);
		Log.i(TAG, "Setting progress bar to " + pCurrentValue + "/" + pMaxValue);
		TextView lProgressText = (TextView) pCellView.findViewById(R.id.cell_progress_text);
		lProgressText.setText(pCurrentValue + "/" + pMaxValue);
	}

	@Override
	public void onImageButtonClick(UltraListCell pCell, int pElementId) {
		switch (pElementId) {
		case CellConfig.CELL_ELEMENT_IMAGEBUTTON1:
			switch (pCell.getType()) {
			case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_MODIFY:
				// If the item being deleted is the one now playing, playback stops and the header
				// button is updated first. The delete request then goes to the web service with
				// this activity.
				if (AudioPlayer.getCurrentPlaylist() != null && AudioPlayer.getCurrentPlaylist().mId == ((DataPlaylist)((CellDataContainer)pCell.getTag()).mData).mId)
				{
					AudioPlayer.stopPlaying();
					configHeaderRightButton();
				}
				WSManager.deleteUserPlaylist(((DataPlaylist)((CellDataContainer)pCell.getTag()).mData).mId, this);
				break;
			case CellConfig.CELL_TYPE_MY_MUSIC_ARTIST_STATE_MODIFY:
				// An artist is removed from the local favourites at once, and the web service is
				// told by id and name.
				DBMyMusic.deleteArtistFromFavorite(((DataArtist)((CellDataContainer)pCell.getTag()).mData).mId);
	        	WSManager.deleteUserArtist(((DataArtist)((CellDataContainer)pCell.getTag()).mData).mId, ((DataArtist)((CellDataContainer)pCell.getTag()).mData).mName, this);
				break;
			case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_STATE_MODIFY:
				// Albums and tracks are matched to the playing item by barcode string equality.
				// Playlists are matched by id.
				if (AudioPlayer.getCurrentAlbum() != null && AudioPlayer.getCurrentAlbum().mBarcode.equals(((DataAlbum)((CellDataContainer)pCell.getTag()).mData).mBarcode))
				{
					AudioPlayer.stopPlaying();
					configHeaderRightButton();
				}
				WSManager.deleteUserAlbum(((DataAlbum)((CellDataContainer)pCell.getTag()).mData).mBarcode, this);
				break;
			case CellConfig.CELL_TYPE_MY_MUSIC_SONG_STATE_MODIFY:
				if (AudioPlayer.getCurrentTrack() != null && AudioPlayer.getCurrentTrack().mBarcode.equals(((DataTrack)((CellDataContainer)pCell.getTag()).mData).mBarcode))
				{
					AudioPlayer.stopPlaying();
					configHeaderRightButton();
				}
				WSManager.deleteUserTrack(((DataTrack)((CellDataContainer)pCell.getTag()).mData).mBarcode, this);
				break;
		    }
			break;
		}
	}

	@Override
	public void onCheckBoxCheckedChanged(UltraListCell pCell, int pElementId, boolean pIsChecked) {
		switch (pElementId) {
		case CellConfig.CELL_ELEMENT_CHECKBOX1:
			switch (pCell.getType()) {
			case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_DOWNLOAD:
	        	// Ticking moves an item from the unselected list to the selected list, and
	        	// unticking moves it back. remove drops only the first equal entry, so the two
	        	// lists stay balanced as long as ticks and unticks alternate.
	        	if (pIsChecked) {
	        		mSelectedPlaylistList.add(((DataPlaylist) ((CellDataContainer)pCell.getTag()).mData));
	        		mUnSelectedPlaylistList.remove(((DataPlaylist) ((CellDataContainer)pCell.getTag()).mData));
	        	}
	        	else {
	        		mSelectedPlaylistList.remove(((DataPlaylist) ((CellDataContainer)pCell.getTag()).mData));
	        		mUnSelectedPlaylistList.add(((DataPlaylist) ((CellDataContainer)pCell.getTag()).mData));
	        	}        	
				break;
			case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_STATE_DOWNLOAD:
				if (pIsChecked) {
	        		mSelectedAlbumList.add(((DataAlbum) ((CellDataContainer)pCell.getTag()).mData));
	        		mUnSelectedAlbumList.remove(((DataAlbum) ((CellDataContainer)pCell.getTag()).mData));
	        	}
	        	else {
	        		mSelectedAlbumList.remove(((DataAlbum) ((CellDataContainer)pCell.getTag()).mData));
	        		mUnSelectedAlbumList.add(((DataAlbum) ((CellDataContainer)pCell.getTag()).mData));
	        	}
					break;
			case CellConfig.CELL_TYPE_MY_MUSIC_SONG_STATE_DOWNLOAD:
				if (pIsChecked) {
					mSelectedTrackList.add(((DataTrack) ((CellDataContainer)pCell.getTag()).mData));
	        		mUnSelectedTrackList.remove(((DataTrack) ((CellDataContainer)pCell.getTag()).mData));
	        	}
	        	else {
	        		mSelectedTrackList.remove(((DataTrack) ((CellDataContainer)pCell.getTag()).mData));
	        		mUnSelectedTrackList.add(((DataTrack) ((CellDataContainer)pCell.getTag()).mData));
	        	}
					break;
				}
			break;
		}
	}
	

	@Override
	public boolean getInitialCheckboxIsChecked(UltraListCell pCell, int pElementId) {
		// Decides the tick when a cell is bound. For example, a downloaded playlist is ticked
		// unless it sits in the unselected list, and an online-only playlist is ticked only if it
		// sits in the selected list. Cell types without a checkbox return false.
		boolean lIsChecked = false;
		switch (pCell.getType()) {
		case CellConfig.CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_DOWNLOAD:
			DataPlaylist lPlaylist = ((DataPlaylist) ((CellDataContainer)pCell.getTag()).mData);
			// An item counts as ticked if it is already downloading or downloaded (state not 0)
			// and not waiting in the unselected list, or if it is waiting in the selected list. A
			// cell therefore keeps its tick when it is rebound during scrolling.
			lIsChecked = (lPlaylist.mDownloadState != DBMyMusic.STATE_ONLINE_ONLY && !mUnSelectedPlaylistList.contains(lPlaylist)) || mSelectedPlaylistList.contains(lPlaylist);
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_ALBUM_STATE_DOWNLOAD:
			DataAlbum lAlbum = ((DataAlbum) ((CellDataContainer)pCell.getTag()).mData);
			lIsChecked = (lAlbum.mDownloadState != DBMyMusic.STATE_ONLINE_ONLY && !mUnSelectedAlbumList.contains(lAlbum)) || mSelectedAlbumList.contains(lAlbum);
			break;
		case CellConfig.CELL_TYPE_MY_MUSIC_SONG_STATE_DOWNLOAD:
			DataTrack lTrack = ((DataTrack)((CellDataContainer)pCell.getTag()).mData);
			lIsChecked = (lTrack.mDownloadState != DBMyMusic.STATE_ONLINE_ONLY && !mUnSelectedTrackList.contains(lTrack)) || mSelectedTrackList.contains(lTrack);
			break;
		}
		return lIsChecked;
	}

	@Override
	public boolean isDownloadCancelled(DownloadTask pTask) {
		// Download cancellation is decided by checkIsAudioDownloadCancelled for the given task.
		return checkIsAudioDownloadCancelled(pTask);
	}

	@Override
	public boolean canWorkInOfflineMode() {
		// Reports that this screen works in offline mode. The offline fallbacks in onResume and
		// getNewData let it still show downloaded content.
		return true;
	}

	@Override
	public void onDBMyMusicIsLoaded() {
		Log.i(TAG, "Refreshing view after database finished loading!");
		// Called once the database has loaded, when onCreate had to register for it. The rebuild
		// replaces the progress cell with real data.
		refreshViewAndData();
	}

	@Override
	public void onDBMyMusicIsSynced() {
		Log.i(TAG, "Refreshing view after database finished syncing!");
		// Same as onDBMyMusicIsLoaded, but for the end of a sync. Syncing shows a progress cell
		// only while online.
		refreshViewAndData();
	}

	@Override
	public String getFirstLetter(UltraListCell pCell, int pPosition, int pListId) {
		// Uses the first character of the container's name: a song titled "Hello" gives "H", and
		// an album gives the first letter of its merged artist names. A cell with no tag gives "".
		return pCell.getTag() != null ? String.valueOf(((CellDataContainer) pCell.getTag()).mName.charAt(0)) : "";
	}
}
