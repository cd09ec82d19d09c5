/*
 * Drives the JavaScript bridge of a running alarm activity directly, against a local hub, a local
 * UDP responder, a line-echo device and a small HTTP device server. Each test starts a fresh hub,
 * points the app at it, builds the activity with setup(), waits out the login that the resume
 * starts, and then takes the object the WebView registered as "nativeInterface". The tests cover
 * hub and camera credential storage, LAN discovery, toasts and browser intents, tunnels to device
 * ports, and page loads through those tunnels. Tunnel and page results are polled as JSON objects
 * with a numeric "resval" state and a "msg" text.
 */
package com.torlevio.gadget.alarm;

import static com.torlevio.gadget.alarm.AppTestSupport.context;
import static com.torlevio.gadget.alarm.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nabto.api.TorlevioNabtoApi;
import com.sun.net.httpserver.HttpServer;
import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.hub.HubServer;
import com.torlevio.u.discovery.DiscoverGateways;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A new local hub per test; its base URL is what useHub stores in AppSettings.
     */
    private HubServer hub;
    private TorlevioAlarmActivity activity;
    private TorlevioJavascriptInterface bridge;

    @Before
    public void startApp() throws Exception {
        hub = new HubServer();
        AppTestSupport.useHub(hub.getBaseUrl());
        // setup() runs create, start and resume, and the resume begins a login against the hub.
        // awaitLogin waits until the wait cursor is gone, so the bridge calls below don't overlap
        // that login.
        activity = Robolectric.buildActivity(TorlevioAlarmActivity.class).setup().get();
        AppTestSupport.awaitLogin(activity);
        // The bridge is taken from the WebView's registration, so these tests call the same object
        // a page would call.
        bridge = (TorlevioJavascriptInterface) shadowOf(activity.m_myWebView).getJavascriptInterface("nativeInterface");
    }

    @After
    public void stopHub() {
        activity.getNabtoHelper().stop(true);
        hub.stop();
    }

    /**
     * Parses a bridge reply that must be a JSON object; an array or a non-JSON reply makes Gson
     * throw and the test fail.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void hubCredentialsAreStoredListedGivenAndDeleted() {
        // With nothing stored, the default reply is still an object; it just lacks hubinfo and
        // hubpwd.
        JsonObject empty = json(bridge.getHubCredentialsDefault());
        assertTrue(empty.get("hubinfo") == null && empty.get("hubpwd") == null);

        // The stored JSON nests the hub id and name under hubinfo, next to the hub password, the
        // user secret and the phone name.
        bridge.updateHubCredentials("{\"hubinfo\":{\"hubid\":\"TLV-1001\",\"hubname\":\"Home\"},"
                + "\"hubpwd\":\"open-sesame\",\"usersecret\":\"s3cret\",\"phonename\":\"Kitchen phone\"}");
        // Storing hub credentials also saves the phone name as the device name.
        assertEquals("Kitchen phone", AppSettings.GetDeviceName(context()));

        JsonArray hubs = JsonParser.parseString(bridge.getHubInfos()).getAsJsonArray();
        assertEquals(1, hubs.size());
        assertEquals("TLV-1001", hubs.get(0).getAsJsonObject().get("hubid").getAsString());
        assertEquals("Home", hubs.get(0).getAsJsonObject().get("hubname").getAsString());

        // The lookup uses lower case although "TLV-1001" was stored, so hub id lookup is expected
        // to ignore case.
        JsonObject creds = json(bridge.getHubCredentials("tlv-1001"));
        assertEquals("open-sesame", creds.get("hubpwd").getAsString());
        assertEquals("s3cret", creds.get("usersecret").getAsString());
        // Besides the stored fields, the reply carries the app name and revision, the install id,
        // the push registration id and pushadd. The fixed name and revision tie this test to the
        // build's values.
        assertEquals("snoosalarm", creds.get("appname").getAsString());
        assertEquals(8527, creds.get("apprev").getAsInt());
        assertEquals("Kitchen phone", creds.get("phonename").getAsString());
        assertEquals(AppSettings.getInstallId(context()), creds.get("phoneid").getAsString());
        assertEquals(AppSettings.getPushRegistrationId(context()).first, creds.get("pushid").getAsString());
        assertTrue(creds.get("pushadd").getAsBoolean());
        // The hub stored last is what the default call returns, so both replies are equal.
        assertEquals(creds, json(bridge.getHubCredentialsDefault()));

        // The hub is deleted by its upper-case id, after which the hub list is an empty JSON
        // array.
        bridge.deleteHubCredentials("TLV-1001");
        assertEquals("[]", bridge.getHubInfos());
    }

    @Test
    public void legacyUserAndPasswordBecomeOneHubOnce() {
        // Writes User and Pwd straight into the preferences file, bypassing the credential store.
        context().getSharedPreferences("TorlevioAlarm_PrefsFile", 0).edit()
                .putString("User", "TLV-0999").putString("Pwd", "legacy").commit();

        // The list is read twice. The first read turns User and Pwd into one hub; the second must
        // still find one hub, not a duplicate.
        assertEquals(1, JsonParser.parseString(bridge.getHubInfos()).getAsJsonArray().size());
        JsonArray hubs = JsonParser.parseString(bridge.getHubInfos()).getAsJsonArray();
        assertEquals(1, hubs.size());
        assertEquals("TLV-0999", hubs.get(0).getAsJsonObject().get("hubid").getAsString());
        JsonObject creds = json(bridge.getHubCredentials("TLV-0999"));
        assertEquals("legacy", creds.get("hubpwd").getAsString());
        // The single stored password serves as both hub password and user secret.
        assertEquals("legacy", creds.get("usersecret").getAsString());
    }

    @Test
    public void cameraCredentialsAreStoredAndDeleted() {
        // Camera passwords are kept per device id and user name, so another user of the same
        // device gets null.
        bridge.setStoredAccess("cam-1", "admin", "pw1");
        assertEquals("pw1", bridge.getStoredAccess("cam-1", "admin"));
        assertNull(bridge.getStoredAccess("cam-1", "guest"));

        // Passing null user and password leaves nothing stored for admin on that device.
        bridge.setStoredAccess("cam-1", null, null);
        assertNull(bridge.getStoredAccess("cam-1", "admin"));
    }

    /**
     * The shadow WifiManager returns this DhcpInfo in place of a real network's.
     */
    private static void setWifi(int ipAddress, int netmask) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.netmask = netmask;
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @Test
    public void lanDiscoveryFindsHubsThatAnswerTheBroadcastQuery() throws Exception {
        // Wi-Fi address 127.0.0.1/32 (first octet in the lowest byte): its broadcast address is this machine
        setWifi(0x0100007F, 0xFFFFFFFF);
        // An array so that the responder thread can hand back the source port of the query it
        // received.
        int[] searchPort = new int[1];
        // The responder binds the fixed loopback port 5570, so the search must send its query
        // there. It is closed by try-with-resources once a discovery result is seen.
        try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5570))) {
            Thread hubAnswers = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[64], 64);
                    responder.receive(query);
                    searchPort[0] = query.getPort();
                    // Only a 14-byte query with '*' at byte 12 gets a reply. For any other query
                    // nothing is sent back, and the waitUntil below fails.
                    if (query.getLength() == 14 && query.getData()[12] == '*') {
                        // The reply is all zero bytes except the ASCII id written from byte 19;
                        // the app is expected to read the hub id from that place.
                        byte[] reply = new byte[19 + 10];
                        System.arraycopy("TLV-1001".getBytes(StandardCharsets.US_ASCII), 0, reply, 19, 8);
                        // The reply goes to the query's source address, so it reaches the
                        // searching socket whose port was recorded.
                        responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // the test fails on the missing hub
                }
            });
            hubAnswers.start();

            bridge.startuSearchAsync();
            // The search runs in the background. join waits at most five seconds for the one
            // query, then waitUntil pumps the main looper until a result is published.
            hubAnswers.join(5000);
            waitUntil(() -> !DiscoverGateways.getLatestDiscoveredNabtosClone().isEmpty());
        }
        // the search has closed its socket
        new DatagramSocket(searchPort[0]).close();
        // Wi-Fi goes: the searches that the next calls start find nothing new
        setWifi(0, 0);
        // Each found hub has an id, an address and a protocol. The address is the reply's source,
        // 127.0.0.1.
        JsonObject found = JsonParser.parseString(bridge.getuFound()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("TLV-1001", found.get("uid").getAsString());
        assertEquals("127.0.0.1", found.get("uip").getAsString());
        assertEquals("NABTO", found.get("uprotocol").getAsString());
        // testNabto returns text naming the found hub and also shows that text as a toast. The
        // toast is only seen after the main looper is idled.
        String raw = bridge.testNabto();
        assertTrue(raw.contains("TLV-1001") && raw.contains("127.0.0.1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(raw, ShadowToast.getTextOfLatestToast());

        // no Wi-Fi address: a new search finds nothing
        bridge.startuSearchAsync();
        // With Wi-Fi address 0 the new search finds nothing and the published results become
        // empty, so getuFound gives "[]".
        waitUntil(() -> DiscoverGateways.getLatestDiscoveredNabtosClone().isEmpty());
        assertEquals("[]", bridge.getuFound());
    }

    @Test
    public void smallCallsShowToastAndOpenBrowser() {
        // Called only to show that it does not throw; its value is not checked.
        bridge.hasNativeAccess();
        bridge.showToast("Zone 3 armed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zone 3 armed", ShadowToast.getTextOfLatestToast());

        // Nothing is loaded; only the VIEW intent the activity starts is checked.
        bridge.openWebBrowser("https://hub.torlevio.invalid/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://hub.torlevio.invalid/help", started.getDataString());
    }

    /** A device port on this machine that answers each line with "device got: line". */
    private static ServerSocket startLineDevice() throws Exception {
        // Ephemeral loopback port with a backlog of 50.
        ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Closing the server socket makes accept throw; the exception is caught and the loop
            // ends on the isClosed check.
            while (!device.isClosed()) {
                try (Socket client = device.accept()) {
                    // One line is read per connection. A connection closed with no data yields
                    // null and gets no reply.
                    String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    if (line != null)
                        new PrintWriter(client.getOutputStream(), true).println("device got: " + line);
                } catch (Exception e) {
                    // probe connections close at once
                }
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return device;
    }

    @Test
    public void tunnelOpensForwardsAndCloses() throws Exception {
        try (ServerSocket device = startLineDevice()) {
            String port = String.valueOf(device.getLocalPort());
            // Opens a tunnel from a local port to the device port for dev-1. The result is read
            // back with the same device, port and token.
            bridge.startOpenConnection("dev-1", port, "token");
            JsonObject result = json(bridge.getuOpenConnectionResult("dev-1", port, "token"));
            assertEquals(1, result.get("resval").getAsInt());
            String hostAndPort = result.get("msg").getAsString();
            assertTrue(hostAndPort.startsWith("127.0.0.1:"));

            try (Socket app = new Socket("127.0.0.1", Integer.parseInt(hostAndPort.substring(10)))) {
                new PrintWriter(app.getOutputStream(), true).println("hello");
                // The echoed line shows that bytes flow both ways through the tunnel to the
                // device.
                assertEquals("device got: hello", new BufferedReader(new InputStreamReader(app.getInputStream())).readLine());
            }

            bridge.closeConnection("dev-1", port, "token");
            // After closeConnection the same device, port and token report resval 0.
            assertEquals(0, json(bridge.getuOpenConnectionResult("dev-1", port, "token")).get("resval").getAsInt());
        }
        // A port that is not a number gives resval 0 with msg "error" rather than an exception.
        JsonObject notANumber = json(bridge.getuOpenConnectionResult("dev-1", "http", "token"));
        assertEquals(0, notANumber.get("resval").getAsInt());
        assertEquals("error", notANumber.get("msg").getAsString());
    }

    /** A device web server on this machine: /status is the page, /slow takes half a second, /login asks to log in, /secret needs a login. */
    private static HttpServer startDeviceWeb() throws Exception {
        // A backlog of 0 lets HttpServer choose its default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // /slow stalls half a second before answering, so a request made after it can finish
            // first.
            if (path.equals("/slow"))
                LockSupport.parkNanos(500_000_000L);
            String body = path.equals("/status") ? "<p>camera online</p>" : path.equals("/slow") ? "<p>old page</p>"
                    : path.equals("/login") ? "<a href=\"/Account/LogOn\">log on</a>"
                    : path.startsWith("/radio_send.json") ? "{\"sent\":\"" + exchange.getRequestURI().getQuery() + "\"}" : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // /secret answers 401, and any other path answers 200. A body length of -1 tells
            // HttpServer that no body follows, which is used for the empty replies.
            exchange.sendResponseHeaders(path.equals("/secret") ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        web.start();
        return web;
    }

    private JsonObject loadThroughTunnel(String path, String port) {
        // While a load is under way the result is resval 2 with msg "requesting"; polling
        // continues until another state appears.
        bridge.startuLocalhostUrlLoad("dev-1", path, port, "token");
        JsonObject first = json(bridge.getuLocalhostUrlLoadResult("dev-1", "token"));
        assertEquals(2, first.get("resval").getAsInt());
        assertEquals("requesting", first.get("msg").getAsString());
        JsonObject[] result = new JsonObject[1];
        // The lambda keeps each reply in result[0], so the reply that ended the wait is the one
        // returned.
        waitUntil(() -> (result[0] = json(bridge.getuLocalhostUrlLoadResult("dev-1", "token"))).get("resval").getAsInt() != 2);
        return result[0];
    }

    @Test
    public void devicePagesLoadThroughTheTunnel() throws Exception {
        // Before any load, the result for dev-1 is resval 0.
        assertEquals(0, json(bridge.getuLocalhostUrlLoadResult("dev-1", "token")).get("resval").getAsInt());
        HttpServer web = startDeviceWeb();
        try {
            String port = String.valueOf(web.getAddress().getPort());
            JsonObject page = loadThroughTunnel("/status", port);
            assertEquals(1, page.get("resval").getAsInt());
            assertEquals("<p>camera online</p>", page.get("msg").getAsString());

            // a page still loading when the next is asked for gives its content to none
            bridge.startuLocalhostUrlLoad("dev-1", "/slow", port, "token");
            // Still 2, because /slow takes half a second to answer.
            assertEquals(2, json(bridge.getuLocalhostUrlLoadResult("dev-1", "token")).get("resval").getAsInt());
            // The /status load started next must return its own page, not /slow's "old page".
            assertEquals("<p>camera online</p>", loadThroughTunnel("/status", port).get("msg").getAsString());

            // Both a 401 answer and a page linking to /Account/LogOn give resval 3.
            assertEquals(3, loadThroughTunnel("/secret", port).get("resval").getAsInt());
            assertEquals(3, loadThroughTunnel("/login", port).get("resval").getAsInt());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void testNabtoFetchGivesTheDeviceReplyOrTheErrorText() throws Exception {
        // With no device web port set, testNabtoFetch returns this error text.
        assertEquals("Internal Error: P2P communication", bridge.testNabtoFetch());
        HttpServer web = startDeviceWeb();
        // The property named by TorlevioNabtoApi points the fetch at the local server. It is
        // cleared in finally, so later tests see the error case again.
        System.setProperty(TorlevioNabtoApi.DEVICE_WEB_PORT_PROPERTY, String.valueOf(web.getAddress().getPort()));
        try {
            // The expected body is the server's echo of the query string that testNabtoFetch sends
            // to /radio_send.json.
            assertEquals("{\"sent\":\"transmissions=1&interTransmissionDelay=40&dataElements=1&data=11\"}",
                    bridge.testNabtoFetch());
        } finally {
            System.clearProperty(TorlevioNabtoApi.DEVICE_WEB_PORT_PROPERTY);
            web.stop(0);
        }
    }
}
