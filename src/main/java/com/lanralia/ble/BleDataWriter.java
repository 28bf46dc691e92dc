/*
 * Sends a byte array through the BleManager singleton and then asks it to enable notifications,
 * using the fixed service and characteristic pair from BleUuids for both requests. Each library
 * callback is wrapped so that the event is logged under TAG first and then handed to the caller's
 * listener, which may be null. The object holds no state of its own, so the shared instance only
 * gives callers a single access point.
 */
package com.lanralia.ble;

import android.util.Log;

import com.b.a.b.k;
import com.b.a.d.a;

/**
 * 蓝牙数据写入器类，提供将数据写入蓝牙设备的功能。
 * 支持数据写入操作和通知开启操作。
 */
public class BleDataWriter {

    private static BleDataWriter instance;
    private static final String TAG = "BleDataWriter";

    /**
     * 私有构造函数，防止外部实例化。
     */
    private BleDataWriter() {}

    /**
     * 获取蓝牙数据写入器类的单例实例。
     * 在多线程环境下可能会被多次调用，因此需要加锁。
     * @return 蓝牙数据写入器类的单例实例。
     */
    public static BleDataWriter getInstance() {
        // The check outside the lock skips locking once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each creating an object.
        if (instance == null) {
            synchronized (BleDataWriter.class) {
                if (instance == null) {
                    instance = new BleDataWriter();
                }
            }
        }
        return instance;
    }

    /**
     * 写入数据到蓝牙设备，并开启特征的通知。
     * @param device 目标蓝牙设备。
     * @param data 要写入的数据。
     * @param writeCallback 写入回调，用于处理写入成功或失败的情况。
     * @param notifyListener 通知监听器，用于处理通知开启结果和收到的数据。
     */
    public void write(com.b.a.c.b device, byte[] data, k writeCallback, com.b.a.b.e notifyListener) {
        // The write and the notify request go to the same UUID pair, so the notify listener
        // receives data from the characteristic that was just written.
        BleManager.getInstance().writeData(device, BleUuids.SERVICE_UUID.toString(), BleUuids.CHARACTERISTIC_UUID.toString(), data, new k() {
            @Override
            public void a(int current, int total, byte[] justWrite) {
                Log.d(TAG, "write success, current: " + current
                        + " total: " + total
                        + " justWrite: " + com.b.a.f.c.a(justWrite, true));
                // Callers may pass null for either listener, and the events are then only logged.
                if (writeCallback != null) {
                    writeCallback.a(current, total, justWrite);
                }
            }

            @Override
            public void a(a exception) {
                Log.d(TAG, exception.toString());
                if (writeCallback != null) {
                    writeCallback.a(exception);
                }
            }
        });

        // Notifications are requested right after writeData returns, not from the write success
        // callback, so the two requests are issued back to back.
        BleManager.getInstance().enableNotify(device, BleUuids.SERVICE_UUID.toString(), BleUuids.CHARACTERISTIC_UUID.toString(), new com.b.a.b.e() {
            @Override
            public void a() {
                Log.d(TAG, "notify open success");
                if (notifyListener != null) {
                    notifyListener.a();
                }
            }

            @Override
            public void a(a exception) {
                Log.d(TAG, exception.toString());
                if (notifyListener != null) {
                    notifyListener.a(exception);
                }
            }

            @Override
            public void a(byte[] data) {
                Log.d(TAG, "characteristic changed, data: " + com.b.a.f.c.a(data, true));
                if (notifyListener != null) {
                    notifyListener.a(data);
                }
            }
        });
    }
}
