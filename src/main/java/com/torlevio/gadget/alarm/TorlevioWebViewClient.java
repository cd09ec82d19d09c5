/*
 * Customizes WebView navigation and error handling, and performs a native form login whose cookies
 * are copied into the WebView's cookie store. Registered listeners hear about four things: a
 * request for the account-data URL, finished http pages, pages matching the login-page search
 * string, and, when isWithoutNativeLogin is set, a 404 or a connection-level error on a URL under
 * the HTTPS base URL. reloadDataIncludingReLogin posts the last-used hub id and password plus
 * device and push fields to the login URL. It judges success by whether the reply lacks the
 * login-page marker, and only then installs the cookies.
 */
package com.torlevio.gadget.alarm;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TorlevioWebViewClient extends WebViewClient {
    /**
     * Filled only through setOnLoginFailureListener; every listener callback in this class
     * iterates this one list.
     */
    private List<ITorlevioWebViewClientListeners> m_Listeners = new ArrayList<ITorlevioWebViewClientListeners>();
    final Context m_Context;
    /**
     * Instance settings supply the URLs, the login-page search string and the native-login flag;
     * static AppSettings calls use m_Context instead.
     */
    protected AppSettings m_appSettings = null;

    public TorlevioWebViewClient(Context context) {
        m_Context = context;
        m_appSettings = new AppSettings(context);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        //Trigger listeners when Account Settings was requested
        if((m_Listeners!=null)&&(m_Listeners.size()>0)) {
            if (url.contains("Account/ChangeAccountData"))
            {
                // An exception from one listener ends the loop, so later listeners are skipped for
                // that request; the same holds in every listener loop below.
                Iterator<ITorlevioWebViewClientListeners> iterator = m_Listeners.iterator();
                try {
                    while (iterator.hasNext()) {
                        iterator.next().onSettingsWebpageRequestedListener();
                    }
                } catch (Exception e) { }
            }
        }

        return super.shouldInterceptRequest(view, url);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // http and https URLs load in this same WebView; any other scheme is dropped, because true
        // is returned without loading it.
        if(url.startsWith("http")) {
            view.loadUrl(url);
        }
        return true; //true indicates that we did handle the request.
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if(url.startsWith("http"))
        { //Only http(s) pages
            // With isWithoutNativeLogin set, the page's load hook is called with the string
            // nativeInterface; the try/catch inside the injected script keeps pages without that
            // function from throwing.
            if(m_appSettings.isWithoutNativeLogin()) {
                final String callJS = "javascript:try{onTorlevioNativeLoaded('nativeInterface');}" +
                        "catch(err)" +
                        "{console.log('Info - Native interfacing not used by content at startup.');}";
                view.loadUrl(callJS);
            }

                //Trigger Event handlers:
                if ((m_Listeners != null) && (m_Listeners.size() > 0)) {
                    Iterator<ITorlevioWebViewClientListeners> iterator = m_Listeners.iterator();
                    try {
                        while (iterator.hasNext()) {
                            iterator.next().onWebPageFinished(view, url);
                        }
                    } catch (Exception e) { }
                }


        }

        // When the URL matches the login-page search string and listeners exist, listeners get
        // onLoginFailureListener and the base-class call is skipped. Otherwise super runs. This
        // check runs for every scheme, after the http-only block.
        if(!checkForLoginPageTriggerListeners(view, url))
            super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // With isWithoutNativeLogin false, errors go straight to the base class and listeners hear
        // nothing.
        if(m_appSettings.isWithoutNativeLogin()) {
            boolean doHandle = false;
            int errorCode = 0;
            // The status code and request URL are read only on API 21 and up; below that doHandle
            // stays false. Only 404 survives the switch: a 500, for example, becomes 0 and is
            // ignored.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                errorCode = errorResponse.getStatusCode();
                if (errorCode > 0) {
                    switch (errorCode) {
                        case 404:  break;
                        default: errorCode=0; break;
                    }
                }

                //Only trigger if we are loading the correct URL:
                if ((errorCode != 0) && (request.getUrl().toString().startsWith(m_appSettings.getHttpsBaseUrlAsString()))) {
                    doHandle = true;
                }
            }

            //Trigger Event handlers:
            if (doHandle) {
                if ((m_Listeners != null) && (m_Listeners.size() > 0)) {
                    Iterator<ITorlevioWebViewClientListeners> iterator = m_Listeners.iterator();
                    try {
                        while (iterator.hasNext()) {
                            iterator.next().onWebReceivedError(view, errorCode);
                        }
                    } catch (Exception e) { }
                }
            }
        }
        else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if(m_appSettings.isWithoutNativeLogin()) {
            boolean doHandle = false;
            int errorCode = 0;
            // Error codes are read only on API 23 and up, so below that errorCode stays 0 and
            // nothing is handled, even though the URL check runs from API 21. Timeout, connect,
            // I/O and host-lookup codes are kept; any other, such as ERROR_BAD_URL, becomes 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if(error != null)
                    errorCode = error.getErrorCode();
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT:  break;
                    case WebViewClient.ERROR_CONNECT:  break;
                    case WebViewClient.ERROR_IO:  break;
                    case WebViewClient.ERROR_HOST_LOOKUP:  break;
                    default: errorCode=0; break;
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                //Only trigger if we are loading the correct URL:
                if ((errorCode != 0) && (request.getUrl().toString().startsWith(m_appSettings.getHttpsBaseUrlAsString()))) {
                    doHandle = true;
                }

            }

            //Trigger Event handlers:
            if (doHandle) {
                if ((m_Listeners != null) && (m_Listeners.size() > 0)) {
                    Iterator<ITorlevioWebViewClientListeners> iterator = m_Listeners.iterator();
                    try {
                        while (iterator.hasNext()) {
                            iterator.next().onWebReceivedError(view, errorCode);
                        }
                    } catch (Exception e) { }
                }
            }

        }
        else {
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * Returns true only when listeners exist and the URL contains the login-page search string;
     * with no listeners it returns false even on the login page, so onPageFinished then calls
     * super.
     */
    private boolean checkForLoginPageTriggerListeners(WebView view, String url) {
        boolean didTrigger = false;
        //Trigger Event handlers:
        if ((m_Listeners != null) && (m_Listeners.size() > 0)) {
            if (url.contains(m_appSettings.getLoginURLSearch()))
            {
                didTrigger = true;
                Iterator<ITorlevioWebViewClientListeners> iterator = m_Listeners.iterator();
                try {
                    while (iterator.hasNext()) {
                        iterator.next().onLoginFailureListener();
                    }
                } catch (Exception e) { }
            }

        }

        return didTrigger;
    }

    /**
     * Despite its name, this is the single place to register, and added listeners receive all four
     * callback kinds used in this class; contains() compares with equals, so a listener added
     * twice is kept once.
     */
    public void setOnLoginFailureListener(ITorlevioWebViewClientListeners newListener) {
        if(!m_Listeners.contains(newListener))
        {
            m_Listeners.add(newListener);
        }
    }

    /**
     * Performs the HTTP login synchronously, so it blocks and cannot run on the UI thread, where
     * Android forbids network access. Cookies are copied into CookieManager only on SUCCESS, each
     * as a name=value; domain string with its domain also used as the URL key.
     */
    public LoginResult reloadDataIncludingReLogin() {
        //Add cookies from the login to the WebView:
        List<Cookie> cookies = new ArrayList<Cookie>();

        LoginResult loginResult = doAuth(cookies);

        if(loginResult.getLoginResultEnum() == LoginResult.LoginResultEnum.SUCCESS ) {
            for (Cookie cookie : cookies)
            {
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
            }

            // Asks the platform to persist the cookies that were just set.
            CookieSyncManager.getInstance().sync();
        }

        return loginResult;
    }

    /**
     * Adds the client's cookies to the caller's list only on success. UnsupportedEncodingException
     * and ClientProtocolException are IOException subclasses caught first, so they end in UNKNOWN;
     * other IOExceptions give INTERNET_CONNECTION_ERROR, and runtime exceptions propagate to the
     * caller.
     */
    private LoginResult doAuth(List<Cookie> cookies) {
        String ret = null;
        try {
            DefaultHttpClient client = new DefaultHttpClient();

            String loginURL = m_appSettings.getHttpsLoginUrlAsString();

            HttpPost httppost = new HttpPost(loginURL);

            // Sends the locale as a language tag: language en with country GB becomes en-GB, with
            // no country just en, and an empty language sends no header.
            String language = m_Context.getResources().getConfiguration().locale.getLanguage();
            if((language!=null)&&(language.length()>0))
            {
                String country = m_Context.getResources().getConfiguration().locale.getCountry();
                if((country!=null)&&(country.length()>0))
                    language = language + "-" + country;
                httppost.addHeader("Accept-Language", language);
            }

            // add data
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            // get user name and password:
            CredentialItemHub lastUsedHubCred = AppSettings.getCredentialsHubLastUsed(m_Context);


            // A missing credential or null fields become empty strings, so the form always carries
            // UserName and Password; the hub id serves as the user name.
            nvps.add(new BasicNameValuePair("UserName", (lastUsedHubCred==null) ? "" : ((lastUsedHubCred.getHubId()==null) ? "" : lastUsedHubCred.getHubId())));
            nvps.add(new BasicNameValuePair("Password", (lastUsedHubCred==null) ? "" : ((lastUsedHubCred.getHubPwd()==null) ? "" : lastUsedHubCred.getHubPwd())));
            nvps.add(new BasicNameValuePair("DeviceName", AppSettings.GetDeviceName(m_Context)));
            nvps.add(new BasicNameValuePair("AppName", AppSettings.getAppName(m_Context)));
            nvps.add(new BasicNameValuePair("AppRev", Integer.toString(AppSettings.getSourceVersion(m_Context))));

            boolean isPushRegistered = false;

            Pair<String, Integer> pushId = AppSettings.getPushRegistrationId(m_Context);
            // Push fields are sent only with a non-null push id, and PushAdd=true is added only
            // while the stored flag says push is not yet registered.
            if(pushId!=null)
                if (pushId.first != null) {
                    String phoneId = AppSettings.getInstallId(m_Context);
                    nvps.add(new BasicNameValuePair("PushId", pushId.first));
                    nvps.add(new BasicNameValuePair("DeviceId", phoneId));
                    nvps.add(new BasicNameValuePair("DeviceType", "android"));
                    isPushRegistered = AppSettings.getIsPushRegistered(m_Context);
                    if (!isPushRegistered) {
                        nvps.add(new BasicNameValuePair("PushAdd", "true"));
                    }
                }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");

            httppost.setEntity(entity);

            // Execute HTTP Post Request
            org.apache.http.HttpResponse response = client.execute(httppost);

            InputStream resStream = response.getEntity().getContent();

            if (resStream!=null){

                // One reader for the whole reply, so a character split between reads stays whole.
                InputStreamReader resReader = new InputStreamReader(resStream);
                char[]buf = new char[1000];
                int n;
                StringBuilder strVal = new StringBuilder();
                while ( (n=resReader.read(buf)) >= 0) {
                    strVal.append(buf, 0, n);
                }
                resReader.close();
                client.getConnectionManager().shutdown();

                //Check if login was valid by checking if it is the login page after all
                if (strVal==null || strVal.length()==0) {
                    return new LoginResult(LoginResult.LoginResultEnum.LOGIN_INVALID_USER_OR_PWD, "");
                }

                ret = strVal.toString();
                // A reply containing the login-page marker means the login form came back, so the
                // login is treated as rejected. The push flag is cleared, so the next attempt
                // sends PushAdd again.
                if(ret.contains(m_appSettings.getLoginURLSearch()))
                {
                    AppSettings.saveIsPushRegistered(m_Context, false);
                    return new LoginResult(LoginResult.LoginResultEnum.LOGIN_INVALID_USER_OR_PWD, "");
                }

                // When no push id existed, isPushRegistered is still false here, so the flag is
                // set to true after that successful login as well.
                if(!isPushRegistered)
                    AppSettings.saveIsPushRegistered(m_Context, true);

                // Add cookies to application
                cookies.addAll(client.getCookieStore().getCookies());
                return new LoginResult(LoginResult.LoginResultEnum.SUCCESS, ret);

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return  new LoginResult(LoginResult.LoginResultEnum.INTERNET_CONNECTION_ERROR, "");
        }

        // Reached for a null response stream, and for UnsupportedEncodingException and
        // ClientProtocolException.
        return new LoginResult(LoginResult.LoginResultEnum.UNKNOWN, "");
    }

}
