package fr.melvono.musicme.data;

/**
 * Parsed radio entry; non-numeric id text makes setData throw.
 */
public class DataRadio extends Data
{
	public int mId;
	public String mName;

	public String mCoverUrl;
	
	@Override
	public void setDefaultValues()
	{
	}

	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case 0: mId = Integer.valueOf(pData); 
					break;
			case 1: mName = pData; 
					break;
			case 2: mCoverUrl = pData; 
					break;
		}
	}
	
}
