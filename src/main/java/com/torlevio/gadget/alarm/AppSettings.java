/*
 * Keeps the app's settings in one private SharedPreferences file: server URLs built from string
 * resources, the install id, device name, version data, push registration state and stored login
 * credentials. Instance methods build URLs on first use and cache them per AppSettings object.
 * Static methods read and write the preferences under one process-wide ReentrantLock; because the
 * lock is reentrant, a method holding it can call another that locks again, as
 * updateCredentialsHub does through getCredentialsHubAll. Several values stay in static fields
 * after the first read, so later changes reach them only through this class's save methods. Hub
 * credentials share one user secret stored under "Pwd".
 */
package com.torlevio.gadget.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import com.torlevio.gadget.lib.alarm.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public final class AppSettings {
    private static final String PREFS_NAME = "TorlevioAlarm_PrefsFile";
    private static final String PREFS_CREDENTIALS_NAME = "CredentialsList";
    private static final String PREFS_CREDENTIALS_HUB_NAME = "HubCredentialsList";
    private static final String PREFS_INSTALLID_NAME = "InstallId";
    private static final String PACKAGE_NAME_PREFIX = "com.torlevio.gadget.";
    private static final String PACKAGE_NAME_POSTFIX_ALARM_DEFAULT_BAD_APPNAME = "alarm";
    private static final String PACKAGE_NAME_POSTFIX_ALARM_DEFAULT_APPNAME = "cosesyalarm";

    public static final String htmlBeginPage = "<html><body>";
    public static final String htmlEndPage = "</body></html>";

    /**
     * Guards each read-modify-write of the preferences file and the locked lazy loads; being
     * reentrant, nested locking by the same thread does not block.
     */
    private static final ReentrantLock m_settingsLock = new ReentrantLock();
    /**
     * Process-wide caches of resource strings; setNewBaseUrl can replace the base at runtime, and
     * the new base then applies to every instance.
     */
    private static String s_resourcesBaseUrlAsString = null, s_resourcesHttpsLoginUrlAsString = null;
    private URL m_httpsLoginUrl = null;
    private String m_httpsLoginUrlAsString = null, m_httpsResetPwdUrlAsString  = null, m_loginURLSearch = null, m_httpsBaseUrlAsString = null;
    private Context m_context;
    /**
     * Cached push id paired with the version code it was saved with; null until first loaded, then
     * updated by savePushRegistrationIdForReal.
     */
    private static Pair<String, Integer> s_pushData = null;
    /**
     * Boxed so that null can mean the flag has not yet been read from preferences.
     */
    private static Boolean s_isPushRegistered = null;
    /**
     * Integer.MIN_VALUE marks the version code as not yet read; after a failed lookup it stays so,
     * and the next call tries again.
     */
    private static int s_appVersionCode = Integer.MIN_VALUE;
    /**
     * Each value has a flag that records whether it was already read from resources; these loads
     * do not take the lock.
     */
    private static boolean s_hasSetIsUsingFcmForPush = false, s_isUsingFcmForPush = false;
    private static boolean s_hasSetIsNotNativeLogin = false, s_isNotNativeLogin = false;

    public AppSettings(Context context)
    {
        m_context = context;
    }

    public URL getHttpsLoginUrl()
    {
        // Both URL fields are built together on first use, see SetupUrls.
        if (m_httpsLoginUrl == null) { SetupUrls(); }
        return m_httpsLoginUrl;
    }

    public String getHttpsBaseUrlAsString()
    {
        if (m_httpsBaseUrlAsString == null) { SetupUrls(); }
        return m_httpsBaseUrlAsString;
    }

    private void SetupUrls()
    {
        try {
            m_httpsLoginUrl = new URL(getHttpsLoginUrlAsString());
            m_httpsBaseUrlAsString = m_httpsLoginUrl.getProtocol() + "://" + m_httpsLoginUrl.getAuthority();
        }
        catch (Exception x)
        {
            m_httpsBaseUrlAsString = "";
            try { m_httpsLoginUrl = new URL(""); } catch (MalformedURLException e) { e.printStackTrace();  }
            x.printStackTrace();
        }
    }

    /**
     * Reads the resource flag once per process and serves the static copy afterwards.
     */
    public boolean isWithoutNativeLogin() {
        if (!s_hasSetIsNotNativeLogin) {
            s_isNotNativeLogin = m_context.getResources().getBoolean(R.bool.torlevioIsNotNativeLogin);
            s_hasSetIsNotNativeLogin = true;
        }
        return s_isNotNativeLogin;
    }

    /**
     * Joins the base and the login path with no separator in between, so any slash must come from
     * the resource strings; the result is cached per instance until setNewBaseUrl clears it.
     */
    public String getHttpsLoginUrlAsString()
    {
        if (m_httpsLoginUrlAsString == null) {
            final String baseUrl = getResourcesBaseUrlAsString();
            m_httpsLoginUrlAsString = baseUrl + getResourcesLoginUrlAsString();
        }
        return m_httpsLoginUrlAsString;
    }

    public String getResourcesLoginUrlAsString()
    {
        if (s_resourcesHttpsLoginUrlAsString == null) {
            s_resourcesHttpsLoginUrlAsString = m_context.getString(R.string.httpsLoginUrlAsString);
        }
        return s_resourcesHttpsLoginUrlAsString;
    }

    /**
     * Same one-time read as isWithoutNativeLogin, but static, so callers need only a Context.
     */
    public static boolean getIsUsingFcmForPush(Context context) {
        if (!s_hasSetIsUsingFcmForPush) {
            s_isUsingFcmForPush = context.getResources().getBoolean(R.bool.torlevioIsFcmUsedForPush);
            s_hasSetIsUsingFcmForPush = true;
        }
        return s_isUsingFcmForPush;
    }

    public String getResourcesBaseUrlAsString()
    {
        if (s_resourcesBaseUrlAsString == null) {
            s_resourcesBaseUrlAsString = m_context.getString(R.string.httpsBaseUrlAsString);
        }
        return s_resourcesBaseUrlAsString;
    }

    /**
     * Built like the login URL string, from the current base plus a resource path, and cached per
     * instance.
     */
    public String getHttpsResetPwdUrlAsString()
    {
        if (m_httpsResetPwdUrlAsString == null) {
            final String baseUrl = getResourcesBaseUrlAsString();
            m_httpsResetPwdUrlAsString = baseUrl + m_context.getString(R.string.httpsResetPwdUrlAsString);
        }
        return m_httpsResetPwdUrlAsString;
    }

    public String getLoginURLSearch()
    {
        if (m_loginURLSearch == null) {
            m_loginURLSearch = m_context.getString(R.string.loginURLSearch);
        }
        return m_loginURLSearch;
    }

    /**
     * Replaces the process-wide base, which also feeds instances created later, but clears only
     * this instance's derived strings and rebuilds its URLs at once; other existing instances keep
     * the strings they already built. The cached login path is kept, since it does not depend on
     * the base.
     */
    public void setNewBaseUrl(String newBaseUrlAsString) {
        s_resourcesBaseUrlAsString = newBaseUrlAsString;
        m_loginURLSearch = null;
        m_httpsResetPwdUrlAsString = null;
        m_httpsLoginUrlAsString = null;
        SetupUrls();
    }

    /**
     * Writes the "User" and shared "Pwd" keys; getCredentialsHubAll calls it with an empty user
     * after migrating, so the migration runs only once.
     */
    private static void saveUserSettingsObsoleted(Context context, String usr, String pwd)
    {
        m_settingsLock.lock();
        try {
            // The commit below writes synchronously before the lock is released.
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putString("User", usr);
            settingsEditor.putString("Pwd", pwd);
            settingsEditor.commit();
        }
        finally {
            m_settingsLock.unlock();
        }
    }

    public static void saveDeviceName(Context context, String newDeviceName) {
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putString("DeviceName", newDeviceName);
            settingsEditor.commit();
        }
        finally {
            m_settingsLock.unlock();
        }
    }

    /**
     * Returns "" when no user is stored; getCredentialsHubAll treats "" as nothing to migrate.
     */
    private static String GetUserObsoleted(Context context)
    {
        String retVal;
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            retVal = settings.getString("User", "");
        }
        finally {
            m_settingsLock.unlock();
        }
        return retVal;
    }

    /**
     * Reads "Pwd", the user secret shared by all hubs, or "" when none is stored.
     */
    private static String GetPwdUserSecretShared(Context context)
    {
        String retVal;
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            retVal = settings.getString("Pwd", "");
        }
        finally {
            m_settingsLock.unlock();
        }
        return retVal;
    }

    /**
     * Returns the stored install id, or creates and stores one on first call. A new id is the
     * ANDROID_ID plus "-" and the first 8 hex characters of a random UUID, or a whole random UUID
     * when ANDROID_ID is null or empty; when hub credentials already exist, the plain ANDROID_ID
     * is used. The lock is not held while the id is built, so the store step reads the key again
     * first.
     */
    public static String getInstallId(Context context)
    {
        String retVal;
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            retVal = settings.getString(PREFS_INSTALLID_NAME, "");
        }
        finally {
            m_settingsLock.unlock();
        }

        // A stored id returns here, so the id stays the same across calls until the preferences
        // file is cleared.
        if ((retVal != null) && (!retVal.equals("")))
            return retVal;

        // Besides reading, this call may migrate the stored user into the hub list and write
        // preferences.
        final ArrayList<CredentialItemHub> existingHubs = getCredentialsHubAll(context);
        retVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ((existingHubs == null) || (existingHubs.isEmpty())) {
            // For example, an ANDROID_ID of "abc" becomes "abc-" followed by 8 UUID characters, 12
            // characters in all.
            if ((retVal != null) && (!retVal.isEmpty()))
                retVal += "-" + UUID.randomUUID().toString().substring(0, 8);
            else
                retVal = UUID.randomUUID().toString();
        }
        m_settingsLock.lock();
        try {
            // An id that another thread stored meanwhile is kept.
            final String storedId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_INSTALLID_NAME, "");
            if (!storedId.isEmpty())
                return storedId;
            SharedPreferences.Editor settingsEditor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            settingsEditor.putString(PREFS_INSTALLID_NAME, retVal);
            settingsEditor.commit();
        }
        finally {
            m_settingsLock.unlock();
        }
        return retVal;
    }

    /**
     * Returns the saved device name, or derives one and saves it so that later calls return the
     * same text. The derived name is "Smart" followed by the ANDROID_ID; a null id gives
     * "Smartnull", because string concatenation writes null that way.
     */
    public static String GetDeviceName(Context context)
    {
        String retVal;
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            retVal = settings.getString("DeviceName", "");
            if ((retVal == null) || (retVal.equals(""))) {

                try {
                    retVal = "Smart" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ex) {
                    // Fallback used when the id lookup throws: "Smart" plus ten digits in five
                    // two-digit fields, namely years since 2000, month 1 to 12, day, hour and
                    // minute, in local time.
                    Date date = new Date();
                    retVal = "Smart" + String.format("%1$02d%2$02d%3$02d%4$02d%5$02d",
                                    date.getYear() - 100, // years since 2000
                                    date.getMonth() + 1,  // months start with zero
                                    date.getDate(),
                                    date.getHours(),
                                    date.getMinutes()
                            );
                }

                SharedPreferences.Editor settingsEditor = settings.edit();
                settingsEditor.putString("DeviceName", retVal);
                settingsEditor.commit();
            }
        }
        finally {
            m_settingsLock.unlock();
        }
        return retVal;
    }

    /**
     * The sentinel is checked outside the lock, so two threads may both look the value up; both
     * then store the same value.
     */
    public static int getVersionCode(Context context) {
        if (s_appVersionCode == Integer.MIN_VALUE) {
            m_settingsLock.lock();
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                s_appVersionCode = pinfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                m_settingsLock.unlock();
            }
        }
        return s_appVersionCode;
    }

    /**
     * Not cached, unlike getVersionCode; returns "" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String retVal = "";
        m_settingsLock.lock();
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                retVal = pinfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                m_settingsLock.unlock();
            }
        return retVal;
    }
    /**
     * Joins the localized prefix and the version name with one space.
     */
    public static CharSequence getVersionText(Context context) {
        return context.getString(R.string.version_prefix) + ' ' + getVersionName(context);
    }

    public static String getAppName(Context context) {
        // Strips the package prefix; "com.torlevio.gadget.alarm" gives "alarm", which is reported as
        // "cosesyalarm", and any other suffix is returned unchanged.
        final String retVal = context.getPackageName().replace(PACKAGE_NAME_PREFIX, "");
        if (retVal.equals(PACKAGE_NAME_POSTFIX_ALARM_DEFAULT_BAD_APPNAME))
            return PACKAGE_NAME_POSTFIX_ALARM_DEFAULT_APPNAME;
        return retVal;
    }

    /**
     * Returns one of two fixed values, chosen by whether the device runs API level HONEYCOMB or
     * later.
     */
    public static int getSourceVersion(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return 8527;
        return 1111;
    }

    /**
     * Loads the flag once, defaulting to false, then serves the static copy; saveIsPushRegistered
     * and savePushRegistrationIdForReal keep that copy in step with what they write.
     */
    public static boolean getIsPushRegistered(Context context) {
        if (s_isPushRegistered == null) {
            m_settingsLock.lock();
            try {
                final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                s_isPushRegistered = settings.getBoolean("IsPushRegistered", false);
            }
            finally {
                m_settingsLock.unlock();
            }
        }
        return s_isPushRegistered;
    }
    /**
     * The preference and the static cache are updated together under the lock.
     */
    public static void saveIsPushRegistered(Context context, boolean isRegistered) {
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putBoolean("IsPushRegistered", isRegistered);
            settingsEditor.commit();
            s_isPushRegistered = isRegistered;
        }
        finally {
            m_settingsLock.unlock();
        }
    }

    /**
     * Returns the push id and the version code it was saved with, from a static cache filled on
     * the first call. With no stored id and FCM in use, the current FirebaseInstanceId token is
     * fetched and stored; a null token leaves the id null. The version is 0 when none was stored.
     * Each call returns a new Pair holding the cached values.
     */
    public static Pair<String, Integer> getPushRegistrationId(Context context) {
        if (s_pushData == null) {
            m_settingsLock.lock();
            try {
                final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String pushId = settings.getString("PushId", null);
                if ((pushId == null) && getIsUsingFcmForPush(context)) {
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    if (refreshedToken != null) {
                        pushId = refreshedToken;
                        // Passing false keeps the save from calling back into this method while
                        // s_pushData is still null, which would repeat this same lookup.
                        savePushRegistrationIdForReal(context, false, refreshedToken);
                    }
                }
                // Read after the save above, so a freshly stored token comes with the current
                // version code.
                int pushVer = settings.getInt("PushAppVer", 0);
                s_pushData = new Pair<>(pushId, pushVer);
            }
            finally {
                m_settingsLock.unlock();
            }
        }

        return new Pair<>(s_pushData.first, s_pushData.second);
    }
    /**
     * Skips the write when both the id and the version code match the stored ones.
     */
    public static void savePushRegistrationId(Context context, String pushId) {
        savePushRegistrationIdForReal(context, true, pushId);
    }

    /**
     * Stores the id with the current version code and clears IsPushRegistered, in preferences and
     * in the caches, so getIsPushRegistered reports false until saveIsPushRegistered sets it
     * again. With doCompareToOld, an id equal to the cached one under the same version code is not
     * written; a null pushId is never skipped and is stored as given.
     */
    private static void savePushRegistrationIdForReal(Context context, boolean doCompareToOld, String pushId) {
        final int versionCode = getVersionCode(context);
        boolean doSkip = false;
        if (doCompareToOld) {
            final Pair<String, Integer> oldRegistration = getPushRegistrationId(context);
            if ((oldRegistration != null) && (pushId != null))
                if ((pushId.equals(oldRegistration.first)) && (versionCode == oldRegistration.second)) {
                    doSkip = true;
                }
        }
        if (!doSkip) {
            m_settingsLock.lock();
            try {
                final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsEditor = settings.edit();
                settingsEditor.putString("PushId", pushId);
                settingsEditor.putInt("PushAppVer", versionCode);
                settingsEditor.putBoolean("IsPushRegistered", false);
                settingsEditor.commit();
                s_pushData = new Pair<>(pushId, versionCode);
                s_isPushRegistered = false;
            } finally {
                m_settingsLock.unlock();
            }
        }
    }

    /**
     * Reads the access-item list stored as JSON under CredentialsList.
     */
    private static ArrayList<CredentialItem> getCredentialsAll(Context context){
        final Type credsArrayListType = new TypeToken<ArrayList<CredentialItem>>() {}.getType();
        return getTypedCredentialsAll(context, PREFS_CREDENTIALS_NAME, credsArrayListType);
    }
    /**
     * Returns the stored hub list, never null. If it is empty but a "User" is stored, that user
     * becomes one hub whose id is the user and whose hub password and secret are "Pwd", last used
     * 10 seconds before now with a successful login; the user key is then emptied so this runs
     * once. If the list is not empty, each item's user secret is set from the shared "Pwd".
     */
    public static ArrayList<CredentialItemHub> getCredentialsHubAll(Context context){
        final Type credsArrayListType = new TypeToken<ArrayList<CredentialItemHub>>() {}.getType();
        ArrayList<CredentialItemHub> retVal = getTypedCredentialsAll(context, PREFS_CREDENTIALS_HUB_NAME, credsArrayListType);
        if (retVal.isEmpty()) {
            final String legacyUsr = GetUserObsoleted(context);
            if (!"".equals(legacyUsr)) {
                final String legacyPwd = GetPwdUserSecretShared(context);
                // A fresh empty list is passed, so the hub list written holds only this one entry.
                updateCredentialsHubInList(context, new ArrayList<CredentialItemHub>(), legacyUsr, null, legacyPwd, legacyPwd, null, System.currentTimeMillis() - 10000, true);
                retVal = getTypedCredentialsAll(context, PREFS_CREDENTIALS_HUB_NAME, credsArrayListType);
                // "Pwd" stays: it is now the user secret shared by all hubs.
                saveUserSettingsObsoleted(context, "", legacyPwd);
            }
        }
        else {
            final String allUsrPwd = GetPwdUserSecretShared(context);
            for (CredentialItemHub curHub : retVal) {
                curHub.setUsrSecretKey(allUsrPwd);
            }
        }
        return retVal;
    }
    /**
     * Parses the JSON under the given key with Gson; a missing key, "" or text that cannot be
     * parsed gives an empty list, because parse errors are ignored and a null result is replaced.
     */
    private static <T extends CredentialItem> ArrayList<T> getTypedCredentialsAll(Context context, String prefsString, Type credsArrayListType){
        ArrayList<T> retVal = null;
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final String credentialsString = settings.getString(prefsString, "");
            try {
                final Gson gson = new Gson();
                retVal = gson.fromJson(credentialsString, credsArrayListType);
            }
            catch (Exception ex){ }
        }
        finally {
            m_settingsLock.unlock();
        }
        if (retVal == null)
            retVal = new ArrayList<>();

        return retVal;
    }

    /**
     * Finds the first item whose id matches ignoring case; with a null accessUsr that item is
     * taken, otherwise the user must match exactly, case included, and later items with the same
     * id are tried. Returns null when nothing matches.
     */
    public static CredentialItem getCredentials(Context context, String accessItemId, String accessUsr) {
        CredentialItem retVal = null;
        final ArrayList<CredentialItem> allCredentials = getCredentialsAll(context);
        for (CredentialItem curItem : allCredentials) {
            final String curId = curItem.getAccessId();
            if (curId.equalsIgnoreCase(accessItemId)) {
                if (accessUsr == null) {
                    retVal = curItem;
                    break;
                }
                final String curUsr = curItem.getAccessUsr();
                if (curUsr.equals(accessUsr)) {
                    retVal = curItem;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * First hub whose access id equals hubId ignoring case, or null.
     */
    public static CredentialItemHub getCredentialsHub(Context context, String hubId) {
        CredentialItemHub retVal = null;
        final ArrayList<CredentialItemHub> allCredentials = getCredentialsHubAll(context);
        for (CredentialItemHub curItem : allCredentials) {
            final String curId = curItem.getAccessId();
            if (curId.equalsIgnoreCase(hubId)) {
                retVal = curItem;
                break;
            }
        }
        return retVal;
    }

    /**
     * Picks the hub with the greatest last login time; on a tie the earlier item in the list wins,
     * and an empty list gives null.
     */
    public static CredentialItemHub getCredentialsHubLastUsed(Context context) {
        CredentialItemHub retVal = null;
        final ArrayList<CredentialItemHub> allCredentials = getCredentialsHubAll(context);
        for (CredentialItemHub curItem : allCredentials) {
            if ((retVal == null) || (curItem.getLastLoginMs() > retVal.getLastLoginMs()))
                retVal = curItem;
        }
        return retVal;
    }

    /**
     * Changes the first item whose id matches ignoring case: a null user and a null password
     * together remove it, otherwise both fields are overwritten even if one of them is null. With
     * no match, an item is added only when both are non-null. The list is written back only after
     * a change, and any exception drops the whole update without a trace.
     */
    public static void updateCredentials(Context context, String accessItemId, String accessUsr, String accessPwd) {
        m_settingsLock.lock();
        try {
            // Read under the same lock hold as the write, so a concurrent update is not lost.
            final ArrayList<CredentialItem> allCredentials = getCredentialsAll(context);
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            try {
                boolean wasUpdated = false;
                for (CredentialItem curItem : allCredentials) {
                    final String curId = curItem.getAccessId();
                    if (curId.equalsIgnoreCase(accessItemId)) {
                        if ((accessUsr == null) && (accessPwd == null)) {
                            // Removing inside the for-each works here only because the break below
                            // leaves the loop before the iterator advances again.
                            allCredentials.remove(curItem);
                        }
                        else {
                            curItem.setAccessPwd(accessPwd);
                            curItem.setAccessUsr(accessUsr);
                        }
                        wasUpdated = true;
                        break;
                    }
                }
                if ((!wasUpdated) && (accessUsr != null) && (accessPwd != null)) {
                    final CredentialItem newItem = new CredentialItem();
                    newItem.setAccessId(accessItemId);
                    newItem.setAccessPwd(accessPwd);
                    newItem.setAccessUsr(accessUsr);
                    allCredentials.add(newItem);
                    wasUpdated = true;
                }
                if (wasUpdated) {
                    final String credsString;
                    final Gson gson = new Gson();
                    credsString = gson.toJson(allCredentials);
                    settingsEditor.putString(PREFS_CREDENTIALS_NAME, credsString);
                    settingsEditor.commit();
                }
            }
            catch (Exception ex) { }
        }
        finally {
            m_settingsLock.unlock();
        }
    }
    /**
     * Stamps the change with the current time and applies it to the hub list read under the same
     * lock hold.
     */
    public static void updateCredentialsHub(Context context,
                                            String hubId,
                                            String hubName,
                                            String hubPwd,
                                            String usrSecretKey,
                                            String usrRole,
                                            boolean lastLoginOk) {
        // Read under the same lock hold as the write, so a concurrent update is not lost.
        m_settingsLock.lock();
        try {
            final ArrayList<CredentialItemHub> allCredentials = getCredentialsHubAll(context);
            updateCredentialsHubInList(context,
                                    allCredentials,
                                    hubId,
                                    hubName,
                                    hubPwd,
                                    usrSecretKey,
                                    usrRole,
                                    System.currentTimeMillis(),
                                    lastLoginOk);
        }
        finally {
            m_settingsLock.unlock();
        }
    }

    /**
     * Applies one change to the given list and writes the result as the hub list. Each item whose
     * hub id matches ignoring case is updated, or dropped when hubPwd is null; with no match and a
     * non-null hubPwd, a new item is appended. A null or empty hubId does nothing, and an
     * exception discards the change without writing.
     */
    private static void updateCredentialsHubInList(Context context,
                                                   ArrayList<CredentialItemHub> allCredentials,
                                                   String hubId,
                                                   String hubName,
                                                   String hubPwd,
                                                   String usrSecretKey,
                                                   String usrRole,
                                                   long lastLoginMs,
                                                   boolean lastLoginOk) {
        if ((hubId == null) || (hubId.isEmpty()))
            return;
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            try {
                // Building a new list, instead of removing from the one being iterated, lets any
                // number of matching items be dropped.
                final ArrayList<CredentialItemHub> newAllCredentials = new ArrayList<CredentialItemHub>();
                boolean wasUpdated = false;
                for (CredentialItemHub curItem : allCredentials) {
                    final String curId = curItem.getHubId();
                    boolean doDelete = false;
                    if (curId.equalsIgnoreCase(hubId)) {
                        if (hubPwd == null) {
                            doDelete = true;
                        }
                        else {
                            curItem.setHubName(hubName);
                            curItem.setHubPwd(hubPwd);
                            curItem.setUsrSecretKey(usrSecretKey);
                            curItem.setUsrRole(usrRole);
                            curItem.setLastLoginMs(lastLoginMs);
                            curItem.setLastLoginOk(lastLoginOk);
                        }
                        wasUpdated = true;
                    }
                    if (!doDelete)
                        newAllCredentials.add(curItem);
                }
                // hubId is already known to be non-null here, so only hubPwd decides whether a
                // missing hub is added.
                if ((!wasUpdated) && (hubId != null) && (hubPwd != null)) {
                    final CredentialItemHub newItem = new CredentialItemHub();
                    newItem.setHubId(hubId);
                    newItem.setHubName(hubName);
                    newItem.setHubPwd(hubPwd);
                    newItem.setUsrSecretKey(usrSecretKey);
                    newItem.setUsrRole(usrRole);
                    newItem.setLastLoginMs(lastLoginMs);
                    newItem.setLastLoginOk(lastLoginOk);
                    newAllCredentials.add(newItem);
                    wasUpdated = true;
                }
                if (wasUpdated) {
                    final String credsString;
                    final Gson gson = new Gson();
                    credsString = gson.toJson(newAllCredentials);
                    // the user secret is kept once for all hubs under "Pwd"
                    if (hubPwd != null)
                        settingsEditor.putString("Pwd", usrSecretKey);
                    settingsEditor.putString(PREFS_CREDENTIALS_HUB_NAME, credsString);
                    settingsEditor.commit();
                }
            }
            catch (Exception ex) { }
        }
        finally {
            m_settingsLock.unlock();
        }
    }

    /**
     * Clears the whole preferences file, not just the credentials: install id, device name and
     * push data go too, so getInstallId and GetDeviceName create new values on their next call.
     * The static caches, such as s_pushData and s_isPushRegistered, keep their values.
     */
    public static void deleteAllCredentialsAlsoHub(Context context) {
        m_settingsLock.lock();
        try {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.clear();
            settingsEditor.commit();
        }
        finally {
            m_settingsLock.unlock();
        }
    }
}
