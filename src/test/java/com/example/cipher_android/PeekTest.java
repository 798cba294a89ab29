/*
 * Sends peek messages through a Host and checks their two outputs. Speech needs earphones.
 * Notifications appear once the activity goes home or the screen locks, timed with simulated time
 * against notificationDelay.
 */
package com.example.cipher_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeekTest {
    private final Host host = new Host(Manifest.permission.POST_NOTIFICATIONS);

    /**
     * Builds one peek message in which only the two flags and the title vary. The repeat count is
     * 2, the delay 3 seconds, the star sign Leo and the PIN 1234. Booleans go in unquoted, and an
     * empty title becomes ''. take() first drops earlier lines, so callers see only what this peek
     * and their later steps log.
     */
    private void peek(boolean audioPeek, boolean notificationPeek, String title) throws JSONException {
        host.take();
        host.page("{'messageType':'peek','audioPeek':" + audioPeek + ",'audioPeekRepeatCount':'2','notificationPeek':" + notificationPeek
                + ",'notificationDelay':'3','notificationTitle':'" + title + "','notificationSubtitle':'Sub','notificationBody':'Body',"
                + "'starSign':'Leo','pin':'1234','pi':'3'}");
    }

    @Test
    public void audioPeekIsSpokenRepeatCountTimesOnEarphones() throws JSONException {
        host.earphones();
        peek(true, false, "");
        // Speech repeats audioPeekRepeatCount times, here 2, and the PIN 1234 is spoken split into
        // pairs as 12,34.
        assertEquals(List.of("spoken: Zodiac:Leo, PIN: 12,34", "spoken: Zodiac:Leo, PIN: 12,34"), host.take());
    }

    @Test
    public void nothingIsSpokenWithoutEarphonesOrAudioPeek() throws JSONException {
        // Audio peek needs both the flag and earphones. It is tried first with the flag but no
        // earphones, then with earphones but the flag off.
        peek(true, false, "");
        assertEquals(List.of(), host.take());
        host.earphones();
        peek(false, false, "");
        assertEquals(List.of(), host.take());
    }

    @Test
    public void homePostsNotificationPeekAfterItsDelay() throws JSONException {
        peek(false, true, "Title");
        host.take();
        // Going home starts a background service, which at once posts a notification on
        // channel-04; the peek itself waits for the delay.
        host.leave(false);
        assertEquals(List.of("service started: .webviews.services.SendNotificationOnBackgroundService SEND_NOTIFICATION",
                "notification: channel-04 | Title | Sub\nBody"), host.take());
        assertEquals(NotificationManager.IMPORTANCE_LOW, ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("channel-04").getImportance());
        // One millisecond short of the 3-second delay nothing new is posted; the next millisecond
        // brings the peek on channel-03.
        host.pass(Duration.ofMillis(2999));
        assertEquals(List.of(), host.take());
        host.pass(Duration.ofMillis(1));
        assertEquals(List.of("notification: channel-03 | Title | Sub\nBody"), host.take());
        // Two notifications were logged, yet only one is active at the end, so the first no longer
        // stands once the peek is posted.
        assertEquals(1, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void screenOffPostsNotificationPeekAfterItsDelay() throws JSONException {
        peek(false, true, "Title");
        host.take();
        // Locking takes the same path as going home: the same service start, then both
        // notifications once 3 seconds pass.
        host.leave(true);
        host.pass(Duration.ofSeconds(3));
        assertEquals(List.of("service started: .webviews.services.SendNotificationOnBackgroundService SEND_NOTIFICATION",
                "notification: channel-04 | Title | Sub\nBody", "notification: channel-03 | Title | Sub\nBody"), host.take());
    }

    @Test
    public void noNotificationPeekWithoutTheFlagOrATitle() throws JSONException {
        // Neither leave logs anything: first a peek with the flag off, then one with the flag on
        // but an empty title.
        peek(false, false, "Title");
        host.leave(false);
        assertEquals(List.of(), host.take());
        peek(false, true, "");
        host.leave(true);
        host.pass(Duration.ofSeconds(3));
        assertEquals(List.of(), host.take());
    }
}
