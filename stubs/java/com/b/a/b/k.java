/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.b;

/**
 * Write callback: each packet sent (its number, the count, its bytes), or the failure.
 */
public interface k {
    void a(int current, int total, byte[] justWrite);

    void a(com.b.a.d.a exception);
}
