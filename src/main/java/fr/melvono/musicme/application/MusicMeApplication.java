/*
 * Sets up process-wide services when the app starts and offers static helpers to the rest of the
 * app. onCreate creates a main-thread Handler and initializes Settings and ResourceManager before
 * anything reads them. It then registers headset and call-state receivers, deletes files whose
 * names contain "temp_", and prepares AudioPlayer with the configured cache limit. post and
 * postDelayed send work through that Handler, and getApplicationState folds isOnline and the login
 * flag into one code.
 */
package fr.melvono.musicme.application;

import android.app.Application;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.CallStateBroadcast;
import fr.melvono.musicme.activities.CellConfig;
import fr.melvono.musicme.activities.HeadsetBroadcast;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.tools.Settings;
import fr.fentefen.android.tools.customcomponents.UltraListCell;
import fr.fentefen.android.tools.resource.ResourceManager;

public class MusicMeApplication extends Application implements IConstants
{
  private static Handler sHandler = null;

  @Override
  public void onCreate ()
  {
    // Created in onCreate, which runs on the main thread, so posted Runnables run there; sHandler
    // starts null, so post and postDelayed throw if called before this line.
    sHandler = new Handler();

    Settings.init(this);
    ResourceManager.init(this);

    IntentFilter lFilter;
    HeadsetBroadcast lHeadsetBroadcast = new HeadsetBroadcast();

    CallStateBroadcast lCallStateBroadcast = new CallStateBroadcast();

    lFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);

    registerReceiver(lHeadsetBroadcast, lFilter);
    registerReceiver(lCallStateBroadcast, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

    // Clean temporary files
    ResourceManager.deleteFilesWithFileNames(ResourceManager.getFileNamesContaining("temp_"));
    // Init empty drawable
    ResourceManager.setEmptyResourceDrawable(this.getResources().getDrawable(R.drawable.empty));
    // Init AudioPlayer
    AudioPlayer.init(this);
    // Reads from Settings, which is why Settings.init runs first in this method.
    AudioPlayer.setMaxCachingPercent(Settings.getMaxCacheSizePercent());

    // Init UltraListCell configuration
    UltraListCell.setCellConfiguration(new CellConfig());

    super.onCreate();
  }

  public static void post (Runnable pRunnable)
  {
    sHandler.post(pRunnable);
  }

  public static void postDelayed (Runnable pRunnable, int pMilliseconds)
  {
    sHandler.postDelayed(pRunnable, pMilliseconds);
  }

  // 0: online and logged, 1: offline and logged, 2: online not logged, 3: offline not logged
  public static int getApplicationState ()
  {
    // Every branch below overwrites this start value; for example, online and not logged gives 2,
    // and offline and logged gives 1.
    int lState = 1;

    if (isOnline())
    {
      if (Settings.isUserLogged())
      {
        lState = 0;
      }
      else
      {
        lState = 2;
      }
    }
    else
    {
      if (Settings.isUserLogged())
      {
        lState = 1;
      }
      else
      {
        lState = 3;
      }
    }

    return lState;
  }

  public static boolean isOnline ()
  {
    // True only when the user chose online mode and ResourceManager reports a connection, so
    // online mode with no connection counts as offline.
    return Settings.getUserConnectionModeIsOnline() ? ResourceManager.isConnectionAvailable() : false;
  }
}
