/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.b;

import android.bluetooth.BluetoothGatt;

/**
 * Connect callback: started, connected (services discovered), failed, disconnected.
 */
public interface b {
    void a();

    void a(com.b.a.c.b device, BluetoothGatt gatt, int status);

    void a(com.b.a.c.b device, com.b.a.d.a exception);

    void a(boolean isActiveDisConnected, com.b.a.c.b device, BluetoothGatt gatt, int status);
}
