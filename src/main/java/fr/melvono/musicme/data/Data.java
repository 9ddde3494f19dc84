/*
 * Common base for rows that are filled field by field: subclasses set fields by numeric id in
 * setData and prepare collections in setDefaultValues, while here the stream methods do nothing
 * and the key is 0.
 */
package fr.melvono.musicme.data;

import fr.melvono.musicme.IConstants;
import fr.fentefen.android.tools.simpledb.SimpleDBRow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Data extends SimpleDBRow implements IConstants
{

	public Data()
	{
		super();
	}
	
	public abstract void setData(int pId, String pData);

	@Override
	public void loadRow(DataInputStream pStream) throws IOException
	{
	}

	@Override
	public void saveRow(DataOutputStream pStream) throws IOException
	{
	}
	
	@Override
	public int getMainKey()
	{
		return 0;
	}

	public abstract void setDefaultValues();

}
