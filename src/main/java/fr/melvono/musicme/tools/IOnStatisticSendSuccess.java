/*
 * Separate success and error callbacks, each receiving the single DataStatistic concerned.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.data.DataStatistic;

public interface IOnStatisticSendSuccess {

	public void onStatisticSendSuccess(DataStatistic pStat);
	
	public void onStatisticSendError(DataStatistic pStat);
	
}
