/*
 * Drives the Html41630 activity under Robolectric. open() builds it from an intent and takes the
 * WebViewClient it installed on webView1; the tests then call that client directly, as the WebView
 * would. pageLoads pushes a history entry before the start and finish callbacks, so goBack has
 * somewhere to go. pressBack dispatches a down/up pair and idles the main looper so posted work
 * runs. The assertions read the shadow's last loaded URL, its history, the started activities,
 * dialogs and toasts.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The HTML screen: its bundled pages, refresh, the Retry dialog, Back, and where its links go.
 * The WebView is Robolectric's shadow; the tests play the WebView's part by calling the client the screen installed.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlTest {

    private static final String PAGES = "file:///android_asset/Html41630/";

    private Html41630 screen;
    private WebView webView;
    private WebViewClient client;

    private void open(Intent intent) {
        ActivityController<Html41630> controller = Robolectric.buildActivity(Html41630.class, intent);
        // setup() runs create, start, resume and visible, so the screen has already asked for its
        // start page when this returns.
        screen = controller.setup().get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        // The client is read after setup because the screen installs it while starting.
        client = shadowOf(webView).getWebViewClient();
    }

    /** What the WebView does for a page it loads in place: history entry, then the client's start and finish. */
    private void pageLoads(String url) {
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private void pressBack() {
        long now = SystemClock.uptimeMillis();
        screen.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        screen.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsStartPageRefreshesAndStepsBack() throws Exception {
        open(new Intent());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGES + "index.html", shadow.getLastLoadedUrl());
        // Opening the asset proves the start page really ships with the app; a missing file throws
        // here.
        screen.getAssets().open("Html41630/index.html").close();

        pageLoads(PAGES + "index.html");
        // false tells the WebView to load the URL itself.
        assertFalse("a page of the app loads in place", client.shouldOverrideUrlLoading(webView, PAGES + "page2.html"));
        pageLoads(PAGES + "page2.html");

        // Refresh reloads the current page, page2, not the start page.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PAGES + "page2.html", shadow.getLastLoadedUrl());

        pressBack();
        // With history left, Back goes back inside the WebView instead of finishing the screen.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(PAGES + "index.html", webView.getOriginalUrl());
        assertFalse(screen.isFinishing());
        pressBack();
        assertTrue("Back leaves the screen once the history is used up", screen.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        open(new Intent());
        pageLoads(PAGES + "index.html");
        pageLoads(PAGES + "page2.html");
        // Returning true reports the crash as handled; afterwards Back finishes the screen even
        // though the history holds two pages.
        assertTrue(client.onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void navigationPageExtraOpensThatPage() throws Exception {
        // The extra is a path relative to PAGES, leading slash included: "/page2.html" loads PAGES
        // + "page2.html".
        open(new Intent().putExtra("com.vellerio.saydmutawliyousefmp3.NAVIGATION_PAGE", "/page2.html"));
        assertEquals(PAGES + "page2.html", shadowOf(webView).getLastLoadedUrl());
        screen.getAssets().open("Html41630/page2.html").close();
    }

    @Test
    public void failingPageShowsRetryAndRetryReloads() {
        open(new Intent());
        String page = PAGES + "index.html";
        // Marks index.html as the page in progress, so an error for that URL counts as a page
        // failure and an error for any other URL as a failing part of the page.
        client.onPageStarted(webView, page, null);

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGES + "missing.png");
        assertNull("a failing image of the page shows no dialog", ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        // On a page failure the screen replaces the error page with about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The dialog is looked up only after the blank page starts, so the test plays that
        // callback too.
        client.onPageStarted(webView, "about:blank", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the click's posted work, including the reload, runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());

        // The refresh item after a failure also reloads the failed page, not the blank one.
        webView.loadUrl("about:blank");
        // Refresh reloads the page that failed, even though the last load was about:blank.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppsThatTakeThem() {
        open(new Intent());
        // Each row pairs a link with the intent action the screen must start; the loop also checks
        // that the scheme and the scheme-specific part are passed on unchanged.
        String[][] links = {
                {"tel:+15555550100", Intent.ACTION_DIAL},
                {"mailto:info@example.com", Intent.ACTION_VIEW},
                {"geo:52.37,4.89", Intent.ACTION_VIEW},
                {"market://details?id=x.y", Intent.ACTION_VIEW},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW},
                {"sms:+15555550100", Intent.ACTION_SENDTO},
        };
        for (String[] link : links) {
            // true means the screen handled the link itself and the WebView does not load it.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            Uri sent = Uri.parse(link[0]);
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], sent.getScheme(), started.getData().getScheme());
            assertEquals(link[0], sent.getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }
        // http and https links return false and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertNull("web links load in place", shadowOf(screen).getNextStartedActivity());

        // An andromo link names a screen by its simple class name; any path after it travels in
        // the NAVIGATION_PAGE extra, slash included.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html41630/page2.html"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Html41630.class.getName(), started.getComponent().getClassName());
        assertEquals("/page2.html", started.getStringExtra("com.vellerio.saydmutawliyousefmp3.NAVIGATION_PAGE"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Podcast32546"));
        assertEquals(Podcast32546.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkWithNoAppTellsSo() {
        open(new Intent());
        // With checkActivities on, starting an intent that no activity takes throws
        // ActivityNotFoundException, so every link below takes the screen's no-app path.
        shadowOf(screen.getApplication()).checkActivities(true);
        // andromo links naming screens the app does not have fail with a toast that quotes the
        // link.
        String[][] links = {
                {"tel:123", "No dialer is available"},
                {"mailto:a@example.com", "No email app is set up"},
                {"geo:0,0", "No app found to open the map location"},
                {"market://details?id=x.y", "No app found to open the store link"},
                {"vnd.youtube:abc", "No app found to open the link"},
                {"sms:123", "No app found to open the link"},
                {"andromo://Chapter12/intro.html", "Failed to open andromo://Chapter12/intro.html"},
                {"andromo://Googleplay_1586373517_9168c57976", "Failed to open andromo://Googleplay_1586373517_9168c57976"},
        };
        for (String[] link : links) {
            // Reset so each row reads only its own toast.
            ShadowToast.reset();
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The page stays because every link was handled without loading anything.
        assertEquals("the page stays", PAGES + "index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
