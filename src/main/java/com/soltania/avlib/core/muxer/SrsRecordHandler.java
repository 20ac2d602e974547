/*
 * Hands recording events from the muxer to one listener by posting each as a Runnable to this
 * Handler's queue, so every listener callback runs on the handler's Looper rather than on the
 * caller's thread. Each notify method returns at once, and the callbacks arrive later in the order
 * they were posted.
 */
package com.soltania.avlib.core.muxer;

import android.os.Handler;

import java.io.IOException;

/**
 * Delivers the muxer's recording events to a listener on the thread that created the handler.
 */
public class SrsRecordHandler extends Handler {

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }

    /**
     * Set once in the constructor and captured by every posted lambda, so it is only dereferenced
     * when the Runnable runs, not when notify is called.
     */
    private final SrsRecordListener listener;

    public SrsRecordHandler(SrsRecordListener listener) {
        this.listener = listener;
    }

    public void notifyRecordPause() {
        post(() -> listener.onRecordPause());
    }

    public void notifyRecordResume() {
        post(() -> listener.onRecordResume());
    }

    public void notifyRecordStarted(String msg) {
        post(() -> listener.onRecordStarted(msg));
    }

    public void notifyRecordFinished(String msg) {
        post(() -> listener.onRecordFinished(msg));
    }

    public void notifyRecordIllegalArgumentException(IllegalArgumentException e) {
        post(() -> listener.onRecordIllegalArgumentException(e));
    }

    public void notifyRecordIOException(IOException e) {
        post(() -> listener.onRecordIOException(e));
    }
}
