package com.soltania.live.interfaces;

/**
 * Listener for handling the selected account
 */

public interface AccountPickerListener {
    /**
     * Receives the account name chosen by the user.
     */
    void onAccountSelected(String accountName);
}
