/*
 * Base binding type for the live chat layout, holding its four id views in public final fields set
 * once by the constructor. Every inflate overload ends in inflateInternal with
 * R.layout.fragment_live_chat, and every bind overload ends in ViewDataBinding.bind, which goes
 * through the registered mapper and so rejects a view whose tag does not match that layout. Calls
 * without a component use DataBindingUtil's default one.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.soltania.live.R;

/**
 * Binding for fragment_live_chat: the message list, the comment field and the send button with its
 * progress indicator.
 */
public abstract class FragmentLiveChatBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView chatView;

  @NonNull
  public final EditText comment;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final ProgressBar sendProgress;

  protected FragmentLiveChatBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView chatView, EditText comment, Button sendButton, ProgressBar sendProgress) {
    // _localFieldCount is the number of observed fields; the Impl passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.chatView = chatView;
    this.comment = comment;
    this.sendButton = sendButton;
    this.sendProgress = sendProgress;
  }

  @NonNull
  public static FragmentLiveChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the two-argument form, which inflates with no parent and attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentLiveChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies layout params for the inflated tree even when attachToRoot is false.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLiveChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout through DataBindingUtil and returns the binding that the mapper creates
    // for its root.
    return ViewDataBinding.<FragmentLiveChatBinding>inflateInternal(inflater, R.layout.fragment_live_chat, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentLiveChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentLiveChatBinding>inflateInternal(inflater, R.layout.fragment_live_chat, null, false, component);
  }

  /**
   * The view must be the root of an inflated fragment_live_chat layout.
   */
  public static FragmentLiveChatBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentLiveChatBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the mapper builds FragmentLiveChatBindingImpl for this layout id, at
    // index 4 in its tables.
    return (FragmentLiveChatBinding)bind(component, view, R.layout.fragment_live_chat);
  }
}
