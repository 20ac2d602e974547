/*
 * Binds a chat row's message to its two text lines. With no ids, mapBindings fills a three-slot
 * array, and the constructor keeps all three views. State is one dirty mask guarded by this:
 * setMessage (directly or via setVariable) sets bit 0, and invalidateAll replaces the mask with
 * bit 1. executeBindings takes and clears the mask, then rewrites both lines when either bit was
 * set.
 */
package com.soltania.live.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.soltania.live.BR;
import com.soltania.live.data.provider.youtube.model.LiveMessage;

/**
 * Concrete binding for item_live_chat: the root LinearLayout is slot 0, the author line
 * ("binding_1") slot 1 and the body line ("binding_2") slot 2.
 */
public class ItemLiveChatBindingImpl extends ItemLiveChatBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView1;
    @NonNull
    private final TextView mboundView2;

    public ItemLiveChatBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemLiveChatBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than or-ing drops a pending bit 0, which does no harm because
                // bit 1 alone also passes the 0x3 test in executeBindings.
                mDirtyFlags = 0x2L;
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other variable id leaves the binding untouched and returns false, telling the caller
        // this layout has no such variable.
        if (BR.message == variableId) {
            setMessage((LiveMessage) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setMessage(@Nullable LiveMessage Message) {
        this.mMessage = Message;
        synchronized(this) {
            // The bit is set under the lock before requestRebind, so the scheduled executeBindings
            // is sure to see it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.message);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Writes the message's author and body into the two lines; a null message empties both.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing in one locked step means a setMessage arriving during the
            // writes sets the bit afresh and gets a rebind of its own.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LiveMessage message = mMessage;
        String messageAuthor = null;
        String messageBody = null;

        // After construction the mask is 0x2, and after setMessage it is 0x1; both give a non-zero
        // result with 0x3, so the lines are written. A second pass with nothing new sees 0 and
        // skips the writes.
        if ((dirtyFlags & 0x3L) != 0) {
            if (message != null) {
                messageAuthor = message.getAuthor();
                messageBody = message.getBody();
            }
            this.mboundView1.setText(messageAuthor);
            this.mboundView2.setText(messageBody);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): message
        flag 1 (0x2L): null
    flag mapping end*/
}
