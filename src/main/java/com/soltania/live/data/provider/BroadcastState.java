/*
 * Names five broadcast states, running from a default through creating, testing and streaming to
 * error.
 */
package com.soltania.live.data.provider;

public enum BroadcastState {
    DEFAULT,
    CREATING,
    TESTING,
    STREAMING,
    ERROR
}
