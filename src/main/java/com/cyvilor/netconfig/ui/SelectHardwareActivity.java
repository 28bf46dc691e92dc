/*
 * Entry screen that lists hardware models. Each row maps to a numeric hardware type, which is
 * passed as "extra_hardware_type" to HardwareConfigActivity. The options menu has a network test
 * tool item that opens ScanBleDeviceActivity instead.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;
import com.lanralia.bleapp.ui.ScanBleDeviceActivity;

public class SelectHardwareActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.speaker_rl)
    RelativeLayout speakerRl;
    @BindView(R.id.a2s_rl)
    RelativeLayout a2sRl;
    @BindView(R.id.a6_rl)
    RelativeLayout a6Rl;
    @BindView(R.id.a6s_rl)
    RelativeLayout a6sRl;
    @BindView(R.id.a8_rl)
    RelativeLayout a8Rl;
    @BindView(R.id.a3z_rl)
    RelativeLayout a3zRl;
    @BindView(R.id.y1_rl)
    RelativeLayout y1Rl;
    @BindView(R.id.w1_rl)
    RelativeLayout w1Rl;
    @BindView(R.id.a8t_rl)
    RelativeLayout a8tRl;
    @BindView(R.id.c01_rl)
    RelativeLayout c01Rl;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /**
     * Every row tap ends here, and the type number is the only data passed on.
     */
    private void openHardwareConfig(int type) {
        Intent intent = new Intent(this, HardwareConfigActivity.class);
        intent.putExtra("extra_hardware_type", type);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_hardware;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);
        tvTitle.setText(R.string.text_select_hardware);
        // All ten rows share this activity as their click listener, so onClick needs a case for
        // each id.
        speakerRl.setOnClickListener(this);
        a2sRl.setOnClickListener(this);
        a6Rl.setOnClickListener(this);
        a8Rl.setOnClickListener(this);
        a6sRl.setOnClickListener(this);
        a3zRl.setOnClickListener(this);
        y1Rl.setOnClickListener(this);
        w1Rl.setOnClickListener(this);
        c01Rl.setOnClickListener(this);
        a8tRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The mapping does not follow row order: c01_rl gives 10 and a8t_rl gives 11, and no row
        // gives 3. For example, tapping a3z_rl opens HardwareConfigActivity with type 7.
        int type;
        switch (v.getId()) {
            case R.id.speaker_rl:
                type = 1;
                break;
            case R.id.a2s_rl:
                type = 2;
                break;
            case R.id.a6_rl:
                type = 4;
                break;
            case R.id.a8_rl:
                type = 5;
                break;
            case R.id.a6s_rl:
                type = 6;
                break;
            case R.id.a3z_rl:
                type = 7;
                break;
            case R.id.y1_rl:
                type = 8;
                break;
            case R.id.w1_rl:
                type = 9;
                break;
            case R.id.a8t_rl:
                type = 11;
                break;
            case R.id.c01_rl:
                type = 10;
                break;
            default:
                // An unknown id returns before any intent is built.
                return;
        }
        openHardwareConfig(type);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_hardware, menu);
        // The superclass result decides whether the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the network test tool item is consumed here; all other items go to the superclass.
        if (item.getItemId() == R.id.action_network_test_tool) {
            ScanBleDeviceActivity.start(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
