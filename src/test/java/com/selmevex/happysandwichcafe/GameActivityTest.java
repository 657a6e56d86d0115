/*
 * Robolectric test of the activity's start and teardown. Setup must register the instance, use
 * short-edge cutout mode, and attach a hidden tips WebView inset by the status and navigation
 * bars. It must also register a back callback and request consent once. Destroying the activity
 * must unregister the callback and detach the WebView. isRegistered reads the dispatcher's private
 * fields by reflection, so it works whether or not the window is attached.
 */
package com.selmevex.happysandwichcafe;

import android.util.Pair;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selmevex.Natives;
import com.selmevex.OSFunction.OSFunction;
import com.selmevex.ads.UMPConsentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class})
public class GameActivityTest {

    @Before
    public void setUp() {
        Natives.reset();
        // What android:enableOnBackInvokedCallback="true" gives; Debian's aapt (Android 10's
        // framework) cannot link that attribute.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
    }

    /** Held by the window's dispatcher, or by its proxy until the window is attached. */
    static boolean isRegistered(happysandwichcafe game, Object callback) {
        // Until the window is attached, callbacks wait in the proxy's mCallbacks list as pairs;
        // after that they are held in the real dispatcher's mAllCallbacks map. Both are checked,
        // by identity for the list.
        Object proxy = game.getOnBackInvokedDispatcher();
        List<Pair<?, ?>> pending = ReflectionHelpers.getField(proxy, "mCallbacks");
        Object actual = ReflectionHelpers.getField(proxy, "mActualDispatcher");
        return pending.stream().anyMatch(pair -> pair.first == callback)
                || actual != null && ((Map<?, ?>) ReflectionHelpers.getField(actual, "mAllCallbacks")).containsKey(callback);
    }

    @Test
    public void startSetsUpTheGameAndDestroyTearsItDown() {
        ActivityController<happysandwichcafe> controller = Robolectric.buildActivity(happysandwichcafe.class).setup();
        happysandwichcafe game = controller.get();

        assertSame(game, happysandwichcafe.instance);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertSame(game.getFrameLayout(), game.tipsWebView.getParent());
        assertFalse(game.tipsWebView.isShown());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) game.tipsWebView.getLayoutParams();
        assertEquals(OSFunction.getStatusBarPixelHeight(), params.topMargin);
        assertEquals(OSFunction.getNavigationBarPixelHeight(), params.bottomMargin);
        // Kept in a local because teardown nulls the field, and the same object is still needed to
        // prove it was unregistered.
        Object callback = game.backCallback;
        assertTrue(isRegistered(game, callback));
        assertTrue(UMPConsentManager.instance.isConsentRequested);
        assertEquals(1, UMPConsentManager.instance.consentInformation.updateRequests);

        controller.pause().stop().destroy();

        assertNull(game.backCallback);
        assertFalse(isRegistered(game, callback));
        assertNull(game.tipsWebView.getParent());
    }
}
