package com.example.cipher_android.webviews.javascriptinterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.example.cipher_android.webviews.services.MessageService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge object handed to a WebView. JavaScript calls arrive on a WebView background thread, not
 * the UI thread.
 */
public class HomeWebViewJavascriptInterface {
    private static final String TAG = HomeWebViewJavascriptInterface.class.getSimpleName();
    private MessageService listener;
    Context mContext;

    public void setMessageServiceListener(MessageService listener) {
        this.listener = listener;
    }

    /**
     * Instantiate the interface
     */

    public HomeWebViewJavascriptInterface(Context c) {
        mContext = c;
    }


    /**
     * Parses a JSON message sent from the webview and forwards it to the listener.
     * <p>
     * Methods that want to be exposed to Javascript need to be annotated with @JavascriptInterface
     */

    @JavascriptInterface
    public void onMessageFromWebView(String message) throws JSONException {
        // Malformed JSON throws JSONException before the listener is reached.
        // setMessageServiceListener must have been called first, or this line throws
        // NullPointerException.
        JSONObject msg_data = new JSONObject(message);

        listener.onMessageFromHomeWebView(msg_data);
    }
}
