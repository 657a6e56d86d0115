/*
 * Tests IconLoader against a local AdNetworkServer on a free port, found through
 * IconLoader.SERVER_PROPERTY. Each test builds a loader for media code "media1" with the arguments
 * 3 and 60 and registers one handler under the keys "a" and "b". The handler turns every callback
 * into a string such as "a content true", so a test asserts on the whole sequence at once.
 * tearDown stops the loader and the server and clears the property, so no later test points at a
 * closed port.
 */
package jp.maru.mrd;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import adnetwork.AdNetworkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IconLoaderTest {

    /**
     * Synchronized because the loader may call the handler from a thread other than the test's.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final IconHandler<String> handler = new IconHandler<String>() {
        @Override
        public void iconLoaderDidReceiveContent(IconLoader<String> loader, String key, IconContent content) {
            heard.add(key + " content " + (content.getImage() != null));
        }

        @Override
        public void iconLoaderDidFailToLoad(IconLoader<String> loader, String key) {
            heard.add(key + " failed");
        }

        @Override
        public void iconLoaderClearContent(IconLoader<String> loader, String key) {
            heard.add(key + " cleared");
        }
    };

    private AdNetworkServer server;
    private Activity activity;
    private IconLoader<String> loader;

    @Before
    public void setUp() throws Exception {
        server = AdNetworkServer.start(0);
        System.setProperty(IconLoader.SERVER_PROPERTY, server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        loader = new IconLoader<>(activity, 3, "media1", 60);
        loader.putIconHandler("a", handler);
        loader.putIconHandler("b", handler);
    }

    @After
    public void tearDown() {
        loader.stopLoading();
        server.stop();
        System.clearProperty(IconLoader.SERVER_PROPERTY);
    }

    private void awaitHeard(int count) throws InterruptedException {
        // Polls up to 100 times 50 ms, about 5 s. The size must then be exactly count, so an extra
        // event also fails, and the failure message shows the list.
        for (int i = 0; i < 100 && heard.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(heard.toString(), count, heard.size());
    }

    @Test
    public void eachIconGetsAnAdAndOnlyTheShownOneAnswersATap() throws Exception {
        // Before startLoading a touch is refused, and a second startLoading returns false while
        // loading is already under way.
        assertFalse(loader.handleTouchEventForDelayGroup(activity, 0, 1));
        assertTrue(loader.startLoading());
        assertFalse(loader.startLoading());
        awaitHeard(2);
        assertEquals(Arrays.asList("a content true", "b content true"), heard);

        // After both icons load, delay group 1 is at index 0 while group 2 reports -1. Of the
        // three argument pairs tried, a touch is accepted only with (1, 1).
        assertEquals(0, loader.getCurrentIndexForDelayGroup(1));
        assertEquals(-1, loader.getCurrentIndexForDelayGroup(2));
        assertFalse(loader.handleTouchEventForDelayGroup(activity, 1, 2));
        assertFalse(loader.handleTouchEventForDelayGroup(activity, 2, 1));
        assertTrue(loader.handleTouchEventForDelayGroup(activity, 1, 1));
    }

    @Test
    public void stopClearsEveryIconAndARemovedIconHearsNothing() throws Exception {
        // "b" is removed before loading starts, so only "a" is loaded and cleared.
        loader.removeIconHandler("b");
        loader.startLoading();
        awaitHeard(1);

        // A second stop returns false, and after a stop group 0 reports index -1.
        assertTrue(loader.stopLoading());
        assertFalse(loader.stopLoading());
        assertEquals(Arrays.asList("a content true", "a cleared"), heard);
        assertEquals(-1, loader.getCurrentIndexForDelayGroup(0));
    }

    @Test
    public void anUnreachableNetworkFailsEveryIcon() throws Exception {
        // The server is stopped before loading, so each key hears a failure, in the order the
        // handlers were registered.
        server.stop();
        loader.startLoading();
        awaitHeard(2);
        assertEquals(Arrays.asList("a failed", "b failed"), heard);
    }
}
