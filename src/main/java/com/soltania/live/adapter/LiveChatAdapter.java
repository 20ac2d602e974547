/*
 * Binds each LiveMessage to the item_live_chat layout through its data binding. The list starts
 * null, so the count is zero until items are set or appended.
 */
package com.soltania.live.adapter;

import com.soltania.live.R;
import com.soltania.live.adapter.base.BaseHolder;
import com.soltania.live.adapter.base.BaseRecyclerAdapter;
import com.soltania.live.data.provider.youtube.model.LiveMessage;
import com.soltania.live.databinding.ItemLiveChatBinding;

public class LiveChatAdapter extends BaseRecyclerAdapter<LiveMessage> {

    public LiveChatAdapter() {
        super(R.layout.item_live_chat, null);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The cast holds because the base adapter inflates every holder from item_live_chat.
        ItemLiveChatBinding binding = (ItemLiveChatBinding) holder.getBinding();
        LiveMessage message = getAdapterItems().get(position);

        binding.setMessage(message);
    }
}
