/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

/**
 * The status codes of connection changes.
 */
public enum HciStatus {
    SUCCESS(0x00),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(0x16),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    ERROR(0x85),
    UNKNOWN_STATUS_CODE(0xFFFF);

    final int value;

    HciStatus(int value) {
        this.value = value;
    }

    static HciStatus fromValue(int value) {
        for (HciStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN_STATUS_CODE;
    }
}
