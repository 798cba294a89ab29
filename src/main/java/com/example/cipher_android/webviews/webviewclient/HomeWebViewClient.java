package com.example.cipher_android.webviews.webviewclient;

import android.webkit.WebViewClient;

/**
 * Setting any WebViewClient keeps the page's own navigation inside the WebView instead of handing
 * each link to a browser app; nothing else is changed.
 */
public class HomeWebViewClient extends WebViewClient {
}
