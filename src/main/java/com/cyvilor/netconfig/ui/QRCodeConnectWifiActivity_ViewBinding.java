/*
 * Butter Knife binding for QRCodeConnectWifiActivity: the constructor finds the four views in
 * source and assigns them to the activity's fields, and unbind clears them again.
 */
package com.cyvilor.netconfig.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class QRCodeConnectWifiActivity_ViewBinding implements Unbinder {
  private QRCodeConnectWifiActivity target;

  public QRCodeConnectWifiActivity_ViewBinding(QRCodeConnectWifiActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted string names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.qrcodeIv = Utils.findRequiredViewAsType(source, R.id.qrcode_iv, "field 'qrcodeIv'", ImageView.class);
    target.tvSpecialSymbol = Utils.findRequiredViewAsType(source, R.id.tv_special_symbol, "field 'tvSpecialSymbol'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    QRCodeConnectWifiActivity target = this.target;
    // Unbinding works only once: target is nulled below, so a second call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.qrcodeIv = null;
    target.tvSpecialSymbol = null;
    target.tvTitle = null;
  }
}
