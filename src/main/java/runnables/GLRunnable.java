/*
 * Carries one game notification, picked by the action code, to be posted to the GL thread; codes
 * other than 6 and 7 do nothing.
 */
package runnables;

import com.selmevex.happysandwichcafe.happysandwichcafe;

/**
 * Tells the game, on the GL thread: 6 that the tips browser closed, 7 that a share failed.
 */
public final class GLRunnable implements Runnable {

    public final int action;

    public GLRunnable(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 6:
                happysandwichcafe.onCloseBrowser(true);
                break;
            case 7:
                happysandwichcafe.onPosted(false);
                break;
        }
    }
}
