/*
 * Connects CommonLoadingDialog's loadingTv field to the loading_text view and clears it on unbind,
 * which may run only once.
 */
package com.cyvilor.netconfig.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class CommonLoadingDialog_ViewBinding implements Unbinder {
    private CommonLoadingDialog target;

    public CommonLoadingDialog_ViewBinding(CommonLoadingDialog target, View view) {
        this.target = target;

        // Throws if the layout lacks a TextView with this id.
        target.loadingTv = Utils.findRequiredViewAsType(view, R.id.loading_text, "field 'loadingTv'", TextView.class);
    }

    @Override
    public void unbind() {
        CommonLoadingDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.loadingTv = null;
    }
}
