/*
 * Checks that launching the app's package opens the alarm activity, and that creating that
 * activity sets up its notification channels and the JavaScript bridge. The hub is pointed at a
 * loopback address first, so no outside server is reached.
 */
package com.torlevio.gadget.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.torlevio.gadget.lib.alarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityStartsWithChannelsAndBridge() throws Exception {
        AppTestSupport.useHub("http://127.0.0.1:9");
        Context context = AppTestSupport.context();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent comes from the package manager, so this fails if the manifest's
        // launcher entry names another activity.
        assertEquals(TorlevioAlarmActivity.class.getName(), launch.getComponent().getClassName());

        // Only create() runs, so channels and bridge must already exist after onCreate alone,
        // before any resume could start a login.
        TorlevioAlarmActivity activity = Robolectric.buildActivity(TorlevioAlarmActivity.class, launch).create().get();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly four channels are expected; adding or removing a channel changes this count.
        assertEquals(4, manager.getNotificationChannels().size());
        assertNotNull(manager.getNotificationChannel("torlevio_alarm_channel"));
        WebView webView = activity.findViewById(R.id.web_engine);
        // Other tests fetch the bridge under this same name, so renaming it breaks them all.
        assertNotNull(shadowOf(webView).getJavascriptInterface("nativeInterface"));
    }
}
