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
		// Ids follow the parser subtag order, not the order of declaration; 10 to 12 set the
		// fields declared above the artist name.
		switch(pId)
		{
			case 0: mTitle = pData;
					break;
			case 1: mQuery = pData; 
					break;
			case 2: mNb = Integer.valueOf(pData); 
					break;
			case 3: mChunk = Integer.valueOf(pData); 
					break;
			case 4: mMmix = Integer.valueOf(pData); 
					break;
			case 5: mArtistName = pData; 
					break;
			case 6: mTrack = pData; 
					break;
			case 7: mDuration = Integer.valueOf(pData); 
					break;
			// Only the exact lowercase "true" yields true.
			case 8: mVarious = pData.equals("true"); 
					break;
			case 9: mFavorite = Integer.valueOf(pData); 
					break;
			case 10: mId = Integer.valueOf(pData); 
					break;
			case 11: mName = pData; 
					break;
			case 12: mArtistImage = pData; 
					break;
			case 13: mReshash = pData; 
					break;
		}
	}

}
