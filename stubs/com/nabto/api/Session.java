package com.nabto.api;

/**
 * Stand-in for a Nabto client session: the status it was opened with and its user.
 */
public class Session {
    private final NabtoStatus m_status;
    final String m_user;

    Session(NabtoStatus status, String user) {
        m_status = status;
        m_user = user;
    }

    public NabtoStatus getStatus() {
        return m_status;
    }
}
