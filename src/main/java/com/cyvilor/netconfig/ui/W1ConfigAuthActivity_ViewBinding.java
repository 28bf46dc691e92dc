/*
 * Links W1ConfigAuthActivity's annotated fields and click method to views in its inflated layout.
 * The constructor looks up each required view by id, assigns it, and makes the login button call
 * login(). unbind clears those fields and the listener, and may run only once.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.cyvilor.netconfig.R;

public class W1ConfigAuthActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; null marks the bindings as already released.
     */
    private W1ConfigAuthActivity target;

    private View loginView;

    public W1ConfigAuthActivity_ViewBinding(final W1ConfigAuthActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mAccountEditText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mAccountEditText'", EditText.class);
        target.mPasswordEditText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mPasswordEditText'", EditText.class);
        // Kept so that unbind can later remove the click listener from this view.
        view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_login, "method 'login'");
        loginView = view;
        // The debouncing listener ignores clicks that arrive right after an accepted one, which
        // keeps a double tap from starting two logins.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.login();
            }
        });
    }

    @Override
    public void unbind() {
        W1ConfigAuthActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.mAccountEditText = null;
        target.mPasswordEditText = null;

        loginView.setOnClickListener(null);
        loginView = null;
    }
}
