/*
 * play() must follow setMedia, because it reads the media's address at once. Each call starts its
 * own probe thread. The listener, the stop flag and LibVLC's released flag are read only when the
 * single result event runs on the main looper.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the libVLC media player. play() does what a player does first: on a background
 * thread it asks the media's host and port for the stream (RTSP OPTIONS for rtsp, HTTP GET for
 * http), with the URL's user and password as Basic authorization when it has them, and then
 * delivers Playing for a 200 answer, EncounteredError for any other answer or none, on the main
 * thread, unless the player has been stopped or released by then. Nothing is decoded or drawn.
 */
public class MediaPlayer {
    private static final int TIMEOUT_MS = 5000;

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float m_buffering;

        Event(int type, float buffering) {
            this.type = type;
            m_buffering = buffering;
        }

        public float getBuffering() {
            return m_buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final LibVLC m_libVLC;
    private final Vout m_vout = new Vout();
    private EventListener m_listener;
    private Media m_media;
    private volatile boolean m_stopped = false;

    public MediaPlayer(LibVLC libVLC) {
        m_libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        m_listener = listener;
    }

    public IVLCVout getVLCVout() {
        return m_vout;
    }

    public void setMedia(Media media) {
        m_media = media;
    }

    public void play() {
        m_stopped = false;
        final Uri uri = m_media.m_uri;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int eventType = (askForStream(uri) == 200) ? Event.Playing : Event.EncounteredError;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventListener listener = m_listener;
                        if (listener != null && !m_stopped && !m_libVLC.m_released)
                            listener.onEvent(new Event(eventType, 0f));
                    }
                });
            }
        }, "libvlc-stand-in").start();
    }

    /**
     * This only sets the flag that suppresses a pending result, whereas libVLC also halts playback
     * and sends a Stopped event, which this stub never sends.
     */
    public void stop() {
        m_stopped = true;
    }

    public void release() {
        stop();
        m_listener = null;
    }

    /** The status code of the stream's first answer, or -1 when none came. */
    static int askForStream(Uri uri) {
        String auth = null;
        if (uri.getUserInfo() != null)
            auth = "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            if ("rtsp".equals(uri.getScheme())) {
                int port = uri.getPort() < 0 ? 554 : uri.getPort();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
                    socket.setSoTimeout(TIMEOUT_MS);
                    String request = "OPTIONS rtsp://" + uri.getHost() + ":" + port + uri.getEncodedPath() + " RTSP/1.0\r\n"
                            + "CSeq: 1\r\n"
                            + (auth == null ? "" : "Authorization: " + auth + "\r\n")
                            + "\r\n";
                    OutputStream out = socket.getOutputStream();
                    out.write(request.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    String[] parts = (statusLine == null) ? new String[0] : statusLine.split(" ");
                    return (parts.length > 1 && parts[0].startsWith("RTSP/")) ? Integer.parseInt(parts[1]) : -1;
                }
            }
            String withoutUser = uri.buildUpon().encodedAuthority(uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort())).build().toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(withoutUser).openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (auth != null)
                connection.setRequestProperty("Authorization", auth);
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** Nothing is drawn: the output only keeps its callbacks. */
    private static class Vout implements IVLCVout {
        private final List<Callback> m_callbacks = new ArrayList<>();

        /**
         * The view is ignored here, unlike libVLC, which renders onto it. attachViews and
         * detachViews do nothing, and the kept callbacks are never called.
         */
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void addCallback(Callback callback) {
            m_callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            m_callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    }
}
