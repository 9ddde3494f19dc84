package fr.melvono.musicme.data;

public class DataSong extends Data
{
	/**
	 * The id is kept as text; only versions and performers are parsed as numbers.
	 */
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
			case 0: mId = pData; 
					break;
			case 1: mName = pData; 
					break;
			// Braces become bold tags, as in DataArtist.
			case 2: mMatch = pData.replace("{", "<b>").replace("}", "</b>"); // TODO Maybe do it better than that?? 
					break;
			case 3: mVersions = Integer.valueOf(pData); 
					break;
			case 4: mPerformers = Integer.valueOf(pData); 
					break;
		}
	}
	
}
