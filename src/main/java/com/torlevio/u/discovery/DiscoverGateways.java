/*
 * Broadcasts a UDP discovery request on the Wi-Fi broadcast address and collects the replies into
 * NabtoInfo entries, each pairing the sender's IP with a name read from the reply. Every public
 * entry point funnels into find, which throttles broadcasts and stores each completed result in a
 * static cache guarded by its own lock. A second lock makes discoveries run one at a time.
 */
package com.torlevio.u.discovery;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.EncodingUtils;

public class DiscoverGateways {
    private static final String DISCOVER_ONE_OF_ANY = "*";
    private final static int NABTO_PORT_SIZE = 2;
    private final static int NABTO_IP_SIZE = 4;
    private final static int NABTO_SP_SIZE = 1;
    private final static int NABTO_DISCOVERY_SIZE = 12;
    /**
     * Replies are read as a 19-byte header followed by the name text, so packets of 19 bytes or
     * fewer are skipped.
     */
    private final static int NABTO_DATA_HEADER_SIZE = 19;
    /**
     * Minimum gap, in System.nanoTime units, after the last completed discovery before find
     * broadcasts again; calls inside the gap get the cached list instead.
     */
    private static final long INTERVAL_DISCOVERY_MINIMUM_NS = 705032704L;
    private final static ReentrantLock m_discoverLock = new ReentrantLock();
    /**
     * Replaced as a whole and never changed in place, and handed out only as copies.
     */
    private static ArrayList<NabtoInfo> latestDiscoveredNabtos = new ArrayList<>();
    private static final ReentrantLock m_accessLatestDiscoveredNabtos = new ReentrantLock();
    /**
     * Stays zero until the first discovery completes, and serves both as the first-discovery flag
     * and as the base of the throttle check.
     */
    private static long latestDiscoveredNabtosNanoTime = 0;


    /**
     * Waits for any running discovery to finish and then calls find, which may just return the
     * cache if the throttle interval has not passed.
     */
    public static ArrayList<NabtoInfo> findAllBlockIfOccupied(Context context, NetworkDiagnostics nd) throws IOException {
        ArrayList<NabtoInfo> retVal;
        m_discoverLock.lock();
        try {
            retVal = find(5570, DISCOVER_ONE_OF_ANY, context, nd);
        } finally {
            m_discoverLock.unlock();
        }

        return retVal;
    }

    public static ArrayList<NabtoInfo> findAllReturnLatestIfOccupied(
            Context context,
            NetworkDiagnostics nd,
            boolean resetLatestListIfNotOccupied) throws IOException {
        ArrayList<NabtoInfo> retVal;
        // If another thread is discovering, the cached copy comes back at once; the optional reset
        // happens only when this call runs the discovery itself.
        if (m_discoverLock.isLocked()) {
            retVal = getLatestDiscoveredNabtosClone();
        } else {
            m_discoverLock.lock();
            try {
                if (resetLatestListIfNotOccupied)
                    resetLatestDiscoveredNabtos();
                retVal = find(5570, DISCOVER_ONE_OF_ANY, context, nd);
            } finally {
                m_discoverLock.unlock();
            }
        }
        return retVal;
    }

    /**
     * Clears the list but not the timestamp, so a find inside the throttle interval after a reset
     * returns an empty list.
     */
    protected static void resetLatestDiscoveredNabtos() {
        m_accessLatestDiscoveredNabtos.lock();
        try {
            latestDiscoveredNabtos = new ArrayList<NabtoInfo>();
        } finally {
            m_accessLatestDiscoveredNabtos.unlock();
        }
    }

    /**
     * If there is no broadcast address, the timestamp stays zero, so the next call tries again.
     */
    public static ArrayList<NabtoInfo> getLatestDiscoveredNabtosOrDoFirstDiscoverClone(Context context) {
        ArrayList<NabtoInfo> retval;
        if (hasPerformedFirstDiscovery())
            retval = getLatestDiscoveredNabtosClone();
        else {
            try {
                retval = findAllBlockIfOccupied(context, new NetworkDiagnostics());
            } catch (IOException e) {
                retval = getLatestDiscoveredNabtosClone();
            }
        }
        return retval;

    }

    /**
     * ArrayList.clone is shallow, so callers get their own list but share the NabtoInfo objects.
     */
    public static ArrayList<NabtoInfo> getLatestDiscoveredNabtosClone() {
        ArrayList<NabtoInfo> retVal;
        m_accessLatestDiscoveredNabtos.lock();
        try {
            retVal = (ArrayList<NabtoInfo>) latestDiscoveredNabtos.clone();
        } finally {
            m_accessLatestDiscoveredNabtos.unlock();
        }
        return retVal;
    }

    public static boolean hasPerformedFirstDiscovery() {
        return latestDiscoveredNabtosNanoTime != 0;
    }

    /**
     * The cache is left untouched when throttled or when there is no broadcast address, in which
     * case the existing cache is returned. An IOException other than a timeout propagates after
     * the socket is closed.
     */
    protected static ArrayList<NabtoInfo> find(
            int nabtoDiscoveryPort, String pattern, Context context, NetworkDiagnostics nd) throws IOException {
        ArrayList<NabtoInfo> foundList = null;
        DatagramSocket ds = null;
        try {
            long curTimeNano = System.nanoTime();
            if (curTimeNano > latestDiscoveredNabtosNanoTime + INTERVAL_DISCOVERY_MINIMUM_NS) {
                InetAddress broadcastAddress = nd.getWifiBroadcastIP(context);
                if (broadcastAddress != null) {
                    foundList = new ArrayList<NabtoInfo>();
                    ds = new DatagramSocket();
                    int portnb = ds.getLocalPort();
                    if (portnb >= 0) {
                        Pair<Integer, byte[]> requestDataPair = getNabtoFindBroadcastRequestData(pattern);
                        if (requestDataPair != null && requestDataPair.first > 0 && requestDataPair.second != null) {

                            ds.setBroadcast(true);
                            DatagramPacket pack = new DatagramPacket(
                                    requestDataPair.second, requestDataPair.first, broadcastAddress, nabtoDiscoveryPort);
                            ds.send(pack);
                            // A receive that waits 3000 ms throws SocketTimeoutException, an
                            // InterruptedIOException, which ends the loop but keeps the replies
                            // gathered so far.
                            ds.setSoTimeout(3000);
                            Date startTime = new Date();
                            // The 1500 ms limit is checked only after a reply arrives, so a quiet
                            // network instead ends at the receive timeout.
                            do {
                                byte[] buf = new byte[1024];
                                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                                ds.receive(packet);
                                int packetLength = packet.getLength();

                                if (packetLength > NABTO_DATA_HEADER_SIZE) {
                                    try {
                                        String addrStr = packet.getAddress().getHostAddress();
                                        byte[] packetData = packet.getData();
                                        // The header and the final byte are left out; for example,
                                        // a 30-byte reply gives 30 - 1 - 19 = 10 bytes at offsets
                                        // 19..28, cut short at the first zero byte.
                                        int infoLength = packetLength - 1 - NABTO_DATA_HEADER_SIZE;
                                        for (int i = 0; i < infoLength; ++i) {
                                            if (packetData[i + NABTO_DATA_HEADER_SIZE] == 0) {
                                                infoLength = i;
                                                break;
                                            }
                                        }
                                        String nabtoInfo =
                                                EncodingUtils.getAsciiString(packetData, NABTO_DATA_HEADER_SIZE, infoLength);
                                        foundList.add(new NabtoInfo(addrStr, nabtoInfo));
                                    } catch (Exception e) {
                                    }
                                }
                            } while ((new Date()).getTime() - startTime.getTime() < 1500);
                        }
                    }
                }
            }
        } catch (InterruptedIOException e) {
        } finally {
            if (ds != null)
                ds.close();
        }

        // A run that reached the broadcast step stores its list even when it is empty.
        if (foundList != null) {
            latestDiscoveredNabtosNanoTime = System.nanoTime();

            m_accessLatestDiscoveredNabtos.lock();
            try {
                latestDiscoveredNabtos = foundList;
            } finally {
                m_accessLatestDiscoveredNabtos.unlock();
            }
        }

        return getLatestDiscoveredNabtosClone();


    }

    /**
     * Six big-endian 16-bit header fields, the pattern in the default charset, then a zero byte.
     * For "*" the length is 12 + 1 + 1 = 14, and only those bytes of the 4096-byte array get sent.
     */
    private static Pair<Integer, byte[]> getNabtoFindBroadcastRequestData(String pattern) {
        ByteBuffer bb = ByteBuffer.allocate(4096);
        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putShort((short) 0);
        bb.putShort((short) 1);//1 question
        bb.putShort((short) 0);
        bb.putShort((short) 0);
        bb.putShort((short) 0);
        bb.putShort((short) 0);

        String[] nabtoQuestions = new String[]{pattern};
        for (String curQuestion : nabtoQuestions) {
            byte[] curQuestionBytes = curQuestion.getBytes();
            for (int i = 0; i < curQuestionBytes.length; ++i) {
                bb.put(curQuestionBytes[i]);
            }
        }
        bb.put((byte) 0);
        return new Pair<Integer, byte[]>(bb.position(), bb.array());
    }
}
