/*
 * Helpers around the Android WifiManager for classifying scanned networks, building a
 * WifiConfiguration from a scan result and password, and finding or joining saved networks.
 * getSecurityType maps the scan result's capabilities text to one of the SECURITY_ codes.
 * createConfiguration turns that code into key-management, protocol and cipher settings, and
 * connectNetwork then adds and enables the result. SSIDs are compared after trimQuotes, because
 * configured and connected SSIDs carry surrounding quotes while scan-result SSIDs do not.
 */
package com.cyvilor.netconfig.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiUtils {
    public static final int SECURITY_WPA_WPA2 = 1;
    public static final int SECURITY_WPA2 = 2;
    public static final int SECURITY_WPA = 3;
    public static final int SECURITY_WEP = 4;
    public static final int SECURITY_NONE = 5;

    /**
     * Returned by getScanSecurityType in place of a security code when the device is already
     * connected to that access point.
     */
    public static final int SECURITY_CONNECTED = 0;

    public static int getScanSecurityType(Context context, ScanResult scanResult) {
        if (isConnectedTo(context, scanResult)) {
            return SECURITY_CONNECTED;
        }
        return getSecurityType(scanResult.capabilities);
    }

    /**
     * Checks plain substrings in a fixed order. "WPA-PSK" is not a substring of "WPA2-PSK", so a
     * mixed network needs both markers. For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives
     * SECURITY_WPA_WPA2, "[WPA2-PSK-CCMP][ESS]" gives SECURITY_WPA2, and "[ESS]" falls through to
     * SECURITY_NONE. A null string throws.
     */
    public static int getSecurityType(String capabilities) {
        int ret = SECURITY_NONE;
        if (capabilities.contains("WPA-PSK") && capabilities.contains("WPA2-PSK")) {
            ret = SECURITY_WPA_WPA2;
        } else if (capabilities.contains("WPA2-PSK")) {
            ret = SECURITY_WPA2;
        } else if (capabilities.contains("WPA-PSK")) {
            ret = SECURITY_WPA;
        } else if (capabilities.contains("WEP")) {
            ret = SECURITY_WEP;
        }
        return ret;
    }

    public static WifiConfiguration createConfiguration(ScanResult scanResult, String password) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // WifiConfiguration takes a text SSID wrapped in double quotes, so Home becomes "Home".
        wifiConfiguration.SSID = String.format("\"%s\"", scanResult.SSID);
        wifiConfiguration.BSSID = scanResult.BSSID;

        int security = getSecurityType(scanResult.capabilities);
        // Unknown codes share the open-network branch through default.
        switch (security) {
            case SECURITY_NONE:
            default: {
                // For open networks
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.clear();
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
            }

            case SECURITY_WEP: {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // The quoted form marks the key as text rather than hex digits; only key slot 0 is
                // filled.
                wifiConfiguration.wepKeys[0] = String.format("\"%s\"", password);
                break;
            }
            // The three WPA codes fall through to one branch, so each gets the same settings.
            case SECURITY_WPA:
                // For WPA networks
            case SECURITY_WPA2:
                // For WPA2 networks
            case SECURITY_WPA_WPA2:
                // For WPA and WPA2 networks
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                // Quoted, the key is taken as a passphrase rather than a hex key.
                wifiConfiguration.preSharedKey = String.format("\"%s\"", password);
                break;
        }
        return wifiConfiguration;
    }

    /**
     * Calls WifiManager.setWifiEnabled only when the current state differs from the requested one.
     */
    public static void setWifiEnabled(Context context, boolean enable) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean currEnable = wifiManager.isWifiEnabled();
        if (enable) {
            if (currEnable) return;

        } else {
            if (!currEnable) return;
        }
        wifiManager.setWifiEnabled(enable);
    }

    /**
     * Adds the configuration and joins it, dropping the current network.
     */
    public static void connectNetwork(WifiConfiguration config, Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns the network id that the next three calls act on.
        int id = wifiManager.addNetwork(config);
        wifiManager.disableNetwork(id);
        wifiManager.enableNetwork(id, true);
        wifiManager.reconnect();
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Strips one pair of surrounding double quotes, so "Home" with its quotes becomes Home. A lone
     * quote of length 1, or a string quoted on one side only, is returned unchanged, and null or
     * empty input gives an empty string.
     */
    public static String trimQuotes(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int len = str.length();
        if ((len > 1) && (str.charAt(0) == '\"') && (str.charAt(len - 1) == '\"')) {
            return str.substring(1, len - 1);
        }
        return str;
    }

    /**
     * Matches on SSID alone, so any saved network with the same name counts even if its BSSID
     * differs. getConfiguredNetworks can return null, which gives false just as an empty list
     * does.
     */
    public static boolean isSavedNetwork(Context context, ScanResult scanResult) {
        if (context != null && scanResult != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null && !configs.isEmpty()) {
                for (WifiConfiguration config : configs) {
                    if (scanResult.SSID != null) {
                        if (scanResult.SSID.equals(trimQuotes(config.SSID))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first saved configuration whose unquoted SSID equals the scan result's SSID, or
     * null when none matches or either argument is null.
     */
    public static WifiConfiguration getSavedConfiguration(Context context, ScanResult scanResult) {
        if (context != null && scanResult != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs != null && !configs.isEmpty()) {
                for (WifiConfiguration config : configs) {
                    if (scanResult.SSID != null) {
                        if (scanResult.SSID.equals(trimQuotes(config.SSID))) {
                            return config;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Requires both the network name and the access point to match, so another access point of the
     * same network gives false. getSSID returns the name in quotes, hence trimQuotes before
     * comparing.
     */
    public static boolean isConnectedTo(Context context, ScanResult scanResult) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String connectionSsid = trimQuotes(wifiInfo.getSSID());
        String connectionBssid = wifiInfo.getBSSID();
        return scanResult.SSID.equals(connectionSsid) && scanResult.BSSID.equals(connectionBssid);
    }
}
