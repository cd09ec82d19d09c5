/*
 * Every path goes through one handler, which closes each exchange after serve. A POST to the login
 * path whose UserName and Password match hubs.properties stores the whole submitted form under a
 * random session id, which is sent back as a cookie. Later requests for the base or login path
 * look that cookie up to choose between the start page and the login page. The other two account
 * paths always get fixed pages, and unknown paths get a 404.
 */
package com.torlevio.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the alarm hub's web server, which can't be had here. It runs on a free loopback
 * port and serves the parts that the app talks to: the login POST (the start page and a session
 * cookie for a hub id and password listed in hubs.properties beside it, else the login page), the
 * base URL (the start page with a session cookie, else the login page), the reset-password page
 * and the account-data page.
 */
public class HubServer {
    public static final String LOGIN_PATH = "/Account/LogOn";
    public static final String RESET_PASSWORD_PATH = "/Account/ResetPassword";
    public static final String ACCOUNT_DATA_PATH = "/Account/ChangeAccountData";
    private static final String COOKIE_NAME = "HubSession";

    private final Properties m_hubs = new Properties();
    /** What each session's login sent, by session cookie value. */
    private final Map<String, Map<String, String>> m_sessions = new ConcurrentHashMap<>();
    private final HttpServer m_server;

    public HubServer() throws IOException {
        try (InputStream in = HubServer.class.getResourceAsStream("hubs.properties")) {
            m_hubs.load(in);
        }
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        m_server.start();
    }

    /** The hub's base URL, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://" + m_server.getAddress().getAddress().getHostAddress() + ":" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (LOGIN_PATH.equals(path) && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String hubId = form.get("UserName");
            String expectedPwd = (hubId == null) ? null : m_hubs.getProperty(hubId);
            if (expectedPwd == null || !expectedPwd.equals(form.get("Password"))) {
                send(exchange, 200, loginPage());
                return;
            }
            String session = UUID.randomUUID().toString();
            m_sessions.put(session, form);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/");
            send(exchange, 200, startPage(form));
        } else if ("/".equals(path) || path.isEmpty() || LOGIN_PATH.equals(path)) {
            Map<String, String> login = m_sessions.get(sessionCookie(exchange));
            send(exchange, 200, login == null ? loginPage() : startPage(login));
        } else if (RESET_PASSWORD_PATH.equals(path)) {
            send(exchange, 200, page("Reset password", "<p>A link to reset your hub password has been sent to the hub owner.</p>"));
        } else if (ACCOUNT_DATA_PATH.equals(path)) {
            send(exchange, 200, page("Account data", "<p>Change the hub id, password and device name in the app's settings.</p>"));
        } else {
            send(exchange, 404, page("Not found", "<p>" + escape(path) + "</p>"));
        }
    }

    private String sessionCookie(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && COOKIE_NAME.equals(nameValue[0]))
                    return nameValue[1];
            }
        }
        return "";
    }

    private static String loginPage() {
        return page("Log on", "<form action=\"" + LOGIN_PATH + "\" method=\"post\">"
                + "<input name=\"UserName\"/><input name=\"Password\" type=\"password\"/><input type=\"submit\" value=\"Log on\"/></form>");
    }

    private static String startPage(Map<String, String> login) {
        return page("Hub " + escape(login.get("UserName")),
                "<p>Hub id: " + escape(login.get("UserName")) + "</p>"
                + "<p>Device name: " + escape(login.get("DeviceName")) + "</p>"
                + "<p>App: " + escape(login.get("AppName")) + " revision " + escape(login.get("AppRev")) + "</p>"
                + "<p>Push id: " + escape(login.get("PushId")) + " (device " + escape(login.get("DeviceId"))
                + ", " + escape(login.get("DeviceType")) + ")</p>"
                + "<p>Push add: " + (login.containsKey("PushAdd") ? "yes" : "no") + "</p>");
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue[0].isEmpty())
                continue;
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
