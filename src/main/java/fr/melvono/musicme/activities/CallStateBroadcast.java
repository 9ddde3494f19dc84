/*
 * Pauses the audio player when the phone starts ringing or a call is taken, as reported by the
 * phone state broadcast.
 */
package fr.melvono.musicme.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import fr.melvono.musicme.audio.AudioPlayer;

/***
 * Broadcast receiver for phone call state changed
 */
public class CallStateBroadcast extends BroadcastReceiver {

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())){
          // A missing state extra gives null, which matches neither state below, so nothing
          // happens.
          String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
          // A ringing phone or a call taken pauses; the end of the call (idle) does not resume.
          if(TelephonyManager.EXTRA_STATE_RINGING.equals(callState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)){
              AudioPlayer.pausePlaying();
          }
        }
    }
}
