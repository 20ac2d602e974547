/*
 * Mutable holder for the four ids of a broadcast, filled through the constructor or the setters;
 * no field is checked when set. Only broadcastId and streamId decide isEmpty, so an object with an
 * ingest url but no broadcast id still counts as empty.
 */
package com.soltania.live.data.provider.youtube.model;

import android.text.TextUtils;

/**
 * Ids of a created broadcast: stream, broadcast, ingest url and live chat.
 */

public class StreamInfo {
    private String streamId;
    private String broadcastId;
    private String rtmpUrl;
    private String liveChatId;

    /**
     * Leaves every field null, so isEmpty stays true until both ids are set.
     */
    public StreamInfo() {
    }

    public StreamInfo(String streamId, String broadcastId, String rtmpUrl, String liveChatId) {
        this.streamId = streamId;
        this.broadcastId = broadcastId;
        this.rtmpUrl = rtmpUrl;
        this.liveChatId = liveChatId;
    }

    /**
     * True when no broadcast or stream is known.
     */
    public boolean isEmpty() {
        // Null and zero-length ids both count as missing; rtmpUrl and liveChatId play no part
        // here.
        return TextUtils.isEmpty(broadcastId) || TextUtils.isEmpty(streamId);
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getLiveChatId() {
        return liveChatId;
    }

    public void setLiveChatId(String liveChatId) {
        this.liveChatId = liveChatId;
    }
}
