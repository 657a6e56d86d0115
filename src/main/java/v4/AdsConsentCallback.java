/*
 * Adds no behavior; it fixes the owner's type to the game activity, which ConsentRetryTask later
 * casts owner back to.
 */
package v4;

import com.selmevex.happysandwichcafe.happysandwichcafe;

/**
 * The game activity's consent callback: GameConsentCallback under the name the activity uses.
 */
public class AdsConsentCallback extends GameConsentCallback {

    public AdsConsentCallback(happysandwichcafe owner, int action) {
        super(owner, action);
    }
}
