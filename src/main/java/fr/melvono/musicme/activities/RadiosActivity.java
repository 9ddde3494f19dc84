package fr.melvono.musicme.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DataRadioTheme;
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

/**
 * Radio themes activity. Lists the radio themes and opens the radios of the selected theme.
 */
public class RadiosActivity extends BaseActivity implements IRefreshable, IConstants, IDownloadFinishedListener, IUltraListDataProvider,
		IUltraListOnClickListener {
	public static final String TAG = "RadiosActivity";

	/** UI Elements **/
	// List
	UltraList mUltraList;
	// List Container
	LinearLayout mUltraListContainer;
	// Is loading indicator
	boolean mIsLoading;

	// Header
	TextView mTitle;

	// Flag to check if the list shown is for a search request
	private boolean mIsSearchRequest;
	
	// List of radio themes to display
	private ArrayList<DataRadioTheme> mRadioThemeList = new ArrayList<DataRadioTheme>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use designed xml layout for this activity
		initViewElementsAndControls();

		// The request is given the list itself and fills it in place; the view shows the new
		// content only once the list data is rebuilt.
		WSManager.getRadiosThemeList(mRadioThemeList, this);
	}

	/**
	 * Initialize view elements of this activity
	 */
	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_radios);

		// initialize
		mUltraListContainer = (LinearLayout) findViewById(R.id.layout_radios_list_container);
		// create ultra list for radio themes
		mUltraList = new UltraList(this, getLayoutInflater(), 0, this, this, true, false, null, null);
		mUltraList.initialize();
		mUltraList.setVerticalFadingEdgeEnabled(false);
		final ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER));
		mUltraList.setDivider(divider);
		mUltraList.setDividerHeight(1);
		mUltraListContainer.addView(mUltraList);

		// init single data
		mIsSearchRequest = false;
		// Starts false here, so before any refresh an empty list shows the loading cell because
		// mIsSearchRequest is still false.
		mIsLoading = false;

		// header
		mTitle = (TextView) findViewById(R.id.layout_header_title);

		// init according to current request
		setHeaderTitle((String) getText(R.string.STR_RADIO_THEME_HEADER_TITLE));
	}

	/**
	 * Set header title of the activity
	 * 
	 * @param pTitle
	 */
	private void setHeaderTitle(final String pTitle) {
		mTitle.setText(pTitle);
	}

	public void onUltraListClick(final int pListId, final int pPosition, final UltraListCell pCell) {
		// Only radio theme cells (type 8) react. Their tag is the DataRadioTheme set in
		// getNewData.
		switch (pCell.getType()) {
		// radio theme cell
		case CellConfig.CELL_TYPE_RADIO_RADIO_THEME:
			// Open radios of the theme
			final Intent lIntent = new Intent(getApplicationContext(), RadiosThematicsActivity.class);
			// The receiving activity reads these two keys in getIntentPassedData.
			lIntent.putExtra(RadiosThematicsActivity.BUNDLE_PACKAGE_ID, ((DataRadioTheme) pCell.getTag()).mId);
			lIntent.putExtra(RadiosThematicsActivity.BUNDLE_PACKAGE_NAME, ((DataRadioTheme) pCell.getTag()).mName);
			startActivity(lIntent);
			break;
		}
	}

	public boolean onUltraListLongClick(final int pListId, final int pPosition, final UltraListCell pCell) {
		return false;
	}

	/*
	 * //////////////////////////////////////////////////////////////////////// ///////////////////////////////// DATA // ///////////////////////////////// ////////////////////////////////////////////////////////////////////////
	 */

	public ArrayList<UltraListCell> getNewData(final int pListId) {
		// ask for new data
		Log.i(TAG, "Getting new data...");
		final ArrayList<UltraListCell> lResult = new ArrayList<UltraListCell>();
		// cell types: 4 loading, 2 nothing to display, 8 radio theme
		if (mIsLoading) {
			// One-shot: the loading cell is shown once, and the next rebuild shows the list or the
			// empty state.
			mIsLoading = false;
			final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
			lResult.add(lCell);
		} else if (mRadioThemeList.size() == 0) {
			// An empty list counts as still loading until refreshViewAndData has run; after that
			// it shows the nothing-to-display cell (type 2).
			if (!mIsSearchRequest) {
				final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
				lResult.add(lCell);
			} else {
				final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_NO_DATA);
				lResult.add(lCell);
			}
		} else {
			for (final DataRadioTheme lRadioTheme : mRadioThemeList) {
				final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_RADIO_RADIO_THEME, new CellElement(CellConfig.CELL_ELEMENT_TITLE,
						lRadioTheme.mName), createRadioThemeImageElement(lRadioTheme));
				// The tag lets onUltraListClick recover the theme without indexing mRadioThemeList.
				lCell.setTag(lRadioTheme);
				lResult.add(lCell);
			}
		}
		return lResult;
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of going through the base class back handling.
		finish();
	}

	public void onUltraListCellUpdated(final int pListId, final int pCellPosition, final UltraListCell pCell, final View pCellView) {
	}
	
	
	@Override
	public void onDownloadingFinished() {
		// Nothing to do here
	}

	@Override
	public void onDownloadTaskSuccessful(final DownloadTask pTask) {
	}

	@Override
	public void onDownloadTaskFailed(DownloadTask pTask) {
		
	}
	
	@Override
	public boolean isDownloadCancelled(final DownloadTask pTask) {
		return false;
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void refreshViewAndData() {
		// After this flag is set, an empty result is shown as nothing to display instead of
		// loading.
		mIsSearchRequest = true;
		mUltraList.refreshViewAndData();
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		// The header player button is shown only while a track is current.
		return AudioPlayer.getCurrentTrack() != null;
	}
	
	@Override
	public boolean canWorkInOfflineMode() {
		return false;
	}

}
