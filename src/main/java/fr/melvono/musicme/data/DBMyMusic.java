/*
 * Keeps the user's music library (favorite tracks, favorite albums, user playlists) in a
 * three-table SimpleDB singleton and keeps it in step with both the web service and the audio
 * files on disk. init builds the database; when loading ends, a background thread pulls favorites
 * and playlists through WSManager, merges them, then prunes and saves. Rows are looked up by an
 * int key: a barcode's String hashCode for tracks and albums, a playlist id for playlists. Albums
 * and playlists hold only lists of track hashes, so removing them leaves tracks that
 * clearOrphanTracks later deletes along with their "audio_" files. Favorite artists are a separate
 * static in-memory list.
 */
package fr.melvono.musicme.data;

import android.content.Context;
import android.util.Log;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;
import fr.fentefen.android.tools.simpledb.ISimpleDBLoadSaveListener;
import fr.fentefen.android.tools.simpledb.SimpleDB;
import fr.fentefen.android.tools.simpledb.SimpleDBRow;
import fr.fentefen.android.tools.simpledb.SimpleDBTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBMyMusic extends SimpleDB implements IConstants
{
	public static final String	TAG									= "DBMyMusic";

	/**
	 * Indexes into the list built by createTables, so they must match the order in which the
	 * tables are added there.
	 */
	public static final int		TABLE_ALBUMS						= 0;
	public static final int		TABLE_PLAYLISTS						= 1;
	public static final int		TABLE_TRACKS						= 2;
	/**
	 * Schema version handed to SimpleDB in both constructors.
	 */
	public static final int		DBMYMUSIC_VERSION					= 3;

	/**
	 * Download states shared by tracks, albums and playlists; checkAndFixDownloadStates brings
	 * them back in line with the audio files actually on disk.
	 */
	public static final int		STATE_ONLINE_ONLY					= 0;
	public static final int		STATE_DOWNLOADING					= 1;
	public static final int		STATE_OFFLINE						= 2;

	/**
	 * Singleton created by init and set back to null by destroyDatabase; static helpers do nothing
	 * or return null while it is null.
	 */
	private static DBMyMusic							sInstance;
	/**
	 * Held weakly, so registering a listener does not keep it alive; the caller must keep its own
	 * reference or the callbacks are silently dropped.
	 */
	private static WeakReference<IDBMyMusicLoaded>		sOnLoadListener;
	/**
	 * Starts true, so isStillLoading also reports true before init has ever run, until onDBLoaded
	 * clears it.
	 */
	private static boolean								sIsLoading				= true;
	private static boolean								sIsLoadedAndStillSyncing= false;
	/**
	 * Lives only in memory, outside the SimpleDB tables, so it is neither saved nor reloaded with
	 * the database; updateUserArtistFromWS fills it.
	 */
	private static ArrayList<DataArtist>				sFavoriteArtists		= new ArrayList<DataArtist>();

	/**
	 * Creates the singleton only on the first call, and only while it is null. The load listener
	 * drives the rest: onDBLoaded flips the flags, notifies the listener, and starts the sync
	 * thread, which ends with cleanupAndSaveCurrentDatabase and a second notification.
	 */
	public static void init(Context pContext)
	{
		if(sInstance == null)
		{
			Log.i(TAG, "Loading my music database...");
			sIsLoading = true;
			sInstance = new DBMyMusic(pContext, new ISimpleDBLoadSaveListener()
			{
				@Override
				public void onDBVersionChanged(String pDBName)
				{
				}

				@Override
				public void onDBSaved(String pDBName, boolean pIsSaveSuccessful)
				{
					Log.i(TAG, "Saved my music database!");
				}

				@Override
				public void onDBLoaded(String pDBName)
				{
					Log.i(TAG, "Loaded my music database!");
					// Loading and syncing are tracked as two phases: after this point
					// isStillLoading is false and isStillSyncing is true until the sync thread
					// finishes.
					sIsLoading = false;
					sIsLoadedAndStillSyncing = true;
					// Only the WeakReference object is checked here; its referent is read inside
					// the runnable, because it may be collected before the posted task runs.
					if(sOnLoadListener != null)
					{
						MusicMeApplication.post(new Runnable()
						{
							/*
							 * (non-Javadoc)
							 * 
							 * @see java.lang.Runnable#run()
							 */
							@Override
							public void run()
							{
								IDBMyMusicLoaded lListener = sOnLoadListener.get();
								if(lListener != null)
								{
									Log.i(TAG, "Calling on load listener!");
									lListener.onDBMyMusicIsLoaded();
								}
							}
						});
					}
					// Let's launch the WS download process
					Thread lGetUserDataThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// When offline, every web service call is skipped, but the cleanup,
							// save and synced notification below still run.
							if(MusicMeApplication.isOnline())
							{
								Log.i(TAG, "Getting favorites from WS...");
								ArrayList<DataTrack> lTrackList = new ArrayList<DataTrack>();
								ArrayList<DataAlbum> lAlbumList = new ArrayList<DataAlbum>();
								ArrayList<DataPlaylist> lPlaylistList = new ArrayList<DataPlaylist>();
								// Getting current tracks:
								WSManager.getUserTracks(lTrackList);
								// An empty response leaves local favorites as they are instead of
								// unmarking all of them. Adding comes before removing, so tracks
								// just fetched are already flagged favorite when old ones are
								// matched by barcode.
								if(lTrackList.size() > 0)
								{
									sInstance.addFavoriteTracks(lTrackList);
									sInstance.removeOldFavoriteTracks(lTrackList);
								}
								// Getting current favorite albums:
								WSManager.getUserAlbums(lAlbumList);
								if(lAlbumList.size() > 0)
								{
									for(DataAlbum lAlbum : lAlbumList)
									{
										// Only albums missing locally are inserted, with null
										// tracks, so the album row starts without track hashes;
										// albums already stored keep their track lists.
										if(!sInstance.isAlbumInDatabase(lAlbum.mBarcode))
										{
											// Not in database, adding it...
											sInstance.addFavoriteAlbum(lAlbum, null);
										}
									}
									// Deletes stored albums whose barcode is not in the fetched
									// list; their tracks become orphans for clearOrphanTracks to
									// remove.
									sInstance.removeOldFavoriteAlbums(lAlbumList);
								}
								// Getting current favorite playlists:
								ArrayList<DataMeta> lPlaylistVersionMeta = new ArrayList<DataMeta>();
								WSManager.getUserPlaylistMeta(lPlaylistVersionMeta);
								// Playlists are synced only for a logged-in user and only when the
								// service returned at least one meta entry; only the first entry's
								// reshash is compared.
								if(Settings.isUserLogged() && (lPlaylistVersionMeta.size() > 0))
								{
									// If either reshash is null, playlists are not fetched at all;
									// a full fetch happens only when both exist and differ.
									if((lPlaylistVersionMeta.get(0).mReshash != null) && (Settings.getPlaylistReshash() != null))
									{
										// Are playlists different?
										if(!lPlaylistVersionMeta.get(0).mReshash.equals(Settings.getPlaylistReshash()))
										{
											// Yes, checking playlists one by one:
											WSManager.getUserPlaylists(lPlaylistList);
											if(lPlaylistList.size() > 0)
											{
												for(DataPlaylist lPlaylist : lPlaylistList)
												{
													if(!sInstance.isPlaylistInDatabase(lPlaylist.mId))
													{
														// Not in database, adding it...
														sInstance.addUserPlaylist(lPlaylist, null);
													}
												}
												// Playlists are matched by mId, not by barcode.
												sInstance.removeOldUserPlaylists(lPlaylistList);
											}
										}
									}
								}
							}
							// Done syncing
							cleanupAndSaveCurrentDatabase();
							// Cleared only after the prune and save above, so isStillSyncing stays
							// true for the whole pass.
							sIsLoadedAndStillSyncing = false;
							if(sOnLoadListener != null)
							{
								MusicMeApplication.post(new Runnable()
								{
									/*
									 * (non-Javadoc)
									 * 
									 * @see java.lang.Runnable#run()
									 */
									@Override
									public void run()
									{
										IDBMyMusicLoaded lListener = sOnLoadListener.get();
										if(lListener != null)
										{
											Log.i(TAG, "Calling on synced listener!");
											lListener.onDBMyMusicIsSynced();
										}
									}
								});
							}
						}
					});
					// The thread shares table rows with whatever other thread calls this class's
					// methods; nothing here locks them.
					lGetUserDataThread.setPriority(Thread.MAX_PRIORITY);
					lGetUserDataThread.start();
				}
			});
		}
	}

	/**
	 * Returns null before init and after destroyDatabase.
	 */
	public static DBMyMusic getInstance()
	{
		return sInstance;
	}

	/**
	 * Default constructor
	 * 
	 * @param pContext
	 * @param pDBLoadSaveListener
	 */
	public DBMyMusic(Context pContext, ISimpleDBLoadSaveListener pDBLoadSaveListener)
	{
		// A null suffix gives the base database name; the second constructor passes a
		// caller-chosen suffix instead.
		super(pContext, null, false, DBMYMUSIC_VERSION, pDBLoadSaveListener);
	}

	/**
	 * Constructor with an additional database name suffix
	 * 
	 * @param pContext
	 * @param pAdditionalNameSuffix
	 * @param pDBLoadSaveListener
	 */
	public DBMyMusic(Context pContext, String pAdditionalNameSuffix, ISimpleDBLoadSaveListener pDBLoadSaveListener)
	{
		super(pContext, pAdditionalNameSuffix, false, DBMYMUSIC_VERSION, pDBLoadSaveListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fr.fentefen.android.tools.simpledb.SimpleDB#createTables()
	 */
	@Override
	protected List<SimpleDBTable> createTables()
	{
		// Adding order fixes the table indexes: albums 0, playlists 1, tracks 2, matching the
		// TABLE_ constants.
		ArrayList<SimpleDBTable> lTables = new ArrayList<SimpleDBTable>();
		lTables.add(new SimpleDBTable(true, DataAlbum.FACTORY));
		lTables.add(new SimpleDBTable(true, DataPlaylist.FACTORY));
		lTables.add(new SimpleDBTable(true, DataTrack.FACTORY));
		return lTables;
	}

	public static boolean isStillLoading()
	{
		return sIsLoading;
	}

	public static boolean isStillSyncing()
	{
		return sIsLoadedAndStillSyncing;
	}

	/**
	 * Replaces any earlier listener; only one is notified at a time.
	 */
	public static void setOnLoadListener(IDBMyMusicLoaded pListener)
	{
		sOnLoadListener = new WeakReference<IDBMyMusicLoaded>(pListener);
	}

	/**
	 * Deletes every track that is neither a favorite nor referenced by a stored album or playlist,
	 * along with its audio file. Example: tracks A (favorite), B and C; an album lists B's hash.
	 * The candidate list starts as [B, C], B is dropped when the album is scanned, and only C is
	 * deleted together with "audio_" plus C's barcode.
	 */
	public void clearOrphanTracks()
	{
		List<SimpleDBRow> lTracks = getTable(TABLE_TRACKS).getAllData();
		if(lTracks != null)
		{
			DataTrack lTrack;
			final List<SimpleDBRow> lTracksToDelete = new ArrayList<SimpleDBRow>();
			for(SimpleDBRow lRow : lTracks)
			{
				lTrack = (DataTrack) lRow;
				// Mark all 'false' favorite as to delete for now:
				if(!lTrack.mIsFavorite)
				{
					lTracksToDelete.add(lTrack);
				}
			}
			// Get all albums and remove all corresponding barcodes from list:
			List<SimpleDBRow> lAlbums = getTable(TABLE_ALBUMS).getAllData();
			if(lAlbums != null)
			{
				DataAlbum lAlbum;
				for(SimpleDBRow lRow : lAlbums)
				{
					lAlbum = (DataAlbum) lRow;
					// Each track hash is compared with the candidates' mId values, so a track's
					// mId has to equal the hash stored in albums and playlists for it to be kept.
					for(Integer lTrackBarcodeHash : lAlbum.mTrackBarcodesHash)
					{
						for(SimpleDBRow lNextTrack : lTracksToDelete)
						{
							lTrack = (DataTrack) lNextTrack;
							if(lTrack.mId == lTrackBarcodeHash.intValue())
							{
								// Found one, removing it!
								lTracksToDelete.remove(lNextTrack);
								// Leaving the inner loop right after the removal is required:
								// continuing to iterate over the list just modified would make its
								// iterator throw ConcurrentModificationException.
								break;
							}
						}
					}
				}
			}
			// Get all playlists and remove all corresponding barcodes from list:
			List<SimpleDBRow> lPlaylists = getTable(TABLE_PLAYLISTS).getAllData();
			if(lPlaylists != null)
			{
				DataPlaylist lPlaylist;
				for(SimpleDBRow lRow : lPlaylists)
				{
					lPlaylist = (DataPlaylist) lRow;
					for(Integer lTrackBarcodeHash : lPlaylist.mTrackBarcodesHash)
					{
						for(SimpleDBRow lNextTrack : lTracksToDelete)
						{
							lTrack = (DataTrack) lNextTrack;
							if(lTrack.mId == lTrackBarcodeHash.intValue())
							{
								// Found one, removing it!
								lTracksToDelete.remove(lNextTrack);
								break;
							}
						}
					}
				}
			}
			// Now remove all remaining tracks in list and their audio file:
			if(lTracksToDelete.size() > 0)
			{
				Log.i(TAG, "Deleting " + lTracksToDelete.size() + " orphan tracks!");
				// Rows are deleted first, then the files; the list still holds the row objects, so
				// their barcodes remain readable for the file names.
				getTable(TABLE_TRACKS).deleteMultipleRows(lTracksToDelete);
				for (SimpleDBRow lTrackToDelete : lTracksToDelete)
				{
					// The "audio_" plus barcode naming must match the names used in
					// checkAndFixDownloadStates and checkForAnySavedAudioFiles.
					ResourceManager.deleteFile("audio_" + ((DataTrack) lTrackToDelete).mBarcode);
				}
			}
			else
			{
				Log.i(TAG, "There are no orphan tracks to delete!");
			}
		}
	}

	/**
	 * Static entry point used at the end of the sync thread; it is a no-op before init and
	 * otherwise prunes, reconciles states, then saves.
	 */
	public static void cleanupAndSaveCurrentDatabase()
	{
		if(sInstance != null)
		{
			sInstance.refreshTrackStates();
			sInstance.save();
		}
	}

	/**
	 * Orphans are removed first, so the state pass that follows does not examine tracks that are
	 * about to be deleted. It does not save by itself.
	 */
	public void refreshTrackStates()
	{
		// Look for orphan tracks:
		clearOrphanTracks();
		// Look for inconsistencies:
		checkAndFixDownloadStates();
	}

	/**
	 * Runs in three passes: tracks against the files on disk, then albums and playlists against
	 * the counts of their OFFLINE tracks. The track pass has to come first so those counts use
	 * corrected states.
	 */
	public void checkAndFixDownloadStates()
	{
		// First browse all the tracks:
		List<SimpleDBRow> lTracks = getTable(TABLE_TRACKS).getAllData();
		if(lTracks != null)
		{
			DataTrack lTrack;
			for(SimpleDBRow lRowTrack : lTracks)
			{
				lTrack = (DataTrack) lRowTrack;
				// With a file present, DOWNLOADING becomes OFFLINE and ONLINE_ONLY has its file
				// deleted. Without a file, OFFLINE drops to ONLINE_ONLY. Every other combination
				// is left as it is.
				if(ResourceManager.isFileAvailable("audio_" + lTrack.mBarcode))
				{
					// There is a file, track is not online only...
					if(lTrack.mDownloadState == STATE_DOWNLOADING)
					{
						// Track was still marked as downloading but its file exists, set it offline:
						lTrack.mDownloadState = STATE_OFFLINE;
						// Only marks the table dirty; the change reaches storage at the next save.
						getTable(TABLE_TRACKS).setSaveNeeded();
					}
					else if(lTrack.mDownloadState == STATE_ONLINE_ONLY)
					{
						// State is not coherent, deleting file!
						ResourceManager.deleteFile("audio_" + lTrack.mBarcode);
					}
				}
				else
				{
					if(lTrack.mDownloadState == STATE_OFFLINE)
					{
						// State is not coherent, must be online only
						lTrack.mDownloadState = STATE_ONLINE_ONLY;
						getTable(TABLE_TRACKS).setSaveNeeded();
					}
				}
			}
		}
		List<SimpleDBRow> lAlbums = getTable(TABLE_ALBUMS).getAllData();
		if(lAlbums != null)
		{
			DataAlbum lAlbum;
			int lNumOffline;
			for(SimpleDBRow lRowAlbum : lAlbums)
			{
				lAlbum = (DataAlbum) lRowAlbum;
				// Example: an album with mNumberOfTracks 10 and all 10 tracks OFFLINE moves from
				// DOWNLOADING to OFFLINE; with 9 OFFLINE tracks, an OFFLINE album falls back to
				// ONLINE_ONLY. ONLINE_ONLY albums are never promoted.
				lNumOffline = getNumberOfOfflineAlbumTracks(lAlbum.mBarcode);
				if(lAlbum.mDownloadState == STATE_OFFLINE)
				{
					if(lNumOffline != lAlbum.mNumberOfTracks)
					{
						// State is not coherent, this album is not complete
						lAlbum.mDownloadState = STATE_ONLINE_ONLY;
					}
				}
				else if(lAlbum.mDownloadState == STATE_DOWNLOADING)
				{
					if(lNumOffline == lAlbum.mNumberOfTracks)
					{
						// State can be corrected to 'offline'
						lAlbum.mDownloadState = STATE_OFFLINE;
					}
				}
			}
		}
		// Next, browse all playlists:
		List<SimpleDBRow> lPlaylists = getTable(TABLE_PLAYLISTS).getAllData();
		if(lPlaylists != null)
		{
			int lNumOffline;
			DataPlaylist lPlaylist;
			for(SimpleDBRow lRowPlaylist : lPlaylists)
			{
				lPlaylist = (DataPlaylist) lRowPlaylist;
				// Check all playlist tracks:
				lNumOffline = getNumberOfOfflinePlaylistTracks(lPlaylist.mId);
				if(lPlaylist.mDownloadState == STATE_OFFLINE)
				{
					if(lNumOffline != lPlaylist.mNumberOfTracks)
					{
						// State is not coherent, this playlist is not complete
						lPlaylist.mDownloadState = STATE_ONLINE_ONLY;
					}
				}
				else if(lPlaylist.mDownloadState == STATE_DOWNLOADING)
				{
					if(lNumOffline == lPlaylist.mNumberOfTracks)
					{
						// State can be corrected to 'offline'
						lPlaylist.mDownloadState = STATE_OFFLINE;
					}
				}
			}
		}
	}

	/**
	 * Sets the flag on the passed object before insertOrUpdate, so any stored row with the same
	 * key takes this object's download state.
	 */
	public void addFavoriteTrack(DataTrack pTrack)
	{
		pTrack.mIsFavorite = true;
		getTable(TABLE_TRACKS).insertOrUpdate(pTrack);
	}

	/**
	 * Merges a web service list: existing rows keep their download state and only gain the
	 * favorite flag, while unknown tracks are inserted as given.
	 */
	public void addFavoriteTracks(ArrayList<DataTrack> pTracks)
	{
		Log.i(TAG, "Adding " + pTracks.size() + " favorite tracks.");
		DataTrack lExistingTrack;
		for(DataTrack lTrack : pTracks)
		{
			// Find the corresponding track:
			lExistingTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrack.mId);
			// The stored row is reused rather than replaced, so its download state survives the
			// merge.
			if(lExistingTrack != null)
			{
				// Track already exists, set it as favorite if it isn't yet:
				if(!lExistingTrack.mIsFavorite)
				{
					// Get the track cover:
					ResourceManager.addTask(new ResourceDescriptor(lTrack.mCoverUrl, "track_" + lTrack.mBarcode), ResourceManager.getCurrentMaxPriority(), null);
					// The cover download is queued only for tracks that were stored but not yet
					// favorite.
					lExistingTrack.mIsFavorite = true;
					getTable(TABLE_TRACKS).setSaveNeeded();
				}
			}
			else
			{
				// Set as favorite and add to database:
				lTrack.mIsFavorite = true;
				// Newly inserted tracks get no cover task in this branch.
				getTable(TABLE_TRACKS).insertOrUpdate(lTrack);
			}
		}
	}

	/**
	 * Clears the favorite flag on stored favorites whose barcode is missing from the current list;
	 * rows are not deleted here, so clearOrphanTracks removes them later only if no album or
	 * playlist references them. Matching is a nested scan of stored favorites against the list.
	 */
	public void removeOldFavoriteTracks(ArrayList<DataTrack> pCurrentFavoriteTracks)
	{
		Log.i(TAG, "Removing old favorite tracks...");
		List<SimpleDBRow> lTracks = getTable(TABLE_TRACKS).getAllData();
		DataTrack lOldTrack;
		if(lTracks != null)
		{
			ArrayList<SimpleDBRow> lTracksToRemoveFromFavorites = new ArrayList<SimpleDBRow>();
			for(SimpleDBRow lRow : lTracks)
			{
				lOldTrack = (DataTrack) lRow;
				if(lOldTrack.mIsFavorite)
				{
					// Each favorite is tentatively added and then taken back out when a matching
					// barcode is found, leaving only unmatched ones.
					lTracksToRemoveFromFavorites.add(lOldTrack);
					for(DataTrack lCurrentFavoriteTrack : pCurrentFavoriteTracks)
					{
						if(lCurrentFavoriteTrack.mBarcode.equals(lOldTrack.mBarcode))
						{
							lTracksToRemoveFromFavorites.remove(lOldTrack);
							break;
						}
					}
				}
			}
			Log.i(TAG, "There are " + lTracksToRemoveFromFavorites.size() + " old favorite tracks to remove from favorites.");
			if(lTracksToRemoveFromFavorites.size() > 0)
			{
				DataTrack lOldTrackToRemove;
				for(SimpleDBRow lOldFavoriteTrack : lTracksToRemoveFromFavorites)
				{
					// Looks the row up again by mId before clearing the flag.
					lOldTrackToRemove = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(((DataTrack) lOldFavoriteTrack).mId);
					lOldTrackToRemove.mIsFavorite = false;
				}
				getTable(TABLE_TRACKS).setSaveNeeded();
			}
		}
	}

	/**
	 * Inserts only tracks not yet stored, so known tracks keep their favorite flag and download
	 * state.
	 */
	public void addAlbumOrPlaylistTracks(ArrayList<DataTrack> pTracks)
	{
		Log.i(TAG, "Adding " + pTracks.size() + " album/playlist tracks.");
		for(DataTrack lTrack : pTracks)
		{
			if(getTable(TABLE_TRACKS).getIndexedRow(lTrack.mId) == null)
			{
				// Track not in database, adding it:
				getTable(TABLE_TRACKS).insertOrUpdate(lTrack);
			}
		}
	}

	/**
	 * Returns favorites sorted by name; when offline, only tracks available offline are included.
	 */
	public ArrayList<DataTrack> getFavoriteTracks(boolean pIsOnline)
	{
		ArrayList<DataTrack> lResult = new ArrayList<DataTrack>();
		List<SimpleDBRow> lData = getTable(TABLE_TRACKS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow : lData)
			{
				DataTrack lTrack = ((DataTrack) lRow);
				if(lTrack.mIsFavorite)
				{
					if(lTrack.isAvailableOffline() || pIsOnline)
					{
						// Always add if online, otherwise only add if available offline:
						lResult.add(lTrack);
					}
				}
			}
		}
		Collections.sort(lResult, DataTrack.TRACK_NAME_COMPARATOR);
		return lResult;
	}

	/**
	 * The barcode's hashCode is the index key; a missing row counts as not favorite.
	 */
	public boolean isTrackInFavorite(String pBarcode)
	{
		boolean lIsFavorite = false;
		SimpleDBRow lRow = getTable(TABLE_TRACKS).getIndexedRow(pBarcode.hashCode());
		if(lRow != null)
		{
			DataTrack lTrack = (DataTrack) lRow;
			if(lTrack.mIsFavorite)
			{
				lIsFavorite = true;
			}
		}
		return lIsFavorite;
	}

	/**
	 * Unknown tracks report ONLINE_ONLY.
	 */
	public int getTrackDownloadState(String pBarcode)
	{
		DataTrack lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(pBarcode.hashCode());
		return ((lTrack != null) ? lTrack.mDownloadState : STATE_ONLINE_ONLY);
	}

	/**
	 * refreshTrackStates runs even when nothing changed; if the unflagged track is in no album or
	 * playlist, its row and audio file are deleted right away, but nothing is saved here.
	 */
	public void removeTrackFromFavorites(String pBarcode)
	{
		SimpleDBRow lRow = getTable(TABLE_TRACKS).getIndexedRow(pBarcode.hashCode());
		if(lRow != null)
		{
			DataTrack lTrack = (DataTrack) lRow;
			if(lTrack.mIsFavorite)
			{
				lTrack.mIsFavorite = false;
				getTable(TABLE_TRACKS).setSaveNeeded();
			}
		}
		refreshTrackStates();
	}

	/**
	 * Does nothing for an unknown barcode or an unchanged state, so the table is marked dirty only
	 * on a real change.
	 */
	public void setTrackDownloadState(String pBarcode, int pDownloadState)
	{
		DataTrack lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(pBarcode.hashCode());
		if(lTrack != null)
		{
			if(lTrack.mDownloadState != pDownloadState)
			{
				lTrack.mDownloadState = pDownloadState;
				getTable(TABLE_TRACKS).setSaveNeeded();
			}
		}
	}

	public void setAlbumDownloadState(String pBarcode, int pDownloadState)
	{
		DataAlbum lAlbum = (DataAlbum) getTable(TABLE_ALBUMS).getIndexedRow(pBarcode.hashCode());
		if(lAlbum != null)
		{
			if(lAlbum.mDownloadState != pDownloadState)
			{
				lAlbum.mDownloadState = pDownloadState;
				getTable(TABLE_ALBUMS).setSaveNeeded();
			}
		}
	}

	public void setPlaylistDownloadState(int pId, int pDownloadState)
	{
		DataPlaylist lPlaylist = (DataPlaylist) getTable(TABLE_PLAYLISTS).getIndexedRow(pId);
		if(lPlaylist != null)
		{
			if(lPlaylist.mDownloadState != pDownloadState)
			{
				lPlaylist.mDownloadState = pDownloadState;
				getTable(TABLE_PLAYLISTS).setSaveNeeded();
			}
		}
	}

	/**
	 * With null tracks, the album is stored without track hashes. The cover download is queued on
	 * every call, for new and existing albums alike.
	 */
	public void addFavoriteAlbum(DataAlbum pAlbum, ArrayList<DataTrack> pAlbumTracks)
	{
		if(pAlbumTracks != null)
		{
			// Tracks are attached before the insert and added to the track table, so offline
			// checks can resolve the album's track hashes.
			pAlbum.setAlbumTracks(pAlbumTracks);
			// Add all album tracks to be able to check offline availability:
			addAlbumOrPlaylistTracks(pAlbumTracks);
		}
		getTable(TABLE_ALBUMS).insertOrUpdate(pAlbum);
		// Get the album cover:
		ResourceManager.addTask(new ResourceDescriptor(pAlbum.mCoverUrl, "album_" + pAlbum.mBarcode), ResourceManager.getCurrentMaxPriority(), null);
	}

	/**
	 * The album must already be stored; the lookup result is used without a null check.
	 */
	public void setAlbumTracks(ArrayList<DataTrack> pTracks, String pAlbumBarcode)
	{
		DataAlbum lAlbum = (DataAlbum) getTable(TABLE_ALBUMS).getIndexedRow(pAlbumBarcode.hashCode());
		lAlbum.setAlbumTracks(pTracks);
		getTable(TABLE_ALBUMS).setSaveNeeded();
		addAlbumOrPlaylistTracks(pTracks);
	}

	public boolean isAlbumInDatabase(String pAlbumBarcode)
	{
		return (getTable(TABLE_ALBUMS).getIndexedRow(pAlbumBarcode.hashCode()) != null);
	}

	/**
	 * Deletes stored albums whose barcode is not in the given list, and marks the table dirty. An
	 * empty list marks every stored album for deletion, which is why the sync thread calls this
	 * only when albums were returned.
	 */
	public void removeOldFavoriteAlbums(ArrayList<DataAlbum> pCurrentFavoriteAlbums)
	{
		Log.i(TAG, "Removing old favorite albums...");
		List<SimpleDBRow> lAlbums = getTable(TABLE_ALBUMS).getAllData();
		DataAlbum lOldAlbum;
		if(lAlbums != null)
		{
			ArrayList<SimpleDBRow> lAlbumsToDelete = new ArrayList<SimpleDBRow>();
			for(SimpleDBRow lRow : lAlbums)
			{
				lOldAlbum = (DataAlbum) lRow;
				lAlbumsToDelete.add(lOldAlbum);
				for(DataAlbum lCurrentFavoriteAlbum : pCurrentFavoriteAlbums)
				{
					if(lCurrentFavoriteAlbum.mBarcode.equals(lOldAlbum.mBarcode))
					{
						lAlbumsToDelete.remove(lOldAlbum);
						break;
					}
				}
			}
			Log.i(TAG, "There are " + lAlbumsToDelete.size() + " old albums to delete.");
			if(lAlbumsToDelete.size() > 0)
			{
				getTable(TABLE_ALBUMS).deleteMultipleRows(lAlbumsToDelete);
				getTable(TABLE_ALBUMS).setSaveNeeded();
			}
		}
	}

	/**
	 * When online, every album is listed. When offline, an album is listed once any of its stored
	 * tracks is available offline, and the inner loop stops at the first such track. The result is
	 * sorted by name.
	 */
	public ArrayList<DataAlbum> getFavoriteAlbums(boolean pIsOnline)
	{
		DataTrack lTrack;
		ArrayList<DataAlbum> lResult = new ArrayList<DataAlbum>();
		List<SimpleDBRow> lData = getTable(TABLE_ALBUMS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow : lData)
			{
				DataAlbum lAlbum = ((DataAlbum) lRow);
				// If internet is available always add album even if no tracks are available
				// offline
				if(pIsOnline)
				{
					lResult.add(lAlbum);
				}
				else
				{
					for(Integer lTrackBarcodeHash : lAlbum.mTrackBarcodesHash)
					{
						lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrackBarcodeHash);
						if(lTrack != null)
						{
							if(lTrack.isAvailableOffline())
							{
								lResult.add(lAlbum);
								break;
							}
						}
					}
				}
			}
		}
		Collections.sort(lResult, DataAlbum.ALBUM_NAME_COMPARATOR);
		return lResult;
	}

	/**
	 * Counts only tracks in state OFFLINE and skips hashes with no stored track; the album must
	 * exist, since its row is dereferenced directly.
	 */
	public int getNumberOfOfflineAlbumTracks(String pAlbumBarcode)
	{
		DataAlbum lAlbum = (DataAlbum) getTable(TABLE_ALBUMS).getIndexedRow(pAlbumBarcode.hashCode());
		DataTrack lTrack;
		int lNumDownloaded = 0;
		for(Integer lTrackHash : lAlbum.mTrackBarcodesHash)
		{
			lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrackHash);
			if(lTrack != null)
			{
				if(lTrack.mDownloadState == STATE_OFFLINE)
				{
					lNumDownloaded++;
				}
			}
		}
		return lNumDownloaded;
	}

	/**
	 * Unknown albums report ONLINE_ONLY.
	 */
	public int getAlbumDownloadState(String pAlbumBarcode)
	{
		DataAlbum lAlbum = (DataAlbum) getTable(TABLE_ALBUMS).getIndexedRow(pAlbumBarcode.hashCode());
		return ((lAlbum != null) ? lAlbum.mDownloadState : STATE_ONLINE_ONLY);
	}

	/**
	 * An unknown barcode gives an empty list. Tracks keep the album's stored order, and hashes
	 * with no stored row are skipped.
	 */
	public ArrayList<DataTrack> getAlbumTracks(String pAlbumBarcode, boolean pIsOnline)
	{
		ArrayList<DataTrack> lResult = new ArrayList<DataTrack>();
		DataAlbum lAlbum = (DataAlbum) getTable(TABLE_ALBUMS).getIndexedRow(pAlbumBarcode.hashCode());
		if(lAlbum != null)
		{
			DataTrack lTrack;
			for(Integer lTrackBarcode : lAlbum.mTrackBarcodesHash)
			{
				lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrackBarcode);
				if(lTrack != null)
				{
					if((lTrack.isAvailableOffline() || pIsOnline))
					{
						// Always add if online, otherwise only add if available offline:
						lResult.add(lTrack);
					}
				}
			}
		}
		return lResult;
	}

	/**
	 * Deletes by key, then prunes tracks that only this album referenced, including their audio
	 * files.
	 */
	public void removeAlbumFromDatabase(String pAlbumBarcode)
	{
		getTable(TABLE_ALBUMS).delete(pAlbumBarcode.hashCode());
		refreshTrackStates();
	}

	/**
	 * Playlist counterpart of addFavoriteAlbum, without a cover download.
	 */
	public void addUserPlaylist(DataPlaylist pPlaylist, ArrayList<DataTrack> pPlaylistTracks)
	{
		if(pPlaylistTracks != null)
		{
			pPlaylist.setPlaylistTracks(pPlaylistTracks);
			// Add all playlist tracks to be able to check offline availability:
			addAlbumOrPlaylistTracks(pPlaylistTracks);
		}
		getTable(TABLE_PLAYLISTS).insertOrUpdate(pPlaylist);
	}

	public boolean isPlaylistInDatabase(int pPlaylistId)
	{
		return (getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId) != null);
	}

	/**
	 * Same prune as removeOldFavoriteAlbums, matched on mId; an empty list would mark every
	 * playlist for deletion.
	 */
	public void removeOldUserPlaylists(ArrayList<DataPlaylist> pCurrentUserPlaylists)
	{
		Log.i(TAG, "Removing old user playlists...");
		List<SimpleDBRow> lPlaylists = getTable(TABLE_PLAYLISTS).getAllData();
		DataPlaylist lOldPlaylist;
		if(lPlaylists != null)
		{
			ArrayList<SimpleDBRow> lPlaylistsToDelete = new ArrayList<SimpleDBRow>();
			for(SimpleDBRow lRow : lPlaylists)
			{
				lOldPlaylist = (DataPlaylist) lRow;
				lPlaylistsToDelete.add(lOldPlaylist);
				for(DataPlaylist lCurrentUserPlaylist : pCurrentUserPlaylists)
				{
					if(lCurrentUserPlaylist.mId == lOldPlaylist.mId)
					{
						lPlaylistsToDelete.remove(lOldPlaylist);
						break;
					}
				}
			}
			Log.i(TAG, "There are " + lPlaylistsToDelete.size() + " old playlists to delete.");
			if(lPlaylistsToDelete.size() > 0)
			{
				getTable(TABLE_PLAYLISTS).deleteMultipleRows(lPlaylistsToDelete);
				getTable(TABLE_PLAYLISTS).setSaveNeeded();
			}
		}
	}

	/**
	 * The playlist must already be stored; the row is used without a null check.
	 */
	public void setPlaylistTracks(ArrayList<DataTrack> pTracks, int pPlaylistId)
	{
		DataPlaylist lPlaylist = (DataPlaylist) getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId);
		lPlaylist.setPlaylistTracks(pTracks);
		getTable(TABLE_PLAYLISTS).setSaveNeeded();
		addAlbumOrPlaylistTracks(pTracks);
	}

	/**
	 * Same online and offline rules as getFavoriteAlbums, sorted by playlist name.
	 */
	public ArrayList<DataPlaylist> getFavoritePlaylists(boolean pIsOnline)
	{
		DataTrack lTrack;
		ArrayList<DataPlaylist> lResult = new ArrayList<DataPlaylist>();
		List<SimpleDBRow> lData = getTable(TABLE_PLAYLISTS).getAllData();
		if(lData != null)
		{
			for(SimpleDBRow lRow : lData)
			{
				DataPlaylist lPlaylist = ((DataPlaylist) lRow);
				if(pIsOnline)
				{
					lResult.add(lPlaylist);
				}
				else
				{
					for(Integer lTrackBarcodeHash : lPlaylist.mTrackBarcodesHash)
					{
						lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrackBarcodeHash);
						if(lTrack != null)
						{
							if(lTrack.isAvailableOffline())
							{
								lResult.add(lPlaylist);
								break;
							}
						}
					}
				}
			}
		}
		Collections.sort(lResult, DataPlaylist.PLAYLIST_NAME_COMPARATOR);
		return lResult;
	}

	/**
	 * The playlist must exist, since its track list is read directly. Order follows the stored
	 * hash list.
	 */
	public ArrayList<DataTrack> getPlaylistTracks(int pPlaylistId, boolean pIsOnline)
	{
		ArrayList<DataTrack> lResult = new ArrayList<DataTrack>();
		DataPlaylist lPlaylist = (DataPlaylist) getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId);
		DataTrack lTrack;
		for(Integer lTrackBarcode : lPlaylist.mTrackBarcodesHash)
		{
			lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrackBarcode);
			if(lTrack != null)
			{
				if((lTrack.isAvailableOffline() || pIsOnline))
				{
					// Always add if online, otherwise only add if available offline:
					lResult.add(lTrack);
				}
			}
		}
		return lResult;
	}

	public int getPlaylistDownloadState(int pPlaylistId)
	{
		DataPlaylist lPlaylist = (DataPlaylist) getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId);
		return ((lPlaylist != null) ? lPlaylist.mDownloadState : STATE_ONLINE_ONLY);
	}

	/**
	 * Playlist counterpart of getNumberOfOfflineAlbumTracks, with the same precondition that the
	 * playlist is stored.
	 */
	public int getNumberOfOfflinePlaylistTracks(int pPlaylistId)
	{
		DataPlaylist lPlaylist = (DataPlaylist) getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId);
		DataTrack lTrack;
		int lNumDownloaded = 0;
		for(Integer lTrackHash : lPlaylist.mTrackBarcodesHash)
		{
			lTrack = (DataTrack) getTable(TABLE_TRACKS).getIndexedRow(lTrackHash);
			if(lTrack != null)
			{
				if(lTrack.mDownloadState == STATE_OFFLINE)
				{
					lNumDownloaded++;
				}
			}
		}
		return lNumDownloaded;
	}

	/**
	 * Deletes the playlist row, then prunes tracks no longer referenced.
	 */
	public void removeUserPlaylist(int pPlaylistId)
	{
		getTable(TABLE_PLAYLISTS).delete(pPlaylistId);
		refreshTrackStates();
	}

	/**
	 * Positions are turned into hash values before anything is removed, so earlier removals cannot
	 * shift later indexes. Because removeAll deletes by value, every occurrence is removed: with
	 * hashes [h1, h2, h1] and positions [0], both h1 entries go and [h2] is left.
	 */
	public void removeTracksFromPlaylist(int pPlaylistId, ArrayList<Integer> pTrackNumberList)
	{
		SimpleDBRow lRow = getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId);
		if(lRow != null)
		{
			DataPlaylist lPlaylist = (DataPlaylist) lRow;
			ArrayList<Integer> lTracksToRemove = new ArrayList<Integer>();
			for(Integer lPosition : pTrackNumberList)
			{
				// Each position must be a valid index into the playlist's hash list.
				lTracksToRemove.add(lPlaylist.mTrackBarcodesHash.get(lPosition.intValue()));
			}
			lPlaylist.mTrackBarcodesHash.removeAll(lTracksToRemove);
			getTable(TABLE_PLAYLISTS).setSaveNeeded();
		}
		refreshTrackStates();
	}

	/**
	 * The playlist must exist. No state refresh runs here.
	 */
	public void addTrackToPlaylist(int pPlaylistId, DataTrack pTrack)
	{
		DataPlaylist lPlaylist = (DataPlaylist) getTable(TABLE_PLAYLISTS).getIndexedRow(pPlaylistId);
		lPlaylist.addPlaylistTrack(pTrack);
		getTable(TABLE_PLAYLISTS).setSaveNeeded();
	}

	/**
	 * Clears and deletes the database, forgets the favorite artists and the playlists' reshash, so
	 * the next database fetches its playlists again
	 */
	public static void destroyDatabase()
	{
		Settings.setPlaylistReshash("");
		if(sInstance != null)
		{
			sInstance.clearAndDeleteDatabase();
			// The artist list is cleared only when an instance existed.
			sFavoriteArtists.clear();
			// Once this is null, init builds a fresh database on its next call.
			sInstance = null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Operations on user's favorite artists
	// ------------------------------------------------------------------------------------------
	public static boolean isArtistInFavorite(int pArtistId)
	{
		// Linear scan by id over the in-memory list.
		boolean lFound = false;
		for(DataArtist lArtist : sFavoriteArtists)
		{
			if(lArtist.mId == pArtistId)
			{
				lFound = true;
				break;
			}
		}
		return lFound;
	}

	public static void addArtistToFavorite(int pArtistId, String pArtistName)
	{
		// Add artist to list:
		DataArtist lNewArtist = new DataArtist();
		lNewArtist.mId = pArtistId;
		lNewArtist.mName = pArtistName;
		// There is no duplicate check: adding the same id twice stores two entries, and
		// deleteArtistFromFavorite removes only the first.
		sFavoriteArtists.add(lNewArtist);
	}

	public static void deleteArtistFromFavorite(int pArtistId)
	{
		for(int i = 0; i < sFavoriteArtists.size(); i++)
		{
			if(pArtistId == sFavoriteArtists.get(i).mId)
			{
				sFavoriteArtists.remove(i);
				break;
			}
		}
	}

	public static ArrayList<DataArtist> getUserArtists()
	{
		// Returns a copy, so callers can change the result without touching the shared list.
		ArrayList<DataArtist> lResult = new ArrayList<DataArtist>();
		lResult.addAll(sFavoriteArtists);
		return lResult;
	}

	public static void updateUserArtistFromWS(IRefreshable pRefreshable)
	{
		Log.i(TAG, "Getting current favorite artists from WS");
		// WSManager writes straight into the shared static list and reports through the given
		// IRefreshable.
		WSManager.getUserArtists(sFavoriteArtists, pRefreshable);
	}

	// ------------------------------------------------------------------------------------------
	// General methods on audio files
	// ------------------------------------------------------------------------------------------
	public static boolean checkForAnySavedAudioFiles()
	{
		ArrayList<String> lAudioFiles = new ArrayList<String>();
		// Any stored file whose name contains "audio_" counts, whether or not a track row still
		// refers to it.
		lAudioFiles.addAll(ResourceManager.getFileNamesContaining("audio_"));
		return (lAudioFiles.size() != 0);
	}

	/**
	 * Downgrades every DOWNLOADING track, playlist and album to ONLINE_ONLY, then reconciles. A
	 * track with a file already on disk is now ONLINE_ONLY, so checkAndFixDownloadStates deletes
	 * that file.
	 */
	public void cancelAllDownloadingFiles()
	{
		List<SimpleDBRow> lTracksTable = getTable(TABLE_TRACKS).getAllData();
		if(lTracksTable != null)
		{
			DataTrack lCurrentTrack;
			for (SimpleDBRow lTrack : lTracksTable)
			{
				lCurrentTrack = (DataTrack) lTrack;
				if((lTrack != null) && (lCurrentTrack.mDownloadState == DBMyMusic.STATE_DOWNLOADING))
				{
					lCurrentTrack.mDownloadState = DBMyMusic.STATE_ONLINE_ONLY;
				}
			}
		}
		List<SimpleDBRow> lPlaylistTable = getTable(TABLE_PLAYLISTS).getAllData();
		if(lPlaylistTable != null)
		{
			DataPlaylist lCurrentPlaylist;
			for(SimpleDBRow lPlaylist : lPlaylistTable)
			{
				lCurrentPlaylist = (DataPlaylist) lPlaylist;
				if((lPlaylist != null) && (lCurrentPlaylist.mDownloadState == DBMyMusic.STATE_DOWNLOADING))
				{
					lCurrentPlaylist.mDownloadState = DBMyMusic.STATE_ONLINE_ONLY;
				}
			}
		}
		List<SimpleDBRow> lAlbumTable = getTable(TABLE_ALBUMS).getAllData();
		if(lAlbumTable != null)
		{
			DataAlbum lCurrentAlbum;
			for(SimpleDBRow lAlbum : lAlbumTable)
			{
				lCurrentAlbum = (DataAlbum) lAlbum;
				if((lAlbum != null) && (lCurrentAlbum.mDownloadState == DBMyMusic.STATE_DOWNLOADING))
				{
					lCurrentAlbum.mDownloadState = DBMyMusic.STATE_ONLINE_ONLY;
				}
			}
		}
		// The reconcile pass runs after the downgrades, so it sees the new ONLINE_ONLY states.
		checkAndFixDownloadStates();
		getTable(TABLE_PLAYLISTS).setSaveNeeded();
	}

	public boolean isAnyFileDownloading()
	{
		// Only tracks are checked; album and playlist states are ignored.
		List<SimpleDBRow> lTracksTable = getTable(TABLE_TRACKS).getAllData();
		if (lTracksTable != null)
		{
			DataTrack lCurrentTrack;
			for (SimpleDBRow lTrack : lTracksTable)
			{
				lCurrentTrack = (DataTrack) lTrack;
				if((lTrack != null) && (lCurrentTrack.mDownloadState == DBMyMusic.STATE_DOWNLOADING))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean checkIfPlaylistIsPartiallyDownloaded(int pPlaylistId)
	{
		// Get the track info
		boolean lIsPartiallyDownloaded = false;
		// With false, only tracks available offline are listed; the result is true as soon as one
		// is OFFLINE, which includes fully downloaded playlists.
		ArrayList<DataTrack> lPlaylistTracks = getPlaylistTracks(pPlaylistId, false);
		for (DataTrack lTrack : lPlaylistTracks)
		{
			if (lTrack.mDownloadState == DBMyMusic.STATE_OFFLINE)
			{
				lIsPartiallyDownloaded = true;
				break;
			}
		}
		return lIsPartiallyDownloaded;
	}

	public boolean checkIfAlbumIsPartiallyDownloaded(String pAlbumBarcode)
	{
		// Unlike the playlist check, this lists all stored tracks, passing true; any single
		// OFFLINE track makes the result true.
		ArrayList<DataTrack> lAlbumTracks = getAlbumTracks(pAlbumBarcode, true);
		for (DataTrack lTrack : lAlbumTracks)
		{
			if (lTrack.mDownloadState == DBMyMusic.STATE_OFFLINE)
			{
				return true;
			}
		}
		return false;
	}
}
