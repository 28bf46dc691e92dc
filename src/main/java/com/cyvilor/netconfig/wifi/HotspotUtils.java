package com.cyvilor.netconfig.wifi;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class HotspotUtils {

    /**
     * Whether the phone's own Wi-Fi hotspot is on. The platform hides this call, so it is reached
     * by reflection; false when the platform won't say.
     */
    public static boolean isHotspotEnabled(WifiManager wifiManager) {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The devices join 2.4 GHz networks only, so any other band is excluded.
     */
    public static boolean isExcludedFrequency(int frequency) {
        return frequency < 2400 || frequency > 2500;
    }
}
