/*
 * Checks the network test tool that opens from the hardware grid's menu. It covers the Bluetooth
 * prompt, scanning and picking a device, the upload frame written over GATT and the reply shown,
 * and also FrameBuilder and FrameParser on their own. Bluetooth setup, advertisements, service
 * building and idling come from BleConfigTest's static helpers. The GATT test wraps the
 * connection's callback to record every written value, and feeds notification packets back through
 * the original callback.
 */
package com.lanralia;

import static com.cyvilor.netconfig.BleConfigTest.advertise;
import static com.cyvilor.netconfig.BleConfigTest.bluetoothOn;
import static com.cyvilor.netconfig.BleConfigTest.idle;
import static com.cyvilor.netconfig.BleConfigTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.ui.SelectHardwareActivity;
import com.lanralia.ble.BleUuids;
import com.lanralia.ble.frame.FrameBuilder;
import com.lanralia.ble.frame.FrameParser;
import com.lanralia.bleapp.ui.ScanBleDeviceActivity;
import com.lanralia.net.tool.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestToolTest {
    private Context app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Keeps the adapter so tests can advertise devices on it or switch it off.
        adapter = bluetoothOn();
    }

    /**
     * Hex-decodes each chunk and feeds it to the same parser, collecting each completed frame as
     * ack:content. Partial data stays in the parser between calls, which is how a frame split over
     * two chunks is joined.
     */
    private List<String> frames(FrameParser parser, String... hexChunks) {
        List<String> frames = new ArrayList<>();
        for (String chunk : hexChunks) {
            parser.receive(EncodingUtils.hexToBytes(chunk), (ack, content) -> frames.add(ack + ":" + content));
        }
        return frames;
    }

    /**
     * Reads the raw test_upload_speed resource as UTF-8 text, the content the tool is expected to
     * send.
     */
    private static String readRaw(Context context) throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.test_upload_speed)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void menuOpensTheToolWhichAsksForBluetooth() {
        SelectHardwareActivity hardware = Robolectric.setupActivity(SelectHardwareActivity.class);
        shadowOf(hardware).clickMenuItem(R.id.action_network_test_tool);
        Intent intent = shadowOf(hardware).getNextStartedActivity();
        assertEquals(ScanBleDeviceActivity.class.getName(), intent.getComponent().getClassName());

        // Bluetooth goes off after the intent is taken but before the tool is built, so the tool
        // finds it off on start.
        shadowOf(adapter).setEnabled(false);
        ScanBleDeviceActivity tool = Robolectric.buildActivity(ScanBleDeviceActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先打开蓝牙", shadowOf(dialog).getMessage().toString());
        // The positive button must open the system Bluetooth settings, checked by the intent's
        // action.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(tool).getNextStartedActivity().getAction());
    }

    @Test
    public void uploadFrameIsSentAndTheReplyShown() throws Exception {
        // Dev-1 is advertised twice with the same address, so the list must hold 2 rows, not 3.
        BluetoothDevice dev1 = advertise(adapter, "Dev-1", "00:11:22:33:44:21");
        advertise(adapter, "Dev-2", "00:11:22:33:44:22");
        advertise(adapter, "Dev-1", "00:11:22:33:44:21");
        ScanBleDeviceActivity tool = Robolectric.setupActivity(ScanBleDeviceActivity.class);
        idle();
        ListView list = tool.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not fixed, so this picks the row whose a() equals Dev-1.
        int position = ((com.b.a.c.b) list.getAdapter().getItem(0)).a().equals("Dev-1") ? 0 : 1;
        shadowOf(list).performItemClick(position);
        idle();

        BluetoothGattService deviceService = service(BleUuids.SERVICE_UUID, BleUuids.CHARACTERISTIC_UUID, BleUuids.CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic characteristic = deviceService.getCharacteristic(BleUuids.CHARACTERISTIC_UUID);
        // The click must have opened one GATT connection to Dev-1; the shadow then offers the
        // service, allows notification on the characteristic and reports the device connected.
        BluetoothGatt gatt = shadowOf(dev1).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(deviceService);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(dev1.getAddress());
        // Keeps the callback the app passed in, so the wrapper below can copy each written value
        // into received and then forward the call.
        BluetoothGattCallback stack = shadowOf(gatt).getGattCallback();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.write(c.getValue(), 0, c.getValue().length);
                stack.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                stack.onDescriptorWrite(g, d, status);
            }
        });
        // Idling runs the queued discovery, notification setup and writes; all written packets
        // joined must equal the frame built from 0A and the raw content, byte for byte.
        idle();
        String frame = new FrameBuilder().buildFrame("0A", readRaw(app));
        assertEquals(frame, EncodingUtils.bytesToHex(received.toByteArray()));

        // The reply frame is cut after 7 bytes and delivered as two notifications, so the tool
        // must join them before it shows 1A and upload ok.
        byte[] reply = EncodingUtils.hexToBytes(new FrameBuilder().buildFrame("1A", "upload ok"));
        characteristic.setValue(Arrays.copyOfRange(reply, 0, 7));
        stack.onCharacteristicChanged(gatt, characteristic);
        characteristic.setValue(Arrays.copyOfRange(reply, 7, reply.length));
        stack.onCharacteristicChanged(gatt, characteristic);
        idle();
        String shown = ((TextView) tool.findViewById(R.id.tv_result)).getText().toString();
        // The sent size is the hex length halved; for example, a 22-character frame counts as 11
        // bytes.
        assertTrue(shown, shown.startsWith("回复 1A: upload ok\n发送 " + frame.length() / 2 + " 字节"));
    }

    @Test
    public void frameCarriesLengthSerialChecksumAndFooter() {
        FrameBuilder builder = new FrameBuilder();
        assertEquals("020006000A61476B3D7C03", builder.buildFrame("0A", "hi"));
        // One build above plus 253 here makes 254 builds. So the 255th build gives FE in the byte
        // at hex characters 6 to 8, and the 256th wraps that byte to 00.
        for (int i = 1; i < 254; i++) {
            builder.buildFrame("0A", "");
        }
        assertEquals("FE", builder.buildFrame("0A", "").substring(6, 8));
        assertEquals("00", builder.buildFrame("0A", "").substring(6, 8));
    }

    @Test
    public void parserJoinsSplitFramesAndDropsBadOnes() {
        FrameParser parser = new FrameParser();
        String frame = new FrameBuilder().buildFrame("1B", "你好");
        // Division binds tighter than &, so half is the hex length halved and rounded down to
        // even, which always cuts on a byte boundary; a 30-character frame splits at 14.
        int half = frame.length() / 2 & ~1;
        assertEquals(Arrays.asList(), frames(parser, frame.substring(0, half)));
        assertEquals(Arrays.asList("1B:你好"), frames(parser, frame.substring(half)));

        // Changes the byte before the final 03 to FF; badFooter instead turns the last byte from
        // 03 to 04.
        String badChecksum = frame.substring(0, frame.length() - 4) + "FF03";
        String badFooter = frame.substring(0, frame.length() - 2) + "04";
        assertEquals(Arrays.asList(), frames(new FrameParser(), badFooter));
        FrameParser afterBad = new FrameParser();
        // A rejected frame must not spoil the parser: the same parser still accepts a good frame
        // right after it.
        assertEquals(Arrays.asList(), frames(afterBad, badChecksum));
        assertEquals(Arrays.asList("1B:你好"), frames(afterBad, frame));

        // A frame with ack 99 yields nothing either, and again the next good frame still comes
        // through.
        String unknownAck = new FrameBuilder().buildFrame("99", "x");
        FrameParser afterUnknown = new FrameParser();
        assertEquals(Arrays.asList(), frames(afterUnknown, unknownAck));
        assertEquals(Arrays.asList("1B:你好"), frames(afterUnknown, frame));
    }
}
