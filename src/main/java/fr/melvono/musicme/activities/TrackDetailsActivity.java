/*
 * Lists the recorded versions of one song, grouped under artist headers. onCreate reads the song
 * id, name and search-origin flag from the intent, builds an UltraList that uses this activity as
 * data provider and click listener, and requests page 1 from WSManager.getSongVersions.
 * mDataTracks and mCurrentDataMeta are handed to that request, and getNewData rebuilds the cells
 * from them. refreshViewAndData marks the reply as arrived and redraws. Tapping the More cell
 * bumps the page, redraws with a progress cell and requests the next page into the same lists. A
 * track tap starts an AudioLauncher, and a long press on any cell stops playback.
 */
package fr.melvono.musicme.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DataMeta;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.customcomponents.CellElement;
import fr.fentefen.android.tools.customcomponents.IUltraListDataProvider;
import fr.fentefen.android.tools.customcomponents.IUltraListOnClickListener;
import fr.fentefen.android.tools.customcomponents.UltraList;
import fr.fentefen.android.tools.customcomponents.UltraListCell;
import fr.fentefen.android.tools.debug.Log;
import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;

import java.util.ArrayList;

public class TrackDetailsActivity extends BaseActivity implements IRefreshable, IConstants, IDownloadFinishedListener, IUltraListDataProvider, IUltraListOnClickListener
{
	public static final String TAG								= "TrackDetailsActivity";
	public static final String BUNDLE_PACKAGE_ID				= "fentefen.fr.TrackDetailsActivity.Id";
	public static final String BUNDLE_PACKAGE_NAME				= "fentefen.fr.TrackDetailsActivity.Name";
	public static final String BUNDLE_PACKAGE_CALL				= "fentefen.fr.TrackDetailsActivity.Call";
	
	TextView					mTitle;
	
	/**
	 * One-based page number, set to 1 in initViewElementsAndControls and raised by one on each
	 * More tap.
	 */
	int							mCurrentPage;
	
	/**
	 * Set on a More tap so the next getNewData ends with a progress cell; getNewData clears it
	 * after one use.
	 */
	boolean						mIsMoreRequest;
	
	UltraList					mUltraList;
	
	LinearLayout				mUltraListContainer;
	
	private ArrayList<DataTrack> mDataTracks = new ArrayList<DataTrack>();
	private ArrayList<DataMeta> mCurrentDataMeta = new ArrayList<DataMeta>();
	
	private String	mSongId;
	private String	mSongName;
	
	/**
	 * Stays false until the first refresh, so an empty list shows a progress cell while page 1 is
	 * loading.
	 */
	private boolean	mIsSearchRequest;
	
	private boolean	mIsFromSearchCall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getIntentPassedData();
		
		// This must run before the request: it sets mCurrentPage to 1, which the call below sends.
		initViewElementsAndControls();
		
		WSManager.getSongVersions(mSongId, mCurrentPage, mDataTracks, mCurrentDataMeta, this, mIsFromSearchCall);
	}

	@Override
	public void initViewElementsAndControls()
	{
		setContentView(R.layout.layout_song_details);
		
		//Create the ultralist
		mUltraListContainer = (LinearLayout)findViewById(R.id.layout_song_details_list_container);
		mUltraList = new UltraList(this, getLayoutInflater(), 0, this, this, true, false, null, null);
		mUltraList.initialize();
		mUltraList.setVerticalFadingEdgeEnabled(false);
		mUltraList.setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER)));
	    mUltraList.setDividerHeight(1);
		mUltraListContainer.addView(mUltraList);
		
		mIsMoreRequest = false;
		mCurrentPage = 1;
		
		//Get elements
		mTitle = (TextView)findViewById(R.id.layout_header_title);
		
		//Set title
		setHeaderTitle(mSongName);
	}
	
	private void getIntentPassedData()
	{	
		//Get bundle
		Bundle lBundle = getIntent().getExtras();
		// Extras are required here, and the name must be present because setHeaderTitle
		// lower-cases it.
		mSongId 		= lBundle.getString(BUNDLE_PACKAGE_ID);
		mSongName 		= lBundle.getString(BUNDLE_PACKAGE_NAME);
		// Any value other than SEARCH_CALL_FALSE marks a call from search; a missing key defaults
		// to SEARCH_CALL_FALSE, so it means false.
		mIsFromSearchCall = lBundle.getInt(BUNDLE_PACKAGE_CALL, SEARCH_CALL_FALSE) != SEARCH_CALL_FALSE ? true : false; 
	}
	
	private void setHeaderTitle(String pTitle)
	{
		// For a song named "Hey Jude", the title becomes the localised prefix followed by a space
		// and "hey jude" in double quotes.
		mTitle.setText(getString(R.string.STR_TRACK_DETAILS_TITLE) + " \"" + pTitle.toLowerCase() + "\"");
	}

	@Override
	public void onDownloadingFinished() {}

	@Override
	public void onDownloadTaskSuccessful(DownloadTask pTask) {}
	
	@Override
	public void onDownloadTaskFailed(DownloadTask pTask) {}

	@Override public void refreshView() {}
	@Override public void refreshViewAndData()
	{
		// The reply has arrived: an empty result now shows the no-result cell.
		mIsSearchRequest = true;
		mUltraList.refreshViewAndData();
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled()
	{
		// The header player button is shown only while AudioPlayer has a current track.
		return AudioPlayer.getCurrentTrack() != null;
	}

	@Override
	public void onUltraListCellUpdated(int pListId,	int pCellPosition, UltraListCell pCell, View pCellView) {}

	//UltraListOnClick
	@Override
	public void onUltraListClick(int pListId, int pPosition, UltraListCell pCell)
	{
		switch(pCell.getType())
		{
		case CellConfig.CELL_TYPE_TRACK_DETAILS:
				new AudioLauncher(this, (DataTrack)pCell.getTag());
			break;
		
		case CellConfig.CELL_TYPE_MORE:
				// The list is redrawn before the request so a progress cell replaces the More cell
				// at once. Later pages are always requested with the search flag false.
				mIsMoreRequest = true;
				mCurrentPage++;
				mUltraList.refreshViewAndData();
				WSManager.getSongVersions(mSongId, mCurrentPage, mDataTracks, mCurrentDataMeta, this, false);
			break;
			
		default:
			break;
		}
	}

	@Override
	public boolean onUltraListLongClick(int pListId, int pPosition, UltraListCell pCell)
	{
		// Any cell, headers included, stops playback on a long press, and the event is consumed.
		AudioPlayer.stopPlaying();
		return true;
	}

	@Override
	public boolean isDownloadCancelled(DownloadTask pTask)
	{
		return false;
	}

	@Override
	public ArrayList<UltraListCell> getNewData(int pListId)
	{
		Log.i(TAG, "Getting new data...");
		//Create result
		ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();
		
		//Show results
		if(mDataTracks.size() == 0)
		{
			if(!mIsSearchRequest)
			{
				UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
				lResult.add(lCell);
			}
			else
			{
				UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_NO_DATA);
				lResult.add(lCell);
			}
		}
		else
		{
			// The first header shows the first track's merged artist names rather than only its
			// first artist.
			String lLastArtist = mDataTracks.get(0).getMergedArtistNames();
			UltraListCell lCategoryCell = new UltraListCell(CellConfig.CELL_TYPE_CATEGORY, new CellElement(CellConfig.CELL_ELEMENT_TITLE, lLastArtist));
			lResult.add(lCategoryCell);
			// The first track's own first artist is under that header already.
			if(mDataTracks.get(0).mArtistNames.size() > 0)
				lLastArtist = mDataTracks.get(0).mArtistNames.get(0);
			
			for(DataTrack lTrack : mDataTracks)			
			{
				// Tracks with no artist are skipped entirely: they get no header and no cell.
				if(lTrack.mArtistNames.size() > 0)
				{
					// A header is added only when the first artist differs from that of the
					// previous kept track. For first artists A, A, B, A the headers are A, B, A.
					if(!lLastArtist.equals(lTrack.mArtistNames.get(0)))
					{
						lLastArtist = lTrack.mArtistNames.get(0);
						// Add category to cell
						UltraListCell lCategoryCell1 = new UltraListCell(CellConfig.CELL_TYPE_CATEGORY, new CellElement(CellConfig.CELL_ELEMENT_TITLE, lLastArtist));
						lResult.add(lCategoryCell1);
					}
					
					// Add cell
					UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_TRACK_DETAILS, new CellElement(CellConfig.CELL_ELEMENT_TITLE, lTrack.mTitle), createTrackImageElement(lTrack));
					lCell.setTag(lTrack);
					lResult.add(lCell);
				}
			}
			
			//Show more always on the bottom
			//Show if more results are requested
			if(mIsMoreRequest)
		    {
				UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
		    	lResult.add(lCell);
		    	mIsMoreRequest = false;
		    }
			//Or show the more button if max results of the meta is bigger than 15
			else if(mCurrentDataMeta.size() > 0 && mCurrentDataMeta.get(0).mNb > 15 && mCurrentDataMeta.get(0).mNb - mCurrentPage * 15 > 0)
			{
				UltraListCell lMoreCell = new UltraListCell(CellConfig.CELL_TYPE_MORE);
				lResult.add(lMoreCell);
			}
		}
		
		return lResult;
	}

	@Override
	public boolean canWorkInOfflineMode()
	{
		return false;
	}
}
