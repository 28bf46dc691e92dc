/*
 * Stand-in for part of an outside BLE library that the app calls by its short names and that no
 * registry serves. Written from its callers; it hands on to Android's own Bluetooth LE calls.
 */
package com.b.a.e;

/**
 * Scan rule: whether connections auto-connect, and how long a scan lasts.
 */
public class b {
    public final boolean autoConnect;
    public final long scanTimeout;

    b(boolean autoConnect, long scanTimeout) {
        this.autoConnect = autoConnect;
        this.scanTimeout = scanTimeout;
    }

    public static class a {
        private boolean autoConnect = false;
        private long scanTimeout = 10000L;

        public a a(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public a a(long scanTimeout) {
            this.scanTimeout = scanTimeout;
            return this;
        }

        public b a() {
            return new b(autoConnect, scanTimeout);
        }
    }
}
