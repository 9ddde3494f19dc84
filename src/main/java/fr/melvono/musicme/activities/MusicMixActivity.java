/*
 * Lets the user search artists by typed text, lists the matches page by page, and hands a tapped
 * artist to AudioLauncher. Typing three or more characters, or using the search button or the
 * keyboard's search key, can send a request through WSManager tagged with a fresh
 * mCurrentSearchId, and onSearchFinishedResponse applies only the answer whose id matches. Results
 * collect in mArtistList. getNewData turns that list, the mIsSearching and mIsMoreRequest flags
 * and the total in mCurrentDataMeta into list cells: a progress cell, artist rows, a no-data cell
 * or a "more" cell. Tapping the "more" cell asks for the next page, whose results are appended.
 */
package fr.melvono.musicme.activities;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.Data;
import fr.melvono.musicme.data.DataArtist;
import fr.melvono.musicme.data.DataMeta;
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
 * Implements IOnSearchFinished so that passing MusicMixActivity.this to WSManager routes each
 * search answer back to onSearchFinishedResponse.
 */
public class MusicMixActivity extends BaseActivity implements IConstants, IRefreshable, IUltraListDataProvider, IUltraListOnClickListener, IOnSearchFinished {
	/**
	 * Tag used to identify MusicMixActivity log outputs
	 */
	public static final String TAG = "MusicMixActivity";

	/**
	 * Built in code rather than inflated, then added to mUltraListContainer.
	 */
	UltraList mUltraList;

	LinearLayout mUltraListContainer;

	EditText mSearchField;

	Button mButtonClearSearch;

	ImageButton mButtonStartSearch;

	/**
	 * Lower-cased field text, stored once the field holds at least one character and reused for
	 * next-page requests.
	 */
	String mSearchQuery;

	boolean mIsFromSearchRequest;

	/**
	 * True while a next-page request is pending: its response is then appended instead of
	 * replacing the rows, and getNewData shows a progress cell under them.
	 */
	boolean mIsMoreRequest;

	/**
	 * Gates the "more" cell; the clear button turns it off and any new search or typed text turns
	 * it back on.
	 */
	boolean mIsMoreEnabled;

	/**
	 * Incremented before every request and sent with it; only a response carrying the latest value
	 * is applied, so late answers to older queries or pages are dropped.
	 */
	int mCurrentSearchId;

	/**
	 * 1-based page of the last request, reset to 1 whenever the query changes.
	 */
	int mCurrentPage;

	/**
	 * Set when a request starts so the next getNewData returns only a progress cell; getNewData
	 * clears it.
	 */
	boolean mIsSearching;

	TextView mTitle;

	LinearLayout mInfo;

	TextView mInfoTextTitle;

	TextView mInfoTextRest;

	/**
	 * Starts empty so getNewData can read mNb before any response; each applied response replaces
	 * it.
	 */
	DataMeta mCurrentDataMeta = new DataMeta();

	/**
	 * Artists shown in the list, accumulated across the pages of one query.
	 */
	ArrayList<DataArtist> mArtistList = new ArrayList<DataArtist>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewElementsAndControls();
	}

	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_music_mix);

		mUltraListContainer = (LinearLayout) findViewById(R.id.layout_music_mix_list_container);
		// The activity is passed as both data provider and click listener, matching the two list
		// interfaces it implements.
		mUltraList = new UltraList(this, getLayoutInflater(), 0, this, this, true, false, null, null);
		mUltraList.initialize();
		mUltraList.setVerticalFadingEdgeEnabled(false);
		mUltraList.setDivider(new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER)));
		mUltraList.setDividerHeight(1);
		mUltraListContainer.addView(mUltraList);

		// Start state: page 1, "more" allowed, and the info panel shown in place of the still
		// empty list.
		mIsFromSearchRequest = false;
		mIsMoreRequest = false;
		mIsMoreEnabled = true;
		mCurrentSearchId = 0;
		mCurrentPage = 1;
		mTitle = (TextView) findViewById(R.id.layout_header_title);
		mInfo = (LinearLayout) findViewById(R.id.layout_music_mix_info_container);
		mInfoTextTitle = (TextView) findViewById(R.id.layout_music_mix_info);
		mInfoTextRest = (TextView) findViewById(R.id.layout_music_mix_info_rest);
		mInfo.setVisibility(View.VISIBLE);
		mUltraListContainer.setVisibility(View.INVISIBLE);

		setHeaderTitle((String) getText(R.string.STR_MUSIC_MIX_HEADER_TITLE));

		mSearchField = (EditText) findViewById(R.id.layout_music_mix_field);
		mButtonClearSearch = (Button) findViewById(R.id.layout_music_mix_button_clear);
		mButtonStartSearch = (ImageButton) findViewById(R.id.layout_music_mix_button_ok);
		// Stays disabled until the field holds text.
		mButtonStartSearch.setEnabled(false);
		
		mButtonClearSearch.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mIsMoreEnabled = false;
				mCurrentPage = 1;
				// setText("") also fires afterTextChanged with an empty text, which restores the
				// full info panel.
				mSearchField.setText("");
				mButtonClearSearch.setVisibility(View.INVISIBLE);
				mButtonStartSearch.setEnabled(false);
				InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				lImm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
				// Emptying the rows first means the refresh builds only a no-data cell, in a
				// container hidden just after.
				clearDataListAfterClearingSearchField();
				mUltraList.refreshViewAndData();
				mInfo.setVisibility(View.VISIBLE);
				mUltraListContainer.setVisibility(View.INVISIBLE);
			}
		});

		mButtonStartSearch.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mCurrentPage = 1;
				mIsMoreEnabled = true;
				InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				lImm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
				if (mSearchQuery != null && mSearchQuery.length() < 3) {
					mButtonStartSearch.setEnabled(false);
					mButtonClearSearch.setVisibility(View.INVISIBLE);
					// A new id makes any response still pending for an earlier request be ignored.
					mCurrentSearchId++;
					WSManager.getMusicMixSearch(mSearchQuery, mCurrentPage, MusicMixActivity.this, mCurrentSearchId);
					mIsSearching = true;
					mInfo.setVisibility(View.INVISIBLE);
					mUltraListContainer.setVisibility(View.VISIBLE);
					// mIsSearching is set, so this refresh shows a progress cell until the
					// response arrives.
					refreshViewAndData();
				}
			}
		});

		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search key repeats the search button's steps.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mCurrentPage = 1;
					mIsMoreEnabled = true;
					InputMethodManager lImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					lImm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
					if (mSearchQuery != null && mSearchQuery.length() < 3) {
						mButtonStartSearch.setEnabled(false);
						mButtonClearSearch.setVisibility(View.INVISIBLE);
						mCurrentSearchId++;
						WSManager.getMusicMixSearch(mSearchQuery, mCurrentPage, MusicMixActivity.this, mCurrentSearchId);
						mIsSearching = true;
						mInfo.setVisibility(View.INVISIBLE);
						mUltraListContainer.setVisibility(View.VISIBLE);
						refreshViewAndData();
					}
				}
				// Returning false leaves the event to the editor's default handling.
				return false;
			}
		});

		mSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit restarts paging at the first page.
				mCurrentPage = 1;
				if (s.length() == 0) {
					mInfoTextTitle.setText(getString(R.string.STR_MUSIC_MIX_TEXT_INFO_TITLE));
					mInfo.setVisibility(View.VISIBLE);
					mInfoTextRest.setVisibility(View.VISIBLE);
					mUltraListContainer.setVisibility(View.INVISIBLE);
				}
				// One or two characters send no request; the info panel asks for more characters
				// and the query is only stored.
				if (s.length() > 0 && s.length() < 3) {
					mInfoTextTitle.setText(getString(R.string.STR_MUSIC_MIX_TEXT_MORE_CHARS));
					mIsMoreEnabled = true;
					mInfo.setVisibility(View.VISIBLE);
					mInfoTextRest.setVisibility(View.INVISIBLE);
					mUltraListContainer.setVisibility(View.INVISIBLE);
					mButtonStartSearch.setEnabled(true);
					mButtonClearSearch.setVisibility(View.VISIBLE);
					mSearchQuery = s.toString().toLowerCase();
				}
				// From three characters on, every keystroke sends a request: typing "abcd" sends
				// one for "abc" and one for "abcd", and an "abc" answer arriving after "d" is
				// typed is dropped by the id check.
				if (s.length() >= 3) {
					mSearchQuery = s.toString().toLowerCase();
					mCurrentSearchId++;
					WSManager.getMusicMixSearch(mSearchQuery, mCurrentPage, MusicMixActivity.this, mCurrentSearchId);
					mIsFromSearchRequest = true;
					mIsSearching = true;
					mInfo.setVisibility(View.INVISIBLE);
					mButtonClearSearch.setVisibility(View.VISIBLE);
					mButtonStartSearch.setEnabled(true);
					mUltraListContainer.setVisibility(View.VISIBLE);
					refreshViewAndData();
				}
			}
		});
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		// The header's player button is offered only while a track is current.
		return AudioPlayer.getCurrentTrack() != null;
	}

	@Override
	public boolean canWorkInOfflineMode() {
		return false;
	}

	private void setHeaderTitle(String pTitle) {
		mTitle.setText(pTitle);
	}

	@Override
	public void onUltraListCellUpdated(int pListId, int pCellPosition, UltraListCell pCell, View pCellView) {
	}

	@Override
	public void onUltraListClick(int pListId, int pPosition, UltraListCell pCell) {
		switch (pCell.getType()) {
		// artist item
		case CellConfig.CELL_TYPE_MUSIC_MIX_ARTIST:
			// The tag is the DataArtist set in getNewData; its id, as a string, and its name go to
			// a new AudioLauncher, which is not kept.
			new AudioLauncher(this, String.valueOf(((DataArtist) pCell.getTag()).mId), ((DataArtist) pCell.getTag()).mName);
			break;
		// "more results" cell
		case CellConfig.CELL_TYPE_MORE:
			// Next page of the same query: mIsMoreRequest makes the answer append, and the refresh
			// below shows a progress cell instead of the "more" cell.
			mIsMoreRequest = true;
			mCurrentPage++;
			mCurrentSearchId++;
			WSManager.getMusicMixSearch(mSearchQuery, mCurrentPage, this, mCurrentSearchId);
			mUltraList.refreshViewAndData();
			break;
		}
	}

	@Override
	public boolean onUltraListLongClick(int pListId, int pPosition, UltraListCell pCell) {
		return false;
	}

	@Override
	public ArrayList<UltraListCell> getNewData(int pListId) {
		Log.i(TAG, "Getting new data...");
		ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();

		// While a request starts, old rows are dropped and a lone progress cell is returned;
		// resetting the flag lets the refresh after the response list the results.
		if (mIsSearching) {
			mArtistList.clear();
			mIsSearching = false;
			UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
			lResult.add(lCell);
		} else {
			for (int i = 0; i < mArtistList.size(); i++) {
				// mMatch is parsed as HTML, so markup in it shows as styled text.
				UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_MUSIC_MIX_ARTIST, new CellElement(CellConfig.CELL_ELEMENT_TITLE, Html.fromHtml(mArtistList.get(i).mMatch)));
				lCell.setTag(mArtistList.get(i));
				lResult.add(lCell);
			}
			// At most one cell follows the rows: no-data when there are none, a progress cell
			// while a next page loads, otherwise a "more" cell if results remain.
			if (mArtistList.size() == 0) {
				UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_NO_DATA);
				lResult.add(lCell);
			} else if (mIsMoreRequest) {
				UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
				lResult.add(lCell);
			} else if (mCurrentDataMeta.mNb > 15 && (mCurrentDataMeta.mNb - (mCurrentPage * 15) > 0) && mIsMoreEnabled) {
				// Added when mNb exceeds 15 and exceeds the current page times 15, with "more"
				// enabled: for mNb 40, page 1 gives 40 - 15 = 25 and page 2 gives 10, both showing
				// it, while page 3 gives -5; mNb 15 never shows it.
				UltraListCell lMoreCell = new UltraListCell(CellConfig.CELL_TYPE_MORE);
				lResult.add(lMoreCell);
			}
		}
		return lResult;
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void refreshViewAndData() {
		// Refreshes the list, then re-shows the clear button and re-enables the search button.
		mUltraList.refreshViewAndData();
		mButtonClearSearch.setVisibility(View.VISIBLE);
		mButtonStartSearch.setEnabled(true);
	}

	private void clearDataListAfterClearingSearchField() {
		mArtistList.clear();
	}

	@Override
	public void onSearchFinishedResponse(int pSearchId, ArrayList<? extends Data> pList, DataMeta pDataMeta) {
		// Answers tagged with an older id are ignored entirely, so a slow answer cannot replace
		// newer results.
		if (pSearchId == mCurrentSearchId) {
			// Only the current query's total is used by the "more results" rule.
			mCurrentDataMeta = pDataMeta;
			// An empty page clears the rows, so the refresh shows the no-data cell.
			if (pList != null && pList.size() == 0) {
				mArtistList.clear();
				mIsMoreRequest = false;
				mIsFromSearchRequest = true;
				mUltraList.refreshViewAndData();
				mButtonClearSearch.setVisibility(View.VISIBLE);
				mButtonStartSearch.setEnabled(true);
			}
			// Only lists whose first element is a DataArtist are taken; the cast below rests on
			// that check.
			if (pList != null && pList.size() > 0 && pList.get(0) instanceof DataArtist) {
				// A first-page answer replaces the rows; a next-page answer is appended to them.
				if (!mIsMoreRequest)
					mArtistList.clear();
				mArtistList.addAll((Collection<? extends DataArtist>) pList);
			}
			// Clearing mIsMoreRequest before the refresh replaces the bottom progress cell with
			// the normal "more" rule.
			mIsMoreRequest = false;
			mIsFromSearchRequest = true;
			mUltraList.refreshViewAndData();
			mButtonClearSearch.setVisibility(View.VISIBLE);
			mButtonStartSearch.setEnabled(true);
		}
	}
}
