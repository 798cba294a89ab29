/*
 * Simulates everything outside MainActivity under Robolectric and records what the app does. The
 * constructor resets the app's static Bluetooth singletons, prepares the adapter, permissions and
 * location, starts the activity and settles. Each test action changes the simulated world and then
 * calls settle, which runs main-looper tasks one at a time and calls observe after each one.
 * observe turns each new started activity or service, evaluated script, loaded URL, notification,
 * spoken text, vibration, Bluetooth write, alert dialog and app log line into one line in out. It
 * also answers permission requests, so each request is granted or denied before the next task
 * runs.
 */
package com.example.cipher_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.cipher_android.webviews.javascriptinterface.HomeWebViewJavascriptInterface;
import com.example.cipher_android.webviews.services.BluetoothService;
import com.example.cipher_android.webviews.services.PitataWatchBluetoothService;
import com.example.cipher_android.webviews.services.SendNotificationOnBackgroundService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part around the real MainActivity under Robolectric: the web page, the user,
 * time, the Bluetooth LE devices and the earphones. Everything the app does outward is added to
 * {@link #out}, one line each, in order.
 */
class Host {
    /** The tags of the app's own log lines. */
    static final Set<String> APP_LOG_TAGS = new java.util.HashSet<>(Arrays.asList("MainActivity", "PeeksmithCode", "PeekSmith",
            "BTHandler", "some tag", "Sent", "Exception", "PitataWatchCode", "Pitata Watch", "NotificationService", "TextToSpeechService"));

    /**
     * Filled by observe, answer, video and the hide callback of a shown video; take empties it,
     * log lines included.
     */
    final List<String> out = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /**
     * The default adapter, enabled before the activity starts; tests may switch it off again.
     */
    final BluetoothAdapter adapter;
    /**
     * Keyed by advertised name, in creation order; an entry is made the first time device(name)
     * runs and is kept when the device goes out of range.
     */
    final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    /** The user refuses the next permission request. */
    boolean deny;
    /** Devices that connect from now on offer the PeekSmith's text characteristic. */
    boolean offerText = true;

    /**
     * Names currently in range; the connection interceptor only completes a connection for these.
     */
    private final Set<String> inRange = new java.util.HashSet<>();
    /**
     * Compared by identity, so each notification, dialog or written byte array is reported once; a
     * later write is reported again only if it arrives as a different array object, even when its
     * bytes are the same.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Index of the first ShadowLog entry not yet examined.
     */
    private int logsSeen;
    /**
     * The speech engine instance whose init callback was last fired; spoken counts the texts of
     * this instance already added to out.
     */
    private TextToSpeech tts;
    private int spoken;
    /**
     * The view last handed to onShowCustomView, checked again when it is hidden.
     */
    private View video;

    /** Starts the app; granted: permissions the user gave the app before. */
    Host(String... granted) {
        // The app keeps its device services in static singletons; each run starts without them.
        ReflectionHelpers.setStaticField(BluetoothService.class, "instance", null);
        // connectedPeripheral is also static in BluetoothService and must be cleared separately
        // from its instance.
        ReflectionHelpers.setStaticField(BluetoothService.class, "connectedPeripheral", null);
        ReflectionHelpers.setStaticField(PitataWatchBluetoothService.class, "instance", null);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(granted);
        // Location is on at start, so location-mode checks pass unless a test changes it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.homeWebView);
        // Startup output lands in out, which is why tests call take() first to drop it.
        settle();
    }

    /** The page calls Android.onMessageFromWebView(json). */
    void page(String json) throws JSONException {
        ((HomeWebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android")).onMessageFromWebView(json);
        // Settling makes everything the message triggers visible in out before the call returns.
        settle();
    }

    /** What the app did outward since the last call, without its log lines. */
    List<String> take() {
        List<String> taken = new ArrayList<>();
        for (String line : out) {
            // Log lines are left out of the result, but the clear below still removes them.
            if (!line.startsWith("log: ")) {
                taken.add(line);
            }
        }
        out.clear();
        return taken;
    }

    /** The user presses Home, or the screen goes off. */
    void leave(boolean lock) {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (lock) {
            // Screen-off pauses without the user-leaving hint; pressing Home sends the hint before
            // the pause.
            shadowOf(powerManager).setIsInteractive(false);
            controller.pause();
        } else {
            controller.userLeaving().pause();
        }
        settle();
    }

    void earphones() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
    }

    /** Time passes: the main looper runs each task as it falls due. */
    void pass(Duration time) {
        // The end time is fixed before settling, so the time the app's own tasks take is not added
        // to it.
        long end = SystemClock.uptimeMillis() + time.toMillis();
        settle();
        long next;
        // getNextScheduledTaskTime is zero when nothing is scheduled. Trace for pass(2 s) with a
        // scan posted 1000 ms ahead: the clock moves 1000 ms and settle runs the scan and what it
        // causes. No further task falls due before the end, so the last step moves the remaining
        // 1000 ms.
        while ((next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()) > 0 && next <= end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            settle();
        }
        // Tasks due after the end stay queued for a later pass.
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** A device advertising name comes in range: it accepts connections and offers both services. */
    void device(String name) {
        // Marking the name as in range first lets the interceptor complete any connection started
        // from here on.
        inRange.add(name);
        BluetoothDevice device = devices.computeIfAbsent(name, this::newDevice);
        // GATTs left pending while the device was away, neither connected nor closed, are
        // connected now; this is how a dropped device gets reconnected.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (!shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        }
        byte[] advertisement = ("\0\t" + name).getBytes(StandardCharsets.UTF_8); // length, complete local name, name
        // The first byte becomes the length of the rest: for "PeekSmith", 9 name bytes plus the
        // type byte make 10.
        advertisement[0] = (byte) (advertisement.length - 1);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        // The list is copied because a callback may stop the scan and so change the scanner's
        // callback list mid-loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            // Every registered scan callback gets the result directly.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        settle();
    }

    /** The device goes out of range. */
    void drop(String name) {
        // Connections started after this stay pending until device(name) is called again.
        inRange.remove(name);
        BluetoothDevice device = devices.get(name);
        // Only connected GATTs get a disconnection; pending ones stay as they are.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }
        settle();
    }

    private BluetoothDevice newDevice(String name) {
        // computeIfAbsent calls this before inserting, so the first device gets the address suffix
        // 01 and the second 02.
        BluetoothDevice device = adapter.getRemoteDevice(String.format("AA:BB:CC:00:00:%02X", devices.size() + 1));
        shadowOf(device).setName(name);
        // Both services are built for every device regardless of name; offerText decides at
        // connection time whether the first one is offered.
        BluetoothGattService text = service("0000ffe0", "0000ffe1");
        BluetoothGattService time = service("00001805", "00002a2b");
        // The watch's clock: 2026-01-01 12:00:00, a Thursday.
        time.getCharacteristics().get(0).setValue(new byte[]{(byte) 0xEA, 0x07, 1, 1, 12, 0, 0, 4, 0, 0});
        // Runs for every GATT connection the app opens to this device, so offerText is read then,
        // not when the device was created.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (offerText) {
                shadowOf(gatt).addDiscoverableService(text);
            }
            shadowOf(gatt).addDiscoverableService(time);
            // Out of range, the connection is left pending, and device(name) completes it later.
            if (inRange.contains(name)) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        });
        return device;
    }

    private static BluetoothGattService service(String serviceUuid, String characteristicUuid) {
        // Appending the Bluetooth base UUID turns the eight-digit short forms into full 128-bit
        // UUIDs.
        String base = "-0000-1000-8000-00805f9b34fb";
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid + base), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Read, write and write-without-response are all allowed, so any write type the app uses
        // is accepted.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid + base),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** The page shows (or ends) a full-screen video through the WebView's chrome client. */
    void video(boolean show) {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (show) {
            video = new View(activity);
            // The callback stands in for the page's handler, so out shows whether the app tells
            // the page that the view was hidden.
            chrome.onShowCustomView(video, () -> out.add("video: the page is told the full-screen view is hidden"));
            android.graphics.Bitmap poster = chrome.getDefaultVideoPoster();
            // Reports whether the video view was attached directly to the decor view, the system
            // UI flags set at that point, and the poster size.
            out.add("video: full screen " + (video.getParent() == decor) + ", system UI flags " + decor.getSystemUiVisibility()
                    + ", poster " + (poster == null ? "none" : poster.getWidth() + "x" + poster.getHeight()));
        } else {
            chrome.onHideCustomView();
            // After hiding, the same view is checked again for attachment, together with the flags
            // now set.
            out.add("video: full screen " + (video.getParent() == decor) + ", system UI flags " + decor.getSystemUiVisibility());
        }
        settle();
    }

    /** Runs what is due on the main looper, one task at a time, noting what the app does. */
    void settle() {
        // The first observe catches what a direct call did outside the looper. Observing after
        // every single task keeps out in the order things happened and catches single-slot values,
        // such as the last evaluated script, before a later task overwrites them.
        observe();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            observe();
        }
    }

    /** The user answers a permission request: Allow, unless deny is set. */
    private void answer(Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission in one request gets the same answer.
        Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (!deny) {
            // Permissions are granted before the result is delivered, so a check inside the result
            // handler already sees them.
            shadowOf(app).grantPermissions(names);
        }
        out.add("permission request: " + String.join(", ", names) + (deny ? " -> denied" : " -> granted"));
        // deny covers exactly one request.
        deny = false;
        // The result goes straight to the activity, in the form the system's permission dialog
        // would return it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void observe() {
        // Started activities are drained one by one: permission requests are answered at once, and
        // anything else is only recorded by its action.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answer(intent);
            } else {
                out.add("activity started: " + intent.getAction());
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric only records the start; Android would run the service.
            out.add("service started: " + intent.getComponent().getShortClassName() + " " + intent.getAction());
            // The service's onStartCommand runs right away, so its foreground and delayed
            // notifications then show up through the notification manager.
            Robolectric.buildService(SendNotificationOnBackgroundService.class, intent)
                    .create().startCommand(0, 1);
        }
        // A new TextToSpeech object means the app has started speaking again. Its init callback is
        // fired here with SUCCESS, and the count of spoken texts restarts from zero.
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null && last != tts) {
            // The speech engine is ready.
            tts = last;
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null) {
            out.add("js: " + js);
            // Clearing the shadow's field keeps the same script from being reported twice.
            ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        if (url != null) {
            out.add("url: " + url);
            // The URL field is cleared for the same reason, so each load is reported once.
            ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
        }
        // Every notification object not yet seen is reported with its channel, title and text.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (seen.add(n)) {
                out.add("notification: " + n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (tts != null) {
            List<String> texts = shadowOf(tts).getSpokenTextList();
            // Only texts added since the last observe are reported.
            for (; spoken < texts.size(); spoken++) {
                out.add("spoken: " + texts.get(spoken));
            }
        }
        // The vibrator shadow keeps the last duration in a static field; resetting it to 0 after
        // reporting makes each vibration show once.
        long vibration = ReflectionHelpers.getStaticField(ShadowVibrator.class, "milliseconds");
        if (vibration > 0) {
            out.add("vibration: " + vibration + " ms");
            ReflectionHelpers.setStaticField(ShadowVibrator.class, "milliseconds", 0L);
        }
        for (Map.Entry<String, BluetoothDevice> device : devices.entrySet()) {
            for (BluetoothGatt gatt : shadowOf(device.getValue()).getBluetoothGatts()) {
                byte[] written = shadowOf(gatt).getLatestWrittenBytes();
                if (written != null && seen.add(written)) {
                    String text = new String(written, StandardCharsets.UTF_8);
                    // Printable ASCII and newlines are shown as text; anything else, such as the
                    // ten-byte time write, becomes two-digit hex bytes joined by spaces.
                    if (!text.matches("[\\x20-\\x7e\n]*")) {
                        text = "";
                        for (byte b : written) {
                            text += String.format(" %02x", b);
                        }
                        // Drops the leading space before the first byte.
                        text = text.substring(1);
                    }
                    out.add(device.getKey() + " receives: " + text);
                }
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs are reported, each once, with title and message.
            if (seen.add(dialog) && dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                out.add("dialog: " + shadow.getTitle() + " | " + shadow.getMessage());
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only lines with the app's own tags are recorded, each once, prefixed with "log: " so
        // that take() can leave them out.
        for (; logsSeen < logs.size(); logsSeen++) {
            if (APP_LOG_TAGS.contains(logs.get(logsSeen).tag)) {
                out.add("log: " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
            }
        }
    }
}
