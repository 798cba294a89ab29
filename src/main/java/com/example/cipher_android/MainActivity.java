package com.example.cipher_android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.example.cipher_android.webviews.javascriptinterface.HomeWebViewJavascriptInterface;
import com.example.cipher_android.webviews.services.BluetoothService;
import com.example.cipher_android.webviews.services.MessageService;
import com.example.cipher_android.webviews.services.PitataWatchBluetoothService;
import com.example.cipher_android.webviews.services.SendNotificationOnBackgroundService;
import com.example.cipher_android.webviews.services.TextToSpeechService;
import com.example.cipher_android.webviews.webviewclient.HomeWebViewClient;
import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one full-screen WebView page and bridges it to native features: spoken and notification
 * peeks, vibration, and two Bluetooth devices driven through broadcast receivers.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    //Web page urls
    private static final String HOME_WEBVIEW_URL =
            "https://app.cipherapp.example/cipher/2.0";


    //Instance variables
    private AudioManager audioManager;
    WebView homeWebView;

    /**
     * Guards the one-time WebView setup so later loadHomeWebView calls only reload the page and
     * never add a second JavaScript interface or client.
     */
    private Boolean isFirstTimeHomeWebViewLoad = true;

    //data from web portal
    private Boolean audioPeek = false;
    /**
     * Keeps its value until a "peek" message carries audioPeekRepeatCount.
     */
    private int audioPeekRepeatCount = 3;
    private Boolean notificationPeek = false;
    /**
     * Stays 0 until the first "peek" message sets it, and is sent as the "delay" extra.
     */
    private int notificationDelay;
    private String notificationTitle;
    private String notificationSubtitle;
    private String starSign;
    private String pin;
    private String pi;



    //Background service
    Intent backgroundServiceIntent;

    //Constants
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int ACCESS_LOCATION_REQUEST = 2;

    /**
     * Holds the last "peek" message; setPeekValues reads every peek field from it.
     */
    private JSONObject peekData;

    /**
     * Both disconnect messages and onDestroy unregister the location receiver; only the first of
     * them may.
     */
    private boolean locationServiceStateReceiverRegistered;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        // The screen stays on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The WebView is loaded before the receivers are registered, so a broadcast handler that
        // calls homeWebView always finds it set.
        loadHomeWebView();

        registerReceivers();

        checkNotificationPermission();

    }

    /**
     * Runs only on API 33 and above, where posting notifications needs a runtime grant; request
     * code 1 is the same value as REQUEST_ENABLE_BT.
     */
    public void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }


    /**
     * The first call wires the bridge, settings and clients; every call, the first included, loads
     * HOME_WEBVIEW_URL again.
     */
    public void loadHomeWebView () {

        homeWebView = this.getWebViewInstance(R.id.homeWebView);

        if(isFirstTimeHomeWebViewLoad) {

            HomeWebViewJavascriptInterface webViewMessageService = new HomeWebViewJavascriptInterface(MainActivity.this);
            webViewMessageService.setMessageServiceListener(new MessageService() {
                // A message without messageType is dropped, and a messageType that matches no
                // branch below does nothing.
                @Override
                public void onMessageFromHomeWebView(JSONObject data) {
                    Log.d(TAG, "Listener: Message received from Home Web View");
                    if(!data.has("messageType")) {
                        return;
                    }
                    try {
                        // Only a missing key is caught as JSONException, as with a "data" field
                        // absent from the send and time messages.
                        String messageType = (String) data.get("messageType");

                        if(messageType.equals("peek")) {

                            // peekData has to be stored before setPeekValues reads it, and the
                            // values have to be set before the earphone step reads audioPeek, pin
                            // and starSign.
                            peekData = data;
                            setPeekValues();
                            sendPeekInformationToEarphones();
                            // peekSmithData is optional; when present it goes to the PeekSmith
                            // after the spoken peek has been started.
                            if(data.has("peekSmithData")) {
                                String peekSmithData = (String) data.get("peekSmithData");
                                messageFromWebView_sendMessageToPeekSmith(peekSmithData);
                            }
                        }
                        else if(messageType.equals("vibrate")) {
                            vibrate();
                        }
                        else if(messageType.equals("scanAndConnectPeekSmith")) {
                            messageFromWebView_scanAndConnect();
                        }
                        else if(messageType.equals("disconnectPeekSmith")) {
                            messageFromWebView_disconnectPeekSmith();
                        }
                        else if(messageType.equals("sendMessageToPeekSmith")) {
                            String message = (String) data.get("data");
                            messageFromWebView_sendMessageToPeekSmith(message);
                        }
                        else if(messageType.equals("vibratePeekSmith")) {
                            messageFromWebView_vibratePeekSmith();
                        }
                        else if(messageType.equals("scanAndConnectPitataWatch")) {
                            messageFromWebView_scanAndConnectPitataWatch();
                        }
                        else if(messageType.equals("disconnectPitataWatch")) {
                            messageFromWebView_disconnectPitataWatch();
                        }
                        else if(messageType.equals("sendTimeToPitataWatch")) {
                            String time = (String) data.get("data");
                            messageFromWebView_sendTimeToPitataWatch(time);
                        }
                        else if(messageType.equals("getCurrentTimeFromPitataWatch")) {
                           messageFromWebView_getCurrentTimeFromPitataWatch();
                        }
                        else if (messageType.equals("reloadWebView")) {
                            messageFromWebView_reloadWebView();
                        }

                    } catch (JSONException e) {
                        Log.d(TAG, "MessageType not present: " + e.getMessage());
                    }
                }

            });
            // The page reaches this object as the global "Android"; renaming it breaks every call
            // the page makes.
            homeWebView.addJavascriptInterface(webViewMessageService, "Android");

            WebSettings webSettings = homeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Without this, audio or video the page starts on its own would wait for a tap.
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


            homeWebView.setWebChromeClient(new ChromeClient());

            homeWebView.setWebViewClient(new HomeWebViewClient());

            // Dark mode is read once, at first load, from the configuration of that moment.
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;

            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(homeWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                }
            }
        }
        Random rnd = new Random();
        rnd.nextInt(100);
        homeWebView.loadUrl(HOME_WEBVIEW_URL);

        isFirstTimeHomeWebViewLoad = false;
    }

    /**
     * Fields are set in order, so a missing key stops at that field and leaves it and every later
     * field at their previous values.
     */
    private void setPeekValues() {
        try {
            this.audioPeek = (Boolean) this.peekData.get("audioPeek");

            // The repeat count and the delay must come as JSON strings of digits, for example "3";
            // a JSON number fails the String cast.
            String audioPeekRepeatCountString = (String) this.peekData.get("audioPeekRepeatCount");
            this.audioPeekRepeatCount = Integer.valueOf(audioPeekRepeatCountString);

            this.notificationPeek = (Boolean) this.peekData.get("notificationPeek");

            String notificationDelayString = (String) this.peekData.get("notificationDelay");
            this.notificationDelay = Integer.valueOf(notificationDelayString);

            this.notificationTitle = (String) this.peekData.get("notificationTitle");
            // Subtitle and body are joined by a newline: subtitle "A" and body "B" give "A\nB",
            // and with no body the result is "A\n".
            this.notificationSubtitle = (String) peekData.get("notificationSubtitle") + "\n";

            if(peekData.has("notificationBody")) {
                this.notificationSubtitle += (String) peekData.get("notificationBody");
            }


            this.starSign = (String) this.peekData.get("starSign");
            this.pin = (String) this.peekData.get("pin");
            this.pi = (String) this.peekData.get("pi");


        } catch (JSONException e) {
            Log.d(TAG, "setPeekValues: " + e.getMessage());
        }
    }
    /**
     * Does nothing unless the last peek set audioPeek to true.
     */
    private void sendPeekInformationToEarphones() {
        if(!audioPeek) {
            return;
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);


        // The SCO and communication mode set above stay in place even when this check returns
        // early.
        if(!audioManager.isBluetoothA2dpOn()) {
            return;
        }

        String pinWithCommas = createCommaSeparatedString(this.pin);
        // With starSign "Leo" and pin "1234" this gives "Zodiac:Leo, PIN: 12,34".
        String speechMessage = "Zodiac:" + this.starSign +", PIN: " + pinWithCommas;

        TextToSpeechService textToSpeechService = new TextToSpeechService(getApplicationContext());
        textToSpeechService.speak(speechMessage, audioPeekRepeatCount);

    }

    /**
     * Puts a comma before every even index after 0: "1234" gives "12,34", "12345" gives "12,34,5",
     * and "" gives "". The input must not be null.
     */
    private String createCommaSeparatedString(String string) {
        int length = string.length();
        String result = "";
        for (int i = 0; i < length; i++) {
            if(i != 0 && i % 2 == 0) {
                result = result + ",";
            }
            result = result + string.charAt(i);
        }
        Log.d(TAG, "Input is " + string + ", output is " + result);
        return result;
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    /**
     * Posted to the WebView so the reload runs on the UI thread, which WebView calls require.
     */
    private void messageFromWebView_reloadWebView() {
        homeWebView.post(new Runnable() {
            @Override
            public void run() {
                homeWebView.loadUrl("javascript:window.location.reload( true )");
            }
        });
    }

    private WebView getWebViewInstance(int id) {
        return findViewById(id);
    }

    /**
     * Below API 26 no service is started.
     */
    private void initBackgroundService() {
        Intent backgroundServiceIntent = this.getBackgroundServiceIntent();
        backgroundServiceIntent.setAction("INIT_BACKGROUND_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(backgroundServiceIntent);
        }
    }

    /**
     * One Intent is created lazily and reused, so each sender overwrites its action and extras.
     */
    private Intent getBackgroundServiceIntent() {
        if(backgroundServiceIntent == null) {
            backgroundServiceIntent = new Intent(this, SendNotificationOnBackgroundService.class);
        }
        return backgroundServiceIntent;
    }

    //When app is locked
    @Override
    protected void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isActive;
        // API 20 and above use isInteractive; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isActive = powerManager.isInteractive();
        } else {
            isActive = powerManager.isScreenOn();
        }

        // Sends the notification only when the screen has gone non-interactive, peek notifications
        // are on, and a non-empty title has been set.
        if(isActive) { return; } //screen is on, app is not locked
        if(!notificationPeek) {return;}
        if(notificationTitle != null && !notificationTitle.equals("")) {
            Log.v(TAG, "Home Button Pressed");
            Intent backgroundServiceIntent = this.getBackgroundServiceIntent();
            backgroundServiceIntent.setAction("SEND_NOTIFICATION");
            backgroundServiceIntent.putExtra("title", notificationTitle);
            backgroundServiceIntent.putExtra("subtitle", notificationSubtitle);
            backgroundServiceIntent.putExtra("delay", notificationDelay);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(backgroundServiceIntent);
            }
        }
    }

    /**
     * Covers leaving with the Home button, while onPause covers the screen turning off; both send
     * the same notification.
     */
    @Override
    protected void onUserLeaveHint() {
        if(!notificationPeek) {
            return;
        }
        if(notificationTitle != null && !notificationTitle.equals("")) {
            Log.v(TAG, "Home Button Pressed");
            Intent backgroundServiceIntent = this.getBackgroundServiceIntent();
            backgroundServiceIntent.setAction("SEND_NOTIFICATION");
            backgroundServiceIntent.putExtra("title", notificationTitle);
            backgroundServiceIntent.putExtra("subtitle", notificationSubtitle);
            backgroundServiceIntent.putExtra("delay", notificationDelay);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(backgroundServiceIntent);
            }
            super.onUserLeaveHint();
        }
    }



    /**
     * The two device receivers are not exported, so only broadcasts from inside this app reach
     * them.
     */
    private void registerReceivers() {
        registerReceiver(locationServiceStateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        locationServiceStateReceiverRegistered = true;
        ContextCompat.registerReceiver(this, peekSmithMessageReceiver, new IntentFilter("PEEKSMITH_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, pitataWatchMessageReceiver, new IntentFilter("PITATA_WATCH_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private final BroadcastReceiver locationServiceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A change to the location mode runs the permission check again, which lets a scan
            // start once the user has turned location on.
            if (action != null && action.equals(LocationManager.MODE_CHANGED_ACTION)) {
                Log.d(TAG, "Location service state changed to: %s" + areLocationServicesEnabled() + "onoff");
                checkPermissions();
            }
        }
    };


    //WebView ChromeClient
    private class ChromeClient extends WebChromeClient {
        /**
         * Holds the fullscreen video view and the window state saved before it was shown, so
         * onHideCustomView can restore that state.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        ChromeClient() {}

        /**
         * Returns null unless a fullscreen view is showing.
         */
        public Bitmap getDefaultVideoPoster()
        {
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        /**
         * Must follow onShowCustomView: it uses the saved view, callback, visibility and
         * orientation, then clears the view and the callback.
         */
        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second show request while one view is already up only hides the current view; the
            // new view is not shown.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // The current visibility and orientation are saved before the fullscreen flags replace
            // them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = MainActivity.this.getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }


    //PITATA WATCH
    private void messageFromWebView_scanAndConnectPitataWatch() {
        Log.d("PitataWatchCode", "Webview asking SWift to start scanning for Pitata Watch");
        initializePitataWatchConnection();
    }
    private void messageFromWebView_disconnectPitataWatch() {
        Log.d("PitataWatchCode", "Webview asking SWift to DISCONNECT to Pitata Watch");
        PitataWatchBluetoothService.getInstance(getApplicationContext()).disconnect();
        shutDownPitataWatchConnection();
    }

    private void messageFromWebView_sendTimeToPitataWatch(String time) {
        Log.d("PitataWatchCode", "Webview asking SWift to send message to Pitata Watch");
        PitataWatchBluetoothService.getInstance(getApplicationContext()).sendTime(time);
    }

    private void messageFromWebView_getCurrentTimeFromPitataWatch() {
        Log.d("PitataWatchCode", "Webview asking Swift to get current time from pitata watch");
        PitataWatchBluetoothService.getInstance(getApplicationContext()).getTimeFromPitataWatch();
    }

    /**
     * Every sendMessageToWebView_ method calls a global function the page must define under
     * exactly that name. evaluateJavascript is used on API 19 and above, and a "javascript:" URL
     * on older versions.
     */
    private void sendMessageToWebView_pitataWatchConnected() {
        Log.d("PitataWatchCode", "Swift notify webview that Pitata Watch is connected");
        String javascript = "pitataWatchConnected()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_pitataWatchFound() {
        Log.d("PitataWatchCode", "Swift notify webview that Pitata Watch found");
        String javascript = "pitataWatchFound()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_pitataWatchDisconnected() {
        Log.d("PitataWatchCode", "Swift notify webview that Pitata Watch is DISconnected");
        String javascript = "pitataWatchDisconnected()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_sendPitataWatchTimeSuccess() {
        Log.d("PitataWatchCode", "Swift notify webview that Time was successfully sent to Pitata Watch");
        String javascript = "pitataWatchSendTimeSuccess()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_sendPitataWatchTimeFailure() {
        Log.d("PitataWatchCode", "Swift notify webview that message was NOT sent to Pitata Watch and there was an error");
        String javascript = "pitataWatchSendTimeFailure()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_pitataWatchNotConnected() {
        Log.d("PitataWatchCode", "Swift notify webview that Pitata Watch is NOT connected");
        String javascript = "pitataWatchNotConnected()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    /**
     * Needs the PITATA_WATCH_MESSAGE_TYPE extra; broadcasts without it are ignored, and unlisted
     * types are only logged.
     */
    private final BroadcastReceiver pitataWatchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("PITATA_WATCH_MESSAGE_TYPE");
            if (messageType == null) {
                return;
            }
            Log.d("Pitata Watch", messageType);

            switch (messageType) {
                case "PITATA_WATCH_DISCOVERED":
                    sendMessageToWebView_pitataWatchFound();
                    break;
                case "PITATA_WATCH_CONNECTED":
                    sendMessageToWebView_pitataWatchConnected();
                    break;
                case "PITATA_WATCH_CONNECTION_FAILED":
                    sendMessageToWebView_pitataWatchNotConnected();
                    break;
                case "PITATA_WATCH_DISCONNECTED": sendMessageToWebView_pitataWatchDisconnected();
                    break;
                case "PITATA_WATCH_TIME_SET_SUCCESS":
                    sendMessageToWebView_sendPitataWatchTimeSuccess();
                    break;
                case "PITATA_WATCH_TIME_SET_ERROR":
                    sendMessageToWebView_sendPitataWatchTimeFailure();
                    break;

            }
            Log.d("PeekSmith", "*** Discovered ***");
        }

    };






    //PEEKSMITH

    //---Message from webView
    private void messageFromWebView_scanAndConnect() {
        Log.d("PeeksmithCode", "Webview asking SWift to start scanning for peeksmith");
        initializePeekSmithConnection();
    }
    private void messageFromWebView_disconnectPeekSmith() {
        Log.d("PeeksmithCode", "Webview asking SWift to DISCONNECT to peek smith");
        BluetoothService.disconnect();
        shutDownPeekSmithConnection();
    }

    private void messageFromWebView_sendMessageToPeekSmith(String message) {
        Log.d("PeeksmithCode", "Webview asking SWift to send message to peek smith");
        BluetoothService.getInstance(getApplicationContext()).writeToPeekSmith(message);
    }

    private void messageFromWebView_vibratePeekSmith() {
        Log.d("PeeksmithCode", "Webview asking SWift to vibrate peek smith");
        BluetoothService.getInstance(getApplicationContext()).vibratePeekSmith();
    }



    //---Message to webView
    private void sendMessageToWebView_deviceConnected() {
        Log.d("PeeksmithCode", "Swift notify webview that peeksmith is connected");
        String javascript = "peekSmithDeviceConnected()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_deviceFound() {
        Log.d("PeeksmithCode", "Swift notify webview that peek smith device found");
        String javascript = "peekSmithDeviceFound()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_deviceDisconnected() {
        Log.d("PeeksmithCode", "Swift notify webview that peeksmith is DISconnected");
        String javascript = "peekSmithDeviceDisconnected()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_sendMessageSuccess() {
        Log.d("PeeksmithCode", "Swift notify webview that message was successfully sent to peeksmith");
        String javascript = "peekSmithSendMessageSuccess()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_sendMessageFailure() {
        Log.d("PeeksmithCode", "Swift notify webview that message was NOT sent to peeksmith and there was an error");
        String javascript = "peekSmithSendMessageFailure()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    private void sendMessageToWebView_deviceNotConnected() {
        Log.d("PeeksmithCode", "Swift notify webview that peeksmith is NOT connected");
        String javascript = "peekSmithDeviceNotConnected()";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            homeWebView.evaluateJavascript(javascript,null);
        }
        else {
            homeWebView.loadUrl("javascript:"+javascript);
        }
    }

    /**
     * Needs the PEEKSMITH_MESSAGE_TYPE extra; broadcasts without it are ignored, and unlisted
     * types are only logged.
     */
    private final BroadcastReceiver peekSmithMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("PEEKSMITH_MESSAGE_TYPE");
            if (messageType == null) {
                return;
            }
            Log.d("PeekSmith", messageType);

            switch (messageType) {
                case "PEEKSMITH_DISCOVERED": sendMessageToWebView_deviceFound();
                    break;
                case "PEEKSMITH_CONNECTED":
                    sendMessageToWebView_deviceConnected();
                    break;
                case "PEEKSMITH_CONNECTION_FAILED":
                    sendMessageToWebView_deviceNotConnected();
                    break;
                case "PEEKSMITH_DISCONNECTED": sendMessageToWebView_deviceDisconnected();
                    break;
                case "PEEKSMITH_MESSAGE_SENT_SUCCESS": sendMessageToWebView_sendMessageSuccess();
                    break;
                case "PEEKSMITH_MESSAGE_SENT_ERROR": sendMessageToWebView_sendMessageFailure();
                    break;

            }
            Log.d("PeekSmith", "*** Discovered ***");
        }

    };







    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Bluetooth that is already on leads to the permission check, which starts both device
     * services. With Bluetooth off, the enable prompt is launched, on API 31 and above only once
     * BLUETOOTH_CONNECT is granted.
     */
    private void initializePeekSmithConnection() {
        // Make sure Bluetooth is enabled, if not, prompt the user to enable it
        if(getBluetoothManager().getAdapter() != null) {
            if(!isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    return;
                }

            } else {
                checkPermissions();
            }
        }
        else {
            Log.d(TAG, "This device has no Bluetooth hardware");
        }
    }

    private void initializePitataWatchConnection() {
        // Make sure Bluetooth is enabled, if not, prompt the user to enable it
        if(getBluetoothManager().getAdapter() != null) {
            if(!isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    return;
                }

            } else {
                checkPermissions();
            }
        }
        else {
            Log.d(TAG, "This device has no Bluetooth hardware");
        }
    }

    private void shutDownPeekSmithConnection() {
        unregisterLocationServiceStateReceiver();
    }

    private void shutDownPitataWatchConnection() {
        unregisterLocationServiceStateReceiver();
    }

    private void unregisterLocationServiceStateReceiver() {
        if (locationServiceStateReceiverRegistered) {
            locationServiceStateReceiverRegistered = false;
            unregisterReceiver(locationServiceStateReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocationServiceStateReceiver();
        unregisterReceiver(peekSmithMessageReceiver);
        unregisterReceiver(pitataWatchMessageReceiver);
    }

    /**
     * Also returns false on hardware without a Bluetooth adapter.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = getBluetoothManager().getAdapter();
        if (bluetoothAdapter == null) return false; // Device doesn't support Bluetooth

        return bluetoothAdapter.isEnabled();
    }



    private void initBluetoothService() {
        BluetoothService.getInstance(getApplicationContext());
    }

    private void initPitataWatchBluetoothService() {
        PitataWatchBluetoothService.getInstance(getApplicationContext());
    }

    private BluetoothManager getBluetoothManager() {
        // Throws with the given message when the system returns no BluetoothManager.
        return Objects.requireNonNull((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE), "cannot get BluetoothManager");
    }


    private BluetoothPeripheral getPeripheral(String peripheralAddress) {
        return BluetoothService.getInstance(getApplicationContext()).central.getPeripheral(peripheralAddress);
    }


    /**
     * Below API 23 nothing happens, so neither device service gets started from here.
     */
    private void checkPermissions() {
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] missingPermissions = getMissingPermissions(getRequiredPermissions());
            if (missingPermissions.length > 0) {
                requestPermissions(missingPermissions, ACCESS_LOCATION_REQUEST);
            } else {
                permissionsGranted();
            }
        }
    }

    /**
     * Returns an empty array below API 23, and also when every permission is granted.
     */
    @SuppressLint("InlinedApi")
    private String[] getMissingPermissions(String[] requiredPermissions) {
        List<String> missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String requiredPermission : requiredPermissions) {
                if (getApplicationContext().checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(requiredPermission);
                }
            }
        }
        return missingPermissions.toArray(new String[0]);
    }

    /**
     * All six permissions are asked for on every API level.
     */
    @SuppressLint("InlinedApi")
    private String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * On devices and targets below API 31, scanning also needs location turned on. When it is off,
     * a dialog is shown and the services wait for the location receiver to call checkPermissions
     * again.
     */
    private void permissionsGranted() {
        // Check if Location services are on because they are required to make scanning work for SDK < 31
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && targetSdkVersion < Build.VERSION_CODES.S) {
            if (checkLocationServices()) {
                initBluetoothService();
                initPitataWatchBluetoothService();
            }
        } else {
            initBluetoothService();
            initPitataWatchBluetoothService();
        }
    }

    /**
     * API 28 and above ask the platform directly; older versions count location as on if either
     * the GPS or the network provider is on.
     */
    private boolean areLocationServicesEnabled() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            Log.d(TAG, "could not get location manager");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Returns false right away while the dialog is open; choosing "Enable" opens the system
     * settings and does not wait for the result.
     */
    private boolean checkLocationServices() {
        if (!areLocationServicesEnabled()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Location services are not enabled")
                    .setMessage("Scanning for Bluetooth peripherals requires locations services to be enabled.")
                    .setPositiveButton("Enable", (dialogInterface, i) -> {
                        dialogInterface.cancel();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                    .create()
                    .show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ACCESS_LOCATION_REQUEST) {
            return;
        }

        // An empty grantResults array leaves allGranted true.
        boolean allGranted = true;
        for(int result: grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            permissionsGranted();
        } else {
            // "Retry" runs checkPermissions again, so the user sees the permission request again,
            // and this dialog again on any refusal.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Permission is required for scanning Bluetooth peripherals");
            builder.setMessage("Please grant permissions");
            builder.setPositiveButton("Retry", (dialogInterface, i) -> {
                dialogInterface.cancel();
                checkPermissions();
            });
            builder.create().show();
        }
    }
}
