/*
 * Plays camera video through a Nabto tunnel. onCreate reads the device id, port, credentials and
 * path from the intent, asks the helper to open a tunnel to that port, then polls the tunnel every
 * 500 ms on a Timer thread. Once the tunnel is usable, playback starts on the UI thread against
 * localhost and the tunnel's local port, choosing MJPEG, clip or RTSP from markers in the path. A
 * failed open, a closed or failed tunnel, a thrown exception or too many polls cancel the timer
 * and show the error dialog. Pause and destroy stop the helper.
 */
package com.torlevio.gadget.alarm.Video;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torlevio.gadget.alarm.AppSettings;
import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.u.nabto.TorlevioNabtoActivityHelper;
import com.nabto.api.NabtoState;
import com.nabto.api.NabtoStatus;
import com.nabto.api.TunnelInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Esta es una subclase propia de VideoPlayerActivity que se utiliza para reproducir usando Nabto como tecnología de acceso.
 * Por tanto se delega toda la gestión de los eventos en éste sentido a la misma superclase. Esta clase solo implementa lo relativo
 * a Nabto (apertura del túnel, espera de su estado, etc.)
 * Asume que el túnel nos da un port en localhost como endpoint de comunicación.
 */
public class TorlevioNabtoVideoPlayerActivity extends VideoPlayerActivity {
    /**
     * Poll counter, reset to 0 in onResume; see awaitNabtoBeforeStartingVideo for the limit.
     */
    private int m_tunnelRetries = 0;
    private int m_tunnelLocalPort = 0;

    /**
     * One helper per instance, so an instance being destroyed cannot close the tunnel of a newer one.
     */
    private TorlevioNabtoActivityHelper m_nabtoHelper = null;
    /**
     * Created only when openTunnel succeeds, so it can stay null.
     */
    private Timer m_tunnelTimer;
    private String m_uDeviceId = null;
    /**
     * Falls back to 554, the standard RTSP port, when the intent lacks the extra.
     */
    private int m_playPort = 554;
    private String m_playPath = null;
    private String m_playPwd = null;
    private String m_playUsr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        m_uDeviceId = intent.getStringExtra("videoplayer_udeviceid");
        m_playPort = intent.getIntExtra("videoplayer_playport", 554);
        m_playUsr = intent.getStringExtra("videoplayer_playusr");
        m_playPwd = intent.getStringExtra("videoplayer_playpwd");
        m_playPath = intent.getStringExtra("videoplayer_playpath");
        try {
            // Only a positive result counts as success. If the helper constructor failed,
            // getNabtoHelper returns null and the resulting exception lands in the catch below.
            int resOpen = getNabtoHelper().openTunnel(this, m_uDeviceId, m_playPort);
            if (resOpen > 0) {
                m_tunnelTimer = new Timer();
                TimerTask tunnelTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the Timer's background thread, so errors cancel polling
                        // and the dialog is posted to the UI thread.
                        try { awaitNabtoBeforeStartingVideo(); }
                        catch (Exception e1) {
                            m_tunnelTimer.cancel();
                            runOnUiThread(new Runnable() {
                                public void run() { showErrorDialog(R.string.video_error_details); }
                            });
                        }
                    }
                };
                // First poll runs at once, then every 500 ms.
                m_tunnelTimer.schedule(tunnelTimerTask, 0L, 500L);
            } else {
                showErrorDialog(R.string.video_error_details);
            }
        } catch (Exception e) {
            showErrorDialog(R.string.video_error_details);
        }
    }

    @Override
    public void onPasswordChanged(String strUsername, String strNewPassword) {
        AppSettings.updateCredentials(getApplicationContext(), m_uDeviceId, strUsername, strNewPassword);
    }

    private void awaitNabtoBeforeStartingVideo() {
        Log.d(getClass().getSimpleName(), "Opening tunnel to cam. Retry nb: " + m_tunnelRetries);
        // Incremented before the check, so polls 1 to 39 inspect the tunnel (about 19.5 s) and the
        // 40th gives up.
        m_tunnelRetries++;
        if (m_tunnelRetries < 40) {
            TunnelInfo curTunnelInfo = getNabtoHelper().getTunnelInfo();
            if (curTunnelInfo != null) { Log.d(getClass().getSimpleName(), "Opening tunnel to cam. Tunnel state: " + curTunnelInfo.getNabtoState().toString()); }
            else { Log.d(getClass().getSimpleName(), "Opening tunnel to cam. UNKNOWN TUNNEL STATE"); }
            // A null info also falls to the error branch, so one missing report ends polling
            // immediately.
            if (curTunnelInfo != null && curTunnelInfo.getNabtoStatus() == NabtoStatus.OK &&
                    (curTunnelInfo.getNabtoState() != NabtoState.CLOSED && curTunnelInfo.getNabtoState() != NabtoState.FAILED )) {
                // States not past UNKNOWN leave the timer running, so the next poll checks again.
                if (curTunnelInfo.getNabtoStatus() == NabtoStatus.OK && curTunnelInfo.getNabtoState().ordinal() > NabtoState.UNKNOWN.ordinal()) {
                    m_tunnelLocalPort = curTunnelInfo.getNabtoPort();
                    // Cancelling before posting keeps later polls from starting playback twice.
                    m_tunnelTimer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The MJPEG marker is tested first. A path with neither marker plays
                            // as RTSP; a null path throws inside the poll and reaches the error
                            // handler.
                            if (m_playPath.contains("torlevio_type=mjpeg")) {
                                StartPlayingMJPEG(m_uDeviceId, m_playUsr, m_playPwd, "localhost", m_tunnelLocalPort, m_playPath);
                            } else if (m_playPath.contains("torlevio_type=clip")) {
                                StartPlayingClips(m_uDeviceId, m_playUsr, m_playPwd, "localhost", m_tunnelLocalPort, m_playPath);
                            } else {
                                StartPlayingRtsp(m_uDeviceId, m_playUsr, m_playPwd, "localhost", m_tunnelLocalPort, m_playPath);
                            }
                        }
                    });
                }
            } else {
                m_tunnelTimer.cancel();
                runOnUiThread(new Runnable() {
                    public void run() { showErrorDialog(R.string.video_error_details); }
                });
            }
        } else {
            m_tunnelTimer.cancel();
            runOnUiThread(new Runnable() {
                public void run() { showErrorDialog(R.string.video_error_details); }
            });
        }
    }

    /**
     * Lazily builds the helper as guest with an empty password. If construction throws, it stays
     * null, so later calls retry.
     */
    private TorlevioNabtoActivityHelper getNabtoHelper() {
        if (m_nabtoHelper == null) {
            try { m_nabtoHelper = new TorlevioNabtoActivityHelper("guest",""); }
            catch (Exception eNabto) {
                m_nabtoHelper = null;
                eNabto.printStackTrace();
            }
        }
        return m_nabtoHelper;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (m_nabtoHelper != null) { m_nabtoHelper.stop(false); }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onResume() {
        m_tunnelRetries = 0;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling, so no poll builds a new helper or posts to this destroyed activity.
        if (m_tunnelTimer != null) { m_tunnelTimer.cancel(); }
        try {
            // isFinishing() tells the helper whether the activity is finishing rather than being
            // destroyed for recreation.
            if (m_nabtoHelper != null) { m_nabtoHelper.stop(isFinishing()); }
        } catch (Exception e) { 
            e.printStackTrace();
        } finally {
        	// Cleared even when stop throws.
        	m_nabtoHelper = null;
        }
    }
}
