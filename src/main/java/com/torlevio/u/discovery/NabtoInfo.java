/*
 * Pairs a responder's IP address with the name text taken from its discovery reply; both values
 * are set only in the constructor.
 */
package com.torlevio.u.discovery;

public class NabtoInfo{

    private String m_hostName;
    private String m_ip;

    public NabtoInfo(String ip, String hostName) {
        setIp(ip);
        setHostName(hostName);
    }

    private void setHostName(String hostname) {
        m_hostName =hostname;
    }

    public String getHostName() {
        return m_hostName;
    }

    private void setIp(String ip) {
        m_ip=ip;
    }

    public String getIp() {
        return m_ip;
    }

}
