/*
 * Stand-in for part of an outside smart-link library that the app calls by its short names and that
 * no registry serves. Written from its callers.
 */
package com.d.b;

/**
 * A device that joined the network, as its reply tells it.
 */
public class d {
    private final String mac;
    private final String ip;
    private final String name;

    public d(String mac, String ip, String name) {
        this.mac = mac;
        this.ip = ip;
        this.name = name;
    }

    /**
     * The MAC address.
     */
    public String a() {
        return mac;
    }

    /**
     * The IP address the reply came from.
     */
    public String b() {
        return ip;
    }

    /**
     * The device's name.
     */
    public String c() {
        return name;
    }
}
