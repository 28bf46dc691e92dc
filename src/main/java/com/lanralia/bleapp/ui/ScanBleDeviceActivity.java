/*
 * Checks the phone's Bluetooth and location state on creation, then lists the devices a scan
 * reports and connects to the one tapped. Once connected it reads a raw text resource, wraps it as
 * the content of one frame with command 0A, turns the frame's hex into bytes and writes them.
 * Every notification from the device goes to one shared FrameParser, and each frame it yields is
 * appended to the result text with the frame's byte count and the time since the write began.
 * bytesSent and writeTime are fields, so a second connection overwrites the values that earlier
 * replies are measured against.
 */
package com.lanralia.bleapp.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a_2;
import com.b.a.b.i;
import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.adapter.DeviceListAdapter;
import com.lanralia.ble.BleDataWriter;
import com.lanralia.ble.BleManager;
import com.lanralia.ble.frame.FrameBuilder;
import com.lanralia.ble.frame.FrameParser;
import com.lanralia.net.tool.EncodingUtils;
import com.lanralia.res.AppResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络测试工具：扫描并连接蓝牙设备，把测试数据打成一帧发给设备，显示设备回复的每一帧和上传用时。
 */
public class ScanBleDeviceActivity extends AppCompatActivity {
    /**
     * 上传测速帧的命令码
     */
    private static final String COMMAND_UPLOAD_TEST = "0A";

    /**
     * Backs the list view through deviceAdapter; the item-click listener indexes into it by
     * position, so it should only change together with a notifyDataSetChanged call.
     */
    private final List<com.b.a.c.b> devices = new ArrayList<>();
    private final FrameBuilder frameBuilder = new FrameBuilder();
    /**
     * One parser instance receives the data of every notification, across all connections made
     * from this screen.
     */
    private final FrameParser frameParser = new FrameParser();
    private DeviceListAdapter deviceAdapter;
    private TextView resultTv;
    /**
     * Length in bytes of the last frame written, which is half the hex length; it is shown beside
     * every reply frame.
     */
    private int bytesSent;
    private long writeTime;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ScanBleDeviceActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_ble_device);
        resultTv = findViewById(R.id.tv_result);
        ListView deviceList = findViewById(R.id.list_view);
        deviceAdapter = new DeviceListAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> connectDevice(devices.get(position)));

        // The checks run in order and only the first that fails acts: the first shows a toast and
        // finishes, the next two open a dialog leading to the matching settings screen. Scanning
        // starts only when all pass, and startScan is called from nowhere else, so turning a
        // setting on afterwards does not start a scan on this instance.
        if (!a_2.a().l()) {
            Toast.makeText(this, AppResources.StringRes.device_not_support_ble, Toast.LENGTH_SHORT).show();
            finish();
        } else if (!a_2.a().n()) {
            showSettingDialog(AppResources.StringRes.please_open_blue, Settings.ACTION_BLUETOOTH_SETTINGS);
        } else if (!isLocationEnabled()) {
            showSettingDialog(AppResources.StringRes.gps_notify_msg, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            startScan();
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as location on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showSettingDialog(int messageId, String settingsAction) {
        new AlertDialog.Builder(this)
                .setTitle(AppResources.StringRes.hint)
                .setMessage(messageId)
                .setNegativeButton(AppResources.StringRes.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(AppResources.StringRes.setting, (dialog, which) -> startActivity(new Intent(settingsAction)))
                .show();
    }

    private void startScan() {
        BleManager.getInstance().startScan(this, new i() {
            @Override
            public void a(boolean success) {
                // This one-boolean callback empties the list, so rows from an earlier scan vanish
                // whenever it is called.
                devices.clear();
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void a(com.b.a.c.b device) {
                // A device already in the list, by equals, is not added a second time.
                if (!devices.contains(device)) {
                    devices.add(device);
                    deviceAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void a(List<com.b.a.c.b> found) {
            }
        });
    }

    private void connectDevice(com.b.a.c.b device) {
        BleManager.getInstance().connect(this, device, new com.b.a.b.b() {
            @Override
            public void a() {
            }

            @Override
            public void a(com.b.a.c.b device, BluetoothGatt gatt, int status) {
                // The test frame is written from this callback and has no other trigger.
                sendUploadTest(device);
            }

            @Override
            public void a(com.b.a.c.b device, com.b.a.d.a exception) {
                // The exception's b() text replaces everything already shown in the result view.
                resultTv.setText(exception.b());
            }

            @Override
            public void a(boolean isActiveDisConnected, com.b.a.c.b device, BluetoothGatt gatt, int status) {
            }
        });
    }

    /**
     * 把测试数据作为一帧的内容写给设备，设备的每个通知都交给帧解析器。
     */
    private void sendUploadTest(com.b.a.c.b device) {
        // buildFrame yields hex, so every two digits become one byte; if the resource failed to
        // read, the content is empty and a frame is still sent.
        byte[] frame = EncodingUtils.hexToBytes(frameBuilder.buildFrame(COMMAND_UPLOAD_TEST, readTestData()));
        bytesSent = frame.length;
        // Set just before the write is issued, so each time shown covers the write itself plus the
        // device's reply.
        writeTime = SystemClock.elapsedRealtime();
        BleDataWriter.getInstance().write(device, frame, null, new com.b.a.b.e() {
            @Override
            public void a() {
            }

            @Override
            public void a(com.b.a.d.a exception) {
                resultTv.setText(exception.b());
            }

            @Override
            public void a(byte[] data) {
                // Each notification's bytes go to the shared parser, which calls showFrame for
                // every frame it completes.
                frameParser.receive(data, (ack, content) -> showFrame(ack, content));
            }
        });
    }

    private void showFrame(String ack, String content) {
        // Measured from the single writeTime, so when the device answers with several frames each
        // later one shows a longer time.
        long elapsed = SystemClock.elapsedRealtime() - writeTime;
        resultTv.append(getString(R.string.text_frame_result, ack, content, bytesSent, elapsed));
    }

    private String readTestData() {
        try (InputStream in = getResources().openRawResource(AppResources.RawRes.test_upload_speed)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; try-with-resources
            // closes the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // The whole resource is decoded as UTF-8 in one go, so multi-byte characters split
            // across two buffer reads stay intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure sends an empty content instead of aborting the send.
            return "";
        }
    }
}
