package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for a Firebase push message: its data map.
 */
public class RemoteMessage {
    private final Map<String, String> m_data;

    public RemoteMessage(Map<String, String> data) {
        m_data = data;
    }

    public Map<String, String> getData() {
        return m_data;
    }
}
