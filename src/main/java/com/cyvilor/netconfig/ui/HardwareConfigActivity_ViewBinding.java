/*
 * Connects HardwareConfigActivity's @BindView fields to views found by id in a layout, and clears
 * them again on unbind.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class HardwareConfigActivity_ViewBinding implements Unbinder {
  private HardwareConfigActivity target;

  /**
   * Each lookup finds the view by id in source and casts it to the field's type.
   * Utils.findRequiredViewAsType fails when the id is missing or the type does not match, and uses
   * the quoted field name in that error.
   */
  public HardwareConfigActivity_ViewBinding(HardwareConfigActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.configTipsTv = Utils.findRequiredViewAsType(source, R.id.config_tips_tv, "field 'configTipsTv'", TextView.class);
    target.hardwareImageIv = Utils.findRequiredViewAsType(source, R.id.hardware_image_iv, "field 'hardwareImageIv'", ImageView.class);
    target.pressKeyTipsTv = Utils.findRequiredViewAsType(source, R.id.press_key_tips_tv, "field 'pressKeyTipsTv'", TextView.class);
    target.configBtn = Utils.findRequiredViewAsType(source, R.id.config_btn, "field 'configBtn'", Button.class);
    target.configFlowLl = Utils.findRequiredViewAsType(source, R.id.config_flow_ll, "field 'configFlowLl'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    HardwareConfigActivity target = this.target;
    // target is cleared before the fields, so a second unbind throws instead of running twice.
    // Nulling the fields stops the activity from holding its views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.configTipsTv = null;
    target.hardwareImageIv = null;
    target.pressKeyTipsTv = null;
    target.configBtn = null;
    target.configFlowLl = null;
    target.tvTitle = null;
  }
}
