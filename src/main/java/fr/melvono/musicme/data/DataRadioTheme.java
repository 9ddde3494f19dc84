package fr.melvono.musicme.data;

/**
 * mRadioCount is taken from the parsed text, not counted from radios.
 */
public class DataRadioTheme extends Data
{
	public int mId;
	public String mName;

	public int mRadioCount;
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
			case 2: mRadioCount = Integer.valueOf(pData); 
					break;
			case 3: mCoverUrl = pData; 
					break;
		}
	}
	
}
