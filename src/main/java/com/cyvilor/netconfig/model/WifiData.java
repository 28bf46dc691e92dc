/*
 * Carries a network's SSID, BSSID, password and an optional extra between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order (ssid,
 * bssid, password, extra), or values land in the wrong fields.
 */
package com.cyvilor.netconfig.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The network a device is to join, handed between screens as "wifi_data".
 */
public class WifiData implements Parcelable {
    public String ssid;
    public String bssid;
    public String password;
    /**
     * The constructor does not set it, so it stays null until assigned; writeString and readString
     * carry null through.
     */
    public String extra;

    public WifiData(String ssid, String bssid, String password) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
    }

    protected WifiData(Parcel in) {
        ssid = in.readString();
        bssid = in.readString();
        password = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(password);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this to rebuild instances when an intent or bundle is read back.
     */
    public static final Creator<WifiData> CREATOR = new Creator<WifiData>() {
        @Override
        public WifiData createFromParcel(Parcel source) {
            return new WifiData(source);
        }

        @Override
        public WifiData[] newArray(int size) {
            return new WifiData[size];
        }
    };
}
