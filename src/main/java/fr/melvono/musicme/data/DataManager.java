package fr.melvono.musicme.data;

import fr.melvono.musicme.IConstants;

public class DataManager implements IConstants
{

	/**
	 * Maps a data id, the index from getDataId, to a new row with defaults already applied.
	 */
	public static Data createInstance(int pDataId)
	{
		Data lInstance = null;
		
		switch(pDataId)
		{
			case 9:
				lInstance = new DataSong();
				break;
			case 8:
				lInstance = new DataPlaylist();
				break;
			case 6:
				lInstance = new DataUser();
				break;
			case 10:
				lInstance = new DataSubscription();
				break;
			case 0:
				lInstance = new DataMeta();
				break;
			case 1:
				lInstance = new DataRadioTheme();
				break;
			case 5:
				lInstance = new DataRadio();
				break;
			case 2:
				lInstance = new DataArtist();
				break;
			case 3:
				lInstance = new DataAlbum();
				break;
			case 4:
				lInstance = new DataTrack();
				break;
			case 7:
				lInstance = new DataError();
				break;
		}
		lInstance.setDefaultValues();
		return lInstance;
	}
	
	/**
	 * Index of the tag in PARSER_TAG, or -1 if absent. The same index selects the row in
	 * PARSER_SUBTAGS.
	 */
	public static int getDataId(String pTagString)
	{
		int lDataId = -1;
		for(int i=0; i<PARSER_TAG.length; i++)
		{
			if(PARSER_TAG[i].equals(pTagString))
			{
				lDataId = i;
				break;
			}
		}
		return lDataId;
	}
	
	/**
	 * pDataId must be a valid index into PARSER_SUBTAGS, so -1 from getDataId throws here. An
	 * unknown field tag gives -1.
	 */
	public static int getFieldId(int pDataId, String pFieldTag)
	{
		int lFieldId = -1;
		String[] lFields = PARSER_SUBTAGS[pDataId];
		for(int i=0; i<lFields.length; i++)
		{
			if(lFields[i].equals(pFieldTag))
			{
				lFieldId = i;
				break;
			}
		}
		return lFieldId;
	}
	
}
