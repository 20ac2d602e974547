/*
 * Gives typed access to the twenty-five views of the view_settings layout, including four
 * CustomSwitchView toggles, and offers static factories that inflate the layout or wrap an
 * existing tree. Each factory reaches a ViewDataBinding helper with R.layout.view_settings, and
 * the two non-deprecated forms fill in the default component before delegating to a deprecated
 * overload. The class itself only stores the views; a concrete subclass locates them in the tree
 * and hands them over through the protected constructor, after which callers use the public final
 * fields directly.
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
import com.soltania.live.component.CustomSwitchView;

abstract public class ViewSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout account;

  @NonNull
  public final TextView accountView;

  @NonNull
  public final LinearLayout adBannerContainer;

  /**
   * The audio, latency, privacy and saveVideo fields are CustomSwitchView, so the matching views
   * in the layout must be of that type for the cast in the subclass to succeed.
   */
  @NonNull
  public final CustomSwitchView audio;

  @NonNull
  public final LinearLayout audioBitrate;

  @NonNull
  public final TextView audioBitrateView;

  @NonNull
  public final LinearLayout audioContainer;

  @NonNull
  public final ImageView close;

  @NonNull
  public final LinearLayout enableHelpContainer;

  @NonNull
  public final ImageView enableStream;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final CustomSwitchView latency;

  @NonNull
  public final LinearLayout latencyContainer;

  @NonNull
  public final LinearLayout previewSize;

  @NonNull
  public final TextView previewSizeView;

  @NonNull
  public final CustomSwitchView privacy;

  @NonNull
  public final LinearLayout privacyContainer;

  @NonNull
  public final LinearLayout removeAdsContainer;

  @NonNull
  public final CustomSwitchView saveVideo;

  @NonNull
  public final LinearLayout saveVideoContainer;

  @NonNull
  public final TextView stopStreamSave;

  @NonNull
  public final ImageView supportHelp;

  @NonNull
  public final LinearLayout supportHelpContainer;

  @NonNull
  public final LinearLayout videoBitrate;

  @NonNull
  public final TextView videoBitrateView;

  /**
   * The parameter order is the order in which the subclass passes views from its lookup array.
   * Reordering parameters here without changing the subclass call would assign views to the wrong
   * fields, or fail when two views differ in type.
   */
  protected ViewSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout account, TextView accountView, LinearLayout adBannerContainer,
      CustomSwitchView audio, LinearLayout audioBitrate, TextView audioBitrateView,
      LinearLayout audioContainer, ImageView close, LinearLayout enableHelpContainer,
      ImageView enableStream, LinearLayout header, CustomSwitchView latency,
      LinearLayout latencyContainer, LinearLayout previewSize, TextView previewSizeView,
      CustomSwitchView privacy, LinearLayout privacyContainer, LinearLayout removeAdsContainer,
      CustomSwitchView saveVideo, LinearLayout saveVideoContainer, TextView stopStreamSave,
      ImageView supportHelp, LinearLayout supportHelpContainer, LinearLayout videoBitrate,
      TextView videoBitrateView) {
    // The count goes to the base class for its observable field tracking; the subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.account = account;
    this.accountView = accountView;
    this.adBannerContainer = adBannerContainer;
    this.audio = audio;
    this.audioBitrate = audioBitrate;
    this.audioBitrateView = audioBitrateView;
    this.audioContainer = audioContainer;
    this.close = close;
    this.enableHelpContainer = enableHelpContainer;
    this.enableStream = enableStream;
    this.header = header;
    this.latency = latency;
    this.latencyContainer = latencyContainer;
    this.previewSize = previewSize;
    this.previewSizeView = previewSizeView;
    this.privacy = privacy;
    this.privacyContainer = privacyContainer;
    this.removeAdsContainer = removeAdsContainer;
    this.saveVideo = saveVideo;
    this.saveVideoContainer = saveVideoContainer;
    this.stopStreamSave = stopStreamSave;
    this.supportHelp = supportHelp;
    this.supportHelpContainer = supportHelpContainer;
    this.videoBitrate = videoBitrate;
    this.videoBitrateView = videoBitrateView;
  }

  @NonNull
  public static ViewSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach. The component is whatever was registered as the
    // process-wide default, which may be null.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated layout is added to root; with false, root only provides
    // layout parameters. Either way the fields point into the view_settings tree.
    return ViewDataBinding.<ViewSettingsBinding>inflateInternal(inflater, R.layout.view_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ViewSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component and delegates to the deprecated four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Equivalent to a null parent and attachToRoot false, so the returned root is detached and
    // must be added to a container by the caller.
    return ViewDataBinding.<ViewSettingsBinding>inflateInternal(inflater, R.layout.view_settings, null, false, component);
  }

  public static ViewSettingsBinding bind(@NonNull View view) {
    // For a tree already inflated from view_settings; pass that layout's root view.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind is keyed by the layout id and returns a general binding, which is cast to this
    // type.
    return (ViewSettingsBinding)bind(component, view, R.layout.view_settings);
  }
}
