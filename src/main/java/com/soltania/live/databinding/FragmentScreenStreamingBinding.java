/*
 * Exposes the screen-streaming layout's container and status views as final fields, and gathers
 * the ways to get a binding for that layout. Every inflate overload ends in inflateInternal with
 * R.layout.fragment_screen_streaming, filling in the default component when none is given. Both
 * bind overloads cast the base bind result for the same layout. A concrete subclass supplies the
 * views through the protected constructor.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.R;

/**
 * Binding for fragment_screen_streaming: the dark backdrop and the status line above it.
 */
public abstract class FragmentScreenStreamingBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout screenContainer;

  @NonNull
  public final TextView status;

  protected FragmentScreenStreamingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout screenContainer, TextView status) {
    // _localFieldCount is the number of observed fields; the concrete subclass passes 0, since
    // this layout observes nothing.
    super(_bindingComponent, _root, _localFieldCount);
    this.screenContainer = screenContainer;
    this.status = status;
  }

  @NonNull
  public static FragmentScreenStreamingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentScreenStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentScreenStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentScreenStreamingBinding>inflateInternal(inflater, R.layout.fragment_screen_streaming, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentScreenStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the returned root is not added to any view group,
    // so the caller must attach it.
    return ViewDataBinding.<FragmentScreenStreamingBinding>inflateInternal(inflater, R.layout.fragment_screen_streaming, null, false, component);
  }

  /**
   * The view must be the root of an inflated fragment_screen_streaming layout.
   */
  public static FragmentScreenStreamingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentScreenStreamingBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentScreenStreamingBinding)bind(component, view, R.layout.fragment_screen_streaming);
  }
}
