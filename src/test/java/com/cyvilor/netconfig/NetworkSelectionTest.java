/*
 * Covers how the home network is chosen and turned into something the device can take: picking it
 * from a scan list or typing it by hand, and the QR code that carries it. Each test fakes a scan
 * through scanFinds, which HotspotConfigTest also imports, then drives the screens with clicks and
 * checks the started Intent's extras. The QR tests read the code back from the ImageView's bitmap
 * with ZXing and compare the decoded text with a payload built by hand, so any change to the
 * payload format shows up as a text mismatch. Dialogs are looked up with
 * StartScreensTest.fragment.
 */
package com.cyvilor.netconfig;

import static com.cyvilor.netconfig.StartScreensTest.fragment;
import static com.cyvilor.netconfig.StartScreensTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvilor.netconfig.model.WifiData;
import com.cyvilor.netconfig.ui.A6Activity;
import com.cyvilor.netconfig.ui.ManualConfigActivity;
import com.cyvilor.netconfig.ui.QRCodeConnectWifiActivity;
import com.cyvilor.netconfig.ui.SelectNetworkActivity;
import com.cyvilor.netconfig.ui.dialog.InputWifiPasswordDialog;
import com.cyvilor.netconfig.ui.dialog.QrCodeDialog;
import com.cyvilor.netconfig.ui.dialog.WifiOpenDialog;
import com.cyvilor.netconfig.wifi.WifiUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkSelectionTest {
    /**
     * BSSID of the home network. The manual-entry tests expect it to be copied from the scan into
     * WifiData, because the user never types it.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private Context app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Fakes a finished scan: it replaces the shadow WifiManager's results, broadcasts
     * SCAN_RESULTS_AVAILABLE_ACTION and idles the main looper, so any listening screen has
     * processed the list on return. Called with no arguments, the scan comes back empty.
     */
    static void scanFinds(ScanResult... results) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult homeNet() {
        // The home network: WPA2 at 2437 MHz, a 2.4 GHz channel.
        return ShadowScanResult.newInstance("HomeNet", BSSID, "[WPA2-PSK-CCMP][ESS]", -40, 2437);
    }

    /**
     * Opens the network picker for a hardware type; the tests check that the type travels on into
     * the screens it starts.
     */
    private SelectNetworkActivity selectNetwork(int type) {
        Intent intent = new Intent(app, SelectNetworkActivity.class).putExtra("extra_hardware_type", type);
        return Robolectric.buildActivity(SelectNetworkActivity.class, intent).setup().get();
    }

    /**
     * Reads a QR code back from an ImageView, whose drawable must be a BitmapDrawable. Pixels are
     * copied row by row with the bitmap width as stride, then ZXing binarizes and decodes them. If
     * no code is found, ZXing throws NotFoundException and the calling test fails.
     */
    static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Base64 of the text's bytes in the platform default charset. NO_WRAP keeps the result on one
     * line so it can be spliced into an expected payload.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void pickedNetworkIsJoinedAndHandedToTheQrScreen() {
        SelectNetworkActivity activity = selectNetwork(2);
        // Three results: the home network, a 5 GHz network at 5180 MHz and one with an empty SSID.
        // The list ends up with one row, which the next lines show is HomeNet.
        scanFinds(homeNet(), ShadowScanResult.newInstance("Fast5G", "aa:bb:cc:dd:ee:02", "[WPA2-PSK-CCMP]", -40, 5180),
                ShadowScanResult.newInstance("", "aa:bb:cc:dd:ee:03", "[ESS]", -40, 2412));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // at a fixed 480×800 first. Without this, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.tv_ssid)).getText().toString());
        // Clicking the row opens the password dialog, titled with the row's SSID.
        row.performClick();

        InputWifiPasswordDialog dialog = fragment(activity, InputWifiPasswordDialog.class);
        assertEquals("HomeNet", ((TextView) dialog.getView().findViewById(R.id.title_tv)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.password_edit)).setText("pw123");
        dialog.getView().findViewById(R.id.confirm_tv).performClick();

        // Confirming saves the network with a quoted SSID and pre-shared key, and starts the QR
        // screen.
        WifiConfiguration saved = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"HomeNet\"", saved.SSID);
        assertEquals("\"pw123\"", saved.preSharedKey);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeConnectWifiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("extra_hardware_type", 0));
        WifiData data = next.getParcelableExtra("wifi_data");
        // The WifiData carries the SSID, the BSSID taken from the scan result and the typed
        // password.
        assertEquals(Arrays.asList("HomeNet", BSSID, "pw123"), Arrays.asList(data.ssid, data.bssid, data.password));
    }

    @Test
    public void wepKeyGoesIntoTheKeySlot() {
        // [WEP] in the capabilities puts the key, quoted, into wepKeys[0] and leaves preSharedKey
        // unset.
        WifiConfiguration config = WifiUtils.createConfiguration(
                ShadowScanResult.newInstance("OldNet", BSSID, "[WEP][ESS]", -40, 2412), "abcde");
        assertEquals("\"OldNet\"", config.SSID);
        assertEquals("\"abcde\"", config.wepKeys[0]);
        assertNull(config.preSharedKey);
    }

    @Test
    public void scanListShowsLoadingEmptyAndWifiOffStates() {
        SelectNetworkActivity activity = selectNetwork(1);
        // An empty scan leaves the loading layout up. A scan with only the 5 GHz network switches
        // to the empty layout, so that network is not offered either.
        scanFinds();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_layout).getVisibility());
        scanFinds(ShadowScanResult.newInstance("Fast5G", "aa:bb:cc:dd:ee:02", "[WPA2-PSK-CCMP]", -40, 5180));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_hotspot_layout).getVisibility());

        // With Wi-Fi switched off, asking for a new scan shows the turn-on-Wi-Fi toast instead.
        wifiManager.setWifiEnabled(false);
        activity.findViewById(R.id.scanning_btn).performClick();
        assertEquals("请先在设置中打开wifi开关", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualEntryTakesTheBssidFromTheScan() {
        SelectNetworkActivity networks = selectNetwork(7);
        // The menu's config action opens manual entry with the same hardware type.
        shadowOf(networks).clickMenuItem(R.id.action_config);
        Intent manual = shadowOf(networks).getNextStartedActivity();
        assertEquals(7, manual.getIntExtra("extra_hardware_type", 0));

        ManualConfigActivity activity = Robolectric.buildActivity(ManualConfigActivity.class, manual).setup().get();
        // The scan arrives before the SSID is typed; it is what later supplies the BSSID.
        scanFinds(homeNet());
        ((EditText) activity.findViewById(R.id.ssid_edit)).setText("");
        activity.findViewById(R.id.next_step_btn).performClick();
        assertEquals("请填写WiFi名称", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.ssid_edit)).setText("HomeNet");
        activity.findViewById(R.id.next_step_btn).performClick();
        // With no password typed, a WifiOpenDialog appears, and its confirm button lets the flow
        // go on.
        fragment(activity, WifiOpenDialog.class).getView().findViewById(R.id.confirm_tv).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeConnectWifiActivity.class.getName(), next.getComponent().getClassName());
        WifiData data = next.getParcelableExtra("wifi_data");
        // The BSSID matches the scanned HomeNet and the password stays empty; manual entry
        // finishes after handing over.
        assertEquals(Arrays.asList("HomeNet", BSSID, ""), Arrays.asList(data.ssid, data.bssid, data.password));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualEntryWaitsForTheScanThenRoutesToBluetooth() {
        // Type 5 routes to A6Activity instead of the QR screen.
        Intent intent = new Intent(app, ManualConfigActivity.class).putExtra("extra_hardware_type", 5);
        ManualConfigActivity activity = Robolectric.buildActivity(ManualConfigActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ssid_edit)).setText("HomeNet");
        ((EditText) activity.findViewById(R.id.password_edit)).setText("pw123");
        activity.findViewById(R.id.next_step_btn).performClick();
        // No scan has arrived yet, so clicking next starts nothing. The scan that follows contains
        // HomeNet and completes the step with that network's BSSID.
        assertEquals(null, nextStarted(activity));
        scanFinds(homeNet());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(A6Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(BSSID, ((WifiData) next.getParcelableExtra("wifi_data")).bssid);
    }

    /**
     * Opens the QR screen. Passing null leaves out the wifi_data extra, which tests the
     * missing-data path.
     */
    private QRCodeConnectWifiActivity qrScreen(int type, WifiData data) {
        Intent intent = new Intent(app, QRCodeConnectWifiActivity.class).putExtra("extra_hardware_type", type);
        if (data != null) {
            intent.putExtra("wifi_data", data);
        }
        ActivityController<QRCodeConnectWifiActivity> controller = Robolectric.buildActivity(QRCodeConnectWifiActivity.class, intent);
        return controller.setup().get();
    }

    @Test
    public void qrCodeHoldsTheTypesPayload() throws Exception {
        QRCodeConnectWifiActivity activity = qrScreen(2, new WifiData("HomeNet", BSSID, "pw123"));
        // For type 2 the payload is the prefix, then Base64 of the SSID and of the password joined
        // by one comma. Base64 output contains no comma, so the separator stays unambiguous.
        assertEquals("configWIFIpassword:" + base64("HomeNet") + "," + base64("pw123"), decodeQr(activity.findViewById(R.id.qrcode_iv)));

        QRCodeConnectWifiActivity y1 = qrScreen(8, new WifiData("家里", BSSID, ""));
        // Type 8 uses a tagged format: the SSID, a colon, a semicolon, then NULL for the empty
        // password. The special-symbol link is hidden for this type.
        assertEquals("<WIFI>家里:;NULL</WIFI>", decodeQr(y1.findViewById(R.id.qrcode_iv)));
        assertEquals(View.GONE, y1.findViewById(R.id.tv_special_symbol).getVisibility());
    }

    @Test
    public void specialSymbolsLinkShowsTheOtherPayload() throws Exception {
        QRCodeConnectWifiActivity activity = qrScreen(7, new WifiData("HomeNet", BSSID, "pw,123"));
        // Type 7 writes SSID and password as plain text followed by a trailing comma, so the
        // password pw,123 yields three commas in the text. The special-symbol link opens a dialog
        // whose code carries the BASE64-prefixed form, in which each value is encoded.
        assertEquals("configWIFIpassword:HomeNet,pw,123,", decodeQr(activity.findViewById(R.id.qrcode_iv)));
        activity.findViewById(R.id.tv_special_symbol).performClick();
        QrCodeDialog dialog = fragment(activity, QrCodeDialog.class);
        assertEquals("BASE64configWIFIpassword:" + base64("HomeNet") + "," + base64("pw,123") + ",",
                decodeQr(dialog.getView().findViewById(R.id.qrcode_iv)));
    }

    @Test
    public void qrScreenWithoutWifiDataClosesWithAToast() {
        // Without wifi_data, the screen finishes during setup and shows the WiFi-data toast.
        QRCodeConnectWifiActivity activity = qrScreen(2, null);
        assertTrue(activity.isFinishing());
        assertEquals("WiFi数据不正确", ShadowToast.getTextOfLatestToast());
    }
}
