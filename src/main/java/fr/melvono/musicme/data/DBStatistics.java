/*
 * Keeps statistic rows in a single SimpleDB table behind one shared instance that init creates
 * once. When loading ends, the loading flag drops and a runnable posted to the application raises
 * the static id counter from the stored rows, then notifies the weakly held listener if one is
 * still alive. addStatistic draws each new key from that counter, so the counter has to be raised
 * before adds, or a new row could take the key of a stored one. Every change marks the table dirty
 * and saves at once, and the queries split rows by their online flag.
 */
package fr.melvono.musicme.data;

import android.content.Context;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.fentefen.android.tools.debug.Log;
import fr.fentefen.android.tools.simpledb.ISimpleDBLoadSaveListener;
import fr.fentefen.android.tools.simpledb.SimpleDB;
import fr.fentefen.android.tools.simpledb.SimpleDBRow;
import fr.fentefen.android.tools.simpledb.SimpleDBTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBStatistics extends SimpleDB implements IConstants
{
	public static final String TAG = "DBStatistics";
	
	public static final int DBSTATISTICS_VERSION = 1;
	
	public static final int TABLE_STATISTICS = 0;

	/**
	 * Highest id handed out or found in the table; it is static, so it outlives any instance and
	 * is shared by all of them.
	 */
	public static int sCurrentMaxStatId = 0;
	
	private static DBStatistics sInstance = null;
	/**
	 * Starts true, so isStillLoading reports loading even before init runs; only onDBLoaded clears
	 * it.
	 */
	private static boolean sIsLoading = true;
	/**
	 * Read through a weak reference, so a listener that has been collected is simply skipped.
	 */
	private static WeakReference<IDBMyMusicLoaded> sOnLoadListener;
	
	public static void init(Context pContext)
	{
		// Later calls are ignored, so the context and listener from the first call stay in place.
		if(sInstance == null)
		{
			Log.i(TAG, "Loading statistics database...");
			sIsLoading = true;
			sInstance = new DBStatistics(pContext, new ISimpleDBLoadSaveListener() {
				@Override
				public void onDBVersionChanged(String pDBName)
				{
				}

				@Override
				public void onDBSaved(String pDBName, boolean pAllTablesSaved)
				{
					Log.i(TAG, "Saved statistics database!");
				}

				@Override
				public void onDBLoaded(String pDBName)
				{
					// The flag drops here, before the posted runnable below has raised the id
					// counter.
					sIsLoading = false;
					// Posted on every load, so the counter is always raised from the stored ids,
					// with or without a load listener.
					{
						MusicMeApplication.post(new Runnable(){
							@Override
							public void run()
							{
								sInstance.setupMaxStatId();
								IDBMyMusicLoaded lListener = (sOnLoadListener != null) ? sOnLoadListener.get() : null;
								if(lListener != null)
								{
									Log.i(TAG, "Calling on load listener!");
									lListener.onDBMyMusicIsLoaded();
								}
							}

						});
					}
				}
			});
			
		}
	}
	
	public static DBStatistics getInstance()
	{
		return sInstance;
	}

	public DBStatistics(Context pContext, ISimpleDBLoadSaveListener pDBLoadSaveListener)
	{
		// No name suffix and no GZIP, with the class's own version number.
		super(pContext, null, false, DBSTATISTICS_VERSION, pDBLoadSaveListener);
	}
	
	public DBStatistics(Context pContext, String pAdditionalNameSuffix, boolean pIsGZIPEnabled, int pCurrentDBVersion, ISimpleDBLoadSaveListener pDBLoadSaveListener)
	{
		super(pContext, pAdditionalNameSuffix, false, DBSTATISTICS_VERSION, pDBLoadSaveListener);
	}
	
	@Override
	protected List<SimpleDBTable> createTables()
	{
		ArrayList<SimpleDBTable> lTables = new ArrayList<SimpleDBTable>();
		// Only one table is created, so its index is 0, which is TABLE_STATISTICS.
		lTables.add(new SimpleDBTable(true, DataStatistic.FACTORY));
		return lTables;
	}

	public static boolean isStillLoading()
	{
		return sIsLoading;
	}
	
	public void addStatistic(DataStatistic pStatistic)
	{
		// Pre-increment: if the highest stored id is 7, the new row gets key 8.
		sCurrentMaxStatId++;
		pStatistic.setMainKey(sCurrentMaxStatId);
		getTable(TABLE_STATISTICS).insertOrUpdate(pStatistic);
		getTable(TABLE_STATISTICS).setSaveNeeded();
		// Saves on each add, so a row is written as soon as it is recorded.
		save();
	}
	
	/**
	 * Only ever raises the counter, except when there are no rows, where it resets to 0; with
	 * counter 3 and stored ids 2 and 5 it becomes 5, and with counter 9 it stays 9.
	 */
	public void setupMaxStatId()
	{
		List<DataStatistic> lAllStats = getAllStats();
		if(lAllStats != null)
		{
			for(DataStatistic lStat:lAllStats)
			{
				if(lStat.mId > sCurrentMaxStatId)
				{
					sCurrentMaxStatId = lStat.mId;
				}
			}
		}
		else
		{
			sCurrentMaxStatId = 0;
		}
		Log.v(TAG, "Current max stats id: " + sCurrentMaxStatId);
	}
	
	public int checkStatisticsCount()
	{
		int lResult = 0;
		// A null table list is counted as zero rows.
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null)
		{
			Log.i("StatisticManager", "Statistic count: " + lData.size());
			lResult = lData.size();
		}
		else
		{
			Log.i("StatisticManager", "Statistic count: 0");
		}
		return lResult;
	}
	
	/**
	 * Returns null both when there is no data and when the table is empty, never an empty list, so
	 * callers must check for null.
	 */
	public List<DataStatistic> getAllStats()
	{
		List<DataStatistic> lResult = null;
		List<SimpleDBRow> lAllStats = getTable(TABLE_STATISTICS).getAllData();
		if(lAllStats != null)
		{
			lResult = new ArrayList<DataStatistic>();
			for(SimpleDBRow lRow:lAllStats)
			{
				DataStatistic lStat = (DataStatistic)lRow;
				lResult.add(lStat);
			}
			
			if(lResult.size() == 0)
			{
				lResult = null;
			}
		}
		return lResult;
	}
	
	public void removeStatistic(DataStatistic pStatistic)
	{
		Log.i("StatisticManager", "Removing statistic for: " + pStatistic.mBarcode);
		// Deletes by mId, the same key that addStatistic set through setMainKey.
		getTable(TABLE_STATISTICS).delete(pStatistic.mId);
		getTable(TABLE_STATISTICS).setSaveNeeded();
		save();
	}

	public boolean isAnyStatistic()
	{
		boolean lResult = false;
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null && lData.size() > 0)
		{
			lResult = true;
		}
		return lResult;
	}
	
	public boolean isAnyOfflineStatistic()
	{
		boolean lResult = false;
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow:lData)
			{
				DataStatistic lStatistic = (DataStatistic)lRow;
				// Stops at the first offline row found.
				if(!lStatistic.mIsOnlineStatistic)
				{
					lResult = true;
					break;
				}
			}
		}
		return lResult;
	}
	
	public boolean isAnyOnlineStatistic()
	{
		boolean lResult = false;
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow:lData)
			{
				DataStatistic lStatistic = (DataStatistic)lRow;
				// Stops at the first online row found.
				if(lStatistic.mIsOnlineStatistic)
				{
					lResult = true;
					break;
				}
			}
		}
		return lResult;
	}
	
	public ArrayList<DataStatistic> getOnlineStatistics()
	{
		ArrayList<DataStatistic> lResult = new ArrayList<DataStatistic>();
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow:lData)
			{
				DataStatistic lStatistic = (DataStatistic)lRow;
				if(lStatistic.mIsOnlineStatistic)
				{
					lResult.add(lStatistic);
				}
			}
		}
		// Sorted by the timestamp comparator; when there are no online rows the result is an empty
		// list, not null.
		Collections.sort(lResult, DataStatistic.STATISTIC_TIMESTAMP_COMPARATOR);
		return lResult;
	}
	
	public ArrayList<DataStatistic> getOfflineStatistics()
	{
		ArrayList<DataStatistic> lResult = new ArrayList<DataStatistic>();
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow:lData)
			{
				DataStatistic lStatistic = (DataStatistic)lRow;
				if(!lStatistic.mIsOnlineStatistic)
				{
					lResult.add(lStatistic);
				}
			}
		}
		// Same sort as the online list; when there are no offline rows the result is empty, not
		// null.
		Collections.sort(lResult, DataStatistic.STATISTIC_TIMESTAMP_COMPARATOR);
		return lResult;
	}
	
	public void removeOfflineStatistics()
	{
		// Rows are gathered first and deleted in one call afterwards, instead of deleting from the
		// table while iterating its list.
		ArrayList<SimpleDBRow> lStatisticsToDelete = new ArrayList<SimpleDBRow>();
		List<SimpleDBRow> lData = getTable(TABLE_STATISTICS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow:lData)
			{
				DataStatistic lStatistic = (DataStatistic)lRow;
				if(!lStatistic.mIsOnlineStatistic)
				{
					lStatisticsToDelete.add(lRow);
				}
			}
		}
		// Runs even when nothing matched, so a save still happens.
		getTable(TABLE_STATISTICS).deleteMultipleRows(lStatisticsToDelete);
		getTable(TABLE_STATISTICS).setSaveNeeded();
		save();
	}
	
}
