/*
 * Receives Firebase Cloud Messaging data payloads and, by the payload's "type" key, either shows
 * an incoming-call notification, removes that call notification, or shows a message notification
 * for a private chat, group or channel. Call notifications share one fixed id, so a later cancel
 * payload can find them without knowing which call is showing. Message notifications are keyed by
 * chat when a chat id is given, so a newer message of a chat replaces the older one. Each
 * notification is posted at once with a drawn initial-letter avatar; one shared worker thread then
 * downloads the real avatar and reposts under the same id only if that notification is still
 * showing. Notification channels are created on first use, just before the first post on each
 * channel.
 */
package ru.jalvotra.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class PlatformMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PlatformMsgService";

    /**
     * Fixed id for the one incoming-call notification. It is package-visible, so classes in this
     * package can refer to it, and a second call payload replaces the first rather than stacking
     * beside it.
     */
    static final int CALL_NOTIF_ID = 777777;

    /**
     * Channel ids. Once a channel exists, the ensure methods below return early and never touch it
     * again, so the sound, vibration and name set at creation stay with that id.
     */
    private static final String CH_CALLS    = "platform_calls_v5";
    private static final String CH_MSG      = "platform_messages_v4";
    private static final String CH_CHANNELS = "platform_channels_v4";
    private static final String CH_GROUPS   = "platform_groups_v4";

    /**
     * Accepts only a whole string of 3 to 40 ASCII letters, digits or underscores. Anything else
     * is dropped rather than shown.
     */
    private static final Pattern USERNAME_OK = Pattern.compile("^[a-zA-Z0-9_]{3,40}$");

    /**
     * One worker thread for every avatar download, so downloads run one after another in arrival
     * order and never on the thread that posts the first notification.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A key missing from the payload reads as null here; the helpers below turn it into an
        // empty string.
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");

        Log.d("CALLTRACE", "MSG type=" + type
            + " call_id=" + data.get("call_id")
            + " chat_id=" + data.get("chat_id")
            + " caller=" + data.get("caller_name")
            + " fg=" + MainActivity.isForeground);

        // A missing or unknown type, null included, falls through to the message path.
        if ("call".equals(type)) {
            showCallNotification(data);
        } else if ("call_cancel".equals(type) || "call_end".equals(type)) {
            // call_cancel и call_end закрывают входящий звонок.
            cancelCallNotification(data);
        } else {
            showMessageNotification(data);
        }
    }

    /** Отменяет call-notification, глушит рингтон и вибрацию. */
    private void cancelCallNotification(Map<String, String> data) {
        Log.d("CALLTRACE", "CANCEL call_id=" + data.get("call_id"));
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling by the fixed id removes whatever call notification is showing, whichever
        // call_id the payload names; call_id is only logged.
        if (nm != null) nm.cancel(CALL_NOTIF_ID);
        CallRingtone.stop();
        // Any exception while stopping vibration is swallowed, and the notification and ringtone
        // have already been cleared by then.
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (Exception ignored) {}
    }

    // ===== Calls =====
    private void showCallNotification(Map<String, String> data) {
        // Every field becomes a non-null string, so the code below can test isEmpty without null
        // checks.
        String callId     = safe(data.get("call_id"));
        String chatId     = safe(data.get("chat_id"));
        String callerName = safe(data.get("caller_name"));
        // A username that fails USERNAME_OK becomes empty, and the "· @name" suffix is then left
        // off the body.
        String callerUser = sanitizeUsername(safe(data.get("caller_username")));
        String callerAvatar = safe(data.get("caller_avatar"));
        String kind       = safe(data.get("kind"));
        // Any kind other than exactly "video", empty included, gets the voice-call title, but the
        // raw kind is still passed on to the activity.
        boolean isVideo   = "video".equals(kind);

        // This fallback name is used in the body text and for the placeholder's initial.
        if (callerName.isEmpty()) callerName = "Пользователь";

        // Приложение на переднем плане: открываем Activity напрямую, без уведомления.
        if (MainActivity.isForeground) {
            Log.d("CALLTRACE", "FG → startActivity call_id=" + callId);
            Intent actIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity instance instead of stacking a second one.
            actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                             | Intent.FLAG_ACTIVITY_SINGLE_TOP
                             | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actIntent.putExtra("call_id", callId);
            actIntent.putExtra("chat_id", chatId);
            actIntent.putExtra("caller_name", callerName);
            actIntent.putExtra("caller_avatar", callerAvatar);
            actIntent.putExtra("kind", kind);
            // If the start fails, it is only logged and the method still returns, so no
            // notification is posted for this call.
            try { startActivity(actIntent); }
            catch (Exception e) { Log.w(TAG, "fg startActivity failed: " + e.getMessage()); }
            return;
        }

        // On API 26 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured first.
        ensureCallChannel();

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_SINGLE_TOP
                          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("call_id", callId);
        openIntent.putExtra("chat_id", chatId);
        openIntent.putExtra("caller_name", callerName);
        openIntent.putExtra("caller_avatar", callerAvatar);
        openIntent.putExtra("kind", kind);
        // Request codes 100, 101 and 102 keep the three PendingIntents distinct, since extras
        // alone do not tell them apart. With FLAG_UPDATE_CURRENT, each new call reuses the same
        // slot and overwrites its extras with the new ids.
        PendingIntent openPI = PendingIntent.getActivity(
                this, 100, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent acceptIntent = new Intent(this, MainActivity.class);
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // call_action=accept is what tells an accept tap apart from a tap on the notification
        // body. caller_name and caller_avatar are not sent with it.
        acceptIntent.putExtra("call_action", "accept");
        acceptIntent.putExtra("call_id", callId);
        acceptIntent.putExtra("chat_id", chatId);
        acceptIntent.putExtra("kind", kind);
        PendingIntent acceptPI = PendingIntent.getActivity(
                this, 101, acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Decline is sent as a broadcast with an explicit action to CallActionReceiver, not to the
        // activity, and carries only the call and chat ids.
        Intent declineIntent = new Intent(this, CallActionReceiver.class);
        declineIntent.setAction("ru.jalvotra.app.CALL_DECLINE");
        declineIntent.putExtra("call_id", callId);
        declineIntent.putExtra("chat_id", chatId);
        PendingIntent declinePI = PendingIntent.getBroadcast(
                this, 102, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = isVideo ? "Видеозвонок" : "Входящий звонок";
        String body  = callerName + " звонит вам";
        // Example: caller_name "Ann" with caller_username "ann_1" gives the body "Ann звонит вам ·
        // @ann_1"; an invalid username gives just "Ann звонит вам".
        if (!callerUser.isEmpty()) body += " · @" + callerUser;

        // The drawn initial is posted first, so the notification never waits on the network; a
        // downloaded avatar may replace it later.
        Bitmap avatar = makeInitialsPlaceholder(callerName);

        // Full-screen intent нужен, только если экран выключен или заблокирован.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean screenOn  = pm != null && pm.isInteractive();
        boolean keyguard  = km != null && km.isKeyguardLocked();
        // Example: screen on and unlocked gives fullScreen=false, so only the regular notification
        // is posted. Screen off, or on at the lock screen, gives true.
        boolean fullScreen = !screenOn || keyguard;
        Log.d("CALLTRACE", "NOTIF call_id=" + callId
            + " screenOn=" + screenOn + " locked=" + keyguard + " fullScreen=" + fullScreen);

        // Ongoing, with auto-cancel off, means tapping the body or an action does not remove the
        // notification; it goes away when CALL_NOTIF_ID is cancelled. PRIORITY_MAX only counts
        // below API 26, because from then on the channel's importance decides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CH_CALLS)
                .setSmallIcon(R.drawable.ic_stat_platform)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(openPI)
                .addAction(R.drawable.ic_call_decline, "Отклонить", declinePI)
                .addAction(R.drawable.ic_call_accept, "Принять", acceptPI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (fullScreen) {
            // The same openPI serves as the full-screen intent, so a full-screen launch opens the
            // activity without call_action, just like a body tap.
            builder.setFullScreenIntent(openPI, true);
        }
        if (avatar != null) builder.setLargeIcon(avatar);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the fixed id replaces any call notification already showing.
        if (nm != null) nm.notify(CALL_NOTIF_ID, builder.build());

        // With no avatar URL, the placeholder stays for the whole life of the notification.
        if (!callerAvatar.isEmpty()) {
            // body is reassigned above, so it is not effectively final; this copy is what the
            // lambda can capture. The other captured locals are assigned only once.
            final String bodyCopy = body;
            EXECUTOR.execute(() -> {
                Bitmap real = loadBitmap(callerAvatar);
                if (real == null) return;
                // The builder is built again in full, with the same text, actions and intents plus
                // the downloaded icon. fullScreen is the value computed when the notification was
                // first posted, not re-read.
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_CALLS)
                        .setSmallIcon(R.drawable.ic_stat_platform)
                        .setContentTitle(title)
                        .setContentText(bodyCopy)
                        .setTicker(title)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setContentIntent(openPI)
                        .addAction(R.drawable.ic_call_decline, "Отклонить", declinePI)
                        .addAction(R.drawable.ic_call_accept, "Принять", acceptPI)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setLargeIcon(real);
                if (fullScreen) b.setFullScreenIntent(openPI, true);
                NotificationManager nm2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A call cancelled, declined or accepted while the avatar loaded stays gone.
                if (nm2 != null && isShown(nm2, CALL_NOTIF_ID)) nm2.notify(CALL_NOTIF_ID, b.build());
            });
        }
    }

    private void ensureCallChannel() {
        // Channels exist only from API 26. On older versions this returns at once, and the
        // builder's own settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Логируем, выдано ли разрешение на full-screen intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // canUseFullScreenIntent exists only from API 34. Its result is only logged; the
                // full-screen intent is still set either way.
                boolean canFs = nm.canUseFullScreenIntent();
                if (canFs) {
                    Log.d(TAG, "full-screen intent permission granted");
                } else {
                    Log.w(TAG, "full-screen intent NOT granted — user must allow in settings");
                }
            } catch (Throwable ignored) {}
        }
        // Канал уже создан — не пересоздаём.
        if (nm.getNotificationChannel(CH_CALLS) != null) return;

        NotificationChannel c = new NotificationChannel(
                CH_CALLS, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Полноэкранные уведомления о входящих звонках");
        c.enableVibration(true);
        // Off/on durations in milliseconds: start at once, then four one-second buzzes separated
        // by half-second pauses.
        c.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000, 500, 1000});
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        c.setBypassDnd(true);

        // getIdentifier looks up the bundled "call_ringtone" raw resource by name at run time and
        // returns 0 if it is absent. In that case the device's default ringtone is used.
        int rawId = getResources().getIdentifier("call_ringtone", "raw", getPackageName());
        Uri sound;
        if (rawId != 0) {
            sound = Uri.parse("android.resource://" + getPackageName() + "/" + rawId);
        } else {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        // Ringtone usage tells the system to treat the channel sound as a ringtone rather than as
        // an ordinary notification sound.
        AudioAttributes attr = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        c.setSound(sound, attr);

        // Reached only when the channel is missing, so the sound and vibration chosen above last
        // as long as the channel does.
        nm.createNotificationChannel(c);
    }

    // ===== Messages / channels / groups =====
    private void showMessageNotification(Map<String, String> data) {
        // Both camelCase and snake_case keys are accepted, and the camelCase one wins when it is
        // non-empty. A null or empty chat_type defaults to "private".
        String chatId     = firstNonEmpty(data.get("chatId"), data.get("chat_id"));
        String messageId  = firstNonEmpty(data.get("messageId"), data.get("message_id"));
        String chatType   = firstNonEmpty(data.get("chat_type"), "private");
        String chatName   = safe(data.get("chat_name"));
        String chatAvatar = safe(data.get("chat_avatar"));
        String senderName = safe(data.get("sender_name"));
        String senderAvatar = safe(data.get("sender_avatar"));
        String title      = safe(data.get("title"));
        String body       = safe(data.get("body"));

        String displayTitle;
        String avatarUrl;
        String channelId;

        // Any chat type other than "channel" or "group" takes the private branch. Channels and
        // groups prefer the chat avatar; private chats prefer the sender's.
        if ("channel".equals(chatType)) {
            displayTitle = !chatName.isEmpty() ? chatName
                         : !title.isEmpty()    ? title
                         : "Канал";
            avatarUrl = !chatAvatar.isEmpty() ? chatAvatar : senderAvatar;
            channelId = CH_CHANNELS;
        } else if ("group".equals(chatType)) {
            String who = senderName.isEmpty() ? title : senderName;
            // Example: sender_name "Ann" and chat_name "Team" give "Ann · Team". With no
            // sender_name the payload title stands in, and an empty chat_name adds no separator.
            displayTitle = who + (chatName.isEmpty() ? "" : " · " + chatName);
            avatarUrl = !chatAvatar.isEmpty() ? chatAvatar : senderAvatar;
            channelId = CH_GROUPS;
        } else {
            displayTitle = !senderName.isEmpty() ? senderName
                         : !title.isEmpty()      ? title
                         : "Сообщение";
            avatarUrl = !senderAvatar.isEmpty() ? senderAvatar : chatAvatar;
            channelId = CH_MSG;
        }

        // Each chat type posts to its own channel, so each can be set separately in system
        // settings.
        ensureMessageChannel(channelId, chatType);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_SINGLE_TOP
                          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("chat_id", chatId);
        openIntent.putExtra("message_id", messageId);

        // With a chat id, its hashCode is the id, so each new message of that chat replaces the
        // previous notification; the hash may be negative. Without one, milliseconds modulo 100000
        // gives an id from 0 to 99999 (123456789 → 56789), so messages without a chat id usually
        // stack.
        int notifId = chatId.isEmpty()
                ? (int) (System.currentTimeMillis() % 100_000)
                : chatId.hashCode();

        // The request code equals notifId, so each chat gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT updates its message_id extra to the newest message.
        PendingIntent pi = PendingIntent.getActivity(
                this, notifId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The initial comes from the display title, so a group notification shows the sender's
        // initial, or the payload title's when no sender name is given.
        Bitmap placeholder = makeInitialsPlaceholder(displayTitle);
        // Unlike the call notification, this one is not ongoing and is removed when tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_platform)
                .setContentTitle(displayTitle)
                .setContentText(body)
                .setTicker(displayTitle)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (placeholder != null) b.setLargeIcon(placeholder);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifId, b.build());

        if (!avatarUrl.isEmpty()) {
            EXECUTOR.execute(() -> {
                Bitmap bm = loadBitmap(avatarUrl);
                if (bm == null) return;
                NotificationCompat.Builder b2 = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_platform)
                        .setContentTitle(displayTitle)
                        .setContentText(body)
                        .setTicker(displayTitle)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOnlyAlertOnce(true)
                        .setLargeIcon(bm);
                NotificationManager nm2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The icon update neither alerts again nor brings back a dismissed notification.
                if (nm2 != null && isShown(nm2, notifId)) nm2.notify(notifId, b2.build());
            });
        }
    }

    /**
     * The name is applied only when the channel is first created; an existing id keeps its name.
     * channelId and chatType come from the same branch in the caller, so each id is created with
     * its matching name.
     */
    private void ensureMessageChannel(String channelId, String chatType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(channelId) != null) return;

        String name;
        if ("channel".equals(chatType)) name = "Посты каналов";
        else if ("group".equals(chatType)) name = "Сообщения в группах";
        else name = "Сообщения";

        NotificationChannel c = new NotificationChannel(
                channelId, name, NotificationManager.IMPORTANCE_HIGH);
        c.enableVibration(true);
        // A short double buzz: 120 ms on, 60 ms off, 120 ms on.
        c.setVibrationPattern(new long[]{0, 120, 60, 120});
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attr = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        c.setSound(sound, attr);
        nm.createNotificationChannel(c);
    }

    /**
     * Static, so other code can call it without a service instance. It stops the ringtone the same
     * way cancelCallNotification does, but leaves the notification and vibration as they are.
     */
    public static void stopRingtoneStatic() {
        CallRingtone.stop();
    }

    // ===== Helpers =====

    private Bitmap makeInitialsPlaceholder(String name) {
        // Draws a 256-pixel circle in a fixed colour, with the name's first character upper-cased
        // in white bold at its centre. A null or blank name gives "?". Any exception returns null,
        // and callers then skip setLargeIcon.
        try {
            int size = 256;
            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(Color.parseColor("#5288c1"));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);

            String initial = "?";
            if (name != null && !name.trim().isEmpty()) {
                // The first code point, so a character outside the BMP stays whole.
                String trimmed = name.trim();
                // Example: "  anna " trims to "anna" and gives "A".
                initial = trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase();
            }
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setTextSize(140);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);

            Rect bounds = new Rect();
            text.getTextBounds(initial, 0, initial.length(), bounds);
            // Text is drawn from its baseline, so adding half the glyph bounds' height to the
            // centre y roughly centres the letter. For bounds 100 pixels high, the baseline lands
            // at 128 + 50 = 178.
            canvas.drawText(initial, size / 2f, size / 2f + bounds.height() / 2f, text);
            return bm;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Trimming comes before the match, so " user_1 " is accepted as "user_1". Null or empty input
     * returns "" at once.
     */
    private String sanitizeUsername(String s) {
        if (s == null || s.isEmpty()) return "";
        String v = s.trim();
        if (!USERNAME_OK.matcher(v).matches()) return "";
        return v;
    }

    /** True while this app's notification with the given id is still posted. */
    private boolean isShown(NotificationManager nm, int id) {
        // Ids are compared without tags; every notify in this class posts without a tag.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id) return true;
        }
        return false;
    }

    private Bitmap loadBitmap(String url) {
        if (url == null || url.isEmpty()) return null;
        // A path starting with "/" is resolved against the app's fixed server host. Any other
        // string goes to URL as it is, and a malformed one ends in the catch and returns null.
        if (url.startsWith("/")) url = "https://app-host.example" + url;
        Log.d(TAG, "loadBitmap url=" + url);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection follows redirects only within the same protocol. A redirect from
            // https to http therefore leaves a 3xx code, and the method returns null.
            c.setInstanceFollowRedirects(true);
            c.setDoInput(true);
            // Six-second connect and read timeouts limit how long one download can hold the single
            // worker thread, since later downloads queue behind it.
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14) PlatformApp/1.0");
            c.setRequestProperty("Accept", "image/*,*/*;q=0.8");
            c.connect();
            int code = c.getResponseCode();
            Log.d(TAG, "loadBitmap HTTP=" + code + " url=" + url);
            // Any code other than 200 gives null, and the placeholder stays.
            if (code != HttpURLConnection.HTTP_OK) return null;
            try (InputStream is = c.getInputStream()) {
                // decodeStream returns null for data that is not a decodable image, which callers
                // treat like a failed download.
                Bitmap bm = BitmapFactory.decodeStream(is);
                Log.d(TAG, "loadBitmap decoded=" + (bm != null ? bm.getWidth() + "x" + bm.getHeight() : "null"));
                return bm;
            }
        } catch (Exception e) {
            Log.w(TAG, "avatar load failed: " + e.getMessage() + " url=" + url);
            return null;
        } finally {
            // Releases the socket, and with it an unread error stream.
            if (c != null) c.disconnect();
        }
    }

    private String safe(String s) { return s == null ? "" : s; }

    /**
     * Returns a if it is non-empty, otherwise b, even when b is empty, or "" when b is null. For
     * example, ("", null) gives "".
     */
    private String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        return b != null ? b : "";
    }
}
