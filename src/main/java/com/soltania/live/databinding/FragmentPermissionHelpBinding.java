/*
 * Base binding type for the permission help layout, exposing only its allow button. The inflate
 * overloads pass R.layout.fragment_permission_help to inflateInternal, and the bind overloads go
 * through ViewDataBinding.bind with the same id, so the mapper's tag check decides whether a view
 * is accepted. Overloads without a component fall back to DataBindingUtil.getDefaultComponent.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.R;

/**
 * Binding for fragment_permission_help; the allow button's parent is the root RelativeLayout.
 */
public abstract class FragmentPermissionHelpBinding extends ViewDataBinding {
  @NonNull
  public final Button allow;

  protected FragmentPermissionHelpBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button allow) {
    super(_bindingComponent, _root, _localFieldCount);
    // Final, so it stays the same button for the life of the binding.
    this.allow = allow;
  }

  @NonNull
  public static FragmentPermissionHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the tree detached, through the two-argument overload.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentPermissionHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPermissionHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the tree is added to root, but the returned binding still belongs
    // to the layout's own root view, not the parent.
    return ViewDataBinding.<FragmentPermissionHelpBinding>inflateInternal(inflater, R.layout.fragment_permission_help, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentPermissionHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentPermissionHelpBinding>inflateInternal(inflater, R.layout.fragment_permission_help, null, false, component);
  }

  /**
   * The view must be the root of an inflated fragment_permission_help layout.
   */
  public static FragmentPermissionHelpBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPermissionHelpBinding bind(@NonNull View view, @Nullable Object component) {
    // A view whose tag does not name this layout makes the mapper throw IllegalArgumentException
    // before the cast is reached.
    return (FragmentPermissionHelpBinding)bind(component, view, R.layout.fragment_permission_help);
  }
}
