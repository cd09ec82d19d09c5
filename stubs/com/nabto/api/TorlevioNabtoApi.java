package com.nabto.api;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Nabto P2P client, which is native and talks to a device network. The device
 * is this machine: tunnels forward a loopback port to the device's port here, and fetchUrl asks
 * the device's web server on the port that the system property {@value #DEVICE_WEB_PORT_PROPERTY}
 * names. Sessions follow the client's rules: none before startup(), none for a user without a
 * profile.
 */
public class TorlevioNabtoApi {
    public static final String DEVICE_WEB_PORT_PROPERTY = "nabto.device.webport";
    /** Users with a profile on this install. */
    private static final Set<String> s_profiles = ConcurrentHashMap.newKeySet();
    private volatile boolean m_started = false;

    public TorlevioNabtoApi(Context context) {
    }

    public NabtoStatus init(String email, String password) {
        return NabtoStatus.OK;
    }

    public void setStaticResourceDir() {
    }

    public void startup() {
        m_started = true;
    }

    public void shutdown() {
        m_started = false;
    }

    public Session openSession(String email, String password) {
        if (!m_started)
            return new Session(NabtoStatus.API_NOT_INITIALIZED, email);
        return new Session(s_profiles.contains(email) ? NabtoStatus.OK : NabtoStatus.NO_PROFILE, email);
    }

    public NabtoStatus createProfile(String email, String password) {
        if (!m_started)
            return NabtoStatus.API_NOT_INITIALIZED;
        s_profiles.add(email);
        return NabtoStatus.OK;
    }

    public NabtoStatus nabtoProbeNetwork(int timeoutMs, String host) {
        return NabtoStatus.OK;
    }

    public void pause(Session session) {
    }

    /** Listens on localPort, or a free port for 0, and forwards to remoteHost:remotePort. */
    public Tunnel nabtoTunnelOpenTcp(int localPort, String device, String remoteHost, int remotePort, Session session) {
        NabtoStatus status = !m_started ? NabtoStatus.API_NOT_INITIALIZED
                : (session == null || session.getStatus() != NabtoStatus.OK) ? NabtoStatus.FAILED : NabtoStatus.OK;
        return new Tunnel(status, localPort, remoteHost, remotePort);
    }

    public TunnelInfo nabtoTunnelInfo(Tunnel tunnel) {
        if (!m_started)
            return new TunnelInfo(NabtoStatus.API_NOT_INITIALIZED, NabtoState.UNKNOWN, 0);
        if (tunnel.m_closed)
            return new TunnelInfo(NabtoStatus.OK, NabtoState.CLOSED, 0);
        NabtoState state = tunnel.deviceAnswers() ? NabtoState.LOCAL : NabtoState.FAILED;
        return new TunnelInfo(NabtoStatus.OK, state, tunnel.getLocalPort());
    }

    public NabtoStatus nabtoTunnelCloseTcp(Tunnel tunnel) {
        tunnel.close();
        return NabtoStatus.OK;
    }

    /** Sends the nabto URL's path and query as an HTTP GET to the device's web port. */
    public UrlFetchResult fetchUrl(String nabtoUrl, Session session) {
        Integer webPort = Integer.getInteger(DEVICE_WEB_PORT_PROPERTY);
        if (!m_started || webPort == null)
            return new UrlFetchResult(m_started ? NabtoStatus.FAILED : NabtoStatus.API_NOT_INITIALIZED, null);
        try {
            URI uri = new URI(nabtoUrl);
            String pathAndQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), webPort, pathAndQuery);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return new UrlFetchResult(NabtoStatus.FAILED, null);
                byte[] reply;
                try (InputStream in = connection.getInputStream()) {
                    reply = in.readAllBytes();
                }
                return new UrlFetchResult(NabtoStatus.OK, reply);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return new UrlFetchResult(NabtoStatus.FAILED, null);
        }
    }
}
