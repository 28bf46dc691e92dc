/*
 * Shows the Wi-Fi setup start screen for one device type read from the launch intent, with a
 * matching title, tip text, picture and a help dialog of setup steps. The next button checks that
 * GPS is on, asks for fine location permission and then opens the next screen, or offers to switch
 * Wi-Fi on if it is off. While Wi-Fi is being switched on, a loading dialog stays up until an
 * IntHolder Wi-Fi state event arrives through EventBus. hardwareType, set in beforeOnCreate,
 * decides the title, images, help steps and next screen. The Wi-Fi state receiver and the EventBus
 * subscription are set up in initViews and removed in onDestroy.
 */
package com.cyvilor.netconfig.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.IntHolder;
import com.cyvilor.netconfig.wifi.HotspotUtils;
import com.cyvilor.netconfig.wifi.Logger;
import com.cyvilor.netconfig.wifi.WifiUtils;
import com.cyvilor.netconfig.common.CommonDialog;
import com.cyvilor.netconfig.receiver.NetworkStateReceiver;
import com.cyvilor.netconfig.ui.dialog.NetworkConfigDialog;
import com.cyvilor.netconfig.ui.dialog.WifiOpenDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 硬件配网wifi
 */
public class HardwareConfigActivity extends BaseActivity implements View.OnClickListener, CommonDialog.ButtonListener,WifiOpenDialog.WifiOpenListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.config_tips_tv)
    TextView configTipsTv;
    @BindView(R.id.hardware_image_iv)
    ImageView hardwareImageIv;
    @BindView(R.id.press_key_tips_tv)
    TextView pressKeyTipsTv;
    @BindView(R.id.config_btn)
    Button configBtn;
    @BindView(R.id.config_flow_ll)
    LinearLayout configFlowLl;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    /**
     * 硬件类型(1~11), 各取值对应的标题见updateTitle
     */
    private int hardwareType;
    /**
     * wifi网络状态监听者
     */
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Fetched on first use by isGpsEnabled and kept for later calls.
     */
    private LocationManager locationManager;

    /**
     * Set in initViews; onConfirm passes it to HotspotUtils for the hotspot check.
     */
    private WifiManager wifiManager;

    /**
     * Each array is passed as-is to the help dialog, one entry per step.
     */
    private String[] hotspotHelpSteps = {
            "1.按下设备配网键(位于设备底部)",
            "2.输入设备需要连接的WIFI名称和WIFI密码",
            "3.APP搜索设备热点并连接,将WIFI名称和密码通过热点发送给设备",
            "4.设备联网"
    };

    private String[] bluetoothHelpSteps = {
            "1.按下设备配网键(位于设备底部)",
            "2.输入设备需要连接的WIFI名称和WIFI密码",
            "3.APP搜索设备蓝牙并连接,将WIFI名称和密码通过蓝牙发送给设备",
            "4.设备联网"
    };

    private String[] qrHelpSteps = {
            "1.按下设备配网键(位于设备底部)",
            "2.输入设备需要连接的WIFI名称和WIFI密码",
            "3.APP生成WIFI二维码,设备扫描二维码",
            "4.设备联网成功"
    };

    /**
     * Has three steps and no key-press step; only hardware type 9 uses it.
     */
    private String[] scanHelpSteps = {
            "1.输入设备需要连接的WIFI名称和WIFI密码",
            "2.生成WIFI二维码,设备扫码获得WIFI名称和密码",
            "3.设备联网"
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_hardware_config;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);
        // Clears the action bar title so that only tvTitle, filled by updateTitle, shows one.
        getSupportActionBar().setTitle("");
        // updateTitle and updateHardwareViews read hardwareType, which beforeOnCreate has already
        // set from the intent.
        updateTitle();
        updateHardwareViews();

        registerWifiReceiver();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        configBtn.setOnClickListener(this);
        configFlowLl.setOnClickListener(this);
        // Needed for onWifiStateChangedEvent to receive IntHolder events. It is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void beforeOnCreate() {
        Intent i = getIntent();
        if (i != null) {
            // A missing extra gives type 1. If getIntent() returned null, hardwareType keeps 0, so
            // updateTitle sets no title and updateHardwareViews takes its default branch.
            hardwareType = i.getIntExtra("extra_hardware_type", 1);
        }
    }

    /**
     * WifiOpenListener callback for declining to switch Wi-Fi on; it only shows a toast, and the
     * flow stops there.
     */
    @Override
    public void onCancel() {
        Toast.makeText(this,"请您先打开wifi,再尝试",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.config_flow_ll://流程步骤帮助
                // Types map to step lists: 1 and 6 hotspot, 4 and 5 Bluetooth, 9 scan, and 2, 3,
                // 7, 8, 10 and 11 QR. Any other value leaves helpStepArray null when it reaches
                // the dialog.
                String[] helpStepArray = null;
                switch (hardwareType) {
                    case 2:
                        helpStepArray = qrHelpSteps;
                        break;
                    case 1:
                        helpStepArray = hotspotHelpSteps;
                        break;
                    case 4:
                    case 5:
                        helpStepArray = bluetoothHelpSteps;
                        break;
                    case 6:
                        helpStepArray = hotspotHelpSteps;
                        break;
                    case 3:
                        helpStepArray = qrHelpSteps;
                        break;
                    case 9:
                        helpStepArray = scanHelpSteps;
                        break;
                    case 7:
                        helpStepArray = qrHelpSteps;
                        break;
                    case 8:
                        helpStepArray = qrHelpSteps;
                        break;
                    case 10:
                        helpStepArray = qrHelpSteps;
                        break;
                    case 11:
                        helpStepArray = qrHelpSteps;
                        break;
                }
                NetworkConfigDialog.newInstance(helpStepArray).show(
                        getSupportFragmentManager(), "configHelpDialog");
                break;
            case R.id.config_btn://下一步
                // Permission is requested only when GPS is on; otherwise checkGpsEnabled has just
                // shown the GPS dialog and the click ends there.
                if (checkGpsEnabled()) {
                    // Asks for fine location with request code 10; onPermissionsGranted below
                    // carries the flow on without checking that code.
                    requestMissingPermissions(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                }
                break;
        }
    }

    /**
     * 更新标题
     */
    private void updateTitle() {
        // resId stays 0 for a type outside 1 to 11, and the check below then leaves tvTitle as the
        // layout set it.
        int resId = 0;
        switch (hardwareType) {
            case 1:
                resId = R.string.text_config_speaker;
                break;
            case 2:
                resId = R.string.text_config_a2s;
                break;
            case 3:
                resId = R.string.text_config_a3;
                break;
            case 4:
                resId = R.string.text_config_a6;
                break;
            case 5:
                resId = R.string.text_config_a8;
                break;
            case 6:
                resId = R.string.text_config_a6s;
                break;
            case 7:
                resId = R.string.text_config_a3z;
                break;
            case 8:
                resId = R.string.text_config_y1;
                break;
            case 9:
                resId = R.string.text_config_w1;
                break;
            case 10:
                resId = R.string.text_config_c01A;
                break;
            case 11:
                resId = R.string.text_config_a8t;
                break;
        }
        if (resId > 0) {
            tvTitle.setText(resId);
        }

    }

    /**
     * gps是否已开启
     */
    private boolean isGpsEnabled() {
        // Only the GPS provider is checked, so network-based location being on does not count.
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 检测gps状态
     */
    private boolean checkGpsEnabled() {
        boolean gpsEnabled = isGpsEnabled();

        // The dialog is raised on every call that finds GPS off, so both onResume and each
        // next-button tap can show it again.
        if (!gpsEnabled) {

            CommonDialog.DialogConfig config = new CommonDialog.DialogConfig(this);

            // The activity's onPositive opens the system location settings, and onNegative does
            // nothing.
            config.setTitle("GPS提示").setMessage("检测到您的GPS未开启，请先开启GPS!").setNegativeText(getString(R.string.text_cancel)).setPositiveText(getString(R.string.text_confirm)).show();


        }
        return gpsEnabled;
    }


    /**
     * 更新硬件图片
     */
    private void updateHardwareViews() {
        // This default picture is kept by types 4 and 6, which set only the tip text.
        int hardwareImgRes = R.drawable.icon_a_six_big;
        String configTipsText = null;
        switch (hardwareType) {
            case 1:
                configTipsText = getString(R.string.text_config_speaker);
                hardwareImgRes = R.drawable.img_cashier_speaker_big;
                break;
            case 2:
                configTipsText = getString(R.string.text_config_a2s);
                hardwareImgRes = R.drawable.img_a2s_big;
                break;
            case 3:
                configTipsText = getString(R.string.text_config_a3);
                hardwareImgRes = R.drawable.img_a2s_big;
                break;
            case 4:
                configTipsText = getString(R.string.text_config_a6);
                break;
            case 5:
                configTipsText = getString(R.string.text_config_a8);
                hardwareImgRes = R.drawable.icon_a_eight_big;
                break;
            case 6:
                configTipsText = getString(R.string.text_config_a6s);
                break;
            case 9:
                configTipsText = getString(R.string.text_config_w1);
                hardwareImgRes = R.drawable.img_w1_big;
                break;
            case 7:
                configTipsText = getString(R.string.text_config_a3z);
                hardwareImgRes = R.drawable.img_a3z_big;
                break;
            case 8:
                configTipsText = getString(R.string.text_config_y1);
                hardwareImgRes = R.drawable.img_y1_big;
                break;
            // Type 10 and any unlisted value, such as 0, share the C01A tip and picture. Case 11
            // below still matches on its own, because the order of case labels does not affect
            // matching.
            case 10:
            default:
                configTipsText = getString(R.string.text_config_c01A);
                hardwareImgRes = R.drawable.img_c01_big;
                break;
            case 11:
                configTipsText = getString(R.string.text_config_a8t);
                hardwareImgRes = R.drawable.img_a8t_big;
                break;
        }

        configTipsTv.setText(configTipsText);
        hardwareImageIv.setImageResource(hardwareImgRes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration and the EventBus registration made in initViews.
        unregisterWifiReceiver();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return to the screen, so coming back from location
        // settings with GPS still off shows the dialog again.
        checkGpsEnabled();
    }

    @Subscribe
    public void onWifiStateChangedEvent(IntHolder holder) {
        Logger.logWarning("-------onWifiStateChangedEvent----- " + holder.value);
        // Only the disabled and enabled states close the loading dialog opened in onConfirm; other
        // values are only logged.
        switch (holder.value) {
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_ENABLED:
                dismissLoadingDialog();
                break;
        }
    }

    /**
     * requestCode and perms are ignored, so any grant reported here continues the flow.
     */
    @Override
    protected void onPermissionsGranted(int requestCode, List<String> perms) {
        // With Wi-Fi on, types 6 and 8 go to A6sdActivity and every other type to
        // SelectNetworkActivity. Each gets hardwareType under the same extra key that started this
        // screen.
        if (WifiUtils.isWifiEnabled(this)) {
            //直接进入搜索硬件页面
            Intent intent;
            if (hardwareType == 6 || hardwareType == 8) {
                intent = new Intent(HardwareConfigActivity.this, A6sdActivity.class);
            } else {
                intent = new Intent(HardwareConfigActivity.this, SelectNetworkActivity.class);
            }
            intent.putExtra("extra_hardware_type", hardwareType);
            startActivity(intent);

        } else {
            //请求打开wifi
            WifiOpenDialog.newInstance("示例应用","检测到wifi未打开,是否打开?").show(getSupportFragmentManager(),"");
        }
    }

    /**
     * Wi-Fi is not switched on while the phone's hotspot is enabled. The loading dialog stays up
     * until onWifiStateChangedEvent gets the disabled or enabled state.
     */
    @Override
    public void onConfirm() {
        //判断热点是否打开
        if (HotspotUtils.isHotspotEnabled(wifiManager)) {
            Toast.makeText(this, "请先关闭手机wifi热点,", Toast.LENGTH_SHORT).show();
        } else {
            WifiUtils.setWifiEnabled(this, true);
            showLoadingDialog("wifi正在打开中..");
        }
    }

    @Override
    public void onPositive(DialogFragment dialog, int which) {
        // Opens the system location source settings; when the user returns, onResume checks GPS
        // again.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onNegative(DialogFragment dialog, int which) {

    }

    /**
     * 注册监听wifi状态的广播
     */
    public void registerWifiReceiver() {
        networkStateReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Stays registered for the activity's lifetime, from initViews to onDestroy.
        registerReceiver(networkStateReceiver, filter);
    }

    public void unregisterWifiReceiver() {
        // Must follow registerWifiReceiver, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(networkStateReceiver);
    }

}
