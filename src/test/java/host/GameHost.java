/*
 * Prints state rather than asserting it, so its two runs are for looking at the app by hand. start
 * reads the activity's fields and static values of OSFunction, AdManager and AdMobBanner after the
 * looper is idled. openWall serves ads from a local AdNetworkServer on a free port and prints each
 * of the six wall icons' drawables, which is null where no image arrived.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmevex.Natives;
import com.selmevex.OSFunction.OSFunction;
import com.selmevex.ads.AdManager;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import adnetwork.AdNetworkServer;
import jp.maru.mrd.IconLoader;
import jp.maru.mrd.astawall.MrdAstaWallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game activity in its host: Robolectric runs it through create, start and resume with
 * the engine stand-in, and this prints what it set up; openWall opens the icon-ad wall. Run by the
 * README's start commands only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class, Natives.Video.class,
        Natives.RewardIt.class, Natives.Unity.class})
public class GameHost {

    @Test
    public void start() {
        Natives.reset();
        happysandwichcafe game = Robolectric.buildActivity(happysandwichcafe.class).setup().get();
        shadowOf(game.getMainLooper()).idle();
        // True when the static instance field refers to the activity just built.
        System.out.println("activity: " + game.getClass().getName() + " (instance set: " + (happysandwichcafe.instance == game) + ")");
        System.out.println("screen: " + OSFunction.getPixelScreenSize() + " px, " + OSFunction.getScreenSize() + " dp, density " + OSFunction.getDensity());
        System.out.println("cutout short edges: " + OSFunction.isCutoutEnabled());
        System.out.println("tips view attached: " + (game.tipsWebView.getParent() != null) + ", shown: " + game.tipsWebView.isShown());
        System.out.println("back callback: " + (game.backCallback != null));
        System.out.println("signed in: " + (game.achievementsClient != null));
        System.out.println("SDKs started: " + AdManager.isInitializedAds());
        System.out.println("game heard: " + Natives.calls);
        View banner = com.selmevex.ads.AdMobBanner.adView;
        // The null check keeps this line from throwing when adView is unset.
        System.out.println("banner attached: " + (banner != null && banner.getParent() != null));
    }

    /** Opens the icon-ad wall with media code "media1" against the ad network stand-in. */
    @Test
    public void openWall() throws Exception {
        AdNetworkServer server = AdNetworkServer.start(0);
        // Set before the wall is built, so the loading it starts during setup already uses this
        // server's address.
        System.setProperty(IconLoader.SERVER_PROPERTY, server.url());
        Activity wall = Robolectric.buildActivity(MrdAstaWallActivity.class, new Intent().putExtra("id", "media1")).setup().get();
        // A fixed wait lets background loads finish, and the idle then runs what they posted to
        // the main thread.
        Thread.sleep(1000);
        shadowOf(wall.getMainLooper()).idle();
        for (int i = 1; i <= 6; i++) {
            // The icon views are looked up by resource name at run time, mrd_asta_wall_icon1 to
            // mrd_asta_wall_icon6.
            ViewGroup icon = wall.findViewById(wall.getResources().getIdentifier("mrd_asta_wall_icon" + i, "id", wall.getPackageName()));
            System.out.println("icon " + i + " image: " + ((ImageView) icon.getChildAt(0)).getDrawable());
        }
        server.stop();
    }
}
