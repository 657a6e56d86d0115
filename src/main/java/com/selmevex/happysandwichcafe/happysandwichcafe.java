/*
 * Runs the Cocos2d-x game activity and serves the game's static calls into Android. These cover
 * Play Games sign-in, achievements and leaderboards, backups, sharing to installed social apps
 * through FileProvider content URIs, an overlay tips web view, and immersive full screen. onCreate
 * sets the static instance that every static helper dereferences. It then starts silent sign-in,
 * ad consent and the tips view. Results go back to the game as GLRunnable codes posted to the GL
 * thread, for example after a failed share or a closed tips view.
 */
package com.selmevex.happysandwichcafe;

import callbacks.SignInCompleteListener;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.Task;
import com.selmevex.OSFunction.OSFunction;
import com.selmevex.OSFunction.Reachability;
import com.selmevex.OSFunction.TipsWebView;
import com.selmevex.ads.AdManager;
import com.selmevex.ads.AdMobBanner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import support.RootConfig;

import tasks.LeaderboardIntentListener;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import runnables.GLRunnable;

import window.WindowInsetsHelper;

import v4.AdsConsentCallback;

import app.ads.ScreenViewRunnable;

import ui.BackPressCallback;
import ui.CloseButtonListener;
import ui.DelayedTask;

public class happysandwichcafe extends org.cocos2dx.lib.Cocos2dxActivity {

    /**
     * Set in onCreate before anything else uses it. Every static method dereferences it, so none
     * may run before onCreate.
     */
    public static happysandwichcafe instance;

    public BackPressCallback backCallback;

    /**
     * Built in onCreate. Silent sign-in uses it in onCreate and onResume, and showLeaderboard uses
     * it for interactive sign-in.
     */
    public GoogleSignInClient signInClient;
    public Reachability reachability;
    public TipsWebView tipsWebView;
    /**
     * Set in onActivityResult from the signed-in account and cleared there on an ApiException.
     * Callers skip their call while it is null.
     */
    public AchievementsClient achievementsClient;
    public LeaderboardsClient leaderboardsClient;

    public static happysandwichcafe getInstance() {
        return instance;
    }

    public static native void onCloseBrowser(boolean scene);

    public static native void onPosted(boolean scene);

    public static void requestBackup() {
        // dataChanged only asks the backup service to schedule a backup; it does not run one
        // immediately.
        BackupManager manager = new BackupManager(instance);
        manager.dataChanged();
    }

    public static void unlockAchievement(String id) {

        if (instance.achievementsClient != null) {
            instance.achievementsClient.unlock(id);
        }
    }

    /**
     * The id is not used: when signed in, this opens the list of all leaderboards. Otherwise it
     * starts sign-in with request code 9001, which onActivityResult handles. Sign-in does not open
     * the leaderboard afterwards, so the game has to call this again.
     */
    public static void showLeaderboard(String id) {

        if (instance.leaderboardsClient != null) {

            instance.leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new LeaderboardIntentListener(17));

        } else {
            instance.startActivityForResult(instance.signInClient.getSignInIntent(), 9001);
        }

    }

    public static void forceBackToHomeScreen() {
        // The true argument moves the task back even when this activity is not its root.
        instance.moveTaskToBack(true);
    }

    public static void forceExitApp() {

        // Ends the process at once, with no lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void openURLinAppBrowser(String url) {

        // Runs ScreenViewRunnable on the UI thread, since callers can be on the game thread.
        instance.runOnUiThread(new ScreenViewRunnable(url, 1));
    }

    public static void shareFacebook(String text, String filename) {
        // The first attempt targets the composer activity, and the second targets only the
        // package. shareTextAndImage returns true when the app is missing, having already reported
        // the failure, so the fallback runs only when the first launch throws. The game is
        // notified here only when both launches throw.
        if (shareTextAndImage(text, filename, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias") ||
                shareTextAndImage(text, filename, "com.facebook.katana", null)) {
        } else {
            instance.notifyShareFailed();
        }
    }

    public static void shareTwitter(String text, String filename) {
        if (shareTextAndImage(text, filename, "com.twitter.android", "com.twitter.composer.ComposerActivity") ||
                shareTextAndImage(text, filename, "com.twitter.android", null)) {
        } else {
            instance.notifyShareFailed();
        }

    }

    public static void shareInstagram(String text, String filename) {

        if (shareTextAndImage(text, filename, "com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity") ||
                shareTextAndImage(text, filename, "com.instagram.android", null)) {
        } else {
            // 공유 실패 시 수행할 작업
            instance.notifyShareFailed();
        }
    }

    public static void shareKakao(String text, String filename) {
        // Seeded from free memory, so each call picks text-only or image-only sharing at random.
        // Each branch tries the named activity first and then the package alone.
        long seed = Runtime.getRuntime().freeMemory();
        Random rand = new Random(seed);

        if (rand.nextInt(2) == 0) {
            // 텍스트 공유
            if (shareTextAndImage(text, null, "com.kakao.talk", "com.kakao.talk.activity.SplashConnectActivity") ||
                    shareTextAndImage(text, null, "com.kakao.talk", null)) {
                return; // 텍스트 공유 성공 시 함수 종료
            }
        } else {
            // 이미지 공유
            if (shareTextAndImage(null, filename, "com.kakao.talk", "com.kakao.talk.activity.SplashConnectActivity") ||
                    shareTextAndImage(null, filename, "com.kakao.talk", null)) {
                return; // 이미지 공유 성공 시 함수 종료
            }
        }
        instance.notifyShareFailed();
    }


    public static void shareLine(String text, String filename) {

        if (OSFunction.isPackageInstalled("jp.naver.line.android")) {

            String textUrl, imageUrl;

            if (text != null) {
                try {
                    // Form encoding turns spaces into '+', so "hi there" becomes "hi+there" in the
                    // text URL.
                    text = URLEncoder.encode(text, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    instance.notifyShareFailed();
                    return;
                }
            }

            if (filename != null) {
                Uri uri = instance.contentUriOrNull(filename);
                if (uri != null) {
                    imageUrl = "line://msg/image/" + uri.getPath();
                    Intent ii = new Intent();
                    ii.setAction(Intent.ACTION_VIEW);
                    ii.setData(Uri.parse(imageUrl));
                    instance.startActivity(ii);

                    if (text != null) {
                        textUrl = "line://msg/text/" + text;
                        ii = new Intent();
                        ii.setAction(Intent.ACTION_VIEW);
                        ii.setData(Uri.parse(textUrl));
                        instance.startActivity(ii);
                    }
                    // Scheduled once the image view is launched, whether or not a text URL was
                    // also opened.
                    instance.signalShareToClose();

                } else {
                    instance.notifyShareFailed();
                }
            } else {
                instance.notifyShareFailed();
            }
        } else {
            instance.notifyShareFailed();
        }
    }

    /**
     * Runs DelayedTask once, 1000 ms later, on a new Timer thread, which the task then ends.
     */
    private void signalShareToClose() {

        java.util.Timer timer = new java.util.Timer();
        timer.schedule(new DelayedTask(timer), 1000);
    }


    /**
     * Returns false only when startActivity throws. A missing app or a file with no content URI is
     * reported here, and the method still returns true so callers don't retry. When both text and
     * file are given, the image type set later wins. When neither is given, the intent has no
     * type.
     */
    public static boolean shareTextAndImage(String text, String filename, String packageName, String activity) {


        if (!OSFunction.isPackageInstalled(packageName)) {
            instance.notifyShareFailed();
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
        }

        if (filename != null) {
            Uri uri = instance.contentUriOrNull(filename);
            if (uri == null) {
                instance.notifyShareFailed();
                return true;
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");
        }

        try {
            // setPackage limits resolution to that app. A class that does not exist makes
            // startActivity throw, which gives false so the caller can retry without a class.
            intent.setPackage(packageName);
            if (activity != null)
                intent.setClassName(packageName, activity);
            instance.startActivity(intent);
            instance.signalShareToClose();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void notifyShareFailed() {
        // Posts the failure code to the GL thread so the game's native code receives it on its own
        // thread.
        runOnGLThread(new GLRunnable(7));
    }



    public static void postScore(int score, String id) {
        // Does nothing when not signed in. The submission's outcome is not checked.
        if (instance.leaderboardsClient != null)
            instance.leaderboardsClient.submitScore(id, score);
    }

    /**
     * On API 30 and above, the system bars are hidden through WindowInsetsController, and a swipe
     * shows them only briefly. Older versions use the legacy non-sticky immersive flags: once the
     * bars are revealed they stay, until onWindowFocusChanged calls this again.
     */
    public void applyImmersiveMode() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.configureWindow(getWindow());
            WindowInsetsController _insetsController = getWindow().getInsetsController();
            if (_insetsController != null) {

                _insetsController.hide(WindowInsets.Type.systemBars());
                _insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is consumed, and only while the tips view is showing. Every other
        // key event, including the back key's press, goes to Cocos2d-x.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (tipsWebView != null && tipsWebView.isShown()) {

                    instance.dismissTips();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Hides the tips view and returns focus to the GL view so keys reach the game again.
     * requestFocus is posted so that it runs after the view becomes focusable. The close code 6 is
     * sent even when no tips were showing.
     */
    public void dismissTips() {

        if (tipsWebView != null && tipsWebView.isShown()) {
            tipsWebView.hide();
            View view = getGLSurfaceView();
            if (view != null) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.post(() -> {
                    view.requestFocus();
                });
            }
        }
        runOnGLThread(new GLRunnable(6));
    }

    /**
     * With no tips view the URL cannot be shown, so the game is told at once that the browser
     * closed, as it would be on a dismissal.
     */
    public void showTipsFallback() {
        runOnGLThread(new GLRunnable(6));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 is the request code showLeaderboard uses for interactive sign-in.
        if (requestCode == 9001) {
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException on a failed or cancelled sign-in. Both clients are
                // then cleared, so achievement and leaderboard calls skip themselves.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                account.getDisplayName();
                account.getGivenName();
                account.getId();
                achievementsClient = Games.getAchievementsClient(this, account);
                leaderboardsClient = Games.getLeaderboardsClient(this, account);
            } catch (ApiException e) {
                achievementsClient = null;
                leaderboardsClient = null;
            }
        }
    }

    /**
     * getContentUri, or null for a file that is under no configured root, so that the share
     * callers report the failure.
     */
    private Uri contentUriOrNull(String path) {
        try {
            return getContentUri(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Maps a file path to a content URI as FileProvider would. It takes the canonical path and
     * picks the configured root with the longest matching prefix. It then strips that root and
     * encodes the root's name plus the remaining path. It throws IllegalArgumentException when the
     * path cannot be resolved or no root matches.
     */
    public Uri getContentUri(String path) {
        File file = new File(path);
        RootConfig config = FileProvider.getPathStrategy(this, "com.selmevex.happysandwichcafe.fileprovider");
        String rootPath;
        try {
            rootPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Find the most-specific root path
        Map.Entry mostSpecific = null;
        // A longer matching root replaces a shorter one. For roots "/data/files" and
        // "/data/files/share", the file "/data/files/share/a.jpg" uses the second.
        for (Map.Entry root : (Set<Map.Entry>) config.roots.entrySet()) {
            final String rootDir = ((File) root.getValue()).getPath();
            if (rootPath.startsWith(rootDir)
                    && (mostSpecific == null
                    || rootDir.length() > ((File) mostSpecific.getValue()).getPath().length())) {
                mostSpecific = root;
            }
        }

        if (mostSpecific == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + rootPath);
        }

        // Start at first char of path under root
        final String rootDir = ((File) mostSpecific.getValue()).getPath();
        // When the root ends with '/', the separator is already part of the root. Otherwise one
        // more character is skipped: "/data/files/share" has length 17, so substring(18) of
        // "/data/files/share/a.jpg" gives "a.jpg".
        if (rootDir.endsWith("/")) {
            rootPath = rootPath.substring(rootDir.length());
        } else {
            rootPath = rootPath.substring(rootDir.length() + 1);
        }
        // The root name is fully escaped, while '/' is kept in the relative path. A root "images"
        // and "my pic.jpg" give "images/my%20pic.jpg", which encodedPath takes without encoding it
        // again.
        rootPath = Uri.encode((String) mostSpecific.getKey()) + '/' + Uri.encode(rootPath, "/");

        return new Uri.Builder().scheme("content")
            .authority(config.authority).encodedPath(rootPath).build();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        OSFunction.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback == null) {
            backCallback = new BackPressCallback(this);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            // Short-edges mode lets the game draw into the display cutout area on API 28 and
            // above.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        applyImmersiveMode();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();

        signInClient = GoogleSignIn.getClient(this, gso);

        Task<GoogleSignInAccount> account = signInClient.silentSignIn();
        // SignInCompleteListener handles the silent sign-in result. When silent sign-in fails,
        // showLeaderboard still falls back to interactive sign-in.
        account.addOnCompleteListener(this, new SignInCompleteListener(this, 21));

        AdsConsentCallback callback = new AdsConsentCallback(this, 21);
        AdManager.InitializeAdsWithConsent(happysandwichcafe.instance, callback);

        if (tipsWebView == null) {
            tipsWebView = new TipsWebView(this);
            tipsWebView.setCloseButtonClickListner(new CloseButtonListener());


            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lparams.topMargin = OSFunction.getStatusBarPixelHeight();
            lparams.bottomMargin = OSFunction.getNavigationBarPixelHeight();
            happysandwichcafe.instance.addViewToCocos(tipsWebView, lparams);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 surface with no alpha channel, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdMobBanner.destroy();
        if (tipsWebView != null)
            removeViewFromCocos(tipsWebView);


        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {

            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AdMobBanner.pause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        AdMobBanner.resume();

        // Silent sign-in runs again on every resume, so a sign-in made elsewhere in the meantime
        // is picked up.
        signInClient.silentSignIn().addOnCompleteListener(this, new SignInCompleteListener(this, 21));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus after a dialog or another app has shown the bars hides them again.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
}
