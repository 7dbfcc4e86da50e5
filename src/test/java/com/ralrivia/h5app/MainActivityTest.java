/*
 * Robolectric tests that start MainActivity with or without a WEB_URL extra. Through the shadowed
 * WebView they check the page setup, which addresses load, how back navigation and link handling
 * behave, and what the JavaScript bridges do. Tests fill the static AppConfig collections before
 * or during a run to steer the activity, and clearConfig empties them afterwards. Helpers start
 * the activity, fetch its WebView shadow and read the data URI of the next activity it started.
 * Each read consumes one pending intent, so every check sees only the launch it just triggered.
 */
package com.ralrivia.h5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.yxgj.fssyjxspjc.R;

import common.AppConfig;

import java.io.ByteArrayOutputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page that loads when no usable address is given.
     */
    static final String BUNDLED = "file:///android_asset/html/index.html";
    /**
     * Several bridge methods send the user to this page instead of an in-app screen.
     */
    static final String DOWNLOAD = "https://app-download.example/";

    /**
     * AppConfig's collections are static and outlive each test, so an allowed URL or script left
     * by one case would change another's outcome.
     */
    @After
    public void clearConfig() {
        AppConfig.configSet.clear();
        AppConfig.scripts.clear();
        AppConfig.assets.clear();
        AppConfig.allowedUrls.clear();
    }

    /**
     * setup() creates, starts and resumes the activity. A null url leaves the extra out, which is
     * not the same as passing an empty string.
     */
    static MainActivity start(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (url != null) {
            intent.putExtra("WEB_URL", url);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * Throws NullPointerException if nothing was started, so call it only after an action that
     * should launch something.
     */
    static Uri nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void startShowsLayoutSettingsBridgesAndBundledPage() {
        MainActivity activity = start(null);
        assertSame(activity.webView, activity.findViewById(R.id.activity_main_webview));
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_action).getVisibility());
        assertTrue(activity.webSettings.getJavaScriptEnabled());
        // The user agent must contain this marker, including its surrounding spaces.
        assertTrue(activity.webSettings.getUserAgentString().contains(" @4399_sykb_android_activity@ "));
        ShadowWebView web = web(activity);
        assertTrue(web.getJavascriptInterface("CcJs") instanceof MainActivity.JsInterface);
        assertTrue(web.getJavascriptInterface("userInterface") instanceof UserInterface);
        assertTrue(web.getJavascriptInterface("activityInterface") instanceof MainActivity.ActivityInterface);
        assertEquals(BUNDLED, web.getLastLoadedUrl());
    }

    @Test
    public void givenAddressLoadsAndUnsafeOnesFallBack() {
        // Https addresses and files under the asset html folder load as given. An empty string, a
        // file outside the assets and an asset path climbing out with .. all fall back to the
        // bundled page.
        assertEquals("https://example.org/a", web(start("https://example.org/a")).getLastLoadedUrl());
        assertEquals("file:///android_asset/html/b.html", web(start("file:///android_asset/html/b.html")).getLastLoadedUrl());
        assertEquals(BUNDLED, web(start("")).getLastLoadedUrl());
        assertEquals(BUNDLED, web(start("file:///data/data/x.html")).getLastLoadedUrl());
        assertEquals(BUNDLED, web(start("file:///android_asset/../x.html")).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryAndHidesOncePageFinished() {
        MainActivity activity = start(null);
        ShadowWebView web = web(activity);
        // Three history entries let two goBack calls succeed, one from the back key and one from
        // the on-screen button. With no history left, the third back press finishes the activity.
        web.pushEntryToHistory("https://example.org/1");
        web.pushEntryToHistory("https://example.org/2");
        web.pushEntryToHistory("https://example.org/3");
        activity.onBackPressed();
        activity.backButton.performClick();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Once the bundled page finishes loading, the back button is hidden.
        web.getWebViewClient().onPageFinished(activity.webView, BUNDLED);
        assertEquals(View.GONE, activity.backButton.getVisibility());
    }

    @Test
    public void httpLinksStayOnlyWhenAllowedAndOtherSchemesStartActivities() {
        MainActivity activity = start(null);
        WebViewClient client = web(activity).getWebViewClient();
        // An http(s) link missing from allowedUrls is consumed (true). Once it is listed, the call
        // returns false and the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/x"));
        AppConfig.allowedUrls.add("https://example.org/x");
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/x"));

        // Other schemes are consumed too, but with no app resolving mailto nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:a@example.org"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A fake dialer that resolves the tel: intent makes the same link launch an activity whose
        // data is that URI.
        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(tel, dialer);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), nextStarted(activity));
    }

    @Test
    public void scriptsRunWhenPageFinishes() {
        // The script is added before start so it is present when the page finishes. Each script is
        // wrapped in an immediately invoked function and loaded as a javascript: URL.
        AppConfig.scripts.add("document.title = 'x';");
        MainActivity activity = start(null);
        web(activity).getWebViewClient().onPageFinished(activity.webView, BUNDLED);
        assertEquals("javascript:(function() { document.title = 'x'; })()", web(activity).getLastLoadedUrl());
    }

    @Test
    public void alertOpensDialogWhoseOkConfirms() {
        MainActivity activity = start(null);
        boolean[] confirmed = {false};
        // The array cell lets the lambda record whether the result was confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        WebChromeClient chrome = web(activity).getWebChromeClient();
        assertTrue(chrome.onJsAlert(activity.webView, BUNDLED, "hello", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is this fixed text, not the page address or the message.
        assertEquals("提示", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are dispatched through a handler, so the looper must run before the
        // confirmation can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void ccJsOpensAddressesOutside() {
        MainActivity activity = start(null);
        MainActivity.JsInterface ccJs = (MainActivity.JsInterface) web(activity).getJavascriptInterface("CcJs");
        // openUrl launches an ACTION_VIEW intent for the given address; toCCplay opens the
        // download page.
        ccJs.openUrl("https://example.org/news");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/news"), opened.getData());
        ccJs.toCCplay();
        assertEquals(Uri.parse(DOWNLOAD), nextStarted(activity));
    }

    @Test
    public void activityInterfaceShowsToastsAndOpensDownloadPage() {
        // showToast suppresses any text listed in configSet, and an empty text, so neither call
        // below shows a toast.
        AppConfig.configSet.add("hidden");
        MainActivity activity = start(null);
        MainActivity.ActivityInterface bridge = (MainActivity.ActivityInterface) web(activity).getJavascriptInterface("activityInterface");
        bridge.showToast("");
        bridge.showToast("hidden");
        assertEquals(0, ShadowToast.shownToastCount());
        bridge.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // With these arguments wapShare opens the download page, and toToolsList does the same.
        bridge.wapShare("t", "c", "u", "i", "ch", "e");
        assertEquals(Uri.parse(DOWNLOAD), nextStarted(activity));
        bridge.toToolsList();
        assertEquals(Uri.parse(DOWNLOAD), nextStarted(activity));
    }

    @Test
    public void userInterfaceAnswersPage() {
        UserInterface user = (UserInterface) web(start(null)).getJavascriptInterface("userInterface");
        // The user bridge reports an empty JSON object and a logged-in state.
        assertEquals("{}", user.getUserInfo());
        assertTrue(user.isLogin());
    }

    /**
     * Encodes a blank 2x2 PNG as base64, giving a small valid image for the share and save
     * bridges.
     */
    static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void shareConfigSharesPictureOnceInTwoSeconds() {
        MainActivity activity = start(null);
        MainActivity.AndroidInterface android = (MainActivity.AndroidInterface) web(activity).getJavascriptInterface("android");
        String config = "{\"base64Image\": \"" + png() + "\"}";
        // An empty config starts nothing.
        android.onJsShareConfig("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.onJsShareConfig(config);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith("content://media/"));
        // Repeating the call at once starts nothing, because sharing is allowed at most once every
        // two seconds.
        android.onJsShareConfig(config);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savePicStoresPictureAndToastsItsUri() {
        MainActivity activity = start(null);
        ((MainActivity.AndroidInterface) web(activity).getJavascriptInterface("android")).savePic(png());
        // The toast shows the success text followed by the stored image's content URI.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存成功!content://media/"));
    }

    @Test
    public void androidBridgeAnswersIdsAndOpensDetails() {
        MainActivity activity = start(null);
        MainActivity.AndroidInterface android = (MainActivity.AndroidInterface) web(activity).getJavascriptInterface("android");
        // The unique id and the device id must differ.
        assertFalse(android.getUniqueId().equals(android.onJsGetDeviceId()));
        // Activity details open the given URL, while game details for id 9 open the download page.
        android.onJsToActivityDetails("7", "https://example.org/act/7");
        assertEquals(Uri.parse("https://example.org/act/7"), nextStarted(activity));
        android.onJsToGameDetails("9");
        assertEquals(Uri.parse(DOWNLOAD), nextStarted(activity));
    }

    @Test
    public void bundledAssetsAnswerMatchingRequestsWithTheirMimeType() {
        // assets maps a file name to an asset path. The request for .../app/style.css?v=2 still
        // matches the style.css key despite its directory and query, and is answered with status
        // 200, CORS headers and the asset's contents.
        AppConfig.assets.put("style.css", "html/index.html");
        AppConfig.assets.put("data.zzz", "html/index.html");
        MainActivity activity = start(null);
        WebViewClient client = web(activity).getWebViewClient();
        WebResourceResponse css = client.shouldInterceptRequest(activity.webView, "https://cdn.example/app/style.css?v=2");
        assertEquals("text/css", css.getMimeType());
        assertEquals(200, css.getStatusCode());
        assertEquals("*", css.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("Content-Type", css.getResponseHeaders().get("Access-Control-Allow-Headers"));
        // The \A delimiter makes next() return the whole stream at once.
        assertTrue(new Scanner(css.getData()).useDelimiter("\\A").next().contains("<html>"));
        AppConfig.assets.put("data.json", "html/index.html");
        // The extension chooses the MIME type: .json gives application/json and .js gives
        // text/javascript.
        assertEquals("application/json", client.shouldInterceptRequest(activity.webView, "https://cdn.example/data.json").getMimeType());
        AppConfig.assets.put("app.js", "html/index.html");
        assertEquals("text/javascript", client.shouldInterceptRequest(activity.webView, "https://cdn.example/app.js").getMimeType());
        // A name with no entry returns null and leaves the WebView to fetch it. data.zzz has an
        // entry but an unknown extension, so it is not served either.
        assertNull(client.shouldInterceptRequest(activity.webView, "https://cdn.example/app/logo.png"));
        assertNull(client.shouldInterceptRequest(activity.webView, "https://cdn.example/data.zzz"));
    }
}
