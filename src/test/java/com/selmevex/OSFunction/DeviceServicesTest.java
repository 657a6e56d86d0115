/*
 * Checks the device-service helpers of the game activity and OSFunction under Robolectric, each
 * test on a freshly built activity. Native calls and consent answers come from the Natives
 * shadows, and setUp resets their static state first. Most tests change a shadowed system service,
 * call a helper and read back what the shadow recorded. Calls that post to the UI thread are
 * followed by idling the main looper.
 */
package com.selmevex.OSFunction;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.google.android.play.core.review.ReviewManager;
import com.google.ads.mediation.nend.AdUnitMapper;
import com.selmevex.Natives;
import com.selmevex.happysandwichcafe.happysandwichcafe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Game.class, Natives.Ads.class, Natives.Consent.class, FileBackupEngine.class})
public class DeviceServicesTest {

    private happysandwichcafe game;

    @Before
    public void setUp() {
        // Reset comes before the build, so the new activity's start-up sees no state from an
        // earlier test.
        Natives.reset();
        game = Robolectric.buildActivity(happysandwichcafe.class).setup().get();
        // Runs the work that start-up posted to the main looper, so each test starts from a
        // settled activity.
        shadowOf(game.getMainLooper()).idle();
        // Empties the started-activity queue, so each getNextStartedActivity below sees only what
        // its own test started.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // Drops what start-up started.
        }
    }

    private ParcelFileDescriptor state(String name) throws Exception {
        // State files for onBackup and onRestore live in the cache dir; MODE_CREATE makes the file
        // when it is absent.
        return ParcelFileDescriptor.open(new File(game.getCacheDir(), name),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void backupIsRequestedAndTheAgentBacksUpAndRestoresGameDb() throws Exception {
        happysandwichcafe.requestBackup();
        // requestBackup must mark the data changed, and the manifest must name DBBackupAgent as
        // the backup agent.
        assertTrue(shadowOf(new BackupManager(game)).isDataChanged());
        assertEquals(DBBackupAgent.class.getName(), game.getApplicationInfo().backupAgentName);

        DBBackupAgent agent = Robolectric.setupBackupAgent(DBBackupAgent.class);
        File db = new File(agent.getFilesDir(), "Game.db");
        Files.write(db.toPath(), "save 1".getBytes(StandardCharsets.UTF_8));
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state means there was no earlier backup, so the database has to be written
        // out.
        agent.onBackup(null, out, state("new"));

        List<BackupDataEntity> entities = shadowOf(out).getEntities();
        assertEquals("gamedb_backup:Game.db", entities.get(0).key());

        // The file is deleted first, so the byte comparison can only pass if the restore wrote it
        // back.
        db.delete();
        BackupDataInput in = BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build();
        // 1 is the app version code handed to onRestore.
        agent.onRestore(in, 1, state("restored"));
        assertArrayEquals("save 1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(db.toPath()));
    }

    @Test
    public void leavingMovesTheTaskBackOrKillsTheProcess() {
        happysandwichcafe.forceBackToHomeScreen();
        assertTrue(shadowOf(game).isTaskMovedToBack());

        happysandwichcafe.forceExitApp();
        // ShadowProcess records the kill of the process's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void screenGeometryPutsTheShortSideFirst() {
        // The qualifiers give 640 by 360 dp in landscape at xxhdpi, which is density 3, so the
        // screen is 1920 by 1080 px. Both sizes are still reported short side first, as 1080 then
        // 1920 and 360 then 640, and the aspect ratio is long over short, 1920/1080.
        assertEquals(Arrays.asList(1080, 1920), Arrays.asList(OSFunction.getPixelScreenSize().x, OSFunction.getPixelScreenSize().y));
        int[] dp = OSFunction.getScreenSizeJNI();
        assertEquals(Arrays.asList(360, 640), Arrays.asList(dp[0], dp[1]));
        assertEquals(1920f / 1080f, OSFunction.getAspectRatio(), 0.0001f);
        assertEquals(3.0f, OSFunction.getDensity(), 0f);
        // Bar heights in dp are the pixel heights divided by the density and truncated; for
        // example, 72 px gives 24.
        assertEquals((int) (OSFunction.getStatusBarPixelHeight() / 3.0f), OSFunction.getStatusBarHeight());
        assertEquals((int) (OSFunction.getNavigationBarPixelHeight() / 3.0f), OSFunction.getNavigationBarHeight());
        assertArrayEquals(new int[] {0, 0, 0, 0}, OSFunction.getSafeInsets());
        assertTrue(OSFunction.isCutoutEnabled());
        assertFalse(OSFunction.isTablet());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aShortSideOverSevenHundredTwentyDpIsATablet() {
        // Here the short side is 800 dp, above the 720 dp mark the test's name sets; the 360 dp
        // short side in the test above is not.
        assertTrue(OSFunction.isTablet());
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        assertEquals("1.0", OSFunction.getVersionString());
        assertEquals("1", OSFunction.getBuildNumber());
        assertTrue(OSFunction.isPackageInstalled(game.getPackageName()));
        assertFalse(OSFunction.isPackageInstalled("com.example.absent"));

        ShadowStatFs.registerStats(game.getFilesDir(), 2000000, 1000000, 1000000);
        // ShadowStatFs uses 4096-byte blocks: 1,000,000 available blocks are 4,096,000,000 bytes,
        // and dividing by 1024 twice gives 3906.25, truncated to 3906.
        assertEquals(3906, OSFunction.getAvailableStorageMB());

        File file = new File(game.getFilesDir(), "save.dat");
        file.createNewFile();
        assertTrue(OSFunction.isFileExists(file.getPath()));
        assertFalse(OSFunction.isFileExists(""));
        assertFalse(OSFunction.generateUUID().equals(OSFunction.generateUUID()));
        // The argument is in seconds: 90 becomes Date(90000), formatted as the locale's date, a
        // space, then the default time format.
        assertEquals(android.text.format.DateFormat.getDateFormat(game).format(new Date(90000)) + " "
                + java.text.DateFormat.getTimeInstance().format(new Date(90000)),
                OSFunction.dateAndTimeToStringWithLocale(90));

        assertFalse(OSFunction.isKindleFire());
        // The device check turns true only after the build's manufacturer and model are shadowed.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        assertTrue(OSFunction.isKindleFire());
    }

    @Test
    public void networkCountsOnlyCellularEthernetAndWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Bluetooth alone does not count as a usable network.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertFalse(OSFunction.isNetworkAvailable());

        // Adding Wi-Fi beside Bluetooth makes the network count.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(OSFunction.isNetworkAvailable());
    }

    @Test
    public void volumeIsTheMusicStreamsShareAndZeroWhenMuted() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The volume is the music stream's index over its maximum, both read from the same
        // AudioManager.
        assertEquals(7f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), OSFunction.getSystemVolume(), 0.0001f);

        // Muting gives 0 even though the index stays 7.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        assertEquals(0f, OSFunction.getSystemVolume(), 0f);
    }

    @Test
    public void copyToPasteboardSetsTheClipOnTheUiThread() {
        OSFunction.copyToPasteboard("order 42");
        // copyToPasteboard posts to the UI thread, so the clip is only there after the main looper
        // idles.
        shadowOf(game.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("order 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void resolves(String url) {
        // Registers an app that answers ACTION_VIEW for this URL; without it, the intent resolves
        // to nothing.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void openUrlAddsTheSchemeAndTheStoreOpensTheMarketPage() {
        OSFunction.openAppStore("com.example.game");
        // With nothing registered to view the store page, nothing is started.
        assertNull(shadowOf(game).getNextStartedActivity());

        resolves("http://gamestudio.example");
        resolves("market://details?id=com.example.game");
        OSFunction.openURL("gamestudio.example");
        assertEquals(Uri.parse("http://gamestudio.example"), shadowOf(game).getNextStartedActivity().getData());
        OSFunction.openAppStore("com.example.game");
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void inAppReviewRequestsTheInfoThenLaunchesTheFlow() {
        // The static launch counter is zeroed here because reset does not cover it.
        ReviewManager.flowsLaunched = 0;
        OSFunction.openInAppReview();
        // Idling lets the queued steps run before the count is read.
        shadowOf(game.getMainLooper()).idle();
        assertEquals(1, ReviewManager.flowsLaunched);
    }

    private static AdUnitMapper mapper(String apiKey, String spotId) {
        // spotId is left out when it is null, so the case of a missing spotId can be tested.
        Bundle params = new Bundle();
        params.putString("apiKey", apiKey);
        if (spotId != null) {
            params.putString("spotId", spotId);
        }
        return AdUnitMapper.createAdUnitMapper(params);
    }

    @Test
    public void adUnitMapperNeedsAnApiKeyAndAPositiveSpotId() {
        AdUnitMapper mapper = mapper("key", "5");
        assertNotNull(mapper);
        // The spotId string "5" is parsed to the int 5.
        assertEquals(5, mapper.spotId);
        assertNull(mapper("", "5"));
        assertNull(mapper("key", "0"));
        assertNull(mapper("key", null));
    }
}
