/*
 * Stand-in for the game engine's GL view (Cocos2d-x). It keeps the EGL configuration it is given
 * and renders nothing.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    public int[] eglConfig;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
    }

    /** Red, green, blue, alpha, depth and stencil sizes, as GLSurfaceView takes them. */
    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        // Only stores the sizes, whereas GLSurfaceView installs a chooser and throws once
        // setRenderer has run.
        eglConfig = new int[] {red, green, blue, alpha, depth, stencil};
    }
}
