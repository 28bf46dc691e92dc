/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.b;

import java.util.List;

/**
 * Scan callback: started, each new device once, all found when the scan ends.
 */
public interface i {
    void a(boolean success);

    void a(com.b.a.c.b device);

    void a(List<com.b.a.c.b> devices);
}
