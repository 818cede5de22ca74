package com.mitarel.randomringtonesmanager.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.mitarel.randomringtonesmanager.RRMApplication;
import com.mitarel.randomringtonesmanager.activities.SoundInspectorActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

/**
 * PhoneCallBroadcastReceiver: Records the incoming call sound and picks a new random ringtone after a call
 */
public class PhoneCallBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = PhoneCallBroadcastReceiver.class.getSimpleName();

    /**
     * Monitors for phone call state updates
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();

        // Other actions delivered here are ignored.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each matching broadcast registers a fresh listener instance with the telephony
            // service, in place of the one the previous broadcast registered.
            if (phoneListener != null) {
                manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneListener = new PhoneStateCallListener(context);
            manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private static PhoneStateCallListener phoneListener;

    /**
     * Process-wide and shared by every listener instance. The first RINGING clears it and IDLE
     * sets it again, so one ringing period logs at most one entry even when several listeners
     * report it.
     */
    static boolean canAddCallEntry = true;

    /**
     * Listens for Phone State Call Events
     */
    static class PhoneStateCallListener extends PhoneStateListener {
        Context context;

        PhoneStateCallListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    canAddCallEntry = true;
                    // Runs on every IDLE report, so each idle transition draws a new tone.
                    setRandomRingtone(context);
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "Adding Phone Call Entry to sound inspector");

                    if(canAddCallEntry) {
                        canAddCallEntry = false;
                        // Read while ringing, before IDLE replaces it, so the log records the tone
                        // that is actually playing.
                        Uri callSoundUri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(),
                                RingtoneManager.TYPE_RINGTONE);
                        Ringtone ringtone = RingtoneManager.getRingtone(context, callSoundUri);
                        SoundInspectorActivity.Companion.addDefaultRingtone(context, ringtone);
                    }
                    break;
                default:    // Do nothing
            }
        }
    }

    /**
     * Picks random ringtone from playlist as default ringtone when phone call ends
     */
    public static void setRandomRingtone(Context context) {
        // With no context there is nothing to load or show, so return quietly.
        if (context == null) return;

        // Get the ringtone playlist and pick a random ringtone from it
        RRMPlaylist playlist = AppPreferences.getDefaultPlaylist(context,
                "com.mitarel.randomringtonesmanager.ringtones");

        // Guards nextInt, which throws for a bound of 0.
        if (playlist == null || playlist.mTonesList == null || playlist.mTonesList.size() == 0) {
            return;
        }

        // The index lies in [0, size); with 5 tones it is 0 to 4.
        int rand = RRMApplication.getRandom().nextInt(playlist.mTonesList.size());
        RRRingtone ringtone = playlist.mTonesList.get(rand);
        if (ringtone == null) return;

        // Set random ring tone as current ringtone for incoming calls
        Uri uri = Uri.parse(ringtone.data);
        // uri is parsed above so the catch can log it. Only IllegalArgumentException is handled
        // here.
        try {
            RingtoneUtils.setDeviceRingtone(context, ringtone,
                    RingtoneManager.TYPE_RINGTONE);
        } catch (IllegalArgumentException e) {
            Toast.makeText(context, "Trouble setting new ringtone for " + ringtone
                    .displayName, Toast.LENGTH_LONG).show();
            if(uri == null) return;
            Log.e(TAG, "Trouble setting new ringtone " + uri.toString());
        }
    }
}
