/*
 * Plays a network video through LibVLC onto a SurfaceView, with a progress spinner, a password
 * retry dialog and pinch zoom. A subclass calls one of the StartPlaying methods, which stores the
 * connection fields, builds an RTSP or HTTP URL and hands it to createPlayer. createPlayer first
 * releases any previous player, then builds a LibVLC instance with options for the current mode,
 * attaches the surface and starts playback. Player events come back through MyPlayerListener,
 * which updates the spinner, releases the player at the end of the stream or asks for a new
 * password on an error. Pause, stop and destroy all release the player, and subclasses must
 * implement onPasswordChanged.
 */
package com.torlevio.gadget.alarm.Video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.torlevio.gadget.alarm.Fragments.PasswordOrCancelFragment;
import com.torlevio.gadget.lib.alarm.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Video player for RTSP streams and HTTP clips which also supports
 * MJPEG streams over HTTP and HTTP tunneling.
 * For HTTP Clip Files and MJPEG:
 *  - mPlayPath: must contain the "torlevio_usr" and "torlevio_pwd" strings which will be
 *               automatically replaced by the current username and password.
 *  - mPlayUsr, mPlayPwd: contain the username and password respectively
 */
public abstract class VideoPlayerActivity  extends FragmentActivity implements  IVLCVout.Callback,  PasswordOrCancelFragment.PasswordOrCancelListener

{

    public static final String                      TAG = "VideoPlayerActivity";

    String                   mPlayUsr;
    String                   mPlayPwd;
    String                   mCamItemIdForCredentials;
    String                   mPlayHost;
    String                   mPlayPath;

    /**
     * Port put after the host in every URL built here, for both RTSP and HTTP.
     */
    int                   mPlayTunnelPort;
    /**
     * Together with mIsMJPEGPlayer this picks the mode: RTSP, MJPEG, or, when both are false, HTTP
     * clip. The mode chooses the LibVLC options and the URL rebuilt after a password change.
     */
    boolean               mIsRtspPlayer;
    /**
     * URL of the media being played; releasePlayer sets it to null, so null means no player is
     * active.
     */
    private         String                mFilePath = null;
    /**
     * Set to true once a Playing event arrives; after that, player errors no longer open the
     * password dialog.
     */
    private         boolean               mIsPlaying = false;

    private static float MIN_ZOOM = 1.0f;
    private static float MAX_ZOOM = 5.0f;
    /**
     * Accumulated pinch zoom, kept between MIN_ZOOM and MAX_ZOOM by ScaleListener.
     */
    private float scaleFactor = 1.f;
    private ScaleGestureDetector scaleDetector;

    boolean               mIsMJPEGPlayer;

    private SurfaceView vidSurface;
    private MediaPlayer mediaPlayer = null;
    /**
     * Created in onCreate with the connecting message, then reused to show the buffering
     * percentage.
     */
    private ProgressDialog progress;

    private LibVLC libvlc;
    private int mVideoWidth;
    private int mVideoHeight;
    private SurfaceHolder vidHolder;

    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    private static class MyPlayerListener implements MediaPlayer.EventListener {
        /**
         * Holds the activity weakly, so the player keeping this listener does not keep the
         * activity reachable.
         */
        private WeakReference<VideoPlayerActivity> mOwner;

        public MyPlayerListener(VideoPlayerActivity owner) {
            mOwner = new WeakReference<VideoPlayerActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            try {
                VideoPlayerActivity player = mOwner.get();
                // Once the activity is finishing or its media path was cleared by releasePlayer,
                // every later event ends the activity instead of being handled. Any exception from
                // finish is logged and ignored.
                if (player==null || player.isFinishing() || player.mFilePath==null) {
                    try {
                        player.finish();
                    } catch (Exception e) {
                        Log.d(TAG,"Error - just finish player.");
                    }
                    return;
                }
                switch (event.type) {
                    case MediaPlayer.Event.EndReached:
                        Log.d(TAG, "MediaPlayerEndReached");
                        // releasePlayer clears mFilePath, so events that still arrive after the
                        // end of the stream finish the activity through the check above.
                        player.releasePlayer();
                        break;
                    case MediaPlayer.Event.Playing:
                        player.mIsPlaying = true;
                        player.progress.dismiss();
                        break;
                    case MediaPlayer.Event.Paused:
                    case MediaPlayer.Event.Stopped:
                    default:
                        break;
                    case MediaPlayer.Event.Buffering:
                        float curPct = event.getBuffering();
                        // Near-complete buffering hides the spinner; otherwise the value is shown
                        // with one decimal, for example 42.37 becomes "42.4%".
                        if (curPct > 99.9) {
                            player.progress.dismiss();
                        }
                        else {
                            String bufStr = String.format(Locale.US,"%.1f",event.getBuffering()) + "%";
                            player.progress.setMessage(bufStr);
                            if (!player.progress.isShowing())
                                player.progress.show();
                        }

                        break;
                    case MediaPlayer.Event.EncounteredError:
                        Log.d(TAG, "Media Player Error, re-try");
                        // Only failures before playback ever started are treated as a possible
                        // credentials problem; the dialog answer comes back through the
                        // onPasswordOrCancelDialog callbacks.
                        if (!player.mIsPlaying)
                        {
                            try {
                                DialogFragment dialog = new PasswordOrCancelFragment();
                                dialog.show(player.getSupportFragmentManager(), "PasswordOrCancelFragment");
                            } catch (Exception e) {
                                Log.d(TAG, "Error trying to show dialog.");
                            }
                        }
                        break;
                }
            }
            catch(Exception e)
            {
                Log.d(TAG,"Error trying to finish.");
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);
        mIsRtspPlayer = false;
        mIsMJPEGPlayer = false;
        // The spinner is shown at once with the connecting message and stays until a Playing event
        // or full buffering dismisses it.
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams params = progress.getWindow().getAttributes();
        // Offset from the top edge, in pixels, because the window gravity was set to TOP.
        params.y = 50;
        progress.getWindow().setAttributes(params);
        progress.setMessage(getResources().getString(R.string.msgConnecting));
        progress.show();
        vidSurface = findViewById(R.id.videoPlayerView);
        vidHolder = vidSurface.getHolder();
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // setSize only stores the values again, so a configuration change keeps the last known
        // video size.
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // mFilePath is null on the first resume and after any release, so createPlayer then only
        // releases and returns; playback is started by the StartPlaying methods.
        createPlayer(mFilePath);

    }

    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
        // Dismissed here so the dialog does not outlive the visible activity.
        progress.dismiss();

   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }


    /**
     * Plays the URL as given, with whichever mode flags are already set.
     */
    public void StartPlaying(String urlToPlay)
    {
        createPlayer(urlToPlay);
    }


    public void StartPlayingRtsp(String camItemIdForCredentials, String rtspUsr, String rtspPwd, String rtspHost,int tunnelPort ,String rtspPath)
    {
        mPlayUsr = rtspUsr;
        mPlayPwd = rtspPwd;
        mPlayHost = rtspHost;
        mPlayTunnelPort = tunnelPort;
        mPlayPath = rtspPath;
        mCamItemIdForCredentials = camItemIdForCredentials;
        mIsRtspPlayer = true;
        mIsMJPEGPlayer = false;
        // The URL is built from the fields just stored, so they must be assigned before this call.
        String urlPlayPath = GetRtspUrlPath();

        createPlayer(urlPlayPath);
    }

    public void StartPlayingMJPEG(String camItemIdForCredentials, String playUsr, String playPwd, String playHost,int tunnelPort ,String playURL)
    {
        mPlayUsr = playUsr;
        mPlayPwd = playPwd;
        mPlayHost = playHost;
        mPlayTunnelPort = tunnelPort;
        mPlayPath = playURL;
        mCamItemIdForCredentials = camItemIdForCredentials;
        mIsRtspPlayer = false;
        mIsMJPEGPlayer = true;
        // MJPEG uses the HTTP URL builder, so markers in the path are replaced by the credentials.
        String urlPlayPath = GetMJPEGUrlPath();
        createPlayer(urlPlayPath);
    }


    public void StartPlayingClips(String camItemIdForCredentials, String playUsr, String playPwd, String playHost,int tunnelPort ,String playURL)
    {
        mPlayUsr = playUsr;
        mPlayPwd = playPwd;
        mPlayHost = playHost;
        mPlayTunnelPort = tunnelPort;
        mPlayPath = playURL;
        mCamItemIdForCredentials = camItemIdForCredentials;
        mIsRtspPlayer = false;
        mIsMJPEGPlayer = false;
        // Both mode flags are false, which selects the clip options in createPlayer and the clip
        // URL after a password change.
        String urlPlayPath = GetClipUrlPath();
        createPlayer(urlPlayPath);
    }


    private String GetRtspUrlPath() {

        return GetRtspUrlPathFromParams(mPlayUsr, mPlayPwd, mPlayHost, mPlayTunnelPort, mPlayPath);

    }

    private String GetRtspUrlPathFromParams(String rtspUsr, String rtspPwd, String rtspHost, int rtspTunnelPort, String rtspPath)
    {
        String urlPlayPath = "rtsp://";
        boolean useUrlCredentialsPostfix = false;
        if (rtspUsr != null) {
            urlPlayPath += Uri.encode(rtspUsr) + ":";
            useUrlCredentialsPostfix = true;
        } else if (rtspPwd != null) {
            urlPlayPath += ":";
            useUrlCredentialsPostfix = true;
        }
        if (rtspPwd != null) {
            urlPlayPath += Uri.encode(rtspPwd);
            useUrlCredentialsPostfix = true;
        }

        if (useUrlCredentialsPostfix)
            urlPlayPath += "@";
        urlPlayPath += rtspHost + ":" + rtspTunnelPort;
        if ((rtspPath != null) &&  !rtspPath.isEmpty())
            urlPlayPath += "/" + rtspPath;
        return  urlPlayPath;
    }

    protected String GetMJPEGUrlPath() {
        return GetClipUrlPath();
    }

    protected String GetClipUrlPath() {

        return GetHttpUrlPathFromParams(mPlayUsr, mPlayPwd, mPlayHost, mPlayTunnelPort, mPlayPath);

    }

    protected String GetHttpUrlPathFromParams(String playUsr, String playPwd, String playHost, int playTunnelPort, String playPath) {
        String urlPlayPath = "http://";
        urlPlayPath += playHost + ":" + playTunnelPort;
        if ((playPath != null) &&  !playPath.isEmpty())
            urlPlayPath += "/" + playPath;
        urlPlayPath = urlPlayPath.replace("torlevio_usr",playUsr != null ? Uri.encode(playUsr) : "");
        urlPlayPath = urlPlayPath.replace("torlevio_pwd",playPwd != null ? Uri.encode(playPwd) : "");
        return  urlPlayPath;
    }

    /**
     * Called only when the dialog returns a password that differs from the current one; the user
     * name passed is the current one, unchanged.
     */
    public abstract void onPasswordChanged(String newUsr, String newPwd);

    @Override
    public void onPasswordOrCancelDialogPositiveClick(PasswordOrCancelFragment dialog, String newPasswordOrNull) {

        // A null or unchanged password still reaches the retry below, so a positive answer always
        // restarts playback with the current credentials.
        if ((newPasswordOrNull != null) && !newPasswordOrNull.equals(mPlayPwd)) {
            mPlayPwd = newPasswordOrNull;
            onPasswordChanged(mPlayUsr, newPasswordOrNull);
        }
        String newPlayUrl;
        if (mIsRtspPlayer) {
            newPlayUrl = GetRtspUrlPath();
        }
        else if (mIsMJPEGPlayer) {
            newPlayUrl = GetMJPEGUrlPath();
        }
        else
        {
            newPlayUrl = GetClipUrlPath();
        }
        createPlayer(newPlayUrl);

    }

    @Override
    public void onPasswordOrCancelDialogNegativeClick(PasswordOrCancelFragment dialog) {

        // Cancelling the password dialog still reports RESULT_OK before closing.
        setResult(RESULT_OK);
        finish();

    }




    /**
     * @param width width of the video
     * @param height height of the video
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * Every call tears down the old LibVLC and player first, so only one pair exists at a time; a
     * null media only performs that release.
     */
    private void createPlayer(String media) {
        Log.d(this.getClass().getSimpleName(), "Loading video");
        releasePlayer();

        if(media == null)
            return;

        mFilePath = media;
        try {
            // Create LibVLC
            ArrayList<String> options = new ArrayList<String>();
            // RTSP forces TCP transport, MJPEG gets a one second network cache, and clips use
            // continuous HTTP; all three modes ask HTTP to reconnect.
            if (mIsRtspPlayer)
            {
                options.add("--aout=opensles");
                options.add("--audio-time-stretch"); // time stretching
                options.add("--http-reconnect");
                options.add("--rtsp-tcp");
            }
            else if (mIsMJPEGPlayer)
            {
                options.add("--http-reconnect");
                options.add("--network-caching=1000");
            }
            else
            {
                options.add("--http-continuous");
                options.add("--http-reconnect");

            }
            libvlc = new LibVLC(this, options);
            vidHolder.setKeepScreenOn(true);

            // Create media player
            mediaPlayer = new MediaPlayer(libvlc);
            // The listener must be set before play so that the first Buffering and Playing events
            // reach the spinner.
            mediaPlayer.setEventListener(mPlayerListener);

            // Set up video output
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(vidSurface);
            // Registers this activity for the onNewLayout callbacks before the views are attached.
            vout.addCallback(this);
            vout.attachViews();

            Media m = new Media(libvlc, Uri.parse(media));

            mediaPlayer.setMedia(m);
            // The player holds its own reference to the media.
            m.release();
            mediaPlayer.play();
        } catch (Exception e) {
            // Any failure while building or starting the player only shows a toast; the activity
            // stays open.
            Toast.makeText(this, R.string.video_error, Toast.LENGTH_LONG).show();
        }

        // Set on every call, replacing the previous listener; it consumes all touches on the root
        // view and only feeds the pinch detector.
        vidSurface.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Clears mFilePath first, even when nothing is running, which marks later player events as
     * stale.
     */
    private void releasePlayer() {
        mFilePath = null;
        if (libvlc == null)
            return;
        if (mediaPlayer == null)
            return;

        // The video output is detached before stop and release so it no longer draws into the
        // surface while the player is torn down.
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();

        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        // The player was created from this LibVLC instance, so it is released first and the
        // library after it.
        libvlc.release();
        libvlc = null;

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    // Calls the player's private native stop method through reflection
    private void ForceStopMediaPlayerBecauseVLC206_fixedinVLC210()
    {
        try {
            Method method = mediaPlayer.getClass().getDeclaredMethod("nativeStop");
            method.setAccessible(true);
            try {
                method.invoke(mediaPlayer);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth,
                            int visibleHeight, int sarNum, int sarDen) {
        // Layouts with a zero width or height are ignored, so the stored size is never replaced by
        // an empty one.
        if (width * height == 0)
            return;

            // store video size
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {

    }

    /**
     * Needs to run on a thread with a Looper, because the Handler below is bound to the calling
     * thread.
     */
    public void showErrorDialog(int message)
    {
        progress.dismiss();
        final  AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.video_error)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run()
            {
                alert.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        // After 2000 ms the alert is closed and the activity finishes with RESULT_CANCELED.
        handler.postDelayed(r, 2000);
    }



    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so multiplying keeps a running
            // zoom. Example: at 4.0 a step of 1.5 gives 6.0, which the clamp below cuts to 5.0.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));
            // The view is scaled around its pivot, which is its center unless a pivot has been
            // set.
            vidSurface.setScaleX(scaleFactor);
            vidSurface.setScaleY(scaleFactor);

            return true;
        }
    }
}
