/*
 * Owns the single Bluetooth LE connection to a device advertising the name "Pitata Watch" and
 * reports each step to the rest of the app as a broadcast. Calling getInstance the first time
 * creates the instance, which starts a scan filtered by that name one second later. The first
 * match stops the scan and is connected. The connected peripheral stays in connectedPeripheral
 * until the disconnect callback clears it. sendTime and getTimeFromPitataWatch both go through
 * getCurrentTimeCharacteristic, which yields null while no watch is connected, so both need a
 * completed connection first. Write results come back through peripheralCallback, and read results
 * are only logged.
 */
package com.example.cipher_android.webviews.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.WriteType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Process-wide singleton that owns the BLE central of the Pitata Watch. Every state change is
 * broadcast as a PITATA_WATCH_INTENT whose PITATA_WATCH_MESSAGE_TYPE extra holds one of the
 * constants below. The time goes over the Bluetooth Current Time Service.
 */
public class PitataWatchBluetoothService {
    private static final String TAG = "PitataWatchCode";
    private static final UUID CURRENT_TIME_SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID CURRENT_TIME_CHARACTERISTIC_UUID = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    public static final String PITATA_WATCH_CONNECTED = "PITATA_WATCH_CONNECTED";
    public static final String PITATA_WATCH_DISCONNECTED = "PITATA_WATCH_DISCONNECTED";
    public static final String PITATA_WATCH_CONNECTION_FAILED = "PITATA_WATCH_CONNECTION_FAILED";
    public static final String PITATA_WATCH_DISCOVERED = "PITATA_WATCH_DISCOVERED";
    public static final String PITATA_WATCH_INTENT = "PITATA_WATCH_INTENT";
    public static final String PITATA_WATCH_TIME_SET_ERROR = "PITATA_WATCH_TIME_SET_ERROR";
    public static final String PITATA_WATCH_TIME_SET_SUCCESS = "PITATA_WATCH_TIME_SET_SUCCESS";
    public static final String PITATA_WATCH_MESSAGE_TYPE = "PITATA_WATCH_MESSAGE_TYPE";

    /**
     * Set once by getInstance and never cleared here, so the scan in the constructor runs only
     * once per process.
     */
    private static PitataWatchBluetoothService instance = null;
    private final Handler handler = new Handler();
    /**
     * Written by the central callbacks and read by sendTime, getTimeFromPitataWatch and
     * disconnect; null means no watch is connected.
     */
    private BluetoothPeripheral connectedPeripheral;
    private final Context context;

    public BluetoothCentralManager central;

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            // sendTime issues the only write in this class, so every write result becomes a
            // time-set outcome; any status other than SUCCESS is reported as TIME_SET_ERROR.
            broadcast(status == GattStatus.SUCCESS ? PITATA_WATCH_TIME_SET_SUCCESS : PITATA_WATCH_TIME_SET_ERROR);
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            // Bytes 4 to 6 are read below, so failed or shorter reads are dropped silently, with
            // no broadcast.
            if (status != GattStatus.SUCCESS || value.length < 7) {
                return;
            }
            // Current Time layout: year (2 bytes), month, day, hours, minutes, seconds, ...
            Log.d(TAG, String.format(Locale.US, "Pitata Watch time: %02d:%02d:%02d", value[4], value[5], value[6]));
        }
    };

    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            Log.d(TAG, "Found peripheral " + peripheral.getName());
            broadcast(PITATA_WATCH_DISCOVERED);
            // Stopping the scan before connecting means only the first matching watch is
            // connected; a second one in range is ignored.
            central.stopScan();
            central.connectPeripheral(peripheral, peripheralCallback);
        }

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            connectedPeripheral = peripheral;
            broadcast(PITATA_WATCH_CONNECTED);
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
            broadcast(PITATA_WATCH_CONNECTION_FAILED);
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
            connectedPeripheral = null;
            broadcast(PITATA_WATCH_DISCONNECTED);
        }
    };

    private PitataWatchBluetoothService(Context context) {
        this.context = context;
        // The central's callbacks run on a Handler bound to the looper of the thread that first
        // calls getInstance.
        central = new BluetoothCentralManager(context, bluetoothCentralManagerCallback, new Handler());
        // Scanning starts one second after construction, not at once, so a caller or test must let
        // that delay pass before any discovery is reported.
        handler.postDelayed(() -> central.scanForPeripheralsWithNames(new String[]{"Pitata Watch"}), 1000);
    }

    public static synchronized PitataWatchBluetoothService getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton holds no Activity; later
            // calls ignore their context argument.
            instance = new PitataWatchBluetoothService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only asks the library to drop the link; connectedPeripheral stays set until
     * onDisconnectedPeripheral clears it and broadcasts DISCONNECTED. Does nothing when no watch
     * is connected.
     */
    public void disconnect() {
        if (connectedPeripheral != null) {
            central.cancelConnection(connectedPeripheral);
        }
    }

    /**
     * Sets the watch to today's date at time, "HH:mm" or "HH:mm:ss" (24-hour), written with
     * response; the write's result is broadcast as TIME_SET_SUCCESS or TIME_SET_ERROR.
     */
    public void sendTime(String time) {
        BluetoothGattCharacteristic characteristic = getCurrentTimeCharacteristic();
        // The pattern is chosen by length: "21:45" (5 characters) is parsed as HH:mm with seconds
        // 0, and "21:45:30" (8 characters) as HH:mm:ss.
        SimpleDateFormat format = new SimpleDateFormat(time.length() > 5 ? "HH:mm:ss" : "HH:mm", Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as "25:99" instead of rolling them
        // over into the next day.
        format.setLenient(false);
        Calendar parsed = Calendar.getInstance();
        try {
            // Only the time fields of parsed are used below; the date always comes from now.
            parsed.setTime(format.parse(time));
        } catch (ParseException e) {
            Log.d(TAG, "Not a time: " + time);
            broadcast(PITATA_WATCH_TIME_SET_ERROR);
            return;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Ten bytes: the year's low byte then its high byte, and the month made one-based because
        // Calendar.MONTH starts at 0. Then come the day, the parsed hours, minutes and seconds,
        // the weekday and two trailing bytes. Weekday trace: Sunday is 1, so (1 + 5) % 7 + 1 = 7;
        // Monday is 2, so 7 % 7 + 1 = 1; Saturday is 7, so 12 % 7 + 1 = 6.
        byte[] value = {(byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) parsed.get(Calendar.HOUR_OF_DAY),
                (byte) parsed.get(Calendar.MINUTE), (byte) parsed.get(Calendar.SECOND),
                // Calendar counts from Sunday = 1, the Current Time Service from Monday = 1
                (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1),
                0, 1}; // fractions256, adjust reason: manual time update
        // A null characteristic short-circuits before connectedPeripheral is touched, which also
        // covers the not-connected case. A write call that returns false is reported at once; an
        // accepted write is reported later by onCharacteristicWrite.
        if (characteristic == null || !connectedPeripheral.writeCharacteristic(characteristic, value, WriteType.WITH_RESPONSE)) {
            broadcast(PITATA_WATCH_TIME_SET_ERROR);
        }
    }

    /**
     * The watch's time arrives in onCharacteristicUpdate, which logs it.
     */
    public void getTimeFromPitataWatch() {
        // Without a connected watch offering the time characteristic, nothing is read and nothing
        // is broadcast.
        BluetoothGattCharacteristic characteristic = getCurrentTimeCharacteristic();
        if (characteristic != null) {
            connectedPeripheral.readCharacteristic(characteristic);
        }
    }

    /**
     * Returns null when no watch is connected or the connected one does not offer the Current Time
     * characteristic.
     */
    private BluetoothGattCharacteristic getCurrentTimeCharacteristic() {
        if (connectedPeripheral == null) {
            return null;
        }
        return connectedPeripheral.getCharacteristic(CURRENT_TIME_SERVICE_UUID, CURRENT_TIME_CHARACTERISTIC_UUID);
    }

    /**
     * The intent names no component, so any receiver registered for PITATA_WATCH_INTENT receives
     * it.
     */
    private void broadcast(String messageType) {
        Intent intent = new Intent(PITATA_WATCH_INTENT);
        intent.putExtra(PITATA_WATCH_MESSAGE_TYPE, messageType);
        context.sendBroadcast(intent);
    }
}
