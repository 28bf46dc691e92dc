/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.d;

/**
 * A failed BLE operation.
 */
public class a {
    private final String description;

    public a(String description) {
        this.description = description;
    }

    public String b() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException: " + description;
    }
}
