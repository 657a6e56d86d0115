/*
 * Stand-in for the game engine's activity (Cocos2d-x). The engine is not here: this gives the
 * game's activity a frame holding the GL view, a GL thread to post to, and the view helpers that
 * the game calls. Nothing is rendered.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    private static Handler glHandler;

    protected FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    /** The engine runs game code on its GL thread; one thread serves every activity here. */
    public static synchronized Handler getGLHandler() {
        if (glHandler == null) {
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            glHandler = new Handler(glThread.getLooper());
        }
        return glHandler;
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs on one plain thread that never stops, even while the activity is paused or gone;
        // Cocos2d-x queues the runnable on the GL view's render thread instead.
        getGLHandler().post(runnable);
    }

    public void addViewToCocos(View view, ViewGroup.LayoutParams params) {
        mFrameLayout.addView(view, params);
    }

    public void removeViewFromCocos(View view) {
        mFrameLayout.removeView(view);
    }
}
