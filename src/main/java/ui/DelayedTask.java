package ui;

import com.selmevex.happysandwichcafe.happysandwichcafe;

import java.util.TimerTask;

/**
 * Run by the share Timer 1 s after the share app was started: tells the game, on the GL thread,
 * that the post went out.
 */
public final class DelayedTask extends TimerTask {

    @Override
    public void run() {
        happysandwichcafe.instance.runOnGLThread(() -> happysandwichcafe.onPosted(true));
    }
}
