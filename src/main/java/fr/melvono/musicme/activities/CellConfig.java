/*
 * Supplies an UltraList with two lookup tables keyed by small integer ids. CELL_TYPE_ constants
 * pick a row layout resource from CELL_VIEWS_ID through getCellLayoutId. CELL_ELEMENT_ constants
 * pick a widget kind and view id pair from CELL_ELEMENTS_CONFIG through getElementConfiguration.
 * getNumberOfCellTypes reports how many layout types exist. Both tables are positional arrays, so
 * each constant's numeric value must equal the index of its entry, since nothing maps them by
 * name. All data is static and final, and the class has no instance fields.
 */
package fr.melvono.musicme.activities;

import fr.melvono.musicme.R;
import fr.fentefen.android.tools.customcomponents.IUltraListCellConfig;
import fr.fentefen.android.tools.customcomponents.UltraList;

/**
 * <p>
 * Title: CellConfig
 * <p>
 * Description: Just for UltraLists - provides information about element references, and cell layout references
 */
public class CellConfig implements IUltraListCellConfig {
    /**
     * Matches the 89 entries of CELL_VIEWS_ID, one for each type id from 0 through 88. Adding a
     * type means adding a constant, appending its layout at the matching index and raising this
     * count, all together.
     */
    public static final int NUMBER_OF_CELL_TYPES = 89;

    /**
     * Each CELL_TYPE_ value doubles as an index into CELL_VIEWS_ID, so the values must stay
     * contiguous and in the same order as the layouts listed there. For example, CELL_TYPE_NO_DATA
     * (2) resolves to the third layout, cell_empty.
     */
    public static final int CELL_TYPE_SIMPLE = 0;
    public static final int CELL_TYPE_SEARCH_ARTIST = 1;
    public static final int CELL_TYPE_NO_DATA = 2;
    public static final int CELL_TYPE_SEARCH_ALBUM = 3;
    public static final int CELL_TYPE_PROGRESS = 4;
    public static final int CELL_TYPE_SEARCH_TRACK = 5;
    public static final int CELL_TYPE_CATEGORY = 6;
    public static final int CELL_TYPE_TRACK_DETAILS = 7;
    public static final int CELL_TYPE_RADIO_RADIO_THEME = 8;
    public static final int CELL_TYPE_RADIO_RADIO = 9;
    public static final int CELL_TYPE_MUSIC_MIX_ARTIST = 10;
    /**
     * Values 11 through 17 are variants of the my-music playlist row, each with its own layout.
     * Album (20 to 26) and song (27 to 33) follow the same seven-step pattern, while artist (18
     * and 19) has only the plain and modify forms.
     */
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST = 11;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_MODIFY = 12;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_MODIFY_DOWNLOADED = 13;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_STATE_DOWNLOAD = 14;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLSIT_STATE_DOWNLOAD_DOWNLOADED = 15;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADING = 16;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADED = 17;
    public static final int CELL_TYPE_MY_MUSIC_ARTIST = 18;
    public static final int CELL_TYPE_MY_MUSIC_ARTIST_STATE_MODIFY = 19;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM = 20;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_STATE_MODIFY = 21;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_STATE_MODIFY_DOWNLOADED = 22;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_STATE_DOWNLOAD = 23;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_STATE_DONWLOAD_DOWLOADED = 24;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADING = 25;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED = 26;
    public static final int CELL_TYPE_MY_MUSIC_SONG = 27;
    public static final int CELL_TYPE_MY_MUSIC_SONG_STATE_MODIFY = 28;
    public static final int CELL_TYPE_MY_MUSIC_SONG_STATE_MODIFY_DOWNLOADED = 29;
    public static final int CELL_TYPE_MY_MUSIC_SONG_STATE_DOWNLOAD = 30;
    public static final int CELL_TYPE_MY_MUSIC_SONG_STATE_DONWLOAD_DOWNLOADED = 31;
    public static final int CELL_TYPE_MY_MUSIC_SONG_DOWNLOADING = 32;
    public static final int CELL_TYPE_MY_MUSIC_SONG_DOWNLOADED = 33;
    public static final int CELL_TYPE_MORE = 34;
    /**
     * The history types run album, track, artist, and the layouts in CELL_VIEWS_ID follow that
     * same order. Reordering one list without the other swaps which history row is shown.
     */
    public static final int CELL_TYPE_SEARCH_ALBUM_HISTORY = 35;
    public static final int CELL_TYPE_SEARCH_TRACK_HISTORY = 36;
    public static final int CELL_TYPE_SEARCH_ARTIST_HISTORY = 37;

    /**
     * Player album track rows use ids 38 to 45, ordered differently from the playlist group at 48
     * to 55. For example, 38 is paused and 40 is normal here, so look up each layout by position
     * rather than by analogy.
     */
    public static final int CELL_TYPE_PLAYER_ALBUM_PAUSED = 38;
    public static final int CELL_TYPE_PLAYER_ALBUM_PLAYING = 39;
    public static final int CELL_TYPE_PLAYER_ALBUM_NORMAL = 40;
    public static final int CELL_TYPE_PLAYER_ALBUM_SELECTED = 41;
    public static final int CELL_TYPE_PLAYER_ALBUM_BUFFERING = 42;
    public static final int CELL_TYPE_PLAYER_ALBUM_BUFFERING_SELECTED = 43;
    public static final int CELL_TYPE_PLAYER_ALBUM_PLAYING_SELECTED = 44;
    public static final int CELL_TYPE_PLAYER_ALBUM_PAUSED_SELECTED = 45;

    /**
     * These map to the cell_player_albuym_selected_controller layouts. The downloaded variant of
     * the favorite controller has id 79, not a value next to these.
     */
    public static final int CELL_TYPE_PLAYER_SELECTED_CONTROLLER = 46;
    public static final int CELL_TYPE_PLAYER_SELECTED_CONTROLLER_FAVORITE = 47;
    
    /**
     * The playlist track rows go normal, playing, paused, buffering, then the same four states
     * with selection. Id 54 is named SELECTED_PAUSE but maps to
     * cell_player_playlist_track_paused_selected.
     */
    public static final int CELL_TYPE_PLAYER_PLAYLIST_NORMAL = 48;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_PLAYING = 49;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_PAUSED = 50;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_BUFFERING = 51;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_SELECTED = 52;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_SELECTED_PLAYING = 53;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_SELECTED_PAUSE = 54;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_SELECTED_BUFFERING = 55;

    /**
     * The modify variants 56 to 59 keep the normal, playing, paused, buffering order and map to
     * the *_modify playlist track layouts.
     */
    public static final int CELL_TYPE_PLAYER_PLAYLIST_MODIFY = 56;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_MODIFY_PLAYING = 57;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_MODIFY_PAUSED = 58;
    public static final int CELL_TYPE_PLAYER_PLAYLIST_MODIFY_BUFFERING = 59;

    /**
     * The single-track states 60 to 62 have their selected counterparts at 65 to 67. Ids 63
     * (artist album) and 64 (playlist add) sit between them and are unrelated to single-track
     * playback.
     */
    public static final int CELL_TYPE_PLAYER_SINGLE_TRACK_PLAYING = 60;
    public static final int CELL_TYPE_PLAYER_SINGLE_TRACK_PAUSED = 61;
    public static final int CELL_TYPE_PLAYER_SINGLE_TRACK_BUFFERING = 62;
    public static final int CELL_TYPE_ARTIST_ALBUM = 63;
    
    public static final int CELL_TYPE_PLAYER_PLAYLIST_ADD = 64;
    public static final int CELL_TYPE_PLAYER_SINGLE_TRACK_PLAYING_SELECTED = 65;
    public static final int CELL_TYPE_PLAYER_SINGLE_TRACK_PAUSED_SELECTED = 66;
    public static final int CELL_TYPE_PLAYER_SINGLE_TRACK_BUFFERING_SELECTED = 67;
    
    
    /**
     * Each radio family lists normal, playing, paused, buffering in that order, so a state keeps
     * the same offset across families. For example, PAUSED is 70, PAUSED_SELECTED is 74 (70 + 4)
     * and PAUSED_NOT_LOGGED is 82 (70 + 12).
     */
    public static final int CELL_TYPE_PLAYER_RADIO_NORMAL = 68;
    public static final int CELL_TYPE_PLAYER_RADIO_PLAYING = 69;
    public static final int CELL_TYPE_PLAYER_RADIO_PAUSED = 70;   
    public static final int CELL_TYPE_PLAYER_RADIO_BUFFERING = 71;   
    
    //New selected ones
    public static final int CELL_TYPE_PLAYER_RADIO_NORMAL_SELECTED = 72;
    public static final int CELL_TYPE_PLAYER_RADIO_PLAYING_SELECTED = 73;
    public static final int CELL_TYPE_PLAYER_RADIO_PAUSED_SELECTED = 74;
    public static final int CELL_TYPE_PLAYER_RADIO_BUFFERING_SELECTED = 75;
    
    //Downloads
    public static final int CELL_TYPE_MY_MUSIC_SONG_DOWNLOAD_QUEUE = 76;
    /**
     * The download queue types run song, album, playlist. The playing types at 84 to 86 use the
     * reverse order, playlist, album, song, and each group's layouts follow its own order.
     */
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOAD_QUEUE = 77;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOAD_QUEUE = 78;
    public static final int CELL_TYPE_PLAYER_SELECTED_CONTROLLER_FAVORITE_DOWNLOADED = 79;
    
    //Player not logged
    public static final int CELL_TYPE_PLAYER_RADIO_NORMAL_NOT_LOGGED = 80;
    public static final int CELL_TYPE_PLAYER_RADIO_PLAYING_NOT_LOGGED = 81;
    public static final int CELL_TYPE_PLAYER_RADIO_PAUSED_NOT_LOGGED = 82;
    public static final int CELL_TYPE_PLAYER_RADIO_BUFFERING_NOT_LOGGED = 83;
    
    /**
     * Ids 84 to 88 are the last entries in CELL_VIEWS_ID. The partially downloaded album (87) and
     * playlist (88) map to layouts ending in _part, and 88 + 1 gives NUMBER_OF_CELL_TYPES.
     */
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_PLAYING = 84;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_PLAYING = 85;
    public static final int CELL_TYPE_MY_MUSIC_SONG_PLAYING = 86;
    public static final int CELL_TYPE_MY_MUSIC_ALBUM_DOWNLOADED_PARTIALLY = 87;
    public static final int CELL_TYPE_MY_MUSIC_PLAYLIST_DOWNLOADED_PARTIALLY = 88;



    /**
     * Each CELL_ELEMENT_ value is a row index into CELL_ELEMENTS_CONFIG, so the nine constants
     * must stay 0 through 8 in the same order as its rows.
     */
    public static final int CELL_ELEMENT_TITLE = 0;
    public static final int CELL_ELEMENT_SUBTITLE = 1;
    /**
     * Resolves to the text view R.id.cell_duration.
     */
    public static final int CELL_ELEMENT_DATE = 2;
    public static final int CELL_ELEMENT_POSITION = 3;
    /**
     * From index 4 on the widget kinds change: one image, then three image buttons, then one check
     * box. Reading element [0] of the row therefore gives ELEMENT_KIND_IMAGE for 4 and
     * ELEMENT_KIND_CHECK_BOX for 8.
     */
    public static final int CELL_ELEMENT_IMAGE1 = 4;
    public static final int CELL_ELEMENT_IMAGEBUTTON1 = 5;
    public static final int CELL_ELEMENT_IMAGEBUTTON2 = 6;
    public static final int CELL_ELEMENT_IMAGEBUTTON3 = 7;
    public static final int CELL_ELEMENT_CHECKBOX1 = 8;

    /**
     * One row per CELL_ELEMENT_ id, each a pair: the widget kind, then the view id inside the cell
     * layout.
     */
    private final static int[][] CELL_ELEMENTS_CONFIG = new int[][]
                                                                            {
    { UltraList.ELEMENT_KIND_TEXT, R.id.cell_title },
    { UltraList.ELEMENT_KIND_TEXT, R.id.cell_subtitle },
    { UltraList.ELEMENT_KIND_TEXT, R.id.cell_duration },
    { UltraList.ELEMENT_KIND_TEXT, R.id.cell_position },
    { UltraList.ELEMENT_KIND_IMAGE, R.id.cell_image1 },
    { UltraList.ELEMENT_KIND_IMAGE_BUTTON, R.id.cell_imagebutton1 },
    { UltraList.ELEMENT_KIND_IMAGE_BUTTON, R.id.cell_imagebutton2 },
    { UltraList.ELEMENT_KIND_IMAGE_BUTTON, R.id.cell_imagebutton3 },
    { UltraList.ELEMENT_KIND_CHECK_BOX, R.id.cell_checkbox1 },
                                                                            };

    /**
     * Position i holds the layout resource for CELL_TYPE_ value i, from index 0 cell_simple
     * through 88 cell_my_music_playlist_downloaded_part. A layout inserted anywhere but the end
     * shifts every later type onto the wrong layout. Removing an entry makes the highest type id
     * throw ArrayIndexOutOfBoundsException.
     */
    private final static int[] CELL_VIEWS_ID = new int[] { 
        R.layout.cell_simple,
        R.layout.cell_search_artist,
        R.layout.cell_empty,
        R.layout.cell_search_album,
        R.layout.cell_progress,
        R.layout.cell_search_track,
        R.layout.cell_category,
        R.layout.cell_track_details,
        R.layout.cell_radio_radio_theme,
        R.layout.cell_radio_radio,
        R.layout.cell_music_mix_artist,
        R.layout.cell_my_music_playlist,
        R.layout.cell_my_music_playlist_modify,
        R.layout.cell_my_music_playlist_modify_downloaded,
        R.layout.cell_my_music_playlist_download,
        R.layout.cell_my_music_playlist_download_downloaded,
        R.layout.cell_my_music_playlist_downloading,
        R.layout.cell_my_music_playlist_downloaded,
        R.layout.cell_my_music_artist,
        R.layout.cell_my_music_artist_modify,
        R.layout.cell_my_music_album,
        R.layout.cell_my_music_album_modify,
        R.layout.cell_my_music_album_modify_downloaded,
        R.layout.cell_my_music_album_download,
        R.layout.cell_my_music_album_download_downloaded,
        R.layout.cell_my_music_album_downloading,
        R.layout.cell_my_music_album_downloaded,
        R.layout.cell_my_music_song,
        R.layout.cell_my_music_song_modify,
        R.layout.cell_my_music_song_modify_downloaded,
        R.layout.cell_my_music_song_download,
        R.layout.cell_my_music_song_download_downloaded,
        R.layout.cell_my_music_song_downloading,
        R.layout.cell_my_music_song_downloaded,
        R.layout.cell_more,
        R.layout.cell_search_album_history, 
        R.layout.cell_search_track_history, 
        R.layout.cell_search_artist_history,
        R.layout.cell_player_album_track_paused,
        R.layout.cell_player_album_track_playing,
        R.layout.cell_player_album_track_normal,
        R.layout.cell_player_album_track_selected,
        R.layout.cell_player_album_track_buffering,
        R.layout.cell_player_album_track_buffering_selected, 
        R.layout.cell_player_album_track_playing_selected,
        R.layout.cell_player_album_track_paused_selected,
        
        R.layout.cell_player_albuym_selected_controller,
        R.layout.cell_player_albuym_selected_controller_favorite,
        
        R.layout.cell_player_playlist_track_normal,
        R.layout.cell_player_playlist_track_playing,
        R.layout.cell_player_playlist_track_paused,
        R.layout.cell_player_playlist_track_buffering,
        R.layout.cell_player_playlist_track_selected,
        R.layout.cell_player_playlist_track_playing_selected,
        R.layout.cell_player_playlist_track_paused_selected,
        R.layout.cell_player_playlist_track_buffering_selected, 
        
        R.layout.cell_player_playlist_track_modify,
        R.layout.cell_player_playlist_track_playing_modify,
        R.layout.cell_player_playlist_track_paused_modify,
        R.layout.cell_player_playlist_track_buffering_modify, 
        
        R.layout.cell_player_single_track_playing,
        R.layout.cell_player_single_track_paused,
        R.layout.cell_player_single_track_buffering,
        R.layout.cell_artist_album,
        R.layout.cell_player_playlist_add,
        R.layout.cell_player_single_track_playing_selected,
        R.layout.cell_player_single_track_paused_selected,
        R.layout.cell_player_single_track_buffering_selected,       
        
        R.layout.cell_player_radio_normal,
        R.layout.cell_player_radio_playing,
        R.layout.cell_player_radio_paused,     
        R.layout.cell_player_radio_buffering, 
        
        R.layout.cell_player_radio_normal_selected,
        R.layout.cell_player_radio_playing_selected,
        R.layout.cell_player_radio_paused_selected,  
        R.layout.cell_player_radio_buffering_selected,
        
        R.layout.cell_my_music_song_downloading_queue,
        R.layout.cell_my_music_album_downloading_queue,
        R.layout.cell_my_music_playlist_downloading_queue,
        
        R.layout.cell_player_albuym_selected_controller_favorite_downloaded,
        
        R.layout.cell_player_radio_normal_not_logged,
        R.layout.cell_player_radio_playing_not_logged,
        R.layout.cell_player_radio_paused_not_logged,     
        R.layout.cell_player_radio_buffering_not_logged,
        
        R.layout.cell_my_music_playlist_playing,
        R.layout.cell_my_music_album_playing,
        R.layout.cell_my_music_song_playing,
        
        R.layout.cell_my_music_album_downloaded_part,
        R.layout.cell_my_music_playlist_downloaded_part
        
        
        
        
        
        
    };

    @Override
    public int getNumberOfCellTypes() {
	// Returns the constant rather than CELL_VIEWS_ID.length, so the count and the layout table are
	// kept in step by hand.
	return NUMBER_OF_CELL_TYPES;
    }

    @Override
    public int[] getElementConfiguration(int pElementId) {
	// Returns the shared static row itself, a two-element {kind, view id} array, because Java does
	// not copy arrays on return. An id outside 0 to 8 throws ArrayIndexOutOfBoundsException.
	return CELL_ELEMENTS_CONFIG[pElementId];
    }

    @Override
    public int getCellLayoutId(int pCellTypeId) {
	// There is no bounds check. An id outside 0 to 88 throws ArrayIndexOutOfBoundsException
	// instead of falling back to a default layout.
	return CELL_VIEWS_ID[pCellTypeId];
    }
}
