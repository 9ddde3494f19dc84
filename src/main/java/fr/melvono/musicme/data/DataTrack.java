/*
 * Represents a catalogue track as a simple-DB row keyed by its barcode's hash. It is filled either
 * field by field through setData or from a stream through loadRow, which recomputes the key from
 * the barcode. Artist ids and names are parallel lists that setDefaultValues must create before
 * setData appends to them. The helpers turn those parallel lists into artist objects or a single
 * display string.
 */
package fr.melvono.musicme.data;

import fr.fentefen.android.tools.simpledb.ISimpleDBRowFactory;
import fr.fentefen.android.tools.simpledb.SimpleDBRow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DataTrack extends Data {
	
	/**
	 * setDefaultValues runs here so both artist lists exist before loadRow or setData use them.
	 */
	public static final ISimpleDBRowFactory FACTORY = new ISimpleDBRowFactory() {
        
        @Override
        public SimpleDBRow createNewEmptyRow() {
            final DataTrack lResult = new DataTrack();
            lResult.setDefaultValues();
            return lResult;
        }
    };
    
    /**
     * Orders tracks by title with String.compareTo, which is case-sensitive; a null title throws.
     */
    public static final Comparator<DataTrack> TRACK_NAME_COMPARATOR = new Comparator<DataTrack>() {

		@Override
		public int compare(DataTrack object1, DataTrack object2) {
			return object1.mTitle.compareTo(object2.mTitle);
		}
		
	};
	public int mId;
	public String mBarcode;
	public String mCoverUrl;
	public List<Integer> mArtistIds;
	public List<String> mArtistNames;
	public String mAlbum;
	public String mTitle;
	public int mDuration;
	public boolean mIsFavorite;
	
	//Values for state of offline
	public int mDownloadState;
	public boolean isAvailableOffline() {
		return mDownloadState == DBMyMusic.STATE_OFFLINE;
	}
	
	@Override
	public void setDefaultValues() {
		mArtistIds = new ArrayList<Integer>();
		mArtistNames = new ArrayList<String>();
	}

	/**
	 * Artist ids and names are appended, so several calls with the same id build multi-artist
	 * tracks in arrival order. Setting the barcode also resets mId. Id and duration values go
	 * through Integer.valueOf, so non-numeric text throws NumberFormatException. mIsFavorite and
	 * mDownloadState are never set here.
	 */
	@Override
	public void setData(int pId, String pValue) {
		switch (pId) {
	    	case SUB_TRACK_BARCODE: mBarcode = pValue; mId = mBarcode.hashCode(); break;
	    	case SUB_TRACK_COVER_URL: mCoverUrl = pValue; break;
	    	case SUB_TRACK_ARTIST_ID: mArtistIds.add(Integer.valueOf(pValue)); break;
	    	case SUB_TRACK_ARTIST_NAME: mArtistNames.add(pValue); break;
	    	case SUB_TRACK_ALBUM: mAlbum = pValue; break;
	    	case SUB_TRACK_TITLE: mTitle = pValue; break;
	    	case SUB_TRACK_DURATION: mDuration = Integer.valueOf(pValue); break;
		}
	}
	
	/**
	 * The key is not read from the stream but rebuilt from the barcode, which keeps it consistent
	 * with setData.
	 */
	@Override
    public void loadRow(final DataInputStream pStream) throws IOException {
        mBarcode = pStream.readUTF();
        mId = mBarcode.hashCode();
        mCoverUrl = pStream.readUTF();
        mArtistIds = loadIntArray(pStream);
        mArtistNames = loadStringArray(pStream);
        mAlbum = pStream.readUTF();
        mTitle = pStream.readUTF();
        mDuration = pStream.readInt();
        mIsFavorite = pStream.readBoolean();
        mDownloadState = pStream.readInt();
    }
	
	@Override
    public void saveRow(final DataOutputStream pStream) throws IOException {
        pStream.writeUTF(mBarcode);
        pStream.writeUTF(mCoverUrl);
        saveIntArray(mArtistIds, pStream);
        saveStringArray(mArtistNames, pStream);
        pStream.writeUTF(mAlbum);
        pStream.writeUTF(mTitle);
        pStream.writeInt(mDuration);
        pStream.writeBoolean(mIsFavorite);
        pStream.writeInt(mDownloadState);
    }
	
	public boolean isSingleArtist() {
		return mArtistIds.size() == 1;
	}
	
	/**
	 * Pairs ids and names by index, so mArtistNames must be at least as long as mArtistIds or get
	 * throws IndexOutOfBoundsException.
	 */
	public ArrayList<DataArtist> getArtists() {
		ArrayList<DataArtist> lArtists = new ArrayList<DataArtist>();
		for (int i = 0; i< mArtistIds.size(); i++) {
			DataArtist lArtist = new DataArtist();
			lArtist.mId = mArtistIds.get(i);
			lArtist.mName = mArtistNames.get(i);
			lArtists.add(lArtist);
		}
		return lArtists;
	}
	
	/**
	 * Joins names with " / " between entries: ["A", "B"] gives "A / B", one artist gives just its
	 * name, and no artists gives "".
	 */
	public String getMergedArtistNames() {
		StringBuffer lResult = new StringBuffer();
		for (int i = 0; i< mArtistIds.size(); i++) {
			lResult.append(mArtistNames.get(i));
			if( i < mArtistIds.size() - 1) {
				lResult.append(" / ");
			}
		}
		return lResult.toString();
	}
	
	@Override
    public int getMainKey() {
        return mId;
    }
}
