/*
 * Connects Home's bound fields and its download click handler to the views of an inflated layout,
 * and undoes that on unbind. The constructor looks up each view by id; ButterKnife's required
 * lookups throw when a view is missing or has the wrong type, and the string names the field in
 * the message. It also wires the fab's click to Home.download through a debouncing listener.
 * unbind clears these fields and the click listener.
 */
package com.fenrorel.videodownloader.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.ybq.android.spinkit.SpinKitView;
import com.fenrorel.videodownloader.R;
import com.fenrorel.videodownloader.dailymotion.DailyMotionWebView;

public class Home_ViewBinding implements Unbinder {
  private Home target;

  /**
   * Kept so that unbind can remove the click listener after target.fab has been cleared.
   */
  private View fabView;

  @UiThread
  public Home_ViewBinding(final Home target, View source) {
    this.target = target;

    View view;
    target.playerWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'playerWebView'", DailyMotionWebView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.spinKitView = Utils.findRequiredViewAsType(source, R.id.spin_kit, "field 'spinKitView'", SpinKitView.class);
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'download'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.download();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Home target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerWebView = null;
    target.recyclerView = null;
    target.spinKitView = null;
    target.fab = null;

    fabView.setOnClickListener(null);
    fabView = null;
  }
}
