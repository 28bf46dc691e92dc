/*
 * Finds WifiOpenDialog's title, tip and two button views by id in the inflated layout and assigns
 * them to its fields; unbind nulls those fields and may be called only once. The dialog attaches
 * its own button listeners.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyvilor.netconfig.R;

public class WifiOpenDialog_ViewBinding implements Unbinder {
    /**
     * Null after unbind; this is how a repeated call is detected.
     */
    private WifiOpenDialog target;

    public WifiOpenDialog_ViewBinding(WifiOpenDialog target, View source) {
        this.target = target;

        target.titleTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
        target.tipTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tip_tv, "field 'tipTv'", TextView.class);
        target.cancelTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.cancel_tv, "field 'cancelTv'", TextView.class);
        target.confirmTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.confirm_tv, "field 'confirmTv'", TextView.class);
    }

    @Override
    public void unbind() {
        WifiOpenDialog target = this.target;
        // A second unbind throws IllegalStateException instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTv = null;
        target.tipTv = null;
        target.cancelTv = null;
        target.confirmTv = null;
    }
}
