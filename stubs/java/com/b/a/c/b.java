/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.c;

import android.bluetooth.BluetoothDevice;

/**
 * A found device; two are equal when their addresses are.
 */
public class b {
    private final BluetoothDevice device;

    public b(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The name.
     */
    public String a() {
        return device.getName();
    }

    /**
     * The MAC address.
     */
    public String b() {
        return device.getAddress();
    }

    /**
     * The platform device.
     */
    public BluetoothDevice c() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof b && b().equals(((b) o).b());
    }

    @Override
    public int hashCode() {
        return b().hashCode();
    }
}
