/*
 * Robolectric tests of the Bluetooth features of the real MainActivity, driven through Host. The
 * page sends JSON messages, devices come into or leave range, and simulated time passes. Each test
 * asserts the exact ordered list of outward actions that host.take() returns, so each earlier
 * take() call discards output the test does not check, such as startup lines. The PeekSmith tests
 * cover scanning, the framed greeting and messages, vibration, message size, out-of-range
 * reporting and receiver cleanup. The Pitata Watch tests cover connecting, the ten-byte time
 * write, its failure paths and reading the watch's clock.
 */
package com.example.cipher_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.location.LocationManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Only notification permission is held at start, so the first connect request asks for the
     * Bluetooth permissions, which Host grants.
     */
    private final Host host = new Host(Manifest.permission.POST_NOTIFICATIONS);

    /** The device comes in range, the page asks to connect, and the scan (1 s later) finds it. */
    static void connect(Host host, String name, String messageType) throws JSONException {
        // The device must be in range before the scan starts, since Host only completes
        // connections for names in range.
        host.device(name);
        host.page("{'messageType':'" + messageType + "'}");
        // Two seconds covers the one-second delay before scanning, plus the connection and
        // greeting that follow it.
        host.pass(Duration.ofSeconds(2));
    }

    @Test
    public void scanAndConnectPeekSmithFindsConnectsAndGreets() throws JSONException {
        host.take();
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        // Once a PeekSmith is connected, it is greeted with the framed text "#CIPHER\n", and the
        // greeting's success also reaches the page.
        assertEquals(List.of(MainActivityTest.BLUETOOTH_PERMISSIONS + " -> granted", "js: peekSmithDeviceFound()",
                "PeekSmith receives: #CIPHER\n", "js: peekSmithDeviceConnected()", "js: peekSmithSendMessageSuccess()"), host.take());
    }

    @Test
    public void onlyTheExactAdvertisedNameIsFound() throws JSONException {
        host.take();
        // A name that only starts with "PeekSmith" is never found, so nothing happens beyond the
        // permission answer.
        connect(host, "PeekSmith 2", "scanAndConnectPeekSmith");
        assertEquals(List.of(MainActivityTest.BLUETOOTH_PERMISSIONS + " -> granted"), host.take());
    }

    @Test
    public void sendMessageToPeekSmithWritesFramedText() throws JSONException {
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        host.page("{'messageType':'sendMessageToPeekSmith','data':'HI'}");
        assertEquals(List.of("PeekSmith receives: #HI\n", "js: peekSmithSendMessageSuccess()"), host.take());
    }

    @Test
    public void messageLongerThanOnePacketOfTheRaisedMtuFails() throws JSONException {
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        // Together with the framing, this fills the packet exactly. The 181-character message
        // below is one byte too many, so the device receives the error text and the page gets a
        // failure.
        String longest = "x".repeat(180); // with "#" and "\n", MTU 185 - 3 bytes
        host.page("{'messageType':'sendMessageToPeekSmith','data':'" + longest + "'}");
        assertEquals(List.of("PeekSmith receives: #" + longest + "\n", "js: peekSmithSendMessageSuccess()"), host.take());

        host.page("{'messageType':'sendMessageToPeekSmith','data':'" + longest + "x'}");
        assertEquals(List.of("PeekSmith receives: #err:long msg\n", "js: peekSmithSendMessageFailure()"), host.take());
    }

    @Test
    public void vibratePeekSmithWritesVibrationPattern() throws JSONException {
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        host.page("{'messageType':'vibratePeekSmith'}");
        // The vibration command is framed with "~" instead of "#".
        assertEquals(List.of("PeekSmith receives: ~...---...\n", "js: peekSmithSendMessageSuccess()"), host.take());
    }

    @Test
    public void peekSmithOutOfRangeIsReportedAfterFiveSecondsAndReconnectsWhenBack() throws JSONException {
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        host.drop("PeekSmith");
        // One millisecond short of five seconds, nothing is reported yet; the last millisecond
        // triggers the disconnect call to the page.
        host.pass(Duration.ofMillis(4999));
        assertEquals(List.of(), host.take());
        host.pass(Duration.ofMillis(1));
        assertEquals(List.of("js: peekSmithDeviceDisconnected()"), host.take());

        // Coming back into range reconnects without any new page message, and the greeting is sent
        // again.
        host.device("PeekSmith");
        assertEquals(List.of("PeekSmith receives: #CIPHER\n", "js: peekSmithDeviceConnected()", "js: peekSmithSendMessageSuccess()"), host.take());
    }

    @Test
    public void peekSendsPeekSmithData() throws JSONException {
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        host.page("{'messageType':'peek','peekSmithData':'Leo 1234'}");
        assertEquals(List.of("PeekSmith receives: #Leo 1234\n", "js: peekSmithSendMessageSuccess()"), host.take());
    }

    @Test
    public void peekSmithWithoutTextCharacteristicFailsTheGreeting() throws JSONException {
        // Without the text characteristic, the connection still succeeds but the greeting write
        // fails.
        host.offerText = false;
        host.take();
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        assertEquals(List.of(MainActivityTest.BLUETOOTH_PERMISSIONS + " -> granted", "js: peekSmithDeviceFound()",
                "js: peekSmithDeviceConnected()", "js: peekSmithSendMessageFailure()"), host.take());
    }

    @Test
    public void bluetoothOffPromptsToEnableItOnceConnectIsGranted() throws JSONException {
        // Bluetooth is off and BLUETOOTH_CONNECT is already granted. Each connect request, for
        // either device, opens the system prompt to enable Bluetooth, and no permission request is
        // recorded.
        shadowOf(host.adapter).setEnabled(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.take();
        host.page("{'messageType':'scanAndConnectPeekSmith'}");
        host.page("{'messageType':'scanAndConnectPitataWatch'}");
        assertEquals(List.of("activity started: " + BluetoothAdapter.ACTION_REQUEST_ENABLE,
                "activity started: " + BluetoothAdapter.ACTION_REQUEST_ENABLE), host.take());
    }

    @Test
    public void disconnectPeekSmithDisconnectsItAndStopsListeningToLocationMode() throws JSONException {
        connect(host, "PeekSmith", "scanAndConnectPeekSmith");
        host.take();
        host.page("{'messageType':'disconnectPeekSmith'}");
        // Disconnecting stops listening for location mode changes at once and closes the device's
        // GATT.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(LocationManager.MODE_CHANGED_ACTION)).isEmpty());
        assertTrue(shadowOf(shadowOf(host.devices.get("PeekSmith")).getBluetoothGatts().get(0)).isClosed());
        // The page hears of the disconnect only after five seconds.
        host.pass(Duration.ofSeconds(5));
        assertEquals("js: peekSmithDeviceDisconnected()", host.take().get(0));
    }

    @Test
    public void disconnectingBothDevicesThenClosingReleasesEveryReceiver() throws JSONException {
        // Both disconnect messages are sent without ever connecting; destroying the activity must
        // still leave no receiver for either device's broadcast action.
        host.page("{'messageType':'disconnectPeekSmith'}");
        host.page("{'messageType':'disconnectPitataWatch'}");
        host.controller.destroy();
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent("PEEKSMITH_INTENT")).isEmpty());
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent("PITATA_WATCH_INTENT")).isEmpty());
    }

    @Test
    public void scanAndConnectPitataWatchFindsAndConnects() throws JSONException {
        host.take();
        connect(host, "Pitata Watch", "scanAndConnectPitataWatch");
        assertEquals(List.of(MainActivityTest.BLUETOOTH_PERMISSIONS + " -> granted", "js: pitataWatchFound()", "js: pitataWatchConnected()"), host.take());
    }

    @Test
    public void sendTimeToPitataWatchWritesTodayAtThatTime() throws JSONException {
        connect(host, "Pitata Watch", "scanAndConnectPitataWatch");
        host.take();
        // The time is given with seconds, so all three time fields come from it.
        host.page("{'messageType':'sendTimeToPitataWatch','data':'21:45:30'}");
        Calendar now = Calendar.getInstance();
        // The Monday-first weekday is computed here in a second, independent way to cross-check
        // the service's formula.
        int mondayFirst = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        // 15, 2d and 1e are 21, 45 and 30 in hex; Host prints non-text writes as hex bytes.
        String bytes = String.format("%02x %02x %02x %02x 15 2d 1e %02x 00 01", now.get(Calendar.YEAR) & 0xff,
                now.get(Calendar.YEAR) >> 8, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), mondayFirst);
        assertEquals(List.of("Pitata Watch receives: " + bytes, "js: pitataWatchSendTimeSuccess()"), host.take());
    }

    @Test
    public void sendTimeFailsWithoutWatchOnBadTimeAndOnFailedWrite() throws JSONException {
        host.take();
        // No watch is connected yet, so sendTime finds no characteristic and fails at once.
        host.page("{'messageType':'sendTimeToPitataWatch','data':'21:45'}");
        assertEquals(List.of("js: pitataWatchSendTimeFailure()"), host.take());

        connect(host, "Pitata Watch", "scanAndConnectPitataWatch");
        host.take();
        // "25:99" is rejected by the strict time parser.
        host.page("{'messageType':'sendTimeToPitataWatch','data':'25:99'}");
        assertEquals(List.of("js: pitataWatchSendTimeFailure()"), host.take());

        BluetoothGatt gatt = shadowOf(host.devices.get("Pitata Watch")).getBluetoothGatts().get(0);
        // The GATT write now fails, and the page hears of it as the same failure.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        host.page("{'messageType':'sendTimeToPitataWatch','data':'21:45'}");
        assertEquals(List.of("js: pitataWatchSendTimeFailure()"), host.take());
    }

    @Test
    public void getCurrentTimeFromPitataWatchLogsItsTime() throws JSONException {
        connect(host, "Pitata Watch", "scanAndConnectPitataWatch");
        // No take() runs before this check, and the log line is looked up in host.out directly
        // because take() drops log lines.
        host.page("{'messageType':'getCurrentTimeFromPitataWatch'}");
        // 12:00:00 is the clock that Host gives every simulated device.
        assertTrue(host.out.contains("log: PitataWatchCode: Pitata Watch time: 12:00:00"));
    }

    @Test
    public void disconnectPitataWatchTellsThePage() throws JSONException {
        connect(host, "Pitata Watch", "scanAndConnectPitataWatch");
        host.take();
        host.page("{'messageType':'disconnectPitataWatch'}");
        assertEquals(List.of("js: pitataWatchDisconnected()"), host.take());
    }
}
