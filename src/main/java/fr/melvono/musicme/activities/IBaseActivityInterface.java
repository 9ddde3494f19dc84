package fr.melvono.musicme.activities;

/**
 * <p>
 * Title: IBaseActivityInterface
 */
public interface IBaseActivityInterface {

    /**
     * returns tag of activity for logging support
     */
    public String getTAG();

    /**
     * Enable header player button
     */
    public boolean isHeaderPlayerButtonEnabled();

    /**
     * Enabled footer menu
     */
    public boolean isMenuEnabled();

    /**
     * Initialize lists, views, controls for activity
     */
    public void initViewElementsAndControls();

    /**
     * Config header right button according to activity need
     */

    public void configHeaderRightButton();

    /**
     * Activity can work in offline mode
     * 
     * @return true or false
     */
    public boolean canWorkInOfflineMode();
    
    
    /**
     * Called when the connection state changes
     */
    public void onConnectionStateChanged();
}
