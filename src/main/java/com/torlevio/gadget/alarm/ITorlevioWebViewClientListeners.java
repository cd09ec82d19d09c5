/*
 * Callbacks for settings requests, login failures, finished page loads and page load errors raised
 * from a WebView.
 */
package com.torlevio.gadget.alarm;

import android.webkit.WebView;

public interface ITorlevioWebViewClientListeners {
    void onSettingsWebpageRequestedListener();
    void onLoginFailureListener();

    void onWebPageFinished(WebView pWebView, String pUrl);

    void onWebReceivedError(WebView pWebView, int pErrorCode);
}
