/*
 * Callback contract exposing a Nabto helper and a test fetch that returns a string.
 */
package com.torlevio.gadget.alarm;

import com.torlevio.u.nabto.TorlevioNabtoActivityHelper;

public interface ITorlevioJavascriptInterfaceCallback {
    TorlevioNabtoActivityHelper getNabtoHelper();
    String testNabtoFetch();
}
