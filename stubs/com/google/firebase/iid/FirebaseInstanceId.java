package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase instance id (the served one needs androidx and Google Play services):
 * the push token of this install, made once (random) and then kept, as the push service issues
 * one.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();
    private String m_token;

    public static FirebaseInstanceId getInstance() {
        return s_instance;
    }

    public synchronized String getToken() {
        if (m_token == null)
            m_token = UUID.randomUUID().toString().replace("-", "");
        return m_token;
    }
}
