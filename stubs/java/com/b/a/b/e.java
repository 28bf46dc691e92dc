/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.b;

/**
 * Notify callback: turned on, failed, data changed.
 */
public interface e {
    void a();

    void a(com.b.a.d.a exception);

    void a(byte[] data);
}
