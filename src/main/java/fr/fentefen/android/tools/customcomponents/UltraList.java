/*
 * Binds a provider's cells to a ListView through an inner BaseAdapter that also serves fast-scroll
 * sections. initialize and refreshViewAndData pull a copy of the cells into mCells, and
 * cellsChanged rebuilds the sections and notifies the adapter. getView goes through getCellView,
 * which reuses a row's RowHolder, binds each element by its configured kind and restores layout
 * state for elements the previous cell had but this one lacks. Images come from ResourceManager:
 * missing files are queued with a listener whose success callback, moved onto the main thread,
 * redraws the rows. The static cell configuration must be installed before initialize.
 */
package fr.fentefen.android.tools.customcomponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * ListView whose rows are the UltraListCells of an IUltraListDataProvider.
 * <p>
 * Each row is inflated from the layout the cell configuration (UltraListCell.setCellConfiguration) gives for
 * its type, and each element is bound to the view its element id names: text, an image that shows once its
 * file is downloaded, an image button or a check box. The data is read only in initialize and
 * refreshViewAndData; a finished image download only redraws the rows.
 */
public class UltraList extends ListView {
	/** Widget kinds of the first value of an element configuration row. */
	public static final int ELEMENT_KIND_TEXT = 0;
	public static final int ELEMENT_KIND_IMAGE = 1;
	public static final int ELEMENT_KIND_IMAGE_BUTTON = 2;
	public static final int ELEMENT_KIND_CHECK_BOX = 3;

	/** Pixel bound of a decoded image whose view has no size yet. */
	private static final int DEFAULT_IMAGE_BOUND = 450;
	/** Number of decoded images kept by a list. */
	private static final int IMAGE_CACHE_SIZE = 48;

	protected LayoutInflater mInflater;
	protected int mListId;
	/**
	 * Required: loadCells and getCellView call it with no null check, so a null provider fails at
	 * initialize.
	 */
	protected IUltraListDataProvider mDataProvider;
	/**
	 * May be null: row clicks are then ignored and long clicks report not consumed.
	 */
	protected IUltraListOnClickListener mOnClickListener;
	/** Constructor flags, kept only. */
	private boolean mFlag1;
	private boolean mFlag2;
	/**
	 * When null, updateSections returns at once, the section arrays stay empty and fast scroll is
	 * never enabled.
	 */
	protected IUltraListFastScrollLetters mFastScrollLetters;
	/** Last constructor argument, always null; kept only. */
	private Object mExtra;

	/** Cells shown, a copy of the last getNewData result. */
	protected ArrayList<UltraListCell> mCells = new ArrayList<UltraListCell>();
	/**
	 * Null until initialize; every notify goes through a null check, so refreshViewAndData and
	 * finished downloads before initialize only change mCells or mRequestedFiles.
	 */
	private CellAdapter mAdapter;

	/** Fast-scroll sections: one per run of equal letters, in list order. */
	private String[] mSections = new String[0];
	/**
	 * Entry i is the position where section i begins.
	 */
	private int[] mSectionStarts = new int[0];
	/**
	 * Entry p is the section of position p, one entry per cell.
	 */
	private int[] mPositionSections = new int[0];

	/** File names queued for download by this list and not finished yet. */
	private final HashSet<String> mRequestedFiles = new HashSet<String>();
	/**
	 * Holds ConstantState, not Drawable, so each bind gets its own drawable from newDrawable while
	 * the decoded image is shared; it keeps at most 48 file names and drops the least recently
	 * used first.
	 */
	private final LruCache<String, Drawable.ConstantState> mImageCache = new LruCache<String, Drawable.ConstantState>(IMAGE_CACHE_SIZE);
	/**
	 * Bound to the main looper whatever thread builds the list, so posted work always runs on the
	 * UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shared by every image request of this list. Download callbacks may come from another thread,
	 * so each one moves to the main thread before touching mRequestedFiles or the adapter.
	 */
	private final IDownloadFinishedListener mImageDownloadListener = new IDownloadFinishedListener() {
		@Override
		public void onDownloadingFinished() {
		}

		@Override
		public void onDownloadTaskSuccessful(final DownloadTask pTask) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// With the file now available, the redraw decodes it instead of queuing it
					// again.
					mRequestedFiles.remove(pTask.getFileName());
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onDownloadTaskFailed(final DownloadTask pTask) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Forgotten, so the next time the row is bound the image is asked for again.
					mRequestedFiles.remove(pTask.getFileName());
				}
			});
		}

		@Override
		public boolean isDownloadCancelled(DownloadTask pTask) {
			return false;
		}
	};

	/**
	 * @param pContext context of the list
	 * @param pInflater inflater of the cell layouts
	 * @param pListId id handed back to the provider and the click listener
	 * @param pDataProvider source of the cells
	 * @param pOnClickListener row clicks and long clicks
	 * @param pFlag1 kept only
	 * @param pFlag2 kept only
	 * @param pFastScrollLetters when not null, fast scrolling is enabled with these letters
	 * @param pExtra kept only
	 */
	public UltraList(Context pContext, LayoutInflater pInflater, int pListId, IUltraListDataProvider pDataProvider,
			IUltraListOnClickListener pOnClickListener, boolean pFlag1, boolean pFlag2,
			IUltraListFastScrollLetters pFastScrollLetters, Object pExtra) {
		super(pContext);
		mInflater = (pInflater != null) ? pInflater : LayoutInflater.from(pContext);
		mListId = pListId;
		mDataProvider = pDataProvider;
		mOnClickListener = pOnClickListener;
		mFlag1 = pFlag1;
		mFlag2 = pFlag2;
		mFastScrollLetters = pFastScrollLetters;
		mExtra = pExtra;
	}

	/**
	 * Sets the adapter and the click listeners, and loads the first cells (one getNewData call).
	 */
	public void initialize() {
		// Cells are loaded and sections built before setAdapter, so the first layout already has
		// the data; setAdapter also reads the view type count from the static cell configuration,
		// which must be set by then.
		mAdapter = new CellAdapter();
		loadCells();
		updateSections();
		setAdapter(mAdapter);

		// Both listeners read mCells at click time, so after a refresh or a reorder they report
		// the cell shown now at that position.
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
				if (mOnClickListener != null && pPosition >= 0 && pPosition < mCells.size()) {
					mOnClickListener.onUltraListClick(mListId, pPosition, mCells.get(pPosition));
				}
			}
		});
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
				if (mOnClickListener != null && pPosition >= 0 && pPosition < mCells.size()) {
					return mOnClickListener.onUltraListLongClick(mListId, pPosition, mCells.get(pPosition));
				}
				return false;
			}
		});

		if (mFastScrollLetters != null) {
			setFastScrollEnabled(true);
		}
	}

	/**
	 * Asks the provider for new cells (exactly one getNewData call) and redraws the list with them. The
	 * scroll position is kept.
	 */
	public void refreshViewAndData() {
		// The same adapter is notified rather than replaced, which is what keeps the scroll
		// position.
		loadCells();
		cellsChanged();
	}

	private void loadCells() {
		// Runs on the calling thread, so the provider's work blocks it.
		ArrayList<UltraListCell> lNewCells = mDataProvider.getNewData(mListId);
		// A copy, so a later change to the provider's list cannot reach the adapter unannounced.
		mCells = (lNewCells != null) ? new ArrayList<UltraListCell>(lNewCells) : new ArrayList<UltraListCell>();
	}

	/**
	 * To be called after mCells has changed: rebuilds the fast-scroll sections and redraws the rows.
	 */
	protected void cellsChanged() {
		updateSections();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called after a row view has been bound to the cell at pPosition, before the provider hears of it.
	 */
	protected void onCellViewBound(int pPosition, View pView) {
	}

	private void updateSections() {
		if (mFastScrollLetters == null) {
			return;
		}
		int lCount = mCells.size();
		ArrayList<String> lSections = new ArrayList<String>();
		ArrayList<Integer> lStarts = new ArrayList<Integer>();
		int[] lPositionSections = new int[lCount];
		String lPrevious = null;
		// The letters need not be sorted, so a section is a run of equal letters: a letter may come
		// back as a later section, and positions and sections stay in the same order.
		for (int i = 0; i < lCount; i++) {
			String lLetter = mFastScrollLetters.getFirstLetter(mCells.get(i), i, mListId);
			// Upper-cased with the default locale, so a and A share a section; a null letter
			// becomes the empty string.
			lLetter = (lLetter != null) ? lLetter.toUpperCase(Locale.getDefault()) : "";
			// The null test makes the first cell always open a section, even when its letter is
			// empty.
			if (lPrevious == null || !lLetter.equals(lPrevious)) {
				lSections.add(lLetter);
				lStarts.add(i);
				lPrevious = lLetter;
			}
			// Example: letters a, A, B, a give sections A, B, A, starts 0, 2, 3 and position
			// sections 0, 0, 1, 2.
			lPositionSections[i] = lSections.size() - 1;
		}
		int[] lSectionStarts = new int[lStarts.size()];
		for (int i = 0; i < lSectionStarts.length; i++) {
			lSectionStarts[i] = lStarts.get(i);
		}
		mSections = lSections.toArray(new String[lSections.size()]);
		mSectionStarts = lSectionStarts;
		mPositionSections = lPositionSections;
	}

	/**
	 * On the main thread the runnable runs at once, so the callback takes effect before returning;
	 * from any other thread it is posted.
	 */
	private void runOnMainThread(Runnable pRunnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			pRunnable.run();
		} else {
			mMainHandler.post(pRunnable);
		}
	}

	/**
	 * Views of a row and what they showed before their first bind, so an element missing from the next
	 * cell bound to the row gives its view back its layout state.
	 */
	private static class RowHolder {
		/** Element id to widget kind, for the elements of the last bind. */
		HashMap<Integer, Integer> mBoundElements = new HashMap<Integer, Integer>();
		/** Element id to the layout state of its view. */
		HashMap<Integer, Object> mLayoutStates = new HashMap<Integer, Object>();
	}

	private View getCellView(int pPosition, View pConvertView, ViewGroup pParent) {
		IUltraListCellConfig lConfig = UltraListCell.getCellConfiguration();
		UltraListCell lCell = mCells.get(pPosition);

		View lView = pConvertView;
		// A recycled view is reused only when it carries a RowHolder. ListView only hands back a
		// view of the same view type, which is the cell type, so its layout matches the one this
		// cell would inflate.
		RowHolder lHolder = (lView != null && lView.getTag() instanceof RowHolder) ? (RowHolder) lView.getTag() : null;
		if (lHolder == null) {
			// Inflated against the parent without attaching, so the layout's own parameters apply
			// and ListView adds the row itself.
			lView = mInflater.inflate(lConfig.getCellLayoutId(lCell.getType()), pParent, false);
			lHolder = new RowHolder();
			lView.setTag(lHolder);
		}

		// Element ids bound in this pass, each with its kind, compared below with the previous
		// pass.
		HashMap<Integer, Integer> lBound = new HashMap<Integer, Integer>();
		for (CellElement lElement : lCell.getElements()) {
			if (lElement == null) {
				continue;
			}
			int lElementId = lElement.getElementId();
			// The row is shared with the configuration, so it is only read.
			int[] lRow = lConfig.getElementConfiguration(lElementId);
			// Ids with no kind and view id, or whose view is missing from this layout, are skipped
			// and count as unbound.
			if (lRow == null || lRow.length < 2) {
				continue;
			}
			View lElementView = lView.findViewById(lRow[1]);
			if (lElementView == null) {
				continue;
			}
			// The layout state is captured the first time an element reaches this row view, before
			// any bind changes it, and is reused for every later bind and reset of that view.
			if (!lHolder.mLayoutStates.containsKey(lElementId)) {
				lHolder.mLayoutStates.put(lElementId, getLayoutState(lRow[0], lElementView));
			}
			bindElement(lCell, lElement, lRow[0], lElementView, lHolder.mLayoutStates.get(lElementId));
			lBound.put(lElementId, lRow[0]);
		}
		// Elements the previous cell of this row bound but this cell lacks get their views reset
		// to the captured layout state, so no data of the old cell shows through.
		for (Integer lElementId : lHolder.mBoundElements.keySet()) {
			if (!lBound.containsKey(lElementId)) {
				int[] lRow = lConfig.getElementConfiguration(lElementId);
				View lElementView = lView.findViewById(lRow[1]);
				if (lElementView != null) {
					resetElement(lHolder.mBoundElements.get(lElementId), lElementView, lHolder.mLayoutStates.get(lElementId));
				}
			}
		}
		// Replaced rather than merged, so the next pass compares against exactly this cell's
		// elements.
		lHolder.mBoundElements = lBound;

		// The subclass hook runs first, so the provider sees the row with the hook's changes
		// applied.
		onCellViewBound(pPosition, lView);
		mDataProvider.onUltraListCellUpdated(mListId, pPosition, lCell, lView);
		return lView;
	}

	/**
	 * Image buttons keep no state, since a reset only detaches their click listener; an image
	 * keeps its drawable and scale type in a two-entry array.
	 */
	private Object getLayoutState(int pKind, View pView) {
		switch (pKind) {
		case ELEMENT_KIND_TEXT:
			return (pView instanceof TextView) ? ((TextView) pView).getText() : null;
		case ELEMENT_KIND_IMAGE:
			if (pView instanceof ImageView) {
				return new Object[] { ((ImageView) pView).getDrawable(), ((ImageView) pView).getScaleType() };
			}
			return null;
		case ELEMENT_KIND_CHECK_BOX:
			return (pView instanceof CompoundButton) ? Boolean.valueOf(((CompoundButton) pView).isChecked()) : null;
		default:
			return null;
		}
	}

	private void bindElement(final UltraListCell pCell, final CellElement pElement, int pKind, View pView, Object pLayoutState) {
		Object lData = pElement.getData();
		switch (pKind) {
		case ELEMENT_KIND_TEXT:
			// Null clears the text; other non-text data shows through String.valueOf, so the
			// Integer 42 shows as 42.
			if (pView instanceof TextView) {
				((TextView) pView).setText((lData instanceof CharSequence || lData == null) ? (CharSequence) lData : String.valueOf(lData));
			}
			break;
		case ELEMENT_KIND_IMAGE:
			if (pView instanceof ImageView) {
				bindImage((ImageView) pView, lData, (Object[]) pLayoutState);
			}
			break;
		case ELEMENT_KIND_IMAGE_BUTTON:
			// Not focusable, so the row keeps delivering its own click.
			pView.setFocusable(false);
			// A new listener, or null when the data is not a click callback, is set on every bind,
			// so a recycled button never calls the previous cell's callback.
			if (lData instanceof IUltraListCellImageButtonClick) {
				final IUltraListCellImageButtonClick lListener = (IUltraListCellImageButtonClick) lData;
				pView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pClickedView) {
						lListener.onImageButtonClick(pCell, pElement.getElementId());
					}
				});
			} else {
				pView.setOnClickListener(null);
			}
			break;
		case ELEMENT_KIND_CHECK_BOX:
			if (pView instanceof CompoundButton) {
				CompoundButton lCheckBox = (CompoundButton) pView;
				lCheckBox.setFocusable(false);
				// The listener is detached while the state is set, so a redraw never reports a change.
				lCheckBox.setOnCheckedChangeListener(null);
				if (lData instanceof IUltraListCellCheckBoxChecked) {
					final IUltraListCellCheckBoxChecked lListener = (IUltraListCellCheckBoxChecked) lData;
					lCheckBox.setChecked(lListener.getInitialCheckboxIsChecked(pCell, pElement.getElementId()));
					lCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton pButton, boolean pIsChecked) {
							lListener.onCheckBoxCheckedChanged(pCell, pElement.getElementId(), pIsChecked);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Puts back what getLayoutState captured; a null check-box state resets the box to unchecked.
	 */
	private void resetElement(int pKind, View pView, Object pLayoutState) {
		switch (pKind) {
		case ELEMENT_KIND_TEXT:
			if (pView instanceof TextView) {
				((TextView) pView).setText((CharSequence) pLayoutState);
			}
			break;
		case ELEMENT_KIND_IMAGE:
			// A null state means the view was not an ImageView when captured, so nothing is
			// restored.
			if (pView instanceof ImageView && pLayoutState != null) {
				((ImageView) pView).setImageDrawable((Drawable) ((Object[]) pLayoutState)[0]);
				((ImageView) pView).setScaleType((ImageView.ScaleType) ((Object[]) pLayoutState)[1]);
			}
			break;
		case ELEMENT_KIND_IMAGE_BUTTON:
			pView.setOnClickListener(null);
			break;
		case ELEMENT_KIND_CHECK_BOX:
			if (pView instanceof CompoundButton) {
				((CompoundButton) pView).setOnCheckedChangeListener(null);
				((CompoundButton) pView).setChecked(Boolean.TRUE.equals(pLayoutState));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the downloaded file of a ResourceDescriptor, or the image the layout gives the view while the
	 * file is missing, in which case the file is queued once and the rows are redrawn when it arrives.
	 */
	private void bindImage(ImageView pView, Object pData, Object[] pLayoutState) {
		// pLayoutState is the array getLayoutState made for this ImageView; its drawable is the
		// placeholder shown whenever no image is ready.
		Drawable lPlaceholder = (Drawable) pLayoutState[0];
		ImageView.ScaleType lScaleType = (ImageView.ScaleType) pLayoutState[1];
		if (!(pData instanceof ResourceDescriptor)) {
			pView.setScaleType(lScaleType);
			pView.setImageDrawable(lPlaceholder);
			return;
		}
		ResourceDescriptor lDescriptor = (ResourceDescriptor) pData;
		// A ScaleType in the descriptor's tag overrides the layout's scale type for this image
		// only; any other tag is ignored.
		if (lDescriptor.getTag() instanceof ImageView.ScaleType) {
			lScaleType = (ImageView.ScaleType) lDescriptor.getTag();
		}
		pView.setScaleType(lScaleType);

		Drawable lImage = null;
		String lFileName = lDescriptor.getFileName();
		// Without a file name the placeholder is shown and nothing is downloaded.
		if (lFileName != null && lFileName.length() > 0) {
			// A file that is there but does not decode is not asked for again.
			if (ResourceManager.isFileAvailable(lFileName)) {
				lImage = getImage(lFileName, pView);
			} else {
				requestImage(lDescriptor, lFileName);
			}
		}
		// While a download runs the placeholder stays, until the success callback redraws the rows
		// and the next bind finds the file.
		pView.setImageDrawable((lImage != null) ? lImage : lPlaceholder);
	}

	private Drawable getImage(String pFileName, ImageView pView) {
		// A cache hit skips decoding and returns a fresh drawable from the shared state.
		Drawable.ConstantState lState = mImageCache.get(pFileName);
		if (lState != null) {
			return lState.newDrawable();
		}
		Drawable lImage = ResourceManager.getScaledBitmapDrawable(pFileName, getImageBound(pView, true), getImageBound(pView, false));
		// Failed decodes and drawables without a constant state are not cached, so they are
		// decoded again at each bind.
		if (lImage != null && lImage.getConstantState() != null) {
			mImageCache.put(pFileName, lImage.getConstantState());
		}
		return lImage;
	}

	/**
	 * Tries the layout parameter size, then the laid-out size, then 450. MATCH_PARENT and
	 * WRAP_CONTENT are negative and fall through, so a match_parent width on a view not yet laid
	 * out gives 450.
	 */
	private int getImageBound(ImageView pView, boolean pIsWidth) {
		ViewGroup.LayoutParams lParams = pView.getLayoutParams();
		int lSize = (lParams == null) ? 0 : (pIsWidth ? lParams.width : lParams.height);
		if (lSize <= 0) {
			lSize = pIsWidth ? pView.getWidth() : pView.getHeight();
		}
		return (lSize > 0) ? lSize : DEFAULT_IMAGE_BOUND;
	}

	private void requestImage(ResourceDescriptor pDescriptor, String pFileName) {
		String lURL = pDescriptor.getURL();
		// No URL means nothing to fetch; a name already queued by this list is not queued again
		// until a callback removes it.
		if (lURL == null || lURL.length() == 0 || mRequestedFiles.contains(pFileName)) {
			return;
		}
		mRequestedFiles.add(pFileName);
		ResourceManager.addTask(pDescriptor, ResourceManager.getCurrentMaxPriority(), mImageDownloadListener);
	}

	/**
	 * One view type per cell type; the sections come from the fast-scroll letters.
	 */
	private class CellAdapter extends BaseAdapter implements SectionIndexer {
		@Override
		public int getCount() {
			return mCells.size();
		}

		@Override
		public Object getItem(int pPosition) {
			return mCells.get(pPosition);
		}

		@Override
		public long getItemId(int pPosition) {
			return pPosition;
		}

		@Override
		public int getViewTypeCount() {
			// At least 1, since ListView rejects a view type count below one.
			return Math.max(1, UltraListCell.getCellConfiguration().getNumberOfCellTypes());
		}

		@Override
		public int getItemViewType(int pPosition) {
			// Cell types must stay below getNumberOfCellTypes, since ListView uses them to index
			// its recycled views.
			return mCells.get(pPosition).getType();
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			return getCellView(pPosition, pConvertView, pParent);
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}

		@Override
		public int getPositionForSection(int pSectionIndex) {
			if (mSectionStarts.length == 0) {
				return 0;
			}
			// Out-of-range indexes are clamped: with starts 0, 2, 3, section 7 gives 3 and section
			// -1 gives 0.
			return mSectionStarts[Math.max(0, Math.min(pSectionIndex, mSectionStarts.length - 1))];
		}

		@Override
		public int getSectionForPosition(int pPosition) {
			if (mPositionSections.length == 0) {
				return 0;
			}
			return mPositionSections[Math.max(0, Math.min(pPosition, mPositionSections.length - 1))];
		}
	}
}
