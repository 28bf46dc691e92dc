/*
 * Lists nearby Wi-Fi hotspots from a system scan and hands the one the user taps to a subclass.
 * initViews wires the views and starts a scan, or closes the screen when Wi-Fi is off. The scan
 * broadcast, registered in onResume and unregistered in onPause, sends results through the
 * subclass's filterHotspots and then through a frequency and empty-SSID check into the list shown
 * by WifiListAdapter. Pulling to refresh or pressing the scan button starts another scan, and a
 * tap on a row reaches onHotspotSelected through onResult.
 */
package com.cyvilor.netconfig.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.adapter.WifiListAdapter;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.common.Callback;
import com.cyvilor.netconfig.wifi.HotspotUtils;
import com.cyvilor.netconfig.wifi.Logger;
import com.cyvilor.netconfig.wifi.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描热点的Activity
 */
public abstract class AbstractScanHotSpotActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, Callback<ScanResult> {

    /**
     * Set in initViews and used both to start scans and to read their results.
     */
    private WifiManager wifiManager;
    private WifiListAdapter wifiListAdapter;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.select_hotspot_tips_tv)
    TextView selectHotspotTipsTv;
    @BindView(R.id.loading_layout)
    RelativeLayout loadingLayout;
    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout swipeLayout;
    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.hotspot_tips_tv)
    TextView emptyHotspotTipsTv;
    @BindView(R.id.scanning_btn)
    Button scanningBtn;
    @BindView(R.id.empty_hotspot_layout)
    LinearLayout emptyHotspotLayout;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /**
     * 硬件类型
     */
    protected int hardwareType;
    /**
     * 过滤后的wifi列表
     */
    private List<ScanResult> scanResults = new ArrayList<>();

    /**
     * Stops the pull-to-refresh spinner on every results broadcast, even an empty one, then passes
     * the raw list on. The local list below shadows the field of the same name.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Logger.logInfo("AbstractScanHotSpotActivity", "Refresh wifi list...");
                swipeLayout.setRefreshing(false);
                final List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult result : scanResults) {
                    Logger.logWarning(result.SSID + " " + result.BSSID + " " + result.level);
                }
                onScanResults(scanResults);
            }
        }
    };

    /**
     * 扫描结果
     *
     * @param scanResults 扫描结果
     */
    private void onScanResults(List<ScanResult> scanResults) {
        // An empty raw scan keeps the loading view up. An empty list after filtering shows the
        // empty layout.
        if (scanResults == null || scanResults.isEmpty()) {
            showLoading();
        } else {
            // filterHotspots runs first, so the frequency and SSID checks in updateHotspotList see
            // only what the subclass kept.
            updateHotspotList(filterHotspots(scanResults));
        }
    }

    /**
     * 更新热点列表
     *
     * @param scanResults 热点列表
     */
    private void updateHotspotList(List<ScanResult> scanResults) {
        // Reached when the subclass filter drops every result; the list on screen is then left
        // unchanged behind the empty layout.
        if (scanResults == null || scanResults.isEmpty()) {
            showEmptyHotspots();
        } else {
            loadingLayout.setVisibility(View.GONE);
            emptyHotspotLayout.setVisibility(View.GONE);
            // The same list instance handed to WifiListAdapter in initViews is cleared and
            // refilled rather than replaced, and the adapter is then notified.
            this.scanResults.clear();
            for (int i = 0; i < scanResults.size(); i++) {
                // A result is kept only if HotspotUtils does not exclude its frequency and its
                // SSID is non-empty; for example, of three results where one has a blank SSID, two
                // are shown.
                if (!HotspotUtils.isExcludedFrequency(scanResults.get(i).frequency) && !TextUtils.isEmpty(
                        scanResults.get(i).SSID)) {
                    this.scanResults.add(scanResults.get(i));
                }
            }

            wifiListAdapter.notifyDataSetChanged();
            // Every result was dropped by this loop, so the adapter now holds an empty list and
            // the empty layout is shown over it.
            if (this.scanResults.isEmpty()) {
                showEmptyHotspots();
            }
        }
    }

    /**
     * 过滤符合条件的热点
     *
     * @param scanResults 热点列表
     * @return 过滤后的热点列表
     */
    protected abstract List<ScanResult> filterHotspots(List<ScanResult> scanResults);

    /**
     * 注册扫描的接收广播
     */
    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Called from onResume and undone in onPause, so each registration has one matching
        // unregister and no results arrive while paused.
        registerReceiver(wifiScanReceiver, filter);
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        emptyHotspotLayout.setVisibility(View.GONE);
    }

    /**
     * 显示空界面
     */
    private void showEmptyHotspots() {
        loadingLayout.setVisibility(View.GONE);
        emptyHotspotLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResult(ScanResult hotspot, int position) {
        // Rows with no result are ignored.
        if (hotspot == null) {
            return;
        }

        onHotspotSelected(hotspot);
    }

    /**
     * 选择热点
     *
     * @param hotspot 热点
     */
    protected abstract void onHotspotSelected(ScanResult hotspot);

    @Override
    public void onRefresh() {
        if (WifiUtils.isWifiEnabled(this)) {
            // The spinner keeps turning until wifiScanReceiver gets the results broadcast and
            // stops it.
            wifiManager.startScan();
        } else {
            swipeLayout.setRefreshing(false);
            Toast.makeText(this, "请先在设置中打开wifi开关", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan_hotspot;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);

        tvTitle.setText(getTitleResId());
        selectHotspotTipsTv.setText(getSelectTipsResId());
        emptyHotspotTipsTv.setText(getEmptyTipsResId());
        scanningBtn.setText(getScanningBtnTextResId());
        // Taken from the application context rather than from the activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanningBtn.setOnClickListener(this);

        swipeLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeLayout.setOnRefreshListener(this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the field list that updateHotspotList later refills in place.
        wifiListAdapter = new WifiListAdapter(this, scanResults);
        wifiListAdapter.setCallback(this);
        recyclerView.setAdapter(wifiListAdapter);

        // Without Wi-Fi the screen closes straight after the toast, so no scan or list is ever
        // shown.
        if (WifiUtils.isWifiEnabled(this)) {
            wifiManager.startScan();

        } else {
            Toast.makeText(this, "请先在设置中打开wifi开关", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void beforeOnCreate() {
        final Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 1 when the extra is absent; with no intent at all the field keeps its
            // int default of 0.
            hardwareType = intent.getIntExtra("extra_hardware_type", 1);
        }
    }

    /**
     * 获取标题字符串
     */
    protected int getTitleResId() {
        return R.string.text_config_net;
    }

    /**
     * 获取空热点界面提示字符串
     */
    protected int getEmptyTipsResId() {
        return R.string.text_empty_wifi_hotspot;
    }

    /**
     * 获取用户选择热点界面提示字符串
     */
    protected int getSelectTipsResId() {
        return R.string.text_select_nearby_wifi;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scanning_btn) {
            // showLoading runs after onRefresh whether or not a scan was actually started.
            onRefresh();
            showLoading();
        }
    }

    /**
     * 获取重新扫描按钮的字符串
     */
    protected int getScanningBtnTextResId() {
        return R.string.text_scanning_again;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiScanReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerScanReceiver();
    }
}
