/*
 * Lets JavaScript in a WebView call native code: each @JavascriptInterface method can be called
 * from page script, and results go back as JSON strings built with Gson. Device discovery runs in
 * an AsyncTask, but getuFound and testNabto return the last cached list at once, so each call
 * reports the previous search and starts a new one. Hub and access credentials are read from and
 * written to AppSettings, keyed by hub id or by item id and user. Connection and localhost-load
 * methods parse the port string and pass the call to the helper from the activity callback. Parse
 * failures and a missing callback are silently ignored, and the result getters substitute an error
 * response.
 */
package com.torlevio.gadget.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.torlevio.gadget.alarm.Video.TorlevioNabtoVideoPlayerActivity;
import com.torlevio.u.discovery.DiscoverGateways;
import com.torlevio.u.discovery.NabtoInfo;
import com.torlevio.u.discovery.NetworkDiagnostics;
import com.torlevio.u.nabto.UDeviceResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class TorlevioJavascriptInterface {
    /**
     * Serves as the Context for settings lookups, as the starter of intents and as the target for
     * UI-thread posting.
     */
    Activity m_Activity;
    /**
     * May be null; every method that uses it checks first and then returns an empty or error
     * result instead of calling it.
     */
    ITorlevioJavascriptInterfaceCallback m_activityCallback = null;

    TorlevioJavascriptInterface(Activity activity, ITorlevioJavascriptInterfaceCallback callbackInterface) {
        m_Activity = activity;
        m_activityCallback = callbackInterface;
    }


    //Data objects serialized to JSON:
    public class UFoundInfo {
        public String uid;
        public String uip;
        /**
         * Set to a fixed protocol tag for every entry by getuFound.
         */
        public String uprotocol;
    }
    public class HubInfo {
        public String hubid;
        public String hubname;
        /**
         * Whole seconds since the last stored login; getHubInfoFromCredentials uses 10 seconds
         * when the computed age is zero or negative.
         */
        public long secsincelogin;
        public boolean lastloginok;
    }
    public class HubCredentials {
        /**
         * Gson serializes fields whatever their access modifier, so this package-private field
         * still appears as a nested object in the JSON.
         */
        HubInfo hubinfo;
        public String hubpwd;
        public String usersecret;
        public String appname;
        public int apprev;
        public String phonename;
        public String phoneid;
        public String pushid;
        public String devicetype;
        /**
         * Set to true only when a non-null push registration id exists; see
         * getHubCredentialsAsJson.
         */
        public boolean pushadd;
    }

    /**
     * Does nothing; its only effect is that a call from script succeeds when this object is
     * attached to the WebView.
     */
    @JavascriptInterface
    public void hasNativeAccess() {
    }

    @JavascriptInterface
    public void showToast(final String msgeToast) {
        // JavaScript bridge calls arrive on a background thread rather than the UI thread, so the
        // toast is posted to the UI thread.
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(m_Activity, msgeToast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void openWebBrowser(String urlToOpen) {
        // Hands the URL to whatever activity the system resolves for ACTION_VIEW, instead of
        // loading it in the WebView.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
        m_Activity.startActivity(browserIntent);
    }

    @JavascriptInterface
    public void startuSearchAsync() {
        // Calls from script pass true for resetLatestListIfNotOccupied, whereas getuFound and
        // testNabto pass false.
        startuSearchAsyncForReal(true);
    }

    /**
     * Runs discovery off the UI thread, and onPostExecute drops the returned list, so callers only
     * see results through getLatestDiscoveredNabtosClone.
     */
    public void startuSearchAsyncForReal(final boolean resetLatestListIfNotOccupied) {
        AsyncTask<Context, Void, ArrayList<NabtoInfo>> discoverTask = new AsyncTask<Context, Void, ArrayList<NabtoInfo>>() {
            @Override
            protected ArrayList<NabtoInfo> doInBackground(Context... contexts) {

                ArrayList<NabtoInfo> listNabtos = null;
                try {
                    try {
                        // An IOException is only printed, and any other exception is caught too;
                        // in both cases null is returned and then ignored.
                        listNabtos = DiscoverGateways.findAllReturnLatestIfOccupied(contexts[0], new NetworkDiagnostics(), resetLatestListIfNotOccupied);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    listNabtos = null;
                }

                return listNabtos;
            }

            @Override
            protected void onPostExecute(ArrayList<NabtoInfo> listNabtos) {

            }
        };

        discoverTask.execute(m_Activity); //The Async task needs the context.
    }

    @JavascriptInterface
    public String getuFound() {
        // Returns the results of the previous search right away; the search started just below is
        // still running and shows up only in a later call. Example: a cached list of two hosts
        // yields a JSON array of two objects with uid, uip and uprotocol.
        Gson gson = new GsonBuilder().create();

        //start new search, but return the current result
        startuSearchAsyncForReal(false);

        ArrayList<UFoundInfo> listuFound = new ArrayList<>();
        ArrayList<NabtoInfo> listNabtos = DiscoverGateways.getLatestDiscoveredNabtosClone();
        // A null or empty list gives the JSON text [] rather than null.
        if((listNabtos!=null)&&(listNabtos.size()>0)) {
            for (NabtoInfo curNabtoInfo : listNabtos) {
                UFoundInfo curuFound = new UFoundInfo();
                // The discovered host name becomes the device id seen by script.
                curuFound.uid = curNabtoInfo.getHostName();
                curuFound.uprotocol = "NABTO";
                curuFound.uip = curNabtoInfo.getIp();
                listuFound.add(curuFound);

            }
        }

        String retVal = gson.toJson(listuFound);
        return retVal;
    }

    @JavascriptInterface
    public void showLive(final String udeviceId, final String camUsr, final String rtspPortNbString, final String rtspPath, String webPortNb, String clipPath) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Falls back to 554, the standard RTSP port, when the string is null or not an
                // integer, because parseInt throws in both cases.
                int rtspPortNb = 554;
                try {
                    rtspPortNb = Integer.parseInt(rtspPortNbString);
                }
                catch (Exception e)
                {}

                Intent intent = new Intent(m_Activity, TorlevioNabtoVideoPlayerActivity.class);
                intent.putExtra("videoplayer_udeviceid", udeviceId);
                intent.putExtra("videoplayer_playport", rtspPortNb);
                // The password is looked up from stored access credentials for this device and
                // user, so script does not pass it; it is null when nothing is stored.
                String camPwd = getStoredAccess(udeviceId, camUsr);
                intent.putExtra("videoplayer_playusr", camUsr); //camera user name.
                intent.putExtra("videoplayer_playpwd", camPwd); //camera password.
                intent.putExtra("videoplayer_playpath", rtspPath);
                m_Activity.startActivityForResult(intent, TorlevioAlarmActivity.SHOWING_VIDEO_NATIVE_VIEW_RESULT); //we do not care about result

            }
        });
    }

    //Returns the stored hubs as a json string
    @JavascriptInterface
    public String getHubInfos() {
        Gson gson = new GsonBuilder().create();

        ArrayList<HubInfo> listHubs = new ArrayList<>();
        // Hubs without a stored user secret are left out, because getHubInfoFromCredentials
        // returns null for them.
        ArrayList<CredentialItemHub> hubs = AppSettings.getCredentialsHubAll(m_Activity.getApplicationContext());
        for(CredentialItemHub curHubCredential : hubs)
        {
            HubInfo curHub = getHubInfoFromCredentials(curHubCredential);
            if(curHub!=null)
                listHubs.add(curHub);
        }

        String retVal = gson.toJson(listHubs);
        return retVal;
    }

    /**
     * Returns null for a null credential or one with no user secret; otherwise it copies the id
     * and name and works out the login age. Example: a last login 95,500 ms ago gives
     * secsincelogin 95 through long division; a stored time equal to now or in the future gives
     * 10.
     */
    private HubInfo getHubInfoFromCredentials(CredentialItemHub hubCred)
    {
        HubInfo curHub = null;
        if(hubCred!=null) {
            if (hubCred.getUsrSecretKey() != null) { //only if a user secret is stored
                curHub = new HubInfo();
                curHub.hubid = hubCred.getHubId();
                curHub.hubname = hubCred.getHubName();
                long msSinceLogin = System.currentTimeMillis() - hubCred.getLastLoginMs();
                if (msSinceLogin <= 0) //if not available, we will set it to a short time ago instead...
                    msSinceLogin = 10000;
                curHub.secsincelogin = msSinceLogin / 1000;
                curHub.lastloginok = hubCred.getLastLoginOk();
            }
        }
        return curHub;
    }

    @JavascriptInterface
    public String getHubCredentialsDefault() {
        //find the last used hub credentials
        CredentialItemHub lastHub = AppSettings.getCredentialsHubLastUsed(m_Activity.getApplicationContext());

        // With no last-used hub, an empty credential object is sent, so the reply still carries
        // the app and phone fields.
        if(lastHub==null)
        {
            lastHub = new CredentialItemHub();  //send an empty hub
        }

        return getHubCredentialsAsJson(lastHub);
    }

    @JavascriptInterface
    public String getHubCredentials(String hubId) {
        CredentialItemHub hubCredential = AppSettings.getCredentialsHub(m_Activity.getApplicationContext(), hubId);
        return getHubCredentialsAsJson(hubCredential);
    }

    /**
     * Builds the full credential payload for the page: hub info, password and secret from the
     * stored item, plus app name, revision, phone name, install id and push id from AppSettings.
     */
    private String getHubCredentialsAsJson(CredentialItemHub hubCredential) {
        String v = null;

        Gson gson = new GsonBuilder().create();

        HubCredentials retVal = new HubCredentials();
        // hubinfo becomes null when no user secret is stored, even if a password is stored.
        retVal.hubinfo = getHubInfoFromCredentials(hubCredential);
        retVal.hubpwd = hubCredential.getHubPwd();
        retVal.usersecret = hubCredential.getUsrSecretKey();
        retVal.appname = AppSettings.getAppName(m_Activity.getApplicationContext());
        retVal.apprev = AppSettings.getSourceVersion(m_Activity.getApplicationContext());
        retVal.phonename = AppSettings.GetDeviceName(m_Activity.getApplicationContext());
        retVal.phoneid = AppSettings.getInstallId(m_Activity.getApplicationContext());
        retVal.devicetype = "android";
        retVal.pushadd = false;
        Pair<String, Integer> pushId = AppSettings.getPushRegistrationId(m_Activity.getApplicationContext());
        // pushadd turns true whenever a non-null push id exists.
        if(pushId!=null)
            if (pushId.first != null) {
                retVal.pushid = pushId.first;
                boolean isPushRegistered = AppSettings.getIsPushRegistered(m_Activity.getApplicationContext());
                retVal.pushadd = true;
            }

        v = gson.toJson(retVal);
        return v;
    }

    @JavascriptInterface
    public void updateHubCredentials(String newCredentialsItem) {
        //Save incoming JSON: phone name into preferences, hub credentials into the hub list
        try {
            Gson gson = new GsonBuilder().create();

            // Parses JSON from script in the HubCredentials shape; malformed JSON or any failure
            // while saving ends in the empty catch, so script gets no error signal.
            HubCredentials hubCred = gson.fromJson(newCredentialsItem, HubCredentials.class);
            if (hubCred != null) {
                // An absent or empty phone name leaves the stored device name unchanged.
                if(hubCred.phonename!=null)
                    if(!hubCred.phonename.isEmpty())
                    {
                        AppSettings.saveDeviceName(m_Activity.getApplicationContext(), hubCred.phonename);
                    }
                // Without a non-empty hub id nothing is written to the hub list, even if a
                // password or secret was supplied.
                if((hubCred.hubinfo!=null)&&(hubCred.hubinfo.hubid != null))
                    if(hubCred.hubinfo.hubid.length()>0)
                    {
                        AppSettings.updateCredentialsHub(m_Activity.getApplicationContext(), hubCred.hubinfo.hubid, hubCred.hubinfo.hubname, hubCred.hubpwd, hubCred.usersecret, null, true);
                    }

            }
        }
        catch (Exception e)
        {}
    }

    @JavascriptInterface
    public void deleteHubCredentials(String hubId) {
        // Reuses updateCredentialsHub with null name, password and secret for the given hub id.
        AppSettings.updateCredentialsHub(m_Activity.getApplicationContext(), hubId, null, null, null, null,true);
    }

    @JavascriptInterface
    public String getStoredAccess(String itemId, String itemUsr) {
        String camPwd = null;
        CredentialItem credItem = AppSettings.getCredentials(m_Activity, itemId, itemUsr);
        if(credItem!=null)
            camPwd = credItem.getAccessPwd();
        return camPwd;
    }

    @JavascriptInterface
    public void setStoredAccess(String itemId, String itemUsr, String itemPwd) {
        // Stores the password under the item id and user pair that getStoredAccess later reads.
        AppSettings.updateCredentials(m_Activity, itemId, itemUsr, itemPwd);
    }

    @JavascriptInterface
    public String testNabto() {
        Gson gson = new GsonBuilder().create();

        //start new search, but return the current result
        startuSearchAsyncForReal(false);

        ArrayList<NabtoInfo> listNabtos = DiscoverGateways.getLatestDiscoveredNabtosClone();
        String retVal = gson.toJson(listNabtos);
        showToast(retVal);
        return retVal;
    }

    @JavascriptInterface
    public String testNabtoFetch() {
        String retVal = "";

        // Without a callback the reply is an empty string; an exception from the callback becomes
        // the fixed text Internal System Error.
        if(m_activityCallback == null)
        {
            retVal = "";
        }
        else
        {
            try {
                retVal = m_activityCallback.testNabtoFetch();
            } catch (Exception e) {
                retVal = "Internal System Error";
            }
        }
        return retVal;
    }

    /**
     * Parses the port and asks the callback's helper for the tunnel state. A bad port, a missing
     * callback, an exception or a null result all collapse to msg error with resval 0.
     */
    private UDeviceResponse getuOpenConnectionResultAsResponse(String udeviceId, String devicePortStr) {
        //returns the complete UDeviceResponse

        UDeviceResponse curuResponse = null;

        try {

            int devicePortNb = Integer.parseInt(devicePortStr);
            if (m_activityCallback != null) {
                curuResponse = m_activityCallback.getNabtoHelper().getuOpenConnectionResultAsResponse(udeviceId, devicePortNb);
            }
        } catch (Exception e) {
        }

        if (curuResponse == null) {
            curuResponse = new UDeviceResponse();
            curuResponse.msg = "error";
            curuResponse.resval = 0;
        }

        return curuResponse;

    }

    @JavascriptInterface
    public void startOpenConnection(String udeviceId, String devicePortStr, String someTokenId) {
        try {
            int devicePortNb = Integer.parseInt(devicePortStr);
            if (m_activityCallback != null) {
                m_activityCallback.getNabtoHelper().openTunnel(m_Activity, udeviceId, devicePortNb);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public String getuOpenConnectionResult(String udeviceId, String devicePortStr, String someTokenId) {
        String retVal = null;
        UDeviceResponse curuResponse = getuOpenConnectionResultAsResponse(udeviceId, devicePortStr);

        Gson gson = new GsonBuilder().create();
        retVal = gson.toJson(curuResponse);

        return retVal;

    }

    @JavascriptInterface
    public void closeConnection(String udeviceId, String devicePortStr, String someTokenId) {
        try {
            int devicePortNb = Integer.parseInt(devicePortStr);
            if (m_activityCallback != null) {
                m_activityCallback.getNabtoHelper().closeTunnel(udeviceId, devicePortNb);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void startuLocalhostUrlLoad(String udeviceId, String urlToLoad, String devicePortStr, String someTokenId) {
        try {
            int devicePortNb = Integer.parseInt(devicePortStr);
            if (m_activityCallback != null) {
                m_activityCallback.getNabtoHelper().startuLocalhostUrlLoad(m_Activity, udeviceId, devicePortNb, urlToLoad, someTokenId);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public String getuLocalhostUrlLoadResult(String udeviceId, String someTokenId) {
        String retVal = null;
        UDeviceResponse retResponse = null;
        try {
            if (m_activityCallback != null) {
                retResponse = m_activityCallback.getNabtoHelper().getuLocalhostUrlLoadResult(m_Activity, udeviceId, someTokenId);
            }
        } catch (Exception e) {
        }

        // Uses the same error fallback as the connection result, so script always receives a JSON
        // object carrying msg and resval.
        if(retResponse==null)
        {
            retResponse = new UDeviceResponse();
            retResponse.msg = "error";
            retResponse.resval = 0;
        }

        Gson gson = new GsonBuilder().create();
        retVal = gson.toJson(retResponse);

        return retVal;
    }

}
