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
import fr.melvono.musicme.data.DataRadio;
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
 * Radios of a theme activity. Lists the radios of the selected theme and plays the chosen one.
 */
public class RadiosThematicsActivity extends BaseActivity implements IRefreshable, IConstants, IDownloadFinishedListener, IUltraListDataProvider,
		IUltraListOnClickListener {
	/**
	 * Logs under the same tag as RadiosActivity.
	 */
	public static final String TAG = "RadiosActivity";
	
	/**
	 * RadiosActivity fills these keys when opening this screen.
	 */
	public final static String BUNDLE_PACKAGE_ID = "fentefen.fr.RadiosActivity.Id";
	public final static String BUNDLE_PACKAGE_NAME = "fentefen.fr.RadiosActivity.Name";

	// Bundle part
	int mRadioThematicId;
	String mRadioThematicName;
	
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
	
	// List of radios to display
	private ArrayList<DataRadio> mRadioList = new ArrayList<DataRadio>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get data passed in bundle
		getIntentPassedData();
		
		// use designed xml layout for this activity
		initViewElementsAndControls();

		// Set after initViewElementsAndControls, which resets it to false, so the first rebuild
		// shows the loading cell.
		mIsLoading = true;
		// Also sets mIsSearchRequest, so once the loading cell is used up, an empty result shows
		// the nothing-to-display cell.
		refreshViewAndData();
		
		// The theme id is sent as text, and the request fills mRadioList in place.
		WSManager.getRadiosList(String.valueOf(mRadioThematicId), mRadioList, this);
		
		// Must come after initViewElementsAndControls, which sets the generic theme title that
		// this replaces with the theme name.
		setHeaderTitle(mRadioThematicName);
	}

	/**
	 * Initialize view elements of this activity
	 */
	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_radios);

		// initialize
		mUltraListContainer = (LinearLayout) findViewById(R.id.layout_radios_list_container);
		// create ultra list for radios
		mUltraList = new UltraList(this, getLayoutInflater(), 0, this, this, true, false, null, null);
		mUltraList.initialize();
		mUltraList.setVerticalFadingEdgeEnabled(false);
		final ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.COLOR_ULTRALIST_DIVIDER));
		mUltraList.setDivider(divider);
		mUltraList.setDividerHeight(1);
		mUltraListContainer.addView(mUltraList);

		// init single data
		mIsSearchRequest = false;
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
		// Only radio cells (type 9) react, and playback is handed to AudioLauncher with the tagged
		// DataRadio.
		switch (pCell.getType()) {
		// radio cell
		case CellConfig.CELL_TYPE_RADIO_RADIO:
			new AudioLauncher(this, (DataRadio) pCell.getTag());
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
		// cell types: 4 loading, 2 nothing to display, 9 radio
		if (mIsLoading) {
			// One-shot: later rebuilds show the radios or the empty state.
			mIsLoading = false;
			final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
			lResult.add(lCell);
		} else if (mRadioList.size() == 0) {
			// Stays on the loading cell until refreshViewAndData has set mIsSearchRequest.
			if (!mIsSearchRequest) {
				final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_PROGRESS);
				lResult.add(lCell);
			} else {
				final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_NO_DATA);
				lResult.add(lCell);
			}
		} else {
			for (final DataRadio lRadio : mRadioList) {
				final UltraListCell lCell = new UltraListCell(CellConfig.CELL_TYPE_RADIO_RADIO, new CellElement(CellConfig.CELL_ELEMENT_TITLE,
						lRadio.mName), createRadioImageElement(lRadio));
				// The tag is the DataRadio read back when the cell is clicked.
				lCell.setTag(lRadio);
				lResult.add(lCell);
			}
		}
		return lResult;
	}

	@Override
	public void onBackPressed() {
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
		mIsSearchRequest = true;
		mUltraList.refreshViewAndData();
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		return AudioPlayer.getCurrentTrack() != null;
	}
	
	private void getIntentPassedData() {
		// The activity must be started with extras; a missing id key reads as 0 and a missing name
		// as null.
		Bundle lBundle = getIntent().getExtras();
		mRadioThematicId = lBundle.getInt(BUNDLE_PACKAGE_ID);
		mRadioThematicName = lBundle.getString(BUNDLE_PACKAGE_NAME);
	}
	
	@Override
	public boolean canWorkInOfflineMode() {
		return false;
	}

}
