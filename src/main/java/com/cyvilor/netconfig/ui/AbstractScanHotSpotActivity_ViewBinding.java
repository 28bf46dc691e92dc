/*
 * Binds the nine annotated view fields of AbstractScanHotSpotActivity to views found under a
 * source view, and clears them again on unbind.
 */
package com.cyvilor.netconfig.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyvilor.netconfig.R;

public class AbstractScanHotSpotActivity_ViewBinding implements Unbinder {
  private AbstractScanHotSpotActivity target;

  public AbstractScanHotSpotActivity_ViewBinding(AbstractScanHotSpotActivity target,
      View source) {
    this.target = target;

    // Each lookup uses ButterKnife's findRequiredViewAsType, which throws if the id is absent or
    // the view has another type; the quoted field name goes into that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.selectHotspotTipsTv = Utils.findRequiredViewAsType(source, R.id.select_hotspot_tips_tv, "field 'selectHotspotTipsTv'", TextView.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loading_layout, "field 'loadingLayout'", RelativeLayout.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.emptyHotspotTipsTv = Utils.findRequiredViewAsType(source, R.id.hotspot_tips_tv, "field 'emptyHotspotTipsTv'", TextView.class);
    target.scanningBtn = Utils.findRequiredViewAsType(source, R.id.scanning_btn, "field 'scanningBtn'", Button.class);
    target.emptyHotspotLayout = Utils.findRequiredViewAsType(source, R.id.empty_hotspot_layout, "field 'emptyHotspotLayout'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    AbstractScanHotSpotActivity target = this.target;
    // target is set to null on the first call, so a second call to unbind throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every field reference lets the activity stop holding the bound views once unbind
    // has run.
    target.toolbar = null;
    target.selectHotspotTipsTv = null;
    target.loadingLayout = null;
    target.swipeLayout = null;
    target.recyclerView = null;
    target.emptyHotspotTipsTv = null;
    target.scanningBtn = null;
    target.emptyHotspotLayout = null;
    target.tvTitle = null;
  }
}
