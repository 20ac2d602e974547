/*
 * Concrete holder for view_sources: it looks up the layout's ten views, gives them to the abstract
 * parent and keeps a dirty flag for the data binding runtime. With no variables or observable
 * fields, a rebind only clears that flag. Construction fills an 11-slot array through mapBindings,
 * casts the views into the parent's fields, stores the binding on the root and schedules the first
 * pass.
 */
package com.soltania.live.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltania.live.R;

public class ViewSourcesBindingImpl extends ViewSourcesBinding  {

    /**
     * The layout includes nothing, so mapBindings gets null here.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Id-to-slot table for mapBindings. Slot 0 is the root LinearLayout, so ids use 1 to 10
        // and the array size below is 11.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.source_container, 1);
        sViewsWithIds.put(R.id.frontal, 2);
        sViewsWithIds.put(R.id.front_cam, 3);
        sViewsWithIds.put(R.id.back, 4);
        sViewsWithIds.put(R.id.back_cam, 5);
        sViewsWithIds.put(R.id.screenStreamContainer, 6);
        sViewsWithIds.put(R.id.screen, 7);
        sViewsWithIds.put(R.id.screen_title, 8);
        sViewsWithIds.put(R.id.start_container, 9);
        sViewsWithIds.put(R.id.start, 10);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ViewSourcesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    /**
     * Indices follow the parent's parameter order: R.id.back sits in slot 4, so bindings[4] is
     * passed first as back, and R.id.frontal in slot 2 is passed fourth. Slot numbers in the table
     * and these indices must change together.
     */
    private ViewSourcesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[8]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[9]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's tag once mapBindings is done with the tree.
        this.mboundView0.setTag(null);
        // Stores this binding on the root so it can be found from the view.
        setRootTag(root);
        // Marks the holder dirty and schedules the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 alone signals a pending rebind; there are no variables to track
                // separately.
                mDirtyFlags = 0x1L;
        }
        // The request is made outside the lock, and executeBindings later clears the flag.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True until the first pass completes, and again after each invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Nothing is stored because the layout has no variables; every id returns true.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no change causes a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The only effect of a rebind is clearing the flag.
            mDirtyFlags = 0;
        }
    }
    /**
     * Begins fully set; invalidateAll at the end of the constructor replaces it with 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
