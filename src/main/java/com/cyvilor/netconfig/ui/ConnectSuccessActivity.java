/*
 * Shows the screen reached after a successful configuration, with a button that opens the hardware
 * selection screen so another setup can begin.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;

public class ConnectSuccessActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_success;
    }

    @Override
    protected void initViews() {
        setupToolbar(toolbar);

        findViewById(R.id.btn_empty_view).setOnClickListener(this::openHardwareSelection);
    }

    /**
     * This screen is not finished, so going back from the selection screen returns here.
     */
    private void openHardwareSelection(View view) {
        startActivity(new Intent(this,SelectHardwareActivity.class));
    }
}
