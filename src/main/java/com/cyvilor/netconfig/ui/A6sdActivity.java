/*
 * Collects an SSID, a password and an extra text field, then branches on the hardware type from
 * the intent. Type 8 opens QRCodeConnectWifiActivity with a WifiData. Type 6 starts the
 * smartLinker chosen by EXTRA_SMARTLINK_VERSION and opens A6sConnectedActivity. As the c_2
 * callback, this activity reposts the p(), o() and a(d) calls to EventBus, where
 * A6sConnectedActivity receives them. A connectivity receiver keeps the SSID field and the start
 * button in step with the Wi-Fi state.
 */
package com.cyvilor.netconfig.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.BoolHolder;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.wifi.Logger;
import com.d.b.b_2;
import com.d.b.c_2;
import com.d.b.d;

import org.greenrobot.eventbus.EventBus;

public class A6sdActivity extends BaseActivity implements c_2 {
	protected b_2 smartLinker;
	protected EditText ssidEdit;
	protected EditText passwordEdit;
	protected EditText otherEdit;
	protected Button startButton;
	private BroadcastReceiver networkReceiver;
	private int hardwareType;
	private boolean smartLinkStarted = false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_customized;
	}

	@Override
	protected void initViews() {
		// Defaults to 6; values other than 6 and 8 make the start button do nothing.
		hardwareType = getIntent().getIntExtra("extra_hardware_type", 6);
		int smartLinkVersion = getIntent().getIntExtra("EXTRA_SMARTLINK_VERSION", 7);
		// Version 7, the default, selects com.d.b.b.a.h(); any other value selects
		// com.d.b.a.a.h().
		smartLinker = smartLinkVersion == 7 ? com.d.b.b.a.h() : com.d.b.a.a.h();

		setupToolbar(findViewById(R.id.toolbar));
		ssidEdit = findViewById(R.id.editText_hiflying_smartlinker_ssid);
		passwordEdit = findViewById(R.id.editText_hiflying_smartlinker_password);
		otherEdit = findViewById(R.id.editText_hiflying_smartlinker_others);
		startButton = findViewById(R.id.button_hiflying_smartlinker_start);


		ssidEdit.setText(getCurrentSsid());

		startButton.setOnClickListener(v -> onStartClick(v));

		// On each connectivity broadcast the SSID field is refreshed and the button enabled when
		// Wi-Fi is connected. Otherwise the field gets the no-Wi-Fi message and the button is
		// disabled, so that text cannot be submitted.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null && info.isConnected()) {
					A6sdActivity.this.ssidEdit.setText(A6sdActivity.this.getCurrentSsid());
					A6sdActivity.this.passwordEdit.requestFocus();
					A6sdActivity.this.startButton.setEnabled(true);
				} else {
					A6sdActivity.this.ssidEdit.setText(A6sdActivity.this.getString(R.string.hiflying_smartlinker_no_wifi_connectivity));
					A6sdActivity.this.ssidEdit.requestFocus();
					A6sdActivity.this.startButton.setEnabled(false);
				}
			}
		};
		// Registered here and unregistered in onDestroy.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Returns the empty string when there is no WifiManager or connection info. Surrounding quotes
	 * are removed only when the string is longer than 2, so "Home" in quotes becomes Home, while a
	 * bare pair of quotes is kept as is.
	 */
	private String getCurrentSsid() {
		String ssidStr = "";
		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				ssidStr = info.getSSID();
				if (ssidStr.length() > 2 && ssidStr.startsWith("\"") && ssidStr.endsWith("\"")) {
					ssidStr = ssidStr.substring(1, ssidStr.length() - 1);
				}
			}
		}
		return ssidStr;
	}

	private void onStartClick(View v) {
		if (hardwareType == 8){
			goNextPage();
		} else if (hardwareType == 6 && !smartLinkStarted){
			try {
				// The calls run in this order: register this activity as the c_2 callback, pass
				// the trimmed extra field, then pass the context with the password before the
				// SSID.
				smartLinker.a(this);
				smartLinker.a(this.otherEdit.getText().toString().trim());
				smartLinker.a(this.getApplicationContext(),
						this.passwordEdit.getText().toString().trim(),
						this.ssidEdit.getText().toString().trim());
				// Reached only when no call threw; on an exception the flag stays false and a
				// toast is shown, so the user can retry.
				smartLinkStarted = true;
				startActivity(new Intent(this, A6sConnectedActivity.class));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.text_connect_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 点击下一步
	 */
	private void goNextPage() {
		String ssid = ssidEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		// An empty SSID returns silently without opening the next page.
		if (TextUtils.isEmpty(ssid)) return;
		WifiData wifiData = new WifiData(ssid, "", password);
		Intent intent = new Intent(this, QRCodeConnectWifiActivity.class);
		intent.putExtra("extra_hardware_type", hardwareType);
		intent.putExtra("wifi_data", wifiData);
		startActivity(intent);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void p() {
		Logger.logWarning("onTimeOut");
		EventBus.getDefault().post(new BoolHolder(false));
		smartLinkStarted = false;
	}

	@Override
	public void o() {
		Logger.logWarning("onCompleted");
		EventBus.getDefault().post(new BoolHolder(true));
		smartLinkStarted = false;
	}


	@Override
	public void a(d linkedEvent) {
		Logger.logWarning("onLinked");
		EventBus.getDefault().post(linkedEvent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cast to c_2 selects the overload used to register the callback, so this activity
		// stops being the callback. The try around unregisterReceiver keeps an exception there
		// from escaping onDestroy.
		smartLinker.a((c_2) null);
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
