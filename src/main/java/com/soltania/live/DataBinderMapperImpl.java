/*
 * Resolves layout ids and root-view tags to the binding class for each data-binding layout in the
 * app. LAYOUTS and NAMES are parallel arrays, so a layout's index picks both its tag name and, in
 * getDataBinder, its binding constructor, and the switch cases follow the same order. getLayoutId
 * does the reverse lookup from a tag, and convertBrIdToString maps binding property ids to their
 * names.
 */
package com.soltania.live;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.databinding.ActivityHelpBroadcastBindingImpl;
import com.soltania.live.databinding.ActivityStreamingBindingImpl;
import com.soltania.live.databinding.ActivitySupportBindingImpl;
import com.soltania.live.databinding.FragmentCamStreamingBindingImpl;
import com.soltania.live.databinding.FragmentLiveChatBindingImpl;
import com.soltania.live.databinding.FragmentPermissionHelpBindingImpl;
import com.soltania.live.databinding.FragmentScreenStreamingBindingImpl;
import com.soltania.live.databinding.ItemLiveChatBindingImpl;
import com.soltania.live.databinding.ViewLiveBottomBindingImpl;
import com.soltania.live.databinding.ViewSettingsBindingImpl;
import com.soltania.live.databinding.ViewSourcesBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the app's data-binding layouts to their bindings. The root of each such layout carries the
 * tag "layout/<name>_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Index i here, in NAMES and in the switch below must all refer to the same layout; inserting or
   * reordering an entry in only one place pairs a view with the wrong binding.
   */
  private static final int[] LAYOUTS = {
      R.layout.activity_help_broadcast, R.layout.activity_streaming, R.layout.activity_support,
      R.layout.fragment_cam_streaming, R.layout.fragment_live_chat,
      R.layout.fragment_permission_help, R.layout.fragment_screen_streaming,
      R.layout.item_live_chat, R.layout.view_live_bottom, R.layout.view_settings,
      R.layout.view_sources };

  private static final String[] NAMES = {
      "activity_help_broadcast", "activity_streaming", "activity_support",
      "fragment_cam_streaming", "fragment_live_chat",
      "fragment_permission_help", "fragment_screen_streaming",
      "item_live_chat", "view_live_bottom", "view_settings",
      "view_sources" };

  /**
   * Each name's position must equal the BR id it names.
   */
  private static final String[] BR_NAMES = { "_all", "message" };

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Linear scan with no break, so a duplicate id would resolve to its last index.
    int index = -1;
    for (int i = 0; i < LAYOUTS.length; i++) {
      if (LAYOUTS[i] == layoutId) {
        index = i;
      }
    }
    // An id that is not in LAYOUTS gives null rather than an exception.
    if (index < 0) {
      return null;
    }
    Object tag = view.getTag();
    // For item_live_chat the expected tag is "layout/item_live_chat_0". A view with any other tag,
    // or with none, throws instead of being bound.
    if (!("layout/" + NAMES[index] + "_0").equals(tag)) {
      throw new IllegalArgumentException("The tag for " + NAMES[index] + " is invalid. Received: " + tag);
    }
    switch (index) {
      case 0: return new ActivityHelpBroadcastBindingImpl(component, view);
      case 1: return new ActivityStreamingBindingImpl(component, view);
      case 2: return new ActivitySupportBindingImpl(component, view);
      case 3: return new FragmentCamStreamingBindingImpl(component, view);
      case 4: return new FragmentLiveChatBindingImpl(component, view);
      case 5: return new FragmentPermissionHelpBindingImpl(component, view);
      case 6: return new FragmentScreenStreamingBindingImpl(component, view);
      case 7: return new ItemLiveChatBindingImpl(component, view);
      case 8: return new ViewLiveBottomBindingImpl(component, view);
      case 9: return new ViewSettingsBindingImpl(component, view);
      // After the checks above, index 10 (view_sources) is the only value left, so default stands
      // for it.
      default: return new ViewSourcesBindingImpl(component, view);
    }
  }

  /**
   * No layout here has a merge root, so a binding never spans several root views.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Returns the first match; an unknown or null tag gives 0.
    for (int i = 0; i < NAMES.length; i++) {
      if (("layout/" + NAMES[i] + "_0").equals(tag)) {
        return LAYOUTS[i];
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Out-of-range ids, such as -1 or 2 and above, give null.
    return localId >= 0 && localId < BR_NAMES.length ? BR_NAMES[localId] : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // An empty list: this mapper declares no other mappers to search.
    return new ArrayList<>();
  }
}
