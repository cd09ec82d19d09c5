package com.torlevio.gadget.alarm;

import static com.torlevio.gadget.alarm.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torlevio.gadget.alarm.Push.TorlevioFcmInstanceIDListenerService;
import com.torlevio.gadget.alarm.Push.TorlevioFcmListenerService;
import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.hub.HubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void refreshToken() {
        Robolectric.buildService(TorlevioFcmInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /**
     * Waits for the login, then reads the HTML that the activity last passed to
     * loadDataWithBaseURL.
     */
    private static String hubPage(ActivityController<TorlevioAlarmActivity> main) {
        AppTestSupport.awaitLogin(main.get());
        return shadowOf(main.get().m_myWebView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void newTokenIsStoredAndTheNextLoginRegistersItOnce() throws Exception {
        AppTestSupport.resetAppSettings(false);
        // Seeds a stale registration: a different token, app version 1, already marked as
        // registered.
        context().getSharedPreferences("TorlevioAlarm_PrefsFile", 0).edit()
                .putString("PushId", "old-token").putInt("PushAppVer", 1).putBoolean("IsPushRegistered", true).commit();
        String token = FirebaseInstanceId.getInstance().getToken();

        // A new token must replace the stored one, keep version 1 and clear the registered flag so
        // that the next login sends it again.
        refreshToken();
        assertEquals(token, AppSettings.getPushRegistrationId(context()).first);
        assertEquals(Integer.valueOf(1), AppSettings.getPushRegistrationId(context()).second);
        assertFalse(AppSettings.getIsPushRegistered(context()));

        HubServer hub = new HubServer();
        try {
            AppTestSupport.useHub(hub.getBaseUrl());
            AppTestSupport.storeHub("TLV-1001", "open-sesame");
            ActivityController<TorlevioAlarmActivity> main = Robolectric.buildActivity(TorlevioAlarmActivity.class).setup();
            String page = hubPage(main);
            assertTrue(page.contains("Push id: " + token + " (device " + AppSettings.getInstallId(context()) + ", android)"));
            assertTrue(page.contains("Push add: yes"));
            assertTrue(AppSettings.getIsPushRegistered(context()));

            // the same token at the same version changes nothing
            refreshToken();
            assertTrue(AppSettings.getIsPushRegistered(context()));

            // A pause and resume logs in again; with the flag already set, the page must show that
            // no add was sent.
            main.pause().resume();
            assertTrue(hubPage(main).contains("Push add: no"));
        } finally {
            hub.stop();
        }
    }

    /**
     * Arguments alternate key, value, so the count must be even; an odd count throws while reading
     * the last value.
     */
    private static void receive(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(TorlevioFcmListenerService.class, message).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Each call posts one message whose text names the severity, then checks the notification
     * under the expected id.
     */
    private static void assertPosted(String severity, int id, String channel, int icon) {
        receive("contentTitle", "Hub", "message", "severity " + severity, "severity", severity);
        Notification posted = notifications().getNotification(id);
        assertEquals(channel, posted.getChannelId());
        assertEquals(icon, posted.getSmallIcon().getResId());
        assertEquals("severity " + severity, posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void severityPicksNotificationIdChannelAndIcon() {
        assertPosted("5", 20005, "torlevio_alarm_channel", R.drawable.alarm);
        assertPosted("3", 20003, "torlevio_latch_channel", R.drawable.latch);
        assertPosted("4", 20004, "torlevio_warn_channel", R.drawable.warn);
        assertPosted("2", 20002, "torlevio_info_channel", R.drawable.info);
        assertPosted("1", 20001, "torlevio_info_channel", R.drawable.error);
        // Severities 9 and "high" both fall to id 20000, so the second replaces the first; seven
        // posts leave six notifications.
        assertPosted("9", 20000, "torlevio_info_channel", R.drawable.logoalarm);
        assertPosted("high", 20000, "torlevio_info_channel", R.drawable.logoalarm);
        assertEquals(6, notifications().size());
    }

    @Test
    public void newMessageReplacesShownOneAndNoMessagePostsNothing() {
        receive("contentTitle", "Hub", "message", "Door open", "severity", "5");
        // The same severity reuses id 20005, so the second message replaces the first instead of
        // adding one.
        receive("contentTitle", "Hub", "message", "Window open", "severity", "5");
        assertEquals(1, notifications().size());
        assertEquals("Window open", notifications().getNotification(20005).extras.getString(Notification.EXTRA_TEXT));

        // A message with no text key, and one with no data at all, post nothing, so the count
        // stays at 1.
        receive("contentTitle", "Hub", "severity", "4");
        receive();
        assertEquals(1, notifications().size());
    }
}
