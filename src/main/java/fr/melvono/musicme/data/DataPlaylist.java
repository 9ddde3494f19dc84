/*
 * Playlist row keyed by the numeric id from parsed data. Tracks are kept only as barcode hashes,
 * and setPlaylistTracks and addPlaylistTrack keep the track count and total duration in step with
 * that list. loadRow and saveRow use the same field order, and FACTORY gives empty rows with the
 * hash list ready.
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

public class DataPlaylist extends Data
{
	public static final ISimpleDBRowFactory FACTORY = new ISimpleDBRowFactory()
	{
		@Override
		public SimpleDBRow createNewEmptyRow()
		{
			DataPlaylist lResult = new DataPlaylist();
			lResult.setDefaultValues();
			return lResult;
		}
	};
	
	public static final Comparator<DataPlaylist> PLAYLIST_NAME_COMPARATOR = new Comparator<DataPlaylist>()
	{
		@Override
		public int compare(DataPlaylist object1, DataPlaylist object2)
		{
			// Case-sensitive String order by name.
			return object1.mName.compareTo(object2.mName);
		}
	};

	public int mId;
	public String mName;

	public int mNumberOfTracks;
	public int mDuration;

	public List<Integer> mTrackBarcodesHash;
	
	public int mDownloadState;//None, Playlist, Installed
	
	public DataPlaylist()
	{
		super();
	}

	@Override
	public void setDefaultValues()
	{
		mTrackBarcodesHash = new ArrayList<Integer>();
	}

	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case SUB_PLAYLIST_ID: mId = Integer.valueOf(pData); 
					break;
			case SUB_PLAYLIST_NAME: mName = pData; 
					break;
			case SUB_PLAYLIST_NUMBER_TRACKS: mNumberOfTracks = Integer.valueOf(pData); 
					break;
			case SUB_PLAYLIST_DURATION: mDuration = Integer.valueOf(pData); 
					break;
		}
	}
	
	public void setPlaylistTracks(List<DataTrack> pTracks)
	{
		// Replaces all stored hashes; for two tracks of 120 and 200 the count becomes 2 and the
		// duration 320.
		mTrackBarcodesHash.clear();
		for(DataTrack lTrack:pTracks)
		{
			mTrackBarcodesHash.add(lTrack.mBarcode.hashCode());
		}
		int lDuration = 0;
		for(DataTrack lTrack:pTracks)
		{
			lDuration += lTrack.mDuration;
		}
		mNumberOfTracks = pTracks.size(); 
		mDuration = lDuration;
	}
	
	/**
	 * Adds without checking for duplicates, so adding the same track twice counts it and its
	 * duration twice.
	 */
	public void addPlaylistTrack(DataTrack pTrack)
	{
		mTrackBarcodesHash.add(pTrack.mBarcode.hashCode());
		mDuration += pTrack.mDuration;
		mNumberOfTracks++;
	}
	
	@Override
	public int getMainKey()
	{
		return mId;
	}

	@Override
	public void loadRow(DataInputStream pStream) throws IOException
	{
		// Unlike the album, the id is stored in the stream; fields are read in the order saveRow
		// writes them.
		mId = pStream.readInt();
		mName = pStream.readUTF();
		mNumberOfTracks = pStream.readInt();
		mDuration = pStream.readInt();
		mTrackBarcodesHash = loadIntArray(pStream);
		mDownloadState = pStream.readInt();
	}

	@Override
	public void saveRow(DataOutputStream pStream) throws IOException
	{
		pStream.writeInt(mId);
		pStream.writeUTF(mName);
		pStream.writeInt(mNumberOfTracks);
		pStream.writeInt(mDuration);
		saveIntArray(mTrackBarcodesHash, pStream);
		pStream.writeInt(mDownloadState);
	}
	
	public boolean isAvailableOffline()
	{
		return mDownloadState == DBMyMusic.STATE_OFFLINE;
	}
}
