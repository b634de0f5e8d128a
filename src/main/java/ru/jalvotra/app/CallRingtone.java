package ru.jalvotra.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/** The app's own looping call ringtone; one plays at a time. */
final class CallRingtone {

    private static final String TAG = "CallRingtone";

    static MediaPlayer player;

    private CallRingtone() {}

    /** Plays raw/call_ringtone when it is there, else the system ringtone, as the call channel does. */
    static synchronized void start(Context context) {
        stop();
        int rawId = context.getResources().getIdentifier("call_ringtone", "raw", context.getPackageName());
        Uri sound = rawId != 0
                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
            p.setDataSource(context, sound);
            p.setLooping(true);
            p.prepare();
            p.start();
            player = p;
        } catch (Exception e) {
            Log.w(TAG, "ringtone failed: " + e.getMessage());
            p.release();
        }
    }

    /** Stops whatever rings; does nothing when nothing does. */
    static synchronized void stop() {
        if (player == null) return;
        try { player.stop(); } catch (Exception ignored) {}
        player.release();
        player = null;
    }
}
