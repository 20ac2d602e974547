/*
 * Writes encoded video and audio buffers into an MP4 file through a muxer. setMediaInfo must run
 * first to create the muxer, register audio then video tracks and set the path; while the path is
 * null, frame calls do nothing. Video goes to the muxer from the start, but the file only starts
 * once the muxer reports parameter sets, and audio is written only after that. The recording flag
 * is shared by frame calls, the muxer's listener callbacks and stopRecording.
 */
package com.soltania.avlib.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.soltania.avlib.core.muxer.SrsMp4Muxer;
import com.soltania.avlib.core.muxer.SrsRecordHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Mp4FileRecorder implements SrsRecordHandler.SrsRecordListener {

    private boolean recording;
    private String filePath;
    /**
     * Bound to the constructing thread's Looper, so startMuxer runs there rather than on the frame
     * thread.
     */
    private Handler handler;
    private Runnable startRunnable;
    private int audioTrackIndex;
    private int videoTrackIndex;

    private SrsMp4Muxer muxer;

    public Mp4FileRecorder() {
        this.handler = new Handler();
    }

    private void startMuxer() {
        // A stop between the post and this run leaves no file to start.
        if (this.filePath == null) {
            recording = false;
            return;
        }
        this.muxer.setFindKeyframe(true);
        this.muxer.record(new File(this.filePath));
    }

    public void add264Frame(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (this.filePath == null) return;

        // Video reaches the muxer even before recording starts, which lets it detect the parameter
        // sets.
        this.muxer.writeSampleData(this.videoTrackIndex, data.duplicate(), info);

        // Starts at most once per session: recording is set before posting, so later frames do not
        // post again.
        if (muxer.isPpsSps() && !recording) {
            recording = true;
            handler.post(startRunnable);
        }
    }

    public void addAacFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (this.filePath == null) return;

        // Audio arriving before the file starts is dropped.
        if (recording && this.muxer != null) this.muxer.writeSampleData(this.audioTrackIndex, data, info);
    }

    @Override
    public void onRecordFinished(String msg) {
        recording = false;
    }

    @Override
    public void onRecordIOException(IOException e) {
        recording = false;
        e.printStackTrace();
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        recording = false;
        e.printStackTrace();
    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordStarted(String msg) {
        recording = true;
    }

    public void pauseRecording() {
        if (recording && this.muxer != null) this.muxer.pause();
    }

    public void resumeRecording() {
        if (recording && this.muxer != null) this.muxer.resume();
    }

    /**
     * Audio is added first, so it gets the first track index the muxer returns.
     */
    public void setMediaInfo(MediaFormat videoFormat, MediaFormat audioFormat, String filePath) {
        if (filePath == null) return;

        this.muxer = new SrsMp4Muxer(new SrsRecordHandler(this));

        this.startRunnable = () -> startMuxer();

        this.filePath = filePath;
        this.audioTrackIndex = muxer.addTrack(audioFormat);
        this.videoTrackIndex = muxer.addTrack(videoFormat);
    }

    public void stopRecording() {
        // When not yet recording nothing is stopped, but the cleared path still ends the session.
        if (this.recording && this.muxer != null) {
            this.muxer.stop();
        }
        // Frames arriving after the stop must not start the finished file again.
        this.filePath = null;
    }
}
