/*
 * Drives the hotspot half of network setup under Robolectric: finding a device's own hotspot on
 * the search screen, then joining it and pushing the home network's credentials to the device over
 * TCP. Scan results and Wi-Fi state are faked through the shadow WifiManager and delivered as
 * broadcasts. The main looper is idled after each broadcast so the screens' receivers and timers
 * run. The credentials test acts as the device with a local ServerSocket on
 * WifiConfigSender.DEVICE_PORT, while the timeout tests advance the looper clock by thirty seconds
 * instead of waiting. Each screen is built from an Intent whose extras mirror what the previous
 * screen passes on.
 */
package com.cyvilor.netconfig;

import static com.cyvilor.netconfig.NetworkSelectionTest.scanFinds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.ui.ConnectNetworkActivity;
import com.cyvilor.netconfig.ui.ConnectSuccessActivity;
import com.cyvilor.netconfig.ui.SearchHardwareActivity;
import com.cyvilor.netconfig.wifi.WifiConfigSender;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HotspotConfigTest {
    /**
     * Device hotspot used by every test: a WPA2 network at 2412 MHz with a strong -30 dBm signal,
     * handed to the connection screen as its hotspot_scanresult extra.
     */
    private static final ScanResult HOTSPOT = ShadowScanResult.newInstance("Airphone_A1_01", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -30, 2412);
    private Context app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        // Robolectric builds a fresh application for each test, so Wi-Fi is switched on in its
        // shadow WifiManager every time.
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Opens the hotspot search screen for a hardware type, with the home network's WifiData as the
     * incoming extra. setup() takes the screen through create, start and resume before scanFinds
     * broadcasts.
     */
    private SearchHardwareActivity search(int type) {
        Intent intent = new Intent(app, SearchHardwareActivity.class).putExtra("extra_hardware_type", type)
                .putExtra("wifi_data", new WifiData("HomeNet", "aa:bb:cc:dd:ee:01", "pw123"));
        return Robolectric.buildActivity(SearchHardwareActivity.class, intent).setup().get();
    }

    @Test
    public void deviceHotspotsOfTheTypeAreListedAndOpenTheConnection() {
        SearchHardwareActivity activity = search(1);
        scanFinds(HOTSPOT, ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP]", -40, 2437));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only one of the two scan results makes the list for type 1.
        assertEquals(1, list.getAdapter().getItemCount());
        // Picking a row is simulated by calling onResult directly with the scan result and its
        // position.
        activity.onResult(HOTSPOT, 0);
        // The connection screen is started with the hardware type, the unchanged WifiData and the
        // chosen scan result, the same three extras that connect() below builds.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectNetworkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra_hardware_type", 0));
        assertEquals("HomeNet", ((WifiData) next.getParcelableExtra("wifi_data")).ssid);
        assertEquals("Airphone_A1_01", ((ScanResult) next.getParcelableExtra("hotspot_scanresult")).SSID);

        // Type 5 gets a fresh screen, and again exactly one of its two results is listed; here
        // they are the shared hotspot and an open network.
        SearchHardwareActivity a8 = search(5);
        scanFinds(HOTSPOT, ShadowScanResult.newInstance("CM-A8-7", "aa:bb:cc:00:00:02", "[ESS]", -30, 2412));
        assertEquals(1, ((RecyclerView) a8.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void noHotspotOfTheTypeShowsItsEmptyTip() {
        SearchHardwareActivity activity = search(6);
        // Type 6 sees only the shared hotspot, which yields no list entry, so the empty layout is
        // shown with the tip string the test expects for that type.
        scanFinds(HOTSPOT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_hotspot_layout).getVisibility());
        assertEquals(app.getString(R.string.text_empty_a6s_hotspot), ((TextView) activity.findViewById(R.id.hotspot_tips_tv)).getText().toString());
    }

    /**
     * Builds the connection screen with all three extras. missingExtrasCloseTheScreen shows the
     * screen closes when either WifiData or the hotspot is absent. The controller is returned so
     * tests can destroy the screen.
     */
    private ActivityController<ConnectNetworkActivity> connect(int type) {
        Intent intent = new Intent(app, ConnectNetworkActivity.class).putExtra("extra_hardware_type", type)
                .putExtra("wifi_data", new WifiData("HomeNet", "aa:bb:cc:dd:ee:01", "pw123"))
                .putExtra("hotspot_scanresult", HOTSPOT);
        return Robolectric.buildActivity(ConnectNetworkActivity.class, intent).setup();
    }

    /**
     * Fakes the phone joining the hotspot. The connection info reports the hotspot SSID, a DHCP
     * gateway is set, and a CONNECTED network-state broadcast is sent. The main looper is then
     * idled so the screen has handled the broadcast before the method returns.
     */
    private void joinHotspot() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Airphone_A1_01");
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void credentialsReachTheDeviceThroughItsHotspot() throws Exception {
        // Acts as the device: the socket is bound to loopback on the app's device port with a
        // backlog of one. Try-with-resources closes it even when an assertion fails.
        try (ServerSocket device = new ServerSocket(WifiConfigSender.DEVICE_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accepts one connection on a pool thread, reads a single newline-ended line, answers
            // ok and returns the line. An exception is returned as text, so the later assertion
            // reports it instead of the future failing.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = device.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    OutputStream out = socket.getOutputStream();
                    out.write("ok\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    return line;
                } catch (Exception e) {
                    return e.toString();
                }
            });
            // Creating the screen already saves a WifiConfiguration for the hotspot. SSID and key
            // are stored in double quotes, as WifiConfiguration expects for plain-text values.
            ConnectNetworkActivity activity = connect(1).get();
            assertTrue(wifiManager.isWifiEnabled());
            WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
            assertEquals("\"Airphone_A1_01\"", joined.SSID);
            // The key expected for the hotspot is fixed, independent of the home password pw123.
            assertEquals("\"12345678\"", joined.preSharedKey);

            // Two connected broadcasts in a row; the accept check at the end proves the second one
            // causes no second send.
            joinHotspot();
            joinHotspot();
            // For type 1 the line carries SSID and password as plain text joined by a comma. The
            // ten-second limit keeps a missing send from hanging the test.
            assertEquals("configWIFIpassword:HomeNet,pw123", received.get(10, TimeUnit.SECONDS));
            Intent next = null;
            // The device answers from the pool thread in real time, so the test alternates 50 ms
            // sleeps with idling the main looper until the success screen has been started. It
            // gives up after 100 rounds, which is 5 s.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(ConnectSuccessActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // A second accept must time out within two seconds. Any further connection fails the
            // test, so exactly one send happened.
            device.setSoTimeout(2000);
            try (Socket again = device.accept()) {
                fail("credentials sent twice");
            } catch (SocketTimeoutException expected) {
                // one join, one send
            }
        }
    }

    @Test
    public void hotspotNeverJoinedFailsAfterThirtySeconds() {
        ActivityController<ConnectNetworkActivity> controller = connect(1);
        // idleFor moves the looper clock forward thirty seconds at once, firing the screen's timer
        // without a real wait. With no join broadcast, the failure toast follows and the screen
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("配网失败,请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void noAnswerWithinThirtySecondsFails() {
        ActivityController<ConnectNetworkActivity> controller = connect(1);
        // Here the hotspot is joined but no ServerSocket listens on the device port, so no answer
        // can arrive and the same thirty-second failure applies.
        joinHotspot();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("配网失败,请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void missingExtrasCloseTheScreen() {
        // WifiData only, no hotspot: the screen finishes during setup and shows the hotspot-data
        // toast.
        Intent intent = new Intent(app, ConnectNetworkActivity.class).putExtra("wifi_data", new WifiData("HomeNet", "", "pw123"));
        assertTrue(Robolectric.buildActivity(ConnectNetworkActivity.class, intent).setup().get().isFinishing());
        assertEquals("热点数据不正确", ShadowToast.getTextOfLatestToast());
        // Hotspot only, no WifiData: the screen finishes and shows the WiFi-data toast, the same
        // text the QR screen shows in NetworkSelectionTest.
        intent = new Intent(app, ConnectNetworkActivity.class).putExtra("hotspot_scanresult", HOTSPOT);
        assertTrue(Robolectric.buildActivity(ConnectNetworkActivity.class, intent).setup().get().isFinishing());
        assertEquals("WiFi数据不正确", ShadowToast.getTextOfLatestToast());
    }
}
