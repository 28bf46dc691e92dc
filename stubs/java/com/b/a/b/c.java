/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.b;

/**
 * Indicate callback, of the same shape as the notify one.
 */
public interface c extends e {
}
