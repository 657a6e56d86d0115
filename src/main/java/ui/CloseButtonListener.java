/*
 * Reaches the game through the static instance, which must be set when the button is clicked.
 */
package ui;

import android.view.View;

import com.selmevex.happysandwichcafe.happysandwichcafe;

/**
 * The tips view's close button.
 */
public final class CloseButtonListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        happysandwichcafe.instance.dismissTips();
    }
}
