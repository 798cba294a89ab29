/*
 * Drives MainActivity through a Host under Robolectric and checks the log lines Host.take()
 * returns after each step. The steps are page JSON messages, simulated time, video events and
 * permission answers. take() drains the log: the first test gets the start-up lines from it, and
 * the others call it first so their assertions see only what their own step adds.
 */
package com.example.cipher_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Log prefix for the single request of all six Bluetooth and location permissions. Tests
     * append " -> granted" or " -> denied", so this order must match the order in which the app
     * asks for them.
     */
    static final String BLUETOOTH_PERMISSIONS = "permission request: android.permission.BLUETOOTH, android.permission.ACCESS_FINE_LOCATION, "
            + "android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT, android.permission.BLUETOOTH_ADMIN, "
            + "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host and no log
     * or permission state carries over between tests.
     */
    private final Host host = new Host();

    @Test
    public void startShowsHomePageFullScreenWithBridge() {
        // Granting notifications starts no scan for the devices in range.
        host.device("PeekSmith");
        // Two seconds of simulated time give any delayed start-up work the chance to reach the log
        // before it is checked.
        host.pass(Duration.ofSeconds(2));
        assertEquals(List.of("permission request: " + Manifest.permission.POST_NOTIFICATIONS + " -> granted",
                "url: https://app.cipherapp.example/cipher/2.0"), host.take());
        // The page reaches native code through a JavaScript interface registered under the name
        // Android.
        assertTrue(shadowOf(host.webView).getJavascriptInterface("Android") != null);
        assertFalse(host.activity.getSupportActionBar().isShowing());
        // The flags word ANDed with FLAG_KEEP_SCREEN_ON is nonzero only when that one bit is set,
        // whatever other flags the window has.
        assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void vibrateVibratesHalfASecond() throws JSONException {
        host.page("{'messageType':'vibrate'}");
        // contains rather than equals, because this test does not drain the start-up lines first.
        assertTrue(host.out.contains("vibration: 500 ms"));
    }

    @Test
    public void reloadWebViewReloadsThePage() throws JSONException {
        host.take();
        host.page("{'messageType':'reloadWebView'}");
        // The reload is done by loading a javascript: URL, so it shows in the log as a url line.
        assertEquals(List.of("url: javascript:window.location.reload( true )"), host.take());
    }

    @Test
    public void videoIsShownFullScreenWithPosterThenHidden() {
        host.take();
        host.video(true);
        // Ending the video tells the page before the window leaves full screen, so the order of
        // the last two expected lines matters.
        host.video(false);
        assertEquals(List.of("video: full screen true, system UI flags 3846, poster 64x36",
                "video: the page is told the full-screen view is hidden",
                "video: full screen false, system UI flags 0"), host.take());
    }

    @Test
    public void refusedPermissionsGiveRetryDialogThatAsksAgain() throws JSONException {
        host.take();
        // deny makes the next permission request come back denied; since the retry below is
        // granted, it covers only that one request.
        host.deny = true;
        host.page("{'messageType':'scanAndConnectPeekSmith'}");
        assertEquals(List.of(BLUETOOTH_PERMISSIONS + " -> denied",
                "dialog: Permission is required for scanning Bluetooth peripherals | Please grant permissions"), host.take());

        // The positive button asks for the same six permissions again; settle() runs before the
        // log is read so that this request is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(List.of(BLUETOOTH_PERMISSIONS + " -> granted"), host.take());
    }

    @Test
    public void messagesWithoutTypeOrDataAndMalformedJsonChangeNothing() throws JSONException {
        // A device is connected first, so a sendMessageToPeekSmith without data has a target and
        // would show in the log if it were not ignored.
        DevicesTest.connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        host.page("{'data':'HI'}");
        host.page("{'messageType':'sendMessageToPeekSmith'}");
        // Truncated JSON makes page() throw JSONException, and that failure must leave the log
        // empty, like the two messages with a missing field.
        assertThrows(JSONException.class, () -> host.page("{'messageType':"));
        assertEquals(List.of(), host.take());
    }
}
