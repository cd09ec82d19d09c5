/*
 * Tests the live video path: a bridge showLive call, the video player activity, and a fake camera
 * on a loopback socket. Each test starts a hub, stores hub credentials, runs the main activity
 * through its login, and starts a thread that answers each camera connection with one status line.
 * OPTIONS requests get an RTSP answer and all other requests an HTTP answer, and every accepted
 * request line is recorded. Tests take the intent showLive started for a result and build the
 * player from it. They then follow its spinner, password prompt or error dialog. The last test
 * checks how the main screen resumes when the player's result comes back.
 */
package com.torlevio.gadget.alarm;

import static com.torlevio.gadget.alarm.AppTestSupport.context;
import static com.torlevio.gadget.alarm.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.EditText;

import com.torlevio.gadget.alarm.Video.TorlevioNabtoVideoPlayerActivity;
import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    /** The camera's password: its characters have a meaning in a URL. */
    private static final String RIGHT = "ri/ght#";
    /**
     * The camera accepts this header: "admin:" plus the password, Base64-encoded with NO_WRAP. The
     * default flags would add a trailing newline, and the header could never match.
     */
    private static final String RIGHT_AUTH = "Basic " + Base64.encodeToString(("admin:" + RIGHT).getBytes(), Base64.NO_WRAP);

    private HubServer hub;
    private ActivityController<TorlevioAlarmActivity> main;
    private TorlevioJavascriptInterface bridge;
    private ServerSocket camera;
    /** The request lines that the camera answered with 200. */
    private final List<String> played = new CopyOnWriteArrayList<>();

    @Before
    public void startAppAndCamera() throws Exception {
        hub = new HubServer();
        AppTestSupport.useHub(hub.getBaseUrl());
        AppTestSupport.storeHub("TLV-1001", "open-sesame");
        main = Robolectric.buildActivity(TorlevioAlarmActivity.class).setup();
        AppTestSupport.awaitLogin(main.get());
        bridge = (TorlevioJavascriptInterface) shadowOf(main.get().m_myWebView).getJavascriptInterface("nativeInterface");
        // Ephemeral loopback port with a backlog of 50.
        camera = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(this::answerCamera);
        answer.setDaemon(true);
        answer.start();
    }

    @After
    public void stop() throws Exception {
        // Closing the socket makes accept throw, which ends the answerCamera loop.
        camera.close();
        hub.stop();
    }

    /** A camera: 200 for admin/RIGHT (Basic authorization, or in the URL for HTTP), else 401. */
    private void answerCamera() {
        while (!camera.isClosed()) {
            try (Socket client = camera.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = in.readLine();
                if (requestLine == null)
                    continue; // the tunnel's probe
                // The URL form counts only with the password encoded by Uri.encode and followed by
                // the space before the protocol, so a raw "pwd=ri/ght#" does not match.
                boolean authorized = requestLine.contains("pwd=" + Uri.encode(RIGHT) + " ");
                // Headers are read up to the blank line; any Authorization header equal to
                // RIGHT_AUTH authorizes the request.
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
                    authorized |= header.equals("Authorization: " + RIGHT_AUTH);
                // OPTIONS gets an RTSP status line and every other request gets an HTTP one, so
                // each kind of client can read its answer.
                String protocol = requestLine.startsWith("OPTIONS") ? "RTSP/1.0" : "HTTP/1.1";
                OutputStream out = client.getOutputStream();
                // No body is sent, and the connection closes after each answer, so every request
                // needs a connection of its own.
                out.write((protocol + (authorized ? " 200 OK" : " 401 Unauthorized") + "\r\nCSeq: 1\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (authorized)
                    played.add(requestLine);
            } catch (Exception e) {
                // closed
            }
        }
    }

    private Intent showLive(int port, String path) {
        bridge.showLive("cam-1", "admin", String.valueOf(port), path, "80", "");
        // Idling runs the work showLive posted, so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The player is started for a result with this request code. The back test hands the
        // result to the main activity directly.
        assertEquals(TorlevioAlarmActivity.SHOWING_VIDEO_NATIVE_VIEW_RESULT, started.requestCode);
        return started.intent;
    }

    private static TorlevioNabtoVideoPlayerActivity startPlayer(Intent intent) {
        // setup() creates, starts and resumes the player, so it begins connecting at once.
        return Robolectric.buildActivity(TorlevioNabtoVideoPlayerActivity.class, intent).setup().get();
    }

    private static Dialog spinner() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The player's latest dialog must be a ProgressDialog; the tests wait for it to close as
        // the sign that the attempt has ended.
        assertTrue(dialog instanceof ProgressDialog);
        return dialog;
    }

    @Test
    public void storedPasswordPlaysTheCameraThroughTheTunnel() {
        bridge.setStoredAccess("cam-1", "admin", RIGHT);
        Intent intent = showLive(camera.getLocalPort(), "live/ch1");
        // The device id, device port and stored password travel to the player as videoplayer_
        // extras.
        assertEquals("cam-1", intent.getStringExtra("videoplayer_udeviceid"));
        assertEquals(camera.getLocalPort(), intent.getIntExtra("videoplayer_playport", 0));
        assertEquals(RIGHT, intent.getStringExtra("videoplayer_playpwd"));

        startPlayer(intent);
        Dialog spinner = spinner();
        waitUntil(() -> !spinner.isShowing());
        assertEquals(1, played.size());
        // Exactly one authorized request, an RTSP OPTIONS to localhost on a port other than the
        // camera's. This means the player reached the camera through the tunnel.
        assertTrue(played.get(0).matches("OPTIONS rtsp://localhost:\\d+/live/ch1 RTSP/1.0"));
        assertFalse(played.get(0).contains(":" + camera.getLocalPort() + "/"));
    }

    private static AlertDialog awaitPasswordPrompt(TorlevioNabtoVideoPlayerActivity player) {
        // The prompt is found by its fragment tag once it exists, and its dialog must already be
        // showing.
        waitUntil(() -> player.getSupportFragmentManager().findFragmentByTag("PasswordOrCancelFragment") != null);
        DialogFragment prompt = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("PasswordOrCancelFragment");
        assertTrue(prompt.getDialog().isShowing());
        return (AlertDialog) prompt.getDialog();
    }

    @Test
    public void mjpegPathWithNoStoredPasswordAsksForOneAndPlaysWithIt() {
        // The path carries torlevio_usr and torlevio_pwd; the request line checked below shows
        // what replaces them.
        TorlevioNabtoVideoPlayerActivity player = startPlayer(showLive(camera.getLocalPort(), "video.cgi?torlevio_type=mjpeg&user=torlevio_usr&pwd=torlevio_pwd"));
        Dialog spinner = spinner();

        AlertDialog prompt = awaitPasswordPrompt(player);
        // No stored password, so no authorized request has reached the camera before the prompt.
        assertTrue(played.isEmpty());
        ((EditText) prompt.findViewById(R.id.edittext_password_prompt_password)).setText(RIGHT);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !spinner.isShowing());
        // The placeholders came back as user=admin and the Uri-encoded password, with
        // torlevio_type=mjpeg kept.
        assertTrue(played.get(0).startsWith("GET /video.cgi?torlevio_type=mjpeg&user=admin&pwd=" + Uri.encode(RIGHT) + " "));
        // The password typed in the prompt is stored for cam-1 and admin.
        assertEquals(RIGHT, AppSettings.getCredentials(context(), "cam-1", "admin").getAccessPwd());
    }

    @Test
    public void wrongPasswordAsksForANewOneAndStoresItOrCancelCloses() {
        bridge.setStoredAccess("cam-1", "admin", "wrong");
        Intent intent = showLive(camera.getLocalPort(), "live/ch1");
        TorlevioNabtoVideoPlayerActivity player = startPlayer(intent);
        Dialog spinner = spinner();

        AlertDialog prompt = awaitPasswordPrompt(player);
        ((EditText) prompt.findViewById(R.id.edittext_password_prompt_password)).setText(RIGHT);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !spinner.isShowing());
        // Only one authorized request: the wrong stored password never got a 200.
        assertEquals(1, played.size());
        assertEquals(RIGHT, AppSettings.getCredentials(context(), "cam-1", "admin").getAccessPwd());

        // The stored password is set back to the wrong one, so the reused intent leads to the
        // prompt again.
        bridge.setStoredAccess("cam-1", "admin", "wrong");
        player = startPlayer(intent);
        // Cancel in the prompt finishes the player with RESULT_OK.
        awaitPasswordPrompt(player).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void refusedDevicePortShowsErrorForTwoSecondsAndCloses() throws Exception {
        // Nothing listens on this port, so the player's connection to the device fails.
        TorlevioNabtoVideoPlayerActivity player = startPlayer(showLive(AppTestSupport.closedPort(), "live/ch1"));

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error dialog shows video_error_details, and the player stays open for now.
        assertEquals(player.getString(R.string.video_error_details), shadowOf(error).getMessage().toString());
        assertFalse(player.isFinishing());

        // Idling for 2000 ms runs the delayed tasks due by then: the dialog closes and the player
        // finishes with RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(error.isShowing());
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
    }

    @Test
    public void backOnTheMainScreenStepsBackWithoutReloading() {
        // Only the intent is kept; no player runs, and its result is handed back by hand below.
        Intent intent = showLive(camera.getLocalPort(), "live/ch1");
        ShadowWebView web = shadowOf(main.get().m_myWebView);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        // The WebView is made to report history, so back navigation is possible.
        web.setCanGoBack(true);

        // The main activity is paused and stopped, receives the player's result, then restarts and
        // resumes, as on return from the player.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, null);
        main.restart().start().resume();

        // That return steps the WebView back once, loads no new page and shows no login spinner.
        assertEquals(1, web.getGoBackInvocations());
        assertSame(page, web.getLastLoadDataWithBaseURL());
        assertNull(main.get().m_progressDialog);

        // the resume after that logs in again
        main.pause().resume();
        assertNotNull(main.get().m_progressDialog);
    }
}
