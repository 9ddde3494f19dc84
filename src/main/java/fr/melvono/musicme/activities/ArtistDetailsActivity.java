/*
 * Shows one artist's page: header name, favourite toggle, album count, artist image, a
 * related-radio bar and a paged album list. onCreate reads the artist id, name and search flag
 * from the intent, builds the views, then calls WSManager.getArtistDetails, which receives the
 * shared meta, album and artist lists and this activity as its IRefreshable. refreshViewAndData
 * reads those lists to fill the header info and radio bar, then refreshes the UltraList, which
 * pulls its cells from getNewData. Tapping the More cell increments the page and requests it into
 * the same lists. The artist image comes from the ResourceManager cache or is downloaded, and
 * onDownloadTaskSuccessful draws it.
 */
package fr.melvono.musicme.activities;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataArtist;
import fr.melvono.musicme.data.DataMeta;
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
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.util.ArrayList;

public class ArtistDetailsActivity extends BaseActivity implements IRefreshable, IConstants, IDownloadFinishedListener, IUltraListDataProvider, IUltraListOnClickListener {
    public static final String TAG = "ArtistDetailsActivity";

    //Intent keys
    public static final String BUNDLE_PACKAGE_ID = "fentefen.fr.ArtistDetailsActivity.Id";
    /**
     * The id is read as an int and the call flag as an int compared with SEARCH_CALL_FALSE, so
     * callers must put extras of those types under these keys.
     */
    public static final String BUNDLE_PACKAGE_NAME = "fentefen.fr.ArtistDetailsActivity.Name";
    public static final String BUNDLE_PACKAGE_CALL = "fentefen.fr.ArtistDetailsActivity.Call";
    
    //Local variables
    private String mArtistId;
    private String mArtistName;
    /**
     * Passed only to the first getArtistDetails call; requests for later pages pass false.
     */
    private boolean mIsFromSearchCall;
    /**
     * These three lists are handed to WSManager and read in place; the first meta entry supplies
     * the total album count, artist name and image URL.
     */
    private ArrayList<DataAlbum> mAlbumList = new ArrayList<DataAlbum>();
    private ArrayList<DataMeta> mMetaList = new ArrayList<DataMeta>();
    /**
     * Only the first artist entry is used, to fill and launch the radio bar.
     */
    private ArrayList<DataArtist> mArtistList = new ArrayList<DataArtist>();
    /**
     * Stays false until refreshViewAndData gets past its early return; while false an empty album
     * list shows a progress cell, afterwards a no-data cell.
     */
    private boolean mIsSearchRequest;
    /**
     * Makes refreshViewAndData read the total album count from the meta list only on its first
     * call.
     */
    private boolean mIsFirstSearch;
    /**
     * Set when More is tapped and cleared by the next getNewData, which then ends the list with a
     * progress cell instead of a More cell.
     */
    private boolean mIsMoreRequest;
    /**
     * Copied once from the first meta entry's mNb; later pages do not update it.
     */
    private int mTotalAlbums;
    /**
     * One-based page number; initViewElementsAndControls sets it to 1 before onCreate sends the
     * first request.
     */
    private int mCurrentPage;
    
    //Static references
    public static ArtistDetailsActivity sInstance;
    
    //Views
    LinearLayout mUltraListContainer;
    UltraList mUltraList;
    TextView mRadioTitle;
    TextView mRadioSubtitle;
    TextView mTitle;
    RelativeLayout mRadioContainer;
    RelativeLayout mRadioBarContainer;
    TextView mAlbumText;
    ImageButton mFavouriteButton;
    ImageView mArtistImage;
    
    /**
     * Intent data is read before the views are built because initViewElementsAndControls uses the
     * artist id and name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the most recently created instance so the static close() can finish it from
        // elsewhere.
        sInstance = this;
        
        //Get passed data
        getIntentPassedData();
        
        //Setup screen
        initViewElementsAndControls();

        //Call WS to get albums
        WSManager.getArtistDetails(mArtistId, mCurrentPage, mMetaList, mAlbumList, mArtistList, this, mIsFromSearchCall);
    }

    @Override
    public void initViewElementsAndControls() {
        // Layout creation and binding
        setContentView(R.layout.layout_artist_details);

        //Ultra list
        mUltraListContainer = (LinearLayout) findViewById(R.id.layout_artist_details_list_container);
        // This activity is passed as both the list's data provider and its click listener, so
        // getNewData and onUltraListClick serve this list.
        mUltraList = new UltraList(this, getLayoutInflater(), 0, this, this, true, false, null, null);
        mUltraList.initialize();
        
        // No fading edge
        mUltraList.setVerticalFadingEdgeEnabled(false);

        // Handle divider
        mUltraList.setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER)));
        mUltraList.setDividerHeight(1);
        mUltraListContainer.addView(mUltraList);
        
        //Request state
        mIsSearchRequest = false;
        mIsFirstSearch = true;
        mIsMoreRequest = false;
        
        //Get title handle
        mTitle = (TextView) findViewById(R.id.layout_header_title);
        setHeaderTitle(mArtistName); 
        
        //Category bar
        mRadioTitle = (TextView) findViewById(R.id.layout_artist_details_category_bar_radios_title);
        mRadioSubtitle = (TextView) findViewById(R.id.layout_artist_details_category_bar_radios_subtitle);
        mRadioContainer = (RelativeLayout) findViewById(R.id.layout_artist_details_category_bar_radios_container);
        mRadioBarContainer = (RelativeLayout) findViewById(R.id.layout_artist_details_radio_category_bar);
        mRadioBarContainer.setVisibility(View.GONE);
        mRadioContainer.setVisibility(View.GONE);
        
        //Info
        mAlbumText = (TextView) findViewById(R.id.layout_artist_details_info_album_text);
        mFavouriteButton = (ImageButton) findViewById(R.id.layout_artist_details_info_favourite_button);
        // The stored id string is turned back into an int for the favourites lookup; the icon
        // reflects the database state when the screen is built.
        if (DBMyMusic.isArtistInFavorite(Integer.valueOf(mArtistId))) {
            mFavouriteButton.setImageResource(R.drawable.artist_page_favoris_in);
        } else {
            mFavouriteButton.setImageResource(R.drawable.artist_page_favoris);
        }
        mFavouriteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // The decision is re-read from the database at click time rather than from the
                // icon. The button stays disabled until the web call's refreshViewAndData callback
                // re-enables it and swaps the icon, so a second tap cannot send another request
                // meanwhile.
                if (DBMyMusic.isArtistInFavorite(Integer.valueOf(mArtistId))) {
                    mFavouriteButton.setEnabled(false);
                    WSManager.deleteUserArtist(Integer.valueOf(mArtistId), mArtistName, new IRefreshable() {
                        
                        @Override
                        public void refreshViewAndData() {
                            mFavouriteButton.setEnabled(true);
                            mFavouriteButton.setImageResource(R.drawable.artist_page_favoris);
                        }
                        
                        @Override
                        public void refreshView() {
                        }
                    });
                } else {
                    mFavouriteButton.setEnabled(false);
                    WSManager.addUserArtist(Integer.valueOf(mArtistId), mArtistName, new IRefreshable() {
                        
                        @Override
                        public void refreshViewAndData() {
                            mFavouriteButton.setEnabled(true);
                            mFavouriteButton.setImageResource(R.drawable.artist_page_favoris_in);
                        }
                        
                        @Override
                        public void refreshView() {
                        }
                    });
                }
            }
        });
        mArtistImage = (ImageView) findViewById(R.id.layout_artist_details_info_image);
        
        //First page
        mCurrentPage = 1;
    }
    
    private void setHeaderTitle(String pTitle) {
        mTitle.setText(pTitle);
    }

    private void getIntentPassedData() {
        Bundle lBundle = getIntent().getExtras();
        
        // Bundle.getInt returns 0 for a missing key, so a missing id becomes the string "0".
        mArtistId = String.valueOf(lBundle.getInt(BUNDLE_PACKAGE_ID));
        mArtistName = lBundle.getString(BUNDLE_PACKAGE_NAME);
        // Any value other than SEARCH_CALL_FALSE counts as a search call, and a missing key counts
        // as not one.
        mIsFromSearchCall = lBundle.getInt(BUNDLE_PACKAGE_CALL, SEARCH_CALL_FALSE) != SEARCH_CALL_FALSE;
    }
    
    @Override
    public boolean isMenuEnabled() {
        return super.isMenuEnabled();
    }

    @Override
    public void onDownloadingFinished() {
    }

    @Override
    public void onDownloadTaskSuccessful(DownloadTask pTask) {
        // Compares the downloaded file's name with this artist's image name so that other finished
        // downloads do not replace the picture; the bitmap is scaled to the COVER_SIZE_LIST
        // dimension.
        if (pTask.getFileName().equals(makeArtistImageName(mMetaList.get(0).mArtistName))) {
            mArtistImage.setImageDrawable(new BitmapDrawable(ResourceManager.getScaledBitmap(pTask.getFileName(), R.dimen.COVER_SIZE_LIST, R.dimen.COVER_SIZE_LIST)));
        }
    }

    @Override
    public void onDownloadTaskFailed(DownloadTask pTask) {
    }

    @Override
    public boolean isDownloadCancelled(DownloadTask pTask) {
        return false;
    }

    @Override
    public boolean canWorkInOfflineMode() {
        return false;
    }

    @Override
    public void onUltraListClick(int pListId, int pPosition, UltraListCell pCell) {
        // Album cells carry their DataAlbum as the tag set in getNewData, which is handed to
        // AudioLauncher.
        switch (pCell.getType()) {
            //Album
            case CellConfig.CELL_TYPE_ARTIST_ALBUM:
                new AudioLauncher(this, (DataAlbum) pCell.getTag(), null, false);
                break;
            //More
            case CellConfig.CELL_TYPE_MORE:
                // The page is incremented and the flag set before refreshViewAndData, so the list
                // redraws at once with a trailing progress cell while the next page is requested
                // into the same lists.
                mCurrentPage++;
                mIsMoreRequest = true;
                refreshViewAndData();
                WSManager.getArtistDetails(mArtistId, mCurrentPage, mMetaList, mAlbumList, mArtistList, this, false);
                break;
        }
    }

    @Override
    public boolean onUltraListLongClick(int pListId, int pPosition, UltraListCell pCell) {
        return false;
    }

    @Override
    public ArrayList<UltraListCell> getNewData(int pListId) {
        // An empty album list yields a single cell: a progress cell before the first data refresh
        // and a no-data cell after it. Otherwise each album becomes one cell, optionally followed
        // by a progress or More cell.
        Log.i(TAG, "Getting new data...");
        ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();
        UltraListCell lCell;
        
        if (mAlbumList.size() == 0) {            
            if (!mIsSearchRequest) {
                lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
                lResult.add(lCell);
            } else {
                lCell = new UltraListCell(CellConfig.CELL_TYPE_NO_DATA);
                lResult.add(lCell);
            }
        } else {
            for (DataAlbum lAlbum : mAlbumList) {
                lCell = new UltraListCell(CellConfig.CELL_TYPE_ARTIST_ALBUM, new CellElement(CellConfig.CELL_ELEMENT_TITLE, lAlbum.mName),
                                          new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, createAlbumTracksString(lAlbum)), createAlbumImageElement(lAlbum));
                createAlbumReleaseDate(lAlbum.mDate);
                lCell.setTag(lAlbum);
                lResult.add(lCell);
            }
            
            //Add More ?
            if (mIsMoreRequest) {
                //Next page is being requested
                mIsMoreRequest = false;
                // The flag is consumed here, so the next refresh, after the page arrives, shows a
                // More cell again if more albums remain.
                lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
                lResult.add(lCell);
            } else if (mMetaList.get(0).mNb > 15 && mTotalAlbums - (mCurrentPage * 15) > 0) {
                // Pages hold 15 albums: with 40 albums, page 2 leaves 40 - 30 = 10 > 0, so More is
                // shown; page 3 gives 40 - 45 < 0, so it is not.
                lCell = new UltraListCell(CellConfig.CELL_TYPE_MORE);
                lResult.add(lCell);
            }
        }

        return lResult;
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void refreshViewAndData() {
        // On the first call with an empty meta list the method returns before touching any view,
        // so mIsSearchRequest stays false and the list keeps its progress cell.
        if (mIsFirstSearch) {
            mIsFirstSearch = false;
            
            //Check if there is data
            if (mMetaList.size() == 0) {
                //Nothing
                return;
            }
            mTotalAlbums = mMetaList.get(0).mNb;
        }
        
        //Handle radio bar
        if (mArtistList.size() != 0) {
            // The radio bar is shown only when the artist list has an entry; tapping it launches
            // the radio with that entry's id and this page's artist name.
            mRadioContainer.setVisibility(View.VISIBLE);
            mRadioBarContainer.setVisibility(View.VISIBLE);
            mRadioTitle.setText(mArtistList.get(0).mName);
            mRadioSubtitle.setText(mArtistList.get(0).mRelatedArtists);
            mRadioContainer.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View pV) {
                    new AudioLauncher(ArtistDetailsActivity.this, String.valueOf(ArtistDetailsActivity.this.mArtistList.get(0).mId), ArtistDetailsActivity.this.mArtistName);
                }
            });
        }
        // From here on, an empty album list is shown as no data instead of loading.
        mIsSearchRequest = true;
        
        //Refresh UltraList
        mUltraList.refreshViewAndData();
        
        //Refresh album text
        mAlbumText.setText(mTotalAlbums > 1 ? mTotalAlbums + " " + getString(R.string.STR_ARTIST_LANDING_ALBUMS) 
                                             : mTotalAlbums + " " + getString(R.string.STR_ARTIST_LANDING_ALBUM));
        
        //Get the artist image
        if (!ResourceManager.isFileAvailable(makeArtistImageName(mMetaList.get(0).mArtistName))) {
            // If the artist image is not cached, it is queued at the current highest priority with
            // this activity as listener, and onDownloadTaskSuccessful draws it when it arrives;
            // otherwise the cached file is scaled and shown at once.
            ResourceManager.addTask(new ResourceDescriptor(mMetaList.get(0).mArtistImage, makeArtistImageName(mMetaList.get(0).mArtistName)),
                                    ResourceManager.getCurrentMaxPriority(), this);
        } else {
            mArtistImage.setImageDrawable(new BitmapDrawable(ResourceManager.getScaledBitmap(makeArtistImageName(mMetaList.get(0).mArtistName), R.dimen.COVER_SIZE_LIST, R.dimen.COVER_SIZE_LIST)));
        }
    }
    
    @Override
    public boolean isHeaderPlayerButtonEnabled() {
        // The header player button is enabled only while AudioPlayer has a current track.
        return AudioPlayer.getCurrentTrack() != null;
    }
    
    /**
     * Does nothing if no instance has been created yet; otherwise finishes the latest one.
     */
    public static void close() {
        if (sInstance != null) {
            sInstance.finish();
        }
    }

    @Override
    public void onUltraListCellUpdated(int pListId, int pCellPosition, UltraListCell pCell, View pCellView) {
    }
}
