/*
 * Opens the web page screen from an intent whose navigation-page extra may be null, then calls its
 * WebViewClient, WebChromeClient and DownloadListener directly, as a WebView would. Routing is
 * observed through the next started intent, toasts, dialogs and the last loaded URL. Because setUp
 * turns on activity checking, an intent starts only when appFor has registered a matching filter;
 * otherwise the screen shows a toast. followToPage2 pushes history entries by hand, since the
 * shadow WebView does not record loads as history.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/**
 * The web page screen loads its pages and routes links, driven through its WebViewClient and
 * WebChromeClient as the WebView calls them. Only apps the package manager is given take intents.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Base URL of the screen's pages in the app's assets. PAGE2 is built from it.
     */
    private static final String PAGES = "file:///android_asset/Html134267/";
    private static final String PAGE2 = PAGES + "page2.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Html134267> controller;
    private Html134267 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // With activity checking on, startActivity fails for any intent that no registered
        // activity resolves.
        shadowOf(app).checkActivities(true);
        open(null);
    }

    private void open(String page) {
        Intent intent = new Intent(app, Html134267.class).putExtra("com.calsarex.Ada.Dand.Masih.NAVIGATION_PAGE", page);
        // Each call builds a fresh controller and replaces the fields. Earlier controllers are not
        // destroyed.
        controller = Robolectric.buildActivity(Html134267.class, intent).setup();
        // bind must run after every build or recreate, since those give a new activity, WebView
        // and client.
        bind();
    }

    private void bind() {
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** The WebView shows the default page, then follows a link to page 2. */
    private void followToPage2() {
        // Page 2 is pushed only after click returns false, which means the screen let the WebView
        // load the link itself.
        shadowOf(webView).pushEntryToHistory(loaded());
        assertFalse(click(PAGE2));
        shadowOf(webView).pushEntryToHistory(PAGE2);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Adds an app whose activity takes intents with this action and data scheme (and type). */
    private void appFor(String action, String scheme, String type) throws Exception {
        // The package name joins scheme and type, so tel with no type gives "app.telnull". Each
        // scheme and type pair gets its own activity.
        ComponentName component = new ComponentName("app." + scheme + type, "App");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * The proxy returns the parsed URL for getUrl and true for every boolean method, such as
     * whether the request is for the main frame. All other methods return null.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebPageTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    /** The user follows a link in the page: true when the WebView must not load it. */
    private boolean click(String url) {
        return client.shouldOverrideUrlLoading(webView, request(url));
    }

    private Intent started() {
        // Each call consumes one started intent, and it returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensDefaultOrNamedPageAndRestoresState() {
        assertEquals(activity.getString(R.string.Html134267_webview_content), loaded());
        followToPage2();
        // After recreation the restored WebView must still be on page 2 with history to go back
        // to.
        controller.recreate();
        bind();
        assertEquals(PAGE2, webView.getUrl());
        assertTrue(webView.canGoBack());

        // A leading slash names a page relative to the screen's asset folder.
        open("/page2.html");
        assertEquals(PAGE2, loaded());
        // Paths that step out of the folder, with forward slashes or backslashes, fall back to the
        // default content.
        for (String page : new String[] {"/../Audio499227/playlist_3/track1.mp3", "\\..\\page2.html"}) {
            open(page);
            assertEquals(activity.getString(R.string.Html134267_webview_content), loaded());
        }
    }

    @Test
    public void linksOpenTheirAppsOrLoadInThePage() throws Exception {
        String[][] links = {
            {Intent.ACTION_DIAL, "tel:5550100"},
            {Intent.ACTION_SENDTO, "sms:5550100"},
            {Intent.ACTION_SENDTO, "smsto:5550100"},
            {Intent.ACTION_VIEW, "mailto:someone@example.com"},
            {Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
            {Intent.ACTION_VIEW, "market://details?id=x"},
            {Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            // The app is registered for just this action and scheme before clicking, so the
            // started intent must resolve to it.
            appFor(link[0], Uri.parse(link[1]).getScheme(), null);
            assertTrue(click(link[1]));
            Intent intent = started();
            assertEquals(link[0], intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        assertTrue(click("about:blank"));
        assertEquals("vnd.youtube:abc", started().getDataString());
        // The '#' must stay in the scheme-specific part of the dial intent and not be split off as
        // a fragment.
        assertTrue(click("tel:*100#"));
        assertEquals("*100#", started().getData().getSchemeSpecificPart());

        // An andromo link naming a screen starts that screen's activity class.
        assertTrue(click("andromo://Audio499227"));
        assertEquals(Audio499227.class.getName(), started().getComponent().getClassName());

        // An http link returns false, so the WebView loads it and nothing is started. The
        // following about:blank click is overridden and leaves the http link as the last loaded
        // URL.
        assertFalse(click("http://localhost:8765/podcast.xml"));
        assertNull(started());
        assertTrue(click("about:blank"));
        assertEquals("http://localhost:8765/podcast.xml", loaded());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        Object[][] links = {
            {"tel:5550100", R.string.dialer_not_available},
            {"sms:5550100", R.string.no_app_found_to_open_url},
            {"mailto:someone@example.com", R.string.no_email_clients_configured},
            {"geo:0,0", R.string.no_app_found_to_open_map_location},
            {"market://details?id=x", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:abc", R.string.no_app_found_to_open_url},
        };
        // No apps are registered here, so each scheme gets its own toast. sms and vnd.youtube
        // share the generic message.
        for (Object[] link : links) {
            assertTrue(click((String) link[0]));
            assertEquals(activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(click("andromo://NoSuchScreen"));
        // The failure message is formatted with the link itself.
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void refreshShowsSpinnerAndReloadsLastRealPage() {
        // The refresh item's action view is expanded while a page loads and collapsed when it
        // finishes. The refresh menu item then reloads page 2, not the about:blank page that
        // loaded after it.
        client.onPageStarted(webView, PAGE2, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, PAGE2);
        assertFalse(activity.refreshItem.isActionViewExpanded());
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGE2, loaded());
    }

    @Test
    public void backWalksPageHistory() {
        followToPage2();
        // Back returns true while the WebView has history and moves it back to the default page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(activity.getString(R.string.Html134267_webview_content), webView.getUrl());

        // After a renderer crash the page is gone, and Back goes to the activity.
        client.onRenderProcessGone(webView, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void mainPageErrorClearsViewAndOffersRetry() {
        String url = "http://localhost:8765/missing.html";
        // A host-lookup error is reused for the subresource request and for the main page.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        client.onPageStarted(webView, url, null);
        // Although the proxy reports every request as main-frame, an error for a URL other than
        // the started page shows no dialog.
        client.onReceivedError(webView, request("http://localhost:8765/style.css"), error);
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, request(url), error);
        // The main page error replaces the view with about:blank and shows a retry dialog. Its
        // positive button, once the main looper idles, loads the failed URL again.
        assertEquals("about:blank", loaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, loaded());
    }

    @Test
    public void downloadGoesToAViewerOfItsTypeOrTheBrowser() throws Exception {
        String zip = "http://localhost:8765/files.zip";
        String pdf = "http://localhost:8765/guide.pdf";
        appFor(Intent.ACTION_VIEW, "http", null);
        // Only an http viewer without a type exists, so the zip goes out as plain data with no
        // type. Once a pdf viewer is registered, the pdf intent carries its MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(zip, "", "", "application/zip", 10);
        Intent intent = started();
        assertEquals(zip, intent.getDataString());
        assertNull(intent.getType());

        appFor(Intent.ACTION_VIEW, "http", "application/pdf");
        shadowOf(webView).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 10);
        intent = started();
        assertEquals(pdf, intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void locationRequestIsDeniedWhileGeolocationIsOff() {
        // The array captures the callback's origin, allow and retain arguments.
        Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8765",
                (origin, allow, retain) -> {
                    answer[0] = origin;
                    answer[1] = allow;
                    answer[2] = retain;
                });
        assertEquals("http://localhost:8765", answer[0]);
        // The request is refused without any runtime location permission being asked for.
        assertEquals(false, answer[1]);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
