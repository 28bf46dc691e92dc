/*
 * Stand-in for the outside smart-link library that the app calls by its short names and that no
 * registry serves. Written from its callers. It hands the Wi-Fi name and password to devices not
 * yet on the network as UDP datagrams, again and again until stopped or its time ends, and reports
 * each device that replies. Settings (system properties): smartlink.host, where the datagrams go
 * (default the LAN broadcast address), and smartlink.port (default 49999).
 *
 * A datagram is UTF-8 text of four lines: "V<version>", "SSID:<ssid>", "PASSWORD:<password>",
 * "OTHERS:<others>". A device replies "<mac>,<name>"; the reply's source address is its IP.
 */
package com.d.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public abstract class b_2 {
    private static final String TAG = "SmartLinkStandIn";
    private static final long SEND_INTERVAL = 500L;
    private static final long DEFAULT_TIMEOUT = 60000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int version;
    private volatile c_2 listener;
    private String others = "";
    private long timeout = DEFAULT_TIMEOUT;
    private volatile DatagramSocket socket;
    private int linkedCount;
    private final Runnable timeoutTask = this::onTimeout;

    protected b_2(int version) {
        this.version = version;
    }

    /**
     * Sets the listener, or clears it with null.
     */
    public void a(c_2 listener) {
        this.listener = listener;
    }

    /**
     * The "others" text sent along with the credentials.
     */
    public void a(String others) {
        this.others = others == null ? "" : others;
    }

    /**
     * The time a run lasts, taken as minutes.
     */
    public void a(int minutes) {
        timeout = minutes * 60000L;
    }

    /**
     * Starts a run: password first, then SSID, as the callers pass them.
     */
    public void a(Context context, String password, String ssid) throws IOException {
        e();
        String payload = "V" + version + "\nSSID:" + ssid + "\nPASSWORD:" + password + "\nOTHERS:" + others;
        InetAddress host = InetAddress.getByName(System.getProperty("smartlink.host", "255.255.255.255"));
        int port = Integer.getInteger("smartlink.port", 49999);
        DatagramSocket runSocket = new DatagramSocket();
        runSocket.setBroadcast(true);
        socket = runSocket;
        linkedCount = 0;
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        new Thread(() -> send(runSocket, new DatagramPacket(data, data.length, host, port)), "smartlink-send").start();
        new Thread(() -> receive(runSocket), "smartlink-receive").start();
        handler.postDelayed(timeoutTask, timeout);
    }

    /**
     * Stops the run.
     */
    public void e() {
        handler.removeCallbacks(timeoutTask);
        DatagramSocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }

    private void send(DatagramSocket runSocket, DatagramPacket packet) {
        while (!runSocket.isClosed()) {
            try {
                runSocket.send(packet);
                Thread.sleep(SEND_INTERVAL);
            } catch (IOException | InterruptedException e) {
                Log.d(TAG, "send stopped: " + e.getMessage());
                return;
            }
        }
    }

    private void receive(DatagramSocket runSocket) {
        byte[] buffer = new byte[512];
        while (!runSocket.isClosed()) {
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            try {
                runSocket.receive(reply);
            } catch (IOException e) {
                return;
            }
            String[] fields = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim().split(",", 2);
            if (fields.length == 2) {
                d device = new d(fields[0], reply.getAddress().getHostAddress(), fields[1]);
                handler.post(() -> onLinked(runSocket, device));
            }
        }
    }

    private void onLinked(DatagramSocket runSocket, d device) {
        c_2 current = listener;
        if (runSocket == socket && current != null) {
            linkedCount++;
            current.a(device);
        }
    }

    private void onTimeout() {
        e();
        c_2 current = listener;
        if (current != null) {
            if (linkedCount > 0) {
                current.o();
            } else {
                current.p();
            }
        }
    }
}
