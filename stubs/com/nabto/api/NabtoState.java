package com.nabto.api;

/**
 * Stand-in for the Nabto tunnel states. The app reads every state declared after UNKNOWN as open,
 * and the ones before it as not (yet) open.
 */
public enum NabtoState {
    CLOSED,
    CONNECTING,
    READY_FOR_RECONNECT,
    FAILED,
    UNKNOWN,
    LOCAL
}
