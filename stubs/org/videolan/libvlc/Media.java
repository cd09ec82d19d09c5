package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for a libVLC media: the stream's address.
 */
public class Media {
    final Uri m_uri;

    public Media(LibVLC libVLC, Uri uri) {
        m_uri = uri;
    }

    /** Nothing native to free here. */
    public void release() {
    }
}
