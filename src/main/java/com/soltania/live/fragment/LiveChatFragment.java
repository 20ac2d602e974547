/*
 * Shows a YouTube live chat and lets the user post to it. The host pushes incoming messages
 * through onMessages, and they are appended to a RecyclerView adapter. Typing enables the send
 * button, and sending goes through the host activity's YouTube provider, which reports back on an
 * OperationListener while a progress view replaces the button. UI updates from outside or from a
 * callback are skipped unless the fragment is resumed. onResume restores the idle send state, so a
 * reply missed while paused cannot leave the progress view showing.
 */
package com.soltania.live.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltania.live.R;
import com.soltania.live.adapter.LiveChatAdapter;
import com.soltania.live.data.Analytics;
import com.soltania.live.data.provider.youtube.model.LiveMessage;
import com.soltania.live.databinding.FragmentLiveChatBinding;
import com.soltania.live.interfaces.IActivityProviders;
import com.soltania.live.interfaces.OperationListener;
import com.soltania.live.interfaces.adapter.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.List;

public class LiveChatFragment extends BaseFragment {

    private FragmentLiveChatBinding binding;

    private TextWatcherAdapter commentWatcher;
    private LiveChatAdapter    chatAdapter;

    private IActivityProviders providers;

    public LiveChatFragment() {

    }

    /**
     * Swaps the send button for the progress view while a send is pending; INVISIBLE rather than
     * GONE keeps the button's space, so the layout does not shift.
     */
    private void setSendingState(boolean send) {
        binding.sendProgress.setVisibility(send ? View.VISIBLE : View.GONE);
        binding.sendButton.setVisibility(send ? View.INVISIBLE : View.VISIBLE);

    }

    private void sendComment() {
        // No length check here; the text watcher keeps the button disabled while the field is
        // empty.
        String message = binding.comment.getText().toString();

        if (providers != null) {
            setSendingState(true);
            providers.getYoutubeProvider().sendMessage(message, new OperationListener() {
                @Override
                public void onCompleted() {
                    // A reply can arrive after the fragment paused or its view was destroyed, so
                    // binding is touched only while resumed; otherwise onResume resets the sending
                    // state later.
                    if (isResumed()) {
                        binding.comment.setText("");
                        setSendingState(false);
                    }
                }

                @Override
                public void onError(String message) {
                    if (isResumed()) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        setSendingState(false);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement IActivityProviders; the field
        // is cleared again in onDetach, which is why sendComment checks it.
        providers = (IActivityProviders) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_chat, container, false);
        binding = FragmentLiveChatBinding.bind(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher captures binding, so it is unhooked together with the view.
        binding.comment.removeTextChangedListener(commentWatcher);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        providers = null;
    }

    public void onMessages(List<LiveMessage> messages) {

        // Messages that arrive while the fragment is not resumed are dropped, not queued.
        if (!isResumed()) {
            return;
        }

        chatAdapter.appendItems(messages);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSendingState(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.sendButton.setOnClickListener(v -> {
            sendComment();
            Analytics.trackEvent(Analytics.ACTION_WRITE_MESSAGE);
        });

        commentWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                binding.sendButton.setEnabled(s.length() > 0);
            }
        };
        binding.comment.addTextChangedListener(commentWatcher);
        // The watcher is added before the text is cleared, so clearing fires afterTextChanged and
        // the button starts out disabled.
        binding.comment.setText("");

        chatAdapter = new LiveChatAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws adapter position 0 at the bottom of the list.
        layoutManager.setReverseLayout(true);

        final int padding = getResources().getDimensionPixelOffset(R.dimen.chat_items_padding);

        binding.chatView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect,
                                       @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item gets the same bottom gap, the chat_items_padding dimension in pixels.
                outRect.bottom = padding;
            }
        });
        binding.chatView.setLayoutManager(layoutManager);
        binding.chatView.setAdapter(chatAdapter);
    }

    public void resetChat() {

        if (isResumed()) {
            // Clears the chat by handing the adapter a fresh empty list and redrawing everything;
            // the whole reset is skipped while the fragment is not resumed.
            chatAdapter.setItems(new ArrayList<>());
            chatAdapter.notifyDataSetChanged();
            binding.comment.setText("");
            setSendingState(false);
        }
    }
}
