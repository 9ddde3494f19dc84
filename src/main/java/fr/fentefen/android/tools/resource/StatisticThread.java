package fr.fentefen.android.tools.resource;

import android.content.Context;

import fr.melvono.musicme.data.DBStatistics;
import fr.melvono.musicme.data.DataStatistic;
import fr.melvono.musicme.tools.IOnStatisticSendSuccess;
import fr.melvono.musicme.tools.IOnStatisticsSendSuccess;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.debug.Log;

import java.util.ArrayList;

/**
 * Background worker that sends stored statistics and sleeps until awakened when there is nothing left to send.
 */
public class StatisticThread implements Runnable, IOnStatisticSendSuccess, IOnStatisticsSendSuccess {
	public static final String TAG = "StatisticThread";

	private Context mContext;
	private boolean mIsRunning = true;
	/**
	 * Starts true, so the first loop pass waits until awake() is called.
	 */
	private boolean mTriggerPause = true;
	/**
	 * Set by awake() and cleared by the worker once it has woken, so that a wake given before the worker waits is
	 * not lost.
	 */
	private boolean mIsAwakened = false;

	public StatisticThread(Context pContext) {
		mContext = pContext;
	}

	@Override
	public void run() {
		while (mIsRunning == true) {
			if (mTriggerPause == true) {
				Log.i(TAG, "Nothing to do ... sleep");
				// Cleared before waiting so that, once notified, the next pass checks for
				// statistics.
				mTriggerPause = false;
				synchronized (this) {
					try {
						// Blocks until awake() has been called, before or during the wait; an
						// interrupt is ignored and the loop goes on.
						while (mIsAwakened == false) {
							wait();
						}
						mIsAwakened = false;
					} catch (InterruptedException e) {
					}
				}
			} else {
				if (DBStatistics.getInstance().isAnyStatistic() == true) {
					Log.i(TAG, "Ok we have some statistics to send");
					if (DBStatistics.getInstance().isAnyOfflineStatistic() == true) {
						Log.i(TAG, "Ok we have some offline statistics to send");
						ArrayList<DataStatistic> lData = DBStatistics.getInstance().getOfflineStatistics();
						WSManager.sendStatistics(lData, this);
						try {
							// At most one send round per 15 seconds.
							Thread.sleep(15000);
						} catch (InterruptedException e) {
						}
					}
					if (DBStatistics.getInstance().isAnyOnlineStatistic() == true) {
						Log.i(TAG, "Ok we have some online statistics to send");
						ArrayList<DataStatistic> lData = DBStatistics.getInstance().getOnlineStatistics();
						for (DataStatistic lStatistic : lData) {
							WSManager.sendStatistic(lStatistic, this);
						}
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e) {
						}
					}
				} else {
					Log.i(TAG, "Ok we there is no job for me ... sleep");
					// Only sets the flag; the actual wait happens on the next loop pass.
					pause();
				}
			}
		}
	}

	public void pause() {
		mTriggerPause = true;
	}

	public void exit() {
		// The loop stops only at its next check, so a thread blocked in wait() also needs awake().
		mIsRunning = false;
	}

	public void awake() {
		synchronized (this) {
			Log.i(TAG, "Somebody needs my help!");
			mIsAwakened = true;
			notify();
		}
	}

	@Override
	public void onStatisticSendSuccess(DataStatistic pDataStatistic) {
		Log.i(TAG, "Statistic send Success!: " + pDataStatistic.mBarcode + " deleting");
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		DBStatistics.getInstance().removeStatistic(pDataStatistic);
	}

	/**
	 * Nothing is removed on error, so the statistic is sent again on a later pass.
	 */
	@Override
	public void onStatisticSendError(DataStatistic pDataStatistic) {

	}

	@Override
	public void onStatisticsSendSuccess(ArrayList<DataStatistic> pDataStatistics) {
		Log.i(TAG, "Statistics send Success!: " + pDataStatistics.size() + " deleting");
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		// Removes only the sent statistics: ones stored since the batch was read are sent later.
		for (DataStatistic lStatistic : pDataStatistics) {
			DBStatistics.getInstance().removeStatistic(lStatistic);
		}
	}

	@Override
	public void onStatisticsSendError(ArrayList<DataStatistic> pDataStatistics) {

	}
}
