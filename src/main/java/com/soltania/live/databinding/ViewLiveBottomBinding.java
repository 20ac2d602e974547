/*
 * Gives typed access to the fifteen views of the view_live_bottom layout and provides static ways
 * to get such a holder, either by inflating the layout or by wrapping a view tree that already
 * exists. Every inflate and bind overload ends in a ViewDataBinding helper called with
 * R.layout.view_live_bottom, so that layout id is what ties this holder to its XML. The abstract
 * class only stores the views; a concrete subclass looks them up in the tree and passes them to
 * the protected constructor, and callers then read the public final fields directly.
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

abstract public class ViewLiveBottomBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout cancelContainer;

  @NonNull
  public final ImageView chat;

  @NonNull
  public final LinearLayout chatContainer;

  @NonNull
  public final ImageView chatSel;

  @NonNull
  public final TextView chatTitle;

  @NonNull
  public final View newMessage;

  @NonNull
  public final ImageView share;

  @NonNull
  public final LinearLayout shareContainer;

  @NonNull
  public final TextView shareTitle;

  @NonNull
  public final LinearLayout sourceContainer;

  @NonNull
  public final ImageView stop;

  @NonNull
  public final LinearLayout stopContainer;

  @NonNull
  public final TextView stopStreamButton;

  @NonNull
  public final TextView stopStreamSave;

  @NonNull
  public final TextView stopTitle;

  /**
   * The view arguments must be the instances found in the inflated tree. Because the fields are
   * final, each reference is fixed for the lifetime of the binding and never goes stale.
   */
  protected ViewLiveBottomBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout cancelContainer, ImageView chat, LinearLayout chatContainer, ImageView chatSel,
      TextView chatTitle, View newMessage, ImageView share, LinearLayout shareContainer,
      TextView shareTitle, LinearLayout sourceContainer, ImageView stop, LinearLayout stopContainer,
      TextView stopStreamButton, TextView stopStreamSave, TextView stopTitle) {
    // _localFieldCount goes to the base class, which uses it for the observable fields this
    // binding tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelContainer = cancelContainer;
    this.chat = chat;
    this.chatContainer = chatContainer;
    this.chatSel = chatSel;
    this.chatTitle = chatTitle;
    this.newMessage = newMessage;
    this.share = share;
    this.shareContainer = shareContainer;
    this.shareTitle = shareTitle;
    this.sourceContainer = sourceContainer;
    this.stop = stop;
    this.stopContainer = stopContainer;
    this.stopStreamButton = stopStreamButton;
    this.stopStreamSave = stopStreamSave;
    this.stopTitle = stopTitle;
  }

  @NonNull
  public static ViewLiveBottomBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, using the process-wide default component.
    // That component is null unless one was registered with DataBindingUtil.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewLiveBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, root only supplies layout parameters; when true, the inflated
    // layout is added to root. In both cases the returned binding refers to the views of
    // view_live_bottom.
    return ViewDataBinding.<ViewLiveBottomBinding>inflateInternal(inflater, R.layout.view_live_bottom, root, attachToRoot, component);
  }

  @NonNull
  public static ViewLiveBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the deprecated form, with the default component filled in.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewLiveBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Equivalent to the four-argument form with a null parent and attachToRoot false, so the
    // caller must add getRoot() to a parent.
    return ViewDataBinding.<ViewLiveBottomBinding>inflateInternal(inflater, R.layout.view_live_bottom, null, false, component);
  }

  public static ViewLiveBottomBinding bind(@NonNull View view) {
    // Wraps a tree that was inflated elsewhere from view_live_bottom; the view passed in should be
    // that layout's root.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewLiveBottomBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind returns a general binding for the layout id, and it is narrowed here to this
    // type.
    return (ViewLiveBottomBinding)bind(component, view, R.layout.view_live_bottom);
  }
}
