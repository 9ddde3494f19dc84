/*
 * Maps swipe screen type ids to layout resources for an UltraSwipe through getCellLayoutId, and
 * element ids to configuration rows through getElementConfiguration. Both methods are plain array
 * lookups by index, so each SWIPE_TYPE_ value is the position of its layout in SWIPE_VIEWS_ID.
 */
package fr.melvono.musicme.activities;

import fr.melvono.musicme.R;
import fr.fentefen.android.tools.customcomponents.IUltraSwipeConfig;

/**
 * <p>
 * Title: ConfigSwipe
 * <p>
 * Description: Just for UltraSwipes - provides information about element references, and cell layout references
 */
public class ConfigSwipe implements IUltraSwipeConfig {
    public static final int NUMBER_OF_SWIPE_TYPES = 1;

    public static final int SWIPE_TYPE_EXAMPLE = 0;
    public static final int SWIPE_TYPE_FIRST_SCREEN = 1;
    public static final int SWIPE_TYPE_SECOND_SCREEN = 2;
    public static final int SWIPE_TYPE_THIRD_SCREEN = 3;
    public static final int SWIPE_TYPE_FOURTH_SCREEN = 4;


    public static final int SWIPE_ELEMENT_TITLE = 0;
    public static final int SWIPE_ELEMENT_SUBTITLE = 1;
    public static final int SWIPE_ELEMENT_IMAGE = 2;

    private final static int[][] SWIPE_ELEMENTS_CONFIG = new int[][] { {}, {}, {} };

    /**
     * Index 0 is the test screen and indices 1 through 4 are the first to fourth screens, matching
     * SWIPE_TYPE_EXAMPLE through SWIPE_TYPE_FOURTH_SCREEN. The trailing comma adds no entry.
     */
    private final static int[] SWIPE_VIEWS_ID = new int[] { 
		    R.layout.swipe_screen_test,
		    R.layout.swipe_first_screen,
		    R.layout.swipe_second_screen,
		    R.layout.swipe_third_screen,
		    R.layout.swipe_fourth_screen,


    };

    @Override
    public int[] getElementConfiguration(int pElementId) {
		return SWIPE_ELEMENTS_CONFIG[pElementId];
    }

    @Override
    public int getCellLayoutId(int pCellTypeId) {
		return SWIPE_VIEWS_ID[pCellTypeId];
    }
}
