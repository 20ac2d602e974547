/*
 * Base adapter with a single row layout. It inflates BaseHolders from that layout and leaves
 * binding to subclasses, which read rows through getAdapterItems.
 */
package com.soltania.live.adapter.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableBoolean;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseHolder> {

    private List<T> items = new ArrayList<>();

    private Integer itemLayoutRes;

    protected ObservableBoolean mShowDivider = new ObservableBoolean(true);

    public BaseRecyclerAdapter() {
        this(null);
    }

    public BaseRecyclerAdapter(List<T> items) {
        this(null, items);
    }

    public BaseRecyclerAdapter(Integer itemLayoutRes, List<T> items) {
        this.itemLayoutRes = itemLayoutRes;
        this.items = items;
    }

    public List<T> getAdapterItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return getAdapterItems() != null ? getAdapterItems().size() : 0;
    }

    public ObservableBoolean getShowDivider() {
        return mShowDivider;
    }

    public void setItems(List<T> items) {
        // Stores the list by reference; a null list makes the count zero.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Puts the given rows before the existing ones in a new list: with items [a, b],
     * appendItems([c]) gives [c, a, b].
     */
    public void appendItems(List<T> appendItems) {
        // A null list, as left by the short constructors, is treated as empty so the copy below
        // works.
        if (items == null) {
            items = new ArrayList<>();
        }

        List<T> newItems = new ArrayList<>();
        newItems.addAll(appendItems);
        newItems.addAll(items);
        this.items = newItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A layout id is required, and the short constructors leave it null, so subclasses must
        // pass one.
        if (itemLayoutRes == null) {
            throw new RuntimeException("Please, attach item layout");
        }

        return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {

    }
}
