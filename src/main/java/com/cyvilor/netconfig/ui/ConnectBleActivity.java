/*
 * Lists nearby Bluetooth devices whose names start with one of two prefixes, and when one is
 * tapped, connects to it and delivers the Wi-Fi ssid and password taken from the launching intent.
 * Discovery events, connection-state changes and replies arrive through a BroadcastReceiver that
 * either updates views directly or forwards a Message to the Handler. The Handler sends the
 * credentials once a connection is reported, shows state text, and opens ConnectSuccessActivity
 * when a reply comes back. deviceNames and deviceList are kept in step by position, and a
 * ten-second CountDownTimer shows the failure panel if no reply arrives first. initViews must call
 * findViews before initBluetooth, because initBluetooth binds the list adapter to mDeviceListView.
 */
package com.cyvilor.netconfig.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.adapter.DeviceNameListAdapter;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.service.BLEService;
import com.cyvilor.netconfig.service.BleConnectionManager;
import com.cyvilor.netconfig.wifi.Constants;
import com.cyvilor.netconfig.wifi.FrameAnimator;
import com.cyvilor.netconfig.wifi.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans for nearby Bluetooth devices and, when the user picks one,
 * connects to it and sends it the Wi-Fi credentials.
 */
public class ConnectBleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mDeviceListView;

    private RelativeLayout mEmptyLayout;

    private Button mEmptyViewButton;

    /**
     * Its text doubles as connection state: onItemClick compares it with the connected text to
     * refuse a second connection, and handler cases 2 and 3 set it.
     */
    private TextView connectstate;

    private LinearLayout mConnectContainer;

    private ImageView mLoadingView;

    private Button mReconnectButton;

    private LinearLayout mConnectFailLayout;

    /**
     * ACTION_SEND_MESSAGE, ACTION_RECEIVE_MESSAGE and ACTION_CONNECT_STATE are each used both as a
     * broadcast action and as the key of that broadcast's string extra.
     */
    public static String ACTION_SEND_MESSAGE = "sendMessage";
    public static String ACTION_RECEIVE_MESSAGE = "receiveMessage";
    public static String EXTRA_RECEIVE_UUID = "receiveUUID";
    public static String ACTION_CLOSE_CONNECT = "CloseConnect";
    /**
     * onDeviceFound lists only devices whose names start with one of these two prefixes.
     */
    private static String NAME_PREFIX_CM = "CM-A6";
    private static String NAME_PREFIX_AIRPHONE = "Airphone-A8";
    public static String ACTION_CONNECT_STATE = "connectstate";


    // Member fields
    private Context context;
    /**
     * Read from the "extra_hardware_type" extra, defaulting to -1; 4 and 5 pick both the connect
     * path in onItemClick and the payload format in handler case 4, and any other value starts no
     * connection but still starts the spinner and the timer.
     */
    private int hardwareType;
    private String ssid;
    private String password;
    /**
     * Set by handler case 4 and shown in the case 11 toast, so it stays null until a case 4
     * message arrives.
     */
    private String deviceName = null;
    /**
     * True between the discovery-started and discovery-finished broadcasts; the scan menu item
     * refuses to rescan while it is set.
     */
    private boolean discovering = false;

    /**
     * Created on the first list tap and reused afterwards, so it stays null until the user picks a
     * device.
     */
    private ConnectTimeoutTimer connectTimer;
    private FrameAnimator.FrameAnimation loadingAnimator;

    /**
     * Parallel lists: entry i of deviceNames is the "name:address" label for entry i of
     * deviceList, and onItemClick reads both at the tapped position, so they must always be added
     * to and cleared together.
     */
    private List<String> deviceNames = new ArrayList<>();
    private List<BluetoothDevice> deviceList = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;

    private Set<BluetoothDevice> bondedDevices;
    private BluetoothDevice remoteDevice;
    private DeviceNameListAdapter deviceAdapter;

    /**
     * Created with the no-argument constructor during activity construction, so messages are
     * handled on the main thread; the receiver and the BleConnectionManager built in
     * initBleManager both post to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    showToast(msg.getData().getString("toast"));
                    break;

                // Sends the credentials as soon as the connection is reported; with ssid "Home"
                // and password "abc123", type 5 sends {"ssid":"Home","pswd":"abc123"} and type 4
                // sends WIFI_CONNECT:Home,abc123, while any other type sends nothing.
                case 4:
                    deviceName = msg.getData().getString("device_name");
                    showToast("Connected to " + deviceName);
                    String data;
                    if(hardwareType == 5){
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("ssid",ssid);
                            jsonObject.put("pswd",password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        data = jsonObject.toString();

                        sendData(data);
                    }else if (hardwareType == 4){
                        data = "WIFI_CONNECT:" + ssid + "," + password;
                        sendData(data);
                    }

                    break;
                case 11: {
                    // 收到数据会进这里
                    byte[] bytes = (byte[]) msg.obj;
                    // Decodes with the platform default charset, which is UTF-8 on Android and
                    // matches the encoding used by sendData.
                    String str = new String(bytes);
                    showToast("from " + deviceName + ":  " + str);
                }
                break;
                // Posted by the receiver for ACTION_RECEIVE_MESSAGE with obj set to "uuid :
                // message"; a reply ends the flow by opening the success screen, stopping the
                // timeout, broadcasting ACTION_CLOSE_CONNECT and finishing this activity.
                case 1: {
                    // 收到数据会进这里
                    String str = msg.obj.toString().trim();
                    showToast("收到数据2 : " + str);

                    startActivity(new Intent(ConnectBleActivity.this, ConnectSuccessActivity.class));
                    connectTimer.cancel();
                    // broadcast that the connection is closed
                    Intent intentReply = new Intent();
                    intentReply.setAction(ACTION_CLOSE_CONNECT);
                    intentReply.putExtra(ACTION_CLOSE_CONNECT,"连接断开");
                    context.sendBroadcast(intentReply);
                    finish();
                }
                break;
                // Posted by the receiver for ACTION_CONNECT_STATE; the text is shown as is and
                // compared with three exact strings, so a state string that differs even by
                // punctuation only updates the label.
                case 2: {
                    // connection state changed
                    String str = msg.obj.toString().trim();
                    connectstate.setText(str);
                    Logger.logWarning(" =================== handleMessage   str1  " + str);

                    if ("连接失败".equals(str)) {
                        Logger.logWarning(" =================== 连接失败");
                        mConnectFailLayout.setVisibility(View.VISIBLE);
                    } else if ("连接断开".equals(str)) {
                        mConnectFailLayout.setVisibility(View.VISIBLE);
                        Logger.logWarning(" =================== 连接断开");
                    } else if ("连接成功,请发送数据".equals(str)) {
                        mConnectFailLayout.setVisibility(View.GONE);
                        Logger.logWarning(" =================== 连接成功,请发送数据");
                        String command = "WIFI_CONNECT:" + ssid + "," + password;
                        Logger.logWarning("handleMessage ： " + command);

                        Intent intent = new Intent();
                        intent.setAction(ACTION_SEND_MESSAGE);
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(ACTION_SEND_MESSAGE, command);
                        context.sendBroadcast(intent);
                    }

                }
                break;
                // Treats the received bytes as the device's reply: the connected text it sets also
                // makes onItemClick refuse further taps, and the success screen opens without
                // finishing this activity.
                case 3: {
                    connectstate.setText("连接成功,请发送数据");
                    // 收到数据会进这里
                    byte[] bytes = (byte[]) msg.obj;
                    String str = new String(bytes);

                    showToast(str);

                    mConnectContainer.setVisibility(View.GONE);
                    if (loadingAnimator != null) {
                        loadingAnimator.stop();
                    }
                    connectTimer.cancel();
                    startActivity(new Intent(ConnectBleActivity.this, ConnectSuccessActivity.class));

                }
                break;
            }
            super.handleMessage(msg);
        }
    };
    private BleConnectionManager bleManager = null;


    /**
     * A String is shown as text and an Integer as a string resource id; any other type, null
     * included, shows nothing.
     */
    private void showToast(Object o) {
        Toast toast = null;
        if (o instanceof String) {
            toast = Toast.makeText(context, (String)o, Toast.LENGTH_SHORT);
        } else if (o instanceof Integer) {
            toast = Toast.makeText(context, (Integer)o, Toast.LENGTH_SHORT);
        } else {
            return;
        }

        toast.show();
    }

    /**
     * Connects to the device with the given address.
     */
    private void connectDevice(String address, boolean secure) {

        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        bleManager.connect(device, secure);
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendData(String message) {
        // Check that we're actually connected before trying anything
        if (bleManager.getState() != BleConnectionManager.STATE_CONNECTED) {
            showToast(R.string.not_connected);
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the connection manager to write
            byte[] send = new byte[0];
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run and the zero-length array is only its fallback.
            try {
                send = message.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bleManager.write(send);
        }
    }

    // The BroadcastReceiver that listens for discovery events,
    // received messages and connection state changes
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onDeviceFound(intent);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                discovering = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                onDiscoveryFinished();

            } else if(ACTION_RECEIVE_MESSAGE.equals(action)){
                String receiveMessage = intent.getStringExtra(ACTION_RECEIVE_MESSAGE);
                String receiveUUID =  intent.getStringExtra(EXTRA_RECEIVE_UUID);

                // The obj text has the form "uuid : message"; the spinner is hidden here at once,
                // before the Handler processes message 1.
                Message msg =new Message();
                msg.obj = receiveUUID+" : "+receiveMessage;
                msg.what = 1;
                handler.sendMessage(msg);
                mConnectContainer.setVisibility(View.GONE);
                if (loadingAnimator != null) {
                    loadingAnimator.stop();
                }
            } else if (ACTION_CONNECT_STATE.equals(action)){

                String connectState =  intent.getStringExtra(ACTION_CONNECT_STATE);
                Message msg = new Message();
                msg.obj = connectState;
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }
    };


    /**
     * Used for hardware type 4: only the address is passed to BLEService, under the
     * Constants.keyDeviceAddress key.
     */
    private void startBleService(String deviceAddress) {
        Intent intent = new Intent(ConnectBleActivity.this, BLEService.class);
        intent.putExtra(Constants.keyDeviceAddress, deviceAddress);
        startService(intent);
    }

    /**
     * finish() only schedules the close and does not return, so the rest of this method still
     * runs; the null check before enable() and the one in startScan keep a missing adapter from
     * being used. enable() turns Bluetooth on without asking the user.
     */
    private void initBluetooth() {


        context = this;
        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            showToast("设备不支持蓝牙");
            finish();
        }
        // If BT is not on, enable it.
        if ((bluetoothAdapter != null) && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }


        deviceAdapter = new DeviceNameListAdapter(deviceNames, this);
        mDeviceListView.setAdapter(deviceAdapter);
        mDeviceListView.setOnItemClickListener(this);

        // Register for broadcasts when a device is discovered
        registerDiscoveryReceiver();
        //设备扫描
        startScan();
    }

    /**
     * One filter covers the system discovery actions and the app's own connect-state and
     * receive-message actions, so a single receiver handles all of them.
     */
    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(ACTION_CONNECT_STATE);
        filter.addAction(ACTION_RECEIVE_MESSAGE);
        // Register for broadcasts when discovery has finished
        registerReceiver(receiver, filter);
    }

    /**
     * Creates and starts the Bluetooth connection manager.
     */
    private void initBleManager() {
        bleManager = new BleConnectionManager(this, handler);
        bleManager.start();
    }

    /**
     * A label is "name:address", for example "CM-A6x:11:22:33:44:55:66". The name is checked with
     * TextUtils.isEmpty before startsWith because getName() can return null, and the adapter is
     * refreshed after every found device.
     */
    private void onDeviceFound(Intent intent) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Logger.logWarning("onReceive : " + device.getName() + " : " + device.getAddress());
        if (deviceNames.size()==0){
            if(!TextUtils.isEmpty(device.getName())&&(device.getName().startsWith(NAME_PREFIX_CM)||device.getName().startsWith(NAME_PREFIX_AIRPHONE))&&!deviceNames.contains(device.getName()+":"+device.getAddress())) {
                deviceNames.add(device.getName() + ":" + device.getAddress());
                deviceList.add(device);
            }
        }else {
            for (int i=0;i<deviceNames.size();i++){
                if (deviceNames.get(i).equals(device.getName()+":"+device.getAddress())||deviceNames.contains(device.getName()+":"+device.getAddress())) {
                    break;
                }
                if(!TextUtils.isEmpty(device.getName())&&(device.getName().startsWith(NAME_PREFIX_CM)||device.getName().startsWith(NAME_PREFIX_AIRPHONE))) {
                    deviceNames.add(device.getName() + ":" + device.getAddress());
                    deviceList.add(device);
                }
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Shows either the prompt to pick a device or the empty view, whose button rescans through
     * onClick.
     */
    private void onDiscoveryFinished() {
        Logger.logWarning("ACTION_DISCOVERY_FINISHED");
        discovering = false;
        if (deviceNames.size() > 0) {
            connectstate.setText("选取你需要连接的设备蓝牙连接");
            connectstate.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.VISIBLE);
            connectstate.setVisibility(View.GONE);
        }
    }


    private void unregisterDiscoveryReceiver() {
        unregisterReceiver(receiver);
    }

    private void findViews() {
        setupToolbar(findViewById(R.id.toolbar));

        mDeviceListView = findViewById(R.id.list_view);
        mEmptyLayout = findViewById(R.id.rl_empty_view);
        mEmptyViewButton = findViewById(R.id.btn_empty_view);
        connectstate = findViewById(R.id.connectstate);

        mEmptyViewButton.setOnClickListener(this);


        mConnectContainer = findViewById(R.id.ll_connect_container);
        mLoadingView = findViewById(R.id.loading_iv);

        mReconnectButton = findViewById(R.id.btn_reconnect_network);
        mConnectFailLayout = findViewById(R.id.ll_connect_fail_container);

        mReconnectButton.setOnClickListener(this);

    }


    /**
     * The lists are cleared before the adapter null check, and a discovery already running is
     * cancelled before startDiscovery is called again.
     */
    private void startScan() {
        deviceNames.clear();
        deviceList.clear();
        mConnectFailLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);


        // If we're already discovering, stop it
        if (bluetoothAdapter == null) {
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            discovering = false;
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bondedDevices = bluetoothAdapter.getBondedDevices();
        bluetoothAdapter.startDiscovery();
    }

    /*
     * check the ble if supported
     */
    @SuppressLint("NewApi")
    private boolean checkBluetoothSupport() {
        String reason = "";
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            reason += "ble not supported";
        } else {
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter != null) {
                return true;
            } else {
                reason += "bluetooth not supported";
            }
        }

        showToast(reason);
        return false;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.bluetooth_listview;
    }

    @Override
    protected void initViews() {
        // Requires a "wifi_data" extra holding WifiData; its ssid and password are the only
        // credentials sent. The finish() below does not return from this method, so findViews and
        // initBluetooth still run.
        hardwareType = getIntent().getIntExtra("extra_hardware_type", -1);
        WifiData wifiData = getIntent().getParcelableExtra("wifi_data");
        ssid = wifiData.ssid;
        password = wifiData.password;


        if (!checkBluetoothSupport()) {
            finish();
        }

        findViews();
        initBluetooth();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    initBleManager();
                } else {
                    showToast(R.string.bt_not_enabled_leaving);
                }
                break;

            default:
                break;
        }

    }

    /**
     * The reconnect button only hides the failure panel; a new attempt starts only when the user
     * taps a device again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_empty_view:
                startScan();
                break;
            case R.id.btn_reconnect_network:
                mConnectFailLayout.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Stops the receiver, animation, timer, manager and discovery, then drops queued Handler
     * messages so none arrive after the views are gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterDiscoveryReceiver();
        if (this.loadingAnimator != null) {
            loadingAnimator.stop();
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (bleManager != null) {
            bleManager.stop();
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //if device is working,do not connect
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if ("连接成功,请发送数据".equals(connectstate.getText().toString())) {
            showToast("设备已连接,请先断开设备后重新连接");
        } else {
            String str = deviceNames.get(position);
            BluetoothDevice device = deviceList.get(position);
            // The label is split at the first colon, so "CM-A6x:11:22:33:44:55:66" gives name
            // "CM-A6x" and address "11:22:33:44:55:66"; this holds only while device names contain
            // no colon.
            String address = str.substring(str.indexOf(":") + 1).trim();
            String name = str.substring(0, str.indexOf(":"));
            remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            if (hardwareType == 4) {
                startBleService(remoteDevice.getAddress());

            } else if (hardwareType == 5) {
                connectDevice(address, false);
            }
            mConnectContainer.setVisibility(View.VISIBLE);
            loadingAnimator = FrameAnimator.getInstance().createAnimation(mLoadingView);
            loadingAnimator.start();
            // 10000 ms timeout with 1000 ms ticks; cancel followed by start restarts the full ten
            // seconds on each tap.
            if (connectTimer == null) {
                connectTimer = new ConnectTimeoutTimer(10000, 1000);
            } else {
                connectTimer.cancel();
            }

            connectTimer.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan:
                if (discovering) {
                    showToast(R.string.scanning_try_again_later);
                } else {
                    startScan();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!bluetoothAdapter.isEnabled()) {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, 3);

        } else {
            if (bleManager != null) {
                if (bleManager.getState() == BleConnectionManager.STATE_NONE) {
                    bleManager.start();
                } else if (bleManager.getState() == BleConnectionManager.STATE_LISTEN) {
                    if (bleManager == null) {
                        return;
                    }
                    bleManager.stop();
                    bleManager.start();
                }
            } else {
                initBleManager();
            }
        }

    }

    /**
     * onTick does nothing, so only onFinish matters: it runs ten seconds after start unless
     * handler case 1 or 3, a new tap, or onDestroy cancels it first.
     */
    private class ConnectTimeoutTimer extends CountDownTimer {

        ConnectTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Replaces the spinner with the failure panel, which the reconnect button hides again.
            mConnectContainer.setVisibility(View.GONE);
            if (loadingAnimator != null) {
                loadingAnimator.stop();
            }

            mConnectFailLayout.setVisibility(View.VISIBLE);
        }
    }

}
