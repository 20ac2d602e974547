/*
 * Concrete holder for view_live_bottom: it finds each view in an inflated tree, passes the views
 * to the abstract parent, and keeps a dirty flag so the data binding runtime knows when a rebind
 * is pending. The layout declares no variables and no observable fields, so a rebind only clears
 * the flag and never touches a view. Construction runs mapBindings over the tree with a table from
 * view id to array slot, reads the fifteen views back out of that array by slot, stores the
 * binding on the root and schedules the first rebind.
 */
package com.soltania.live.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltania.live.R;

public class ViewLiveBottomBindingImpl extends ViewLiveBottomBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each id maps to its slot in the array that mapBindings fills. Slot 0 holds the root
        // RelativeLayout, so numbering starts at 1 and the array size given below is 16 (15 ids
        // plus the root).
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.source_container, 1);
        sViewsWithIds.put(R.id.cancelContainer, 2);
        sViewsWithIds.put(R.id.stop, 3);
        sViewsWithIds.put(R.id.stop_title, 4);
        sViewsWithIds.put(R.id.shareContainer, 5);
        sViewsWithIds.put(R.id.share, 6);
        sViewsWithIds.put(R.id.share_title, 7);
        sViewsWithIds.put(R.id.chatContainer, 8);
        sViewsWithIds.put(R.id.chat, 9);
        sViewsWithIds.put(R.id.chat_sel, 10);
        sViewsWithIds.put(R.id.new_message, 11);
        sViewsWithIds.put(R.id.chat_title, 12);
        sViewsWithIds.put(R.id.stop_container, 13);
        sViewsWithIds.put(R.id.stop_stream_save, 14);
        sViewsWithIds.put(R.id.stop_stream_button, 15);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ViewLiveBottomBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and puts each view whose id is in sViewsWithIds into the slot
        // given there.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private ViewLiveBottomBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order, not slot order. R.id.cancelContainer
        // was put in slot 2, so bindings[2] goes first as cancelContainer; R.id.chat is in slot 9
        // and becomes the second argument. If a slot in the static table changes, the matching
        // index here must change too, or a cast fails or a field gets the wrong view. The 0 means
        // no observable fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.view.View) bindings[11]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's tag after mapBindings has finished using the tree.
        this.mboundView0.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Marks the holder dirty and requests the first executeBindings pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used because there are no variables. Any nonzero value means a
                // rebind is pending.
                mDirtyFlags = 0x1L;
        }
        // Called outside the lock; the runtime later runs executeBindings, which resets the flag.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the first executeBindings pass, and true again after
            // each invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout has no variables, so nothing is stored and any id is reported as set.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change ever starts a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the whole rebind, because there are no expressions to evaluate.
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set. This initializer runs after the parent constructor returns, and
     * invalidateAll at the end of the constructor then sets the value to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
