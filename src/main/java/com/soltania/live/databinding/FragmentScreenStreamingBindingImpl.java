/*
 * Binds the screen-streaming layout, which has no variables. mapBindings walks the inflated tree
 * into a three-slot array: the root RelativeLayout goes in slot 0 and the two views with ids go in
 * the slots sViewsWithIds assigns them. The constructor then hands slots 1 and 2 to the parent's
 * fields. A single dirty bit records whether a rebind is pending, and executeBindings only clears
 * it, because there is nothing to write into the views.
 */
package com.soltania.live.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.R;

/**
 * Concrete binding for fragment_screen_streaming: the root RelativeLayout is slot 0, the views with ids take slots 1
 * to 2.
 */
public class FragmentScreenStreamingBindingImpl extends FragmentScreenStreamingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.screen_container, 1);
        // These slot numbers must match the indices cast in the private constructor; swapping them
        // would make the RelativeLayout cast meet a TextView and throw ClassCastException.
        sViewsWithIds.put(R.id.status, 2);
    }
    @NonNull
    private final RelativeLayout mboundView0;

    public FragmentScreenStreamingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 3 covers the root and the two views with ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentScreenStreamingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RelativeLayout) bindings[1]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // invalidateAll both sets the bit and requests a rebind, so one executeBindings pass is
        // scheduled right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so every id is accepted without effect.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
