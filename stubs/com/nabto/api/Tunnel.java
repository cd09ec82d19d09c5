/*
 * Forwards TCP connections in-process. The constructor opens a loopback listener only when it is
 * given OK status, and a bind failure turns that status into FAILED. A daemon thread then accepts
 * clients, dials the device's host and port for each one, and starts two daemon copy threads, one
 * for each direction. close() sets the shared flag and closes the listener and every socket ever
 * accepted or dialed, which ends all these threads.
 */
package com.nabto.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Nabto TCP tunnel: it listens on a loopback port and forwards every connection
 * to the device's host and port (the device is this machine).
 */
public class Tunnel {
    private final NabtoStatus m_status;
    private final ServerSocket m_listener;
    final String m_remoteHost;
    final int m_remotePort;
    private final List<Socket> m_sockets = new CopyOnWriteArrayList<>();
    volatile boolean m_closed = false;

    Tunnel(NabtoStatus status, int localPort, String remoteHost, int remotePort) {
        m_remoteHost = remoteHost;
        m_remotePort = remotePort;
        ServerSocket listener = null;
        if (status == NabtoStatus.OK) {
            try {
                listener = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                status = NabtoStatus.FAILED;
            }
        }
        m_status = status;
        m_listener = listener;
        if (listener != null)
            startThread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            });
    }

    public NabtoStatus getStatus() {
        return m_status;
    }

    int getLocalPort() {
        return m_listener == null ? 0 : m_listener.getLocalPort();
    }

    /** Whether the device's port takes a connection now. */
    boolean deviceAnswers() {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(m_remoteHost, m_remotePort), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void close() {
        m_closed = true;
        closeQuietly(m_listener);
        for (Socket socket : m_sockets)
            closeQuietly(socket);
    }

    private void acceptLoop() {
        while (!m_closed) {
            try {
                final Socket client = m_listener.accept();
                m_sockets.add(client);
                final Socket device = new Socket();
                m_sockets.add(device);
                try {
                    device.connect(new InetSocketAddress(m_remoteHost, m_remotePort), 5000);
                } catch (IOException e) {
                    closeQuietly(client);
                    closeQuietly(device);
                    continue;
                }
                pumpInBackground(client, device);
                pumpInBackground(device, client);
            } catch (IOException e) {
                // the listener was closed
            }
        }
    }

    private void pumpInBackground(final Socket from, final Socket to) {
        startThread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    closeQuietly(from);
                    closeQuietly(to);
                }
            }
        });
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "nabto-tunnel-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
