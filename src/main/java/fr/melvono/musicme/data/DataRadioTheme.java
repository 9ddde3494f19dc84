/*
 * Radio theme record filled through setData: the id and radio count are parsed as integers, and
 * the name and cover URL are kept as text.
 */
package fr.melvono.musicme.data;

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
			case SUB_RADIOTHEME_ID: mId = Integer.valueOf(pData); 
					break;
			case SUB_RADIOTHEME_NAME: mName = pData; 
					break;
			case SUB_RADIOTHEME_RADIOCOUNT: mRadioCount = Integer.valueOf(pData); 
					break;
			case SUB_RADIOTHEME_COVERURL: mCoverUrl = pData; 
					break;
		}
	}
	
}
