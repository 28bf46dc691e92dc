/*
 * Runs one configuration attempt until a success screen opens or a failure toast closes this
 * screen. beforeOnCreate reads the credentials, the hotspot scan result and the type from the
 * intent, and then initViews registers a network receiver and calls connectDevice. In the hotspot
 * flow, the receiver's CONNECTED case calls startConnecting, which runs the sender on a one-thread
 * executor. A 30 s timeout posted on the toolbar guards that step. The screen finishes on
 * onConfigSuccess, the smartLinker callbacks p, o and a(d), the timeout, or an exception.
 * onDestroy releases the receiver, sender, executor, timeout and smartLinker listener.
 */
package com.cyvilor.netconfig.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.wifi.FrameAnimator;
import com.cyvilor.netconfig.wifi.Logger;
import com.cyvilor.netconfig.wifi.WifiConfigSender;
import com.cyvilor.netconfig.wifi.WifiUtils;
import com.d.b.b.a;
import com.d.b.c_2;
import com.d.b.d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen for one configuration attempt. hardwareType picks the flow: type 1 joins the device
 * hotspot and then sends the credentials through WifiConfigSender, type 6 hands them to
 * smartLinker. Success opens ConnectSuccessActivity.
 */
public class ConnectNetworkActivity extends BaseActivity implements WifiConfigSender.ConfigCallback, c_2 {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.loading_iv)
    ImageView loadingIv;
    @BindView(R.id.desc_tv)
    TextView descTv;

    /**
     * Its SSID is matched against the network the phone joins, and it is used to look up or build
     * the configuration for joining the hotspot.
     */
    private ScanResult hotspotResult;
    private WifiData wifiData;
    private WifiManager wifiManager;
    /**
     * Stays null until the hotspot connects, so the receiver uses null to start the sender only
     * once, and onDestroy stops it only if it was created.
     */
    private WifiConfigSender connectTask;
    /**
     * Runs the sender off the main thread and is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private FrameAnimator.FrameAnimation loadingAnimator;

    /**
     * Read from the intent with 1 as the default; 1 and 6 start a flow, and any other value only
     * changes the text.
     */
    protected int hardwareType;
    private a smartLinker;
    /**
     * Guards connectDevice so smartLinker is not started twice while an attempt is running.
     */
    private boolean connectStarted = false;

    /**
     * Builds the sender from the home network's ssid and password and queues it on the executor,
     * so it only runs once the phone is on the hotspot.
     */
    private void startConnecting(String scanResultSecurity) {
        connectTask = new WifiConfigSender(wifiData.ssid,wifiData.password,this);
        executor.execute(connectTask);

        // Posted on the toolbar so onConfigSuccess and onDestroy can cancel it with
        // removeCallbacks. 30 * 1000 = 30000 ms. The wait that connectDevice began for joining the
        // hotspot is restarted, so the device gets the whole time to answer.
        toolbar.removeCallbacks(timeoutTask);
        toolbar.postDelayed(timeoutTask,30 * 1000);
    }

    /**
     * Runs on the main thread through the toolbar's handler and turns any unfinished attempt into
     * a failure.
     */
    private Runnable timeoutTask = () -> {
        showConnectFailed();
    };

    /**
     * Called from initViews before connectDevice, so the CONNECTED broadcast caused by joining the
     * hotspot is not missed.
     */
    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//监听wifi连接
        registerReceiver(wifiStateReceiver, filter);
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is registered too but falls through here unhandled.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = networkInfo.getState();
                switch (state){
                    case CONNECTED:
                        Logger.logWarning("CONNECTED");
                        if(wifiManager != null){
                            WifiInfo info = wifiManager.getConnectionInfo();
                            if(info != null){
                                String ssid = info.getSSID();
                                // contains rather than equals because getSSID can return the name
                                // wrapped in double quotes. Only the first CONNECTED broadcast for
                                // the hotspot starts the sender; later ones, the sticky one among
                                // them, find it running.
                                if(!TextUtils.isEmpty(ssid) && ssid.contains(hotspotResult.SSID) && connectTask == null){//热点连接成功
                                    // 连接成功，可以执行请求操作
                                    startConnecting("");
                                }
                            }
                        }
                        break;
                    // Losing the network is only logged; the attempt goes on until a callback or
                    // the timeout ends it.
                    case DISCONNECTED:
                        Logger.logWarning("DISCONNECTED");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * For example, hardwareType 6 shows the A6S text, while 3 falls to the last branch.
     */
    private void showConnectingText() {
        if (hardwareType == 1){
            descTv.setText(R.string.text_speaker_connecting);
        }else if(hardwareType == 6){
            descTv.setText(R.string.text_a6s_connecting);
        }else {
            descTv.setText(R.string.text_a8_connecting);
        }
    }

    /**
     * Starts the flow for hardwareType; for types other than 1 and 6 nothing is started and no
     * timeout is posted.
     */
    private void connectDevice() {
        if (hardwareType == 1){//speaker

            if(wifiManager != null) {
                // Drops the current network and makes sure WiFi is on before joining the hotspot.
                wifiManager.disconnect();
                WifiUtils.setWifiEnabled(this, true);

                // A configuration already saved for the hotspot is reused, and a new one with the
                // fixed hotspot password is built only when none exists.
                WifiConfiguration config = WifiUtils.getSavedConfiguration(this, hotspotResult);

                if (config == null){
                    config = WifiUtils.createConfiguration(hotspotResult, "12345678");//创建config
                }

                // The result is not awaited here; the receiver's CONNECTED case carries the flow
                // on.
                WifiUtils.connectNetwork(config,this);
                // Fails the attempt when the phone never gets onto the hotspot.
                toolbar.postDelayed(timeoutTask,30 * 1000);
            }
        }else if(hardwareType == 6){
            //A6S
            if (!connectStarted){ // 没有连接过,静默连接
                // connectStarted is set only after all three calls return without throwing; a throw
                // shows the failure and closes the screen. p() and o() clear it again.
                try {
                    smartLinker.a(this);
                    smartLinker.a("");
                    smartLinker.a(getApplicationContext(), wifiData.password, wifiData.ssid);
                    connectStarted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    showConnectFailed();
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_network;
    }

    @Override
    protected void initViews() {
        // Assigned before connectDevice, which skips the hotspot flow when it is null.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // Created before connectDevice, which uses it in the type 6 flow.
        smartLinker = a.h();
        smartLinker.a(2);

        setupToolbar(toolbar);
        showConnectingText();//显示连接文字
        registerWifiReceiver();
        connectDevice();

        // Stopped again in onDestroy.
        loadingAnimator = FrameAnimator.getInstance().createAnimation(loadingIv);
        loadingAnimator.start();
    }

    @Override
    protected void beforeOnCreate() {
        Intent intent = getIntent();
        if(intent != null){
            // Missing extras leave these fields null, which the checks below catch.
            wifiData = intent.getParcelableExtra("wifi_data");
            hotspotResult = intent.getParcelableExtra("hotspot_scanresult");
            // For example, an intent without this extra gives 1, the speaker flow.
            hardwareType = intent.getIntExtra("extra_hardware_type",1);
        }
        // Checked first and returns, so only one toast shows; the hotspot is required for every
        // type, and a null intent ends here too.
        if (hotspotResult == null){
            Toast.makeText(this,"热点数据不正确",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if(wifiData == null){
            Toast.makeText(this,"WiFi数据不正确",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadingAnimator != null){
            loadingAnimator.stop();
        }

        // Stopped before shutdown, because shutdown lets a task that is already running carry on.
        if (connectTask != null){
            connectTask.stop();
        }
        executor.shutdown();

        // Pairs with the registration in initViews.
        unregisterReceiver(wifiStateReceiver);
        if (toolbar != null){
            // Without this, a pending timeout would show the failure toast and call finish after
            // the screen is gone.
            toolbar.removeCallbacks(timeoutTask);
        }

        if (smartLinker != null){
            smartLinker.e();
            // Detaches this screen so no further callback reaches a destroyed activity.
            smartLinker.a((c_2) null);
        }
    }

    @Override
    public void onConfigSuccess() {
        // Cancels the timeout first, so a late timeout cannot report failure after success; the
        // page switch goes through runOnUiThread because this can be called from the executor
        // thread.
        toolbar.removeCallbacks(timeoutTask);
        runOnUiThread(() -> openSuccessPage());
    }

    /**
     * Every success path ends here, and finish removes this screen, so going back from the success
     * screen skips it.
     */
    private void openSuccessPage() {
        //启动成功页面
        startActivity(new Intent(this,ConnectSuccessActivity.class));
        finish();
    }

    @Override
    public void p() {
        connectStarted = false;
        Logger.logWarning("----------------- onTimeOut");
        showConnectFailed();
    }

    /**
     * Shared by the timeout, an exception in connectDevice and p(), and each of them closes the
     * screen.
     */
    private void showConnectFailed() {
        Toast.makeText(this,"配网失败,请重试",Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void o() {
        connectStarted = false;
        Logger.logWarning("----------------- onCompleted");
        openSuccessPage();
    }

    @Override
    public void a(d info) {
        Logger.logWarning("----------------- onLinked " + info.a() + " -- " + info.c() + " ---- " + info.b());
        // The first device that links ends the attempt; later replies no longer reach this screen.
        smartLinker.a((c_2) null);
        openSuccessPage();
    }
}
