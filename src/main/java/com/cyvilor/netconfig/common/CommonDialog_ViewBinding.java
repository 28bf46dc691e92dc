/*
 * Connects CommonDialog's four TextView fields to their views in an inflated layout and clears
 * them again on unbind.
 */
package com.cyvilor.netconfig.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class CommonDialog_ViewBinding implements Unbinder {
    private CommonDialog target;

    public CommonDialog_ViewBinding(CommonDialog target, View view) {
        this.target = target;

        // Each lookup throws, naming the field, if the id is missing or the view is not a
        // TextView, so the layout must contain all four.
        target.titleTv = Utils.findRequiredViewAsType(view, R.id.title_tv, "field 'titleTv'", TextView.class);
        target.messageTv = Utils.findRequiredViewAsType(view, R.id.message_tv, "field 'messageTv'", TextView.class);
        target.negativeTv = Utils.findRequiredViewAsType(view, R.id.negative_tv, "field 'negativeTv'", TextView.class);
        target.positiveTv = Utils.findRequiredViewAsType(view, R.id.positive_tv, "field 'positiveTv'", TextView.class);
    }

    @Override
    public void unbind() {
        CommonDialog target = this.target;
        // unbind() may be called only once; a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTv = null;
        target.messageTv = null;
        target.negativeTv = null;
        target.positiveTv = null;
    }
}
