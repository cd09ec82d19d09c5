package com.torlevio.u.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Works out where a LAN discovery query goes: the broadcast address of the Wi-Fi subnet.
 */
public class NetworkDiagnostics {

    /**
     * The Wi-Fi address with every host bit of the netmask set, from the Wi-Fi manager's DHCP
     * information; null when Wi-Fi has no address. DhcpInfo keeps its addresses with the first
     * octet in the lowest byte.
     */
    public InetAddress getWifiBroadcastIP(Context context) throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = (wifi == null) ? null : wifi.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0)
            return null;
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) (broadcast >> (k * 8));
        return InetAddress.getByAddress(quads);
    }
}
