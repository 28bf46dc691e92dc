package com.cyvilor.netconfig.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.cyvilor.netconfig.service.BleConnectionManager;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加设备：选择蓝牙设备，连接后通过 {@link com.cyvilor.netconfig.service.BleConnectionManager} 发送 WIFI 名和密码
 */
public class A8Activity extends BaseActivity {
    private static final String TAG = "A8Activity";
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    private TextView pairedTitleView;
    private ListView pairedDevicesList;
    private ListView newDevicesList;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    // Name of the connected device
    private String connectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter defaultBluetoothAdapter = null;
    // Member object for the chat services
    private BleConnectionManager chatService = null;
    /**
     * Runs on the main looper, so the toasts and the dialog below are always shown on the UI
     * thread. msg.what picks the event; for what 10, arg1 carries the connection state.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: {
                    switch (msg.arg1) {
                        case BleConnectionManager.STATE_CONNECTED:
                            Log.i(TAG, "STATE_CONNECTED");
                            break;
                        case BleConnectionManager.STATE_CONNECTING:
                            Log.i(TAG, "STATE_CONNECTING");
                            break;
                        case BleConnectionManager.STATE_NONE:
                            // fall through
                        case BleConnectionManager.STATE_LISTEN:
                            Log.i(TAG, "NOT_CONNECT");
                            break;
                    }
                    break;
                }
                case 11: {
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Toast.makeText(A8Activity.this,
                            "from " + connectedDeviceName + ":  " + readMessage,
                            Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "from " + connectedDeviceName + ":  " + readMessage);
                    break;
                }
                case 3:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    Toast.makeText(A8Activity.this, new String(writeBuf), Toast.LENGTH_SHORT).show();
                    // the written message carries the WIFI password, so only its size is logged
                    Log.i(TAG, "Me:  " + writeBuf.length + " bytes");
                    break;
                case 4:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(A8Activity.this, "Connected to "
                            + connectedDeviceName, Toast.LENGTH_SHORT).show();
                    // 连接成功的时候，弹出输入密码的dialog
                    showWifiDialog();
                    break;
                case 5:
                    Toast.makeText(A8Activity.this, msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();
            // Get the device MAC address, which is the last 17 chars in the View
            String s = ((TextView) v).getText().toString();
            // The "none found" placeholder row carries no device.
            if (s.equals(getString(R.string.none_found))) return;
            // Row text is name + "\n" + address, and a MAC address like "AA:BB:CC:DD:EE:FF" is 17
            // characters, so the tail is the address whatever the name's length.
            String address = s.substring(s.length() - 17);
            connectDevice(address, true);
        }
    };
    // The BroadcastReceiver that listens for discovered devices and
    // hides the loading dialog when discovery is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // device is null for ACTION_DISCOVERY_FINISHED; it is only dereferenced in the
            // ACTION_FOUND branch.
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
                // When discovery is finished, hide the loading dialog
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                dismissLoadingDialog();
                // The placeholder row is added only when discovery found nothing; doDiscovery
                // clears it on the next scan.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Both fields are trimmed, so " home " is sent as "home". The payload is one JSON object, e.g.
     * {"ssid":"home","pswd":"abc"}.
     */
    private void sendWifiCredentials(final EditText ssid, final EditText pswd, DialogInterface dialog, int which) {
        String ssidS = ssid.getText().toString().trim();
        String pswdS = pswd.getText().toString().trim();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ssid", ssidS);
            jsonObject.put("pswd", pswdS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // sendMessage drops the payload with a toast unless the service reports STATE_CONNECTED.
        sendMessage(jsonObject.toString());
    }

    /**
     * chatService is created only in initChatService, so this needs Bluetooth to have been enabled
     * first.
     */
    private void connectDevice(String address, boolean secure) {
        // Get the BluetoothDevice object
        BluetoothDevice device = defaultBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        chatService.connect(device, secure);
    }

    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (chatService.getState() != BleConnectionManager.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the chat service to write
            byte[] send = message.getBytes();
            chatService.write(send);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_a8;
    }

    @Override
    protected void initViews() {
        // findViews looks up the list views; it must run before initDeviceLists, which sets
        // adapters on them.
        findViews();
        initDeviceLists();
        defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (defaultBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // 6.0 以上申请定位权限
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x04);
            } else {
                doDiscovery();
            }
        } else {
            doDiscovery();
        }
        // Click listener
        pairedDevicesList.setOnItemClickListener(deviceClickListener);
        newDevicesList.setOnItemClickListener(deviceClickListener);
        // Register a broadcast receiver for when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered under three filters. The single unregisterReceiver call
        // in onDestroy covers all of them.
        registerReceiver(discoveryReceiver, filter);
        // Register a broadcast receiver for when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
        // Pairing requests reach onReceive but match neither of its branches, so they are ignored.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(discoveryReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 3 is the request code onStart uses for ACTION_REQUEST_ENABLE.
            case 3:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    initChatService();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (chatService != null) chatService.stop();
        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners, registered only when the device has Bluetooth
        if (defaultBluetoothAdapter != null) this.unregisterReceiver(discoveryReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan) {
            doDiscovery();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code passed to requestPermissions in initViews.
        if (requestCode == 0x04) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doDiscovery();
            } else {
                Toast.makeText(this, "权限申请拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (chatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (chatService.getState() == BleConnectionManager.STATE_NONE) {
                // Start the Bluetooth chat services
                chatService.start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ask the user to turn Bluetooth on if it is off
        if (!defaultBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
            // Otherwise, setup the chat session
        } else if (chatService == null) {
            initChatService();
        }
    }

    /**
     * 初始化已配对设备和新设备的列表
     */
    private void initDeviceLists() {
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        //设置adapter
        pairedDevicesList.setAdapter(pairedDevicesAdapter);
        newDevicesList.setAdapter(newDevicesAdapter);
        // Get a set of currently paired devices
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth initViews closes the screen.
        if (bluetoothAdapter == null) return;
        //获取已配对蓝牙设备
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            pairedTitleView.setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedTitleView.setText(R.string.none_paired);
            pairedTitleView.setVisibility(View.GONE);
            pairedDevicesList.setVisibility(View.GONE);
        }
    }

    /**
     * Only looks up views and sets the title. The list fields must be set here before
     * initDeviceLists and initViews use them.
     */
    private void findViews() {
        setupToolbar(findViewById(R.id.toolbar));
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.text_select_hardware);
        pairedTitleView = findViewById(R.id.title_paired_devices);
        pairedDevicesList = findViewById(R.id.lv_paired_devices);
        newDevicesList = findViewById(R.id.lv_new_devices);
    }

    /**
     * Set up the background operations for chat.
     */
    private void initChatService() {
        // Initialize the chat service to perform bluetooth connections
        chatService = new BleConnectionManager(this, handler);
    }

    private void showWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入需要连接的WIFI名和密码");
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog, null);
        builder.setView(dialogView);
        final EditText ssid = dialogView.findViewById(R.id.ssid);
        final EditText pswd = dialogView.findViewById(R.id.pswd);
        // Only the positive button sends; the negative one just closes the dialog.
        builder.setPositiveButton("确定", (dialog, which) -> sendWifiCredentials(ssid, pswd, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog, which));
        builder.show();
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        Log.d(TAG, "doDiscovery()");
        // Dismissed by discoveryReceiver when ACTION_DISCOVERY_FINISHED arrives.
        showLoadingDialog("扫描中...");
        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // Clears rows and the "none found" placeholder so a rescan does not duplicate entries.
        newDevicesAdapter.clear();
        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter; when it cannot start (Bluetooth off), no finished
        // broadcast follows, so the loading dialog is dismissed here.
        if (!bluetoothAdapter.startDiscovery()) {
            dismissLoadingDialog();
        }
    }
}
