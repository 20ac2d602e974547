/*
 * Concrete binding for the streaming layout. It locates twenty slots of the view tree, inflates
 * three included layouts into their own bindings, and treats those nested bindings as its only
 * observed fields. Bits 0 to 2 of mDirtyFlags stand for settings, sourcesContainer and
 * liveBottomContainer, and bit 3 for a full invalidate. Invalidating, checking for pending work,
 * setting a lifecycle owner and executing bindings each forward to all three nested bindings, so
 * callers can work with this binding alone.
 */
package com.soltania.live.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.soltania.live.BR;
import com.soltania.live.R;
import com.soltania.live.component.BottomSheetView;
import com.soltania.live.component.PreparingWaveView;

public class ActivityStreamingBindingImpl extends ActivityStreamingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Twenty slots in all: slot 0 is the root, slots 1 to 3 are views that contain include
        // tags, slots 4 to 6 hold the included bindings, and slots 7 to 19 hold the views with
        // ids.
        sIncludes = new ViewDataBinding.IncludedLayouts(20);
        // Slot 1 (streamContainer) holds the view_live_bottom include, whose binding lands in slot
        // 4; slot 2 (initialContainer) holds view_sources in slot 5, and slot 3 (settingsSheet)
        // holds view_settings in slot 6.
        sIncludes.setIncludes(1, 
            new String[] {"view_live_bottom"},
            new int[] {4},
            new int[] {R.layout.view_live_bottom});
        sIncludes.setIncludes(2, 
            new String[] {"view_sources"},
            new int[] {5},
            new int[] {R.layout.view_sources});
        sIncludes.setIncludes(3, 
            new String[] {"view_settings"},
            new int[] {6},
            new int[] {R.layout.view_settings});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.drawer_layout, 7);
        sViewsWithIds.put(R.id.fragment_container, 8);
        sViewsWithIds.put(R.id.drawer_container, 9);
        sViewsWithIds.put(R.id.live_top_container, 10);
        sViewsWithIds.put(R.id.live_bulb, 11);
        sViewsWithIds.put(R.id.live_time, 12);
        sViewsWithIds.put(R.id.fps, 13);
        sViewsWithIds.put(R.id.divider, 14);
        sViewsWithIds.put(R.id.broadcast_name, 15);
        sViewsWithIds.put(R.id.settings_button, 16);
        sViewsWithIds.put(R.id.preparing_container, 17);
        sViewsWithIds.put(R.id.progress, 18);
        sViewsWithIds.put(R.id.preparing_message, 19);
    }

    public ActivityStreamingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private ActivityStreamingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 matches the local field ids 0 to 2 that onFieldChange handles.
        super(bindingComponent, root, 3
            , (EditText) bindings[15]
            , (View) bindings[14]
            , (FrameLayout) bindings[9]
            , (DrawerLayout) bindings[7]
            , (TextView) bindings[13]
            , (RelativeLayout) bindings[8]
            , (RelativeLayout) bindings[2]
            , (ViewLiveBottomBinding) bindings[4]
            , (View) bindings[11]
            , (TextView) bindings[12]
            , (RelativeLayout) bindings[10]
            , (LinearLayout) bindings[17]
            , (TextSwitcher) bindings[19]
            , (PreparingWaveView) bindings[18]
            , (RelativeLayout) bindings[0]
            , (ViewSettingsBinding) bindings[6]
            , (ImageView) bindings[16]
            , (BottomSheetView) bindings[3]
            , (ViewSourcesBinding) bindings[5]
            , (RelativeLayout) bindings[1]
            );
        // The four id-less slots 0 to 3 have their tags cleared once mapBindings has used them.
        this.initialContainer.setTag(null);
        this.root.setTag(null);
        this.settingsSheet.setTag(null);
        this.streamContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 3 marks this binding dirty without flagging a single nested binding; each
                // nested binding is then invalidated on its own.
                mDirtyFlags = 0x8L;
        }
        liveBottomContainer.invalidateAll();
        sourcesContainer.invalidateAll();
        settings.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in any nested binding also counts, checked in the order live bottom,
        // sources, settings; the first true ends the check.
        if (liveBottomContainer.hasPendingBindings()) {
            return true;
        }
        if (sourcesContainer.hasPendingBindings()) {
            return true;
        }
        if (settings.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // The owner is passed down so that all nested bindings use the same lifecycle owner as
        // this one.
        super.setLifecycleOwner(lifecycleOwner);
        liveBottomContainer.setLifecycleOwner(lifecycleOwner);
        sourcesContainer.setLifecycleOwner(lifecycleOwner);
        settings.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 is settings, 1 is sourcesContainer and 2 is liveBottomContainer; any
        // other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeSettings((ViewSettingsBinding) object, fieldId);
            case 1 :
                return onChangeSourcesContainer((ViewSourcesBinding) object, fieldId);
            case 2 :
                return onChangeLiveBottomContainer((ViewLiveBottomBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSettings(ViewSettingsBinding Settings, int fieldId) {
        // Only a whole-binding change (BR._all) sets bit 0 and returns true to ask for a rebind; a
        // change to a single field is ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSourcesContainer(ViewSourcesBinding SourcesContainer, int fieldId) {
        // The same rule as for settings, setting bit 1 here and bit 2 for the live bottom binding.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveBottomContainer(ViewLiveBottomBinding LiveBottomContainer, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared before the nested bindings run, so a change raised while they
            // execute sets a fresh bit and is not lost.
            mDirtyFlags = 0;
        }
        // This layout binds nothing itself; each nested binding runs its own pending bindings
        // within the same pass.
        executeBindingsOn(liveBottomContainer);
        executeBindingsOn(sourcesContainer);
        executeBindingsOn(settings);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): settings
        flag 1 (0x2L): sourcesContainer
        flag 2 (0x4L): liveBottomContainer
        flag 3 (0x8L): null
    flag mapping end*/
}
