/*
 * Stand-in for part of an outside smart-link library that the app calls by its short names and that
 * no registry serves. Written from its callers.
 */
package com.d.b;

/**
 * Smart-link listener, called on the main thread: a device linked, completed (the time ended
 * after at least one device linked), timed out (none did).
 */
public interface c_2 {
    void a(d device);

    void o();

    void p();
}
