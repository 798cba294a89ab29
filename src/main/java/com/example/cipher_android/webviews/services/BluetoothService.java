package com.example.cipher_android.webviews.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.welie.blessed.BluetoothBytesParser;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.ConnectionPriority;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.ScanFailure;
import com.welie.blessed.WriteType;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Process-wide singleton that owns one BLE central. Every state change is broadcast as a
 * PEEKSMITH_INTENT whose PEEKSMITH_MESSAGE_TYPE extra holds one of the constants below.
 */
public class BluetoothService {
    private static final UUID PS3_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID PS3_TEXT_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static final String PEEKSMITH_CONNECTED = "PEEKSMITH_CONNECTED";
    public static final String PEEKSMITH_DISCONNECTED = "PEEKSMITH_DISCONNECTED";
    public static final String PEEKSMITH_CONNECTION_FAILED = "PEEKSMITH_CONNECTION_FAILED";
    public static final String PEEKSMITH_DISCOVERED = "PEEKSMITH_DISCOVERED";
    public static final String PEEKSMITH_INTENT = "PEEKSMITH_INTENT";
    public static final String PEEKSMITH_MESSAGE_SENT_ERROR = "PEEKSMITH_MESSAGE_SENT_ERROR";
    public static final String PEEKSMITH_MESSAGE_SENT_SUCCESS = "PEEKSMITH_MESSAGE_SENT_SUCCESS";
    public static final String PEEKSMITH_MESSAGE_TYPE = "PEEKSMITH_MESSAGE_TYPE";

    private static BluetoothService instance = null;
    private int currentTimeCounter = 0;
    /**
     * The no-arg Handler binds to the looper of the thread that first calls getInstance, so that
     * thread must have a Looper.
     */
    private final Handler handler = new Handler();
    /**
     * Set on connect and never cleared on disconnect, so writes after a disconnect still target
     * the last connected peripheral.
     */
    private static BluetoothPeripheral connectedPeripheral;
    private final Context context;


    public BluetoothCentralManager central;

    private final BluetoothPeripheralCallback peripheralCallback  = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {

            Log.d("some tag", peripheral.getName());
            // Case-insensitive substring match, looser than the exact-name filter used in
            // startScan.
            if (!peripheral.getName().toLowerCase().contains("peeksmith")) {
                return;
            }

            // Only matching devices get the MTU and priority requests. Others keep their defaults.
            peripheral.requestMtu(185);
            peripheral.requestConnectionPriority(ConnectionPriority.HIGH);

        }

        @Override
        public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {
            if (status == GattStatus.SUCCESS) {
                Log.d("BTHandler", "SUCCESS: Notify set to '%s' for %s" + peripheral.isNotifying(characteristic) + " " + characteristic.getUuid());
            } else {
                Log.d("BTHandler", "ERROR: Changing notification state failed for %s (%s)" + characteristic.getUuid() + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            if (status == GattStatus.SUCCESS) {

            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            if (status != GattStatus.SUCCESS) {
                return;
            }
        }

        @Override
        public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {
            Log.d("BTHandler", "new MTU set: %d" + mtu);
        }
    };

    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.d("BTHandler", "connected to '%s'" + peripheral.getName());
            connectedPeripheral = peripheral;
            Intent intent = new Intent(PEEKSMITH_INTENT);
            // The CONNECTED broadcast goes out before the greeting write, so receivers see it even
            // if that write then fails.
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_CONNECTED);
            context.sendBroadcast(intent);
            writeToPeekSmith("CIPHER");
        }

        @Override
        public void onConnectionFailed(final BluetoothPeripheral peripheral, final HciStatus status) {
            Log.d("BTHandler", "connection '%s' failed with status %s" + peripheral.getName() + status);

            Intent intent = new Intent(PEEKSMITH_INTENT);
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_CONNECTION_FAILED);
            context.sendBroadcast(intent);
        }

        @Override
        public void onDisconnectedPeripheral(final BluetoothPeripheral peripheral, final HciStatus status) {
            Log.d("BTHandler", "disconnected '%s' with status %s" + peripheral.getName() + status);

            // Reconnect to this device when it becomes available again
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    central.autoConnectPeripheral(peripheral, peripheralCallback);
                    Intent intent = new Intent(PEEKSMITH_INTENT);
                    intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_DISCONNECTED);
                    context.sendBroadcast(intent);
                }
            }, 5000);
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            Log.d("BTHandler", "Found peripheral '%s'" + peripheral.getName());
            if (!peripheral.getName().toLowerCase().contains("peeksmith")) {
                return;
            }

            Intent intent = new Intent(PEEKSMITH_INTENT);
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_DISCOVERED);
            context.sendBroadcast(intent);

            // Scanning stops before connecting, so only the first matching device is used and no
            // later discoveries are reported.
            central.stopScan();
            central.connectPeripheral(peripheral, peripheralCallback);
        }

        @Override
        public void onBluetoothAdapterStateChanged(int state) {
            Log.d("BTHandler", "bluetooth adapter changed state to %d" + state);
            if (state == BluetoothAdapter.STATE_ON) {
                // Bluetooth is on now, start scanning again
                central.startPairingPopupHack();
                startScan();
            }
        }

        @Override
        public void onScanFailed(ScanFailure scanFailure) {
            Log.d("BTHandler", "scanning failed with error %s" + scanFailure);
        }
    };

    private BluetoothService(Context context) {
        this.context = context;

        //create a Central
        central = new BluetoothCentralManager(context, bluetoothCentralManagerCallback, new Handler());

        // Hack popup handler
        central.startPairingPopupHack();

        startScan();
    }

    public static synchronized BluetoothService getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an Activity. Only the first
            // caller's context is used; later arguments are ignored.
            instance = new BluetoothService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Disconnects the PeekSmith, if the service has connected one; like a lost link, it is
     * reconnected when available again.
     */
    public static synchronized void disconnect() {
        if (instance != null && connectedPeripheral != null) {
            instance.central.cancelConnection(connectedPeripheral);
        }
    }

    /**
     * Frames data as "#" + data + "\n" in UTF-8, e.g. "HI" becomes "#HI\n", 4 bytes.
     * WITHOUT_RESPONSE gets no acknowledgement, so SENT_SUCCESS only means the call returned
     * without throwing.
     */
    public void writeToPeekSmith(String data) {
        if (connectedPeripheral == null) {
            return;
        }

        connectedPeripheral.getService(PS3_SERVICE_UUID);
        BluetoothGattCharacteristic ps3TextCharacteristic = getTextCharacteristic();

        byte[] value = ("#" + data + "\n").getBytes(StandardCharsets.UTF_8);
        new BluetoothBytesParser().setString(("#" + data + "\n"));
        try {
            connectedPeripheral.writeCharacteristic(ps3TextCharacteristic, value, WriteType.WITHOUT_RESPONSE);
            Log.d("Sent","Sent");
            Intent intent = new Intent(PEEKSMITH_INTENT);
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_MESSAGE_SENT_SUCCESS);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // The error frame goes to the same characteristic without its own try block, so it is
            // skipped when the characteristic is missing.
            byte[] long_msg_value = ("#" + "err:long msg" + "\n").getBytes(StandardCharsets.UTF_8);
            Intent intent = new Intent(PEEKSMITH_INTENT);
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_MESSAGE_SENT_ERROR);
            context.sendBroadcast(intent);

            if (ps3TextCharacteristic != null) {
                connectedPeripheral.writeCharacteristic(ps3TextCharacteristic, long_msg_value, WriteType.WITHOUT_RESPONSE);
            }
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Looks up the text characteristic by the fixed UUIDs first. If that fails, it retries with
     * type-3 name-based UUIDs built from the strings "ffe0" and "ffe1". May return null.
     */
    private BluetoothGattCharacteristic getTextCharacteristic() {
        BluetoothGattCharacteristic ps3TextCharacteristic = connectedPeripheral.getCharacteristic(PS3_SERVICE_UUID, PS3_TEXT_CHARACTERISTIC_UUID);

        if (ps3TextCharacteristic == null) {
            UUID PS3_SERVICE_UUID = UUID.nameUUIDFromBytes("ffe0".getBytes());
            UUID PS3_TEXT_CHARACTERISTIC_UUID = UUID.nameUUIDFromBytes("ffe1".getBytes());
            ps3TextCharacteristic = connectedPeripheral.getCharacteristic(PS3_SERVICE_UUID, PS3_TEXT_CHARACTERISTIC_UUID);
        }
        return ps3TextCharacteristic;
    }

    public void vibratePeekSmith() {
        if (connectedPeripheral == null) {
            return;
        }

        BluetoothGattCharacteristic ps3TextCharacteristic = getTextCharacteristic();
        // Unlike writeToPeekSmith, this returns silently when the characteristic is missing, with
        // no broadcast.
        if (ps3TextCharacteristic == null) {
            return;
        }
        // Uses a "~" prefix instead of "#". The fallback error frame below still uses "#".
        byte[] value = ("~" + "...---..." + "\n").getBytes(StandardCharsets.UTF_8);
        new BluetoothBytesParser().setString(("~" + "...---..." + "\n"));


        try {
            connectedPeripheral.writeCharacteristic(ps3TextCharacteristic, value, WriteType.WITHOUT_RESPONSE);
            Log.d("Sent","Sent");
            Intent intent = new Intent(PEEKSMITH_INTENT);
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_MESSAGE_SENT_SUCCESS);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            byte[] long_msg_value = ("#" + "err:long msg" + "\n").getBytes(StandardCharsets.UTF_8);
            Intent intent = new Intent(PEEKSMITH_INTENT);
            intent.putExtra(PEEKSMITH_MESSAGE_TYPE,PEEKSMITH_MESSAGE_SENT_ERROR);
            context.sendBroadcast(intent);

            connectedPeripheral.writeCharacteristic(ps3TextCharacteristic, long_msg_value, WriteType.WITHOUT_RESPONSE);
            Log.e("Exception", e.toString());
        }
    }

    /**
     * The filter is the exact advertised name "PeekSmith", and the scan starts 1000 ms after the
     * call. Each call posts another delayed scan.
     */
    private void startScan() {
        // Scan for peripherals with a certain name
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                central.scanForPeripheralsWithNames(new String[]{
                        "PeekSmith",
                });
            }
        }, 1000);
    }

}
