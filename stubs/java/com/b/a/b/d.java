/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.b;

/**
 * MTU callback: the MTU set, or the failure.
 */
public interface d {
    void a(int mtu);

    void a(com.b.a.d.a exception);
}
