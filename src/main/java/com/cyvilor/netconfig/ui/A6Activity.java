/*
 * Scans for Bluetooth devices whose a() value starts with CM-A6 or CM-A8 and lists them. A tap
 * hands the Wi-Fi SSID and password from the launching intent to the chosen device, adding the
 * BSSID for hardware type 5. initViews reads the intent, builds the views, configures the library
 * through a_2.a() and starts the first scan. Scan callbacks fill the devices list that
 * DeviceListAdapter shows. A tap starts a chain of callbacks: the onConnectSuccess callback calls
 * setMtu and subscribeCharacteristics, setMtu's success callback calls sendWifiConfig, and a
 * successful write opens ConnectSuccessActivity. Library callbacks change views only by posting
 * MSG_ codes to messageHandler, and the scanning, connecting and connected flags carry state
 * between calls.
 */
package com.cyvilor.netconfig.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a_2;
import com.b.a.b.c;
import com.b.a.b.d;
import com.b.a.b.e;
import com.b.a.b.i;
import com.b.a.b.k;
import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.adapter.DeviceListAdapter;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.wifi.FrameAnimator;
import com.cyvilor.netconfig.wifi.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class A6Activity extends BaseActivity
		implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * Values of Message.what that messageHandler switches on. The connection callbacks post these
	 * instead of touching views themselves, so view changes run on the thread that created the
	 * handler.
	 */
	private static final int MSG_CONNECT_START = 100;
	private static final int MSG_CONNECT_FAIL = 101;
	private static final int MSG_CONNECT_SUCCESS = 103;
	private static final int MSG_DISCONNECTED = 104;

	private ListView deviceListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private DeviceListAdapter deviceAdapter;
	/**
	 * Shared with DeviceListAdapter, which findViews builds around this same list. Scan callbacks
	 * mutate it and then call notifyDataSetChanged, and handleItemClick indexes it by the tapped
	 * row position.
	 */
	private List<com.b.a.c.b> devices = new ArrayList<>();
	private Button emptyRetryButton, reconnectButton;
	private RelativeLayout emptyView;
	private LinearLayout connectContainer, connectFailContainer;
	private ImageView loadingImage;
	private FrameAnimator.FrameAnimation loadingAnimator;
	private String ssid, bssid, password;
	private int hardwareType;
	/**
	 * Set true only in the scan-start callback, and cleared by startScan and by the onScanFinished
	 * callback.
	 */
	private boolean scanning = false;
	private boolean connecting = false;
	private boolean connected = false;
	/**
	 * Reset to true at each scan start; onScanFinished clears it when a matching device is found,
	 * and that keeps the empty view hidden.
	 */
	private boolean emptyViewEnabled = true;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_a6;
	}

	private void setupListeners() {
		emptyRetryButton.setOnClickListener(this);
		reconnectButton.setOnClickListener(this);
		swipeRefreshLayout.setOnRefreshListener(this);

		deviceListView.setOnItemClickListener((parent, view, position, id) ->
				handleItemClick(parent, view, position, id));
	}

	/**
	 * The steps run in a fixed order: a running scan is stopped, a tap during a connection attempt
	 * is refused with a toast, and an existing connection gets o() before the new device is passed
	 * in.
	 */
	private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (scanning){
			a_2.a().k();
		}
		if (connecting){
			Toast.makeText(this, "设备连接中..", Toast.LENGTH_SHORT).show();
			return;
		}
		if (connected){
			a_2.a().o();
		}
		// The position indexes devices directly, so this relies on the adapter showing rows in
		// list order.
		com.b.a.c.b device = devices.get(position);
		a_2.a().a(device, new com.b.a.b.b() {
			@Override
			public void a() {
				Logger.logWarning("onStartConnect");
				messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CONNECT_START));
				connecting = true;
				connected = false;
			}

			@Override
			public void a(com.b.a.c.b device, BluetoothGatt gatt, int status) {
				Logger.logWarning("onConnectSuccess ");
				connected = true;
				connecting = false;
				//连接成功
				setMtu(device);
				subscribeCharacteristics(device);
			}

			@Override
			public void a(com.b.a.c.b device, com.b.a.d.a exception) {
				Logger.logWarning("onConnectFail " + exception.b());
				// The null check covers callbacks that arrive after onDestroy has cleared the
				// handler.
				if (messageHandler != null) messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CONNECT_FAIL));
				connecting = false;
				connected = false;
			}

			@Override
			public void a(boolean isActiveDisConnected, com.b.a.c.b device,
						  BluetoothGatt gatt, int status) {
				Logger.logWarning("onDisConnected ");
				if (messageHandler != null) messageHandler.sendMessage(messageHandler.obtainMessage(MSG_DISCONNECTED));
				connecting = false;
				connected = false;
			}
		});
	}

	@Override
	public void onRefresh() {
		// If the swipe indicator is showing, it is hidden and any running scan is stopped;
		// startScan(true) then begins a fresh scan.
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
			startScan(false);
		}
		startScan(true);
	}

	private void setMtu(com.b.a.c.b device) {
		SystemClock.sleep(100L);
		// The success branch, which logs the MTU-set message, continues to sendWifiConfig. The
		// failure branch shows the fail view, so nothing is written.
		a_2.a().a(device, 500, new d() {
			@Override
			public void a(int mtu) {
				Logger.logDebug("设置MTU成功");
				sendWifiConfig(device);
			}

			@Override
			public void a(com.b.a.d.a exception) {
				Logger.logDebug("设置MTU失败");
				if (messageHandler != null) messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CONNECT_FAIL));
			}
		});
	}

	private void sendWifiConfig(com.b.a.c.b device) {
		SystemClock.sleep(100L);
		// For example, ssid Home, password pw and bssid aa:bb give WIFI_CONNECT:Home,pw,aa:bb with
		// hardware type 5. Any other type gives WIFI_CONNECT:Home,pw.
		String command = "WIFI_CONNECT:" + ssid + "," + password;
		if (hardwareType == 5){
			command += "," + bssid;
		}
		try {
			a_2.a().a(device, "0000fee8-0000-1000-8000-00805f9b34fb",
					"000036f5-0000-1000-8000-00805f9b34fb",
					command.getBytes("utf-8"), new k() {
				@Override
				public void a(int current, int total, byte[] justWrite) {
					Logger.logWarning("onWriteSuccess " + new String(justWrite));
					a_2.a().c(device);
					startActivity(new Intent(A6Activity.this, ConnectSuccessActivity.class));
					finish();
					messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CONNECT_SUCCESS));
				}

				@Override
				public void a(com.b.a.d.a exception) {
					Logger.logWarning("onWriteFailure " + exception.b());
					if (messageHandler != null) messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CONNECT_FAIL));
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CONNECT_START:
					Logger.logWarning("-------------- MSG_CONNECT_START");
					connectContainer.setVisibility(View.VISIBLE);
					loadingAnimator.start();
					break;
				case MSG_CONNECT_FAIL:
					connectFailContainer.setVisibility(View.VISIBLE);
					connectContainer.setVisibility(View.GONE);
					break;
				case MSG_CONNECT_SUCCESS:
					Logger.logWarning("-------------- MSG_CONNECT_SUCCESS");
					// falls through: hide the connecting view as well
				case MSG_DISCONNECTED:
					connectContainer.setVisibility(View.GONE);
					break;
			}
		}
	};

	/**
	 * A running scan is always stopped first, so startScan(false) only stops, and startScan(true)
	 * restarts from an empty list.
	 */
	private void startScan(boolean enable) {
		if (scanning) {
			a_2.a().k();
			scanning = false;
		}
		if (enable) {
			a_2.a().a(new i() {
				@Override
				public void a(boolean success) {
					// The success flag is ignored. The empty view, device list and
					// emptyViewEnabled are reset here, before any result arrives.
					emptyView.setVisibility(View.GONE);
					devices.clear();
					deviceAdapter.notifyDataSetChanged();
					emptyViewEnabled = true;
					scanning = true;
				}

				@Override
				public void a(com.b.a.c.b device) {
					Logger.logWarning(device.a() + "----" + device.b());
					// contains compares with the device type's equals, so a device reported again
					// is not added twice.
					if (devices.contains(device)) return;
					// Empty or null values are skipped before startsWith, which would throw on
					// null.
					if (TextUtils.isEmpty(device.a())){
						return;
					}
					if (device.a().startsWith("CM-A6") || device.a().startsWith("CM-A8")) {
						devices.add(device);
						deviceAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void a(List<com.b.a.c.b> scanResultList) {
					Logger.logWarning("onScanFinished");
					scanning = false;
					// Only the final result list decides the empty view. For example, [no value,
					// CM-A8x] clears emptyViewEnabled and returns with the view hidden. [Other] or
					// an empty list leaves emptyViewEnabled true, so the view is shown.
					if (scanResultList.size() != 0) {
						for (com.b.a.c.b device : scanResultList) {
							if (TextUtils.isEmpty(device.a())){
								continue;
							}
							if (device.a().startsWith("CM-A6") || device.a().startsWith("CM-A8")) {
								emptyViewEnabled = false;
								break;
							}
						}
						if (!emptyViewEnabled) return;
					}
					emptyView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Registers two callbacks, of types e and c, on the same UUID pair. The pair shares the first
	 * UUID with the write in sendWifiConfig but ends in 36f6. Received bytes are only logged as
	 * text.
	 */
	private void subscribeCharacteristics(com.b.a.c.b device) {
		a_2.a().a(device, "0000fee8-0000-1000-8000-00805f9b34fb",
				"000036f6-0000-1000-8000-00805f9b34fb", new e() {
					@Override
					public void a() {
						Logger.logWarning("onNotifySuccess ---------------");
					}

					@Override
					public void a(com.b.a.d.a exception) {

					}

					@Override
					public void a(byte[] data) {
						Logger.logWarning("notify onCharacteristicChanged : " + new String(data));
					}
				});
		a_2.a().a(device, "0000fee8-0000-1000-8000-00805f9b34fb",
				"000036f6-0000-1000-8000-00805f9b34fb", new c() {
					@Override
					public void a() {
						Logger.logWarning("onIndicateSuccess ---------------");
					}

					@Override
					public void a(com.b.a.d.a exception) {

					}

					@Override
					public void a(byte[] data) {
						Logger.logWarning("indicate onCharacteristicChanged : " + new String(data));
					}
				});
	}

	/**
	 * a(getApplication()) comes before the other library calls. When l() is false the activity
	 * shows a toast and finishes, returning before any scan starts. When n() is false, m() is
	 * called.
	 */
	private void initBle() {
		a_2.a().a(getApplication());
		a_2.a().a(true)
				.a(3, 1000L)
				.a(15000)
				.b(100);
		if (!a_2.a().l()) {
			Toast.makeText(this, R.string.not_support_ble, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (!a_2.a().n()) {
			a_2.a().m();
		}
		// The built rule is passed to the library before the first startScan(true).
		com.b.a.e.b scanRule = new com.b.a.e.b.a()
				.a(false)
				.a(30000L)
				.a();
		a_2.a().a(scanRule);
		startScan(true);
	}

	private void findViews() {
		deviceListView = findViewById(R.id.list_view);
		// The adapter wraps the same devices list the scan callbacks mutate.
		deviceAdapter = new DeviceListAdapter(this, devices);
		deviceListView.setAdapter(deviceAdapter);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

		setupToolbar(findViewById(R.id.toolbar));
		TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText(R.string.text_config_ble);
		emptyView = findViewById(R.id.rl_empty_view);
		emptyRetryButton = findViewById(R.id.btn_empty_view);
		emptyView.setVisibility(View.GONE);
		TextView tv = findViewById(R.id.tv_empty_view);
		// Types 5 and 4 get a message naming the A8 or A6 model; any other type keeps the layout's
		// text.
		if (hardwareType == 5){
			tv.setText("未扫描到A8设备蓝牙,请开启A8设备配网键");
		} else if (hardwareType == 4){
			tv.setText("未扫描到A6设备蓝牙,请开启A6设备配网键");
		}
		connectContainer = findViewById(R.id.ll_connect_container);
		connectContainer.setVisibility(View.GONE);
		loadingImage = findViewById(R.id.loading_iv);
		loadingAnimator = FrameAnimator.getInstance().createAnimation(loadingImage);
		connectFailContainer = findViewById(R.id.ll_connect_fail_container);
		connectFailContainer.setVisibility(View.GONE);
		reconnectButton = findViewById(R.id.btn_reconnect_network);
	}

	@Override
	protected void initViews() {
		// Defaults to -1, which matches neither branch in findViews nor the BSSID branch in
		// sendWifiConfig. The launching intent must carry a WifiData under wifi_data.
		hardwareType = getIntent().getIntExtra("extra_hardware_type", -1);
		WifiData wifiData = getIntent().getParcelableExtra("wifi_data");
		ssid = wifiData.ssid;
		password = wifiData.password;
		bssid = wifiData.bssid;
		Logger.logWarning(" mSSID = " + ssid + " mBSSID = " + bssid);
		// hardwareType must be read before findViews, because the empty-view text depends on it.
		// initBle already starts a scan before setupListeners attaches the click and refresh
		// listeners.
		findViews();
		initBle();
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats initBle's n()/m() check on every resume.
		if (!a_2.a().n()) {
			a_2.a().m();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_scan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home stops the scan, calls p() and finishes. The scan action hides the empty and fail
		// views and rescans.
		switch (item.getItemId()) {
			case android.R.id.home:
				startScan(false);
				a_2.a().p();
				finish();
				break;
			case R.id.action_scan:
				emptyView.setVisibility(View.GONE);
				connectFailContainer.setVisibility(View.GONE);
				startScan(true);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// The retry button hides the empty view and rescans. The reconnect button only hides the
		// fail view, so the user then taps a device again.
		switch (v.getId()) {
			case R.id.btn_empty_view:
				emptyView.setVisibility(View.GONE);
				startScan(true);
				break;
			case R.id.btn_reconnect_network:
				connectFailContainer.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued connection messages and the handler, so none are handled after destroy; the
		// connection callbacks send only while the handler is set.
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
	}
}
