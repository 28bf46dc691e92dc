/*
 * Stand-in for the outside BLE library that the app calls by its short names and that no registry
 * serves. Written from its callers; it hands on to Android's own Bluetooth LE calls
 * (BluetoothLeScanner, BluetoothDevice.connectGatt, BluetoothGatt) and delivers every callback on
 * the main thread.
 */
package com.b.a;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.b.a.b.d;
import com.b.a.b.e;
import com.b.a.b.i;
import com.b.a.b.k;
import com.b.a.c.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class a_2 {
    private static final String TAG = "BleStandIn";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final a_2 INSTANCE = new a_2();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<b> found = new ArrayList<>();
    private Application context;
    private boolean log;
    private int reconnectCount;
    private long reconnectInterval;
    private int connectTimeout = 10000;
    private int operateTimeout = 5000;
    private com.b.a.e.b scanRule = new com.b.a.e.b.a().a();
    private ScanCallback scanCallback;
    private i scanListener;
    private final Runnable scanTimeout = this::k;

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(Application application) {
        context = application;
    }

    public a_2 a(boolean enableLog) {
        log = enableLog;
        return this;
    }

    public a_2 a(int count, long interval) {
        reconnectCount = count;
        reconnectInterval = interval;
        return this;
    }

    public a_2 a(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public a_2 b(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void a(com.b.a.e.b rule) {
        scanRule = rule;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Whether this phone has Bluetooth LE.
     */
    public boolean l() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter() != null;
    }

    /**
     * Whether Bluetooth is on.
     */
    public boolean n() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Turns Bluetooth on.
     */
    public void m() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    private void log(String msg) {
        if (log) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Scans for the scan rule's time, reporting each new device once.
     */
    public void a(i callback) {
        k();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        found.clear();
        if (scanner == null) {
            callback.a(false);
            callback.a(new ArrayList<>());
            return;
        }
        scanListener = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> onFound(new b(result.getDevice())));
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                handler.post(a_2.this::k);
            }
        };
        callback.a(true);
        scanner.startScan(scanCallback);
        if (scanRule.scanTimeout > 0) {
            handler.postDelayed(scanTimeout, scanRule.scanTimeout);
        }
    }

    private void onFound(b device) {
        if (scanListener != null && !found.contains(device)) {
            found.add(device);
            scanListener.a(device);
        }
    }

    /**
     * Stops the scan and reports what it found.
     */
    public void k() {
        handler.removeCallbacks(scanTimeout);
        i listener = scanListener;
        if (listener == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanListener = null;
        scanCallback = null;
        listener.a(new ArrayList<>(found));
    }

    public BluetoothGatt a(b device, com.b.a.b.b callback) {
        Connection connection = new Connection(device, callback);
        connections.put(device.b(), connection);
        callback.a();
        connection.connect();
        return connection.gatt;
    }

    public void a(b device, int mtu, d callback) {
        Connection connection = connections.get(device.b());
        if (connection == null || connection.gatt == null) {
            handler.post(() -> callback.a(new com.b.a.d.a("device not connected")));
            return;
        }
        connection.mtuCallback = callback;
        connection.startOperation();
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuFailed("request mtu failed");
        }
    }

    /**
     * Writes the data in packets of the MTU's payload size.
     */
    public void a(b device, String service, String characteristic, byte[] data, k callback) {
        Connection connection = connections.get(device.b());
        BluetoothGattCharacteristic target = connection == null ? null : connection.find(service, characteristic);
        if (target == null) {
            handler.post(() -> callback.a(new com.b.a.d.a("characteristic not found")));
            return;
        }
        connection.write(target, data, callback);
    }

    public void a(b device, String service, String characteristic, e callback) {
        a(device, service, characteristic, true, callback);
    }

    /**
     * Turns notifications on; writeDescriptor says whether the characteristic's client
     * configuration descriptor is written too.
     */
    public void a(b device, String service, String characteristic, boolean writeDescriptor, e callback) {
        listen(device, service, characteristic, writeDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, callback);
    }

    public void a(b device, String service, String characteristic, com.b.a.b.c callback) {
        listen(device, service, characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, callback);
    }

    private void listen(b device, String service, String characteristic, boolean writeDescriptor, byte[] value, e callback) {
        Connection connection = connections.get(device.b());
        BluetoothGattCharacteristic target = connection == null ? null : connection.find(service, characteristic);
        if (target == null || !connection.gatt.setCharacteristicNotification(target, true)) {
            handler.post(() -> callback.a(new com.b.a.d.a("notification not available")));
            return;
        }
        connection.listeners.put(target.getUuid(), callback);
        BluetoothGattDescriptor descriptor = writeDescriptor ? target.getDescriptor(CLIENT_CONFIG) : null;
        if (descriptor == null) {
            handler.post(callback::a);
            return;
        }
        descriptor.setValue(value);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            handler.post(() -> callback.a(new com.b.a.d.a("write descriptor failed")));
        }
    }

    /**
     * Disconnects one device.
     */
    public void c(b device) {
        Connection connection = connections.get(device.b());
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Disconnects every device.
     */
    public void o() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.disconnect();
        }
    }

    /**
     * Stops the scan, disconnects everything and drops pending callbacks.
     */
    public void p() {
        k();
        o();
        connections.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private class Connection extends BluetoothGattCallback {
        final b device;
        final com.b.a.b.b callback;
        final Map<UUID, e> listeners = new HashMap<>();
        BluetoothGatt gatt;
        d mtuCallback;
        int payloadSize = 20;
        int retries = 0;
        boolean connected = false;
        boolean active = false;
        private BluetoothGattCharacteristic writing;
        private byte[][] packets;
        private int sent;
        private k writeCallback;
        private final Runnable connectTimeoutTask = () -> failed("connect timeout");
        private final Runnable operateTimeoutTask = () -> operationFailed("operation timeout");

        Connection(b device, com.b.a.b.b callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            gatt = device.c().connectGatt(context, scanRule.autoConnect, this);
            handler.postDelayed(connectTimeoutTask, connectTimeout);
        }

        void disconnect() {
            active = true;
            if (gatt != null) {
                gatt.disconnect();
            }
        }

        BluetoothGattCharacteristic find(String service, String characteristic) {
            BluetoothGattService gattService = gatt == null ? null : gatt.getService(UUID.fromString(service));
            return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
        }

        void startOperation() {
            handler.removeCallbacks(operateTimeoutTask);
            handler.postDelayed(operateTimeoutTask, operateTimeout);
        }

        void operationFailed(String why) {
            if (mtuCallback != null) {
                mtuFailed(why);
            }
            if (writeCallback != null) {
                writeFailed(why);
            }
        }

        void mtuFailed(String why) {
            handler.removeCallbacks(operateTimeoutTask);
            d listener = mtuCallback;
            mtuCallback = null;
            handler.post(() -> listener.a(new com.b.a.d.a(why)));
        }

        void write(BluetoothGattCharacteristic target, byte[] data, k callback) {
            int count = Math.max(1, (data.length + payloadSize - 1) / payloadSize);
            packets = new byte[count][];
            for (int index = 0; index < count; index++) {
                packets[index] = Arrays.copyOfRange(data, index * payloadSize, Math.min(data.length, (index + 1) * payloadSize));
            }
            writing = target;
            writeCallback = callback;
            sent = 0;
            writeNext();
        }

        private void writeNext() {
            startOperation();
            writing.setValue(packets[sent]);
            writing.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(writing)) {
                writeFailed("write characteristic failed");
            }
        }

        private void writeFailed(String why) {
            handler.removeCallbacks(operateTimeoutTask);
            k listener = writeCallback;
            writeCallback = null;
            handler.post(() -> listener.a(new com.b.a.d.a(why)));
        }

        private void failed(String why) {
            handler.removeCallbacks(connectTimeoutTask);
            if (gatt != null) {
                gatt.close();
            }
            if (retries < reconnectCount && !active) {
                retries++;
                log("reconnect " + retries + " after " + why);
                handler.postDelayed(this::connect, reconnectInterval);
                return;
            }
            connections.remove(device.b());
            handler.post(() -> callback.a(device, new com.b.a.d.a(why)));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log("connection state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    handler.post(() -> failed("discover services failed"));
                }
            } else if (connected) {
                connected = false;
                gatt.close();
                connections.remove(device.b());
                handler.post(() -> callback.a(active, device, gatt, status));
            } else {
                handler.post(() -> failed("connection failed, status " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handler.post(() -> failed("discover services failed, status " + status));
                return;
            }
            handler.removeCallbacks(connectTimeoutTask);
            connected = true;
            handler.post(() -> callback.a(device, gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mtuCallback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mtuFailed("mtu status " + status);
                return;
            }
            handler.removeCallbacks(operateTimeoutTask);
            payloadSize = mtu - 3;
            d listener = mtuCallback;
            mtuCallback = null;
            handler.post(() -> listener.a(mtu));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (writeCallback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeFailed("write status " + status);
                return;
            }
            handler.removeCallbacks(operateTimeoutTask);
            k listener = writeCallback;
            byte[] packet = packets[sent];
            int current = ++sent;
            int total = packets.length;
            if (sent >= packets.length) {
                writeCallback = null;
            }
            handler.post(() -> {
                listener.a(current, total, packet);
                if (current < total && writeCallback == listener) {
                    writeNext();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            e listener = listeners.get(descriptor.getCharacteristic().getUuid());
            if (listener == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(listener::a);
            } else {
                handler.post(() -> listener.a(new com.b.a.d.a("write descriptor status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            e listener = listeners.get(characteristic.getUuid());
            byte[] value = characteristic.getValue();
            if (listener != null && value != null) {
                byte[] data = value.clone();
                handler.post(() -> listener.a(data));
            }
        }
    }
}
