/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

import android.bluetooth.le.ScanCallback;

/**
 * Why a scan could not start, after ScanCallback's SCAN_FAILED_ codes.
 */
public enum ScanFailure {
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    OUT_OF_HARDWARE_RESOURCES(5),
    SCANNING_TOO_FREQUENTLY(6),
    UNKNOWN(-1);

    final int value;

    ScanFailure(int value) {
        this.value = value;
    }

    static ScanFailure fromValue(int value) {
        for (ScanFailure failure : values()) {
            if (failure.value == value) {
                return failure;
            }
        }
        return UNKNOWN;
    }
}
