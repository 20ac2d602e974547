/*
 * Holds typed final references to the ten views of the activity_support layout, among them its
 * root, three buttons and an AppCompatEditText. A subclass constructor supplies the views once.
 * Callers obtain an instance by inflating the layout through the static inflate overloads or by
 * wrapping an existing view with bind. The overloads without a component argument delegate, with
 * DataBindingUtil's default component, to the deprecated ones that carry activity_support's layout
 * id.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.R;

public abstract class ActivitySupportBinding extends ViewDataBinding {
  @NonNull
  public final ImageView close;

  @NonNull
  public final RelativeLayout feedbackContainer;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final Button rateButton;

  @NonNull
  public final RelativeLayout rateContainer;

  @NonNull
  public final TextView rateTitle;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final Button send;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final AppCompatEditText suggestions;

  /**
   * Arguments arrive in alphabetical field order, not layout order, so a subclass must match this
   * signature slot by slot.
   */
  protected ActivitySupportBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView close, RelativeLayout feedbackContainer, LinearLayout header, Button rateButton,
      RelativeLayout rateContainer, TextView rateTitle, RelativeLayout root, Button send,
      Button shareButton, AppCompatEditText suggestions) {
    super(_bindingComponent, _root, _localFieldCount);
    this.close = close;
    this.feedbackContainer = feedbackContainer;
    this.header = header;
    this.rateButton = rateButton;
    this.rateContainer = rateContainer;
    this.rateTitle = rateTitle;
    this.root = root;
    this.send = send;
    this.shareButton = shareButton;
    this.suggestions = suggestions;
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both inflate paths end in inflateInternal with activity_support's id; attachToRoot decides
    // whether the new tree is added to root.
    return ViewDataBinding.<ActivitySupportBinding>inflateInternal(inflater, R.layout.activity_support, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Root-less inflation: the result is not attached to any parent.
    return ViewDataBinding.<ActivitySupportBinding>inflateInternal(inflater, R.layout.activity_support, null, false, component);
  }

  public static ActivitySupportBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySupportBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on view being the root of a tree inflated from activity_support, since the
    // runtime picks the binding by that layout id.
    return (ActivitySupportBinding)bind(component, view, R.layout.activity_support);
  }
}
