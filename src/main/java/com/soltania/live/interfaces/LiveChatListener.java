/*
 * Receives each new batch of live chat messages as one list.
 */
package com.soltania.live.interfaces;

import com.soltania.live.data.provider.youtube.model.LiveMessage;

import java.util.List;

public interface LiveChatListener {
    void onNewMessages(List<LiveMessage> messages);
}
