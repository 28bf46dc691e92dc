/*
 * Wraps the library singleton com.b.a.a_2.a() for scanning, connecting, writing and notifications,
 * and keeps three flags that guard against overlapping operations. startScan sets scanning, and
 * only the scan-finished callback clears it. connect calls stopScan first, refuses while
 * connecting is true, and drops an existing link before it starts a new one. The connection
 * callbacks update connecting and connected together and show or dismiss a blocking progress
 * dialog. writeData, enableNotify and disconnect pass their arguments straight to the library.
 */
package com.lanralia.ble;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.util.Log;
import android.widget.Toast;

import com.b.a.b.i;
import com.b.a.b.k;
import com.b.a.d.a;

import java.util.List;

/**
 * 蓝牙管理类，提供蓝牙操作的统一管理接口。
 * 负责扫描设备、连接设备、断开连接、写入数据和通知开启等操作。
 */
public class BleManager {

    private static BleManager instance;
    /**
     * scanning, connecting and connected change only inside the callbacks registered in startScan
     * and connect, except that scanning is also set when a scan is requested.
     */
    private boolean scanning = false;
    private boolean connecting = false;
    private boolean connected = false;

    private static final String TAG = "BleManager";

    /**
     * 私有构造函数，防止外部实例化。
     */
    private BleManager() {}

    /**
     * 获取蓝牙管理类的单例实例。
     * 在多线程环境下可能会被多次调用，因此需要加锁。
     * @return 蓝牙管理类的单例实例。
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * 开始扫描蓝牙设备，并返回扫描结果。
     * @param listener 扫描监听器，用于处理扫描结果和状态。
     */
    public void startScan(Activity activity, i listener) {
        // scanning is set as the scan is requested and cleared when it finishes, so a second call
        // made while a scan runs is refused.
        if (scanning) {
            Toast.makeText(activity.getApplicationContext(), "正在扫描中", Toast.LENGTH_SHORT).show();
            return;
        }
        // A new scan rule is built on every call and handed to the library before the scan itself
        // is started.
        com.b.a.e.b scanRule = new com.b.a.e.b.a().a(true).a();
        com.b.a.a_2.a().a(scanRule);

        scanning = true;
        com.b.a.a_2.a().a(new i() {
            @Override
            public void a(List<com.b.a.c.b> devices) {
                // Only this finished callback clears scanning, so stopScan alone does not reset
                // the flag. A scan counts as running until the library delivers the final device
                // list.
                Toast.makeText(activity.getApplicationContext(), "扫描蓝牙设备结束", Toast.LENGTH_SHORT).show();
                scanning = false;
                if (listener != null) {
                    listener.a(devices);
                }
            }

            @Override
            public void a(com.b.a.c.b device) {
                // Each found device is logged with device.b() and passed on one at a time, before
                // the full list arrives in the finished callback.
                scanning = true;
                Log.d(TAG, "onScanning ble Mac: " + device.b());
                if (listener != null) {
                    listener.a(device);
                }
            }

            @Override
            public void a(boolean started) {
                // This start callback only shows a toast and forwards started. It leaves scanning
                // unchanged whatever that value is.
                Toast.makeText(activity.getApplicationContext(), "开始扫描蓝牙设备，请稍后...", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.a(started);
                }
            }
        });
    }

    /**
     * 连接指定设备。
     * @param device 要连接的蓝牙设备。
     * @param callback 连接回调，用于处理连接状态变化。
     */
    public void connect(Activity activity, com.b.a.c.b device, com.b.a.b.b callback) {
        // Any running scan is stopped before a connection attempt, whether or not the connect then
        // goes ahead.
        stopScan();
        if (connecting) {
            Toast.makeText(activity.getApplicationContext(), "设备连接中..", Toast.LENGTH_SHORT).show();
            return;
        }
        if (connected) {
            // 已有连接时先断开
            com.b.a.a_2.a().o();
        }

        // The user cannot dismiss the dialog. It stays up until the success, failure or disconnect
        // callback dismisses it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("正在连接，请稍后");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        com.b.a.a_2.a().a(device, new com.b.a.b.b () {
            @Override
            public void a() {
                // connecting becomes true only here, when the library reports the start, not when
                // connect is called. The guard above therefore sees it only after this callback
                // has run.
                dialog.show();
                connecting = true;
                connected = false;
                if (callback != null) {
                    callback.a();
                }
            }

            @Override
            public void a(com.b.a.c.b device, BluetoothGatt gatt, int status) {
                Toast.makeText(activity.getApplicationContext(), device.a() + "连接成功", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // Success, failure and disconnect each clear connecting. Only success sets
                // connected, which the next connect call checks to drop this link first.
                connecting = false;
                connected = true;
                if (callback != null) {
                    callback.a(device, gatt, status);
                }
            }

            @Override
            public void a(com.b.a.c.b device, a exception) {
                Toast.makeText(activity.getApplicationContext(), device.a() + "连接失败，请重试", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                connecting = false;
                connected = false;
                if (callback != null) {
                    callback.a(device, exception);
                }
            }

            @Override
            public void a(boolean isActiveDisConnected, com.b.a.c.b device, BluetoothGatt gatt, int status) {
                Toast.makeText(activity.getApplicationContext(), device.a() + "断开连接", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                connecting = false;
                connected = false;
                if (callback != null) {
                    callback.a(isActiveDisConnected, device, gatt, status);
                }
            }
        });
    }

    /**
     * 蓝牙管理器初始化方法。
     *
     * 该方法在应用启动时调用，用于初始化蓝牙管理器的相关配置。
     *
     * @param application 应用实例，用于获取应用上下文。
     */
    public void init(Application application) {
        // 初始化蓝牙BLE
        com.b.a.a_2.a().a(application);
        // 设置是否输出log
        com.b.a.a_2.a().a(true)
                // 设置连接失败重试次数和重试间隔时间
                .a(2, 1000L)
                // 设置连接超时时长
                .a(15 * 1000);
    }

    /**
     * 断开指定设备的连接。
     * @param device 要断开连接的蓝牙设备。
     */
    public void disconnect(com.b.a.c.b device) {
        // disconnect leaves the flags unchanged; only the callbacks registered in connect clear
        // them.
        com.b.a.a_2.a().c(device);
    }

    /**
     * 写入数据到指定设备的特征。
     * @param device 目标蓝牙设备。
     * @param data 要写入的数据。
     * @param callback 写入回调，用于处理写入成功或失败的情况。
     */
    public void writeData(com.b.a.c.b device, String serviceUUID, String characteristicUUID, byte [] data, k callback) {
        com.b.a.a_2.a().a(device, serviceUUID, characteristicUUID, data, callback);
    }

    /**
     * 开启指定设备和特征的通知。
     * @param device 目标蓝牙设备。
     * @param serviceUUID 服务UUID。
     * @param characteristicUUID 特征UUID。
     * @param callback 通知回调，用于处理通知开启成功或失败的情况。
     */
    public void enableNotify(com.b.a.c.b device, String serviceUUID, String characteristicUUID, com.b.a.b.e callback) {
        // Unlike writeData, the fourth argument is fixed to false, so callers cannot set it.
        com.b.a.a_2.a().a(device, serviceUUID, characteristicUUID, false, callback);
    }

    /**
     * 停止扫描设备。
     */
    public void stopScan() {
        // Calls the library only while a scan runs, as tracked by scanning.
        if (scanning) {
            // The flag is not cleared here. It stays true until the scan-finished callback in
            // startScan runs.
            com.b.a.a_2.a().k();
        }
    }
}
