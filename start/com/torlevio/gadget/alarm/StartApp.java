package com.torlevio.gadget.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlevio.gadget.lib.alarm.R;
import com.torlevio.hub.HubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Random;

/**
 * The start command (./start): Robolectric hosts the app. It starts the hub stand-in on a free
 * loopback port, points the app at it, starts the app through its launcher intent, lets the login
 * finish and prints the screen. Given -Dhub.id and -Dhub.password, it types them into the settings
 * dialog, taps OK and prints the screen again. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HubServer hub = new HubServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // a device has an id of its own; the host gives this one a random one
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
            // The base URL has to be stored before the activity is built, because the login starts
            // during setup.
            new AppSettings(context).setNewBaseUrl(hub.getBaseUrl());
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Resolving the class from the launcher intent runs whichever subclass the manifest
            // launches, not only the base activity.
            Class<? extends TorlevioAlarmActivity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(TorlevioAlarmActivity.class);
            TorlevioAlarmActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            awaitLogin(activity);
            printScreen("After start, hub stand-in at " + hub.getBaseUrl(), activity);

            String hubId = System.getProperty("hub.id", "");
            // The hub id is typed in only when the settings dialog is open; otherwise the first
            // screen is all that gets printed.
            if (!hubId.isEmpty() && activity.settingsDialog != null && activity.settingsDialog.isShowing()) {
                Dialog dialog = activity.settingsDialog;
                ((EditText) dialog.findViewById(R.id.edittext_user)).setText(hubId);
                ((EditText) dialog.findViewById(R.id.edittext_password)).setText(System.getProperty("hub.password", ""));
                dialog.findViewById(R.id.settingsOKButton).performClick();
                awaitLogin(activity);
                printScreen("After OK with hub id " + hubId, activity);
            }
        } finally {
            hub.stop();
        }
    }

    /**
     * Sleeps 50 ms and then runs the main looper's queued work, repeating until the progress
     * dialog is cleared or 20 s have passed. The do-while makes sure queued work runs at least
     * once, even when no progress dialog is open.
     */
    private static void awaitLogin(TorlevioAlarmActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.m_progressDialog != null && System.currentTimeMillis() < end);
    }

    private static void printScreen(String title, TorlevioAlarmActivity activity) {
        StringBuilder screen = new StringBuilder("\n===== " + title + " =====\n");
        ShadowWebView webView = shadowOf(activity.m_myWebView);
        // Tries loadDataWithBaseURL first, then loadData, then a loaded URL, and prints only the
        // first one found.
        ShadowWebView.LoadDataWithBaseURL page = webView.getLastLoadDataWithBaseURL();
        if (page != null)
            screen.append("Page (base URL ").append(page.baseUrl).append("):\n").append(page.data).append('\n');
        else if (webView.getLastLoadData() != null)
            screen.append("Page:\n").append(webView.getLastLoadData().data).append('\n');
        else if (webView.getLastLoadedUrl() != null)
            screen.append("Page URL: ").append(webView.getLastLoadedUrl()).append('\n');
        for (Dialog dialog : new Dialog[]{activity.settingsDialog, activity.alertDialog}) {
            if (dialog != null && dialog.isShowing()) {
                screen.append("Dialog:\n");
                appendTexts(dialog.getWindow().getDecorView(), screen);
            }
        }
        System.out.println(screen);
    }

    private static void appendTexts(View view, StringBuilder screen) {
        // Returning here also skips every child, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = (view instanceof Button) ? "[button] " : (view instanceof EditText) ? "[field " + text.getHint() + "] " : "";
            // Buttons and fields are printed even when empty, and fields are tagged with their
            // hint; plain text views are printed only when they have text.
            if (text.length() > 0 || view instanceof EditText || view instanceof Button)
                screen.append("  ").append(kind).append(text.getText()).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                appendTexts(((ViewGroup) view).getChildAt(i), screen);
    }
}
