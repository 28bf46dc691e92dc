/*
 * Drives A6Activity under Robolectric with a shadowed Bluetooth adapter and plays the remote
 * devices itself: advertise queues scan results, accept takes the GATT connection the activity
 * opened and offers a service, and idle runs queued main-thread work. The tests cover filtering
 * and de-duplicating scan results, the Wi-Fi line written to the chosen device, fail and empty
 * views reached through long idles on the main looper, and closing when Bluetooth LE is missing.
 * bluetoothOn, advertise, service, a6Service, accept and idle are static, so ClassicBluetoothTest
 * reuses them.
 */
package com.cyvilor.netconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.ui.A6Activity;
import com.cyvilor.netconfig.ui.ConnectSuccessActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {
    /**
     * Passed in WifiData and expected as the last comma-separated field of the written Wi-Fi line.
     */
    static final String BSSID = "aa:bb:cc:dd:ee:01";
    private Context app;
    private BluetoothAdapter adapter;
    /**
     * Kept so a test can pause, stop and destroy the screen after setup.
     */
    private ActivityController<A6Activity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with Bluetooth LE present and on; withoutBleTheScreenCloses turns the
        // feature off again before building the screen.
        adapter = bluetoothOn();
    }

    /**
     * A phone with Bluetooth LE, and Bluetooth on.
     */
    public static BluetoothAdapter bluetoothOn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public static BluetoothDevice advertise(BluetoothAdapter adapter, String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The result is queued on the scanner's shadow with RSSI -50, no scan record and timestamp
        // 0; calling this twice for one address queues two results.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        return device;
    }

    public static BluetoothGattService service(UUID service, UUID write, UUID notify) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The standard client characteristic configuration descriptor, which is written to when
        // notifications are enabled on this characteristic.
        notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        gattService.addCharacteristic(notifying);
        return gattService;
    }

    static BluetoothGattService a6Service() {
        // refusedWriteShowsTheFailView reuses this service UUID and write UUID but makes that
        // characteristic read-only and leaves out the notify one.
        return service(UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb"), UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb"));
    }

    /**
     * Plays the device: it accepts the connection and offers the service.
     */
    static BluetoothGatt accept(BluetoothDevice device, BluetoothGattService service) {
        // Takes the first GATT connection opened to the device, so this must follow the item click
        // that makes the screen connect; with none opened, get(0) throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // The service is added before the connection is reported, so discovery started on connect
        // can find it.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private A6Activity a6(int type) {
        // The tests pass 4 or 5 as extra_hardware_type; with 5 the list accepts both the CM-A8 and
        // the CM-A6 names.
        Intent intent = new Intent(app, A6Activity.class).putExtra("extra_hardware_type", type)
                .putExtra("wifi_data", new WifiData("HomeNet", BSSID, "pw123"));
        // setup runs create, start and resume, so scanning has begun before this returns.
        controller = Robolectric.buildActivity(A6Activity.class, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void wifiIsWrittenToTheChosenDevice() {
        BluetoothDevice a8 = advertise(adapter, "CM-A8-01", "00:11:22:33:44:01");
        advertise(adapter, "Phone", "00:11:22:33:44:02");
        advertise(adapter, "CM-A6-02", "00:11:22:33:44:03");
        // A second result for the first address; the count of 2 below shows it is kept once and
        // that the Phone entry is left out.
        advertise(adapter, "CM-A8-01", "00:11:22:33:44:01");
        A6Activity activity = a6(5);
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so the A8 device's row is found by its name.
        int position = ((com.b.a.c.b) list.getAdapter().getItem(0)).a().equals("CM-A8-01") ? 0 : 1;
        assertEquals("CM-A6-02", ((com.b.a.c.b) list.getAdapter().getItem(1 - position)).a());

        shadowOf(list).performItemClick(position);
        idle();
        BluetoothGatt gatt = accept(a8, a6Service());
        idle();
        // The device receives one line made of WIFI_CONNECT: followed by the SSID, password and
        // BSSID joined by commas.
        assertEquals("WIFI_CONNECT:HomeNet,pw123," + BSSID, new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectSuccessActivity.class.getName(), next.getComponent().getClassName());
        // Success both opens ConnectSuccessActivity and finishes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedConnectShowsTheFailViewUntilReconnect() {
        advertise(adapter, "CM-A6-02", "00:11:22:33:44:03");
        A6Activity activity = a6(4);
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(0);
        // No accept follows the click, so the connection never succeeds; 70 seconds on the main
        // looper lets the screen's delayed failure handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        View fail = activity.findViewById(R.id.ll_connect_fail_container);
        assertEquals(View.VISIBLE, fail.getVisibility());
        activity.findViewById(R.id.btn_reconnect_network).performClick();
        // Reconnecting hides the fail view at once, before any new result arrives.
        assertEquals(View.GONE, fail.getVisibility());
    }

    @Test
    public void connectFailingAfterTheScreenIsGoneIsIgnored() {
        advertise(adapter, "CM-A6-02", "00:11:22:33:44:03");
        A6Activity activity = a6(4);
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(0);
        // The screen is destroyed while the connection is still pending; the test passes as long
        // as the later timeout runs without an exception.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
    }

    @Test
    public void refusedWriteShowsTheFailView() {
        BluetoothDevice a6 = advertise(adapter, "CM-A6-02", "00:11:22:33:44:03");
        A6Activity activity = a6(4);
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(0);
        idle();
        // Same service UUID, but the characteristic can only be read and no notify characteristic
        // exists, so the Wi-Fi line cannot be written.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, 0));
        accept(a6, service);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_connect_fail_container).getVisibility());
    }

    @Test
    public void scanWithoutDevicesShowsTheTypesHintAndScansAgain() {
        advertise(adapter, "Phone", "00:11:22:33:44:02");
        A6Activity activity = a6(5);
        // Only a non-matching device is advertised, so after 30 seconds the scan ends with an
        // empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        View empty = activity.findViewById(R.id.rl_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With type 5 the hint text names the A8 device and its pairing key.
        assertEquals("未扫描到A8设备蓝牙,请开启A8设备配网键", ((TextView) activity.findViewById(R.id.tv_empty_view)).getText().toString());
        activity.findViewById(R.id.btn_empty_view).performClick();
        assertEquals(View.GONE, empty.getVisibility());
        // After the retry exactly one scan callback is registered, so the earlier scan's callback
        // is no longer held.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void rescanEmptiesTheListAndShowsTheHintWhenNoDeviceIsFound() {
        A6Activity activity = a6(4);
        // The result is fed straight to the callback of the scan started on create, not through
        // the shadow's queue.
        ScanCallback firstScan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice a6 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:03");
        shadowOf(a6).setName("CM-A6-02");
        firstScan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(a6, null, -50, 0L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getCount());

        advertise(adapter, "Phone", "00:11:22:33:44:02");
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        // The rescan empties the list immediately, before any result arrives.
        assertEquals(0, list.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Only the Phone device is advertised for the rescan, so once that scan ends the empty
        // hint appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_empty_view).getVisibility());
    }

    @Test
    public void withoutBleTheScreenCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        A6Activity activity = a6(5);
        // Without the Bluetooth LE feature the screen toasts not_support_ble and finishes.
        assertEquals(app.getString(R.string.not_support_ble), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
