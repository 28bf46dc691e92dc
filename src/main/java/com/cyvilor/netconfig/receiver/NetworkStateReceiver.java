package com.cyvilor.netconfig.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.cyvilor.netconfig.model.IntHolder;
import com.cyvilor.netconfig.wifi.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts each new Wi-Fi state as an IntHolder on the default EventBus; other actions are only
 * logged.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            EventBus.getDefault().post(new IntHolder(state));
        } else {
            Logger.logInfo("NetworkStateReceiver", "onReceive " + intent.getAction());
        }
    }
}
