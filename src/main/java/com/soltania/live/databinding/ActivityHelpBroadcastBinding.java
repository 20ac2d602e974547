/*
 * Gives typed, final references to the six identified views of the activity_help_broadcast layout,
 * filled in once by a subclass constructor. Callers get an instance either by inflating the layout
 * through the static inflate overloads or by wrapping an already inflated view with bind. The
 * overloads without a component argument pass DataBindingUtil's default component to the
 * deprecated variants, and those hand the layout id to the data-binding runtime.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.R;

public abstract class ActivityHelpBroadcastBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout adBannerContainer;

  @NonNull
  public final ImageView close;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView link;

  @NonNull
  public final LinearLayout linkContainer;

  @NonNull
  public final TextView topDescription;

  /**
   * Arguments arrive in alphabetical field order, not layout order, so a subclass must match this
   * signature slot by slot; the local field count goes straight to ViewDataBinding.
   */
  protected ActivityHelpBroadcastBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout adBannerContainer, ImageView close, LinearLayout header, TextView link,
      LinearLayout linkContainer, TextView topDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adBannerContainer = adBannerContainer;
    this.close = close;
    this.header = header;
    this.link = link;
    this.linkContainer = linkContainer;
    this.topDescription = topDescription;
  }

  @NonNull
  public static ActivityHelpBroadcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityHelpBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityHelpBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Every inflate path ends here or in the root-less variant below; when attachToRoot is true
    // the new tree is added to root.
    return ViewDataBinding.<ActivityHelpBroadcastBinding>inflateInternal(inflater, R.layout.activity_help_broadcast, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityHelpBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent nothing is attached, and the caller must add the returned root itself.
    return ViewDataBinding.<ActivityHelpBroadcastBinding>inflateInternal(inflater, R.layout.activity_help_broadcast, null, false, component);
  }

  public static ActivityHelpBroadcastBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityHelpBroadcastBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view is the root of a tree inflated from activity_help_broadcast,
    // since the runtime looks the binding up by that layout id.
    return (ActivityHelpBroadcastBinding)bind(component, view, R.layout.activity_help_broadcast);
  }
}
