/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for, connects to and disconnects from BLE peripherals. Every callback runs on the handler
 * given to the constructor.
 */
public class BluetoothCentralManager {
    final Context context;
    final BluetoothCentralManagerCallback callback;
    final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private List<String> scanNames = new ArrayList<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only the exact advertised names asked for.
            ScanRecord record = result.getScanRecord();
            if (record == null || !scanNames.contains(record.getDeviceName())) {
                return;
            }
            BluetoothPeripheral peripheral = getPeripheral(result.getDevice().getAddress());
            peripheral.advertisedName = record.getDeviceName();
            handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> callback.onScanFailed(ScanFailure.fromValue(errorCode)));
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                handler.post(() -> callback.onBluetoothAdapterStateChanged(state));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Pairing dialogs are the phone's own; this app pairs with nothing, so there is nothing to do.
     */
    public void startPairingPopupHack() {
    }

    /**
     * Here the scan filters on the exact names given, unlike blessed, which scans without filters
     * and reports any advertised name that contains one of the names.
     */
    public void scanForPeripheralsWithNames(String[] names) {
        scanNames = Arrays.asList(names);
        List<ScanFilter> filters = new ArrayList<>();
        for (String name : names) {
            filters.add(new ScanFilter.Builder().setDeviceName(name).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, false);
    }

    /**
     * Connects whenever the peripheral is in range, now or later.
     */
    public void autoConnectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, true);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.cancelConnection();
    }

    public BluetoothPeripheral getPeripheral(String peripheralAddress) {
        BluetoothPeripheral peripheral = peripherals.get(peripheralAddress);
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(this, adapter.getRemoteDevice(peripheralAddress));
            peripherals.put(peripheralAddress, peripheral);
        }
        return peripheral;
    }
}
