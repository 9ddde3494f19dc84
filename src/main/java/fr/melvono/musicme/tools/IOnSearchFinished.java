/*
 * Callback delivering a search's integer response, its list of Data subclasses and a DataMeta.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.data.Data;
import fr.melvono.musicme.data.DataMeta;

import java.util.ArrayList;

public interface IOnSearchFinished {

	public void onSearchFinishedResponse(int pResponse, ArrayList<? extends Data> pResultArray, DataMeta pDataMeta);

}
