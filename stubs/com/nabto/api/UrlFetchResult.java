package com.nabto.api;

/**
 * Stand-in for the answer to a Nabto URL fetch: its status and the reply's bytes.
 */
public class UrlFetchResult {
    private final NabtoStatus m_status;
    private final byte[] m_result;

    UrlFetchResult(NabtoStatus status, byte[] result) {
        m_status = status;
        m_result = result;
    }

    public NabtoStatus getNabtoStatus() {
        return m_status;
    }

    public byte[] getResult() {
        return m_result;
    }
}
