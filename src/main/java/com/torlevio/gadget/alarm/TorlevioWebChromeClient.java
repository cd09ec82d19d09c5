package com.torlevio.gadget.alarm;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the main WebView; it keeps the context that created it.
 */
public class TorlevioWebChromeClient extends WebChromeClient {
    final Context m_Context;

    public TorlevioWebChromeClient(Context context) {
        m_Context = context;
    }
}
