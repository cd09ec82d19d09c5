package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for libVLC, a native video renderer that can't run here. It keeps its options and
 * whether it was released; its players deliver no events once it is.
 */
public class LibVLC {
    final List<String> m_options;
    volatile boolean m_released = false;

    public LibVLC(Context context, List<String> options) {
        m_options = options;
    }

    public void release() {
        m_released = true;
    }
}
