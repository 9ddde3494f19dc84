/*
 * Radio entry filled through setData: the id is parsed as an integer, and the name and cover URL
 * are kept as text.
 */
package fr.melvono.musicme.data;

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
			case SUB_RADIO_ID: mId = Integer.valueOf(pData); 
					break;
			case SUB_RADIO_NAME: mName = pData; 
					break;
			case SUB_RADIO_COVER_URL: mCoverUrl = pData; 
					break;
		}
	}
	
}
