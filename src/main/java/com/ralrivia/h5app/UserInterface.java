/*
 * Gives page script, under the name userInterface, fixed answers: an empty JSON user object and a
 * logged-in state.
 */
package com.ralrivia.h5app;

import android.webkit.JavascriptInterface;

public final class UserInterface {
    @JavascriptInterface
    public String getUserInfo() {
        return "{}";
    }

    @JavascriptInterface
    public boolean isLogin() {
        return true;
    }
}
