package com.nabto.api;

/**
 * Stand-in for the Nabto client's call results: those the app reads, and FAILED for a call that
 * did not get through.
 */
public enum NabtoStatus {
    OK,
    API_NOT_INITIALIZED,
    NO_PROFILE,
    OPEN_CERT_OR_PK_FAILED,
    NO_NETWORK,
    FAILED
}
