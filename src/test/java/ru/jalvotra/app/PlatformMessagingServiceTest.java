/*
 * Checks, under Robolectric, how push payloads become notifications, activity starts and ringing.
 * Most tests feed a data intent to a freshly set-up service and then read the shadow notification
 * manager, recorded activity starts and CallRingtone's static player. Calls share one fixed
 * notification slot, while each message uses the hash of its chat id string as its slot. The
 * avatar tests run a local HTTP server that holds every response until a latch opens. That lets a
 * test inspect the placeholder notification first, then poll until the downloaded avatar replaces
 * it.
 */
package ru.jalvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformMessagingServiceTest {

    /**
     * Its shadow records every posted notification by id, and the assertions read from that
     * record.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private HttpServer server;
    /**
     * The server handler blocks each request on this latch, so every avatar download stays pending
     * until the test counts it down. One count is enough, because later awaits return immediately.
     */
    private final CountDownLatch avatarReleased = new CountDownLatch(1);

    @Before
    public void setUp() {
        // These static fields outlive a single test, so the foreground flag and any player left
        // playing by an earlier test are reset first.
        MainActivity.isForeground = false;
        CallRingtone.stop();
        // Gives every data source an empty media info so the shadow player accepts the ringtone
        // URI and can reach the playing state that ringing() checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // Tests that serve no avatar leave server null; stop(0) closes the server without a grace
        // period.
        if (server != null) server.stop(0);
    }

    /** Delivers a data push the way the SDK receives one from the push server. */
    private void push(String... keysAndValues) {
        // The broadcast action used for incoming data messages; the extras added below form the
        // payload.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The assertions right after each push expect the notification to be posted already, apart
        // from avatar downloads.
        Robolectric.setupService(PlatformMessagingService.class).handleIntent(intent);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(nm);
    }

    private Notification callNotification() {
        return notifications().getNotification(PlatformMessagingService.CALL_NOTIF_ID);
    }

    /**
     * A released player is nulled by CallRingtone.stop, so null covers the stopped case.
     */
    private static boolean ringing() {
        return CallRingtone.player != null && CallRingtone.player.isPlaying();
    }

    /**
     * Reads back the Intent wrapped inside the notification's PendingIntent, which plain Android
     * does not expose.
     */
    private Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Appended pairs come after the base pairs, and a later putExtra wins. So a repeated key such
     * as caller_username overrides the base value.
     */
    private void callPush(String... more) {
        String[] base = {"type", "call", "call_id", "c1", "chat_id", "42",
                "caller_name", "Анна", "caller_username", "anna_k"};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        push(all);
    }

    @Test
    public void messagePushesGetTitleChannelSlotAndTapIntentByChatType() {
        // With no type or chat_type, the push is handled as a direct message in slot
        // "7".hashCode(), and a tap reopens MainActivity with the chat and message ids.
        push("chat_id", "7", "message_id", "m1", "sender_name", "Боб", "body", "привет");
        Notification n = notifications().getNotification("7".hashCode());
        assertEquals("platform_messages_v4", n.getChannelId());
        assertEquals("Боб", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("привет", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapIntent(n);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("chat_id"));
        assertEquals("m1", tap.getStringExtra("message_id"));

        // The slot comes from chatId "8", not chat_id "x", so chatId takes precedence. A group
        // title joins the sender and the chat name with a middle dot.
        push("type", "message", "chat_type", "group", "chatId", "8", "chat_id", "x",
                "sender_name", "Боб", "chat_name", "Друзья");
        n = notifications().getNotification("8".hashCode());
        assertEquals("platform_groups_v4", n.getChannelId());
        assertEquals("Боб · Друзья", n.extras.getString(Notification.EXTRA_TITLE));

        // For channel posts, the heading comes from title rather than from a sender name.
        push("chat_type", "channel", "chat_id", "9", "title", "Новости");
        n = notifications().getNotification("9".hashCode());
        assertEquals("platform_channels_v4", n.getChannelId());
        assertEquals("Новости", n.extras.getString(Notification.EXTRA_TITLE));

        // An unknown chat_type falls back to the messages channel, and a push with no sender or
        // title gets the default heading.
        push("chat_type", "secret", "chat_id", "10");
        n = notifications().getNotification("10".hashCode());
        assertEquals("platform_messages_v4", n.getChannelId());
        assertEquals("Сообщение", n.extras.getString(Notification.EXTRA_TITLE));
        // Four distinct slot hashes, so none of the four notifications replaced another.
        assertEquals(4, notifications().size());
    }

    @Test
    public void callPushInBackgroundPostsCallNotification() {
        // The video kind changes the heading. The overriding username contains a space and "!",
        // and the expected text leaves the @handle out, so such a name is dropped.
        callPush("kind", "video", "caller_username", "bad name!");
        Notification n = callNotification();
        assertEquals("platform_calls_v5", n.getChannelId());
        assertEquals("Видеозвонок", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Анна звонит вам", n.extras.getString(Notification.EXTRA_TEXT));
        // While the screen is on, no full-screen intent is expected.
        assertNull(n.fullScreenIntent);
        // The call channel's sound must be the bundled raw ringtone, the same resource
        // CallRingtone plays.
        assertTrue(nm.getNotificationChannel("platform_calls_v5").getSound().toString()
                .endsWith("/" + R.raw.call_ringtone));
        Intent tap = tapIntent(n);
        assertEquals("c1", tap.getStringExtra("call_id"));
        assertEquals("video", tap.getStringExtra("kind"));
        assertEquals(1, notifications().size());

        // Turning the screen off is what gives the second call a full-screen intent. It reuses
        // CALL_NOTIF_ID, so the count stays at one.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        callPush();
        n = callNotification();
        assertEquals("Входящий звонок", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Анна звонит вам · @anna_k", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        assertEquals(1, notifications().size());
    }

    @Test
    public void callPushWithAppInFrontStartsActivityThatRings() {
        // setup() drives the activity to resumed, so isForeground is true when the push arrives.
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class).setup();
        callPush();
        // With the app in front, no notification is posted; the call becomes an activity start
        // carrying the caller data.
        assertEquals(0, notifications().size());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("c1", started.getStringExtra("call_id"));
        assertEquals("Анна", started.getStringExtra("caller_name"));

        // Delivering the started intent runs onNewIntent, whose handleCallIntent starts
        // CallRingtone because call_action is absent.
        activity.newIntent(started);
        assertTrue(ringing());
    }

    @Test
    public void callCancelRemovesCallNotificationAndStopsRinging() {
        callPush();
        // The tap intent carries call_id and no accept action, so opening it rings.
        Robolectric.buildActivity(MainActivity.class, tapIntent(callNotification())).setup();
        assertTrue(ringing());

        // A call_cancel push with the matching id must both clear the call slot and stop the
        // player.
        push("type", "call_cancel", "call_id", "c1");
        assertNull(callNotification());
        assertFalse(ringing());
    }

    @Test
    public void declineActionReachesReceiverThatEndsTheCall() throws Exception {
        callPush();
        Robolectric.buildActivity(MainActivity.class, tapIntent(callNotification())).setup();
        // Decline is expected first and accept second; the action indexes in these tests rely on
        // that order.
        Notification.Action decline = callNotification().actions[0];
        assertEquals("Отклонить", decline.title.toString());

        decline.actionIntent.send();
        // send() only queues the broadcast; idling the main looper delivers it to the receiver
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(callNotification());
        assertFalse(ringing());
    }

    @Test
    public void acceptActionOpensActivityThatEndsTheRinging() throws Exception {
        callPush();
        Robolectric.buildActivity(MainActivity.class, tapIntent(callNotification())).setup();
        Notification.Action accept = callNotification().actions[1];
        assertEquals("Принять", accept.title.toString());

        // Sending an activity PendingIntent only records a start, so the test builds the activity
        // itself from the recorded intent.
        accept.actionIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("accept", started.getStringExtra("call_action"));
        assertEquals("c1", started.getStringExtra("call_id"));
        Robolectric.buildActivity(MainActivity.class, started).setup();
        assertNull(callNotification());
        assertFalse(ringing());
    }

    @Test
    public void anyClassCanStopTheRinging() {
        // Stopping while nothing plays must be a no-op.
        PlatformMessagingService.stopRingtoneStatic();
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("call_id", "c1")).setup();
        assertTrue(ringing());
        // A static call, outside any activity, ends the player that MainActivity started.
        PlatformMessagingService.stopRingtoneStatic();
        assertFalse(ringing());
    }

    @Test
    public void mainActivityShowsItsScreenAndTracksForeground() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        // The inflated activity_main layout is the single content child.
        assertEquals(1, content.getChildCount());
        assertTrue(MainActivity.isForeground);
        activity.pause();
        assertFalse(MainActivity.isForeground);
        activity.resume();
        assertTrue(MainActivity.isForeground);
        // A launch without call_id must not ring.
        assertFalse(ringing());
    }

    // ===== Avatars =====

    private String serveAvatar() throws Exception {
        // A solid red 64x64 PNG, so any pixel of the decoded icon reads Color.RED once the avatar
        // lands.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // Port 0 lets the OS pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /a.png exists; any other path gets a 404 with no body, which is what length -1
            // means.
            boolean found = exchange.getRequestURI().getPath().equals("/a.png");
            // Every request, found or not, blocks here until the test releases the latch.
            try { avatarReleased.await(); } catch (InterruptedException ignored) {}
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private int cornerPixel(Notification n) {
        // A transparent pixel at (1, 1) marks the placeholder icon; red marks the downloaded
        // avatar.
        return ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap().getPixel(1, 1);
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds. It then checks once more, so a timeout fails
        // with a message.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.get() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue("timed out", condition.get());
    }

    @Test
    public void avatarReplacesPlaceholderAndFailedDownloadKeepsIt() throws Exception {
        String host = serveAvatar();
        // The server answers chat 5's avatar with a 404, so its placeholder must stay.
        push("chat_id", "5", "sender_name", "Боб", "sender_avatar", host + "/missing.png");
        push("chat_id", "6", "sender_name", "Вера", "sender_avatar", host + "/a.png");
        // All three downloads are still blocked, so the call notification read next shows the
        // placeholder.
        callPush("caller_avatar", host + "/a.png");
        Notification placeholder = callNotification();
        assertEquals(Color.TRANSPARENT, cornerPixel(placeholder));
        avatarReleased.countDown();

        // Once the call shows the avatar, the rebuilt notification must keep the text, tap intent,
        // ticker and both actions of the placeholder.
        await(() -> cornerPixel(callNotification()) == Color.RED);
        Notification n = callNotification();
        assertEquals("Анна звонит вам · @anna_k", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(placeholder.contentIntent, n.contentIntent);
        assertEquals("Входящий звонок", n.tickerText.toString());
        assertEquals(2, n.actions.length);
        Notification message = notifications().getNotification("6".hashCode());
        assertEquals(Color.RED, cornerPixel(message));
        assertEquals("Вера", message.tickerText.toString());
        // The avatar update carries FLAG_ONLY_ALERT_ONCE, so replacing the icon does not alert
        // again.
        assertTrue((message.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals(Color.TRANSPARENT, cornerPixel(notifications().getNotification("5".hashCode())));
    }

    @Test
    public void avatarArrivingAfterItsNotificationWentDoesNotBringItBack() throws Exception {
        String host = serveAvatar();
        callPush("caller_avatar", host + "/a.png");
        push("chat_id", "6", "sender_name", "Вера", "sender_avatar", host + "/a.png");
        // The call and chat 6 are removed while their downloads are still blocked; chat 7 stays as
        // the control.
        push("type", "call_cancel", "call_id", "c1");
        nm.cancel("6".hashCode());
        push("chat_id", "7", "sender_name", "Боб", "sender_avatar", host + "/a.png");
        avatarReleased.countDown();

        // Once chat 7 shows its avatar, the removed call and chat 6 must still be absent.
        await(() -> cornerPixel(notifications().getNotification("7".hashCode())) == Color.RED);
        assertNull(callNotification());
        assertNull(notifications().getNotification("6".hashCode()));
    }
}
