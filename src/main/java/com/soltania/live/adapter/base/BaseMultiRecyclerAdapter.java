/*
 * Base adapter for lists with two row layouts, picked by view type 0 or 1 in onCreateViewHolder.
 * Subclasses override getItemViewType to choose the layout for each row, and they do the binding.
 * The list is shared by reference in both the constructor and setItems, so the caller's later
 * edits show up after the next notify.
 */
package com.soltania.live.adapter.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableBoolean;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BaseMultiRecyclerAdapter<T> extends RecyclerView.Adapter<BaseHolder> {

    private List<T> items = new ArrayList<>();

    private Integer firstLayoutRes;
    private Integer secondLayoutRes;

    protected ObservableBoolean mShowDivider = new ObservableBoolean(true);

    public BaseMultiRecyclerAdapter() {
        this(null);
    }

    public BaseMultiRecyclerAdapter(List<T> items) {
        this(null, null, items);
    }

    public BaseMultiRecyclerAdapter(Integer firstLayoutRes, Integer secondLayoutRes, List<T> items) {
        this.firstLayoutRes = firstLayoutRes;
        this.secondLayoutRes = secondLayoutRes;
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

    /**
     * Keeps the caller's list itself rather than a copy, then redraws every row.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView's default getItemViewType returns 0, so without an override every row uses
        // the first layout.
        if (viewType == 0) {
            if (firstLayoutRes == null) {
                throw new RuntimeException("Please, attach item layout");
            }

            return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(firstLayoutRes, parent, false));
        } else if (viewType == 1) {
            if (secondLayoutRes == null) {
                throw new RuntimeException("Please, attach item layout");
            }

            return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(secondLayoutRes, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {

    }
}
