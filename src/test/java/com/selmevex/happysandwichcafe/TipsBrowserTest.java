/*
 * Robolectric tests of the in-app tips browser: openURLinAppBrowser shows tipsWebView and loads
 * the URL, its WebViewClient decides which links stay, and the close button, the back key and the
 * back callback hide it again. Every close is checked three ways at once: the view is hidden, the
 * GL surface has focus again, and onCloseBrowser(true) is recorded by Natives. setUp finds the
 * WebView as the first child of the first child of tipsWebView, and the close button is the last
 * child of that same column.
 */
package com.selmevex.happysandwichcafe;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmevex.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class})
public class TipsBrowserTest {

    private static final String TIPS = "https://www.gamestudio.example/?p=42";

    private happysandwichcafe game;
    private WebView webView;

    @Before
    public void setUp() {
        Natives.reset();
        game = Robolectric.buildActivity(happysandwichcafe.class).setup().get();
        webView = (WebView) ((ViewGroup) game.tipsWebView.getChildAt(0)).getChildAt(0);
        // Empties the record of activities started during start-up, so each getNextStartedActivity
        // below sees only what the test caused.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // Drops what start-up started.
        }
    }

    private void openTips() {
        happysandwichcafe.openURLinAppBrowser(TIPS);
        shadowOf(game.getMainLooper()).idle();
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy answers the parsed Uri, so it only fits client code that calls
        // getUrl; any other method would get a result of the wrong type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private void assertClosedAndHeard() {
        // Idled first, so work the close posted to the main thread has run before the checks.
        shadowOf(game.getMainLooper()).idle();
        assertFalse(game.tipsWebView.isShown());
        assertTrue(game.getGLSurfaceView().isFocused());
        assertTrue(Natives.heardOnGLThread("onCloseBrowser(true)"));
    }

    @Test
    public void openShowsTheTipsAndTheCloseButtonDismissesThem() {
        openTips();
        assertTrue(game.tipsWebView.isShown());
        assertEquals(TIPS, shadowOf(webView).getLastLoadedUrl());

        ViewGroup column = (ViewGroup) game.tipsWebView.getChildAt(0);
        column.getChildAt(column.getChildCount() - 1).performClick();

        assertClosedAndHeard();
    }

    @Test
    public void linksToThePostStayOtherStudioLinksDropAndTheRestOpenOutside() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Lets the ACTION_VIEW intent for this page resolve to an activity in the test's package
        // manager.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/page")), browser);
        openTips();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false keeps the load in the WebView, here another page of the same post. true takes the
        // load away: the other studio link starts nothing, while the outside link starts a view
        // intent with its URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(TIPS + "&page=2")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://gamestudio.example/?p=7")));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")));
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void backKeyAndBackCallbackDismissTheShownTipsOnly() {
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // This back key is sent while the tips are hidden, so it must not record a close.
        game.dispatchKeyEvent(backUp);
        assertFalse(Natives.heardOnGLThread("onCloseBrowser(true)"));

        openTips();
        assertTrue(game.dispatchKeyEvent(backUp));
        assertClosedAndHeard();

        // Cleared so the second close is proven by its own record, not by the first one's.
        Natives.calls.clear();
        openTips();
        game.backCallback.onBackInvoked();
        assertClosedAndHeard();
    }

    @Test
    public void withoutATipsViewTheGameIsToldTheBrowserClosed() {
        game.tipsWebView = null;
        happysandwichcafe.openURLinAppBrowser(TIPS);
        assertTrue(Natives.heardOnGLThread("onCloseBrowser(true)"));
    }
}
