/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

/**
 * The status codes of GATT operations.
 */
public enum GattStatus {
    SUCCESS(0x00),
    READ_NOT_PERMITTED(0x02),
    WRITE_NOT_PERMITTED(0x03),
    INSUFFICIENT_AUTHENTICATION(0x05),
    REQUEST_NOT_SUPPORTED(0x06),
    INVALID_ATTRIBUTE_VALUE_LENGTH(0x0D),
    ERROR(0x85),
    FAILURE(0x101),
    UNKNOWN_STATUS_CODE(0xFFFF);

    final int value;

    GattStatus(int value) {
        this.value = value;
    }

    static GattStatus fromValue(int value) {
        for (GattStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN_STATUS_CODE;
    }
}
