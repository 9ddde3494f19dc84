/*
 * Error record built from tagged fields: the code is parsed as an integer, the type and message
 * are kept as text, and unknown field ids are ignored.
 */
package fr.melvono.musicme.data;

public class DataError extends Data
{
	public int mCode;
	public String mType;
	public String mMessage;
	
	public DataError()
	{
	}

	@Override
	public void setDefaultValues()
	{
	}

	@Override
	public void setData(int pId, String pData)
	{
		switch(pId)
		{
			case SUB_ERROR_CODE: mCode = Integer.valueOf(pData); 
					break;
			case SUB_ERROR_TYPE: mType = pData; 
					break;
			case SUB_ERROR_MESSAGE: mMessage = pData; 
					break;
		}
	}
	
}
