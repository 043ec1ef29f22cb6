/*
 * Receives the page's login and payment requests from the JavaScript bridge.
 */
package com.alrano.android.h5;

public interface IH5JSCallbackMgSdk {
    void showLogin();
    void showPayment(String goodskey, String comment, String callbackID);
}
