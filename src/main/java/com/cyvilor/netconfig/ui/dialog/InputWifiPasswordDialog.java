/*
 * Dialog that asks for the password of one scanned WiFi network and then joins it. newInstance
 * stores the ScanResult in the arguments and onCreate reads it back; onAttach keeps the host and
 * its PasswordCallback; onCreateView binds the views and shows the SSID as the title. On confirm,
 * the network's security type and saved state choose between an open configuration, a new
 * configuration with the password, or re-enabling the saved one. The host then receives a WifiData
 * with SSID, BSSID and the typed password.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.wifi.WifiUtils;

public class InputWifiPasswordDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the host activity and detected in onAttach.
     */
    public interface PasswordCallback {
        void onPasswordEntered(WifiData wifiData);
    }

    private PasswordCallback callback;
    private Unbinder unbinder;

    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.password_edit)
    EditText passwordEdit;
    @BindView(R.id.cancel_tv)
    TextView cancelTv;
    @BindView(R.id.confirm_tv)
    TextView confirmTv;

    /**
     * Used only in onStart, to read the screen width.
     */
    private android.support.v7.app.AppCompatActivity hostActivity;
    private ScanResult scanResult;
    private WifiManager wifiManager;

    /**
     * ScanResult is Parcelable, so it travels in the arguments bundle and survives the fragment
     * being recreated.
     */
    public static InputWifiPasswordDialog newInstance(ScanResult scanResult) {

        InputWifiPasswordDialog instance = new InputWifiPasswordDialog();
        Bundle args = new Bundle();
        args.putParcelable("key_scanresult", scanResult);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_input_wifi_password, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasswordCallback) {
            callback = (PasswordCallback) context;
        }
        // The cast is unconditional, so attaching to any context that is not an AppCompatActivity
        // throws ClassCastException.
        hostActivity = (android.support.v7.app.AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);
        // Taken from the application context so that the manager holds no reference to the
        // activity.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            scanResult = bundle.getParcelable("key_scanresult");
        }
    }

    @Override
    public void onStart() {
        // Window sizing happens here because the dialog window exists by now: 80% of screen width,
        // so a 1080 px screen gives 864 px, centred with half dimming behind.
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable());
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (dm.widthPixels * 0.8);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    @Override
    public void onClick(View v) {
        // Only the cancel and confirm views are registered with this listener, in initViews.
        switch (v.getId()) {
            case R.id.cancel_tv:
                dismiss();
                break;
            case R.id.confirm_tv:
                onConfirmClicked();
                break;
        }
    }

    private void connectNetwork(WifiConfiguration config) {
        WifiUtils.connectNetwork(config, getActivity());
    }

    private void initViews() {
        titleTv.setText(scanResult.SSID);
        cancelTv.setOnClickListener(this);
        confirmTv.setOnClickListener(this);
    }

    /**
     * Connecting happens only when a callback host is attached; without one the dialog just
     * closes. The callback gets the trimmed password even for open or saved networks, where it
     * played no part in connecting.
     */
    private void onConfirmClicked() {
        String password = passwordEdit.getText().toString().trim();
        if (scanResult == null) {
            Toast.makeText(getContext(), "\u6240\u9009WiFi\u975e\u6cd5", Toast.LENGTH_SHORT).show();
            return;
        }
        if (callback != null) {
            Context context = getActivity().getApplicationContext();
            int type = WifiUtils.getScanSecurityType(context, scanResult);

            if (type == WifiUtils.SECURITY_NONE) { //开放网络（无密码）

                // Open networks get a configuration built with an empty password.
                connectNetwork(WifiUtils.createConfiguration(scanResult, ""));

            } else if (!WifiUtils.isSavedNetwork(context, scanResult)) { //非保存的网络
                connectWithPassword();
            } else {// 已保存的网络
                connectSavedNetwork();
            }
            // Called as soon as the connect calls return; nothing here waits for the connection to
            // succeed.
            callback.onPasswordEntered(new WifiData(scanResult.SSID, scanResult.BSSID, password));
        }
        // Reached on every path past the null check, including when no callback is set.
        dismiss();
    }

    /**
     * addNetwork returns the id of the new configuration; enableNetwork with true also asks the
     * system to disable other configured networks so this one is chosen.
     */
    private void connectWithPassword() {
        String password = passwordEdit.getText().toString().trim();
        WifiConfiguration wifiConfig = WifiUtils.createConfiguration(scanResult, password);
        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.enableNetwork(netId, true);
    }

    /**
     * Re-enables the stored configuration by its network id; does nothing when none is found.
     */
    private void connectSavedNetwork() {
        WifiConfiguration configuration = WifiUtils.getSavedConfiguration(getContext(), scanResult);
        if (configuration != null) {
            wifiManager.enableNetwork(configuration.networkId, true);
        }
    }


}
