package ru.jalvotra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    /** True while the activity is resumed; the push service reads it to pick how to show a call. */
    public static boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    /** An incoming call rings; an accepted one stops the ringing and removes the call notification. */
    private void handleCallIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("call_id")) return;
        if ("accept".equals(intent.getStringExtra("call_action"))) {
            PlatformMessagingService.stopRingtoneStatic();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(PlatformMessagingService.CALL_NOTIF_ID);
        } else {
            CallRingtone.start(this);
        }
    }
}
