/*
 * Wires the three views of ConnectNetworkActivity's layout into its bound fields and clears them
 * again. The constructor looks up each id in source and fails if a view is missing or of the wrong
 * type. unbind nulls the fields and the stored target.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class ConnectNetworkActivity_ViewBinding implements Unbinder {
  private ConnectNetworkActivity target;

  public ConnectNetworkActivity_ViewBinding(ConnectNetworkActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.loadingIv = Utils.findRequiredViewAsType(source, R.id.loading_iv, "field 'loadingIv'", ImageView.class);
    target.descTv = Utils.findRequiredViewAsType(source, R.id.desc_tv, "field 'descTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ConnectNetworkActivity target = this.target;
    // target is null only after an earlier unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.loadingIv = null;
    target.descTv = null;
  }
}
