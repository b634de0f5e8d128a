/*
 * Ends a declined incoming call: on the decline broadcast it removes the call notification and
 * stops the call ringtone.
 */
package ru.jalvotra.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the Decline action of the call notification. */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves the notification and the ringtone untouched.
        if (!"ru.jalvotra.app.CALL_DECLINE".equals(intent.getAction())) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null.
        if (nm != null) nm.cancel(PlatformMessagingService.CALL_NOTIF_ID);
        PlatformMessagingService.stopRingtoneStatic();
    }
}
