/*
 * Tests the main alarm activity against a local hub. It covers native login and its error pages,
 * the settings and help dialogs, the slide menu, the back key, and the WebView client callbacks in
 * web-login mode. Each test gets a fresh hub and points the app at it. Most tests then store hub
 * credentials and start the activity with setup(), whose resume starts a login that
 * startAndAwaitLogin waits out. Results are read from the shadow WebView's last loaded data or
 * URL, and from dialogs the activity keeps in fields.
 */
package com.torlevio.gadget.alarm;

import static com.torlevio.gadget.alarm.AppTestSupport.awaitLogin;
import static com.torlevio.gadget.alarm.AppTestSupport.context;
import static com.torlevio.gadget.alarm.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlevio.gadget.alarm.Help.HelpDialog;
import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = new HubServer();
        AppTestSupport.useHub(hub.getBaseUrl());
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    /**
     * setup() runs create, start and resume; the resume starts a login, and awaitLogin idles until
     * m_progressDialog is cleared.
     */
    private static TorlevioAlarmActivity startAndAwaitLogin() {
        TorlevioAlarmActivity activity = Robolectric.buildActivity(TorlevioAlarmActivity.class).setup().get();
        awaitLogin(activity);
        return activity;
    }

    private static ShadowWebView web(TorlevioAlarmActivity activity) {
        return shadowOf(activity.m_myWebView);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeLoginShowsHubPageWithItsCookieAndRegistersPush() {
        // The stored hub id and password let the resume log in without asking.
        AppTestSupport.storeHub("TLV-1001", "open-sesame");

        TorlevioAlarmActivity activity = startAndAwaitLogin();

        ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
        // The hub page is loaded as data with the hub's base URL, so relative links in it resolve
        // against the hub.
        assertEquals(hub.getBaseUrl(), page.baseUrl);
        // The page text is expected to show the hub id and push flag that the login sent.
        assertTrue(page.data.contains("Hub id: TLV-1001"));
        assertTrue(page.data.contains("Push add: yes"));
        // The session cookie from the login answer must be in the CookieManager for the base URL,
        // so later WebView requests carry it.
        assertTrue(CookieManager.getInstance().getCookie(hub.getBaseUrl()).contains("HubSession="));
        assertTrue(AppSettings.getIsPushRegistered(context()));
    }

    @Test
    public void wrongPasswordOrEmptyAnswerOpensSettingsWithErrorAndForgotPassword() throws Exception {
        // The hub refuses this password, and no push registration may follow a refused login.
        AppTestSupport.storeHub("TLV-1001", "wrong");
        assertLoginRefused(startAndAwaitLogin());
        assertFalse(AppSettings.getIsPushRegistered(context()));

        // A server that answers 200 with an empty body; that answer must be refused like a wrong
        // password.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // A length of 0 means a chunked body of any size. Closing at once ends it with no
            // data.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        empty.start();
        try {
            AppTestSupport.useHub("http://127.0.0.1:" + empty.getAddress().getPort());
            assertLoginRefused(startAndAwaitLogin());
        } finally {
            empty.stop(0);
        }
    }

    private static void assertLoginRefused(TorlevioAlarmActivity activity) {
        String error = activity.getString(R.string.error_text_wrong_user_or_password);
        // The error is shown twice: as plain data in the WebView and in red in the settings
        // dialog, which also shows the forgot-password button.
        assertTrue(web(activity).getLastLoadData().data.contains(error));
        Dialog settings = activity.settingsDialog;
        assertTrue(settings.isShowing());
        TextView info = settings.findViewById(R.id.text_info);
        assertEquals(error, info.getText().toString());
        assertEquals(Color.RED, info.getCurrentTextColor());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsForgotPasswordButton).getVisibility());
    }

    @Test
    public void noConnectionShowsErrorPageAndRetryLogsInAgain() throws Exception {
        // closedPort gives a loopback port with nothing listening, so every login attempt is
        // refused at connect.
        AppTestSupport.useHub("http://127.0.0.1:" + AppTestSupport.closedPort());
        AppTestSupport.storeHub("TLV-1001", "open-sesame");
        TorlevioAlarmActivity activity = startAndAwaitLogin();

        String error = activity.getString(R.string.error_text_no_internet);
        assertTrue(web(activity).getLastLoadData().data.contains(error));
        AlertDialog dialog = activity.alertDialog;
        // The alert is shown after background work ends, so the looper is idled until it is
        // showing.
        waitUntil(dialog::isShowing);
        assertEquals(error, shadowOf(dialog).getMessage().toString());

        // The neutral button retries. It closes the alert and logs in again, and against the same
        // closed port that ends in a new alert object.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        awaitLogin(activity);
        waitUntil(() -> activity.alertDialog != dialog && activity.alertDialog.isShowing());
    }

    @Test
    public void settingsDialogStoresHubAndLogsInAgain() {
        AppTestSupport.storeHub("TLV-1001", "open-sesame");
        AppSettings.saveDeviceName(context(), "Kitchen phone");
        TorlevioAlarmActivity activity = startAndAwaitLogin();

        // Row 1 of the slide menu opens settings, filled from the stored hub, the device name and
        // the version.
        openMenuItem(activity, 1);
        Dialog settings = activity.settingsDialog;
        assertEquals("TLV-1001", text(settings, R.id.edittext_user));
        assertEquals("open-sesame", text(settings, R.id.edittext_password));
        assertEquals("Kitchen phone", text(settings, R.id.edittext_callname));
        assertEquals("Version 1.0", text(settings, R.id.textview_version));

        // Cancel logs in again with nothing changed
        ShadowWebView.LoadDataWithBaseURL before = web(activity).getLastLoadDataWithBaseURL();
        // Cancel changes nothing but still starts a login, so a new page object replaces the old
        // one.
        settings.findViewById(R.id.settingsCancelButton).performClick();
        assertFalse(settings.isShowing());
        awaitLogin(activity);
        assertNotSame(before, web(activity).getLastLoadDataWithBaseURL());
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("Hub id: TLV-1001"));

        openMenuItem(activity, 1);
        settings = activity.settingsDialog;
        ((EditText) settings.findViewById(R.id.edittext_user)).setText("TLV-2002");
        ((EditText) settings.findViewById(R.id.edittext_password)).setText("second-hub");
        ((EditText) settings.findViewById(R.id.edittext_callname)).setText("Hall tablet");
        // OK stores the edited hub id, password and device name, logs in with them and leaves the
        // slide menu closed.
        settings.findViewById(R.id.settingsOKButton).performClick();
        assertFalse(settings.isShowing());
        awaitLogin(activity);

        assertEquals("TLV-2002", AppSettings.getCredentialsHubLastUsed(context()).getHubId());
        assertEquals("Hall tablet", AppSettings.GetDeviceName(context()));
        String page = web(activity).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Hub id: TLV-2002"));
        assertTrue(page.contains("Device name: Hall tablet"));
        assertFalse(activity.m_slideMenu.isMenuShowing());
    }

    @Test
    public void firstStartPromptsForHubIdAndPassword() {
        // With no hub stored, the first start shows settings asking for id and password in green,
        // without the forgot-password button.
        TorlevioAlarmActivity activity = startAndAwaitLogin();

        Dialog settings = activity.settingsDialog;
        assertTrue(settings.isShowing());
        TextView info = settings.findViewById(R.id.text_info);
        assertEquals(activity.getString(R.string.enter_user_and_password), info.getText().toString());
        assertEquals(Color.GREEN, info.getCurrentTextColor());
        assertEquals(View.GONE, settings.findViewById(R.id.settingsForgotPasswordButton).getVisibility());
    }

    @Test
    public void forgotPasswordLoadsResetPageAndHelpButtonShowsHelp() {
        AppTestSupport.storeHub("TLV-1001", "wrong");
        TorlevioAlarmActivity activity = startAndAwaitLogin();
        Dialog settings = activity.settingsDialog;

        // The help button in settings opens a HelpDialog about the hub id and password; its OK
        // button closes it.
        settings.findViewById(R.id.settingsHelpAlarmIdButton).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        assertTrue(text(help, R.id.helpTextView).contains("Hub id and password"));
        help.findViewById(R.id.helpOkButton).performClick();
        assertFalse(help.isShowing());

        // Forgot password closes settings and loads the hub's reset-password URL in the WebView.
        settings.findViewById(R.id.settingsForgotPasswordButton).performClick();
        assertFalse(settings.isShowing());
        assertEquals(hub.getBaseUrl() + HubServer.RESET_PASSWORD_PATH, web(activity).getLastLoadedUrl());
    }

    /** Opens the slide menu, as a swipe does, and taps its row. */
    private static void openMenuItem(TorlevioAlarmActivity activity, int row) {
        // showMenu opens the menu without a swipe. The row view is built from the adapter and
        // clicked directly.
        activity.m_slideMenu.showMenu();
        ListView menuList = activity.m_slideMenu.getMenu().findViewById(R.id.menulistView);
        menuList.getAdapter().getView(row, null, menuList).performClick();
        // Idling runs the work the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void slideMenuHelpShowsVersionAndClosesMenuAndLoginOpensSettings() {
        AppTestSupport.storeHub("TLV-1001", "open-sesame");
        TorlevioAlarmActivity activity = startAndAwaitLogin();

        // Row 0 opens help with the version while the menu stays open; help's OK then closes the
        // menu too.
        openMenuItem(activity, 0);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        assertTrue(text(help, R.id.helpTextView).contains("Version 1.0"));
        assertTrue(activity.m_slideMenu.isMenuShowing());
        help.findViewById(R.id.helpOkButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.m_slideMenu.isMenuShowing());

        openMenuItem(activity, 1);
        assertTrue(activity.settingsDialog.isShowing());
    }

    private static void pressBack(TorlevioAlarmActivity activity) {
        // Both down and up are sent, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backShowsHintAndOnlyASecondPressWithinTwoSecondsLeaves() throws Exception {
        AppTestSupport.storeHub("TLV-1001", "open-sesame");
        TorlevioAlarmActivity activity = startAndAwaitLogin();
        String hint = activity.getString(R.string.msgBackUsed);

        // The first press only shows the hint toast.
        pressBack(activity);
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After more than two seconds the next press counts as a first press again, so it only
        // shows the hint.
        Thread.sleep(2100);
        ShadowToast.reset();
        pressBack(activity);
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A second press within two seconds finishes the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * A minimal main-frame GET request for calling the client callbacks directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webLoginModeLoadsBaseUrlAndHandlesPagesErrorsAndAccountRequests() {
        // true selects web-login mode, in which the activity loads the hub's base URL in the
        // WebView itself.
        AppTestSupport.useHub(hub.getBaseUrl(), true);
        TorlevioAlarmActivity activity = Robolectric.buildActivity(TorlevioAlarmActivity.class).setup().get();
        TorlevioWebViewClient client = activity.m_torlevioWebViewClient;
        String base = hub.getBaseUrl();
        assertEquals(base, web(activity).getLastLoadedUrl());
        // The spinner stays until the page finishes, so this test does not call awaitLogin.
        assertTrue(activity.m_progressDialog.isShowing());

        // Calling onPageFinished by hand clears the spinner and loads a URL that calls
        // onTorlevioNativeLoaded with the bridge name.
        client.onPageFinished(activity.m_myWebView, base + "/");
        assertNull(activity.m_progressDialog);
        assertTrue(web(activity).getLastLoadedUrl().contains("onTorlevioNativeLoaded('nativeInterface')"));

        // A link to another hub page is loaded in this same WebView.
        client.shouldOverrideUrlLoading(activity.m_myWebView, base + "/Alarm/Zones");
        assertEquals(base + "/Alarm/Zones", web(activity).getLastLoadedUrl());

        // An HTTP 404 shows the no-internet page and an alert whose message ends with the status
        // code in brackets.
        client.onReceivedHttpError(activity.m_myWebView, request(base + "/"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String error = activity.getString(R.string.error_text_no_internet);
        assertTrue(web(activity).getLastLoadData().data.contains(error));
        assertEquals(error + "(404)", shadowOf(activity.alertDialog).getMessage().toString());

        // A connection error gives the same alert, with the WebViewClient error code in place of
        // the status.
        client.onReceivedError(activity.m_myWebView, request(base + "/"), new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(error + "(" + android.webkit.WebViewClient.ERROR_CONNECT + ")", shadowOf(activity.alertDialog).getMessage().toString());

        // A request for the account data path opens the settings dialog once the main looper
        // idles; Cancel then closes it.
        client.shouldInterceptRequest(activity.m_myWebView, base + HubServer.ACCOUNT_DATA_PATH);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog settings = activity.settingsDialog;
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.settingsCancelButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(settings.isShowing());
    }
}
