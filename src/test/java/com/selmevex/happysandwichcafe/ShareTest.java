/*
 * Robolectric tests of the activity's share methods and its content URIs. Each test builds the
 * activity, drains the activities start-up launched, installs the target app if it needs one, and
 * checks the intents the share starts. The success or failure of a post reaches the native game on
 * the GL thread after a delay, so awaitGame polls the recorded calls. getContentUri maps a file to
 * the file provider's most specific root and rejects files under no root.
 */
package com.selmevex.happysandwichcafe;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.selmevex.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class})
public class ShareTest {

    private happysandwichcafe game;
    private ShadowActivity started;

    @Before
    public void setUp() {
        Natives.reset();
        game = Robolectric.buildActivity(happysandwichcafe.class).setup().get();
        started = shadowOf(game);
        // getNextStartedActivity pops one intent each call, so this empties the queue and each
        // test sees only its own starts.
        while (started.getNextStartedActivity() != null) {
            // Drops what start-up started.
        }
    }

    // Registers the package with the package manager, so the share finds its target app installed.
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    private File file(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }

    /** Waits up to 3 s for the game to hear the call on the GL thread. */
    static void awaitGame(String call) throws InterruptedException {
        // At most 60 polls of 50 ms, which is 3 s. The final assert prints every recorded call if
        // the expected one never came.
        for (int i = 0; i < 60 && !Natives.heardOnGLThread(call); i++) {
            Thread.sleep(50);
        }
        assertTrue(Natives.calls.toString(), Natives.heardOnGLThread(call));
    }

    @Test
    public void shareTwitterSendsTextAndImageToTheAppThenTheGameHearsThePost() throws Exception {
        install("com.twitter.android");
        File image = file(new File(game.getFilesDir(), "share"), "shot.jpg");

        happysandwichcafe.shareTwitter("hi", image.getPath());

        Intent intent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.twitter.composer.ComposerActivity", intent.getComponent().getClassName());
        assertEquals("com.twitter.android", intent.getComponent().getPackageName());
        assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
        // A file under files/share maps to the provider's share root, keeping only the file name
        // after it.
        assertEquals(Uri.parse("content://com.selmevex.happysandwichcafe.fileprovider/share/shot.jpg"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", intent.getType());
        awaitGame("onPosted(true)");
    }

    @Test
    public void aMissingAppOrAFileUnderNoRootTellsTheGameTheShareFailed() throws Exception {
        // The image lies directly in the files folder, and neither target app is installed, so no
        // activity starts and the game hears a failure.
        File image = file(game.getFilesDir(), "shot.jpg");
        happysandwichcafe.shareInstagram("hi", image.getPath());
        happysandwichcafe.shareLine("hi", image.getPath());
        assertNull(started.getNextStartedActivity());
        awaitGame("onPosted(false)");

        Natives.calls.clear();
        install("com.facebook.katana");
        // The app is installed, but the external files folder is under no provider root, so the
        // share still fails without starting anything.
        happysandwichcafe.shareFacebook("hi", file(game.getExternalFilesDir(null), "x.jpg").getPath());
        assertNull(started.getNextStartedActivity());
        awaitGame("onPosted(false)");
    }

    @Test
    public void shareLineOpensTheImageThenTheEncodedText() throws Exception {
        install("jp.naver.line.android");
        File image = file(game.getCacheDir(), "shot.jpg");

        happysandwichcafe.shareLine("hello world", image.getPath());

        // Robolectric hands back the newest start first.
        assertEquals(Uri.parse("line://msg/text/hello+world"), started.getNextStartedActivity().getData());
        assertEquals(Uri.parse("line://msg/image//cache/shot.jpg"), started.getNextStartedActivity().getData());
    }

    @Test
    public void shareKakaoSendsEitherTheTextOrTheImage() throws Exception {
        install("com.kakao.talk");
        File image = file(game.getFilesDir(), "shot.jpg");

        happysandwichcafe.shareKakao("hi", image.getPath());

        Intent intent = started.getNextStartedActivity();
        assertEquals("com.kakao.talk.activity.SplashConnectActivity", intent.getComponent().getClassName());
        // The intent carries either text or an image, never both, and its type matches whichever
        // was chosen.
        boolean textOnly = intent.hasExtra(Intent.EXTRA_TEXT);
        assertEquals(textOnly, !intent.hasExtra(Intent.EXTRA_STREAM));
        assertEquals(textOnly ? "text/plain" : "image/jpeg", intent.getType());
    }

    @Test
    public void contentUriTakesTheMostSpecificRootAndEncodesThePath() throws Exception {
        // A file at the files root maps to files/ with its space encoded as %20. A file under
        // files/share takes the share root, which wins because it is more specific.
        List<String> uris = Arrays.asList(
                game.getContentUri(file(game.getFilesDir(), "my shot.jpg").getPath()).toString(),
                game.getContentUri(file(new File(game.getFilesDir(), "share/a b"), "c.jpg").getPath()).toString());

        assertEquals(Arrays.asList(
                "content://com.selmevex.happysandwichcafe.fileprovider/files/my%20shot.jpg",
                "content://com.selmevex.happysandwichcafe.fileprovider/share/a%20b/c.jpg"), uris);
        // The external files folder matches no root, so getContentUri throws.
        assertThrows(IllegalArgumentException.class,
                () -> game.getContentUri(file(game.getExternalFilesDir(null), "x.jpg").getPath()));
    }
}
