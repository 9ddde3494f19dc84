/*
 * List counterpart of IOnStatisticSendSuccess, whose success and error callbacks each receive the
 * whole DataStatistic list.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.data.DataStatistic;

import java.util.ArrayList;

public interface IOnStatisticsSendSuccess {

	public void onStatisticsSendSuccess(ArrayList<DataStatistic> pStats);

	public void onStatisticsSendError(ArrayList<DataStatistic> pStats);
	
}
