/*
 * Metadata record filled through setData, with numeric fields parsed by Integer.valueOf. Two
 * separate ids set artist names: SUB_META_ARTISTNAME sets mArtistName and SUB_META_ARTIST_NAME
 * sets mName, while SUB_META_ARTIST_ID goes into mId.
 */
package fr.melvono.musicme.data;

public class DataMeta extends Data
{
	public String mTitle;
	public String mQuery;
	public int mNb;
	public int mChunk;
	public int mMmix;

	public int mId;
	public String mName;
	public String mArtistImage;
	
	public String mArtistName;
	public String mTrack;
	public int mDuration;
	public boolean mVarious;
	public int mFavorite;
	
	public String mReshash;

	@Override
	public void setDefaultValues()
	{
		
	}
	
	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case SUB_META_TITLE: mTitle = pData;
					break;
			case SUB_META_QUERY: mQuery = pData; 
					break;
			case SUB_META_NB: mNb = Integer.valueOf(pData); 
					break;
			case SUB_META_CHUNK: mChunk = Integer.valueOf(pData); 
					break;
			case SUB_META_MMIX: mMmix = Integer.valueOf(pData); 
					break;
			case SUB_META_ARTISTNAME: mArtistName = pData; 
					break;
			case SUB_META_TRACK: mTrack = pData; 
					break;
			case SUB_META_DURATION: mDuration = Integer.valueOf(pData); 
					break;
			// An exact, case-sensitive match: "True" or "1" gives false.
			case SUB_META_VARIOUS: mVarious = pData.equals("true"); 
					break;
			case SUB_META_FAVORITE: mFavorite = Integer.valueOf(pData); 
					break;
			case SUB_META_ARTIST_ID: mId = Integer.valueOf(pData); 
					break;
			case SUB_META_ARTIST_NAME: mName = pData; 
					break;
			case SUB_META_ARTIST_IMAGE: mArtistImage = pData; 
					break;
			case SUB_META_RESHASH: mReshash = pData; 
					break;
		}
	}

}
