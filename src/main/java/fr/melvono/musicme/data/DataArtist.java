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
			case 0: mId = Integer.valueOf(pData); 
					break;
			case 1: mName = pData; 
					break;
			// Braces in the match text become bold tags, so "{Bea}tles" gives "<b>Bea</b>tles".
			case 2: mMatch = pData.replace("{", "<b>").replace("}", "</b>"); // TODO Maybe do it better than that?? 
					break;
			case 3: mRelatedArtists = pData; 
					break;
		}
	}
	
}
