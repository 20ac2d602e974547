/*
 * Gives typed access to the ten views of the view_sources layout and provides factories that
 * inflate it or wrap an existing tree. Every factory passes R.layout.view_sources to a
 * ViewDataBinding helper; the non-deprecated overloads supply the default component and delegate.
 * A concrete subclass finds the views and passes them through the protected constructor, after
 * which callers read the public final fields.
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

abstract public class ViewSourcesBinding extends ViewDataBinding {
  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView backCam;

  @NonNull
  public final TextView frontCam;

  @NonNull
  public final ImageView frontal;

  @NonNull
  public final ImageView screen;

  @NonNull
  public final LinearLayout screenStreamContainer;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final LinearLayout sourceContainer;

  @NonNull
  public final TextView start;

  @NonNull
  public final LinearLayout startContainer;

  /**
   * Parameter order must match the order the subclass uses when casting views out of its lookup
   * array, or fields receive the wrong views.
   */
  protected ViewSourcesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView back, TextView backCam, TextView frontCam, ImageView frontal, ImageView screen,
      LinearLayout screenStreamContainer, TextView screenTitle, LinearLayout sourceContainer,
      TextView start, LinearLayout startContainer) {
    // The base class uses this count for observable field tracking; the subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.backCam = backCam;
    this.frontCam = frontCam;
    this.frontal = frontal;
    this.screen = screen;
    this.screenStreamContainer = screenStreamContainer;
    this.screenTitle = screenTitle;
    this.sourceContainer = sourceContainer;
    this.start = start;
    this.startContainer = startContainer;
  }

  @NonNull
  public static ViewSourcesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent, using the registered default component, which may be
    // null.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If attachToRoot is true the layout is added to root; otherwise root only supplies layout
    // parameters.
    return ViewDataBinding.<ViewSourcesBinding>inflateInternal(inflater, R.layout.view_sources, root, attachToRoot, component);
  }

  @NonNull
  public static ViewSourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as a null parent with attachToRoot false, so the caller must attach getRoot() itself.
    return ViewDataBinding.<ViewSourcesBinding>inflateInternal(inflater, R.layout.view_sources, null, false, component);
  }

  public static ViewSourcesBinding bind(@NonNull View view) {
    // Wraps a tree already inflated from view_sources; the view should be its root.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewSourcesBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind, keyed by the layout id, returns a general binding that is cast here.
    return (ViewSourcesBinding)bind(component, view, R.layout.view_sources);
  }
}
