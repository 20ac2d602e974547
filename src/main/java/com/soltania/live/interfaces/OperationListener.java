package com.soltania.live.interfaces;

/**
 * Adds an error message to the plain completion callback.
 */
public interface OperationListener extends BaseOperationListener {
    /**
     * Failure path; message carries the reason text.
     */
    void onError(String message);
}
