/*
 * Exposes typed final references to the views of the activity_streaming layout, including three
 * nested bindings for the included view_live_bottom, view_sources and view_settings layouts. The
 * constructor stores each reference once and registers each nested binding with this one as its
 * container. Instances come from the static inflate overloads, which inflate the layout, or from
 * bind, which wraps a view already inflated from it. The overloads without a component argument
 * supply DataBindingUtil's default component.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.soltania.live.R;
import com.soltania.live.component.BottomSheetView;
import com.soltania.live.component.PreparingWaveView;

public abstract class ActivityStreamingBinding extends ViewDataBinding {
  @NonNull
  public final EditText broadcastName;

  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout drawerContainer;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView fps;

  @NonNull
  public final RelativeLayout fragmentContainer;

  @NonNull
  public final RelativeLayout initialContainer;

  /**
   * This field holds a binding, not a view; its root sits inside this layout's tree, under the
   * streamContainer view in the subclass mapping.
   */
  @NonNull
  public final ViewLiveBottomBinding liveBottomContainer;

  @NonNull
  public final View liveBulb;

  @NonNull
  public final TextView liveTime;

  @NonNull
  public final RelativeLayout liveTopContainer;

  @NonNull
  public final LinearLayout preparingContainer;

  @NonNull
  public final TextSwitcher preparingMessage;

  @NonNull
  public final PreparingWaveView progress;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ViewSettingsBinding settings;

  @NonNull
  public final ImageView settingsButton;

  /**
   * In the subclass mapping this sheet is also the parent view of the included settings layout.
   */
  @NonNull
  public final BottomSheetView settingsSheet;

  @NonNull
  public final ViewSourcesBinding sourcesContainer;

  @NonNull
  public final RelativeLayout streamContainer;

  /**
   * Views and nested bindings arrive in alphabetical field order; the subclass passes three local
   * fields, one for each nested binding.
   */
  protected ActivityStreamingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText broadcastName, View divider, FrameLayout drawerContainer, DrawerLayout drawerLayout,
      TextView fps, RelativeLayout fragmentContainer, RelativeLayout initialContainer,
      ViewLiveBottomBinding liveBottomContainer, View liveBulb, TextView liveTime,
      RelativeLayout liveTopContainer, LinearLayout preparingContainer,
      TextSwitcher preparingMessage, PreparingWaveView progress, RelativeLayout root,
      ViewSettingsBinding settings, ImageView settingsButton, BottomSheetView settingsSheet,
      ViewSourcesBinding sourcesContainer, RelativeLayout streamContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.broadcastName = broadcastName;
    this.divider = divider;
    this.drawerContainer = drawerContainer;
    this.drawerLayout = drawerLayout;
    this.fps = fps;
    this.fragmentContainer = fragmentContainer;
    this.initialContainer = initialContainer;
    this.liveBottomContainer = liveBottomContainer;
    // setContainedBinding makes this binding the container of the nested one, so a rebind request
    // from the nested binding goes through this binding instead of being scheduled on its own.
    setContainedBinding(this.liveBottomContainer);
    this.liveBulb = liveBulb;
    this.liveTime = liveTime;
    this.liveTopContainer = liveTopContainer;
    this.preparingContainer = preparingContainer;
    this.preparingMessage = preparingMessage;
    this.progress = progress;
    this.root = root;
    this.settings = settings;
    // The settings and sources bindings are registered the same way and get the same routing.
    setContainedBinding(this.settings);
    this.settingsButton = settingsButton;
    this.settingsSheet = settingsSheet;
    this.sourcesContainer = sourcesContainer;
    setContainedBinding(this.sourcesContainer);
    this.streamContainer = streamContainer;
  }

  @NonNull
  public static ActivityStreamingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id picks activity_streaming; when attachToRoot is true the inflated tree is added
    // to root.
    return ViewDataBinding.<ActivityStreamingBinding>inflateInternal(inflater, R.layout.activity_streaming, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivityStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Root-less inflation: the returned root is not attached to any parent.
    return ViewDataBinding.<ActivityStreamingBinding>inflateInternal(inflater, R.layout.activity_streaming, null, false, component);
  }

  public static ActivityStreamingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityStreamingBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of an activity_streaming tree for the lookup by layout id and the cast
    // to hold.
    return (ActivityStreamingBinding)bind(component, view, R.layout.activity_streaming);
  }
}
