/*
 * Plays a randomly chosen text tone by posting a notification whenever a broadcast arrives. It
 * reads the default playlist for the texttones key from AppPreferences and picks an index with the
 * app's shared Random. It tries once to avoid repeating the previous pick, then builds a
 * notification that plays the tone's data URI on the ring stream and vibrates according to the SMS
 * vibrate preference. On Android 8 and later it creates a channel for the tone before posting.
 * After posting, it calls Rescheduler.reschedule.
 */
package com.mitarel.randomringtonesmanager.broadcast_receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.RRMApplication;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.Rescheduler;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SMSBroadcastReceiver.class.getSimpleName();
    /**
     * Index picked on the previous call, kept in a static field so it lasts only while the process
     * lives; -1 matches no real index, so the first pick never counts as a repeat.
     */
    static int lastToneIndex = -1;
    @Override
    public void onReceive(Context context, Intent intent){
        RRMPlaylist list = AppPreferences.getDefaultPlaylist(context, "com.mitarel.randomringtonesmanager.texttones");
        if (list == null || list.mTonesList == null || list.mTonesList.size() == 0) {
            return;
        }
        if (list.mTonesList.size() <= 0) {
            return;
        }
        // Gives a value from zero to size minus one, so with 5 tones it is one of 0 to 4.
        int toneIndex = RRMApplication.getRandom().nextInt(list.mTonesList.size());
        // With three or more tones a repeat gets one redraw, which may match again. For example,
        // with 3 tones and a last pick of 1, drawing 1 leads to a second draw. With one or two
        // tones a repeat is kept.
        if (list.mTonesList.size() > 2) {
            if (lastToneIndex == toneIndex) {
                Log.w(TAG, toneIndex + " is same as last time. Trying to get another ID...");
                toneIndex = RRMApplication.getRandom().nextInt(list.mTonesList.size());
                if (toneIndex == lastToneIndex) {
                    DebugUtils.showDebugToast(context, "playing the same ringtone as last time...");
                }
                Log.d(TAG, "target id is " + toneIndex);
            }
        }
        lastToneIndex = toneIndex;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RRRingtone tone = list.mTonesList.get(toneIndex);
        boolean vibrate = AppPreferences.shouldVibrateOnSms(context);
        // Stays null below Android 8, where the builder is given no channel.
        String channelId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification without a channel is dropped, and the channel's sound
            // and vibration replace the notification's own. Both are fixed once the channel is
            // made, so each text tone, with or without vibration, has a channel of its own.
            channelId = "NOTIFICATION_CHANNEL_TEXTTONE" + (vibrate ? "_VIBRATE_" : "_") + tone.data;
            NotificationChannel channel = new NotificationChannel(channelId, tone.title, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse(tone.data), new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_RING).build());
            channel.enableVibration(vibrate);
            // The pattern {0,1000} means no delay and then 1000 ms of vibration.
            channel.setVibrationPattern(vibrate ? new long[]{0,1000} : null);
            nm.createNotificationChannel(channel);
        }
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_launcher).setSound(Uri.parse(tone.data), AudioManager.STREAM_RING);
        if (vibrate) {
            noti.setVibrate(new long[]{0,1000});
        } else {
            // Below Android 8 the notification's own settings apply, so an empty pattern leaves
            // nothing to vibrate.
            noti.setVibrate(new long[]{});
        }

        nm.notify(RRMApplication.randomDigit(), noti.build());
        // Reached only after a tone was posted, because an empty or missing playlist returns
        // earlier.
        Rescheduler.reschedule(context);
    }
}
