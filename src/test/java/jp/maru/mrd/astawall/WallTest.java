/*
 * Robolectric tests of MrdAstaWallActivity with its icons served by a local AdNetworkServer. Every
 * icon gets an image, and a tap records a click on the server and opens that ad's landing page.
 * The privacy mark opens the opt-out page, back and the title bar's button finish the wall, and
 * pause, resume and destroy stop, restart and release its IconLoader. The server address goes in
 * IconLoader.SERVER_PROPERTY before each wall is built, and private state is read by reflection.
 */
package jp.maru.mrd.astawall;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adnetwork.AdNetworkServer;
import jp.maru.mrd.IconLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallTest {

    private AdNetworkServer server;
    private ActivityController<MrdAstaWallActivity> controller;
    private MrdAstaWallActivity wall;

    @Before
    public void setUp() throws Exception {
        server = AdNetworkServer.start(0);
        System.setProperty(IconLoader.SERVER_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(IconLoader.SERVER_PROPERTY);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MrdAstaWallActivity.class, intent).setup();
        wall = controller.get();
    }

    private void open(String id) {
        open(new Intent().putExtra("id", id));
    }

    /** Runs the UI thread until the condition holds, for up to 5 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Idling each round runs whatever was posted to the main thread since the last check, so
        // conditions on the views can change between checks.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(wall.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<LinearLayout> icons() {
        List<LinearLayout> icons = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Icons are found by resource name, mrd_asta_wall_icon1 to mrd_asta_wall_icon6, and
            // each one's first child is its ImageView.
            icons.add(wall.findViewById(wall.getResources().getIdentifier("mrd_asta_wall_icon" + i, "id", wall.getPackageName())));
        }
        return icons;
    }

    private boolean allIconsShowAnAd() {
        return icons().stream().allMatch(icon -> ((ImageView) icon.getChildAt(0)).getDrawable() != null);
    }

    private MrdAstaWallIconAd iconAd() {
        return ReflectionHelpers.getField(wall, "iconAd");
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first, checking the view itself before its children. The first match
        // wins, and null means there is none.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theWallShowsAnAdPerIconAndATapOpensItsLandingPage() throws Exception {
        open("media1");
        await(this::allIconsShowAnAd);
        // Checked only after all six images are in.
        assertNull(ReflectionHelpers.getField(iconAd(), "mLoadedCallback"));

        icons().get(1).performClick();
        await(() -> !server.clicks.isEmpty());
        // The server counts clicks by ad key, and keys are the media code, a dash and a serial,
        // hence the "media1-" prefix.
        String key = server.clicks.keySet().iterator().next();
        assertTrue(key.startsWith("media1-"));
        await(() -> shadowOf(wall).peekNextStartedActivity() != null);
        // The page opened is the URL the click answered with: the server's lp/ path plus the key.
        assertEquals(Uri.parse(server.url() + "lp/" + key), shadowOf(wall).getNextStartedActivity().getData());
    }

    @Test
    public void thePrivacyMarkOpensTheOptOutPage() throws Exception {
        open("media1");
        await(this::allIconsShowAnAd);
        View mark = find(wall.getWindow().getDecorView(), MrdAstaWallPrivacyMark.class);

        long now = SystemClock.uptimeMillis();
        // A down and an up at (2, 2) inside the mark make one tap.
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(wall.getMainLooper()).idle();

        assertEquals(Uri.parse(IconLoader.optoutInformationUrl()), shadowOf(wall).getNextStartedActivity().getData());

        // No installed app opens the page: nothing is started and the wall stays.
        shadowOf(wall.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so this second tap also covers that case.
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(wall.getMainLooper()).idle();
        assertNull(shadowOf(wall).getNextStartedActivity());
    }

    @Test
    public void backAndTheCloseControlFinishTheWall() {
        open("media1");
        wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(wall.isFinishing());

        open("media1");
        // Opening again builds a new activity, whose close control is the first Button inside the
        // title view.
        find(wall.findViewById(wall.getResources().getIdentifier("mrd_asta_wall_title", "id", wall.getPackageName())),
                android.widget.Button.class).performClick();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void pauseStopsLoadingResumeLoadsAgainAndDestroyReleases() throws Exception {
        open("media1");
        await(this::allIconsShowAnAd);
        // Kept in a local so pause and resume are checked on one loader object.
        IconLoader<Integer> loader = iconAd().mIconLoader;

        controller.pause();
        // -1 after pause shows that loading stopped, and index 0 again after resume shows that it
        // restarted.
        assertEquals(-1, loader.getCurrentIndexForDelayGroup(0));
        controller.resume();
        await(() -> loader.getCurrentIndexForDelayGroup(0) == 0);

        controller.pause().stop().destroy();
        assertNull(iconAd().mIconLoader);
    }

    @Test
    public void withoutAnIdOrAServerTheIconsStayEmpty() throws Exception {
        open(new Intent());
        // Without an "id" extra, no icon ad is made at all.
        assertNull(iconAd());

        server.stop();
        open("media1");
        // A failed load leaves nothing to wait for, so a fixed 500 ms wait and an idle come before
        // checking that every image is still empty.
        Thread.sleep(500);
        shadowOf(wall.getMainLooper()).idle();
        assertTrue(icons().stream().allMatch(icon -> ((ImageView) icon.getChildAt(0)).getDrawable() == null));
    }
}
