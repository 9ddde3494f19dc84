/*
 * Starts playback of a playlist, album, single track, radio or music mix, each through its own
 * constructor, and opens the player screen. Static fields remember which item is loading and which
 * mode was started last. A repeat request for the item still loading is ignored, and a late server
 * reply for a superseded request does nothing. Server loads show a cancelable dialog, and mState
 * ties that dialog to the WSManager callback that reads mTracksToLaunch in refreshViewAndData.
 */
package fr.melvono.musicme.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.PlayerActivity;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataAlbum;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataRadio;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.debug.Log;

import java.util.ArrayList;

public class AudioLauncher
{
  public static final String   TAG                         = "AudioLauncher";

  /**
   * Each id holds the item currently loading and is reset to -1 or "" once loading ends or is
   * cancelled; a constructor called with the same id while it is set does nothing.
   */
  private static int           sCurrentlyLaunchedPlaylistId               = -1;
  private static String        sCurrentlyLaunchedAlbumBarcode               = "";
  private static int           sCurrentlyLaunchedRadioId               = -1;
  private static String        sCurrentlyLaunchedMusicMixId               = "";

  private static final int     MODE_TRACK                  = 0;
  private static final int     MODE_ALBUM                  = 1;
  private static final int     MODE_RADIO                  = 2;
  private static final int     MODE_MUSICMIX                  = 3;
  private static final int     MODE_PLAYLIST                  = 4;
  /**
   * Set by every constructor, so the latest launch of any kind makes a pending callback of another
   * kind skip playback, even if its id still matches.
   */
  private static int           sCurrentMode = MODE_TRACK;

  private static final int     STATE_INITIALIZING = 0;
  private static final int     STATE_FINISHED = 1;
  private static final int     STATE_FORCE_FINISHED = 2;

  /**
   * Per-instance progress of a server load: INITIALIZING while waiting, FINISHED once the callback
   * ran, FORCE_FINISHED if the dialog was dismissed first.
   */
  private int mState;
  private Dialog                mDialog;
  private ArrayList<DataTrack> mTracksToLaunch;

  private void showProgressDialog(Context pContext)
  {
    mState = STATE_INITIALIZING;

    mDialog = new Dialog(pContext);
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mDialog.setContentView(R.layout.dialog_loading_player);
    mDialog.setCancelable(true);
    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss (DialogInterface pDialog)
      {
        // Skipped when the callback has already set FINISHED before dismissing. Otherwise the user
        // closed the dialog during loading: the new state makes the later callback return early,
        // and clearing all four ids lets any item be requested again. Example: back is pressed
        // while album X loads, the reply arrives, and only "Stopped launching album" is logged.
        if (mState != STATE_FINISHED)
        {
          mState = STATE_FORCE_FINISHED;
          sCurrentlyLaunchedAlbumBarcode = "";
          sCurrentlyLaunchedRadioId = -1;
          sCurrentlyLaunchedMusicMixId = "";
          sCurrentlyLaunchedPlaylistId = -1;
        }
      }
    });
    mDialog.show();
  }

  private void launchPlayerView(Context pContext)
  {
    Intent lIntent = new Intent(pContext, PlayerActivity.class);
    // NEW_TASK lets the player start from a context that is not an Activity.
    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    lIntent.putExtra(PlayerActivity.BUNDLE_PACKAGE_STATE, PlayerActivity.STATE_PLAYER);
    pContext.startActivity(lIntent);
  }

  public AudioLauncher(final Context pContext, final DataPlaylist pPlaylist)
  {
    // Example: calling twice for playlist 5 while it loads from the server makes the second call
    // do nothing until the callback resets the id.
    if (sCurrentlyLaunchedPlaylistId != pPlaylist.mId)
    {
      sCurrentlyLaunchedPlaylistId = pPlaylist.mId;
      sCurrentMode = MODE_PLAYLIST;
      mTracksToLaunch = new ArrayList<DataTrack>();
      final int lPlaylistId = pPlaylist.mId;

      if (!MusicMeApplication.isOnline()) // mode OffLine
      {
        // Offline, tracks come from DBMyMusic only, and an empty result starts nothing.
        mTracksToLaunch = DBMyMusic.getInstance().getPlaylistTracks(lPlaylistId, false);

        if (mTracksToLaunch.size() > 0)
        {
          AudioPlayer.initWithPlaylist(pPlaylist, mTracksToLaunch);
          AudioPlayer.startPlaying();
          launchPlayerView(pContext);
        }

        // The offline path finishes synchronously, so the id is cleared at once whether or not
        // playback started.
        sCurrentlyLaunchedPlaylistId = -1;
      }
      else
      // mode Online
      {
        Log.i(TAG, "Launching playlist from server...");
        showProgressDialog(pContext);

        // The callback reads mTracksToLaunch, so it relies on WSManager adding the fetched tracks
        // to this same list before calling refreshViewAndData.
        WSManager.getPlaylistTracks(lPlaylistId, mTracksToLaunch, new IRefreshable()
        {
          @Override
          public void refreshViewAndData ()
          {
            // A dismissed dialog has already set FORCE_FINISHED, so the reply is ignored.
            if (mState != STATE_INITIALIZING)
            {
              Log.i(TAG, "Stopped launching playlist from server!");
            }
            else
            {
              // Set before the dismiss below so the dismiss listener leaves the ids alone.
              mState = STATE_FINISHED;

              // Plays only if no newer launch replaced this id or changed the mode; otherwise the
              // reply is dropped.
              if (lPlaylistId == sCurrentlyLaunchedPlaylistId && sCurrentMode == MODE_PLAYLIST)
              {
                if (mTracksToLaunch.size() > 0)
                {
                  Log.i(TAG, "Got playlist from server! Starting player...");
                  Log.i(TAG, "Got " + mTracksToLaunch.size() + " tracks to launch.");
                  // Fetched tracks are stored as the playlist's tracks and saved, so a later
                  // offline launch finds them.
                  DBMyMusic.getInstance().setPlaylistTracks(mTracksToLaunch, lPlaylistId);
                  DBMyMusic.cleanupAndSaveCurrentDatabase();
                  AudioPlayer.initWithPlaylist(pPlaylist, mTracksToLaunch);
                  AudioPlayer.startPlaying();
                  launchPlayerView(pContext);
                }

                sCurrentlyLaunchedPlaylistId = -1;
              }

              Log.i(TAG, "Finished launching playlist from server!");

              if (mDialog.isShowing())
              {
                mDialog.dismiss();
              }
            }
          }

          @Override
          public void refreshView ()
          {

          }
        }, true);
      }
    }
  }

  /**
   * Prefers the local database and goes to the server only when the album is missing there or has
   * no stored tracks.
   */
  public AudioLauncher(final Context pContext, final DataAlbum pAlbum, final IRefreshable pIRefreshable, final boolean pIsFromSearch)
  {
    if (!sCurrentlyLaunchedAlbumBarcode.equals(pAlbum.mBarcode))
    {
      sCurrentlyLaunchedAlbumBarcode = pAlbum.mBarcode;
      sCurrentMode = MODE_ALBUM;
      mTracksToLaunch = new ArrayList<DataTrack>();
      final String lBarcode = pAlbum.mBarcode;

      if (DBMyMusic.getInstance().isAlbumInDatabase(lBarcode))
      {
        // If this returns an empty list, that same list becomes the one WSManager fills below.
        mTracksToLaunch = DBMyMusic.getInstance().getAlbumTracks(lBarcode, MusicMeApplication.isOnline());

        if (mTracksToLaunch.size() > 0)
        {
          AudioPlayer.initWithAlbum(pAlbum, mTracksToLaunch);
          AudioPlayer.startPlaying();
          launchPlayerView(pContext);
          // Cleared here because the local path completes without a callback, and the return skips
          // the server load.
          sCurrentlyLaunchedAlbumBarcode = "";

          return;
        }
      }

      Log.i(TAG, "Launching album from server...");
      showProgressDialog(pContext);

      WSManager.getAlbumTracks(lBarcode, mTracksToLaunch, new IRefreshable()
      {
        @Override
        public void refreshViewAndData ()
        {
          if (mState != STATE_INITIALIZING)
          {
            Log.i(TAG, "Stopped launching album from server!");
          }
          else
          {
            mState = STATE_FINISHED;

            if (lBarcode.equals(sCurrentlyLaunchedAlbumBarcode) && sCurrentMode == MODE_ALBUM)
            {
              if (mTracksToLaunch.size() > 0)
              {
                Log.i(TAG, "Got album from server! Starting player...");
                Log.i(TAG, "Got " + mTracksToLaunch.size() + " tracks to launch.");

                // Fetched tracks are written back only for albums already in the database; other
                // albums are played without being stored.
                if (DBMyMusic.getInstance().isAlbumInDatabase(pAlbum.mBarcode))
                {
                  DBMyMusic.getInstance().setAlbumTracks(mTracksToLaunch, pAlbum.mBarcode);
                  DBMyMusic.cleanupAndSaveCurrentDatabase();
                }

                AudioPlayer.initWithAlbum(pAlbum, mTracksToLaunch);
                AudioPlayer.startPlaying();
                launchPlayerView(pContext);
              }

              sCurrentlyLaunchedAlbumBarcode = "";
            }

            Log.i(TAG, "Finished launching album from server!");

            if (mDialog.isShowing())
            {
              // Notified before the dismiss, and only while the dialog is still showing.
              if (pIRefreshable != null)
              {
                pIRefreshable.refreshViewAndData();
              }

              mDialog.dismiss();
            }
          }
        }

        @Override
        public void refreshView ()
        {

        }
      }, true, pIsFromSearch);
    }
  }

  /**
   * Plays one track at once, with no duplicate guard, dialog or server call.
   */
  public AudioLauncher(Context pContext, DataTrack pTrack)
  {
    // Switching to MODE_TRACK makes any pending server callback fail its mode check, so its tracks
    // are not played.
    sCurrentMode = MODE_TRACK;

    AudioPlayer.initWithSingleTrack(pTrack);
    AudioPlayer.startPlaying();
    launchPlayerView(pContext);
  }

  /**
   * Radio tracks always come from the server, following the online playlist path but without
   * database storage.
   */
  public AudioLauncher(final Context pContext, final DataRadio pRadio)
  {
    if (sCurrentlyLaunchedRadioId != pRadio.mId)
    {
      sCurrentlyLaunchedRadioId = pRadio.mId;
      sCurrentMode = MODE_RADIO;
      Log.i(TAG, "Launching radio from server...");

      showProgressDialog(pContext);

      final int lRadioId = pRadio.mId;
      mTracksToLaunch = new ArrayList<DataTrack>();

      WSManager.getRadioTracks(lRadioId, mTracksToLaunch, true, new IRefreshable()
      {
        @Override
        public void refreshViewAndData ()
        {
          if (mState != STATE_INITIALIZING)
          {
            Log.i(TAG, "Stopped launching radio from server!");
          }
          else
          {
            mState = STATE_FINISHED;

            if (lRadioId == sCurrentlyLaunchedRadioId && sCurrentMode == MODE_RADIO)
            {
              if (mTracksToLaunch.size() > 0)
              {
                Log.i(TAG, "Got radio from server! Starting player...");
                Log.i(TAG, "Got " + mTracksToLaunch.size() + " tracks to launch.");
                AudioPlayer.initWithRadio(pRadio, mTracksToLaunch);
                AudioPlayer.startPlaying();
                launchPlayerView(pContext);
              }

              sCurrentlyLaunchedRadioId = -1;
            }

            Log.i(TAG, "Finished launching radio from server!");

            if (mDialog.isShowing())
            {
              mDialog.dismiss();
            }
          }
        }

        @Override
        public void refreshView ()
        {

        }
      });

    }
  }

  /**
   * Music mixes are keyed by their string id; pArtistName is only handed to AudioPlayer together
   * with the fetched tracks.
   */
  public AudioLauncher(final Context pContext, String pMusicMixId, final String pArtistName)
  {
    if (!sCurrentlyLaunchedMusicMixId.equals(pMusicMixId))
    {
      sCurrentlyLaunchedMusicMixId = pMusicMixId;
      sCurrentMode = MODE_MUSICMIX;
      Log.i(TAG, "Launching musicMix from server...");

      showProgressDialog(pContext);

      // Final copy so the anonymous callback can compare it with the static id.
      final String lMusicMixId = pMusicMixId;
      mTracksToLaunch = new ArrayList<DataTrack>();

      WSManager.getMusicMixTracks(lMusicMixId, mTracksToLaunch, true, new IRefreshable()
      {
        @Override
        public void refreshViewAndData ()
        {
          if (mState != STATE_INITIALIZING)
          {
            Log.i(TAG, "Stopped launching musicMix from server!");
          }
          else
          {
            mState = STATE_FINISHED;

            if (lMusicMixId.equals(sCurrentlyLaunchedMusicMixId) && sCurrentMode == MODE_MUSICMIX)
            {
              if (mTracksToLaunch.size() > 0)
              {
                Log.i(TAG, "Got musicMix from server! Starting player...");
                Log.i(TAG, "Got " + mTracksToLaunch.size() + " tracks to launch.");
                AudioPlayer.initWithMusicMix(lMusicMixId, mTracksToLaunch, pArtistName);
                AudioPlayer.startPlaying();
                launchPlayerView(pContext);
              }

              // Clearing the id lets the same mix be launched again.
              sCurrentlyLaunchedMusicMixId = "";
            }

            Log.i(TAG, "Finished launching musicMix from server!");

            if (mDialog.isShowing())
            {
              mDialog.dismiss();
            }
          }
        }

        @Override
        public void refreshView ()
        {

        }
      });
    }
  }
}
