/*
 * Gives the handlers the icon's bitmap through getImage, whatever class holds it.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

/**
 * An icon ad's content as the handlers see it; SpotContent is the one the loader makes.
 */
public interface IconContent {

	Bitmap getImage();
}
