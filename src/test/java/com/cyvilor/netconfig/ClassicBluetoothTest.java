/*
 * Tests the classic Bluetooth screens under Robolectric: A8Activity with its paired and discovered
 * device lists and serial link, and ConnectBleActivity, which discovers devices and configures
 * them either over a serial link or by starting BLEService. Discovery is simulated by broadcasting
 * found and finished intents, and the link's socket is reached through private fields so a test
 * can read what was written or close the incoming stream. Socket traffic is not finished when a
 * call returns, so await polls a condition while idling the main looper, and read waits until the
 * expected number of bytes is available.
 */
package com.cyvilor.netconfig;

import static com.cyvilor.netconfig.BleConfigTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.service.BLEService;
import com.cyvilor.netconfig.service.BleConnectionManager;
import com.cyvilor.netconfig.ui.A8Activity;
import com.cyvilor.netconfig.ui.ConnectBleActivity;
import com.cyvilor.netconfig.ui.ConnectSuccessActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothTest {
    /**
     * The exact text both serial paths are expected to send for SSID HomeNet and password pw123,
     * under the keys ssid and pswd.
     */
    private static final String JSON = "{\"ssid\":\"HomeNet\",\"pswd\":\"pw123\"}";
    private Context app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen in these tests is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BleConfigTest.bluetoothOn();
    }

    private BluetoothDevice device(String name, String address) {
        // getRemoteDevice gives a device for the address, and the shadow then sets its name.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        // Broadcast to the app the way the system reports it during discovery; idle delivers it to
        // registered receivers before this returns.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private void discoveryFinished() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
        // work posted from other threads runs; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The socket that the link opened to the device, which the test plays.
     */
    private static BluetoothSocket linkSocket(Object screen, String field) {
        // The chain follows private field names: the screen's manager field, its connectedThread,
        // then that thread's socket, so renaming any of them breaks these tests.
        BleConnectionManager manager = ReflectionHelpers.getField(screen, field);
        Object connected = ReflectionHelpers.getField(manager, "connectedThread");
        return ReflectionHelpers.getField(connected, "socket");
    }

    private static String read(InputStream in, int count) throws Exception {
        await(() -> {
            try {
                // An IOException counts as not ready, so await keeps polling.
                return in.available() >= count;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        byte[] bytes = new byte[count];
        // Reads once after enough bytes are available and decodes only as many bytes as read
        // returned.
        return new String(bytes, 0, in.read(bytes), StandardCharsets.UTF_8);
    }

    private A8Activity a8Connected() throws Exception {
        BluetoothDevice paired = device("Airphone-A8-01", "00:11:22:33:44:01");
        // Marked paired before the screen is built, so it shows in the paired list on creation.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        A8Activity activity = Robolectric.buildActivity(A8Activity.class).setup().get();
        idle();
        ListView pairedList = activity.findViewById(R.id.lv_paired_devices);
        // Paired rows hold the name and the address on two lines.
        assertEquals("Airphone-A8-01\n00:11:22:33:44:01", pairedList.getAdapter().getItem(0));
        shadowOf(pairedList).performItemClick(0);
        // The dialog is awaited by polling because connecting completes asynchronously.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Connected to Airphone-A8-01", ShadowToast.getTextOfLatestToast());
        return activity;
    }

    @Test
    public void pairedAndFoundDevicesAreListed() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("Airphone-A8-01", "00:11:22:33:44:01")));
        A8Activity activity = Robolectric.buildActivity(A8Activity.class).setup().get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_paired_devices)).getAdapter().getCount());
        ListView newList = activity.findViewById(R.id.lv_new_devices);
        found(device("Airphone-A8-02", "00:11:22:33:44:02"));
        // A found device is added to the new-devices list in the same name, newline, address form.
        assertEquals("Airphone-A8-02\n00:11:22:33:44:02", newList.getAdapter().getItem(0));

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        discoveryFinished();
        // The rescan clears the earlier row, and when discovery ends with nothing found the list
        // holds just the none_found text.
        assertEquals(1, newList.getAdapter().getCount());
        assertEquals(app.getString(R.string.none_found), newList.getAdapter().getItem(0));
        shadowOf(newList).performItemClick(0);
        idle();
        // Tapping the none_found row opens no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingToTurnBluetoothOnClosesTheScreen() {
        shadowOf(adapter).setEnabled(false);
        A8Activity activity = Robolectric.buildActivity(A8Activity.class).setup().get();
        // With Bluetooth off the screen asks to enable it through startActivityForResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // A cancelled result makes the screen toast bt_not_enabled_leaving and finish.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiDialogSendsTheCredentialsAsJson() throws Exception {
        A8Activity activity = a8Connected();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ssid)).setText("HomeNet");
        ((EditText) dialog.findViewById(R.id.pswd)).setText("pw123");
        // The positive button sends both fields as the text in the JSON constant.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The socket's output sink holds what the link wrote, read here once JSON.length() bytes
        // are there.
        assertEquals(JSON, read(shadowOf(linkSocket(activity, "chatService")).getOutputStreamSink(), JSON.length()));
    }

    @Test
    public void sendingAfterTheLinkIsLostToastsNotConnected() throws Exception {
        A8Activity activity = a8Connected();
        // Closing the feeder ends the incoming stream, which the screen reports as a lost
        // connection.
        shadowOf(linkSocket(activity, "chatService")).getInputStreamFeeder().close();
        await(() -> app.getString(R.string.text_bt_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once the link is lost, sending from the dialog only toasts not_connected.
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    private ConnectBleActivity connectBle(int type) {
        Intent intent = new Intent(app, ConnectBleActivity.class).putExtra("extra_hardware_type", type)
                .putExtra("wifi_data", new WifiData("HomeNet", "", "pw123"));
        ConnectBleActivity activity = Robolectric.buildActivity(ConnectBleActivity.class, intent).setup().get();
        found(device("CM-A6-01", "00:11:22:33:44:11"));
        found(device("Phone", "00:11:22:33:44:12"));
        found(device("Airphone-A8-02", "00:11:22:33:44:13"));
        // All three devices are found before discovery is declared finished.
        discoveryFinished();
        return activity;
    }

    @Test
    public void discoveryListsTheConfigurableDevices() {
        ConnectBleActivity activity = connectBle(5);
        ListView list = activity.findViewById(R.id.list_view);
        // With type 5 the Phone device is dropped while the CM-A6 and Airphone-A8 devices stay, in
        // the order they were found.
        assertEquals(2, list.getAdapter().getCount());
        // Rows here join name and address with a colon, unlike A8Activity's two-line rows.
        assertEquals("CM-A6-01:00:11:22:33:44:11", list.getAdapter().getItem(0));
        assertEquals("Airphone-A8-02:00:11:22:33:44:13", list.getAdapter().getItem(1));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_empty_view).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        found(device("Phone", "00:11:22:33:44:12"));
        discoveryFinished();
        // A rescan that finds only the Phone device shows the empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_empty_view).getVisibility());
    }

    @Test
    public void typeFiveSendsJsonOverTheSerialLink() throws Exception {
        ConnectBleActivity activity = connectBle(5);
        // Row 1 is the Airphone-A8 device, which type 5 configures over the serial link.
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(1);
        // The next screen starting is awaited before the socket is read, so the write has had time
        // to happen.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(JSON, read(shadowOf(linkSocket(activity, "bleManager")).getOutputStreamSink(), JSON.length()));
        assertEquals(ConnectSuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typeFourConfiguresThroughTheBleService() {
        ConnectBleActivity activity = connectBle(4);
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(0);
        // With type 4 the tap starts BLEService carrying the chosen address, which the test checks
        // before running the service.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("00:11:22:33:44:11", serviceIntent.getStringExtra("device_address"));
        // Robolectric only records a started service, so create and startCommand drive its
        // lifecycle here.
        BLEService service = Robolectric.buildService(BLEService.class, serviceIntent).create().startCommand(0, 1).get();

        // The test plays the device with the same accept helper the A6 tests use.
        BluetoothGatt gatt = BleConfigTest.accept(adapter.getRemoteDevice("00:11:22:33:44:11"), BleConfigTest.a6Service());
        idle();
        // No BSSID field follows the password, matching the empty BSSID in this WifiData.
        assertEquals("WIFI_CONNECT:HomeNet,pw123", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString("0000fee8-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb"));
        notify.setValue("OK".getBytes(StandardCharsets.UTF_8));
        // The notify characteristic's OK value is delivered through the GATT callback as a change
        // notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
        assertEquals(ConnectSuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Success also makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noProgressWithinTenSecondsShowsTheFailView() {
        ConnectBleActivity activity = connectBle(4);
        shadowOf((ListView) activity.findViewById(R.id.list_view)).performItemClick(0);
        // Eleven seconds without the device accepting is enough for the fail view to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_connect_fail_container).getVisibility());
    }
}
