/*
 * Butter Knife binding for SelectHardwareActivity: the constructor finds the toolbar, the ten
 * hardware rows and the title in source and assigns them to the activity's fields, and unbind sets
 * all twelve back to null.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class SelectHardwareActivity_ViewBinding implements Unbinder {
  private SelectHardwareActivity target;

  public SelectHardwareActivity_ViewBinding(SelectHardwareActivity target, View source) {
    this.target = target;

    // Each lookup requires the view to exist with the given type; the quoted field name appears in
    // the exception if it does not.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.speakerRl = Utils.findRequiredViewAsType(source, R.id.speaker_rl, "field 'speakerRl'", RelativeLayout.class);
    target.a2sRl = Utils.findRequiredViewAsType(source, R.id.a2s_rl, "field 'a2sRl'", RelativeLayout.class);
    target.a6Rl = Utils.findRequiredViewAsType(source, R.id.a6_rl, "field 'a6Rl'", RelativeLayout.class);
    target.a6sRl = Utils.findRequiredViewAsType(source, R.id.a6s_rl, "field 'a6sRl'", RelativeLayout.class);
    target.a8Rl = Utils.findRequiredViewAsType(source, R.id.a8_rl, "field 'a8Rl'", RelativeLayout.class);
    target.a3zRl = Utils.findRequiredViewAsType(source, R.id.a3z_rl, "field 'a3zRl'", RelativeLayout.class);
    target.y1Rl = Utils.findRequiredViewAsType(source, R.id.y1_rl, "field 'y1Rl'", RelativeLayout.class);
    target.w1Rl = Utils.findRequiredViewAsType(source, R.id.w1_rl, "field 'w1Rl'", RelativeLayout.class);
    target.a8tRl = Utils.findRequiredViewAsType(source, R.id.a8t_rl, "field 'a8tRl'", RelativeLayout.class);
    target.c01Rl = Utils.findRequiredViewAsType(source, R.id.c01_rl, "field 'c01Rl'", RelativeLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectHardwareActivity target = this.target;
    // A second unbind throws here, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the view references the activity would otherwise keep after
    // unbinding.
    target.toolbar = null;
    target.speakerRl = null;
    target.a2sRl = null;
    target.a6Rl = null;
    target.a6sRl = null;
    target.a8Rl = null;
    target.a3zRl = null;
    target.y1Rl = null;
    target.w1Rl = null;
    target.a8tRl = null;
    target.c01Rl = null;
    target.tvTitle = null;
  }
}
