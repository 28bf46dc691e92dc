/*
 * Service that owns one GATT connection. onStartCommand reads the device address and connects.
 * gattCallback then discovers the service, keeps its write characteristic, enables notifications
 * and broadcasts the outcome. commandReceiver is registered in onCreate and removed in onDestroy;
 * it turns send requests into characteristic writes and close requests into a disconnect and
 * stopSelf. writeCharacteristic is non-null only between a successful discovery and the next
 * disconnect or close, and every send checks it.
 */
package com.cyvilor.netconfig.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.cyvilor.netconfig.ui.ConnectBleActivity;
import com.cyvilor.netconfig.wifi.Constants;
import com.cyvilor.netconfig.wifi.Logger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Connects GATT to the A6 device whose address it is started with, and relays between it and
 * ConnectBleActivity by broadcasts: the connection state, each ACTION_SEND_MESSAGE text written to
 * the device, each notification received, and ACTION_CLOSE_CONNECT to end.
 */
public class BLEService extends Service {
    private static final UUID SERVICE_UUID = UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These texts are sent as the ACTION_CONNECT_STATE extra, so receivers get the text itself,
     * not a code.
     */
    private static final String STATE_READY = "连接成功,请发送数据";
    private static final String STATE_FAILED = "连接失败";
    private static final String STATE_DISCONNECTED = "连接断开";

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectBleActivity.ACTION_SEND_MESSAGE.equals(intent.getAction())) {
                String message = intent.getStringExtra(ConnectBleActivity.ACTION_SEND_MESSAGE);
                // Until services are discovered, and after a disconnect, writeCharacteristic is
                // null and the message is dropped without reply.
                if (gatt != null && writeCharacteristic != null && message != null) {
                    // The text goes as UTF-8 bytes in one characteristic write; for example, "ab"
                    // is two bytes.
                    writeCharacteristic.setValue(message.getBytes(StandardCharsets.UTF_8));
                    gatt.writeCharacteristic(writeCharacteristic);
                }
            } else if (ConnectBleActivity.ACTION_CLOSE_CONNECT.equals(intent.getAction())) {
                closeGatt();
                // onDestroy then unregisters the receiver, and its own closeGatt finds gatt
                // already null.
                stopSelf();
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // discoverServices returns false when the request can't be started.
                // onServicesDiscovered then never comes, so the failure is reported here.
                if (!gatt.discoverServices()) {
                    broadcastState(STATE_FAILED);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A null write characteristic means discovery never succeeded, so the link counts
                // as failed rather than dropped. Clearing it makes later sends no-ops.
                broadcastState(writeCharacteristic == null ? STATE_FAILED : STATE_DISCONNECTED);
                writeCharacteristic = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || notify == null) {
                // Cleared so a partial match is never written to, and so a later disconnect
                // reports failure.
                writeCharacteristic = null;
                broadcastState(STATE_FAILED);
                return;
            }
            // Enabling the notification locally only routes notifications to
            // onCharacteristicChanged. Writing ENABLE_NOTIFICATION_VALUE to the client
            // configuration descriptor asks the device to send them.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            broadcastState(STATE_READY);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ConnectBleActivity.ACTION_RECEIVE_MESSAGE);
            // setPackage limits the broadcast to this app's own receivers.
            intent.setPackage(getPackageName());
            intent.putExtra(ConnectBleActivity.ACTION_RECEIVE_MESSAGE,
                    new String(characteristic.getValue(), StandardCharsets.UTF_8));
            // The UUID goes along so the receiver can tell which characteristic sent the value.
            intent.putExtra(ConnectBleActivity.EXTRA_RECEIVE_UUID, characteristic.getUuid().toString());
            sendBroadcast(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ConnectBleActivity.ACTION_SEND_MESSAGE);
        filter.addAction(ConnectBleActivity.ACTION_CLOSE_CONNECT);
        registerReceiver(commandReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null. A missing address or adapter is reported as failure, and no
        // connection is attempted.
        String address = intent == null ? null : intent.getStringExtra(Constants.keyDeviceAddress);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address == null || adapter == null) {
            broadcastState(STATE_FAILED);
            return START_NOT_STICKY;
        }
        // A new start replaces any earlier connection instead of leaving it open.
        closeGatt();
        Logger.logWarning("BLEService connecting " + address);
        // autoConnect false asks for a direct connection to this device now.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return START_NOT_STICKY;
    }

    private void broadcastState(String state) {
        Intent intent = new Intent(ConnectBleActivity.ACTION_CONNECT_STATE);
        intent.setPackage(getPackageName());
        intent.putExtra(ConnectBleActivity.ACTION_CONNECT_STATE, state);
        sendBroadcast(intent);
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(commandReceiver);
        closeGatt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
