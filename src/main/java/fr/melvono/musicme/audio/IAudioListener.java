/*
 * Callbacks for player state, mode, playback progress as percent and position, the current track
 * with its index and count, and caching ratio.
 */
package fr.melvono.musicme.audio;

import fr.melvono.musicme.data.DataTrack;

public interface IAudioListener
{
  public void onStateChanged (int pState);

  public void onModeChanged (int pMode);

  public void onPlayingProgressUpdate (int pPercentPlayed, int pCurrentPosition, int pDuration);
  
  public void onCurrentTrackUpdate (DataTrack pTrack, int pIndex, int pCount);

  public void onCachingProgressUpdate (int pRatio);
}
