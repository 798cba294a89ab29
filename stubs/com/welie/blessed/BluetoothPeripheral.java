/*
 * Stand-in for the BLE library com.welie.blessed, which no reachable registry serves. Written from
 * this app's calls on Android's own android.bluetooth API, with only the members the app calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;

/**
 * One BLE peripheral. On connect its services are discovered first; then the peripheral's
 * onServicesDiscovered and the central's onConnectedPeripheral are called, in that order.
 */
public class BluetoothPeripheral {
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DEFAULT_MTU = 23;

    private final BluetoothCentralManager central;
    private final BluetoothDevice device;
    private BluetoothPeripheralCallback peripheralCallback;
    private BluetoothGatt gatt;
    private boolean connected;
    private int currentMtu = DEFAULT_MTU;
    String advertisedName = "";

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            central.handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    currentMtu = DEFAULT_MTU;
                    if (connected) {
                        connected = false;
                        central.callback.onDisconnectedPeripheral(BluetoothPeripheral.this, HciStatus.fromValue(status));
                    } else {
                        central.callback.onConnectionFailed(BluetoothPeripheral.this, HciStatus.fromValue(status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            central.handler.post(() -> {
                peripheralCallback.onServicesDiscovered(BluetoothPeripheral.this);
                central.callback.onConnectedPeripheral(BluetoothPeripheral.this);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            central.handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    currentMtu = mtu;
                }
                peripheralCallback.onMtuChanged(BluetoothPeripheral.this, mtu, GattStatus.fromValue(status));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            central.handler.post(() -> peripheralCallback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, GattStatus.fromValue(status)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            central.handler.post(() -> peripheralCallback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.fromValue(status)));
        }
    };

    BluetoothPeripheral(BluetoothCentralManager central, BluetoothDevice device) {
        this.central = central;
        this.device = device;
    }

    void connect(BluetoothPeripheralCallback peripheralCallback, boolean autoConnect) {
        this.peripheralCallback = peripheralCallback;
        gatt = device.connectGatt(central.context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void cancelConnection() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public String getName() {
        String name = device.getName();
        return name != null ? name : advertisedName;
    }

    public BluetoothGattService getService(UUID serviceUUID) {
        return gatt == null ? null : gatt.getService(serviceUUID);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    /**
     * Throws IllegalArgumentException when value does not fit in one packet of the current MTU.
     * Returns whether the write was started; its result arrives in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType) {
        if (value.length > currentMtu - 3) {
            throw new IllegalArgumentException("value of " + value.length + " bytes is longer than MTU " + currentMtu + " allows");
        }
        characteristic.setWriteType(writeType.writeType);
        characteristic.setValue(value);
        // Here the write goes straight to BluetoothGatt with no queue, so a read or write issued
        // before the previous one completes may return false. blessed instead queues each GATT
        // operation and runs them one at a time.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * The value arrives in onCharacteristicUpdate.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt.readCharacteristic(characteristic);
    }

    public boolean requestMtu(int mtu) {
        return gatt.requestMtu(mtu);
    }

    public boolean requestConnectionPriority(ConnectionPriority priority) {
        return gatt.requestConnectionPriority(priority.value);
    }

    /**
     * Here the answer comes from the cached value of the CCC descriptor, unlike blessed, which
     * keeps a set of characteristics updated from notify results. The answer is true only once
     * that value has been set and is not the disable value.
     */
    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        return descriptor != null && descriptor.getValue() != null
                && !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }
}
