/*
 * Finds the Downloads fragment's RecyclerView by id R.id.list in the given view and assigns it to
 * the fragment. unbind clears that field, and because it also drops its target, a second call
 * throws.
 */
package com.fenrorel.videodownloader.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrorel.videodownloader.R;

public class Downloads_ViewBinding implements Unbinder {
  private Downloads target;

  @UiThread
  public Downloads_ViewBinding(Downloads target, View source) {
    this.target = target;

    // Butter Knife throws here if the view lacks R.id.list or that view is not a RecyclerView.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Downloads target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
