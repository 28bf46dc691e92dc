/*
 * Tests the UDP smart-link path, in which the phone sends the home network's credentials and
 * devices answer with a MAC address and a name. A loopback DatagramSocket plays the device: setUp
 * writes its address into the smartlink.host and smartlink.port system properties, and receive and
 * reply read the app's datagram and answer to its source. Two screens use this path: the
 * A6sdActivity form, which leads to a result list, and ConnectNetworkActivity for type 6, which
 * sends without user input and moves to the success screen. Replies arrive on real threads, so
 * tests alternate short sleeps with idling the main looper, and reach timeouts by advancing the
 * looper clock two minutes.
 */
package com.cyvilor.netconfig;

import static com.cyvilor.netconfig.StartScreensTest.fragment;
import static com.cyvilor.netconfig.StartScreensTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.ui.A6sConnectedActivity;
import com.cyvilor.netconfig.ui.A6sdActivity;
import com.cyvilor.netconfig.ui.ConnectNetworkActivity;
import com.cyvilor.netconfig.ui.ConnectSuccessActivity;
import com.cyvilor.netconfig.ui.QRCodeConnectWifiActivity;
import com.cyvilor.netconfig.ui.SelectHardwareActivity;
import com.cyvilor.netconfig.ui.dialog.LoadingDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    private Context app;
    /**
     * Fake device socket, recreated for each test on a free port and closed in tearDown.
     */
    private DatagramSocket device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below. The five-second
        // timeout makes receive fail rather than hang when no datagram comes.
        device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        device.setSoTimeout(5000);
        System.setProperty("smartlink.host", "127.0.0.1");
        System.setProperty("smartlink.port", String.valueOf(device.getLocalPort()));
        // The phone reports being on HomeNet, which the form's SSID field is expected to show.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        // Closing frees the port before the next test creates a new socket.
        device.close();
    }

    /**
     * Plays the device: reads one datagram of the linker.
     */
    private DatagramPacket receive() throws Exception {
        // The buffer holds 512 bytes, so a longer datagram would be cut and its text check would
        // fail. receive blocks until the socket timeout, then throws SocketTimeoutException.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        device.receive(packet);
        return packet;
    }

    private String text(DatagramPacket packet) {
        // Decodes only the received length, so unused bytes of the 512-byte buffer never reach the
        // comparison.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private void reply(DatagramPacket to, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Answers to the packet's source address and port, which is the app's sending socket.
        device.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }

    /**
     * Opens the smart-link form for a hardware type.
     */
    private A6sdActivity smartLink(int type) {
        Intent intent = new Intent(app, A6sdActivity.class).putExtra("extra_hardware_type", type);
        return Robolectric.buildActivity(A6sdActivity.class, intent).setup().get();
    }

    /**
     * Fills the password and extra field, presses start, and follows the started Intent into
     * A6sConnectedActivity. That screen must show its LoadingDialog while linking runs.
     */
    private A6sConnectedActivity startLinking(A6sdActivity activity) {
        ((EditText) activity.findViewById(R.id.editText_hiflying_smartlinker_password)).setText("pw123");
        ((EditText) activity.findViewById(R.id.editText_hiflying_smartlinker_others)).setText("room1");
        activity.findViewById(R.id.button_hiflying_smartlinker_start).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(A6sConnectedActivity.class.getName(), next.getComponent().getClassName());
        A6sConnectedActivity connected = Robolectric.buildActivity(A6sConnectedActivity.class, next).setup().get();
        assertTrue(fragment(connected, LoadingDialog.class) != null);
        return connected;
    }

    @Test
    public void linkedDevicesAreListedOnceUntilTheRunEnds() throws Exception {
        A6sdActivity activity = smartLink(6);
        assertEquals("HomeNet", ((EditText) activity.findViewById(R.id.editText_hiflying_smartlinker_ssid)).getText().toString());
        A6sConnectedActivity connected = startLinking(activity);

        DatagramPacket sent = receive();
        // The first datagram has a V7 header line, then SSID, PASSWORD and OTHERS lines separated
        // by \n, carrying the form's values.
        assertEquals("V7\nSSID:HomeNet\nPASSWORD:pw123\nOTHERS:room1", text(sent));
        // The same device answers twice, with its MAC and name separated by a comma.
        reply(sent, "AC:CF:23:00:00:01,A6S-Kitchen");
        reply(sent, "AC:CF:23:00:00:01,A6S-Kitchen");
        ListView list = connected.findViewById(R.id.lv_connected);
        // Polls up to 100 × 50 ms = 5 s for the first row, then waits 300 ms more and idles once
        // so the repeated reply has time to land. A count of 1 shows the repeat adds no row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // Advancing two minutes passes the run's timeout: loading ends and the return button
        // appears, leading back to hardware selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(fragment(connected, LoadingDialog.class));
        View back = connected.findViewById(R.id.btn_return);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(SelectHardwareActivity.class.getName(), nextStarted(connected));
    }

    @Test
    public void noReplyEndsLoadingAtTheTimeout() throws Exception {
        A6sConnectedActivity connected = startLinking(smartLink(6));
        // The datagram is read but never answered.
        receive();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(fragment(connected, LoadingDialog.class));
        assertEquals(View.VISIBLE, connected.findViewById(R.id.btn_return).getVisibility());
        assertEquals(0, ((ListView) connected.findViewById(R.id.lv_connected)).getAdapter().getCount());
    }

    @Test
    public void withoutWifiStartIsDisabled() {
        A6sdActivity activity = smartLink(6);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as disconnected and sends CONNECTIVITY_ACTION. The form then replaces the
        // SSID with the no-connectivity text and disables start.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.hiflying_smartlinker_no_wifi_connectivity),
                ((EditText) activity.findViewById(R.id.editText_hiflying_smartlinker_ssid)).getText().toString());
        assertFalse(activity.findViewById(R.id.button_hiflying_smartlinker_start).isEnabled());
    }

    @Test
    public void typeEightHandsTheNetworkToTheQrScreen() {
        // For type 8, start hands the SSID and password to the QR screen instead of the linking
        // screen.
        A6sdActivity activity = smartLink(8);
        ((EditText) activity.findViewById(R.id.editText_hiflying_smartlinker_password)).setText("pw123");
        activity.findViewById(R.id.button_hiflying_smartlinker_start).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeConnectWifiActivity.class.getName(), next.getComponent().getClassName());
        WifiData data = next.getParcelableExtra("wifi_data");
        assertEquals("HomeNet", data.ssid);
        assertEquals("pw123", data.password);

        ((EditText) activity.findViewById(R.id.editText_hiflying_smartlinker_ssid)).setText("");
        // With the SSID cleared, start opens nothing.
        activity.findViewById(R.id.button_hiflying_smartlinker_start).performClick();
        assertNull(nextStarted(activity));
    }

    /**
     * Builds the connection screen as type 6, with an open hotspot and empty BSSIDs. For this type
     * it sends the credentials at once, with an empty OTHERS line.
     */
    private ActivityController<ConnectNetworkActivity> silentLink() {
        Intent intent = new Intent(app, ConnectNetworkActivity.class).putExtra("extra_hardware_type", 6)
                .putExtra("wifi_data", new WifiData("HomeNet", "", "pw123"))
                .putExtra("hotspot_scanresult", org.robolectric.shadows.ShadowScanResult.newInstance("HF-01", "", "[ESS]", -30, 2412));
        return Robolectric.buildActivity(ConnectNetworkActivity.class, intent).setup();
    }

    @Test
    public void silentLinkSendsTheCredentialsUntilTheDeviceAnswers() throws Exception {
        ActivityController<ConnectNetworkActivity> controller = silentLink();
        DatagramPacket sent = receive();
        assertEquals("V7\nSSID:HomeNet\nPASSWORD:pw123\nOTHERS:", text(sent));
        reply(sent, "AC:CF:23:00:00:01,A6S-Kitchen");
        reply(sent, "AC:CF:23:00:00:01,A6S-Kitchen");
        // Polls up to 5 s for the screen to finish, then gives the repeated reply 300 ms to
        // arrive. Exactly one success screen may have been started.
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectSuccessActivity.class.getName(), nextStarted(controller.get()));
        assertNull(nextStarted(controller.get()));
        // After the screen is destroyed and 600 ms pass, the loop drains datagrams until none
        // arrives for 1.5 s. If sending went on, receive would keep returning and the test would
        // not end.
        controller.pause().stop().destroy();
        Thread.sleep(600);
        device.setSoTimeout(1500);
        try {
            while (true) {
                receive();
            }
        } catch (SocketTimeoutException expected) {
            // nothing more arrives once the screen is gone
        }
    }

    @Test
    public void silentLinkWithoutAnswerFailsAtTheTimeout() throws Exception {
        ActivityController<ConnectNetworkActivity> controller = silentLink();
        receive();
        // Two minutes of looper time with no reply produce the failure toast and close the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("配网失败,请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
