/*
 * Binds the toolbar of ConnectSuccessActivity's layout to its field, failing if the view is
 * missing or is not a Toolbar. unbind clears the field, and a second unbind throws because target
 * is already null.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class ConnectSuccessActivity_ViewBinding implements Unbinder {
  private ConnectSuccessActivity target;

  public ConnectSuccessActivity_ViewBinding(ConnectSuccessActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ConnectSuccessActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
