/*
 * Concrete holder for view_settings that locates the layout's views, gives them to the abstract
 * parent and keeps a one-bit dirty flag for the data binding runtime. There are no variables or
 * observable fields, so the only work a rebind does is clear that flag. The constructor order
 * matters: mapBindings fills a 26-slot array using the static id table, the views are cast out of
 * the array into the parent's fields, the root is tagged with this binding, and invalidateAll
 * schedules the first pass.
 */
package com.soltania.live.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltania.live.R;

public class ViewSettingsBindingImpl extends ViewSettingsBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to a slot in the array that mapBindings fills. Slot 0 is the root
        // RelativeLayout, so ids start at 1 and run to 25, and the size passed to mapBindings is
        // 26.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.header, 1);
        sViewsWithIds.put(R.id.close, 2);
        sViewsWithIds.put(R.id.remove_ads_container, 3);
        sViewsWithIds.put(R.id.stop_stream_save, 4);
        sViewsWithIds.put(R.id.enable_help_container, 5);
        sViewsWithIds.put(R.id.enable_stream, 6);
        sViewsWithIds.put(R.id.support_help_container, 7);
        sViewsWithIds.put(R.id.support_help, 8);
        sViewsWithIds.put(R.id.audio_container, 9);
        sViewsWithIds.put(R.id.audio, 10);
        sViewsWithIds.put(R.id.save_video_container, 11);
        sViewsWithIds.put(R.id.save_video, 12);
        sViewsWithIds.put(R.id.latency_container, 13);
        sViewsWithIds.put(R.id.latency, 14);
        sViewsWithIds.put(R.id.privacy_container, 15);
        sViewsWithIds.put(R.id.privacy, 16);
        sViewsWithIds.put(R.id.ad_banner_container, 17);
        sViewsWithIds.put(R.id.account, 18);
        sViewsWithIds.put(R.id.account_view, 19);
        sViewsWithIds.put(R.id.preview_size, 20);
        sViewsWithIds.put(R.id.preview_size_view, 21);
        sViewsWithIds.put(R.id.video_bitrate, 22);
        sViewsWithIds.put(R.id.video_bitrate_view, 23);
        sViewsWithIds.put(R.id.audio_bitrate, 24);
        sViewsWithIds.put(R.id.audio_bitrate_view, 25);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ViewSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings places each view whose id appears in sViewsWithIds at the slot listed there
        // and returns the filled array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }
    private ViewSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Indices follow the parent constructor's parameter order. R.id.account was put in slot
        // 18, so bindings[18] is the first argument (account); R.id.audio is in slot 10, so
        // bindings[10] is cast to CustomSwitchView and passed fourth. Any change to a slot number
        // above must be matched here. The 0 tells the parent no observable fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.LinearLayout) bindings[17]
            , (com.soltania.live.component.CustomSwitchView) bindings[10]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[1]
            , (com.soltania.live.component.CustomSwitchView) bindings[14]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (com.soltania.live.component.CustomSwitchView) bindings[16]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[3]
            , (com.soltania.live.component.CustomSwitchView) bindings[12]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.TextView) bindings[23]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Removes the root's tag now that mapBindings has finished walking the tree.
        this.mboundView0.setTag(null);
        // Attaches this binding to the root so it can be retrieved from the view afterwards.
        setRootTag(root);
        // Sets the dirty flag and asks for the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough with no variables; any nonzero value counts as pending.
                mDirtyFlags = 0x1L;
        }
        // Requested after leaving the lock; the runtime calls executeBindings later, which clears
        // the flag.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending from construction until the first pass runs, and again after every
            // invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables exist in this layout, so nothing is kept and every id is reported as
        // accepted.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so this never requests a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting the flag is all a rebind does, since no view values depend on bound data.
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits set at first. The parent constructor returns before this initializer runs, and
     * invalidateAll at the end of the constructor then narrows the value to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
