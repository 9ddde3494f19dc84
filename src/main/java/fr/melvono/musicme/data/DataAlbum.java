/*
 * Album row, filled either field by field from parsed data through setData or from a stream in
 * loadRow, and written back by saveRow in the same order. Its key is the hash of the barcode
 * string, recomputed whenever the barcode is set, so albums with equal barcodes map to the same
 * key. Tracks are kept only as barcode hashes, and artist ids and names are parallel lists read by
 * index.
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

public class DataAlbum extends Data
{
	public static final ISimpleDBRowFactory FACTORY = new ISimpleDBRowFactory()
	{
		@Override
		public SimpleDBRow createNewEmptyRow()
		{
			DataAlbum lResult = new DataAlbum();
			// Lists must exist before setData appends artist entries to them.
			lResult.setDefaultValues();
			return lResult;
		}
	};
	
	public static final Comparator<DataAlbum> ALBUM_NAME_COMPARATOR = new Comparator<DataAlbum>()
	{
		@Override
		public int compare(DataAlbum object1, DataAlbum object2)
		{
			// Plain String.compareTo, so the order is case-sensitive: "Zoo" sorts before "abc".
			return object1.mName.compareTo(object2.mName);
		}
	};

	public String mBarcode;
	public int mId;
	public String mName;
	
	public String mMatch;
	
	public List<Integer> mArtistIds;
	public List<String> mArtistNames;

	public int mNumberOfTracks;
	public int mDuration;
	public String mDate;
	public String mCoverUrl;

	public List<Integer> mTrackBarcodesHash;
	
	public int mDownloadState;//None, Playlist, Installed
	
	@Override
	public void setDefaultValues()
	{
		mTrackBarcodesHash = new ArrayList<Integer>();
		mArtistIds = new ArrayList<Integer>();
		mArtistNames = new ArrayList<String>();
		// An empty match lets saveRow write something when no match field arrives, since writeUTF
		// cannot take null.
		mMatch = new String();
	}

	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case SUB_ALBUM_BARCODE: mBarcode = pData;
					// The key follows the barcode, so it must be set from this field and not from
					// its own field.
					mId = mBarcode.hashCode();
					break;
			case SUB_ALBUM_NAME: mName = pData; 
					break;
			case SUB_ALBUM_MATCH: mMatch = pData; 
					break;
			// Integer.valueOf throws NumberFormatException on text that is not a number; ids
			// without a case are ignored.
			case SUB_ALBUM_ARTIST_ID: mArtistIds.add(Integer.valueOf(pData)); 
					break;
			case SUB_ALBUM_ARTIST_NAME: mArtistNames.add(pData); 
					break;
			case SUB_ALBUM_NUMBER_TRACKS: mNumberOfTracks = Integer.valueOf(pData); 
					break;
			case SUB_ALBUM_DURATION: mDuration = Integer.valueOf(pData); 
					break;
			case SUB_ALBUM_DATE: mDate = pData; 
					break;
			case SUB_ALBUM_COVER_URL: mCoverUrl = pData; 
					break;
		}
	}
	
	public void setAlbumTracks(List<DataTrack> pTracks)
	{
		// Replaces the stored hashes instead of adding to them; the count is then set to the list
		// size.
		mTrackBarcodesHash.clear();
		for(DataTrack lTrack:pTracks)
		{
			mTrackBarcodesHash.add(lTrack.mBarcode.hashCode());
		}
		mNumberOfTracks = pTracks.size(); 
	}
	
	@Override
	public int getMainKey()
	{
		return mId;
	}
	
	@Override
	public void loadRow(DataInputStream pStream) throws IOException
	{
		mBarcode = pStream.readUTF();
		// mId is not stored in the stream; it is rebuilt from the barcode, as in setData.
		mId = mBarcode.hashCode();
		mName = pStream.readUTF();
		mMatch = pStream.readUTF();
		mArtistIds = loadIntArray(pStream);
		mArtistNames = loadStringArray(pStream);
		mNumberOfTracks = pStream.readInt();
		mDuration = pStream.readInt();
		mDate = pStream.readUTF();
		mCoverUrl = pStream.readUTF();
		// Fields are read in exactly the order saveRow writes them; changing one side means
		// changing the other.
		mTrackBarcodesHash = loadIntArray(pStream);
		mDownloadState = pStream.readInt();
	}

	@Override
	public void saveRow(DataOutputStream pStream) throws IOException
	{
		pStream.writeUTF(mBarcode);
		pStream.writeUTF(mName);
		pStream.writeUTF(mMatch);
		saveIntArray(mArtistIds, pStream);
		saveStringArray(mArtistNames, pStream);
		pStream.writeInt(mNumberOfTracks);
		pStream.writeInt(mDuration);
		pStream.writeUTF(mDate);
		pStream.writeUTF(mCoverUrl);
		saveIntArray(mTrackBarcodesHash, pStream);
		pStream.writeInt(mDownloadState);
	}
	
	public boolean isAvailableOffline()
	{
		return mDownloadState == DBMyMusic.STATE_OFFLINE;
	}

	public boolean isSingleArtist()
	{
		return mArtistIds.size() == 1;
	}
	
	public ArrayList<DataArtist> getArtists()
	{
		ArrayList<DataArtist> lArtists = new ArrayList<DataArtist>();
		// Loops over the artist ids and reads the names at the same index, so both lists must be
		// at least that long.
		for(int i=0; i<mArtistIds.size(); i++)
		{
			DataArtist lArtist = new DataArtist();
			lArtist.mId = mArtistIds.get(i);
			lArtist.mName = mArtistNames.get(i);
			lArtists.add(lArtist);
		}
		return lArtists;
	}
	
	public String getMergedArtistNames()
	{
		StringBuffer lResult = new StringBuffer();
		
		for(int i=0; i<mArtistIds.size(); i++)
		{
			lResult.append(mArtistNames.get(i));
			// Separator between names only: ["A", "B"] gives "A / B", and a single name gets no
			// separator.
			if(i<mArtistIds.size()-1)
			{
				lResult.append(" / ");
			}
		}
		
		return lResult.toString();
	}
	
}
