/*
 * Shows a bundled or remote web page in a WebView inside a toolbar activity with an ad banner, and
 * sends links the page follows to dialer, SMS, mail, map, store, video or browser apps. onCreate
 * configures the WebView and picks the first page from an intent extra, saved state or a string
 * resource. PageWebViewClient then tracks the loading URL, drives the refresh menu item, and
 * replaces a failed main page with about:blank plus a retry dialog. The fields currentUrl,
 * pageLoading and resumed link that client to the menu and lifecycle callbacks. ChromeClient parks
 * a geolocation callback until onRequestPermissionsResult answers it under request code 1.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html41630 extends AndromoActivity {

    /**
     * Sentinel -1 means no color chosen yet; onCreate fills it from the theme's accent color only
     * in that case.
     */
    int themeColor = -1;
    /**
     * Last non-blank URL whose load started; it is the retry and refresh target, and it decides
     * whether an error concerns the main page.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is only shown while it is true.
     */
    private boolean resumed;
    private int savedIndex = -1;
    /**
     * While false, sms and smsto links go to an app through launchUriWithApp and other URLs take
     * the default branch of routeUrl; while true, those links take the external-browser branch
     * instead.
     */
    private boolean nativeSchemeHandling = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * loading state if the menu is built mid-load.
     */
    private boolean pageLoading = false;

    /**
     * Fixed at field initialisation; while false, onCreate leaves WebView geolocation off and
     * ChromeClient denies every prompt at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    MenuItem refreshMenuItem;
    WebView webView;

    /**
     * A geolocation answer waiting on the runtime permission result; it is set together with
     * pendingGeoOrigin and both are cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Calls a public no-argument WebView method by name through reflection, so a missing method,
     * or one that throws, is skipped without effect. Nothing happens when webView is null, e.g.
     * after the renderer has gone.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading state, and onPageFinished
     * collapses it again. This does nothing before the menu exists.
     */
    protected final void showRefreshIcon() {
        if (refreshMenuItem!=null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html41630_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeColor == -1) {
            themeColor = ThemeResolver.getAccentColor(this);
        }

        setToolbarTitle(R.string.Html41630_activity_title);

        // Creates the cookie sync singleton before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // Geolocation is turned on in the settings only when the flag is set; ChromeClient checks
        // the same flag before answering prompts.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The database path is built from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
        // skip both settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives zoom support and the wide viewport. The on-screen zoom buttons are
        // always hidden, while pinch zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type. If no such app
        // exists, the URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });


        // A non-empty NAVIGATION_PAGE extra wins and is appended to the asset folder path.
        // Otherwise saved WebView state is restored, and only on a fresh start is the URL from the
        // string resource loaded.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.vellerio.saydmutawliyousefmp3.NAVIGATION_PAGE");
        }

        if (navigationPage == null || navigationPage.equals("")) {

            if (null != savedInstanceState) {
                webView.restoreState(savedInstanceState);
            }
            else {
                String startingUrl = getString(R.string.Html41630_webview_content);
                webView.loadUrl(startingUrl);
            }
        }
        else {
            String startingUrl = "file:///android_asset/Html41630" + navigationPage;
            webView.loadUrl(startingUrl);
        }

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats the same call.
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load content ad
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * lastUrl holds the last URL routed or launched, so a later about:blank navigation can return
     * to it or re-launch it.
     */
    final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Older error callback; both overloads pass the failing URL to showRetryDialog.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            showRetryDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            // This overload also fires for subresources; showRetryDialog filters those out by
            // comparing the URL with currentUrl.
            showRetryDialog(webView, request.getUrl().toString());
        }

        /**
         * Acts only when the failing URL is the page being loaded; errors for other resources are
         * ignored. The page is first swapped for about:blank, and the dialog is raised only while
         * the activity is resumed and not finishing.
         */
        private void showRetryDialog(final WebView webView, String url) {
            if (currentUrl != null) {
                if (currentUrl.equals(url)) {

                    webView.loadUrl("about:blank");

                    if (resumed && !isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html41630.this);

                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");

                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    // Retry reloads currentUrl, which still holds the failed page
                                    // because onPageStarted never records about:blank.
                                    webView.loadUrl(currentUrl);
                                }
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is the error placeholder, so it is not recorded and currentUrl keeps
            // pointing at the page to retry or refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showRefreshIcon();
        }

        /**
         * Records the target in lastUrl before trying, so even a failed launch becomes the
         * fallback for a later about:blank. Returns false if startActivity throws anything, and a
         * resource id of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri data, int fallbackMessageResId) {
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern, but the intent comes from IntentUtils.createSchemeIntent and any failure
         * shows the generic "no app found" toast.
         */
        private boolean launchUriWithApp(Uri data, String scheme) {
            lastUrl = data.toString();

            try {
                Intent intent = IntentUtils.createSchemeIntent(data, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flushes cookies after each finished load.
            CookieSyncManager.getInstance().sync();

            // Clearing history once about:blank has loaded stops the back key from returning into
            // the error placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Returns false to let the WebView load uri itself, or true when this activity has handled
         * it. The checks run in order: app links, tel, sms/smsto (only without
         * nativeSchemeHandling), mailto, geo, market, vnd.youtube, then the nativeSchemeHandling
         * branch or the default branch. Each special scheme returns true even when the launch
         * failed, so the WebView never tries to load it.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are always consumed; a failed open only shows a toast with the display
            // URL.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html41630.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The number is extracted and rebuilt as a dial URI; ACTION_DIAL opens the dialer
                // without placing the call.
                String phone = UriHelper.getPhoneNumber(uri);
                Uri dialUri = UriNormalizer.parseNormalized(phone, 5432);

                launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }
            else if (!nativeSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriNormalizer.normalize(uri, 5432);
                launchUriWithApp(uri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                uri = UriNormalizer.normalize(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }


            else if (nativeSchemeHandling) {
                String targetUrl = null;
                Uri externalUri = null;

                try {
                    if (UriHelper.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    externalUri = UriNormalizer.toExternalUri(uri);
                    targetUrl = externalUri.toString();

                    try {
                        IntentUtils.openInBrowser(view.getContext(), targetUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = targetUrl;
                    return true;
                }
                catch (Exception e) {
                    // Report the failure below
                }

                if (UriHelper.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayText(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = targetUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }
            else {
                // This asset URL is left to the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }

                // After a failed load the page is replaced by about:blank; go back to the last special URL or reload the last page.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Set when lastUrl has one of the special schemes. For example, lastUrl
                    // "tel:123" is routed again to the dialer, while an https URL is reloaded in
                    // the WebView. Both cases return true, so about:blank itself is not loaded by
                    // this navigation.
                    boolean useScheme = false;

                    Uri lastUrlUri = Uri.parse(lastUrl);
                    if (lastUrlUri != null) {
                        String lastUrlScheme = lastUrlUri.getScheme();
                        if ("andromo".equals(lastUrlScheme)
                                || "tel".equals(lastUrlScheme)
                                || "mailto".equals(lastUrlScheme)
                                || "geo".equals(lastUrlScheme)
                                || "market".equals(lastUrlScheme)
                                || "vnd.youtube".equals(lastUrlScheme)
                                || "sms".equals(lastUrlScheme)
                                || "smsto".equals(lastUrlScheme))
                            useScheme = true;
                    }

                    if (useScheme) {
                        routeUrl(view, lastUrlUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                else {
                    // Ordinary navigation: it is remembered as lastUrl and the WebView loads it.
                    lastUrl = urlString;
                    return false;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            else {
                Uri uri = Uri.parse(url);
                return routeUrl(view, uri);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return routeUrl(view, uri);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone; drop the WebView so it is not used again.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true; // The app continues executing.
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward history into the bundle that onCreate later passes to
        // restoreState.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Keeps the item so the page callbacks can expand and collapse it. If a load began before
        // the menu existed, pageLoading brings the item into line.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Refresh reloads currentUrl rather than the WebView's own URL, so while about:blank
            // is showing after an error it retries the failed page. reload() is used only when no
            // load has started yet.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // handle request
        switch (requestCode) {
            case 1:
                // Code 1 matches ChromeClient's requestPermissions call. With no pending callback,
                // the result goes to the superclass.
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                // Granted only when the result array is non-empty and every entry is
                // PERMISSION_GRANTED; an empty array, as from an interrupted request, counts as
                // denied.
                boolean granted = false;

                if (grantResults.length > 0) {
                    granted = true;

                    for (int r : grantResults) {
                        if (r != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }

                // Answers the page without asking WebView to remember the choice (third argument
                // false), then clears the pending pair.
                pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when there is none left does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        //  Pause the WebView internals through reflection; paired with the call in onResume.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused, and resumed=false keeps showRetryDialog from raising
        // a dialog.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        //  Resume the WebView internals through reflection; paired with the call in onPause.
        invokeWebViewMethod("onResume");

        // Pairs with stopSync in onPause; resumed=true allows retry dialogs again.
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Answers web storage quota requests and geolocation prompts for the page.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size, e.g. an
            // estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback    callback) {
            // Three outcomes: deny at once when the feature is off, grant at once when both
            // location permissions are held, otherwise park the callback and ask for permission.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            }
            else if (ContextCompat.checkSelfPermission(Html41630.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html41630.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }
            else {
                //  save the callback for later
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // With no rationale flag for either permission, the system dialog is shown
                // directly. Otherwise an explanation dialog comes first: its OK button requests
                // the permissions, while Cancel or dismissing it denies the pending callback.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html41630.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html41630.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html41630.this, locationPermissions, 1);
                }
                else {
                    // We show the request explanation only if the user denied the request
                    String alertText = Html41630.this.getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html41630.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Html41630.this);
                    builder
                            .setMessage(alertText)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            }
        }
    }
}
