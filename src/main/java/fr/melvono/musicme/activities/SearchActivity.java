/*
 * Search screen that keeps one UltraList per filter (artist, album, track), shows only the
 * selected one, and fills it either with the user's history or with paged web-service results for
 * the text typed in the search field. Text changes, the search key, the search button, filter
 * toggles and "more" cells all call WSManager with a fresh search id and page number.
 * onSearchFinishedResponse drops replies whose id is outdated, stores the rest and refreshes the
 * list. The list then pulls its rows through getNewData, where the flags mIsSearching,
 * mIsHistoryDisplayed and mIsMoreRequest choose between a progress cell, history rows and result
 * rows. History lists are reloaded on every resume.
 */
package fr.melvono.musicme.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.Data;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataArtist;
import fr.melvono.musicme.data.DataMeta;
import fr.melvono.musicme.data.DataSong;
import fr.melvono.musicme.tools.IOnSearchFinished;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.customcomponents.CellElement;
import fr.fentefen.android.tools.customcomponents.IUltraListDataProvider;
import fr.fentefen.android.tools.customcomponents.IUltraListOnClickListener;
import fr.fentefen.android.tools.customcomponents.UltraList;
import fr.fentefen.android.tools.customcomponents.UltraListCell;
import fr.fentefen.android.tools.debug.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Search activity, allowing user to search for artist, albums and tracks
 */
public class SearchActivity extends BaseActivity implements IConstants, IUltraListDataProvider, IUltraListOnClickListener,
    IOnSearchFinished, IRefreshable {
public static final String TAG = "SearchActivity";
/** Components for Optimized List View */
LinearLayout             mUltraListContainer;
/**
 * One list per search filter, indexed by the filter value; only the list of mCurrentSearchFilter
 * is attached to mUltraListContainer at a time.
 */
UltraList[]              mUltraList;
/**
 * Replaced by the meta data of every search response, including responses whose id is outdated.
 */
DataMeta                 mCurrentFilterMetaData      = new DataMeta();

/** Lists for parsed data */
ArrayList<DataAlbum>     mAlbumList                  = new ArrayList<DataAlbum>();
/**
 * Results for the artist filter; a new search replaces them, and a "more" response is appended to
 * them.
 */
ArrayList<DataArtist>    mArtistList                 = new ArrayList<DataArtist>();
ArrayList<DataSong>      mSongList                   = new ArrayList<DataSong>();

/** Lists for parsed history for album/artist/song */
ArrayList<DataAlbum>     mAlbumHistoryList           = new ArrayList<DataAlbum>();
/**
 * History rows shown instead of results while mIsHistoryDisplayed is true; filled by WSManager in
 * onResume.
 */
ArrayList<DataArtist>    mArtistHistoryList          = new ArrayList<DataArtist>();
ArrayList<DataSong>      mSongHistoryList            = new ArrayList<DataSong>();

/** Search quantity and meta data info */
int                      mArtistNumber;
/**
 * Totals from the response meta data (mNb), compared against mCurrentPage times a page size of 15
 * to decide whether a "more" cell is offered.
 */
int                      mAlbumNumber;
int                      mTrackNumber;

/** Search indicators */
String                   mAlbumQuery;
/**
 * Last query sent or recorded for each filter; on a filter switch it is compared with mSearchQuery
 * so the same text is not searched twice.
 */
String                   mArtistQuery;
String                   mTrackQuery;
/**
 * Lower-cased text of the search field; only non-empty text is stored, so after clearing it still
 * holds the previous query.
 */
String                   mSearchQuery;
int                      mCurrentSearchFilter;
/**
 * Incremented before each request and passed to WSManager; only the response carrying the latest
 * id is used.
 */
int                      mCurrentSearchId;
private boolean          mIsFromSearchRequest;
/**
 * One-shot flag: the next list rebuild clears the current filter's results, shows a progress cell
 * and resets it to false.
 */
boolean                  mIsSearching;
int                      mCurrentPage;
/**
 * True while a next page is pending, so the list keeps the old rows plus a progress cell and the
 * response is appended instead of replacing them.
 */
boolean                  mIsMoreRequest;
boolean                  mIsMoreEnabled;
/**
 * Selects the history lists instead of the result lists when rows are built.
 */
boolean                  mIsHistoryDisplayed;
boolean                  mIsRefreshNeeded;

/** Components */
TextView                 mTitle;
ToggleButton             mAlbumToggleButton;
ToggleButton             mArtistToggleButton;
ToggleButton             mSongToggleButton;
EditText                 mSearchField;
Button                   mButtonClearSearch;
ImageButton              mButtonStartSearch;

@Override
protected void onCreate(final Bundle savedInstanceState) {
  // The UI is built first because refreshViewAndData below needs mUltraList to exist.
  super.onCreate(savedInstanceState);
  // UI
  initViewElementsAndControls();

  // Search
  mIsSearching = true;
  refreshViewAndData();
}

@Override
protected void onResume() {

  // Each history list is always reloaded, but the activity is passed as the callback only while
  // history is on screen; otherwise null is passed.
  if (mIsHistoryDisplayed)
    // Getting history data
    WSManager.getUserHistorySearchArtists(mArtistHistoryList, this);
  else
    WSManager.getUserHistorySearchArtists(mArtistHistoryList, null);
  if (mIsHistoryDisplayed)
    // Getting history data
    WSManager.getUserHistorySearchAlbums(mAlbumHistoryList, this);
  else
    WSManager.getUserHistorySearchAlbums(mAlbumHistoryList, null);
  if (mIsHistoryDisplayed)
    // Getting history data
    WSManager.getUserHistorySearchTracks(mSongHistoryList, this);
  else
    WSManager.getUserHistorySearchTracks(mSongHistoryList, null);

  super.onResume();
}

@Override
public boolean isMenuEnabled() {
  return true;
}

/**
 * Initialize buttons and controls objects
 */
@Override
public void initViewElementsAndControls() {
  setContentView(R.layout.layout_search);
  mUltraListContainer = (LinearLayout) findViewById(R.id.layout_search_search_list_container);

  // Initializing lists
  mUltraList = new UltraList[SEARCH_FILTER_COUNT];
  for (int i = 0; i < SEARCH_FILTER_COUNT; i++) {
    // Each list receives its index i and this activity for its data and clicks, which is why
    // getNewData and onUltraListClick serve all lists.
    mUltraList[i] = new UltraList(this, getLayoutInflater(), i, this, this, true, false, null, null);
    mUltraList[i].initialize();
    mUltraList[i].setVerticalFadingEdgeEnabled(false);
    mUltraList[i].setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER)));
    mUltraList[i].setDividerHeight(1);
  }

  // Adding first list
  mUltraListContainer.addView(mUltraList[mCurrentSearchFilter]);

  // Initializing query strings
  mTrackQuery = "";
  mArtistQuery = "";
  mAlbumQuery = "";
  mSearchQuery = "";

  // Initializing filters and indicators
  mCurrentSearchFilter = SEARCH_ARTIST;
  mCurrentSearchId = 0;
  mIsFromSearchRequest = false;
  mIsSearching = false;
  mCurrentPage = 1;
  mIsMoreRequest = false;
  mIsMoreEnabled = true;
  mIsHistoryDisplayed = false;
  mIsRefreshNeeded = false;

  mTitle = (TextView) findViewById(R.id.layout_header_title);
  setHeaderTitle();

  mAlbumToggleButton = (ToggleButton) findViewById(R.id.layout_search_filter_button_album);
  mAlbumToggleButton.setTag(SEARCH_ALBUM);

  mArtistToggleButton = (ToggleButton) findViewById(R.id.layout_search_filter_button_artist);
  mArtistToggleButton.setTag(SEARCH_ARTIST);

  mSongToggleButton = (ToggleButton) findViewById(R.id.layout_search_filter_button_song);
  mSongToggleButton.setTag(SEARCH_SONG);

  final CompoundButton.OnCheckedChangeListener lOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
      // Keeps the current filter's toggle checked when the user taps it again, so one filter
      // always stays selected.
      if ((Integer) buttonView.getTag() == mCurrentSearchFilter)
        buttonView.setChecked(true);
      if (isChecked) {
        // A filter switch starts again from the first page of results.
        mCurrentPage = 1;
        mCurrentSearchFilter = (Integer) buttonView.getTag();
        mUltraListContainer.removeAllViews();
        mUltraListContainer.addView(mUltraList[mCurrentSearchFilter]);
        setHeaderTitle();
        // All three toggles are cleared and the pressed one is rechecked below, so only the new
        // filter stays checked.
        mArtistToggleButton.setChecked(false);
        mAlbumToggleButton.setChecked(false);
        mSongToggleButton.setChecked(false);

        // In history mode the field has no query, so the hint is restored and the search buttons
        // are hidden or disabled.
        if (mIsHistoryDisplayed) {
          setDefaultTextForEditField();
          mButtonClearSearch.setVisibility(View.INVISIBLE);
          mButtonStartSearch.setEnabled(false);
        }
        else {
          mButtonClearSearch.setVisibility(View.VISIBLE);
          mButtonStartSearch.setEnabled(true);
        }

        buttonView.setChecked(true);

        switch (mCurrentSearchFilter) {
        case SEARCH_ARTIST:
          // Searches only when this filter has not yet run the current text, e.g. results for
          // "abc" under artists followed by a switch to albums, where mAlbumQuery is still "".
          if (!mArtistQuery.equals(mSearchQuery)) {
            if (!mIsHistoryDisplayed) {
              mCurrentSearchId++;
              mIsSearching = true;
              // The refresh runs before the request so the progress cell shows while the new
              // search is pending.
              mUltraList[mCurrentSearchFilter].refreshViewAndData();
              WSManager.searchArtist(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId, true);
              mArtistQuery = mSearchQuery;
              // This break skips the plain refresh below, which is only needed when no search is
              // sent.
              break;
            }
            else
              mArtistQuery = mSearchQuery;
          }
          mUltraList[mCurrentSearchFilter].refreshViewAndData();
          break;
        case SEARCH_ALBUM:
          if (!mAlbumQuery.equals(mSearchQuery)) {
            if (!mIsHistoryDisplayed) {
              mCurrentSearchId++;
              mIsSearching = true;
              mUltraList[mCurrentSearchFilter].refreshViewAndData();
              WSManager.searchAlbum(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
              mAlbumQuery = mSearchQuery;
              break;
            }
            else
              mAlbumQuery = mSearchQuery;
          }
          mUltraList[mCurrentSearchFilter].refreshViewAndData();
          break;
        case SEARCH_SONG:
          if (!mTrackQuery.equals(mSearchQuery)) {
            if (!mIsHistoryDisplayed) {
              mCurrentSearchId++;
              mIsSearching = true;
              mUltraList[mCurrentSearchFilter].refreshViewAndData();
              WSManager.searchTracks(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
              mTrackQuery = mSearchQuery;
              break;
            }
            else
              mTrackQuery = mSearchQuery;
          }
          mUltraList[mCurrentSearchFilter].refreshViewAndData();
          break;
        }

        // Closing soft keyboard
        final InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        lImm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
      }
    }
  };

  mArtistToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListener);
  mAlbumToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListener);
  mSongToggleButton.setOnCheckedChangeListener(lOnCheckedChangeListener);

  // Searchbar
  mSearchField = (EditText) findViewById(R.id.layout_search_search_field);

  mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
      // Only the search action is consumed; returning false for other actions leaves them to the
      // default handling.
      boolean result = false;

      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        // Closing soft keyboard
        final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Starting search with page tracking
        mCurrentPage = 1;
        mIsMoreEnabled = true;
        mButtonStartSearch.setEnabled(false);
        mButtonClearSearch.setVisibility(View.INVISIBLE);
        mIsHistoryDisplayed = false;
        mIsSearching = true;
        mUltraList[mCurrentSearchFilter].refreshViewAndData();

        switch (mCurrentSearchFilter) {
        case SEARCH_ARTIST:
          mCurrentSearchId++;
          mArtistQuery = mSearchQuery;
          WSManager.searchArtist(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId, false);
          break;
        case SEARCH_ALBUM:
          mCurrentSearchId++;
          mAlbumQuery = mSearchQuery;
          WSManager.searchAlbum(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
          break;
        case SEARCH_SONG:
          mCurrentSearchId++;
          mTrackQuery = mSearchQuery;
          WSManager.searchTracks(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
          break;
        }
        result = true;
      }

      return result;
    }
  });

  // The hint shows the prompt for the starting filter.
  setDefaultTextForEditField();

  mButtonClearSearch = (Button) findViewById(R.id.layout_search_search_button_clear);
  mButtonStartSearch = (ImageButton) findViewById(R.id.layout_search_search_button_ok);

  // Button to clear text in the search field
  mButtonClearSearch.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // Switches to history mode before the text is cleared; clearing fires afterTextChanged with
      // empty text, which also shows history.
      mIsHistoryDisplayed = true;
      mIsMoreEnabled = false;
      mCurrentPage = 1;
      mSearchField.setText("");
      mButtonClearSearch.setVisibility(View.INVISIBLE);
      mButtonStartSearch.setEnabled(false);
      setDefaultTextForEditField();

      // Showing soft keyboard
      final InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      lImm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
      // Only the current filter's results are dropped; other filters keep theirs.
      clearDataListAfterClearingSearchField();

      // mSearchQuery still holds the cleared text, so it is recorded as searched and a later
      // toggle back to this filter does not resend it.
      switch (mCurrentSearchFilter) {
      case SEARCH_ARTIST:
        mArtistQuery = mSearchQuery;
        break;
      case SEARCH_ALBUM:
        mAlbumQuery = mSearchQuery;
        break;
      case SEARCH_SONG:
        mTrackQuery = mSearchQuery;
        break;
      }

      // Updating ultralist
      mUltraList[mCurrentSearchFilter].refreshViewAndData();
    }
  });

  // Button to start the search
  mButtonStartSearch.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // Closing soft keyboard
      final InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      lImm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
      // Starting search with page tracking
      mCurrentPage = 1;
      mIsMoreEnabled = true;
      mButtonStartSearch.setEnabled(false);
      mButtonClearSearch.setVisibility(View.INVISIBLE);
      mIsHistoryDisplayed = false;
      mIsSearching = true;
      mUltraList[mCurrentSearchFilter].refreshViewAndData();

      switch (mCurrentSearchFilter) {
      case SEARCH_ARTIST:
        mCurrentSearchId++;
        mArtistQuery = mSearchQuery;
        WSManager.searchArtist(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId, false);
        break;
      case SEARCH_ALBUM:
        mCurrentSearchId++;
        mAlbumQuery = mSearchQuery;
        WSManager.searchAlbum(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
        break;
      case SEARCH_SONG:
        mCurrentSearchId++;
        mTrackQuery = mSearchQuery;
        WSManager.searchTracks(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
        break;
      }
    }
  });

  // Field watcher to enable/disable button when text is in the search field
  mSearchField.addTextChangedListener(new TextWatcher() {
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {

      // Empty field: showing history
      if (s.length() == 0) {
        setDefaultTextForEditField();
        mIsMoreEnabled = false;
        mIsHistoryDisplayed = true;
        mIsSearching = false;
        mUltraList[mCurrentSearchFilter].refreshViewAndData();
      }

      // Change back to initial page when we search on the string change
      mCurrentPage = 1;

      if (s.length() > 0) {
        mIsMoreEnabled = true;
        mIsHistoryDisplayed = false;
        // Showing search buttons
        mButtonClearSearch.setVisibility(View.VISIBLE);
        mButtonStartSearch.setEnabled(true);
        // The query is stored in lower case, so "ABC" and "abc" count as the same text when
        // filters compare their last query.
        mSearchQuery = s.toString().toLowerCase();
      }

      // Start search in real time only after three characters
      if (s.length() >= 3) {
        mIsRefreshNeeded = false;
        // Live search runs only for the artist filter. Albums and tracks wait for the search
        // action or the search button, so their pending request keeps its id.
        switch (mCurrentSearchFilter) {
        case SEARCH_ARTIST:
          mCurrentSearchId++;
          mArtistQuery = mSearchQuery;
          WSManager.searchArtist(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId, true);
          mIsHistoryDisplayed = false;
          // Marks this rebuild as coming from a search, so an empty result can show a no-data
          // cell.
          mIsFromSearchRequest = true;
          mIsSearching = true;
          mUltraList[mCurrentSearchFilter].refreshViewAndData();
          break;
        }
      }
    }
  });
}

private void setHeaderTitle() {
  // The title string is picked from SEARCH_STRINGS by the filter index.
  mTitle.setText(getText(SEARCH_STRINGS[mCurrentSearchFilter]));
}

/**
 * Handles click events on UltraList items
 */
@Override
public void onUltraListClick(final int pListId, final int pPosition, final UltraListCell pCell) {
  // Each cell's tag holds the data object it was built from, so the cast in each case matches the
  // cell type set in addParsedDataToList.
  switch (pCell.getType()) {
  case CellConfig.CELL_TYPE_SEARCH_ARTIST: // artist
  case CellConfig.CELL_TYPE_SEARCH_ARTIST_HISTORY:// artist from history
    final Intent lIntentArtistDetails = new Intent(this, ArtistDetailsActivity.class);
    ArtistDetailsActivity.close();
    lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, ((DataArtist) pCell.getTag()).mId);
    lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, ((DataArtist) pCell.getTag()).mName);
    lIntentArtistDetails.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_CALL, SEARCH_CALL_TRUE);
    startActivity(lIntentArtistDetails);
    // Setting this makes the next rebuild clear the current filter's results and show a progress
    // cell.
    mIsSearching = true;
    break;
  case CellConfig.CELL_TYPE_SEARCH_ALBUM: // album
  case CellConfig.CELL_TYPE_SEARCH_ALBUM_HISTORY:// album from history
    new AudioLauncher(this, ((DataAlbum) pCell.getTag()), null, true);
    mIsSearching = true;
    break;
  case CellConfig.CELL_TYPE_SEARCH_TRACK:  // track
  case CellConfig.CELL_TYPE_SEARCH_TRACK_HISTORY:// track from history
    final Intent lIntentTrackDetails = new Intent(this, TrackDetailsActivity.class);
    lIntentTrackDetails.putExtra(TrackDetailsActivity.BUNDLE_PACKAGE_ID, ((DataSong) pCell.getTag()).mId.toString());
    lIntentTrackDetails.putExtra(TrackDetailsActivity.BUNDLE_PACKAGE_NAME, ((DataSong) pCell.getTag()).mName);
    lIntentTrackDetails.putExtra(TrackDetailsActivity.BUNDLE_PACKAGE_CALL, SEARCH_CALL_TRUE);
    startActivity(lIntentTrackDetails);
    mIsSearching = true;
    break;
  // Requests the next page of the same query: the page and id both grow, and mIsMoreRequest makes
  // the response append.
  case CellConfig.CELL_TYPE_MORE:// load more
    mIsHistoryDisplayed = false;
    mIsMoreRequest = true;
    mCurrentPage++;
    mCurrentSearchId++;
    switch (mCurrentSearchFilter) {
    case SEARCH_ARTIST:
      WSManager.searchArtist(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId, false);
      break;
    case SEARCH_ALBUM:
      WSManager.searchAlbum(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
      break;
    case SEARCH_SONG:
      WSManager.searchTracks(mSearchQuery, mCurrentPage, SearchActivity.this, mCurrentSearchId);
      break;
    }
    // Rebuilds with the existing rows plus a progress cell while the next page loads; no "more"
    // cell is added because a request is pending.
    mUltraList[mCurrentSearchFilter].refreshViewAndData();
    break;
  default:
    break;
  }
}

@Override
public boolean onUltraListLongClick(final int pListId, final int pPosition, final UltraListCell pCell) {
  return false;
}

@Override
public ArrayList<UltraListCell> getNewData(final int pListId) {
  Log.i(TAG, "Getting new data...");

  // Called by the UltraList whenever it refreshes; the flags set by the caller decide what is
  // returned.
  return addParsedDataToList();
}

/**
 * Parsing and adding data in list
 */
private ArrayList<UltraListCell> addParsedDataToList() {
  final ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();
  // Search ongoing: showing progress cell
  if (mIsSearching) {

    switch (mCurrentSearchFilter) {
    case SEARCH_ARTIST:
      mArtistList.clear();
      break;
    case SEARCH_ALBUM:
      mAlbumList.clear();
      break;
    case SEARCH_SONG:
      mSongList.clear();
      break;
    }

    mIsSearching = false;
    final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
    lResult.add(lCell);
    Log.i(TAG, "Progress...");
  }
  else {
    // Adding results or history
    switch (mCurrentSearchFilter) {
    case SEARCH_ARTIST:
      // Result rows show mMatch rendered as HTML through Html.fromHtml, while history rows show
      // plain mName; the cell type also records which source the row came from.
      for (final DataArtist lArtist : mIsHistoryDisplayed ? mArtistHistoryList : mArtistList) {
        final UltraListCell lCell = new UltraListCell(mIsHistoryDisplayed ? CellConfig.CELL_TYPE_SEARCH_ARTIST_HISTORY : CellConfig.CELL_TYPE_SEARCH_ARTIST,
            new CellElement[] { new CellElement(CellConfig.CELL_ELEMENT_TITLE, mIsHistoryDisplayed ? lArtist.mName : Html.fromHtml(lArtist.mMatch)) });
        lCell.setTag(lArtist);
        lResult.add(lCell);
      }
      break;
    case SEARCH_ALBUM:
      for (final DataAlbum lAlbum : mIsHistoryDisplayed ? mAlbumHistoryList : mAlbumList) {
        // Album rows show the same title, artist names and image whether they come from history or
        // from results.
        final UltraListCell lCell = new UltraListCell(mIsHistoryDisplayed ? CellConfig.CELL_TYPE_SEARCH_ALBUM_HISTORY : CellConfig.CELL_TYPE_SEARCH_ALBUM,
            new CellElement[] { new CellElement(CellConfig.CELL_ELEMENT_TITLE, lAlbum.mName), new CellElement(CellConfig.CELL_ELEMENT_SUBTITLE, lAlbum.getMergedArtistNames()), createAlbumImageElement(lAlbum) });
        lCell.setTag(lAlbum);
        lResult.add(lCell);
      }
      break;
    case SEARCH_SONG:
      for (final DataSong lSong : mIsHistoryDisplayed ? mSongHistoryList : mSongList) {
        final UltraListCell lCell = new UltraListCell(mIsHistoryDisplayed ? CellConfig.CELL_TYPE_SEARCH_TRACK_HISTORY : CellConfig.CELL_TYPE_SEARCH_TRACK,
            new CellElement[] { new CellElement(CellConfig.CELL_ELEMENT_TITLE, mIsHistoryDisplayed ? lSong.mName : Html.fromHtml(lSong.mMatch)) });
        lCell.setTag(lSong);
        lResult.add(lCell);
      }
      break;
    }

    // Adding loading cell while more results are requested
    if (mIsMoreRequest) {
      final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
      lResult.add(lCell);
    }

    // Adding load more cell when further pages remain
    switch (mCurrentSearchFilter) {
    case SEARCH_ARTIST:
      // Pages hold 15 rows; e.g. 40 artists on page 2 gives 40 - 30 = 10 > 0, so a "more" cell is
      // added, while on page 3 it gives 40 - 45 < 0, so none is.
      if ((mArtistNumber > 15) && (mArtistNumber - (mCurrentPage * 15)) > 0 && mIsMoreEnabled && !mIsMoreRequest) {
        final UltraListCell lMoreCell = new UltraListCell(CellConfig.CELL_TYPE_MORE);
        lResult.add(lMoreCell);
      }
      break;
    case SEARCH_ALBUM:
      if ((mAlbumNumber > 15) && (mAlbumNumber - (mCurrentPage * 15)) > 0 && mIsMoreEnabled && !mIsMoreRequest) {
        final UltraListCell lMoreCell = new UltraListCell(CellConfig.CELL_TYPE_MORE);
        lResult.add(lMoreCell);
      }
      break;
    case SEARCH_SONG:
      if ((mTrackNumber > 15) && (mTrackNumber - (mCurrentPage * 15)) > 0 && mIsMoreEnabled && !mIsMoreRequest) {
        final UltraListCell lMoreCell = new UltraListCell(CellConfig.CELL_TYPE_MORE);
        lResult.add(lMoreCell);
      }
      break;
    }

    // No results cell
    if (lResult.size() == 0 && mIsFromSearchRequest) {
      final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_NO_DATA);
      lResult.add(lCell);
    }

    if (mIsHistoryDisplayed) {
      // Hiding search buttons
      mButtonClearSearch.setVisibility(View.INVISIBLE);
      mButtonStartSearch.setEnabled(false);
    }
    // Reset so later rebuilds not caused by a search do not show the no-data cell.
    mIsFromSearchRequest = false;
  }

  return lResult;
}

/**
 * Called by the clear button; only the current filter's result list is emptied.
 */
private void clearDataListAfterClearingSearchField() {
  switch (mCurrentSearchFilter) {
  case SEARCH_ARTIST:
    mArtistList.clear();
    break;
  case SEARCH_ALBUM:
    mAlbumList.clear();
    break;
  case SEARCH_SONG:
    mSongList.clear();
    break;
  }
}

@Override
public void onSearchFinishedResponse(final int pSearchId, final ArrayList<? extends Data> pList, final DataMeta pDataMeta) {
  // Stored before the id check, so an outdated reply still replaces this value.
  mCurrentFilterMetaData = pDataMeta;
  // Ignoring responses of outdated searches
  if (pSearchId == mCurrentSearchId) {
    // No results
    if (pList.size() == 0) {

      // An empty reply empties the current filter's list; the stored total is left as it was.
      switch (mCurrentSearchFilter) {
      case SEARCH_ARTIST:
        mArtistList.clear();
        break;
      case SEARCH_ALBUM:
        mAlbumList.clear();
        break;
      case SEARCH_SONG:
        mSongList.clear();
        break;
      }

      mIsMoreRequest = false;
      mIsFromSearchRequest = true;
      mUltraList[mCurrentSearchFilter].refreshViewAndData();

      // Showing search buttons
      mButtonClearSearch.setVisibility(View.VISIBLE);
      mButtonStartSearch.setEnabled(true);
    }
    // If there are results...
    else if (pList != null && pList.size() > 0) {
      // Result lists handling
      switch (mCurrentSearchFilter) {
      case SEARCH_ARTIST:
        mArtistNumber = pDataMeta.mNb;
        // Rows are added only when the first item's type matches the filter; otherwise the list
        // keeps its rows and only the total changes.
        if (pList.get(0) instanceof DataArtist) {
          // Clear if its a new search
          if (!mIsMoreRequest)
            mArtistList.clear();
          mArtistList.addAll((Collection<? extends DataArtist>) pList);
        }
        break;
      case SEARCH_ALBUM:
        mAlbumNumber = pDataMeta.mNb;
        if (pList.get(0) instanceof DataAlbum) {
          // Clear if its a new search
          if (!mIsMoreRequest)
            mAlbumList.clear();
          mAlbumList.addAll((Collection<? extends DataAlbum>) pList);
        }
        break;
      case SEARCH_SONG:
        mTrackNumber = pDataMeta.mNb;
        if (pList.get(0) instanceof DataSong) {
          // Clear if its a new search
          if (!mIsMoreRequest)
            mSongList.clear();
          mSongList.addAll((Collection<? extends DataSong>) pList);
        }
        break;
      }
      // The pending flag is reset before the refresh, so the spinner is replaced by the new rows
      // and a possible "more" cell.
      mIsMoreRequest = false;
      // Results
      mIsFromSearchRequest = true;
      mUltraList[mCurrentSearchFilter].refreshViewAndData();

      // Showing search buttons
      mButtonClearSearch.setVisibility(View.VISIBLE);
      mButtonStartSearch.setEnabled(true);
    }
  }
}

/**
 * Setting default field text
 */
public void setDefaultTextForEditField() {
  // The hint text is picked from SEARCH_FIELD_STRINGS by the current filter index.
  mSearchField.setHint(getText(SEARCH_FIELD_STRINGS[mCurrentSearchFilter]));
}

@Override
public boolean canWorkInOfflineMode() {
  return false;
}

@Override
public void refreshView() {
}

@Override
public void refreshViewAndData() {
  // Forces history mode and rebuilds only the visible list; onCreate relies on this to show
  // history once the progress cell is gone.
  mIsHistoryDisplayed = true;
  mUltraList[mCurrentSearchFilter].refreshViewAndData();
}

@Override
public boolean isHeaderPlayerButtonEnabled() {
  // The header player button is enabled only while AudioPlayer has a current track.
  return AudioPlayer.getCurrentTrack() != null;
}

@Override
public void onUltraListCellUpdated(final int pListId, final int pCellPosition, final UltraListCell pCell, final View pCellView) {
}
}
