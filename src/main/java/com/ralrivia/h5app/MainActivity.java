/*
 * Hosts a full-screen WebView that shows either a page URL passed in the launching intent or a
 * bundled HTML page, and bridges page script to native actions. Four JavaScript interface objects
 * let the page open external links, share or save images, show toasts and read fixed or random
 * values. A WebViewClient answers matching requests from packaged assets through loadAssetResponse
 * and getMimeType, and routes navigation by scheme and an allow list. After progress changes,
 * finished pages and every loaded resource, injectScripts re-runs the configured scripts, so each
 * script must tolerate running many times on one page.
 */
package com.ralrivia.h5app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.yxgj.fssyjxspjc.R;

import base.BaseActivity;

import common.AppConfig;
import common.DialogResultListener;

import share.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    public WebView             webView;
    public WebSettings         webSettings;
    /**
     * CORS headers attached to every asset response built by loadAssetResponse; filled in onCreate
     * before any page loads.
     */
    public HashMap             responseHeaders = new HashMap();
    public ArrayList           scripts = new ArrayList();
    /**
     * Maps a path fragment to the asset file served for any request whose path contains it;
     * onCreate replaces it with the same map object AppConfig.assets holds, not a copy.
     */
    public HashMap             assetMap = new HashMap();
    public ImageView           backButton;
    /**
     * Time in milliseconds of the last accepted share request, used by onJsShareConfig to drop
     * repeats.
     */
    public long                lastShareTime = 0;

    /**
     * Bound to page script as CcJs; both calls leave the app through an external view intent.
     */
    public class JsInterface {
        @JavascriptInterface
        public void openUrl(String url) {
            MainActivity.openUrlExternal(MainActivity.this, url);
        }

        @JavascriptInterface
        public void toCCplay() {
            MainActivity.openCcPlay(MainActivity.this);
        }
    }

    /**
     * Bound to page script as android.
     */
    public class AndroidInterface {
        @JavascriptInterface
        public void onJsShareConfig(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    // 获取当前时间
                    long currentTime = System.currentTimeMillis();
                    // ignore repeated share requests within two seconds
                    if (currentTime - lastShareTime < 2000) {
                        return;
                    }
                    lastShareTime = currentTime;
                    JSONObject configObj = new JSONObject(data);
                    // optString yields an empty string when the key is missing, and that empty
                    // value is still passed to ShareHelper.
                    String base64String = configObj.optString("base64Image");
                    ShareHelper.shareImage(base64String, MainActivity.this);
                } catch (JSONException e) {
                    // Malformed JSON is rethrown unchecked, after lastShareTime has already been
                    // updated.
                    throw new RuntimeException(e);
                }
            }
        }

        @JavascriptInterface
        public String getUniqueId() {
            // A fresh random UUID on every call, so the page gets a different value each time.
            return UUID.randomUUID().toString();
        }

        @JavascriptInterface
        public String onJsGetDeviceId() {
            // Same as getUniqueId: not stable across calls.
            return UUID.randomUUID().toString();
        }

        @JavascriptInterface
        public void onJsToActivityDetails(String activityId, String url) {
            openUrlExternal(MainActivity.this, url);
        }

        @JavascriptInterface
        public void onJsToGameDetails(String gameId) {
            openCcPlay(MainActivity.this);
        }

        @JavascriptInterface
        public void savePic(String base64) {
            // The Base64 text is decoded to bytes, then to a bitmap, which is written to the
            // shared image store; the toast appears only when the store returns a non-empty URI.
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            String uri = MediaStore.Images.Media.insertImage(MainActivity.this.getContentResolver(), bitmap, "图片", "图片");
            if (!TextUtils.isEmpty(uri)) {
                Toast.makeText(MainActivity.this, "图片保存成功!" + uri, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Bound to page script as activityInterface.
     */
    public class ActivityInterface {
        @JavascriptInterface
        public void wapShare(String title, String content, String url, String imageUrl, String channel, String extra) {
            MainActivity.openCcPlay(MainActivity.this);
        }

        @JavascriptInterface
        public void checkSubscript(String id, String type, String callback) {
        }

        @JavascriptInterface
        public void showToast(String message) {
            if (!TextUtils.isEmpty(message)) {
                // Messages listed in AppConfig.configSet are silently dropped instead of shown.
                if (AppConfig.configSet.contains(message)) {
                    return;
                }
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public String getDeviceInfo() {
            return "";
        }

        @JavascriptInterface
        public void toToolsList() {
            MainActivity.openCcPlay(MainActivity.this);
        }
    }

    /**
     * Each script is wrapped in an immediately invoked function and run through a javascript: URL,
     * in list order, against the current page.
     */
    public static void injectScripts(MainActivity mainActivity, WebView webView) {
        ArrayList arrayList = mainActivity.scripts;
        int i = 0;
        int size = arrayList.size();
        while (i < size) {
            String s = (String) arrayList.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:(function() { ");
            sb.append(s);
            sb.append(" })()");
            webView.loadUrl(sb.toString());
            i++;
        }
    }

    /**
     * Returns an asset-backed response for the first matching key, or null so the WebView loads
     * the request normally. HashMap iteration order is unspecified, so when several keys occur in
     * the same path, which one wins is not defined.
     */
    public static WebResourceResponse loadAssetResponse(MainActivity activity, Uri uri) {

        Iterator iter = activity.assetMap.keySet().iterator();
        String str;
        while (iter.hasNext()) {
            String key = (String)iter.next();
            if (uri.getPath().contains((CharSequence)key)) {
                try {
                    // Paths ending in .js are forced to text/javascript; any other type comes from
                    // the full URL's extension.
                    if (uri.getPath().endsWith(".js")) {
                        str = "text/javascript";
                    } else {
                        str = getMimeType(uri.toString());
                    }
                    // A null or empty type skips this key and the search moves on to the next one.
                    if (TextUtils.isEmpty(str)) continue;
                    return new WebResourceResponse(str, "", 200, "ok", activity.responseHeaders, activity.getResources().getAssets().open((String)activity.assetMap.get(key)));
                } catch (Exception e) {
                    // A failure to open the asset, for example a missing file, is logged and the
                    // loop continues with the remaining keys.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    public static void initConfig(MainActivity activity) {
    }
    private static String getMimeType(String url) {
        final String defaultResult = "";
        if (TextUtils.isEmpty(url)) {
            return defaultResult;
        }
        url = url.toLowerCase();
        int hashIndex = url.lastIndexOf('#');
        // A fragment or query marker at index 0 is left in place, because only positions greater
        // than zero are cut.
        if (hashIndex > 0) {
            url = url.substring(0, hashIndex);
        }
        int questionIndex = url.lastIndexOf('?');
        if (questionIndex > 0) {
            url = url.substring(0, questionIndex);
        }
        int slashIndex = url.lastIndexOf('/');
        if (slashIndex >= 0) {
            url = url.substring(slashIndex + 1);
        }
        if (url.isEmpty()) {
            return defaultResult;
        }
        int dotIndex = url.lastIndexOf('.');
        String extension;
        if (dotIndex >= 0) {
            extension = url.substring(dotIndex + 1);
        } else {
            extension = "";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    public static void openCcPlay(MainActivity mainActivity) {
        openUrlExternal(mainActivity, "https://app-download.example/");
    }

    /**
     * Returns true once the view intent is started, and false when any exception occurs, such as
     * no installed app handling the URI.
     */
    public static boolean openUrlExternal(Context context, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // A new-task flag is required because callers may pass a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The system back key walks WebView history first and closes the activity only when no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.activity_main_webview);
        backButton = findViewById(R.id.activity_main_back);
        ImageView action = findViewById(R.id.activity_main_action);
        if (!TextUtils.isEmpty("")) {
            action.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams)action.getLayoutParams();
            if (layoutParams!=null){
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrlExternal(MainActivity.this, "");
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // These headers let page script on other origins read the asset responses.
        responseHeaders.put("Access-Control-Allow-Origin", "*");
        responseHeaders.put("Access-Control-Allow-Headers", "Content-Type");

        webSettings = webView.getSettings();
        // File and content access, including cross-origin access from file URLs, is needed because
        // the default page is loaded from android_asset.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setTextZoom(100);
        // Resources are always fetched fresh; nothing is served from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        if (!TextUtils.isEmpty("@4399_sykb_android_activity@")) {
            String activityToken = "@4399_sykb_android_activity@";
            // The token is appended with spaces on both sides so server or page code can match it
            // inside the stock user agent.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + activityToken + " ");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        // Scripts are copied into the activity's own list, while the asset map is shared by
        // reference.
        scripts.addAll(AppConfig.scripts);
        assetMap = AppConfig.assets;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                // Returning true below tells the WebView the alert is handled here; with
                // cancelling disabled, the dialog stays until the OK button hands the result to
                // DialogResultListener.
                DialogResultListener listener = new DialogResultListener(result);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setCancelable(false);
                AlertDialog d = builder.create();
                d.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);

                MainActivity.initConfig(MainActivity.this);
                MainActivity.injectScripts(MainActivity.this, webView);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
                MainActivity.initConfig(MainActivity.this);
                MainActivity.injectScripts(MainActivity.this, webView);

                // The back button is hidden after every finished page and is shown again nowhere
                // in this class.
                backButton.setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView webView, String str) {
                super.onLoadResource(webView, str);
                MainActivity.initConfig(MainActivity.this);
                MainActivity.injectScripts(MainActivity.this, webView);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                MainActivity.initConfig(MainActivity.this);
                MainActivity.initConfig(MainActivity.this);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                MainActivity.initConfig(MainActivity.this);
                WebResourceResponse loadAssetResponse = MainActivity.loadAssetResponse(MainActivity.this, webResourceRequest.getUrl());
                // Both overloads try packaged assets first and otherwise fall back to the default
                // loading.
                return loadAssetResponse != null ? loadAssetResponse : super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
                MainActivity.initConfig(MainActivity.this);
                WebResourceResponse loadAssetResponse = MainActivity.loadAssetResponse(MainActivity.this, Uri.parse(str));
                return loadAssetResponse != null ? loadAssetResponse : super.shouldInterceptRequest(webView, str);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                MainActivity.initConfig(MainActivity.this);
                // The framework's default for this overload forwards to the String overload below,
                // so the routing rules live there.
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                MainActivity.initConfig(MainActivity.this);
                boolean handled = true;
                // Web URLs are loaded in place only when listed exactly in AppConfig.allowedUrls;
                // any other web URL returns true, so nothing loads.
                if (str.startsWith("http") || str.startsWith("https")) {
                    return AppConfig.allowedUrls.contains(str)
                            ? super.shouldOverrideUrlLoading(webView, str)
                            : true;
                }
                else if (!str.startsWith("http")
                        && !str.startsWith("https")
                        && !str.startsWith("ftp")) {
                    try {
                        Uri uri = Uri.parse(str);
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        // Other schemes, for example mailto:, are handed to an installed app when
                        // one resolves. If none resolves, nothing opens, yet true is still
                        // returned so the WebView does not try the URL.
                        if (getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } catch (Exception unused) {
                        // Returning false on an exception lets the WebView attempt the URL itself.
                        handled = false;
                    }
                    return handled;

                }
                // Only ftp URLs reach this point, since the branches above return for every other
                // string; they never match the listed schemes, so they are offered to an external
                // viewer.
                boolean noKnownScheme = !(str.startsWith("tbopen:") || str.startsWith("zhihu:") || str.startsWith("vipshop:") || str.startsWith("youku:") || str.startsWith("uclink:") || str.startsWith("ucbrowser:") || str.startsWith("newsapp:") || str.startsWith("sinaweibo:") || str.startsWith("suning:") || str.startsWith("pinduoduo:") || str.startsWith("baiduboxapp:") || str.startsWith("qtt:"));
                if (noKnownScheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(str));
                        startActivity(intent2);
                    } catch (ActivityNotFoundException unused2) {
                    }
                }
                return true;
            }
        });

        webView.addJavascriptInterface(new JsInterface(), "CcJs");
        // Each name is bound to its own interface object; a name not listed in the loop is
        // ignored.
        String[] interfaces = "userInterface,activityInterface,android".split(",");

        int length = interfaces.length;
        int i = 0;
        while (i < length) {
            String jsInterfaceName = interfaces[i];
            if ("android".equals(jsInterfaceName)) {
                webView.addJavascriptInterface(new AndroidInterface(), jsInterfaceName);
            } else if ("activityInterface".equals(jsInterfaceName)) {
                webView.addJavascriptInterface(new ActivityInterface(), jsInterfaceName);
            } else if ("userInterface".equals(jsInterfaceName)) {
                webView.addJavascriptInterface(new UserInterface(), jsInterfaceName);
            }
            i++;
        }
        String url = getIntent().getStringExtra("WEB_URL");

        // A missing or rejected WEB_URL falls back to the bundled index page.
        if (TextUtils.isEmpty(url) || !isLoadableUrl(url)) {
            url = "file:///android_asset/html/index.html";
        }
        webView.loadUrl(url);

    }

    private static boolean isLoadableUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        String path = uri.getPath();
        return path != null && path.startsWith("/android_asset/") && !uri.getPathSegments().contains("..");
    }
}
