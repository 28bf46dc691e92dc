package com.cyvilor.netconfig.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cyvilor.netconfig.NetConfigApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends the home network's SSID and password to the device whose hotspot the phone has joined, as
 * the line "configWIFIpassword:ssid,password" over TCP to the hotspot's gateway on DEVICE_PORT. It
 * tries again a second apart until the device answers or stop() is called.
 */
public class WifiConfigSender implements Runnable {
    /**
     * The port the device listens on while it runs its hotspot.
     */
    public static final int DEVICE_PORT = 8266;
    private static final int RETRY_INTERVAL = 1000;
    private static final int SOCKET_TIMEOUT = 3000;

    private final String ssid;
    private final String password;
    private final ConfigCallback callback;
    private volatile boolean running = true;
    private volatile Socket socket;

    public WifiConfigSender(String ssid, String password, ConfigCallback callback) {
        this.ssid = ssid;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        while (running) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(gatewayAddress(), DEVICE_PORT), SOCKET_TIMEOUT);
                socket.setSoTimeout(SOCKET_TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write(("configWIFIpassword:" + ssid + "," + password + "\n").getBytes("utf-8"));
                out.flush();
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8")).readLine();
                if (reply != null && running) {
                    Logger.logWarning("device answered " + reply);
                    running = false;
                    callback.onConfigSuccess();
                }
            } catch (IOException e) {
                Logger.logWarning("send wifi config failed: " + e.getMessage());
            } finally {
                closeSocket();
            }
            if (running) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void stop() {
        running = false;
        closeSocket();
    }

    private void closeSocket() {
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The hotspot's gateway from the Wi-Fi DHCP info, which holds it in little-endian order.
     */
    private static String gatewayAddress() {
        WifiManager wifiManager = (WifiManager) NetConfigApp.getInstance().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager.getDhcpInfo().gateway;
        return (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff) + "." + (gateway >>> 24);
    }

    public interface ConfigCallback {
        void onConfigSuccess();
    }
}
