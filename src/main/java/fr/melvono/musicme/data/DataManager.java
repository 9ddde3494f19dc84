/*
 * Turns parser tag names into data ids and field names into field ids, by their position in the
 * PARSER_TAG and PARSER_SUBTAGS tables, and builds an empty Data object with defaults set for a
 * data id.
 */
package fr.melvono.musicme.data;

import fr.melvono.musicme.IConstants;

public class DataManager implements IConstants
{

	public static Data createInstance(int pDataId)
	{
		Data lInstance = null;
		
		switch(pDataId)
		{
			case DATA_SONG:
				lInstance = new DataSong();
				break;
			case DATA_PLAYLIST:
				lInstance = new DataPlaylist();
				break;
			case DATA_USER:
				lInstance = new DataUser();
				break;
			case DATA_SUBSCRIPTION:
				lInstance = new DataSubscription();
				break;
			case DATA_META:
				lInstance = new DataMeta();
				break;
			case DATA_RADIOTHEME:
				lInstance = new DataRadioTheme();
				break;
			case DATA_RADIO:
				lInstance = new DataRadio();
				break;
			case DATA_ARTIST:
				lInstance = new DataArtist();
				break;
			case DATA_ALBUM:
				lInstance = new DataAlbum();
				break;
			case DATA_TRACK:
				lInstance = new DataTrack();
				break;
			case DATA_ERROR:
				lInstance = new DataError();
				break;
		}
		// Only ids with a case above give an object; any other id reaches this line with null.
		lInstance.setDefaultValues();
		return lInstance;
	}
	
	public static int getDataId(String pTagString)
	{
		int lDataId = -1;
		// The first match wins; an unknown tag returns -1.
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
	
	public static int getFieldId(int pDataId, String pFieldTag)
	{
		int lFieldId = UNKNOWN_FIELD;
		// pDataId must be a valid index into PARSER_SUBTAGS, so the -1 from getDataId cannot be
		// passed here.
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
