package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Stand-in for libVLC's video output: the view it would draw on and its callbacks.
 */
public interface IVLCVout {
    interface Callback {
        void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);

        void onHardwareAccelerationError(IVLCVout vout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews();

    void detachViews();
}
