package com.cyvilor.netconfig;

import android.app.Application;

import com.lanralia.ble.BleManager;

/**
 * The application: sets up the BLE manager at start.
 */
public class NetConfigApp extends Application {
    private static NetConfigApp instance;

    public static NetConfigApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BleManager.getInstance().init(this);
    }
}
