/*
 * Binds ManualConfigActivity's toolbar, SSID and password fields, next button and title by id and
 * type from a layout, and clears them on unbind.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class ManualConfigActivity_ViewBinding implements Unbinder {
  private ManualConfigActivity target;

  /**
   * A view that is missing or of another type makes Utils.findRequiredViewAsType fail, naming the
   * field in its message.
   */
  public ManualConfigActivity_ViewBinding(ManualConfigActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.ssidEdit = Utils.findRequiredViewAsType(source, R.id.ssid_edit, "field 'ssidEdit'", EditText.class);
    target.passwordEdit = Utils.findRequiredViewAsType(source, R.id.password_edit, "field 'passwordEdit'", EditText.class);
    target.nextStepBtn = Utils.findRequiredViewAsType(source, R.id.next_step_btn, "field 'nextStepBtn'", Button.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    ManualConfigActivity target = this.target;
    // target is set to null first, so calling unbind a second time throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.ssidEdit = null;
    target.passwordEdit = null;
    target.nextStepBtn = null;
    target.tvTitle = null;
  }
}
