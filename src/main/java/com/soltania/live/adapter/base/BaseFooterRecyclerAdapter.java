/*
 * Base adapter that holds a list and two layout ids, one for ordinary rows and one for a footer
 * row, and inflates a BaseHolder for either one by view type. Binding is left to subclasses.
 * Nothing here returns TYPE_FOOTER from getItemViewType, so the footer layout is used only when a
 * subclass reports that type.
 */
package com.soltania.live.adapter.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableBoolean;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BaseFooterRecyclerAdapter<T> extends RecyclerView.Adapter<BaseHolder> {
    public static int TYPE_FOOTER = 21;

    private List<T> items = new ArrayList<>();

    private Integer itemLayoutRes;
    private Integer footerLayoutRes = null;

    protected ObservableBoolean mShowDivider = new ObservableBoolean(true);

    public BaseFooterRecyclerAdapter() {
        this(null);
    }

    public BaseFooterRecyclerAdapter(List<T> items) {
        this(null, null, items);
    }

    public BaseFooterRecyclerAdapter(Integer itemLayoutRes, Integer footerLayoutRes, List<T> items) {
        this.itemLayoutRes = itemLayoutRes;
        this.footerLayoutRes = footerLayoutRes;
        // The given list is kept as it is, not copied; setItems copies instead.
        this.items = items;
    }

    public List<T> getAdapterItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, and the short constructors leave the list null.
        return getAdapterItems() != null ? getAdapterItems().size() : 0;
    }

    public ObservableBoolean getShowDivider() {
        return mShowDivider;
    }

    public void setItems(List<T> items) {
        // Copies into a new list, so later changes to the caller's list don't alter the adapter
        // without a notify.
        List<T> newItems = new ArrayList<>();
        newItems.addAll(items);
        this.items = newItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            if (footerLayoutRes == null) {
                throw new RuntimeException("Please, attach item layout");
            }

            return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(footerLayoutRes, parent, false));
        } else {
            if (itemLayoutRes == null) {
                throw new RuntimeException("Please, attach item layout");
            }

            return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {

    }
}
