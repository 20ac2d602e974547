/*
 * ViewHolder that binds its item view with data binding when it is created, so adapters can fetch
 * the binding in onBindViewHolder and cast it to the layout's generated class.
 */
package com.soltania.live.adapter.base;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {

    private ViewDataBinding binding;

    public BaseHolder(View view) {
        super(view);
        binding = DataBindingUtil.bind(view);
    }

    public void onClick(View view) {

    }

    public void clearAnimation() {
        this.itemView.clearAnimation();
    }

    public ViewDataBinding getBinding() {
        return binding;
    }
}
