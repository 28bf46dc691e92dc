/*
 * Template for the app's activities: onCreate runs the subclass hooks in a fixed order, and the
 * class adds a toolbar with an up arrow, one tracked loading dialog and a permission helper.
 * requestMissingPermissions and onRequestPermissionsResult both lead to onPermissionsGranted,
 * which subclasses override to go on once access is granted.
 */
package com.cyvilor.netconfig.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.cyvilor.netconfig.common.CommonLoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every screen: beforeOnCreate, then the layout of getLayoutId, the ButterKnife bindings
 * and initViews. A screen that finishes itself in beforeOnCreate goes no further.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private CommonLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeOnCreate();
        if (isFinishing()) {
            return;
        }
        setContentView(getLayoutId());
        // Binding needs the views of the layout just set, and initViews runs after it so that the
        // bound fields are filled.
        ButterKnife.bind(this);
        initViews();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    /**
     * Reads the intent before the layout is set.
     */
    protected void beforeOnCreate() {
    }

    /**
     * The toolbar becomes the action bar, and its up arrow closes the screen.
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar has just installed the toolbar as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showLoadingDialog(String text) {
        // Dismissing first keeps at most one dialog tracked, so a second call replaces the shown
        // dialog instead of leaving it open with no reference.
        dismissLoadingDialog();
        loadingDialog = CommonLoadingDialog.newInstance(text);
        loadingDialog.show(getSupportFragmentManager(), "loading");
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // Unlike dismiss, this does not throw once the activity has saved its state.
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    /**
     * Asks only for the permissions not granted yet; onPermissionsGranted gets the granted ones,
     * at once when all were granted already.
     */
    protected void requestMissingPermissions(int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onPermissionsGranted(requestCode, Arrays.asList(permissions));
        } else {
            // Only the missing ones are requested, so the later callback lists just those granted
            // now. For example, asking for A and B while A is held calls onPermissionsGranted with
            // B alone.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> granted = new ArrayList<>();
        // Both lengths bound the loop because a cancelled request delivers empty arrays.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        // When nothing was granted, no callback is made, so subclasses see a denial only as
        // silence.
        if (!granted.isEmpty()) {
            onPermissionsGranted(requestCode, granted);
        }
    }

    protected void onPermissionsGranted(int requestCode, List<String> perms) {
    }
}
