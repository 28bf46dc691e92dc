/*
 * Launcher screen: fills tv_version with the installed version name through the text_version
 * format, and opens SelectHardwareActivity when config_btn is tapped.
 */
package com.cyvilor.netconfig.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;

import com.cyvilor.netconfig.R;
import com.cyvilor.netconfig.base.BaseActivity;

/**
 * Launcher screen: shows the app's version and opens hardware selection.
 */
public class HomeActivity extends BaseActivity {
    /**
     * ButterKnife.bind in BaseActivity.onCreate fills these before initViews reads them.
     */
    @BindView(R.id.config_btn)
    Button configBtn;
    @BindView(R.id.tv_version)
    TextView tvVersion;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initViews() {
        // If the lookup fails, the stack trace is printed and the version text stays as laid out.
        try {
            tvVersion.setText(getString(R.string.text_version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        configBtn.setOnClickListener(v -> startActivity(new Intent(this, SelectHardwareActivity.class)));
    }
}
