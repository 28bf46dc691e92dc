/*
 * Collects the Wi-Fi name and password to hand to a device, prefilling the name from the phone's
 * current connection and starting a Wi-Fi scan at once. Submitting, or confirming an empty
 * password as an open network, sets pendingConnect. goToNextStep then proceeds only when no scan
 * is running, so the step happens either right away or when scanReceiver gets the results. It
 * looks up a BSSID for the name in the latest results, packs it into WifiData, starts the screen
 * chosen by hardwareType and finishes this one.
 */
package com.cyvilor.netconfig.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.ui.dialog.WifiOpenDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 手动配网
 */
public class ManualConfigActivity extends BaseActivity implements View.OnClickListener ,WifiOpenDialog.WifiOpenListener{

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ssid_edit)
    EditText ssidEdit;
    @BindView(R.id.password_edit)
    EditText passwordEdit;
    @BindView(R.id.next_step_btn)
    Button nextStepBtn;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    private WifiManager wifiManager;
    protected int hardwareType;
    /**
     * Replaced as a whole on each scan-results broadcast; goToNextStep reads it for the BSSID
     * lookup.
     */
    private List<ScanResult> scanResultList = new ArrayList<>();
    //是否正在扫描
    private boolean scanning = false;
    //是否待连接
    private boolean pendingConnect = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual_config;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);
        tvTitle.setText(R.string.text_config_net);
        registerScanReceiver();
        nextStepBtn.setOnClickListener(this);
        //获取当前手机连接的wifi name
        ssidEdit.setText(getCurrentSsid());
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // scanning becomes true only if startScan accepts the request. A refused scan leaves it
        // false, so a submit goes ahead with whatever list is held, possibly none.
        startWifiScan();
    }

    @Override
    protected void beforeOnCreate() {
        Intent i = getIntent();
        if (i != null) {
            // Defaults to 1 when the extra is missing.
            hardwareType = i.getIntExtra("extra_hardware_type", 1);
        }
    }

    /**
     * Declining the open-network prompt does nothing, and the user stays on the form.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step_btn:
                String ssid = ssidEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                // Both fields are trimmed, so a name made only of spaces counts as empty.
                if (TextUtils.isEmpty(ssid)) {
                    Toast.makeText(this, "请填写WiFi名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty password is not rejected; onConfirm continues with it as an open
                // network.
                if (TextUtils.isEmpty(password)) {
                    //对话框提示是否输入开放无密码网络
                    WifiOpenDialog.newInstance("温馨提示","请确认您输入的wifi是开放网络").show(getSupportFragmentManager(),"");
                    return;
                }
                pendingConnect = true;
                // If a scan is still running, goToNextStep returns early, and scanReceiver calls
                // it again when the results arrive.
                goToNextStep();
                break;
        }
    }

    private void goToNextStep() {
        // Both guards must pass: a submit is pending and no scan is running. Whichever comes last,
        // the click or the scan result, starts the next screen.
        if (pendingConnect == false) {
            return;
        }

        if (this.scanning == true) {
            return;
        }

        String ssid = ssidEdit.getText().toString().trim();
        String bssid = "";
        String password = passwordEdit.getText().toString().trim();

        // The loop does not stop at the first match, so when several access points share the name,
        // the last one in the list supplies the BSSID. With no match, bssid stays empty.
        for (ScanResult result:scanResultList) {
            if (ssid.equals(result.SSID)) {
                bssid = result.BSSID;
            }
        }

        WifiData wifiData = new WifiData(ssid, bssid, password);
        //进入下一步
        Intent intent = null;
        // Types 2, 3, 7, 9, 10 and 11 go to QRCodeConnectWifiActivity, type 1 to
        // SearchHardwareActivity, and every other value, for example 5, to A6Activity.
        if(hardwareType == 2 || hardwareType == 3 || hardwareType == 7 || hardwareType == 9 || hardwareType == 10 || hardwareType == 11){
            intent = new Intent(ManualConfigActivity.this, QRCodeConnectWifiActivity.class);
        }else{
            if(hardwareType == 1){
                intent = new Intent(ManualConfigActivity.this, SearchHardwareActivity.class);
            }else{
                intent = new Intent(ManualConfigActivity.this, A6Activity.class);
            }
        }
        intent.putExtra("extra_hardware_type", hardwareType);
        intent.putExtra("wifi_data", wifiData);
        startActivity(intent);
        this.pendingConnect = false;
        // Finishing removes this form, so going back from the next screen does not return to it.
        finish();
    }


    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanReceiver, filter);
    }

    private void unregisterScanReceiver() {
        unregisterReceiver(scanReceiver);
    }

    /**
     * Returns the current connection's name without surrounding double quotes; for example, Home
     * reported in quotes becomes Home. It returns an empty string when no WifiManager or
     * connection info is available.
     */
    private String getCurrentSsid() {
        String ssid = null;
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null != wifiMgr) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (null != wifiInfo) {
                ssid = wifiInfo.getSSID();
                if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return ssid != null ? ssid : "";
    }

    /**
     * Registered in initViews and removed in onDestroy. It calls goToNextStep after each scan, so
     * a submit made during the scan is completed.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // scanning is cleared before goToNextStep so that its scan guard lets a pending
                // submit through.
                scanning = false;
                scanResultList.clear();
                scanResultList.addAll(wifiManager.getScanResults());

                goToNextStep();
            }
        }
    };

    private void startWifiScan() {
        if (wifiManager != null && wifiManager.startScan()) {
            scanning = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scan receiver registered in initViews.
        unregisterScanReceiver();
        if (wifiManager != null) {
            wifiManager = null;
        }
    }

    @Override
    public void onConfirm() {
        // Confirms the open-network prompt raised in onClick and proceeds with the empty password.
        pendingConnect = true;
        goToNextStep();
    }
}
