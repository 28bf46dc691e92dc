/*
 * Lists every scanned hotspot and opens InputWifiPasswordDialog for the one selected.
 * onPasswordEntered, this class's PasswordCallback implementation, sends the WifiData and
 * hardwareType to one of three screens according to the type. A NetworkStateReceiver listens for
 * Wi-Fi network state changes from onCreate until onDestroy. The options menu opens
 * ManualConfigActivity with the same hardware type.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.receiver.NetworkStateReceiver;
import com.cyvilor.netconfig.ui.dialog.InputWifiPasswordDialog;

import java.util.List;

public class SelectNetworkActivity extends AbstractScanHotSpotActivity implements InputWifiPasswordDialog.PasswordCallback {

    /**
     * registerNetworkReceiver creates a new instance on each call; unregister uses whichever
     * instance was assigned last.
     */
    private NetworkStateReceiver networkReceiver;

    @Override
    protected List<ScanResult> filterHotspots(List<ScanResult> hotspots) {
        // No filtering is done here, so every scanned hotspot is offered.
        return hotspots;
    }

    @Override
    protected void onHotspotSelected(ScanResult result) {
        InputWifiPasswordDialog.newInstance(result).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onPasswordEntered(WifiData wifiData) {
        Intent intent;
        // Types 2, 3, 7, 8, 9, 10 and 11 go to the QR screen, and 4 and 5 go to A6Activity. Any
        // other type, such as 1 or 6, goes to SearchHardwareActivity, whose filter has prefixes
        // for 1, 5 and 6.
        if (hardwareType == 2
                || hardwareType == 3
                || hardwareType == 7
                || hardwareType == 8
                || hardwareType == 9
                || hardwareType == 10
                || hardwareType == 11) {
            intent = new Intent(SelectNetworkActivity.this, QRCodeConnectWifiActivity.class);
        } else if (hardwareType == 5 || hardwareType == 4) {
            intent = new Intent(this, A6Activity.class);
        } else {
            intent = new Intent(SelectNetworkActivity.this, SearchHardwareActivity.class);
        }
        // QRCodeConnectWifiActivity reads both of these keys and closes when "wifi_data" is
        // missing.
        intent.putExtra("extra_hardware_type", hardwareType);
        intent.putExtra("wifi_data", wifiData);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerNetworkReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config_network, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second unregister of the same receiver throws.
        unregisterNetworkReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After starting the manual screen, the call still falls through to the superclass, which
        // supplies the return value.
        if (item.getItemId() == R.id.action_config) {
            Intent intent = new Intent(this, ManualConfigActivity.class);
            intent.putExtra("extra_hardware_type", hardwareType);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void registerNetworkReceiver() {
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter lets only NETWORK_STATE_CHANGED_ACTION broadcasts reach the receiver.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    public void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }
}
