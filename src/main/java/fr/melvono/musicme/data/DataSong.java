/*
 * Song record filled through setData. The id is kept as text rather than parsed, the version and
 * performer counts go through Integer.valueOf, and braces in the match text become bold tags.
 */
package fr.melvono.musicme.data;

public class DataSong extends Data
{
	public String mId;
	public String mName;

	public String mMatch;
	public int mVersions;
	public int mPerformers;
	
	@Override
	public void setDefaultValues()
	{
	}

	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case SUB_SONG_ID: mId = pData; 
					break;
			case SUB_SONG_NAME: mName = pData; 
					break;
			case SUB_SONG_MATCH: mMatch = pData.replace("{", "<b>").replace("}", "</b>"); // TODO Maybe do it better than that?? 
					break;
			case SUB_SONG_NUMBER_VERSIONS: mVersions = Integer.valueOf(pData); 
					break;
			case SUB_SONG_NUMBER_PERFORMERS: mPerformers = Integer.valueOf(pData); 
					break;
		}
	}
	
}
