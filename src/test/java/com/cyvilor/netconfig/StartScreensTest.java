/*
 * Drives the app's first screens under Robolectric: the home page, the hardware grid, the per-type
 * hardware config page with its GPS and Wi-Fi checks, and the success page. Each test builds an
 * activity, clicks a view, then reads what was started through nextStarted or which dialog
 * fragment is showing through fragment. W1LoginTest reuses fragment. fragment idles the main
 * looper before it looks, so dialogs shown through a posted transaction, and broadcasts queued on
 * the main thread, have taken effect before any assertion.
 */
package com.cyvilor.netconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvilor.netconfig.common.CommonDialog;
import com.cyvilor.netconfig.common.CommonLoadingDialog;
import com.cyvilor.netconfig.ui.A6sdActivity;
import com.cyvilor.netconfig.ui.ConnectSuccessActivity;
import com.cyvilor.netconfig.ui.HardwareConfigActivity;
import com.cyvilor.netconfig.ui.HomeActivity;
import com.cyvilor.netconfig.ui.SelectHardwareActivity;
import com.cyvilor.netconfig.ui.SelectNetworkActivity;
import com.cyvilor.netconfig.ui.dialog.NetworkConfigDialog;
import com.cyvilor.netconfig.ui.dialog.WifiOpenDialog;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private Context app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Held so tests can set Wi-Fi on or off before the activity reads it, and check the state
        // afterwards.
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Every test starts with GPS on and fine location granted;
        // gpsOffAsksForGpsAndOpensLocationSettings turns GPS off itself to reach the GPS dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Pops the next started intent off the activity's shadow, so two calls in a row see two
     * different starts. It returns the target class name for an explicit intent, the action for an
     * implicit one such as a settings page, or null when nothing was started.
     */
    static String nextStarted(AppCompatActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * Idles the main looper first so pending fragment transactions, such as a dialog shown from a
     * click, are committed. It then returns the first attached fragment of the given type, or null
     * when there is none.
     */
    static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Builds HardwareConfigActivity with the type under the extra_hardware_type key and runs it
     * through setup, so any dialog it shows on start is already queued.
     */
    private HardwareConfigActivity hardwareConfig(int type) {
        Intent intent = new Intent(app, HardwareConfigActivity.class).putExtra("extra_hardware_type", type);
        return Robolectric.buildActivity(HardwareConfigActivity.class, intent).setup().get();
    }

    @Test
    public void homeShowsVersionAndOpensHardwareSelection() {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        assertEquals("版本 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        activity.findViewById(R.id.config_btn).performClick();
        assertEquals(SelectHardwareActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void eachTileOpensHardwareConfigWithItsType() {
        SelectHardwareActivity activity = Robolectric.setupActivity(SelectHardwareActivity.class);
        // Each row pairs a tile's view id with the type it must send; no tile sends 3, so the
        // types run 1, 2 and then 4 to 11.
        int[][] tiles = {{R.id.speaker_rl, 1}, {R.id.a2s_rl, 2}, {R.id.a6_rl, 4}, {R.id.a8_rl, 5}, {R.id.a6s_rl, 6},
                {R.id.a3z_rl, 7}, {R.id.y1_rl, 8}, {R.id.w1_rl, 9}, {R.id.c01_rl, 10}, {R.id.a8t_rl, 11}};
        for (int[] tile : tiles) {
            activity.findViewById(tile[0]).performClick();
            // Taking the intent here empties the queue, so the next tile's check cannot see this
            // tile's intent; the default 0 catches a missing extra.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(HardwareConfigActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(tile[1], intent.getIntExtra("extra_hardware_type", 0));
        }
    }

    @Test
    public void hardwareConfigShowsTheTypesTitleTipsAndImage() {
        // Type 9 must give the same W1 text in both text views and the big W1 image, checked by
        // the resource id the drawable was created from.
        HardwareConfigActivity activity = hardwareConfig(9);
        assertEquals("W1配网", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("W1配网", ((TextView) activity.findViewById(R.id.config_tips_tv)).getText().toString());
        ImageView image = activity.findViewById(R.id.hardware_image_iv);
        assertEquals(R.drawable.img_w1_big, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void flowRowShowsTheTypesSteps() {
        // Type 5 must list four steps with 蓝牙 in the third, while type 9 lists three, so the step
        // list depends on the type.
        HardwareConfigActivity bluetooth = hardwareConfig(5);
        bluetooth.findViewById(R.id.config_flow_ll).performClick();
        NetworkConfigDialog steps = fragment(bluetooth, NetworkConfigDialog.class);
        LinearLayout lines = steps.getView().findViewById(R.id.ll_container);
        assertEquals(4, lines.getChildCount());
        assertTrue(((TextView) lines.getChildAt(2)).getText().toString().contains("蓝牙"));

        HardwareConfigActivity scan = hardwareConfig(9);
        scan.findViewById(R.id.config_flow_ll).performClick();
        assertEquals(3, ((LinearLayout) fragment(scan, NetworkConfigDialog.class).getView().findViewById(R.id.ll_container)).getChildCount());
    }

    @Test
    public void gpsOffAsksForGpsAndOpensLocationSettings() {
        // Overrides the GPS setting from setUp before the activity is built, so the GPS dialog
        // appears on start without any click.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HardwareConfigActivity activity = hardwareConfig(1);
        CommonDialog dialog = fragment(activity, CommonDialog.class);
        assertEquals("GPS提示", ((TextView) dialog.getView().findViewById(R.id.title_tv)).getText().toString());
        // The positive button must open the system location settings, seen as an implicit intent
        // by its action.
        dialog.getView().findViewById(R.id.positive_tv).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity));
    }

    @Test
    public void nextStepFollowsTheTypeWhenWifiIsOn() {
        wifiManager.setWifiEnabled(true);
        // Type 6 must go to A6sdActivity and pass its type on, while type 1 goes to
        // SelectNetworkActivity.
        HardwareConfigActivity smartLink = hardwareConfig(6);
        smartLink.findViewById(R.id.config_btn).performClick();
        Intent intent = shadowOf(smartLink).getNextStartedActivity();
        assertEquals(A6sdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(6, intent.getIntExtra("extra_hardware_type", 0));

        HardwareConfigActivity speaker = hardwareConfig(1);
        speaker.findViewById(R.id.config_btn).performClick();
        assertEquals(SelectNetworkActivity.class.getName(), nextStarted(speaker));
    }

    @Test
    public void nextStepWithWifiOffTurnsWifiOnBehindALoadingDialog() {
        wifiManager.setWifiEnabled(false);
        HardwareConfigActivity activity = hardwareConfig(1);
        activity.findViewById(R.id.config_btn).performClick();
        // With Wi-Fi off the click must start nothing and ask first through WifiOpenDialog.
        assertNull(nextStarted(activity));
        WifiOpenDialog dialog = fragment(activity, WifiOpenDialog.class);
        // Confirming must turn Wi-Fi on and cover the wait with a loading dialog.
        dialog.getView().findViewById(R.id.confirm_tv).performClick();
        assertTrue(wifiManager.isWifiEnabled());
        assertTrue(fragment(activity, CommonLoadingDialog.class) != null);

        // Sends the enabled state the way the system would. The idle inside fragment delivers it
        // to the activity's receiver before the check, and the loading dialog must then be gone.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertNull(fragment(activity, CommonLoadingDialog.class));
    }

    @Test
    public void wifiIsNotTurnedOnWhileTheHotspotIsOn() throws Exception {
        wifiManager.setWifiEnabled(false);
        // IWifiManager is a hidden interface, so it is loaded by name and implemented with a
        // dynamic proxy that answers 13 to getWifiApEnabledState and null to every other call.
        Class<?> service = Class.forName("android.net.wifi.IWifiManager", true, WifiManager.class.getClassLoader());
        Object hotspotOn = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? 13 : null);
        // Puts the proxy into the manager's mService field, so the activity's hotspot check reads
        // 13 from it.
        ReflectionHelpers.setField(wifiManager, "mService", hotspotOn);
        HardwareConfigActivity activity = hardwareConfig(1);
        activity.findViewById(R.id.config_btn).performClick();
        fragment(activity, WifiOpenDialog.class).getView().findViewById(R.id.confirm_tv).performClick();
        // Confirming must only show this toast, leaving Wi-Fi off and no loading dialog up.
        assertEquals("请先关闭手机wifi热点,", ShadowToast.getTextOfLatestToast());
        assertFalse(wifiManager.isWifiEnabled());
        assertNull(fragment(activity, CommonLoadingDialog.class));
    }

    @Test
    public void successPageOpensHardwareSelection() {
        ConnectSuccessActivity activity = Robolectric.setupActivity(ConnectSuccessActivity.class);
        activity.findViewById(R.id.btn_empty_view).performClick();
        assertEquals(SelectHardwareActivity.class.getName(), nextStarted(activity));
    }
}
