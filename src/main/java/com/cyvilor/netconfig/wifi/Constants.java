package com.cyvilor.netconfig.wifi;

public class Constants {
    /**
     * Intent extra with the address of the device BLEService connects to.
     */
    public static final String keyDeviceAddress = "device_address";
}
