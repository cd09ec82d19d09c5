package com.nabto.api;

/**
 * Stand-in for the state of a Nabto tunnel: status, state and the local port it listens on.
 */
public class TunnelInfo {
    private final NabtoStatus m_status;
    private final NabtoState m_state;
    private final int m_port;

    TunnelInfo(NabtoStatus status, NabtoState state, int port) {
        m_status = status;
        m_state = state;
        m_port = port;
    }

    public NabtoStatus getNabtoStatus() {
        return m_status;
    }

    public NabtoState getNabtoState() {
        return m_state;
    }

    public int getNabtoPort() {
        return m_port;
    }
}
