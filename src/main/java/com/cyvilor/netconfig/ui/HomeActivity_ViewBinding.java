/*
 * Fills HomeActivity's configBtn and tvVersion from a layout by id and type, and sets them back to
 * null on unbind.
 */
package com.cyvilor.netconfig.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    target.configBtn = Utils.findRequiredViewAsType(source, R.id.config_btn, "field 'configBtn'", Button.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.configBtn = null;
    target.tvVersion = null;
  }
}
