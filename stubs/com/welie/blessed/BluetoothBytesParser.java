/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

import java.nio.charset.StandardCharsets;

/**
 * Holds the bytes of a characteristic value.
 */
public class BluetoothBytesParser {
    private byte[] value = new byte[0];

    /**
     * Replaces the value with the UTF-8 bytes of string.
     */
    public void setString(String string) {
        value = string.getBytes(StandardCharsets.UTF_8);
    }
}
