/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothGatt;

public enum ConnectionPriority {
    BALANCED(BluetoothGatt.CONNECTION_PRIORITY_BALANCED),
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH),
    LOW_POWER(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);

    final int value;

    ConnectionPriority(int value) {
        this.value = value;
    }
}
