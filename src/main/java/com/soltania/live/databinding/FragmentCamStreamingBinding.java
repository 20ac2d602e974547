/*
 * Binds the fragment_cam_streaming layout, whose single exposed view is a CameraStreamView from
 * the avlib library. Instances come from the static inflate overloads or from bind on an already
 * inflated view. The overloads without a component argument use DataBindingUtil's default
 * component and delegate to the deprecated ones that carry the layout id.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.soltania.avlib.view.CameraStreamView;
import com.soltania.live.R;

public abstract class FragmentCamStreamingBinding extends ViewDataBinding {
  @NonNull
  public final CameraStreamView cameraView;

  /**
   * The subclass supplies the camera view it found in the inflated tree; the field is final, so it
   * is set once and never replaced.
   */
  protected FragmentCamStreamingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CameraStreamView cameraView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cameraView = cameraView;
  }

  @NonNull
  public static FragmentCamStreamingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentCamStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentCamStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentCamStreamingBinding>inflateInternal(inflater, R.layout.fragment_cam_streaming, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentCamStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, leaving the caller to attach the returned root.
    return ViewDataBinding.<FragmentCamStreamingBinding>inflateInternal(inflater, R.layout.fragment_cam_streaming, null, false, component);
  }

  public static FragmentCamStreamingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCamStreamingBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of a fragment_cam_streaming tree for the lookup and the cast to hold.
    return (FragmentCamStreamingBinding)bind(component, view, R.layout.fragment_cam_streaming);
  }
}
