/*
 * Holds the chat row's message variable and gathers the ways to obtain a binding for the
 * item_live_chat layout. The field is written only through the abstract setMessage, which the
 * concrete subclass implements to mark the binding dirty and schedule a rebind. getMessage returns
 * whatever was last set, or null before any call. The inflate and bind overloads all funnel into
 * inflateInternal or the base bind with the same layout id, substituting the default component
 * when none is passed.
 */
package com.soltania.live.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.R;
import com.soltania.live.data.provider.youtube.model.LiveMessage;

/**
 * Binding for item_live_chat. Its one variable, message, fills the author and body lines; the
 * views have no ids, so there are no view fields.
 */
public abstract class ItemLiveChatBinding extends ViewDataBinding {
  @Bindable
  protected LiveMessage mMessage;

  protected ItemLiveChatBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Implementations must store the value in mMessage, since getMessage reads only that field.
   */
  public abstract void setMessage(@Nullable LiveMessage message);

  @Nullable
  public LiveMessage getMessage() {
    return mMessage;
  }

  @NonNull
  public static ItemLiveChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemLiveChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLiveChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemLiveChatBinding>inflateInternal(inflater, R.layout.item_live_chat, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static ItemLiveChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemLiveChatBinding>inflateInternal(inflater, R.layout.item_live_chat, null, false, component);
  }

  /**
   * The view must be the root of an inflated item_live_chat layout.
   */
  public static ItemLiveChatBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemLiveChatBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemLiveChatBinding)bind(component, view, R.layout.item_live_chat);
  }
}
