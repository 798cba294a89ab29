/*
 * Listener base whose default message handler ignores the message; subclasses override it.
 */
package com.example.cipher_android.webviews.services;

import org.json.JSONObject;

public abstract class MessageService {
    public MessageService() {
    }

    public void onMessageFromHomeWebView(JSONObject msg){

    }
}
