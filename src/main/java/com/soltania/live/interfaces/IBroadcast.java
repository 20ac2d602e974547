/*
 * Controls a camera broadcast. It covers which camera is active, audio on or off, the preview
 * size, the video and audio bitrates, the record file, the server URL, and starting or stopping
 * the stream.
 */
package com.soltania.live.interfaces;

import com.soltania.avlib.AudioBitrate;
import com.soltania.avlib.PreviewSize;
import com.soltania.avlib.VideoBitrate;

import java.util.List;

/** Methods for broadcasting. */
public interface IBroadcast {
    boolean isFrontCam();
    void switchCam();

    /**
     * Starts a countdown of the given number of milliseconds before streaming.
     */
    void startPreparingTimer(int timeInMillis);
    void enableAudio(boolean value);

    /**
     * The sizes listed here are the candidates for setSize, and getCurrentSize reports the active
     * one.
     */
    List<PreviewSize> getAvailableSizes();
    PreviewSize getCurrentSize();
    void setSize(PreviewSize previewSize);

    VideoBitrate getVideoBitrate();
    AudioBitrate getAudioBitrate();
    void setVideoBitrate(VideoBitrate videoBitrate);
    void setAudioBitrate(AudioBitrate audioBitrate);

    boolean isAudioEnabled();

    boolean isStarted();
    void startStream();
    void stopStream();

    /**
     * The record path and the server URL are plain strings; this interface fixes no format for
     * them.
     */
    void setRecordFile(String path);
    void setServerUrl(String serverUrl);

}
