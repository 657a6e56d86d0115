/*
 * Holds its own Timer so that the run can cancel it; the report is posted to the GL thread rather
 * than run on the Timer's thread.
 */
package ui;

import com.selmevex.happysandwichcafe.happysandwichcafe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Run by the share Timer 1 s after the share app was started: tells the game, on the GL thread,
 * that the post went out, and ends the Timer's thread.
 */
public final class DelayedTask extends TimerTask {

    public final Timer timer;

    public DelayedTask(Timer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        happysandwichcafe.instance.runOnGLThread(() -> happysandwichcafe.onPosted(true));
        timer.cancel();
    }
}
