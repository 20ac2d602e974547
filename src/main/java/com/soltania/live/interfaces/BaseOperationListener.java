package com.soltania.live.interfaces;

/**
 * Completion listener for service operations
 */

public interface BaseOperationListener {
    /**
     * Called once the operation has finished without error.
     */
    void onCompleted();
}
