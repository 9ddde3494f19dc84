/*
 * Artist record filled only through setData: the id is parsed as an integer, and in the match text
 * braces become bold tags, so "{Bo}b" turns into "<b>Bo</b>b".
 */
package fr.melvono.musicme.data;

public class DataArtist extends Data
{
	public int mId;
	public String mName;
	
	public String mMatch;
	public String mRelatedArtists;
	
	@Override
	public void setDefaultValues()
	{
	}

	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case SUB_ARTIST_ID: mId = Integer.valueOf(pData); 
					break;
			case SUB_ARTIST_NAME: mName = pData; 
					break;
			case SUB_ARTIST_MATCH: mMatch = pData.replace("{", "<b>").replace("}", "</b>"); // TODO Maybe do it better than that?? 
					break;
			case SUB_ARTIST_RELATED_ARTISTS: mRelatedArtists = pData; 
					break;
		}
	}
	
}
