/*
 * Collects parsed objects into one list per data kind, indexed by the data-kind constants. The
 * constructor fills every slot, so no getter ever returns null. addData appends to a slot, and the
 * typed getters return that same live list cast to its element type. Adding an object to the wrong
 * slot is only caught when an element is later read as the typed class, which raises
 * ClassCastException.
 */
package fr.melvono.musicme.data;

import fr.melvono.musicme.IConstants;

import java.util.ArrayList;

public class ParseResult implements IConstants {
    
    /**
     * Size is NUMBER_OF_MAIN_DATAS; any id passed to the getters or addData must lie in 0 to that
     * size minus one, or an ArrayIndexOutOfBoundsException follows.
     */
    private ArrayList<? extends Data>[] mResults = new ArrayList[NUMBER_OF_MAIN_DATAS];
    
    public ParseResult() {
        for (int i = 0; i < mResults.length; i++) {
            mResults[i] = new ArrayList<Data>();
        }
    }
    
    public ArrayList<? extends Data> getResultForData(int pDataId) {
        return mResults[pDataId];
    }
    
    /**
     * The cast is unchecked, so it always succeeds; the element type is only checked when items
     * are read.
     */
    public ArrayList<DataTrack> getTracks() {
        return (ArrayList<DataTrack>) mResults[DATA_TRACK];
    }
    
    public ArrayList<DataSong> getSongs() {
        return (ArrayList<DataSong>) mResults[DATA_SONG];
    }
    
    public ArrayList<DataAlbum> getAlbum() {
        return (ArrayList<DataAlbum>) mResults[DATA_ALBUM];
    }
    
    public ArrayList<DataPlaylist> getPlaylist() {
        return (ArrayList<DataPlaylist>) mResults[DATA_PLAYLIST];
    }
    
    public ArrayList<DataMeta> getMeta() {
        return (ArrayList<DataMeta>) mResults[DATA_META];
    }
    
    public ArrayList<DataArtist> getArtist() {
        return (ArrayList<DataArtist>) mResults[DATA_ARTIST];
    }
    
    public ArrayList<DataError> getError() {
        return (ArrayList<DataError>) mResults[DATA_ERROR];
    }
    
    public ArrayList<DataRadio> getRadio() {
        return (ArrayList<DataRadio>) mResults[DATA_RADIO];
    }
    
    public ArrayList<DataRadioTheme> getRadioTheme() {
        return (ArrayList<DataRadioTheme>) mResults[DATA_RADIOTHEME];
    }
    
    public ArrayList<DataUser> getUser() {
        return (ArrayList<DataUser>) mResults[DATA_USER];
    }
    
    /**
     * Goes through a raw cast so any Data subclass can be added to any slot.
     */
    public void addData(int pDataId, Data pDataObject) {
        ((ArrayList<Data>) mResults[pDataId]).add(pDataObject);
    }
}
