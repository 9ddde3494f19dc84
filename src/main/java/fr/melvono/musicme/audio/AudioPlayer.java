package fr.melvono.musicme.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.MusicMeMainActivity;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.data.DBStatistics;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataRadio;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.tools.AESCrypter;
import fr.melvono.musicme.tools.IAudioFileURLGenerated;
import fr.melvono.musicme.tools.StatisticManager;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.resource.FileCopier;
import fr.fentefen.android.tools.resource.IFileCopyProgress;
import fr.fentefen.android.tools.resource.MemoryManager;
import fr.fentefen.android.tools.resource.MemorySlot;
import fr.fentefen.android.tools.resource.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * AudioPlayer class that encapsulates all the functionality needed of a player for the MusicMe app.
 * It contains the MediaPlayer class, along with audio caching and audio streaming
 * functionality.
 *
 */
public class AudioPlayer implements IConstants {
	
	/**
	 * TAG for logging.
	 */
	public static final String TAG = "AudioPlayer";
	
	/**
	 * Holds the minimum size (percent of track) we need to download so we start playing.
	 */
	public static final int MIN_CACHED_FILE_SIZE_PERCENT = 10;
	
	/**
	 * The update interval for updating the track duration progress.
	 */
	private static final int songDurationUpdateInterval = 1000; // ms
	
	/**
	 * List of listeners that will be notified by the player.
	 */
	private static List<WeakReference<IAudioListener>> sListeners = new CopyOnWriteArrayList<WeakReference<IAudioListener>>();
	
	/**
	 * Player mode constants.
	 */
	public static final int PLAYER_MODE_SINGLE_TRACK = 0;
	public static final int PLAYER_MODE_ALBUM = 1;
	public static final int PLAYER_MODE_PLAYLIST = 2;
	public static final int PLAYER_MODE_RADIO = 3;
	public static final int PLAYER_MODE_MUSICMIX = 4;
	
	/**
	 * Holds the state of the player.
	 */
	public static final int AUDIO_STATE_STOPPED = 0;
	public static final int AUDIO_STATE_STARTED_BUFFERING = 1;
	public static final int AUDIO_STATE_STARTED_PLAYING = 2;
	public static final int AUDIO_STATE_PAUSED = 3;
	public static final int AUDIO_STATE_FINISHED = 4;
	
	/**
	 * Margin in milliseconds before the end of buffered audio.
	 */
	private static final int RESTART_PLAYER_MARGIN = 2000;
	
	/**
	 * Holds the current state of the player.
	 */
	private static int sCurrentState = AUDIO_STATE_STOPPED;
	
	/**
	 * Holds the current player mode.
	 */
	private static int sCurrentMode = PLAYER_MODE_SINGLE_TRACK;
	
	/**
	 * Holds the current loaded single track/track from album/track from playlist.
	 */
	private static DataTrack sCurrentTrack;
	
	/**
	 * Holds the current loaded playlist.
	 */
	private static DataPlaylist sCurrentPlaylist;
	
	/**
	 * Holds the current track list.
	 */
	private static ArrayList<DataTrack> sCurrentTrackList = new ArrayList<DataTrack>();
	
	/**
	 * Holds the current loaded album.
	 */
	private static DataAlbum sCurrentAlbum;
	
	/**
	 * Holds the current loaded radio.
	 */
	private static DataRadio sCurrentRadio;
	
	/**
	 * Holds the current loaded musicmix track.
	 */
	private static String sCurrentMusicMix;
	private static String sCurrentMusicMixArtist;
	
	/**
	 * Holds the index of the current played track from album/playlist.
	 */
	private static int sCurrentTrackPosition;
	
	/**
	 * Holds the instance of the current MediaPlayer.
	 */
	private static MediaPlayer sCurrentMediaPlayer;
	
	/**
	 * Holds the current audio cache file name.
	 */
	private static String sCurrentCacheFileName;
	
	/**
	 * Holds the current track size to be downloaded.
	 */
	private static int sCurrentTrackSize;
	
	/**
	 * Holds the current cache percentage we allow.
	 */
	private static int sCachePercent;
	
	/**
	 * Holds the application context.
	 */
	private static Context sContext;
	
	/**
	 * Holds the total downloaded bytes.
	 */
	private static int sTotalDownloadedBytes = 0;
	
	/**
	 * Keeps the minimum data buffer size (in bytes) in order to start the player for current track.
	 */
	private static int sMimimumBufferSizeForCurrentTrack;
	
	/**
	 * Holds the number of milliseconds that the current file will hold.
	 */
	private static int sBufferedMillisNumber;
	
	/**
	 * Keeps track of the user's desire to pause.
	 */
	private static boolean sIsPlayingPausedByUser = false;
	
	/**
	 * Keeps track if the current track is fully cached or not.
	 */
	private static boolean sIsCurrentTrackFullyCached = false;
	
	/**
	 * Handler for updating model and UI elements.
	 */
	private static final Handler sHandler = new Handler();
	
	/**
	 * Keeps a value that was last reported, in order to check if a change in cache progress is reported or not.
	 */
	private static int sLastReportedCacheValue;
	
	/**
	 * Keeps track if the progress update loop is started or not.
	 */
	private static boolean sIsPlayProgressUpdatedStarted = false;
	
	/**
	 * Keeps track if the downloading thread is running.
	 */
	private static boolean sIsDownloadingThreadStarted = false;
	
	/**
	 * The statistics time to send.
	 */
	private static final long sStatisticMinTimeToSend = 10000;
	
	/**
	 * The timestamp of the last statistic sent.
	 */
	private static long sLastStatisticTimestamp = 0;
	
	public static void init(Context pContext) {
		sContext = pContext;
		// Starting the timestamp here means no statistic is sent in the first 10 s after init.
		sLastStatisticTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Keeps the current notification, if there is one present.
	 */
	private static Notification sNotification;
	
	private static void setupNotification() {
		sNotification = new Notification(R.drawable.notification_icon, sCurrentTrack.mTitle + " - " + sCurrentTrack.getMergedArtistNames(), System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(sContext, MusicMeMainActivity.class);
		notificationIntent.putExtra(MusicMeMainActivity.MAIN_SCREEN_LAUNCH_MODE, MusicMeMainActivity.LAUNCH_MODE_PLAYER);
		notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
		// A unique data URI keeps this Intent from matching an earlier one, so a new PendingIntent
		// is created each time.
		PendingIntent contentIntent = PendingIntent.getActivity(sContext, 0, notificationIntent, 0); 
		String lTitle = sContext.getResources().getString(R.string.STR_PLAYER_NOTIFICATION_TITLE);
		// The platform has no setLatestEventInfo any more: the builder sets the same fields.
		sNotification = new Notification.Builder(sContext).setSmallIcon(sNotification.icon).setTicker(sNotification.tickerText).setWhen(sNotification.when)
				.setContentTitle(lTitle).setContentText(sContext.getResources().getString(R.string.STR_PLAYER_NOTIFICATION_SUBTITLE) + sCurrentTrack.mTitle)
				.setContentIntent(contentIntent).build();
		
		NotificationManager notificationManager = (NotificationManager)sContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is shared, so a new notification replaces the previous one and cancelNotification
		// removes it.
		notificationManager.notify(0, sNotification);
	}
	
	private static void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager)sContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
	
	/**
	 * Sets the maximum cache percentage this application is allowed to use.
	 * When the maximum is reached, the cache is cleared and we start filling it again.
	 * @param pCachePercent 
	 */
	public static void setMaxCachingPercent(int pCachePercent) {
		sCachePercent = pCachePercent;
		checkCachedAudioSize();
	}
	
	/**
	 * Returns the maximum allowed caching percentage.
	 * @return
	 */
	public static int getMaxCachingPercent() {
		return sCachePercent;
	}
	
	/**
	 * Checks if the current audio size cached is smaller than the maximum allowed caching percentage.
	 */
	private static void checkCachedAudioSize() {
		// Running out of internal memory clears the cache whatever the allowed percent.
		if (ResourceManager.isOutOfInternalMemory()) {
			clearCache();
			return;
		}
		
		// The cache is cleared only when usage strictly exceeds the allowed percent.
		if (getCurrentUsedMemoryPercent() >  sCachePercent) {
			clearCache();
			return;
		}
	}
	
	public static int getCurrentUsedMemoryPercent() {
		// Calculate cache size first.
		long lCurrentCacheSize = ResourceManager.getTotalFileSize(ResourceManager.getFileNamesContaining("audiocache_"));
		long lFreeMemorySize = ResourceManager.getFreeInternalMemoryBytes();
		
		// This is the cache's share of the cache plus free space. For example, a 20 MB cache with
		// 80 MB free gives 100 * 20 / 100 = 20.
		int lUsedMemoryPercent = (int)((100 * lCurrentCacheSize) / (lFreeMemorySize + lCurrentCacheSize));
		
		return lUsedMemoryPercent;
	}
	
	/**
	 * Utility method to clear cache.
	 */
	public static void clearCache() {
		if (sCurrentTrack != null) {
			// The current track's files are kept, since they may be in use.
			deleteAllAudioCacheExcept(sCurrentTrack.mBarcode);
		} else {
			deleteAllAudioCache();
		}
	}
	
	/**
	 * Adds a new listener to be notified by the player.
	 * @param pListener
	 */
	public static void addListener(final IAudioListener pListener) {
		if (pListener != null) {
			Log.v(TAG, "Adding listener " + pListener);
			sListeners.add(new WeakReference<IAudioListener>(pListener));
			final Runnable lNotification = new Runnable() {
				public void run() {
					// A new listener receives the whole current state, posted to the handler after
					// it is added.
					updateEverything(pListener);
				}
			};
			sHandler.post(lNotification);
		}
	}
	
	/**
	 * Updates everything for a specific listener.
	 * @param pListener
	 */
	private static void updateEverything(IAudioListener pListener) {
		pListener.onCachingProgressUpdate(getCurrentCachingProgress());
		pListener.onPlayingProgressUpdate(getCurrentPlayingProgress(), getCurrentPlayerPosition() / 1000, sCurrentTrack == null ? 0 : sCurrentTrack.mDuration);
		pListener.onStateChanged(sCurrentState);
		pListener.onCurrentTrackUpdate(sCurrentTrack, sCurrentTrackPosition, getCurrentTrackListInternal().size());
		pListener.onModeChanged(sCurrentMode);
	}
	
	/**
	 * Updates everything for all listeners.
	 */
	private static void updateEverythingEverywhere() {
		Runnable lUpdate = new Runnable() {
			public void run() {
				// The CopyOnWriteArrayList iterator works on a snapshot, so removing cleared weak
				// references during the loop is allowed.
				for (WeakReference<IAudioListener> lReference : sListeners) {
					IAudioListener lListener = lReference.get();
					if (lListener != null) {
						updateEverything(lListener);
					} else {
						sListeners.remove(lReference);
					}
				}
			}
		};
		sHandler.post(lUpdate);
	}
	
	/**
	 * Initializes the player for playing one single track.
	 * @param pTrackToPlay
	 */
	public static void initWithSingleTrack(DataTrack pTrackToPlay) {
		Log.i(TAG, "Initializing with track: " + pTrackToPlay.mBarcode);
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			stopPlaying();
		}
		
		    sCurrentMode = PLAYER_MODE_SINGLE_TRACK;
			sCurrentTrack = pTrackToPlay;
			sCurrentTrackPosition = 0;
			sCurrentTrackList = new ArrayList<DataTrack>();
			sCurrentTrackList.add(pTrackToPlay);
		
		updateEverythingEverywhere();
	}
	
	/**
	 * Checks if there is a next track available.
	 * @return 
	 */
	public static boolean isNextTrackAvailable() {
		// For an empty list this compares against -1, so it returns false.
		return sCurrentTrackPosition < (getCurrentTrackListInternal().size() - 1);
	}
	
	/**
	 * Checks if there is a previous track available.
	 * @return 
	 */
	public static boolean isPreviousTrackAvailable() {
		// This is always true, because on the first track playPreviousTrack restarts it instead.
		return true;
	}
	
	public static void changeTrack(int pNewTrackPosition) {
		// Out of range positions are ignored, so playNextTrack on the last track does nothing.
		if (pNewTrackPosition >= 0 && pNewTrackPosition < getCurrentTrackListInternal().size()) {	
			stopPlaying();
			sCurrentTrackPosition = pNewTrackPosition;
			sCurrentTrack = getCurrentTrackListInternal().get(sCurrentTrackPosition);
			startPlaying();
			updateCurrentTrack();
		}
	}
	
	/**
	 * Changes the current track to the next track from the current playlist.
	 */
	public static void playNextTrack() {
		changeTrack(sCurrentTrackPosition + 1);
	}
	
	/**
	 * If the current track has been played for at most 5 seconds and is not the first one, plays the previous track.
	 * Otherwise, the current track is played from the beginning.
	 */
	public static void playPreviousTrack() {
		// After more than 5000 ms, or on the first track, the current index is reloaded, which
		// restarts the same track.
		if (getCurrentPlayerPosition() > PLAYER_MINIMAL_TIME_TO_RESET || sCurrentTrackPosition == 0) {
			changeTrack(sCurrentTrackPosition);
		} else {
			changeTrack(sCurrentTrackPosition - 1);
		}
	}
	
	/**
	 * Initializes the player for playing an album.
	 * @param pAlbum
	 * @param pTracksToPlay Track list that should be loaded so that it can be played later on.
	 */
	public static void initWithAlbum(DataAlbum pAlbum, ArrayList<DataTrack> pTracksToPlay) {
		Log.i(TAG, "Initializing with album: " + pAlbum.mBarcode);
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			stopPlaying();
		}
		
		sCurrentMode = PLAYER_MODE_ALBUM;
		sCurrentAlbum = pAlbum;
		// The shallow clone shields the queue from later changes to the caller's list. The track
		// objects themselves are shared.
		sCurrentTrackList = (ArrayList<DataTrack>) pTracksToPlay.clone();
		sCurrentTrackPosition = 0;
		sCurrentTrack = pTracksToPlay.get(sCurrentTrackPosition);
		
		updateEverythingEverywhere();
	}
	
	/**
	 * Initializes the player for playing a playlist.
	 * @param pPlaylist
	 * @param pTracksToPlay Track list that should be loaded so that it can be played later on.
	 */
	public static void initWithPlaylist(DataPlaylist pPlaylist, ArrayList<DataTrack> pTracksToPlay) {
		Log.i(TAG, "Initializing with playlist: " + pPlaylist.mId);
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			stopPlaying();
		}
		
		sCurrentMode = PLAYER_MODE_PLAYLIST;
		sCurrentPlaylist = pPlaylist;
		sCurrentTrackList = (ArrayList<DataTrack>) pTracksToPlay.clone();
		sCurrentTrackPosition = 0;
		sCurrentTrack = pTracksToPlay.get(sCurrentTrackPosition);
		
		updateEverythingEverywhere();
	}
	
	/**
	 * Initializes the player for playing a radio.
	 * @param pRadio
	 * @param pTracksToPlay Track list that should be loaded so that it can be played later on.
	 */
	public static void initWithRadio(DataRadio pRadio, ArrayList<DataTrack> pTracksToPlay) {
		Log.i(TAG, "Initializing with radio: " + pRadio.mId + " and " + pTracksToPlay.size() + " tracks.");
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			stopPlaying();
		}
		
		sCurrentMode = PLAYER_MODE_RADIO;
		sCurrentTrackPosition = 0;
		sCurrentRadio = pRadio;
		sCurrentTrackList = (ArrayList<DataTrack>) pTracksToPlay.clone();
		
		updateEverythingEverywhere();
	}
	
	/**
	 * Initializes the player for playing a musicmix.
	 * @param pMusicMixId
	 * @param pTracksToPlay Track list that should be loaded so that it can be played later on.
	 * @param pArtistName
	 */
	public static void initWithMusicMix(String pMusicMixId, ArrayList<DataTrack> pTracksToPlay, String pArtistName) {
		Log.i(TAG, "Initializing with musicmix: " + pMusicMixId + " and " + pTracksToPlay.size() + " tracks.");
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			stopPlaying();
		}
		
		sCurrentMode = PLAYER_MODE_MUSICMIX;
		sCurrentTrackPosition = 0;
		sCurrentMusicMix = pMusicMixId;
		sCurrentMusicMixArtist = pArtistName;
		sCurrentTrackList = (ArrayList<DataTrack>) pTracksToPlay.clone();
		
		updateEverythingEverywhere();
	}
	
	/**
	 * Starts playing the current loaded track.
	 */
	public static void startPlaying() {
		// Resuming happens only after a user pause. Calls while buffering or playing do nothing,
		// and any other state starts the current track from scratch.
		if (sIsPlayingPausedByUser && sCurrentState == AUDIO_STATE_PAUSED) {
			Log.i(TAG, "Resuming previous track!");
			sIsPlayingPausedByUser = false;
			if (sCurrentMediaPlayer != null) {
				sCurrentMediaPlayer.start();
				updatePlayerState(AUDIO_STATE_STARTED_PLAYING);
				startUpdateProgressLoop();
				setupNotification();
			}
		} else if (sCurrentState != AUDIO_STATE_STARTED_BUFFERING && sCurrentState != AUDIO_STATE_STARTED_PLAYING) {
			sIsPlayingPausedByUser = false;
			
			Log.i(TAG, "Starting to play a new track!");
			
			// -1 is never a valid progress value, so the first cache report of a new track is
			// always sent.
			sLastReportedCacheValue = -1;
			sIsCurrentTrackFullyCached = false;
			sTotalDownloadedBytes = 0;
			updateCacheProgress();
			updatePlayerState(AUDIO_STATE_STARTED_BUFFERING);
			
			// This default applies until downloadAndPlayAudio knows the content length and
			// recomputes it.
			sMimimumBufferSizeForCurrentTrack = 500000;
			
			// Start threaded activity to play track.
			Thread lPlayingThread = new Thread(new Runnable() {
				public void run() {
					switch (sCurrentMode) {
					case PLAYER_MODE_SINGLE_TRACK:
					case PLAYER_MODE_ALBUM:
					case PLAYER_MODE_PLAYLIST:
						setupNotification();
						// Sources are tried in order: a complete cache file, then a downloaded
						// "audio_" file copied through an AESCrypter into the cache, then an
						// online download.
						if (ResourceManager.isFileAvailable(getCacheFileName(sCurrentTrack))) {
							Log.i(TAG, "Found audio cache! Playing file offline!");
							sIsCurrentTrackFullyCached = true;
							sCurrentCacheFileName = getCacheFileName(sCurrentTrack);
							updateCacheProgress();
							startMediaPlayerFromFullBuffer();
						} else {
							if (ResourceManager.isFileAvailable("audio_" + sCurrentTrack.mBarcode)) {
								Log.i(TAG, "Found downloaded audio file! Copying file to cache and playing offline!");
								// A null name marks that playback from the copy has not started
								// yet. The first progress report past 10% sets it, so the player
								// restart there happens only once.
								sCurrentCacheFileName = null;
								FileCopier lFileCopier = new FileCopier(sContext, 1, "audio_" + sCurrentTrack.mBarcode, 0, getCacheFileName(sCurrentTrack), false, true, new AESCrypter(), new IFileCopyProgress() {
									public void onCopyProgressUpdate(FileCopier pCopier, int pCurrentCopiedAmount, int pFileSize) {
										sCurrentTrackSize = pFileSize;
										sTotalDownloadedBytes = pCurrentCopiedAmount;
										if (sCurrentState == AUDIO_STATE_STARTED_BUFFERING && sCurrentCacheFileName == null) {
											// Playback starts once more than 10% is copied. For
											// example, a 5,000,000 byte file needs more than
											// 500,000 bytes.
											if (pCurrentCopiedAmount > (pFileSize * MIN_CACHED_FILE_SIZE_PERCENT) / 100) {
												sCurrentCacheFileName = getCacheFileName(sCurrentTrack);
												restartMediaPlayerWithNewBuffer();
												updatePlayerState(AUDIO_STATE_STARTED_PLAYING);
												startUpdateProgressLoop();
											}
										}
									}
									public void onCopyFinished(FileCopier pCopier) {
										sTotalDownloadedBytes = sCurrentTrackSize;
										sIsCurrentTrackFullyCached = true;
										restartMediaPlayerWithNewBuffer();
										updateEverythingEverywhere();
										
										startUpdateProgressLoop();
									}
								});
								lFileCopier.copy();
							} else {
								Log.i(TAG, "No audio cache available, getting file online...");
								
								if (MusicMeApplication.isOnline()) {
									checkCachedAudioSize();
									WSManager.getAudioFile(sCurrentTrack.mBarcode, false, true, new IAudioFileURLGenerated() {
										public void onAudioURLGenerated(final String pAudioBarcode, final String pAudioURL) {
											// Make sure we're still downloading the correct track!
											if (sCurrentTrack != null && sCurrentTrack.mBarcode.equals(pAudioBarcode) && pAudioURL != null) {
												// Download and play.
												sIsDownloadingThreadStarted = true;
												downloadAndPlayAudio(pAudioURL);
												sIsDownloadingThreadStarted = false;
											}
										}
									});
								}
							}
						}
						break;
					case PLAYER_MODE_RADIO:
					case PLAYER_MODE_MUSICMIX:
						// Nothing starts if the user stopped or paused before this thread ran.
						if (sCurrentState != AUDIO_STATE_STOPPED && !sIsPlayingPausedByUser) {
							Log.i(TAG, "Starting playing online track");
							// Radio and musicmix inits do not set sCurrentTrack. It is taken from
							// the list here at the current position.
							sCurrentTrack = sCurrentTrackList.get(sCurrentTrackPosition);
							WSManager.getAudioFile(sCurrentTrack.mBarcode, true, true, new IAudioFileURLGenerated() {
								public void onAudioURLGenerated(String pAudioBarcode, String pAudioURL) {
									// Make sure we're still downloading the correct track!
									if (sCurrentTrack != null && sCurrentTrack.mBarcode.equals(pAudioBarcode)) {
										if (pAudioURL != null) {
											sIsDownloadingThreadStarted = true;
											updateEverythingEverywhere();
											downloadAndPlayAudio(pAudioURL);
											updateEverythingEverywhere();
										} else {
											updateEverythingEverywhere();
											// A track with no URL is skipped.
											playNextTrack();
											updateEverythingEverywhere();
										}
										sIsDownloadingThreadStarted = false;
									}
								}
							});
						}
						break;
					default:
						break;
					}
					
					sIsDownloadingThreadStarted = false;
				}
			});
			// The flag is set before start, so stopPlaying may wait on it and the thread's own clearing
			// comes after it, however quickly the thread ends.
			sIsDownloadingThreadStarted = true;
			lPlayingThread.start();
		}
	}

	/**
	 * Deletes all cached audio files.
	 */
	private static void deleteAllAudioCache() {
		ResourceManager.deleteFilesWithFileNames(ResourceManager.getFileNamesContaining("audiocache_"));
	}
	
	/**
	 * Deletes all cached files with the exception of the one containing pBarcode.
	 * @param pBarcode 
	 */
	private static void deleteAllAudioCacheExcept(String pBarcode) {
		ArrayList<String> lAudioCacheFiles = ResourceManager.getFileNamesContaining("audiocache_");
		
		ArrayList<String> lFilesToRemoveFromList = new ArrayList<String>();
		for (String lFileName : lAudioCacheFiles) {
			// Files are kept by substring match. Any cache file whose name contains the barcode
			// survives, including the temp download file of the current track.
			if (lFileName.contains(pBarcode)) {
				lFilesToRemoveFromList.add(lFileName);
			}
		}
		lAudioCacheFiles.removeAll(lFilesToRemoveFromList);
		
		ResourceManager.deleteFilesWithFileNames(lAudioCacheFiles);
	}
	
	/**
	 * Pauses playing the current track. Or marks the 'paused' state so when audio is available, it will pause automatically. 
	 */
	public static void pausePlaying() {
		if (!sIsPlayingPausedByUser) {
			sIsPlayingPausedByUser = true;
			
			if (sCurrentMediaPlayer != null) {
				if (isCurrentPlayerPlaying()) {
					Log.i(TAG, "Pausing current track!");
					sCurrentMediaPlayer.pause();
				}
			}
		}
		
		if (sCurrentState == AUDIO_STATE_STARTED_BUFFERING || sCurrentState == AUDIO_STATE_STARTED_PLAYING) {
			updatePlayerState(AUDIO_STATE_PAUSED);
		}
	}

	/**
	 * Stops playing the current track.
	 */
	public static void stopPlaying() {
		sIsPlayingPausedByUser = false;
		sIsCurrentTrackFullyCached = false;
		sIsPlayProgressUpdatedStarted = false;
		updatePlayerState(AUDIO_STATE_STOPPED);
		cancelNotification();
		stopCurrentPlayer();
		
		// Wait for the download to stop before cleaning up data structures.
		while (sIsDownloadingThreadStarted) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				// Nothing to do - trust that we'll get out of the loop eventually.
			}
		}

		// Reset what needs to be reset.
		sCurrentTrack = null;
		// Only the context objects of other modes are cleared. The album, playlist, radio or
		// musicmix of the current mode stay available to the getters.
		if (sCurrentMode != PLAYER_MODE_ALBUM) {
			sCurrentAlbum = null;
		}
		if (sCurrentMode != PLAYER_MODE_PLAYLIST) {
			sCurrentPlaylist = null;
		}
		if (sCurrentMode != PLAYER_MODE_RADIO) {
			sCurrentRadio = null;
		}
		if (sCurrentMode != PLAYER_MODE_MUSICMIX) {
			sCurrentMusicMix = null;
			sCurrentMusicMixArtist = null;
		}
		
		// Clear radio temp cache.
		ResourceManager.deleteFilesWithFileNames(ResourceManager.getFileNamesContaining("temp_radiocache_"));
	}

	/**
	 * Returns the current track.
	 * @return
	 */
	public static DataTrack getCurrentTrack() {
		return sCurrentTrack;
	}
	
	
	/**
	 * Returns a copy of the current track list.
	 * @return
	 */
	public static ArrayList<DataTrack> getCurrentTrackList() {
		return (ArrayList<DataTrack>) sCurrentTrackList.clone();
	}
	
	/**
	 * Returns a reference to the current track list - internal usage only.
	 * @return
	 */
	private static ArrayList<DataTrack> getCurrentTrackListInternal() {
		return sCurrentTrackList;
	}
	
	/**
	 * Returns the index of the current track from the playlist.
	 * @return
	 */
	public static int getCurrentTrackPosition() {
		return sCurrentTrackPosition;
	}

	/**
	 * Seeks the current track to the specified position.
	 * The parameter is a float number ranging from 0.0 to 1.0.
	 * Seeking is only done when the track is fully cached.
	 * @param pPosition
	 */
	public static void seekCurrentTrackTo(float pPosition) {
		if (sCurrentMediaPlayer != null && sCurrentTrack != null) {
			if (getCurrentCachingProgress() == 100) {
				// pPosition is a fraction of the duration in seconds. For example, 0.25 of a 200 s track
				// seeks to 50,000 ms. Seeking is ignored until caching reports 100.
				sCurrentMediaPlayer.seekTo((int)(sCurrentTrack.mDuration * pPosition * 1000));
			}
		}
	}
	
	private static String getCacheFileName(DataTrack pTrack) {
		// Radio and musicmix tracks are cached under "temp_radiocache_". stopPlaying deletes
		// these, so only single, album and playlist tracks persist between plays.
		return sCurrentMode != PLAYER_MODE_MUSICMIX && sCurrentMode != PLAYER_MODE_RADIO ? "audiocache_" + pTrack.mBarcode : "temp_radiocache_" + pTrack.mBarcode;
	}
	
	/**
	 * Downloads all the audio data from pAudioURL and plays it.
	 * @param pAudioURL
	 */
	private static void downloadAndPlayAudio(String pAudioURL) {
		final MemorySlot lSlot = MemoryManager.getMemorySlot();
		InputStream is = null;
		FileOutputStream fos = null;
		
		try {
			sIsCurrentTrackFullyCached = false;
			// Create the URL.
			URL lURL = new URL(pAudioURL);
 
			// Open a connection to that URL.
			URLConnection ucon = lURL.openConnection();
 
			// The total size of the current file.
			sCurrentTrackSize = ucon.getContentLength();
			Log.i(TAG, "Current track size: " + sCurrentTrackSize);
			
			// Playback starts once 10% is downloaded. For example, a 4,000,000 byte track needs
			// 400,000 bytes. This replaces the 500,000 byte default set in startPlaying.
			sMimimumBufferSizeForCurrentTrack = (sCurrentTrackSize * MIN_CACHED_FILE_SIZE_PERCENT) / 100;
			
			// Connect.
			ucon.connect();
			
			// Define InputStreams to read from the URLConnection.
			is = ucon.getInputStream();
			
			if (sCurrentMode == PLAYER_MODE_MUSICMIX || sCurrentMode == PLAYER_MODE_RADIO) {
				sCurrentCacheFileName = "temp_radiocache_" + sCurrentTrack.mBarcode;
			} else {
				// A name starting with "temp_audiocache_" still contains "audiocache_". So the
				// partial file counts in the cache size and is matched by the cache cleanup.
				// deleteAllAudioCacheExcept keeps it, because the name also holds the barcode.
				sCurrentCacheFileName = "temp_audiocache_" + sCurrentTrack.mBarcode;
			}
			
			fos = sContext.openFileOutput(sCurrentCacheFileName, Context.MODE_PRIVATE);
			
			byte[] lDownloadBuffer = lSlot.getData();
			sTotalDownloadedBytes = 0;
			
			Log.i(TAG, "Starting download...");
			// Stop buffering when the state requires it.
			do {
				// -1 marks the end of the stream.
				int numread = is.read(lDownloadBuffer);
				if (numread == -1) {
					break;
				}

				fos.write(lDownloadBuffer, 0, numread);
				
				// Update total downloaded amount.
				sTotalDownloadedBytes += numread;
				
				if (sCurrentState != AUDIO_STATE_STOPPED) {
					checkMediaBuffer();
					
					// Notify last percentage of progress.
					updateCacheProgress();
				}
			} while (sCurrentState != AUDIO_STATE_STOPPED);
			
			// Close the cache file.
			fos.close();
			
			// Check if buffering was stopped without a full download.
			if (sCurrentState != AUDIO_STATE_STOPPED) {
				Log.i(TAG, "Buffered everything!");
				// Rename the file and prepare the final player from full download.
				sIsCurrentTrackFullyCached = true;
				// Move the file to the final name.
				File lTempCacheFile = new File(sContext.getFilesDir(), sCurrentCacheFileName);
				String lFinalCacheName = getCacheFileName(sCurrentTrack);
				File lFinalCacheFile = new File(sContext.getFilesDir(), lFinalCacheName);

				// Only a successful rename registers the final file. Otherwise
				// sCurrentCacheFileName keeps the temp name and the player restarts on that file.
				if (lTempCacheFile.renameTo(lFinalCacheFile)) {
					Log.i(TAG, "Renamed temp cache to final cache file!");
					sCurrentCacheFileName = lFinalCacheName;
					ResourceManager.addFileToFileList(sCurrentCacheFileName, 0, sCurrentTrackSize);
				}
				
				checkCachedAudioSize();
				
				updateCacheProgress();
				restartMediaPlayerWithNewBuffer();
			} else {
				Log.i(TAG, "Stopped buffering before finish - deleting temp cache!");
				File lTempCacheFile = new File(sContext.getFilesDir(), sCurrentCacheFileName);
				lTempCacheFile.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while downloading audio data.", e);
			// On any failure the player is rebuilt from whatever part of the file was written.
			restartMediaPlayerWithNewBuffer();
		} finally {
			// Both streams are closed whether the download ended, was stopped or failed. Closing the
			// cache file a second time does nothing.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				// Nothing to do - the download is over.
			}
		}
		
		// Now we can deallocate the download buffer.
		lSlot.deallocate();
	}

	/**
	 * Starts the player once enough data is buffered, or restarts it with the new buffer when needed.
	 */
	private static void checkMediaBuffer() {
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			if (sCurrentMediaPlayer == null) {
				if (sTotalDownloadedBytes < sMimimumBufferSizeForCurrentTrack) {
					// Nothing to do - we're still downloading the pre-buffer.
				} else {
					try {
						Log.i(TAG, "Starting initial player after buffering 10%!");
						// Start the media player.
						sCurrentMediaPlayer = new MediaPlayer();
						// Just set data from our file stream.
						FileInputStream lStream = sContext.openFileInput(sCurrentCacheFileName);
						// The user may stop or pause during each blocking step, so the state is
						// checked again after opening, setting the source and preparing. A return
						// closes the stream it opened and leaves the created player in place.
						if (sCurrentState == AUDIO_STATE_STOPPED) {
							lStream.close();
							return;
						}
						sCurrentMediaPlayer.setDataSource(lStream.getFD());
						lStream.close();
						if (sCurrentState == AUDIO_STATE_STOPPED || sCurrentState == AUDIO_STATE_PAUSED) {
							return;
						}
						sCurrentMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// Prepare...
						Log.i(TAG, "Preparing initial player...");
						sCurrentMediaPlayer.prepare();
						if (sCurrentState == AUDIO_STATE_STOPPED || sCurrentState == AUDIO_STATE_PAUSED) {
							return;
						}
						// ... and play when ready.
						Log.i(TAG, "Starting initial player...");
						sCurrentMediaPlayer.start();
						Log.i(TAG, "Started initial player!");
						
						// Calculate the number of rough milliseconds buffered.
						calculateNumberOfBufferedMilliseconds();
						
						updatePlayerState(AUDIO_STATE_STARTED_PLAYING);
						startUpdateProgressLoop();
					} catch (Exception e) {
						Log.e(TAG, "Error starting new player!", e);
					}
				}
			} else {
				// Restart the player when it nears the end of the buffered data, or when it stopped
				// without a user pause.
				if (sBufferedMillisNumber - getCurrentPlayerPosition() <= RESTART_PLAYER_MARGIN ||
						!sCurrentMediaPlayer.isPlaying() && !sIsPlayingPausedByUser) {
					Log.i(TAG, "Restarting player with new buffer!");
					restartMediaPlayerWithNewBuffer();
				}
			}
		}
	}
	
	/**
	 * Calculates the number of buffered milliseconds.
	 */
	private static void calculateNumberOfBufferedMilliseconds() {
		// Buffered time in milliseconds is the downloaded share of the track times its duration in
		// seconds. For example, 1,000,000 of 4,000,000 bytes on a 240 s track gives 1000 *
		// 1,000,000 * 240 / 4,000,000 = 60,000 ms. The 1000L keeps the product in long arithmetic,
		// because 240,000,000,000 does not fit in an int.
		sBufferedMillisNumber = (int) ((1000L * sTotalDownloadedBytes * sCurrentTrack.mDuration) / sCurrentTrackSize);
		Log.i(TAG, "Recalculated number of buffered millis: " + sBufferedMillisNumber);
	}

	/**
	 * Replaces the current player with a new one on the updated cache file, at the same position.
	 * WARNING: THIS CALL IS NOT THREAD SAFE!
	 */
	private static void restartMediaPlayerWithNewBuffer() {
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			MediaPlayer lNewPlayer = null;
			try {
				calculateNumberOfBufferedMilliseconds();
				
				// Create a new player and start it directly after adjusting state!
				FileInputStream lStream = sContext.openFileInput(sCurrentCacheFileName);
				lNewPlayer = new MediaPlayer();
				lNewPlayer.setDataSource(lStream.getFD());
				lStream.close();
				lNewPlayer.prepare();
				// The position must be read before stopCurrentPlayer nulls the old player, because
				// getCurrentPlayerPosition returns 0 when there is no player. The new player is
				// prepared and seeked first, so playback goes on from the same point.
				int lCurrentPosition = getCurrentPlayerPosition();
				Log.i(TAG, "Seeking new player to old position: " + lCurrentPosition);
				lNewPlayer.seekTo(lCurrentPosition);
				if (!sIsPlayingPausedByUser && (sCurrentState == AUDIO_STATE_STARTED_BUFFERING || sCurrentState == AUDIO_STATE_STARTED_PLAYING)) {
					Log.i(TAG, "Starting next player!");
					lNewPlayer.start();
					Log.i(TAG, "Started next player!");
				}
				stopCurrentPlayer();
				sCurrentMediaPlayer = lNewPlayer;
				
				// The completion handler is attached only to a player on the complete file. The
				// end of a partial file is not the end of the track, and reaching it must not
				// advance the queue.
				if (sIsCurrentTrackFullyCached) {
					sCurrentMediaPlayer.setOnCompletionListener(sOnCompletionHandler);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error updating to newly loaded content.", e);
				// A new player that failed before it became the current one is released.
				if (lNewPlayer != null && lNewPlayer != sCurrentMediaPlayer) {
					lNewPlayer.release();
				}
			}
		}
	}

	/**
	 * Stops the current player in a thread safe way.
	 */
	synchronized private static void stopCurrentPlayer() {
		Log.i(TAG, "Stopping current player!");
		if (sCurrentMediaPlayer != null) {
			if (isCurrentPlayerPlaying()) {
				sCurrentMediaPlayer.pause();
			}
			sCurrentMediaPlayer.stop();
			sCurrentMediaPlayer.release();
			sCurrentMediaPlayer = null;
		}
		Log.i(TAG, "Stopped current player!");
	}

	/**
	 * Starts a new MediaPlayer instance from a fully buffered audio file.
	 * WARNING: THIS CALL IS NOT THREAD SAFE!
	 */
	private static void startMediaPlayerFromFullBuffer() {
		if (sCurrentState != AUDIO_STATE_STOPPED) {
			MediaPlayer lNewPlayer = null;
			try {
				// Unlike restartMediaPlayerWithNewBuffer, the old player is released before the
				// new one is built.
				stopCurrentPlayer();
				
				// Create a new player and start it directly after adjusting state!
				FileInputStream lStream = sContext.openFileInput(sCurrentCacheFileName);
				lNewPlayer = new MediaPlayer();
				lNewPlayer.setDataSource(lStream.getFD());
				lStream.close();
				lNewPlayer.prepare();
				Log.i(TAG, "Starting full offline player!");
				lNewPlayer.start();
				Log.i(TAG, "Started full offline player!");
		
				updatePlayerState(AUDIO_STATE_STARTED_PLAYING);
				sCurrentMediaPlayer = lNewPlayer;
		
				sCurrentMediaPlayer.setOnCompletionListener(sOnCompletionHandler);
				
				startUpdateProgressLoop();
			} catch (Exception e) {
				Log.e(TAG, "Error starting new offline player.", e);
				// A new player that failed before it became the current one is released.
				if (lNewPlayer != null && lNewPlayer != sCurrentMediaPlayer) {
					lNewPlayer.release();
				}
			}
		}
	}

	/**
	 * Returns the playing progress of the current track, in percent.
	 * @return
	 */
	private static int getCurrentPlayingProgress() {
		if (sCurrentTrack != null) {
			// A finished track counts as fully played, notwithstanding the current player position.
			if (sCurrentState == AUDIO_STATE_FINISHED) {
				return 100;
			}
			
			if (sCurrentTrack.mDuration > 0) {
				// The position is in milliseconds and the duration is in seconds, so dividing by
				// duration * 10 gives percent. For example, 90,000 ms on a 180 s track gives
				// 90,000 / 1,800 = 50.
				return (getCurrentPlayerPosition() / (sCurrentTrack.mDuration * 10));
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the caching progress of the current track: in range 0 - 100.
	 * @return
	 */
	private static int getCurrentCachingProgress() {
		if (sCurrentTrack != null) {
			if (sIsCurrentTrackFullyCached) {
				return 100;
			}
			
			if (sCurrentTrackSize > 0) {
				// This stays capped at 99 until sIsCurrentTrackFullyCached is set, so 100 always
				// means the file is complete. seekCurrentTrackTo relies on that. For example,
				// 3,990,000 of 4,000,000 bytes reports 99.
				return Math.min((sTotalDownloadedBytes * 100) / sCurrentTrackSize, 99);
			}
		}
		
		return 0;
	}
	
	/**
	 * Gets the current player position, in milliseconds.
	 * @return
	 */
	private static int getCurrentPlayerPosition() {
		if (sCurrentMediaPlayer != null) {
			// A finished track reports its full duration as its position.
			if (sCurrentState == AUDIO_STATE_FINISHED) {
				// We use the current track duration, in milliseconds, as the finished state position.
				return sCurrentTrack.mDuration * 1000;
			}
			
			try {
				return sCurrentMediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				// Player in an invalid state - report no position.
			}
		}
		
		return 0;
	}
	
	private static MediaPlayer.OnCompletionListener sOnCompletionHandler = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(final MediaPlayer mp) {
			if (isNextTrackAvailable()) {
				Log.i(TAG, "Finished track, going to next one!");
				
				// Calculate the remaining duration for the player to finish, and go to the next track after that.
				int gap = mp.getDuration() - mp.getCurrentPosition();
				// The timer's thread ends once its single task has run.
				final Timer lTimer = new Timer();
				lTimer.schedule(new TimerTask() {
					public void run() {
						lTimer.cancel();
						playNextTrack();
					}
				}, gap);
			} else {
				switch (sCurrentMode) {
				case PLAYER_MODE_SINGLE_TRACK:
				case PLAYER_MODE_ALBUM:
				case PLAYER_MODE_PLAYLIST:
					Log.i(TAG, "Finished track, no more tracks!");
					updatePlayerState(AUDIO_STATE_FINISHED);
					// With the FINISHED state set, this last update reports 100% and the full
					// duration.
					updatePlayProgress();
					// Mark the progress as finished so we don't update it anymore.
					sIsPlayProgressUpdatedStarted = false;
					break;
				case PLAYER_MODE_RADIO:
					Log.i(TAG, "Finished radio play!");
					updatePlayerState(AUDIO_STATE_FINISHED);
					updatePlayProgress();
					// Mark the progress as finished so we don't update it anymore.
					sIsPlayProgressUpdatedStarted = false;
					break;
				case PLAYER_MODE_MUSICMIX:
					Log.i(TAG, "Finished musicmix play!");
					updatePlayerState(AUDIO_STATE_FINISHED);
					updatePlayProgress();
					// Mark the progress as finished so we don't update it anymore.
					sIsPlayProgressUpdatedStarted = false;
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Starts notifying listeners about progress update.
	 */
	private static void updatePlayProgress() {
		Runnable lNotification = new Runnable() {
			public void run() {
				for (WeakReference<IAudioListener> lReference : sListeners) {
					IAudioListener lListener = lReference.get();
					if (lListener != null) {
						// Send current statistic if needed.
						sendStatistic(getCurrentPlayerPosition() / 1000);
						lListener.onPlayingProgressUpdate(getCurrentPlayingProgress(), getCurrentPlayerPosition() / 1000, sCurrentTrack == null ? 0 : sCurrentTrack.mDuration);
					} else {
						sListeners.remove(lReference);
					}
				}
			}
		};
		sHandler.post(lNotification);
	}
	
	private static void updateCacheProgress() {
		Runnable lCacheUpdate = new Runnable() {
			public void run() {
				int lCurrentProgress = getCurrentCachingProgress();
				// Only changed values are sent to listeners.
				if (lCurrentProgress != sLastReportedCacheValue) {
					sLastReportedCacheValue = lCurrentProgress;
					for (WeakReference<IAudioListener> lReference : sListeners) {
						IAudioListener lListener = lReference.get();
						if (lListener != null) {
							lListener.onCachingProgressUpdate(sLastReportedCacheValue);
						} else {
							sListeners.remove(lReference);
						}
					}
				}
			}
		};
		sHandler.post(lCacheUpdate);
	}
	
	private static void updatePlayerState(final int pNewState) {
		// The state changes at once, while listeners hear of it later on the handler thread.
		// Repeated states are not posted.
		if (pNewState != sCurrentState) {
			sCurrentState = pNewState;
			Runnable lUpdate = new Runnable() {
				public void run() {
					for (WeakReference<IAudioListener> lReference : sListeners) {
						IAudioListener lListener = lReference.get();
						if (lListener != null) {
							lListener.onStateChanged(pNewState);
						} else {
							sListeners.remove(lReference);
						}
					}
				}
			};
			sHandler.post(lUpdate);
		}
	}
	
	private static void updateCurrentTrack() {
		Runnable lUpdate = new Runnable() {
			public void run() {
				for (WeakReference<IAudioListener> lReference : sListeners) {
					IAudioListener lListener = lReference.get();
					if (lListener != null) {
						lListener.onCurrentTrackUpdate(sCurrentTrack, sCurrentTrackPosition, getCurrentTrackListInternal().size());
					} else {
						sListeners.remove(lReference);
					}
				}
			}
		};
		sHandler.post(lUpdate);
	}
	
	private static void startUpdateProgressLoop() {
		// This guard keeps a single postDelayed chain running. The chain clears the flag itself
		// when the player is not playing, so a later call can start it again.
		if (!sIsPlayProgressUpdatedStarted) {
			sIsPlayProgressUpdatedStarted = true;
			// The first update is posted after the update interval.
			continueProgressLoop();
		}
	}
	
	private static boolean isCurrentPlayerPlaying() {
		boolean lIsPlaying = false;
		try {
			lIsPlaying = sCurrentMediaPlayer.isPlaying();
		} catch (Exception e) {
			// Player is missing or in an invalid state - report not playing.
		}
		return lIsPlaying;
	}
	
	private static void continueProgressLoop() {
		Runnable lNotification = new Runnable() {
			public void run() {
				if ((sIsPlayProgressUpdatedStarted) && (isCurrentPlayerPlaying())) {
					updatePlayProgress();
					continueProgressLoop();
				} else {
					sIsPlayProgressUpdatedStarted = false;
				}
			}
		};
		sHandler.postDelayed(lNotification, songDurationUpdateInterval);
	}
	
	public static int getCurrentState() {
		return sCurrentState;
	}
	
	public static int getCurrentMode() {
		return sCurrentMode;
	}
	
	public static DataAlbum getCurrentAlbum() {
		return sCurrentAlbum;
	}
	
	public static DataPlaylist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	public static void updatePlaylistTrackOrder(int pPreviousIndex, int pCurrentIndex) {
		if (pPreviousIndex == sCurrentTrackPosition) {
			sCurrentTrackPosition = pCurrentIndex;
		} else if (pPreviousIndex < sCurrentTrackPosition && pCurrentIndex >= sCurrentTrackPosition) {
			sCurrentTrackPosition--;
		} else if (pPreviousIndex > sCurrentTrackPosition && pCurrentIndex <= sCurrentTrackPosition) {
			sCurrentTrackPosition++;
		}
		
		// A track moved across the current one shifts the current index by one, as in removeTrackFromPlaylist.
		DataTrack lTrack = getCurrentTrackListInternal().get(pPreviousIndex);
		getCurrentTrackListInternal().remove(pPreviousIndex);
		getCurrentTrackListInternal().add(pCurrentIndex, lTrack);
	}
	
	public static void removeTrackFromPlaylist(int pIndex) {
		// Removing an entry before the current track shifts the current index down by one.
		if (pIndex < sCurrentTrackPosition) {
			sCurrentTrackPosition--;
		}
		getCurrentTrackListInternal().remove(pIndex);
	}
	
	public static DataRadio getCurrentRadio() {
		// These return a value only while the matching mode is active.
		return getCurrentMode() == PLAYER_MODE_RADIO ? sCurrentRadio : null;
	}
	
	public static String getCurrentMusicMix() {
		return getCurrentMode() == PLAYER_MODE_MUSICMIX ? sCurrentMusicMix : null;
	}
	
	public static String getCurrentMusicMixArtist() {
		return getCurrentMode() == PLAYER_MODE_MUSICMIX ? sCurrentMusicMixArtist : null;
	}
	
	/**
	 * Stores and sends a statistic if needed.
	 * @param pCurrentTime The current track play time, in seconds.
	 */
	public static void sendStatistic(int pCurrentTime) {
		// A statistic is recorded only when the reported play time is exactly 31 s. The progress
		// loop ticks about once a second and calls this once per live listener. The 10,000 ms gap
		// therefore keeps repeated 31 s readings from sending more than one. Math.abs also accepts
		// a clock that moved backwards.
		if (pCurrentTime == PLAYER_SECS_TO_SEND_STATISTIC) {
			if (Math.abs(sLastStatisticTimestamp - System.currentTimeMillis()) >= sStatisticMinTimeToSend) {
				sLastStatisticTimestamp = System.currentTimeMillis();
				DBStatistics.getInstance().addStatistic(StatisticManager.createStatistic(
						sCurrentTrack, (sCurrentMode == PLAYER_MODE_RADIO || sCurrentMode == PLAYER_MODE_MUSICMIX)));
				StatisticManager.sendStatistics();
			}
		}
	}
	
}
