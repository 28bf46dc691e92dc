/*
 * Manages one classic Bluetooth RFCOMM link through three worker threads. AcceptThread waits for
 * an incoming socket, ConnectThread opens an outgoing one, and ConnectedThread reads and writes on
 * whichever socket succeeded. The synchronized methods own state and the thread fields; start,
 * connect, connected and stop each cancel the threads the new state replaces before starting the
 * next. The caller learns of state changes and results only through Handler messages, and a failed
 * connect or a lost link falls back to listening through fail.
 */
package com.cyvilor.netconfig.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.wifi.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A classic Bluetooth serial link (RFCOMM, Serial Port Profile). It listens for an incoming
 * connection, connects to a device and reads and writes on the connected socket, reporting to the
 * handler: what 10 a new state (arg1), 4 connected (the device's name under "device_name"), 11
 * bytes read (arg1 the count), 3 bytes written, 5 a failure (under "toast").
 */
public class BleConnectionManager {
    /**
     * State values start at 5, and each is sent as arg1 of a what-10 message when set.
     */
    public static final int STATE_NONE = 5;
    public static final int STATE_LISTEN = 6;
    public static final int STATE_CONNECTING = 7;
    public static final int STATE_CONNECTED = 8;

    private static final String NAME = "NetConfig";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private int state = STATE_NONE;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BleConnectionManager(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private synchronized void setState(int newState) {
        state = newState;
        // Sent from whichever thread changes the state; the handler delivers it on its own looper.
        handler.obtainMessage(10, newState, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Listens for an incoming connection.
     */
    public synchronized void start() {
        cancelConnecting();
        cancelConnected();
        // An AcceptThread that is already waiting is kept, so calling start twice still leaves one
        // listener.
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelConnecting();
        cancelConnected();
        // A connect drops any pending or live link but leaves the listener running until a link is
        // made.
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        cancelConnected();
        // Once linked, listening stops too, so only one socket is served at a time.
        cancelAccepting();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        setState(STATE_CONNECTED);
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public synchronized void stop() {
        cancelConnecting();
        cancelConnected();
        cancelAccepting();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            // Bytes written before the link is up, or after it drops, are discarded with no
            // message.
            if (state != STATE_CONNECTED) {
                return;
            }
            thread = connectedThread;
        }
        // Writing outside the lock keeps a slow socket write from blocking start, connect and
        // stop.
        thread.write(out);
    }

    private void cancelAccepting() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private void cancelConnecting() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnected() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Tells the handler, then listens again.
     */
    private void fail(int messageId) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", context.getString(messageId));
        msg.setData(bundle);
        handler.sendMessage(msg);
        // connectThread is cleared so that start's cancelConnecting does not close the socket
        // again. For a lost link, start cancels the ConnectedThread, which is the calling thread
        // itself.
        synchronized (this) {
            connectThread = null;
        }
        start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.logWarning("close failed " + e.getMessage());
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket serverSocket;

        AcceptThread() {
            try {
                // If listening can't start, serverSocket stays null and run returns at once.
                serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Logger.logWarning("listen failed " + e.getMessage());
            }
        }

        @Override
        public void run() {
            // The loop stops once any link is up, or when accept throws after cancel closes the
            // server socket.
            while (serverSocket != null && BleConnectionManager.this.getState() != STATE_CONNECTED) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BleConnectionManager.this) {
                    // An accepted socket is used only while listening or connecting. If a link has
                    // been made meanwhile, that link wins and the extra socket is closed.
                    if (state == STATE_LISTEN || state == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                    } else {
                        close(socket);
                    }
                }
            }
        }

        void cancel() {
            close(serverSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            try {
                // The secure socket uses an authenticated, encrypted channel; the insecure one
                // connects without authentication.
                socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Logger.logWarning("create socket failed " + e.getMessage());
            }
        }

        @Override
        public void run() {
            // An ongoing discovery slows the connection, so it is cancelled first.
            adapter.cancelDiscovery();
            try {
                if (socket == null) {
                    throw new IOException("no socket");
                }
                socket.connect();
            } catch (IOException e) {
                close(socket);
                fail(R.string.text_bt_connect_failed);
                return;
            }
            connected(socket, device);
        }

        void cancel() {
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;
        private volatile boolean cancelled = false;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Logger.logWarning("socket streams failed " + e.getMessage());
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int count = in.read(buffer);
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    // The next read reuses the buffer, so the handler gets a copy. For example, a
                    // read of 5 bytes sends arg1 5 and a 5-byte array.
                    handler.obtainMessage(11, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                } catch (IOException e) {
                    // cancel sets the flag before closing the socket. A read that fails because of
                    // the close then ends quietly, instead of calling fail and restarting the
                    // listener.
                    if (!cancelled) {
                        fail(R.string.text_bt_connection_lost);
                    }
                    return;
                }
            }
        }

        void write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
                // Reported only after flush returns; a failed write is only logged and sends no
                // message.
                handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
            } catch (IOException e) {
                Logger.logWarning("write failed " + e.getMessage());
            }
        }

        void cancel() {
            cancelled = true;
            close(socket);
        }
    }
}
