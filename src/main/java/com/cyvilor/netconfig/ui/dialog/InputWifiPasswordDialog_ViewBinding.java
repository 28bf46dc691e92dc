/*
 * Gives InputWifiPasswordDialog its four views: the constructor finds each by id in the inflated
 * layout and assigns the matching field, and unbind nulls them, only once. No listeners are set
 * here, because the dialog registers its own clicks in initViews.
 */
package com.cyvilor.netconfig.ui.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;

import com.cyvilor.netconfig.R;

public class InputWifiPasswordDialog_ViewBinding implements Unbinder {
    /**
     * Null after unbind; this is how a repeated unbind is detected.
     */
    private InputWifiPasswordDialog target;

    public InputWifiPasswordDialog_ViewBinding(InputWifiPasswordDialog target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is missing or the view has another type, naming
        // the field in the message.
        target.titleTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
        target.passwordEdit = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.password_edit, "field 'passwordEdit'", EditText.class);
        target.cancelTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.cancel_tv, "field 'cancelTv'", TextView.class);
        target.confirmTv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.confirm_tv, "field 'confirmTv'", TextView.class);
    }

    @Override
    public void unbind() {
        InputWifiPasswordDialog target = this.target;
        // A second unbind throws IllegalStateException instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTv = null;
        target.passwordEdit = null;
        target.cancelTv = null;
        target.confirmTv = null;
    }
}
