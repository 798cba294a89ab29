package com.example.cipher_android.webviews.services;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Speaks one text a number of times. The engine starts asynchronously, so the text is queued only
 * once the engine reports that it is ready.
 */
public class TextToSpeechService {
    private static final String TAG = TextToSpeechService.class.getSimpleName();
    private final Context context;
    private TextToSpeech textToSpeech;

    public TextToSpeechService(Context context) {
        this.context = context;
    }

    public void speak(String text, int repeatCount) {
        textToSpeech = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.SUCCESS) {
                Log.e(TAG, "TextToSpeech engine failed to start: " + status);
                return;
            }
            // QUEUE_ADD plays the repetitions one after the other.
            for (int i = 0; i < repeatCount; i++) {
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, TAG + i);
            }
        });
    }
}
