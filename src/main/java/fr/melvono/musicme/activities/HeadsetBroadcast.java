/*
 * Pauses playback through AudioPlayer.pausePlaying when a headset-plug broadcast reports the
 * headset as unplugged. Other actions and plug-in events are ignored.
 */
package fr.melvono.musicme.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.melvono.musicme.audio.AudioPlayer;

/***
 * Broadcast receiver for Headset plugged status changed
 */
public class HeadsetBroadcast extends BroadcastReceiver {

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0){
          // A missing "state" extra defaults to 0, which counts as unplugged and also pauses
          // playback.
          int headSetState = intent.getIntExtra("state", 0);
          if(headSetState == 0){
              AudioPlayer.pausePlaying();
          }
        }
    }
}
