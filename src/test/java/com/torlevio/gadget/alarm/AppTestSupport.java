package com.torlevio.gadget.alarm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps one class loader for all tests, so AppSettings' process-wide caches are reset
 * before each test, as a new process would start them.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void resetAppSettings(boolean withoutNativeLogin) {
        // a device has an id of its own
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        setStatic("s_resourcesBaseUrlAsString", null);
        setStatic("s_resourcesHttpsLoginUrlAsString", null);
        setStatic("s_pushData", null);
        setStatic("s_isPushRegistered", null);
        setStatic("s_appVersionCode", Integer.MIN_VALUE);
        setStatic("s_hasSetIsUsingFcmForPush", false);
        // the build setting torlevioIsNotNativeLogin, as read once per process
        setStatic("s_hasSetIsNotNativeLogin", true);
        setStatic("s_isNotNativeLogin", withoutNativeLogin);
    }

    /** Points the app at the hub, as a new install configured for it would start. */
    static void useHub(String baseUrl) {
        useHub(baseUrl, false);
    }

    /** withoutNativeLogin: the build setting torlevioIsNotNativeLogin (web-login mode). */
    static void useHub(String baseUrl, boolean withoutNativeLogin) {
        resetAppSettings(withoutNativeLogin);
        new AppSettings(context()).setNewBaseUrl(baseUrl);
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void storeHub(String hubId, String pwd) {
        AppSettings.updateCredentialsHub(context(), hubId, null, pwd, pwd, null, true);
    }

    /** Waits until the login that a resume started has finished (the wait cursor is gone). */
    static void awaitLogin(TorlevioAlarmActivity activity) {
        waitUntil(() -> activity.m_progressDialog == null);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    private static void setStatic(String name, Object value) {
        try {
            Field field = AppSettings.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
