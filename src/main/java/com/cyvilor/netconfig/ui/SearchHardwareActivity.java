/*
 * Lists nearby hotspots whose SSID prefix matches the chosen hardware type and sends the picked
 * hotspot, along with the Wi-Fi credentials, to ConnectNetworkActivity. Scanning, the list UI and
 * hardwareType come from AbstractScanHotSpotActivity. This class supplies the filter, the tip
 * strings and the credentials read in beforeOnCreate.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.model.WifiData;

import java.util.ArrayList;
import java.util.List;

public class SearchHardwareActivity extends AbstractScanHotSpotActivity {
    /**
     * Passed unchanged to the next screen; it stays null when the intent has no "wifi_data".
     */
    private WifiData wifiData;

    @Override
    protected List<ScanResult> filterHotspots(List<ScanResult> hotspots) {
        // Only types 1, 5 and 6 have a prefix, so any other type gives an empty list. Empty SSIDs
        // are skipped. For example, type 6 keeps "HF-1234" but drops "CM-A8x".
        List<ScanResult> resultList = new ArrayList<>();
        for (ScanResult result : hotspots) {
            String ssid = result.SSID;
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            if (hardwareType == 1 && ssid.startsWith("Airphone_A1")) {
                resultList.add(result);
            } else if (hardwareType == 5 && ssid.startsWith("CM-A8")) {
                resultList.add(result);
            } else if (hardwareType == 6 && ssid.startsWith("HF-")) {
                resultList.add(result);
            }
        }
        return resultList;
    }

    @Override
    protected void onHotspotSelected(ScanResult result) {
        Intent intent = new Intent(this, ConnectNetworkActivity.class);
        intent.putExtra("extra_hardware_type", hardwareType);
        intent.putExtra("wifi_data", wifiData);
        // The ScanResult is sent whole so the next screen has the chosen hotspot.
        intent.putExtra("hotspot_scanresult", result);
        startActivity(intent);
    }

    @Override
    protected void beforeOnCreate() {
        // Keeps the parent's setup; this override only adds reading wifiData.
        super.beforeOnCreate();
        Intent intent = getIntent();
        if (intent != null) {
            wifiData = intent.getParcelableExtra("wifi_data");
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.text_hotspot_connect;
    }

    @Override
    protected int getScanningBtnTextResId() {
        return R.string.text_scanning_again1;
    }

    @Override
    protected int getEmptyTipsResId() {
        // The three type-specific empty tips match the three prefixes in filterHotspots; any other
        // type gets the generic Wi-Fi tip.
        if (hardwareType == 1) { // 音响
            return R.string.text_empty_speaker_hotspot;
        } else if (hardwareType == 5) {
            return R.string.text_empty_a8_hotspot;
        } else if (hardwareType == 6) {
            return R.string.text_empty_a6s_hotspot;
        }
        return R.string.text_empty_wifi_hotspot;
    }

    @Override
    protected int getSelectTipsResId() {
        return R.string.text_select_nearby_hotspot;
    }
}
