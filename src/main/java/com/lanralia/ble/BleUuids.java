/*
 * Holds the fixed service and characteristic identifiers that BleDataWriter converts to strings
 * for every write and notification request.
 */
package com.lanralia.ble;

import java.util.UUID;

/**
 * 蓝牙UUID类，包含服务UUID和特征UUID。
 * 用于定义与蓝牙设备交互时所需的唯一标识符。
 */
public class BleUuids {

    private static final String TAG = "BleUuids";
    
    /**
     * 服务UUID，用于标识蓝牙服务。
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb");
    
    /**
     * 特征UUID，用于标识特定的蓝牙特征。
     */
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("00001010-0000-1000-8000-00604c6a57ea");
}
